/*
 * Reads and rewrites FLV tag bodies carried in AMFPacket objects. Small decoders pull the codec,
 * frame type, AVC composition offset and MPEG layer out of the leading bytes. getHandlerName,
 * getHandlerStart and skipValue walk AMF0 data bodies, so onMetaData rates can be read and an
 * onCuePoint time patched in a copy. interleavePackets and adjustFirstPacketTCs order and rebase
 * per-track timestamps. Codec names come from MediaUtils, and the string lookups reverse them by
 * trying every 4 bit id.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// FLV tag body layout: audio first byte = codec(4) rate(2) size(1) type(1), AAC second byte 0 = config;
// video first byte = frame type(4) codec(4), AVC second byte 0 = config, 1 = NALU followed by a 24 bit signed composition offset
public class FLVUtils
{
	/**
	 * Frame types and codec ids as they appear in the 4 bit fields of the first byte.
	 */
	private static final int FRAMETYPE_KEY = 1;
	private static final int FRAMETYPE_INTER = 2;
	private static final int FRAMETYPE_DISPOSABLE = 3;

	private static final int AUDIO_CODEC_MP3 = 2;
	private static final int AUDIO_CODEC_AAC = 10;
	private static final int AUDIO_CODEC_SPEEX = 11;
	private static final int VIDEO_CODEC_AVC = 7;

	/**
	 * AMF0 type markers, the first byte of each encoded value.
	 */
	private static final int AMF_NUMBER = 0;
	private static final int AMF_BOOLEAN = 1;
	private static final int AMF_STRING = 2;
	private static final int AMF_OBJECT = 3;
	private static final int AMF_NULL = 5;
	private static final int AMF_UNDEFINED = 6;
	private static final int AMF_ECMA_ARRAY = 8;
	private static final int AMF_OBJECT_END = 9;
	private static final int AMF_STRICT_ARRAY = 10;
	private static final int AMF_DATE = 11;
	private static final int AMF_LONG_STRING = 12;

	public static int getAudioCodec(int firstByte)
	{
		// The mask also undoes sign extension, so a byte 0xAF passed as -81 still gives 10, AAC.
		return (firstByte >> 4) & 0x0f;
	}

	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0f;
	}

	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}

	public static int getAudioCodec(AMFPacket packet)
	{
		return getAudioCodec(packet.getFirstByte());
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		return getVideoCodec(packet.getFirstByte());
	}

	public static int getVideoFrameType(AMFPacket packet)
	{
		return getFrameType(packet.getFirstByte());
	}

	// a key frame of picture data: an AVC sequence header carries the key frame type but no picture
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		// Size must be positive before the first byte is read.
		return packet.getSize() > 0 && getFrameType(packet.getFirstByte()) == FRAMETYPE_KEY && !isVideoCodecConfig(packet);
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		// Both tests need two bytes, hence the size check; a codec other than AVC is never a
		// config packet here.
		return packet.getSize() >= 2 && getVideoCodec(packet.getFirstByte()) == VIDEO_CODEC_AVC && packet.getSecondByte() == 0;
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		// Only AAC with packet type 0 counts; other audio codecs return false.
		return packet.getSize() >= 2 && getAudioCodec(packet.getFirstByte()) == AUDIO_CODEC_AAC && packet.getSecondByte() == 0;
	}

	public static int getVideoTimecodeOffset(byte[] data)
	{
		// Five bytes are needed: the codec byte, the packet type, then three offset bytes.
		if (data == null || data.length < 5)
			return 0;
		if (getVideoCodec(data[0]) != VIDEO_CODEC_AVC || data[1] != 1)
			return 0;
		int offset = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		// Shifting the 24 bit value up and back down copies its sign bit: bytes FF FF FE give
		// 0xFFFFFE, which becomes -2, while 00 00 28 gives 40.
		return (offset << 8) >> 8;
	}

	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		// Checks the packet's own size before handing over its data array.
		if (packet.getSize() < 5)
			return 0;
		return getVideoTimecodeOffset(packet.getData());
	}

	// MPEG audio layer (1, 2 or 3) from the frame header that follows the FLV audio byte, -1 if none
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size < 3 || getAudioCodec(data[0]) != AUDIO_CODEC_MP3)
			return -1;
		// Scans from byte 1 for an MPEG sync: 0xFF, then a byte whose top three bits are set.
		// Layer bits 01, 10 and 11 map to layers 3, 2 and 1, so 0xFF 0xFB has bits 01 and returns
		// 3. The reserved value 00 keeps the scan going.
		for (int i = 1; i + 1 < size; i++)
		{
			if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0)
			{
				int layerBits = (data[i + 1] >> 1) & 0x03;
				if (layerBits != 0)
					return 4 - layerBits;
			}
		}
		return -1;
	}

	public static String audioCodecToString(int codec)
	{
		return MediaUtils.audioCodecTypeToString(codec);
	}

	public static String videoCodecToString(int codec)
	{
		return MediaUtils.videoCodecTypeToString(codec);
	}

	public static String streamCodecToString(int codec)
	{
		// Only the number, for any codec.
		return Integer.toString(codec);
	}

	public static int audioCodecStringToId(String codecStr)
	{
		// Tries all sixteen 4 bit ids and compares each name case-insensitively with the trimmed
		// input; null input or no match gives -1, and codecs with an empty name never match.
		for (int codec = 0; codec < 16 && codecStr != null; codec++)
		{
			String name = audioCodecToString(codec);
			if (name.length() > 0 && name.equalsIgnoreCase(codecStr.trim()))
				return codec;
		}
		return -1;
	}

	public static int videoCodecStringToId(String codecStr)
	{
		// Same search as audioCodecStringToId, over the video names.
		for (int codec = 0; codec < 16 && codecStr != null; codec++)
		{
			String name = videoCodecToString(codec);
			if (name.length() > 0 && name.equalsIgnoreCase(codecStr.trim()))
				return codec;
		}
		return -1;
	}

	// the codec ids as onMetaData carries them: a fourcc where one is used, the number otherwise
	public static String audioCodecToMetaDataString(int codec)
	{
		switch (codec)
		{
			case AUDIO_CODEC_AAC:
				return "mp4a";
			case AUDIO_CODEC_MP3:
				return ".mp3";
			case AUDIO_CODEC_SPEEX:
				return ".spx";
		}
		return Integer.toString(codec);
	}

	public static String videoCodecToMetaDataString(int codec)
	{
		switch (codec)
		{
			case VIDEO_CODEC_AVC:
				return "avc1";
		}
		return Integer.toString(codec);
	}

	public static String frameTypeToString(int frameType)
	{
		switch (frameType)
		{
			case FRAMETYPE_KEY:
				return "K";
			case FRAMETYPE_INTER:
				return "P";
			case FRAMETYPE_DISPOSABLE:
				return "B";
		}
		// Unknown frame types print as their number.
		return Integer.toString(frameType);
	}

	// the first timestamp of each list is absolute: make them relative to the earliest one and return that one
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static long adjustFirstPacketTCs(List audioTimestamps, List videoTimestamps, List dataTimestamps)
	{
		List[] lists = {audioTimestamps, videoTimestamps, dataTimestamps};
		// Only the first element of each list is read or changed, and non-empty lists must hold
		// Long. Example: audio starts at 1000, video at 1040 and data is empty, so offset is 1000,
		// audio's first becomes 0, video's 40, and 1000 is returned. If every list is null or
		// empty, nothing changes and 0 is returned.
		long offset = Long.MAX_VALUE;
		for (int i = 0; i < lists.length; i++)
		{
			if (lists[i] != null && lists[i].size() > 0)
				offset = Math.min(offset, ((Long)lists[i].get(0)).longValue());
		}
		if (offset == Long.MAX_VALUE)
			return 0;
		for (int i = 0; i < lists.length; i++)
		{
			if (lists[i] != null && lists[i].size() > 0)
				lists[i].set(0, new Long(((Long)lists[i].get(0)).longValue() - offset));
		}
		return offset;
	}

	// turns the three tracks (bodies with delta timecodes) into packets ordered by time; timecodes[0..2] carry the
	// running audio, video and data times from call to call; otherPackets (AMFPacket) are merged by their time
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List interleavePackets(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List otherPackets, long[] timecodes)
	{
		List[] buffers = {audioBuffers, videoBuffers, dataBuffers};
		List[] deltas = {audioTimecodes, videoTimecodes, dataTimecodes};
		// FLV tag types for audio, video and script data.
		int[] types = {8, 9, 18};
		int[] index = new int[3];
		long[] nextTimecode = new long[3];
		// nextTimecode[i] is the running time from the last call plus the first body's delta.
		for (int i = 0; i < 3; i++)
		{
			if (buffers[i] != null && deltas[i] != null && deltas[i].size() > 0)
				nextTimecode[i] = timecodes[i] + ((Long)deltas[i].get(0)).longValue();
		}

		List ret = new ArrayList();
		int otherIndex = 0;
		while (true)
		{
			int track = -1;
			for (int i = 0; i < 3; i++)
			{
				// A track is finished once its index passes either its buffer list or its delta
				// list, whichever is shorter.
				if (buffers[i] == null || deltas[i] == null || index[i] >= buffers[i].size() || index[i] >= deltas[i].size())
					continue;
				// Strict less-than gives ties to the lower index, so at the same time audio goes
				// before video, and video before data. Example: with times starting at 0, audio
				// deltas 0, 23, 23 and video deltas 0, 40 give A0, V0, A23, V40, A46, and
				// timecodes ends as 46, 40, 0.
				if (track < 0 || nextTimecode[i] < nextTimecode[track])
					track = i;
			}

			AMFPacket other = null;
			if (otherPackets != null && otherIndex < otherPackets.size())
				other = (AMFPacket)otherPackets.get(otherIndex);

			// otherPackets are taken in list order and win a tie, so they are merged by time only
			// if that list is already sorted. The loop ends once no track and no other packet is
			// left.
			if (other != null && (track < 0 || other.getAbsTimecode() <= nextTimecode[track]))
			{
				ret.add(other);
				otherIndex++;
				continue;
			}
			if (track < 0)
				break;

			ByteBuffer body = (ByteBuffer)buffers[track].get(index[track]);
			byte[] data = new byte[body.remaining()];
			// Reading through a duplicate copies the body without moving the caller's buffer
			// position.
			body.duplicate().get(data);
			long timecode = nextTimecode[track];

			AMFPacket packet = new AMFPacket(types[track], 0, data.length);
			packet.addData(data, 0, data.length);
			packet.setTimecode(timecode);
			packet.setAbsTimecode(timecode);
			ret.add(packet);

			// Saving the emitted time lets the next call continue from it.
			timecodes[track] = timecode;
			index[track]++;
			if (index[track] < deltas[track].size())
				nextTimecode[track] = timecode + ((Long)deltas[track].get(index[track])).longValue();
		}
		return ret;
	}

	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		// Compares against the handler name, which skips a leading "@setDataFrame".
		String name = getHandlerName(packet.getData(), packet.getSize(), packet.getType());
		return name != null && name.equals("onMetaData");
	}

	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		int pos = getHandlerStart(data, size, packet.getType());
		if (pos < 0)
			return null;
		OnMetadataBasic ret = null;
		// the handler name, then (after "@setDataFrame") "onMetaData", then the values object
		while (pos >= 0 && pos < size)
		{
			int type = data[pos] & 0xff;
			if (type == AMF_STRING)
			{
				pos = skipValue(data, pos, size);
				continue;
			}
			if (type != AMF_OBJECT && type != AMF_ECMA_ARRAY)
				break;
			// An ECMA array marker is followed by a 4 byte count, which is skipped; an object has
			// none.
			pos += (type == AMF_ECMA_ARRAY) ? 5 : 1;
			ret = new OnMetadataBasic();
			while (pos + 3 <= size)
			{
				// Each entry is a 2 byte key length, the key and a value; 00 00 09 ends the
				// object.
				int keyLen = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
				if (keyLen == 0 && (data[pos + 2] & 0xff) == AMF_OBJECT_END)
					break;
				// Needs at least one byte after the key for the value marker.
				if (pos + 2 + keyLen >= size)
					break;
				// The key is decoded with the platform default charset.
				String key = new String(data, pos + 2, keyLen);
				pos += 2 + keyLen;
				if ((data[pos] & 0xff) == AMF_NUMBER && pos + 9 <= size)
				{
					// A number is an 8 byte big endian IEEE double after its marker; other keys
					// and types are only skipped.
					double value = Double.longBitsToDouble(BufferUtils.byteArrayToLong(data, pos + 1, 8));
					if (key.equals("audiodatarate"))
						ret.audiodatarate = value;
					else if (key.equals("videodatarate"))
						ret.videodatarate = value;
				}
				pos = skipValue(data, pos, size);
				if (pos < 0)
					break;
			}
			// Only the first object is read. A null result means none was found, and rates that
			// are not present are left unassigned.
			break;
		}
		return ret;
	}

	// for an onCuePoint data packet: a copy whose "time" (seconds) is set from timecode (millis); else null
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		String name = getHandlerName(packet.getData(), packet.getSize(), packet.getType());
		if (name == null || !name.equals("onCuePoint"))
			return null;
		int size = packet.getSize();
		// The bytes are copied, so the original packet stays as it was.
		byte[] data = new byte[size];
		System.arraycopy(packet.getData(), 0, data, 0, size);
		// Skips the first string value to reach the object that follows the handler name.
		int pos = skipValue(data, getHandlerStart(data, size, packet.getType()), size);
		if (pos < 0 || pos >= size)
			return null;
		int type = data[pos] & 0xff;
		if (type != AMF_OBJECT && type != AMF_ECMA_ARRAY)
			return null;
		pos += (type == AMF_ECMA_ARRAY) ? 5 : 1;
		boolean found = false;
		while (pos + 3 <= size)
		{
			int keyLen = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
			if (keyLen == 0 && (data[pos + 2] & 0xff) == AMF_OBJECT_END)
				break;
			if (pos + 2 + keyLen >= size)
				break;
			String key = new String(data, pos + 2, keyLen);
			pos += 2 + keyLen;
			// Only a numeric time entry is rewritten, in place over its 8 bytes, so the body keeps
			// its size and layout; 2500 ms is written as 2.5.
			if (key.equals("time") && (data[pos] & 0xff) == AMF_NUMBER && pos + 9 <= size)
			{
				BufferUtils.longToByteArray(Double.doubleToLongBits(timecode / 1000.0), data, pos + 1, 8);
				found = true;
				break;
			}
			pos = skipValue(data, pos, size);
			if (pos < 0)
				break;
		}
		// If the top-level object has no numeric time key, the result is null.
		if (!found)
			return null;

		// The copy keeps the type, source and both timecodes of the original.
		AMFPacket ret = new AMFPacket(packet.getType(), packet.getSrc(), size);
		ret.addData(data, 0, size);
		ret.setTimecode(packet.getTimecode());
		ret.setAbsTimecode(packet.getAbsTimecode());
		return ret;
	}

	// where the AMF0 values of a data packet start (an AMF3 data packet, type 15, leads with a zero byte)
	private static int getHandlerStart(byte[] data, int size, int packetType)
	{
		if (data == null || size <= 0)
			return -1;
		int pos = 0;
		if (packetType == 15 && data[0] == 0)
			pos = 1;
		return pos;
	}

	private static String getHandlerName(byte[] data, int size, int packetType)
	{
		int pos = getHandlerStart(data, size, packetType);
		String name = null;
		// Reads at most two strings. If the first is "@setDataFrame", the second is returned, so
		// "@setDataFrame", "onMetaData" gives "onMetaData". If no second string follows,
		// "@setDataFrame" itself is returned, and a body that does not start with a string gives
		// null.
		for (int i = 0; i < 2; i++)
		{
			if (pos < 0 || pos + 3 > size || (data[pos] & 0xff) != AMF_STRING)
				break;
			int len = ((data[pos + 1] & 0xff) << 8) | (data[pos + 2] & 0xff);
			if (pos + 3 + len > size)
				break;
			name = new String(data, pos + 3, len);
			if (!name.equals("@setDataFrame"))
				break;
			pos += 3 + len;
		}
		return name;
	}

	// position after the AMF0 value at pos, -1 if it runs past the end or is of a kind not handled
	private static int skipValue(byte[] data, int pos, int size)
	{
		// Sizes after the marker: number 8, boolean 1, string a 2 byte length plus its bytes, long
		// string a 4 byte length plus its bytes, and date 10 (an 8 byte double and 2 more).
		// Example: the string "ab" at 0 is 02 00 02 61 62, so 5 is returned.
		if (pos < 0 || pos >= size)
			return -1;
		int type = data[pos] & 0xff;
		pos++;
		switch (type)
		{
			case AMF_NUMBER:
				pos += 8;
				break;
			case AMF_BOOLEAN:
				pos += 1;
				break;
			case AMF_STRING:
				if (pos + 2 > size)
					return -1;
				pos += 2 + (((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
				break;
			case AMF_LONG_STRING:
				if (pos + 4 > size)
					return -1;
				pos += 4 + BufferUtils.byteArrayToInt(data, pos, 4);
				break;
			case AMF_NULL:
			case AMF_UNDEFINED:
				break;
			case AMF_DATE:
				pos += 10;
				break;
			// There is no break here: the ECMA array's 4 byte count is skipped, then its entries
			// are walked like an object's until 00 00 09.
			case AMF_ECMA_ARRAY:
				pos += 4;
			case AMF_OBJECT:
				while (true)
				{
					if (pos + 3 > size)
						return -1;
					int keyLen = ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
					if (keyLen == 0 && (data[pos + 2] & 0xff) == AMF_OBJECT_END)
					{
						pos += 3;
						break;
					}
					// Skips the key and recurses into the value, so nested objects and arrays are
					// handled.
					pos = skipValue(data, pos + 2 + keyLen, size);
					if (pos < 0)
						return -1;
				}
				break;
			case AMF_STRICT_ARRAY:
				// A strict array has a 4 byte count followed by that many values without keys.
				if (pos + 4 > size)
					return -1;
				int count = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
				for (int i = 0; i < count && pos >= 0; i++)
					pos = skipValue(data, pos, size);
				break;
			// Any other marker stops the walk with -1.
			default:
				return -1;
		}
		// A value that ends exactly at size is accepted; numbers and dates are bounds-checked only
		// here.
		return pos > size ? -1 : pos;
	}
}
