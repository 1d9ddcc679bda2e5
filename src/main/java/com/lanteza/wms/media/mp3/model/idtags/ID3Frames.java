/*
 * Holds a set of ID3v2 frames and writes them out as one tag byte array, optionally framed by a
 * 10-byte header and footer. Frames are stored in a map keyed by each frame's map id, and a single
 * monitor guards every read and write of that map. serialize sizes the output from getSize, then
 * writes the header, then every frame through serializeTags, then the footer. The array is
 * allocated to the exact sum, so each frame's getSize must equal the bytes its serialize writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ID3Frames {
   public static final int ID3HEADER_VERSION = 1024;
   public static final int ID3HEADER_SIZE = 10;
   public static final int ID3FOOTER_SIZE = 10;
   public static final int ID3HEADERFLAGS_DEFAULT = 0;
   public static final int ID3HEADERFLAGS_UNSYNC = 128;
   public static final int ID3HEADERFLAGS_EXTENDED = 64;
   public static final int ID3HEADERFLAGS_EXPERIMENTAL = 32;
   public static final int ID3HEADERFLAGS_FOOTERPRESENT = 16;
   /**
    * Keyed by getMapIdStr, so a second frame with the same key replaces the first rather than
    * being added beside it.
    */
   private Map<String, IID3V2Frame> frameMap = new HashMap();
   /**
    * Monitor for frameMap, exposed through getLock so callers can hold it across several calls;
    * Java monitors are reentrant, so serialize can call getSize and serializeTags while already
    * holding it.
    */
   private Object lock = new Object();

   public Object getLock() {
      return this.lock;
   }

   public void clear() {
      synchronized(this.lock) {
         this.frameMap.clear();
      }
   }

   public boolean isEmpty() {
      synchronized(this.lock) {
         return this.frameMap.size() <= 0;
      }
   }

   public void putFrame(IID3V2Frame frame) {
      synchronized(this.lock) {
         this.frameMap.put(frame.getMapIdStr(), frame);
      }
   }

   public IID3V2Frame removeFrame(IID3V2Frame frame) {
      synchronized(this.lock) {
         return this.frameMap.remove(frame.getMapIdStr());
      }
   }

   /**
    * Returns a new list filled under the lock, so callers may iterate it while other threads
    * change the map.
    */
   public List<IID3V2Frame> getFrames() {
      List frames = new ArrayList();
      synchronized(this.lock) {
         frames.addAll(this.frameMap.values());
         return frames;
      }
   }

   public List<String> getFrameMapIds() {
      List frames = new ArrayList();
      synchronized(this.lock) {
         frames.addAll(this.frameMap.keySet());
         return frames;
      }
   }

   /**
    * Sum of each frame's getSize; this is the tag body length and excludes any header or footer.
    */
   public int getSize() {
      int size = 0;
      synchronized(this.lock) {
         IID3V2Frame frame;
         for(Iterator<IID3V2Frame> it = this.frameMap.values().iterator(); it.hasNext(); size += frame.getSize()) {
            frame = it.next();
         }

         return size;
      }
   }

   /**
    * Frames are written in HashMap iteration order, not insertion order. Returns the bytes
    * written; on an exception it logs and returns the count reached so far.
    */
   public int serializeTags(byte[] buffer, int offset) {
      int serializedOffset = 0;
      synchronized(this.lock) {
         try {
            IID3V2Frame frame;
            for(Iterator<IID3V2Frame> it = this.frameMap.values().iterator(); it.hasNext(); serializedOffset += frame.serialize(buffer, offset + serializedOffset)) {
               frame = it.next();
            }
         } catch (Exception e) {
            WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.copyValueOf("", 31 * 25) + e.toString());
         }

         return serializedOffset;
      }
   }

   /**
    * Writes 3 id bytes, 2 bytes of the version value 1024 (0x0400), one flags byte and a 4-byte
    * size, 10 bytes in all, matching ID3HEADER_SIZE. Returns the bytes written, fewer if an
    * exception stops it.
    */
   public static int serializeHeader(byte[] buffer, int offset, int headerFlags, int headerSize) {
      int serializedOffset = 0;

      try {
         System.arraycopy(FileChunk.getChars(435 / 71, "").getBytes(), 0, buffer, offset + serializedOffset, 3);
         serializedOffset += 3;
         BufferUtils.intToByteArray(1024, buffer, offset + serializedOffset, 2);
         serializedOffset += 2;
         buffer[offset + serializedOffset] = (byte)(headerFlags & 255);
         ++serializedOffset;
         // ID3v2 sizes are sync-safe: only the low 7 bits of each byte carry the value.
         ID3V2Utils.intToByteArraySafeSync(headerSize, buffer, offset + serializedOffset, 4);
         serializedOffset += 4;
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.copyValueOf("", 296 / 68) + e.toString());
      }

      return serializedOffset;
   }

   public static int serializeFooter(byte[] buffer, int offset, int headerFlags, int headerSize) {
      int serializedOffset = 0;

      try {
         System.arraycopy(Base64.copyValueOf("", 5 - 3).getBytes(), 0, buffer, offset + serializedOffset, 3);
         serializedOffset += 3;
         BufferUtils.intToByteArray(1024, buffer, offset + serializedOffset, 2);
         serializedOffset += 2;
         buffer[offset + serializedOffset] = (byte)(headerFlags & 255);
         ++serializedOffset;
         ID3V2Utils.intToByteArraySafeSync(headerSize, buffer, offset + serializedOffset, 4);
         serializedOffset += 4;
      } catch (Exception e) {
         WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(300 / 52, "") + e.toString());
      }

      return serializedOffset;
   }

   public byte[] serialize() {
      return this.serialize(false, false, 0);
   }

   public byte[] serialize(boolean includeHeader, boolean includeFooter, int headerFlags) {
      byte[] data = null;
      synchronized(this.lock) {
         try {
            if (includeFooter) {
               // Sets ID3HEADERFLAGS_FOOTERPRESENT so both header and footer advertise the footer.
               headerFlags |= 16;
            }

            int dataSize = this.getSize();
            // Example: frames of 20 and 30 bytes with header and footer give 70 bytes; header at 0
            // to 9, frames at 10 to 59, footer at 60 to 69, with 50 in both size fields.
            data = new byte[dataSize + (includeHeader?10:0) + (includeFooter?10:0)];
            int serializedOffset = 0;
            if (includeHeader) {
               serializedOffset += serializeHeader(data, serializedOffset, headerFlags, dataSize);
            }

            serializedOffset += this.serializeTags(data, serializedOffset);
            if (includeFooter) {
               serializedOffset += serializeFooter(data, serializedOffset, headerFlags, dataSize);
            }

            return data;
         } catch (Exception e) {
            // On failure returns whatever was allocated, which is null if allocation itself failed
            // or a partly filled array otherwise.
            WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.copyValueOf("", 483 / 128) + e.toString());
            e.printStackTrace();
            return data;
         }
      }
   }
}
