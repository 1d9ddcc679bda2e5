/*
 * Models an ID3v2 attached-picture frame: a text-encoding byte, a MIME type string, a picture-type
 * byte, a description and the raw image bytes. serializeBody and deserializeBody move those fields
 * to and from a byte buffer in that order, and getBodySize must stay in step with serializeBody.
 * loadFile fills the image and MIME type from a file after a size limit and a signature check.
 * getMapIdStr adds the picture type to the map key, so an ID3Frames set holds at most one picture
 * per type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase {
   public static final int PICTURETYPE_OTHER = 0;
   public static final int PICTURETYPE_FILEICON = 1;
   public static final int PICTURETYPE_OTHERFILEICON = 2;
   public static final int PICTURETYPE_COVERFRONT = 3;
   public static final int PICTURETYPE_COVERBACK = 4;
   public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
   public static final int PICTURETYPE_ILLUSTRATION = 18;
   public static final int PICTURETYPE_ARTISTLOGO = 19;
   public static final int PICTURETYPE_PUBLISHERLOGO = 20;
   public static final String MIMETYPES_JPEG = "";
   public static final String MIMETYPES_PNG = "";
   public static final String MIMETYPES_URL = "";
   /**
    * 3 is the ID3v2.4 encoding value for UTF-8; deserializeBody treats 1 and 2 as UTF-16.
    */
   private int textEncoding = 3;
   private String mimeType;
   private int pictureType;
   private String description;
   private byte[] pictureData;
   /**
    * Public, static and not final, so one change affects every instance; loadFile rejects larger
    * files.
    */
   public static long PICTUREMAXFILESIZE = 1048576L;

   public ID3V2FrameAttachedPicture(String idStr, int flags) {
      super(idStr, flags);
      this.mimeType = Base64.copyValueOf("", -2 - 24);
      // 16 is PICTURETYPE_MOVIESCREENCAPTURE.
      this.pictureType = 16;
      this.description = "";
      this.pictureData = null;
   }

   public ID3V2FrameAttachedPicture() {
      super(Base64.copyValueOf("", 43 - 39), 0);
      this.mimeType = FileChunk.getChars(41 * 45, "");
      this.pictureType = 16;
      this.description = "";
      this.pictureData = null;
   }

   /**
    * Writes the fields in frame order and returns the bytes written; an exception, for example
    * from a buffer too small, is logged and the count so far is returned.
    */
   @Override
   public int serializeBody(byte[] buffer, int offset) {
      int serializedOffset = 0;

      try {
         buffer[offset + serializedOffset] = (byte)(this.textEncoding & 255);
         ++serializedOffset;
         serializedOffset += serializeString(this.mimeType, buffer, offset + serializedOffset);
         buffer[offset + serializedOffset] = (byte)(this.pictureType & 255);
         ++serializedOffset;
         serializedOffset += serializeString(this.description, buffer, offset + serializedOffset);
         if(this.pictureData != null) {
            System.arraycopy(this.pictureData, 0, buffer, offset + serializedOffset, this.pictureData.length);
            serializedOffset += this.pictureData.length;
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 25 + 124) + e.toString());
      }

      return serializedOffset;
   }

   /**
    * size is treated as an end index into buffer, not a length from offset. Any field that cannot
    * be read leaves it and every later field unchanged.
    */
   @Override
   public void deserializeBody(byte[] buffer, int offset, int size) {
      try {
         // Needs at least the encoding byte plus one more byte before the end.
         if(offset + 1 < size) {
            this.textEncoding = buffer[offset] & 255;
            ++offset;
            String mime = deserializeString(buffer, offset, size);
            if(mime != null) {
               this.mimeType = mime;
               // Skips the characters and one terminator byte, which assumes one byte per MIME
               // character.
               offset += mime.length() + 1;
               if(offset + 1 < size) {
                  this.pictureType = buffer[offset] & 255;
                  ++offset;
                  // a UTF-16 description ends with two zero bytes, any other with one
                  int step = this.textEncoding == 1 || this.textEncoding == 2 ? 2 : 1;
                  int end = offset;
                  // Example: UTF-16 bytes 41 00 00 00 at offset 10 with size 20; end 10 is not
                  // zero, end moves to 12, whose two bytes are zero, so the description spans 10
                  // to 11 and offset becomes 14.
                  while(end + step <= size && (buffer[end] != 0 || buffer[end + step - 1] != 0)) {
                     end += step;
                  }
                  // No terminator found before size gives null, which leaves description and
                  // pictureData untouched.
                  String desc = end + step > size ? null : step == 1 ? BufferUtils.byteArrayToString(buffer, offset, end - offset)
                        : new String(buffer, offset, end - offset, this.textEncoding == 1 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_16BE);
                  if(desc != null) {
                     this.description = desc;
                     offset = end + step;
                     // Everything after the description terminator up to size is the image; zero
                     // bytes keeps the previous pictureData.
                     int dataSize = size - offset;
                     if(dataSize > 0) {
                        this.pictureData = new byte[dataSize];
                        System.arraycopy(buffer, offset, this.pictureData, 0, dataSize);
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 11 * 63) + e.toString());
      }

   }

   /**
    * Key is the frame id, a separator and the picture type in lowercase hex, for example 3 becomes
    * 3 and 16 becomes 10.
    */
   @Override
   public String getMapIdStr() {
      String pictureTypeStr = Integer.toHexString(this.pictureType);
      if(pictureTypeStr.length() < 2) {
         pictureTypeStr = "" + pictureTypeStr;
      }

      return this.getIdStr() + FileChunk.getChars(61 * 53, "") + pictureTypeStr;
   }

   @Override
   public int getBodySize() {
      // 1 for the encoding byte and 1 for the picture-type byte, around the two serialized strings
      // and the image bytes, matching what serializeBody writes.
      int bodySize = 1 + serializeStringLen(this.mimeType) + 1 + serializeStringLen(this.description) + (this.pictureData == null?0:this.pictureData.length);
      return bodySize;
   }

   public int getTextEncoding() {
      return this.textEncoding;
   }

   public void setTextEncoding(int textEncoding) {
      this.textEncoding = textEncoding;
   }

   public String getMimeType() {
      return this.mimeType;
   }

   public void setMimeType(String mimeType) {
      this.mimeType = mimeType;
   }

   public int getPictureType() {
      return this.pictureType;
   }

   public void setPictureType(int pictureType) {
      this.pictureType = pictureType;
   }

   public String getDescription() {
      return this.description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public byte[] getPictureData() {
      return this.pictureData;
   }

   public void setPictureData(byte[] pictureData) {
      this.pictureData = pictureData;
   }

   public void setPictureDataAsURL(String pictureUrl) {
      // String.getBytes() uses the platform default charset.
      this.pictureData = pictureUrl.getBytes();
   }

   /**
    * Returns true only when the file exists, fits under PICTUREMAXFILESIZE, is longer than 16
    * bytes and starts with a recognized signature; only then are pictureData and mimeType
    * replaced.
    */
   public boolean loadFile(File file) {
      boolean success = false;
      RandomAccessFile raf = null;

      try {
         if(!file.exists()) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.getChars(1491 / 218, "") + file.getAbsolutePath() + "");
         } else if(file.length() > PICTUREMAXFILESIZE) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.getChars(1012 / 166, "") + file.getAbsolutePath() + FileChunk.getChars(57 + 107, "") + file.length() + Base64.copyValueOf("", 38 - -48) + PICTUREMAXFILESIZE);
         } else {
            // The int cast is safe because length was already checked against PICTUREMAXFILESIZE.
            byte[] fileData = new byte[(int)file.length()];
            raf = new RandomAccessFile(file, "");
            raf.readFully(fileData);
            raf.close();
            // Cleared after closing so the final block closes the file only when readFully threw.
            raf = null;
            // Rejecting 16 bytes or fewer keeps the signature checks at indices 1 to 9 and the
            // 16-byte hex dump within the array.
            if(fileData.length <= 16) {
               WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.getChars(60 - 24, "") + file.getAbsolutePath() + Base64.copyValueOf("", 31 - 10) + file.length());
            } else {
               success = true;
               // detect PNG or JPEG (JFIF) signature
               if(fileData[1] == 80 && fileData[2] == 78 && fileData[3] == 71) {
                  this.mimeType = Base64.copyValueOf("", 55 + 9);
               } else if(fileData[6] == 74 && fileData[7] == 70 && fileData[8] == 73 && fileData[9] == 70) {
                  this.mimeType = Base64.copyValueOf("", 20 + 32);
               } else {
                  // A JPEG without JFIF at bytes 6 to 9 also ends here.
                  success = false;
               }

               if(success) {
                  this.pictureData = fileData;
                  WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.getChars(80 + 34, "") + file.getAbsolutePath() + Base64.copyValueOf("", 23 + 113) + this.mimeType + FileChunk.getChars(622 / 164, "") + this.pictureData.length);
               } else {
                  WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.copyValueOf("", -66 - 1) + file.getAbsolutePath() + FileChunk.getChars(601 / 108, "") + BufferUtils.encodeHexString(fileData, 0, 16));
               }
            }
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 41 * 63) + e.toString());
      }

      try {
         if(raf != null) {
            raf.close();
         }
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.copyValueOf("", 54 + 117) + e.toString());
      }

      return success;
   }
}
