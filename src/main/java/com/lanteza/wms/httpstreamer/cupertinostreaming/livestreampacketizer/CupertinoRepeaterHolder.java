/*
 * Carries one live repeater item between origin and edge. An item is a reset, a start with stream
 * mode, codecs and encryption settings, an end, a media item wrapping a CupertinoTSHolder, a codec
 * info update or a text message. The type constructors build items on the sending side, and
 * serialize turns them into a byte array. deserialize rebuilds an item from that array, so the two
 * must write and read the same fields in the same order for each type. A deserialized media item
 * does not copy its TS bytes: its holder points into the array passed in.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class CupertinoRepeaterHolder
{
	/**
	 * Type codes travel as one byte; the audio variants share the layouts of START, END and TS.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_AUDIO_START = 11;
	public static final int REPEATER_AUDIO_END = 12;
	public static final int REPEATER_AUDIO_TS = 13;
	public static final int REPEATER_MSG = 100;

	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Used only by deserialize, which fills the fields from the stream.
	 */
	private CupertinoRepeaterHolder()
	{
	}

	/**
	 * A reset item carries only its sequence; every other field stays zero or null.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Always marks the item START; setRepeaterType can turn it into AUDIO_START, which serializes
	 * the same way.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes,
			String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.repeaterType = REPEATER_START;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * The item takes its timecode from the holder, so the holder must not be null.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * Reads a presence flag and then, only if it is set, a modified UTF-8 string, matching
	 * writeOptionalUTF.
	 */
	private static String readOptionalUTF(DataInputStream ds) throws Exception
	{
		return ds.readBoolean() ? ds.readUTF() : null;
	}

	/**
	 * Reads a signed 2-byte length and then that many bytes; a length of zero or below gives null,
	 * so an empty array comes back as null.
	 */
	private static byte[] readOptionalBytes(DataInputStream ds) throws Exception
	{
		int blen = ds.readShort();
		if (blen <= 0)
			return null;
		byte[] bytes = new byte[blen];
		ds.readFully(bytes);
		return bytes;
	}

	/*
	 * Item layout: 2-byte length of the header that follows, marker byte, type byte, timecode (8), sequence (8), chunk id (4),
	 * then per type: start items the stream mode, codecs and encryption settings; media items the TS holder's type, codec,
	 * key flag, data length and 90kHz timecode with the TS bytes after the header; codec info items their serialized form;
	 * message items the text.
	 */
	public static CupertinoRepeaterHolder deserialize(byte[] data, int offset, int length)
	{
		CupertinoRepeaterHolder holder = new CupertinoRepeaterHolder();

		try
		{
			// Fewer than 4 bytes cannot hold the length prefix plus marker and type, so the result
			// is null without a log entry.
			if (length < 4)
				return null;

			int cur = 0;
			// The prefix counts the header bytes after itself: for an END item serialize writes 22
			// (marker 1, type 1, timecode 8, sequence 8, chunk id 4), so a length of 24 or more
			// passes.
			int datalen = BufferUtils.byteArrayToInt(data, offset+cur, 2);
			cur += 2;

			if (datalen > length - cur)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: incomplete item: " + datalen + "/" + length);
				return null;
			}

			// The stream is bounded by the header, so reading past it throws EOFException, which
			// the catch turns into a null result.
			DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data, offset+cur, datalen));
			// cur now points just past the header, where a media item's TS bytes start: 2 + 37 =
			// 39 bytes in for a TS item.
			cur += datalen;
			// The marker byte is read and not checked.
			ds.readByte();
			holder.repeaterType = ds.readByte();
			holder.timecode = ds.readLong();
			holder.sequence = ds.readLong();
			holder.chunkId = ds.readInt();

			switch (holder.repeaterType)
			{
			case REPEATER_START:
			case REPEATER_AUDIO_START:
				holder.streamMode = ds.readInt();
				holder.videoCodec = ds.readInt();
				holder.audioCodec = ds.readInt();
				holder.encMethod = ds.readInt();
				holder.encUrl = readOptionalUTF(ds);
				holder.encRepeaterBytes = readOptionalBytes(ds);
				holder.encIVBytes = readOptionalBytes(ds);
				holder.encKeyFormat = readOptionalUTF(ds);
				holder.encKeyFormatVersion = readOptionalUTF(ds);
				holder.encPlayReadyHeader = readOptionalUTF(ds);
				break;
			case REPEATER_TS:
			case REPEATER_AUDIO_TS:
				{
					int tsType = ds.readByte();
					int codec = ds.readByte();
					int keyFlag = ds.readByte();
					int dataLen = ds.readInt();
					long timecode90 = ds.readLong();
					// The holder gets every byte from the header's end to offset + length, not
					// just dataLen bytes, and refers to data itself, so the caller must not
					// overwrite that range while the item is in use.
					holder.holder = new CupertinoTSHolder(tsType, codec, data, offset+cur, length-cur, holder.timecode, timecode90);
					holder.holder.setKey(keyFlag != 0);
					holder.holder.setDataLen(dataLen);
				}
				break;
			case REPEATER_SETCODECINFOVIDEO:
				{
					holder.codecInfoVideo = new MediaCodecInfoVideo();
					int cicsize = ds.readInt();
					// A size larger than the bytes left in the header throws EOFException, so the
					// result is null rather than a partly read codec info.
					if (cicsize > ds.available())
						throw new EOFException();
					// A size of zero leaves an empty codec info object, which is what serialize
					// writes for a null one.
					if (cicsize > 0)
					{
						byte[] cicdata = new byte[cicsize];
						ds.readFully(cicdata);
						holder.codecInfoVideo.deserialize(cicdata, 0, cicsize);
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
						ds.readFully(cicdata);
						holder.codecInfoAudio.deserialize(cicdata, 0, cicsize);
					}
				}
				break;
			case REPEATER_MSG:
				holder.repeaterMessage = ds.readUTF();
				break;
			// Unknown types keep only the common fields read above.
			default:
				break;
			}
		}
		catch (Exception e)
		{
			// Any read failure logs and yields null, never a partly filled item.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
			holder = null;
		}
		return holder;
	}

	private static void writeOptionalUTF(DataOutputStream ds, String str) throws Exception
	{
		ds.writeBoolean(str != null);
		if (str != null)
			ds.writeUTF(str);
	}

	/**
	 * A null array is written as length 0, which readOptionalBytes returns as null.
	 */
	private static void writeOptionalBytes(DataOutputStream ds, byte[] bytes) throws Exception
	{
		ds.writeShort(bytes == null ? 0 : bytes.length);
		if (bytes != null)
			ds.write(bytes);
	}

	// the item in the layout deserialize reads; media items carry their TS bytes after the header
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try
		{
			DataOutputStream ds = new DataOutputStream(baos);
			// Placeholder for the header length, patched once the header's size is known.
			ds.writeShort(0);
			// The marker byte written here is always 1.
			ds.writeByte(1);
			ds.writeByte(this.repeaterType);
			ds.writeLong(this.timecode);
			ds.writeLong(this.sequence);
			ds.writeInt(this.chunkId);

			switch (this.repeaterType)
			{
			case REPEATER_START:
			case REPEATER_AUDIO_START:
				ds.writeInt(this.streamMode);
				ds.writeInt(this.videoCodec);
				ds.writeInt(this.audioCodec);
				ds.writeInt(this.encMethod);
				writeOptionalUTF(ds, this.encUrl);
				writeOptionalBytes(ds, this.encRepeaterBytes);
				writeOptionalBytes(ds, this.encIVBytes);
				writeOptionalUTF(ds, this.encKeyFormat);
				writeOptionalUTF(ds, this.encKeyFormatVersion);
				writeOptionalUTF(ds, this.encPlayReadyHeader);
				break;
			case REPEATER_TS:
			case REPEATER_AUDIO_TS:
				// A TS or AUDIO_TS item must have a holder; without one this throws and the item
				// serializes to null.
				ds.writeByte(this.holder.getType());
				ds.writeByte(this.holder.getCodec());
				ds.writeByte(this.holder.isKey() ? 1 : 0);
				ds.writeInt(this.holder.getDataLen());
				ds.writeLong(this.holder.getTimecode90());
				break;
			case REPEATER_SETCODECINFOVIDEO:
				ds.writeInt(this.codecInfoVideo == null ? 0 : this.codecInfoVideo.getSerializeSize());
				if (this.codecInfoVideo != null)
					ds.write(this.codecInfoVideo.serialize());
				break;
			case REPEATER_SETCODECINFOAUDIO:
				ds.writeInt(this.codecInfoAudio == null ? 0 : this.codecInfoAudio.getSerializeSize());
				if (this.codecInfoAudio != null)
					ds.write(this.codecInfoAudio.serialize());
				break;
			case REPEATER_MSG:
				// writeUTF does not accept null, so a message item without text also serializes to
				// null.
				ds.writeUTF(this.repeaterMessage);
				break;
			default:
				break;
			}

			// Measured before the TS bytes are appended, so the prefix covers the header only: a
			// TS item's header is 39 bytes and its prefix is 37.
			int headerLen = baos.size();
			// Only media items have a holder, so only they get bytes after the header.
			if (this.holder != null)
				baos.write(this.holder.getBlock(), this.holder.getOffset(), this.holder.getLen());
			byte[] bytes = baos.toByteArray();
			// The prefix excludes its own 2 bytes, matching deserialize, which starts counting at
			// cur = 2.
			BufferUtils.intToByteArray(headerLen - 2, bytes, 0, 2);
			return bytes;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error("CupertinoRepeaterHolder.serialize: " + e.toString());
		}
		// Null signals a failed write; the repeater player skips such items.
		return null;
	}

	public int getRepeaterType()
	{
		return this.repeaterType;
	}

	/**
	 * Changes only the code: the fields must already suit the new type, because serialize picks
	 * what to write from the type.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return this.sequence;
	}

	public int getChunkId()
	{
		return this.chunkId;
	}

	public int getStreamMode()
	{
		return this.streamMode;
	}

	public int getVideoCodec()
	{
		return this.videoCodec;
	}

	public int getAudioCodec()
	{
		return this.audioCodec;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public int getEncMethod()
	{
		return this.encMethod;
	}

	public String getEncUrl()
	{
		return this.encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return this.encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return this.encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return this.encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return this.encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return this.encPlayReadyHeader;
	}

	/**
	 * Null except for media items.
	 */
	public CupertinoTSHolder getHolder()
	{
		return this.holder;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return this.codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return this.codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getRepeaterMessage()
	{
		return this.repeaterMessage;
	}
}
