/*
 * Carries one repeater record and converts it to and from a length-prefixed binary form. The
 * type-specific constructors or createRepeaterMessage fill a record. serialize writes a common
 * header (length, marker, type, timecode, sequence, chunk id) followed by fields chosen by
 * repeaterType, and deserialize reads the same layout back in the same order. For transport-stream
 * and metadata records the media payload is not copied into the header: serialize returns the
 * SanJoseTSHolder block separately, and deserialize expects that payload to follow the header
 * record in the same buffer. A change to the field order in one method must be matched in the
 * other.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Record type codes, written as one signed byte by serialize and compared against that byte in
	 * deserialize, so every code must fit in -128..127.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	
	/**
	 * Stays below 127, so it also fits in the type byte.
	 */
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	/**
	 * Only used by REPEATER_TS and REPEATER_METADATA records, where it refers to the media payload
	 * rather than holding a copy.
	 */
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	/**
	 * Decides which type-specific fields serialize writes and deserialize reads after the common
	 * header.
	 */
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	/**
	 * Leaves every field at its default; deserialize and createRepeaterMessage fill the record
	 * afterwards.
	 */
	public SanJoseRepeaterHolder()
	{
		
	}
	
	/**
	 * Builds a REPEATER_START record; encRepeaterBytes may be null, and serialize then writes a
	 * zero length for it.
	 */
	public SanJoseRepeaterHolder(long sequence,int chunkId,int streamMode,int videoCodec,int audioCodec,String encUrl,long timecode,byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}
	
	/**
	 * Builds a REPEATER_END record, whose body is only the common header.
	 */
	public SanJoseRepeaterHolder(long sequence,int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}
	
	/**
	 * Builds a REPEATER_TS record and copies the timecode from the holder, so the holder must not
	 * be null.
	 */
	public SanJoseRepeaterHolder(long sequence,int chunkId,SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}
	
	/**
	 * Builds a REPEATER_RESET record; timecode and chunk id stay 0 in its header.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Maps a type code to a log label; an unknown code keeps the default label assigned first.
	 */
	public static String repeaterTypeToString(int result)
	{
		String typeStr = FileChunk.getChars(-17 - -11, "");
		
		switch(result)
		{
		case REPEATER_START:
			typeStr = FileChunk.getChars(127 - 15, "");
			break;
		case REPEATER_END:
			typeStr = FileChunk.getChars(629 / 153, "");
			break;
		case REPEATER_TS:
			typeStr = Base64.copyValueOf("", 21 * 51);
			break;
		case REPEATER_RESET:
			typeStr = FileChunk.getChars(112 + 45, "");
			break;
		case REPEATER_SETCODECINFOVIDEO:
			typeStr = Base64.copyValueOf("", 92 + 12);
			break;
		case REPEATER_SETCODECINFOAUDIO:
			typeStr = Base64.copyValueOf("", 30 - 28);
			break;
		case REPEATER_METADATA:
			typeStr = Base64.copyValueOf("", 13 * 25);
			break;
		case REPEATER_MSG:
			typeStr = FileChunk.getChars(-37 - 48, "");
			break;
		}
		
		return typeStr;
	}

	/**
	 * Reads one record from data[offset..offset+length). Returns a filled record, a default record
	 * if the length prefix is larger than the bytes given, or null if any read fails.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] data,int offset, int length)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		
		try
		{
			// Buffers shorter than 4 bytes are not parsed, and the empty default record is
			// returned.
			if (length >= 4)
			{
				int cur = 0;

				// The 2-byte prefix counts the header bytes after itself; an END record, for
				// example, stores 22 here (1+1+8+8+4).
				int datalen = BufferUtils.byteArrayToInt(data,offset+cur, 2);
				cur += 2;
				
				// A truncated buffer is only logged, and the caller gets a record with
				// repeaterType 0.
				if (datalen > length - cur)		// check if this is complete
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(5 + 30, "")+ datalen + ""+length);
				}
				else
				{
					// The stream is limited to the header record, so codec-info size checks
					// against available() never reach into the payload that follows.
					ByteArrayInputStream baos = new ByteArrayInputStream(data,offset+cur, datalen);
					DataInputStream ds = new DataInputStream(baos);
					// After this step cur points just past the header, which is where a TS or
					// METADATA payload starts.
					cur += datalen;
					// leading marker byte, not used when reading
					ds.readByte();
					byte type= ds.readByte();
					holder.repeaterType = type;
					holder.timecode = ds.readLong();
					holder.sequence = ds.readLong();
					holder.chunkId = ds.readInt();
										
					switch(holder.repeaterType)
					{
					case REPEATER_START:
						{
							holder.streamMode = ds.readInt();
							holder.videoCodec = ds.readInt();
							holder.audioCodec = ds.readInt();
							holder.encUrl = ds.readUTF();
							short blen = ds.readShort();
							if (blen > 0)
							{
								holder.encRepeaterBytes = new byte[blen];
								ds.read(holder.encRepeaterBytes);
							}							
						}
						break;
					case REPEATER_TS:
					case REPEATER_METADATA:
						{
							int tsType = ds.readByte();
							int duration = ds.readInt();
							int codec = ds.readByte();
							int keyFlag = ds.readByte();
							
							// The payload is handed over by reference as everything after the
							// header: length-cur bytes starting at offset+cur.
							holder.holder = new SanJoseTSHolder((byte)tsType,(byte) codec,data,offset+cur,length-cur,holder.timecode);
							holder.holder.setKey(keyFlag != 0);
							holder.holder.setDuration(duration);
						}
						break;
					case REPEATER_END:
						break;
					case REPEATER_RESET:
						break;
					case REPEATER_SETCODECINFOVIDEO:
						{
							holder.codecInfoVideo = new MediaCodecInfoVideo();
							int cicsize = ds.readInt();
							// A size larger than the bytes left raises EOFException, which the
							// catch below turns into a null result.
							if (cicsize > ds.available())
								throw new EOFException();
							if (cicsize > 0)
							{
								byte[] cicdata = new byte[cicsize];
								ds.read(cicdata);
								holder.codecInfoVideo.deserialize(cicdata,0,cicsize);
							}							
						}
						break;
					case REPEATER_SETCODECINFOAUDIO:
						{
							holder.codecInfoAudio = new MediaCodecInfoAudio();
							int cicsize = ds.readInt();
							if (cicsize > ds.available())
								throw new EOFException();
							if (cicsize > 0)
							{
								byte[] cicdata = new byte[cicsize];
								ds.read(cicdata);
								holder.codecInfoAudio.deserialize(cicdata,0,cicsize);
							}							
						}
						break;
					case REPEATER_MSG:
							holder.repeaterMessage = ds.readUTF();
						break;
					default:
						break;
					}
				}
			}				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(-59 - 34, "")+e.toString());
			holder = null;
		}
		return holder;
	}
	
	/**
	 * Builds a REPEATER_MSG record; serialize writes the text with writeUTF, so it must not be
	 * null.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String msg)
	{
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(msg);
		return repeaterHolder;
	}
	
	/**
	 * Builds the header bytes in memory and then patches the length prefix. The returned object
	 * keeps the header and, for TS or METADATA, a separate reference to the payload block.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		
		SanJoseRepeaterHolderSerialized result = new SanJoseRepeaterHolderSerialized();
		result.timecode = timecode;
		// Most cases below overwrite this with 9; RESET and MSG records keep their own type code
		// here.
		result.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream ds = new DataOutputStream(baos);
			
			// length placeholder, filled in once the header is complete
			ds.writeShort(0);
			// Marker byte that deserialize reads and skips.
			ds.writeByte(1);
			ds.writeByte(repeaterType);
			ds.writeLong(timecode);
			ds.writeLong(sequence);
			ds.writeInt(chunkId);

			switch(repeaterType)
			{
			case REPEATER_START:
				{
					result.type = 9;
					ds.writeInt(streamMode);
					ds.writeInt(videoCodec);
					ds.writeInt(audioCodec);
					ds.writeUTF(encUrl);
					if (encRepeaterBytes != null)
					{
						ds.writeShort(encRepeaterBytes.length);
						ds.write(encRepeaterBytes);
					}
					else
					{
						ds.writeShort(0);
					}
				}
				break;
			case REPEATER_TS:
			// TS and METADATA share this layout, so holder must be set for either type.
			case REPEATER_METADATA:
				{
					result.type = 9;
					ds.writeByte(holder.getType());	
					ds.writeInt(holder.getDuration());
					ds.writeByte(holder.getCodec());	
					ds.writeByte(holder.isKey() ?1:0);	
					
					// The payload is not written into the header stream; the sender must transmit
					// data[doffset..doffset+dlen) right after the header.
					result.data = holder.getBlock();
					result.doffset = holder.getOffset();
					result.dlen = holder.getLen();
				}
				break;
			case REPEATER_END:
				result.type = 9;
				break;
			case REPEATER_RESET:
				break;
			case REPEATER_SETCODECINFOVIDEO:
				{
					result.type = 9;
					if (codecInfoVideo != null)
					{
						int cicsize = codecInfoVideo.getSerializeSize();
						ds.writeInt(cicsize);
						byte[] cicdata = new byte[cicsize];
						codecInfoVideo.serialize(cicdata, 0);
						ds.write(cicdata);
					}
					else
						ds.writeInt(0);
				}
				break;
			case REPEATER_SETCODECINFOAUDIO:
				{
					result.type = 9;
					if (codecInfoAudio!= null)
					{
						int cicsize = codecInfoAudio.getSerializeSize();
						ds.writeInt(cicsize);
						byte[] cicdata = new byte[cicsize];
						codecInfoAudio.serialize(cicdata, 0);
						ds.write(cicdata);
					}
					else
						ds.writeInt(0);
				}
				break;
			case REPEATER_MSG:
					ds.writeUTF(repeaterMessage);
					
					break;
			}

			// Once every field is written, the prefix is overwritten with the total size minus its
			// own 2 bytes; a 24-byte END header gets 22.
			byte[] bytes = baos.toByteArray();
			int datalen = bytes.length;
			BufferUtils.intToByteArray(datalen - 2, bytes, 0, 2);
			
			result.header = bytes;
			result.hoffset = 0;
			result.hlen = datalen;
			
		}
		catch (Exception e)
		{
			// On failure only timecode and type are set, and the header fields stay unset.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.copyValueOf("", 49 + 21)+e.toString());
		}
		
		return result;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

}
