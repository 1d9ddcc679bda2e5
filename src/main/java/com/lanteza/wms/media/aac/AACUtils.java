/*
 * Reads and writes AAC frame headers (the 7-byte ADTS layout) and the 2-byte codec configuration,
 * moving between sample rates or channel counts and their table indices. decodeFrame parses one
 * header into an AACFrame; decodeFirstChunkAACP uses it to find the first pair of back-to-back
 * headers. frameToDTSBuffer writes such a frame back as a header, and encodeAACCodecConfig and
 * decodeAACCodecConfig pack and unpack the profile, rate index and channel index.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils
{
	/**
	 * Header length in bytes without CRC; decodeFrame reads bytes pos through pos+6.
	 */
	public static final int AAC_HEADER_SIZE = 7;
	
	/**
	 * Indexed by the 4-bit sampling index; header values 13 to 15 have no entry.
	 */
	public static final int AAC_SAMPLERATES[] = {			
		96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
	};

	/**
	 * Indexed by the 3-bit channel configuration; index 7 means 8 channels.
	 */
	public static final int AAC_CHANNELS[] = {
		0, 1, 2, 3, 4, 5, 6, 8
	};

	/**
	 * Rates not in the table return 0, the same as 96000. For example, 44100 gives 4.
	 */
	public static int sampleRateToIndex(int sampleRate) {
		int index = 0;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++) {
			if (sampleRate == AAC_SAMPLERATES[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Unknown counts return 0. For example, 8 gives 7 and 7 gives 0.
	 */
	public static int channelCountToIndex(int channelCount) {
		int index = 0;
		for (int i = 0; i < AAC_CHANNELS.length; i++) {
			if (channelCount == AAC_CHANNELS[i]) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Returns start+i for the first i where a header decodes and a second one decodes getSize()
	 * bytes later. If no such pair is found, or length is 7 or less, it returns start.
	 */
	public static int decodeFirstChunkAACP(byte[] buf, int start, long length) {
		for (int i = 0; i < (length - AAC_HEADER_SIZE); i++) {
			AACFrame aacFrame = decodeFrame(buf, start + i);
			if (aacFrame != null) {
				if ((start + i + aacFrame.getSize() + AAC_HEADER_SIZE) < length) {
					aacFrame = decodeFrame(buf, (start + i + aacFrame.getSize()));
					if(aacFrame != null)
						return start+i;
				}
			}
		}
		return start;
	}

	/**
	 * Uses the same bit extraction as decodeFrame. Returns false when the sync bits are missing.
	 */
	public static boolean compareFrameParams(byte[] buf, long pos, int rateIndex, int channelIndex) {
		int i = (int)pos;
		if((buf[i+0]&0xff) == 0xff && (buf[i+1]&0xf0) == 0xf0)
		{
			int frameSampleRateIndex = (((buf[i+2] & 0x3c) >> 2) & 0x0f);
			int frameChannelCountIndex = (byte)((((buf[i+3] >> 6) & 0x03) & 0x03) + ((buf[i+2] & 0x01) << 2));
			if(rateIndex == frameSampleRateIndex && channelIndex == frameChannelCountIndex)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Packs the frame into 7 header bytes. The 13-bit size is split: bits 12-11 go to byte 3, bits
	 * 10-3 to byte 4, and bits 2-0 to the top of byte 5. For size 371, byte 4 is 0x2e and byte 5
	 * is 0x60.
	 */
	public static void frameToDTSBuffer(AACFrame aacFrame, byte[] outBuf, int offset) {
		int samplingIndex = aacFrame.getRateIndex();
		int aacProfileObjectType = aacFrame.getProfileObjectType();
		int channelCountIndex = aacFrame.getChannelIndex();
		int packetSize = aacFrame.getSize();
		boolean errorBitsAbsent = aacFrame.isErrorBitsAbsent();

		outBuf[offset + 0] = (byte) 0xff;
		outBuf[offset + 1] = (byte) (0xf0 + (errorBitsAbsent ? 1 : 0));
		// profile
		outBuf[offset + 2] = (byte) (((aacProfileObjectType - 1) & 0x3) << 6);
		outBuf[offset + 2] += (byte) ((samplingIndex << 2) & 0x3c);
		// channel config
		outBuf[offset + 2] += (byte) ((channelCountIndex >> 2) & 0x01);
		outBuf[offset + 3] = (byte) ((channelCountIndex & 0x03) << 6);
		outBuf[offset + 5] = (byte) ((packetSize & 0x07) << 5);
		int a = (packetSize >> 3) & 0xff;
		outBuf[offset + 4] = (byte) (a);
		int b = (packetSize >> 11) & 0x03;
		outBuf[offset + 3] += (byte) (b);
		// The constant 0x7ff is spread so its top 5 bits fill the low 5 bits of byte 5 (0x1f). The
		// rest becomes 0xfc in byte 6. Byte 5 from the example above becomes 0x7f.
		int c = 0x07ff;
		int d = (c >> 6) & 0xff;
		outBuf[offset + 5] += d;
		int e = (c << 2) & 0xff;
		outBuf[offset + 6] = (byte) e;
		// The low two bits of byte 6 carry the rdb value read by decodeFrame.
		int f = aacFrame.getRdb() & 0x03;
		outBuf[offset + 6] += (byte) (f);
	}

	/**
	 * Returns null if the sync bits are missing, the rate index is 13 to 15, or the size is 0. The
	 * 3-bit channel index is always inside AAC_CHANNELS.
	 */
	public static AACFrame decodeFrame(byte[] buf, long pos) {
		int i = (int) pos;

		AACFrame aacFrame = null;
		if ((buf[i+0] & 0xff) == 0xff && (buf[i+1] & 0xf0) == 0xf0) {
			boolean errorBitsAbsent = ((buf[i+1] & 0x01) == 1);
			int aacProfileObjectType = (((buf[i+2] >> 6) & 0x03) + 1); // maps 0-3 to 1-4
			int samplingIndex = (((buf[i+2] & 0x3c) >> 2) & 0x0f);
			if (samplingIndex >= 0 && samplingIndex < AAC_SAMPLERATES.length) {
				int sampleRate = AAC_SAMPLERATES[samplingIndex];
				int channelCountIndex = ((((buf[i+3] >> 6) & 0x03) & 0x03) + ((buf[i+2] & 0x01) << 2));

				if (channelCountIndex >= 0 && channelCountIndex < AAC_CHANNELS.length) {
					int channels = AAC_CHANNELS[channelCountIndex];
			
					// Size is the 13-bit field: 2 bits from byte 3, 8 from byte 4, and 3 from the
					// top of byte 5.
					int packetSize = (((buf[i+3] & 0x03) << 8) + (buf[i+4] & 0xff)) << 3;
					packetSize += ((buf[i+5] >> 5) & 0x07);
					if (packetSize > 0) {
						int rdb = (buf[i+6] & 0x03);
						aacFrame = new AACFrame();
						aacFrame.setChannelIndex(channelCountIndex);
						aacFrame.setChannels(channels);
						aacFrame.setRdb(rdb);
						aacFrame.setRateIndex(samplingIndex);
						aacFrame.setSampleRate(sampleRate);
						aacFrame.setSize(packetSize);
						aacFrame.setErrorBitsAbsent(errorBitsAbsent);
						aacFrame.setProfileObjectType(aacProfileObjectType);
					}
				}
			}
		}
		return aacFrame;
	}

	/**
	 * Writes 5 bits of profile, 4 of rate index and 4 of channel index. Profile 2, rate index 4
	 * and channel 2 give 0x12 0x10. The profile is written as stored, and decodeFrame stores it
	 * already plus one.
	 */
	public static void encodeAACCodecConfig(AACFrame aacFrame, byte[] buf, int offset)
	{
		int profile = aacFrame.getProfileObjectType();
		int sr = aacFrame.getRateIndex();
		int cc = aacFrame.getChannelIndex();
		buf[offset + 0] = (byte) (profile << 3);
		buf[offset + 0] = (byte) (buf[offset+0]+ (byte) (sr >> 1));
		// Only the low bit of the rate index survives the shift and the byte cast.
		buf[offset + 1] = (byte) (sr << 7);
		buf[offset + 1] = (byte) (buf[offset+1]+ (byte) (cc << 3));
	}
	
	/**
	 * Cases 0 to 0x22 each replace the default. Any other value keeps the default string, which
	 * ends with the number in decimal.
	 */
	public static String profileObjectTypeToString(int profileObjectType)
	{
		String ret = Base64.copyValueOf("", 3 * 33)+profileObjectType+"";
		switch(profileObjectType)
		{
			case 0x00:ret = FileChunk.getChars(53 * 51, "");break;
			case 0x01:ret = FileChunk.getChars(109 + 38, "");break;
			case 0x02:ret = Base64.copyValueOf("", 94 + 13);break;
			case 0x03:ret = FileChunk.getChars(71 + 105, "");break;
			case 0x04:ret = FileChunk.getChars(126 + 44, "");break;
			case 0x05:ret = FileChunk.getChars(174 / 36, "");break;
			case 0x06:ret = FileChunk.getChars(72 + 79, "");break;
			case 0x07:ret = FileChunk.getChars(-66 - 60, "");break;
			case 0x08:ret = Base64.copyValueOf("", 41 - -50);break;
			case 0x09:ret = FileChunk.getChars(121 + 3, "");break;
			case 0x0A:ret = FileChunk.getChars(1116 / 193, "");break;
			case 0x0B:ret = Base64.copyValueOf("", 209 / 39);break;
			case 0x0C:ret = Base64.copyValueOf("", 21 * 59);break;
			case 0x0D:ret = FileChunk.getChars(64 + 71, "");break;
			case 0x0E:ret = Base64.copyValueOf("", 64 - 58);break;
			case 0x0F:ret = FileChunk.getChars(64 - 23, "");break;
			case 0x10:ret = FileChunk.getChars(11 - -1, "");break;
			case 0x11:ret = FileChunk.getChars(661 / 103, "");break;
			case 0x12:ret = FileChunk.getChars(-51 - -58, "");break;
			case 0x13:ret = FileChunk.getChars(33 + 18, "");break;
			case 0x14:ret = FileChunk.getChars(9 * 45, "");break;
			case 0x15:ret = FileChunk.getChars(1182 / 254, "");break;
			case 0x16:ret = Base64.copyValueOf("", 663 / 131);break;
			case 0x17:ret = FileChunk.getChars(18 + 1, "");break;
			case 0x18:ret = FileChunk.getChars(59 * 55, "");break;
			case 0x19:ret = FileChunk.getChars(94 + 79, "");break;
			case 0x1A:ret = FileChunk.getChars(21 * 33, "");break;
			case 0x1B:ret = FileChunk.getChars(3 * 13, "");break;
			case 0x1C:ret = Base64.copyValueOf("", 1007 / 206);break;
			case 0x1D:ret = FileChunk.getChars(-64 + 103, "");break;
			case 0x1E:ret = Base64.copyValueOf("", 21 * 37);break;
			case 0x1F:ret = Base64.copyValueOf("", 850 / 122);break;
			case 0x20:ret = FileChunk.getChars(26 + 76, "");break;
			case 0x21:ret = Base64.copyValueOf("", 53 * 53);break;
			case 0x22:ret = Base64.copyValueOf("", -55 - 3);break;
		}
		return ret;
	}
	
	/**
	 * The inverse of encodeAACCodecConfig: 0x12 0x10 decodes to profile 2, 44100 Hz and 2
	 * channels. It always returns a frame. Rate indices outside the table give rate 0, and channel
	 * indices 8 to 15 give 0 channels. Size and rdb are not set.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] buf, int offset)
	{
		int profile = (buf[offset]&0xF8)>>3 ;
		int sampleRateIndex=((buf[offset]&0x07)<<1)+(((buf[offset+1]&0x80)>>7)&0x01);
		int channelConfigIndex = (buf[offset+1]&0x7F)>>3;
		int sampleRate = 0;
		if(sampleRateIndex >= 0 && sampleRateIndex < AAC_SAMPLERATES.length)
			sampleRate = AAC_SAMPLERATES[sampleRateIndex];
		
		AACFrame aacFrame = null;
		int channels = 0;
		if(channelConfigIndex >= 0 && channelConfigIndex < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[channelConfigIndex];
		aacFrame = new AACFrame();
		aacFrame.setProfileObjectType(profile);
		aacFrame.setChannelIndex(channelConfigIndex);
		aacFrame.setChannels(channels);
		aacFrame.setRateIndex(sampleRateIndex);
		aacFrame.setSampleRate(sampleRate);
		return aacFrame;
	}

	/**
	 * Needs at least two bytes at offset for the decode. Returns a new copy of codecConfigLen
	 * bytes starting at offset.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] buf, int offset, int codecConfigLen)
	{
		decodeAACCodecConfig(buf, offset);
		byte[] data = new byte[codecConfigLen];
		System.arraycopy(buf, offset, data, 0, codecConfigLen);
		return data;
	}
}
