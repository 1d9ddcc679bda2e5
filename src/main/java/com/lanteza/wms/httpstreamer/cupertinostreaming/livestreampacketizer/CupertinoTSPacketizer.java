/*
 * Keeps per stream state that later calls rely on: 4-bit continuity counters per PID, the H.264
 * NAL length size and SPS/PPS from the last config record, the AAC config, and the PID that
 * carries the PCR. getTSHeader sets that PCR PID, so it must run before the video and audio calls
 * for PCR and random access flags to land on the right stream; until then it is the video PID. The
 * encryptor and forced profiles are read on every call. An encryptor that reports sample
 * encryption switches the stream types and the NAL and ADTS payloads to their encrypted forms.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Muxes the stream's FLV style packets into 188-byte MPEG-2 transport stream packets (ISO/IEC 13818-1):
 * PAT/PMT, H.264 video as Annex B access units, AAC audio as ADTS frames, MP3 audio as is and ID3 timed
 * metadata, each as PES packets split over TS packets with continuity counters kept per PID. Also builds
 * the packed audio forms (raw ADTS/MP3 with ID3 timestamp tags) used for audio only renditions.
 */
public class CupertinoTSPacketizer
{
	/**
	 * Every packet is 4 header bytes plus 184 bytes of adaptation field and payload.
	 */
	public static final int TS_PACKETSIZE = 188;
	public static final int PID_PAT = 0x0000;
	/**
	 * PIDs are 13 bits; every writer ORs their top 5 bits into a byte that already holds flag
	 * bits.
	 */
	public static final int PID_PMT = 0x1000;
	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_DATA = 0x0102;
	public static final int PROGRAM_NUMBER = 1;

	/**
	 * Stream types written into the PMT; the SAMPLEAES variants replace H.264 and AAC when sample
	 * encryption is on.
	 */
	public static final int STREAMTYPE_MPEG1AUDIO = 0x03;
	public static final int STREAMTYPE_AAC = 0x0f;
	public static final int STREAMTYPE_METADATA = 0x15;
	public static final int STREAMTYPE_H264 = 0x1b;
	public static final int STREAMTYPE_AAC_SAMPLEAES = 0xcf;
	public static final int STREAMTYPE_H264_SAMPLEAES = 0xdb;

	public static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";
	public static final String ID3_AUDIODESCRIPTION_OWNER = "com.apple.streaming.audioDescription";

	/**
	 * The array index is the sampling frequency index used in AudioSpecificConfig and ADTS
	 * headers, so index 4 is 44100 Hz.
	 */
	private static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	/**
	 * Table for the MSB-first CRC-32 with polynomial 0x04c11db7 that PSI sections carry: entry i
	 * is i shifted into the top byte and run through 8 shift steps.
	 */
	private static final int[] CRC32_TABLE = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = ((crc & 0x80000000) != 0) ? ((crc << 1) ^ 0x04c11db7) : (crc << 1);
			CRC32_TABLE[i] = crc;
		}
	}

	/**
	 * Each counter cycles from 0 to 15 and advances once per TS packet on its PID; resetCounters
	 * sets all of them to 0.
	 */
	private int ccPAT = 0;
	private int ccPMT = 0;
	private int ccVideo = 0;
	private int ccAudio = 0;
	private int ccData = 0;

	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;
	private boolean enableDataEvents = false;
	private ICupertinoEncryptor encryptor = null;

	/**
	 * Bytes in each NAL length prefix of incoming video, 1 to 4, as the last config record gave
	 * it; 4 until a record is read.
	 */
	private int nalUnitLen = 4;
	/**
	 * Replaced as a whole by videoCodecConfigIngest and never appended to; these are inserted
	 * before keyframes that carry no SPS of their own.
	 */
	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();

	/**
	 * Null until a config is ingested; until then the defaults below stand for object type 2,
	 * 44100 Hz (index 4) and 2 channels.
	 */
	private byte[] aacConfig = null;
	private int aacObjectType = 2;
	private int aacFrequencyIndex = 4;
	private int aacChannels = 2;

	/**
	 * Set by getTSHeader to video when there is video and to audio otherwise; the media writers
	 * add a PCR only on this PID.
	 */
	private int pcrPID = PID_VIDEO;

	public void resetCounters()
	{
		ccPAT = 0;
		ccPMT = 0;
		ccVideo = 0;
		ccAudio = 0;
		ccData = 0;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	private boolean isSampleEncrypt()
	{
		return encryptor != null && encryptor.isSampleEncryptor();
	}

	/* ---------------- PAT / PMT ---------------- */

	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		// Passes no codec info, so an encrypted AAC descriptor falls back to setup data built from
		// defaults.
		return getTSHeader(videoCodec, null, audioCodec, null, isSampleEncrypt());
	}

	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo videoCodecInfo, int audioCodec, MediaCodecInfoAudio audioCodecInfo, boolean sampleEncrypt)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(2 * TS_PACKETSIZE);
		// Only codec 7 counts as video, and only 10 or 2 as audio; any other code leaves that
		// stream out of the PMT.
		boolean hasVideo = videoCodec == 7;
		boolean hasAudio = audioCodec == 10 || audioCodec == 2;
		// Side effect: the media calls that follow read pcrPID.
		pcrPID = hasVideo ? PID_VIDEO : PID_AUDIO;

		// PAT: one program pointing at the PMT
		byte[] patSection = new byte[16];
		// The 16-byte PAT is 3 header bytes, 5 bytes of stream id, version and section numbers,
		// one 4-byte program entry and the 4-byte CRC.
		int pos = 0;
		patSection[pos++] = 0x00;	// table id
		// The section length counts the bytes after the length field: 16 - 3 = 13.
		pos = putSectionLength(patSection, pos, patSection.length - 3);
		patSection[pos++] = 0x00;	// transport stream id
		patSection[pos++] = 0x01;
		patSection[pos++] = (byte)0xc1;	// version 0, current
		patSection[pos++] = 0x00;
		patSection[pos++] = 0x00;
		patSection[pos++] = (byte)(PROGRAM_NUMBER >> 8);
		patSection[pos++] = (byte)PROGRAM_NUMBER;
		// The PMT PID's top bits share the byte with three reserved one bits: 0xe0 | 0x10 gives
		// 0xf0.
		patSection[pos++] = (byte)(0xe0 | (PID_PMT >> 8));
		patSection[pos++] = (byte)PID_PMT;
		putCRC(patSection, pos);
		// The counter is passed and then advanced once, since writeSection always emits exactly
		// one packet.
		writeSection(out, PID_PAT, patSection, ccPAT);
		ccPAT = (ccPAT + 1) & 0x0f;

		// PMT: the elementary streams
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		ByteArrayOutputStream programInfo = new ByteArrayOutputStream();
		if (hasVideo)
		{
			byte[] desc = null;
			if (sampleEncrypt)
				desc = new byte[]{0x0f, 0x04, 'z', 'a', 'v', 'c'};	// private data indicator
			writeES(es, sampleEncrypt ? STREAMTYPE_H264_SAMPLEAES : STREAMTYPE_H264, PID_VIDEO, desc);
		}
		if (hasAudio)
		{
			byte[] desc = null;
			// Codec 2 is carried as MPEG-1 audio; only AAC can switch to the sample encrypted
			// type.
			int streamType = (audioCodec == 10) ? STREAMTYPE_AAC : STREAMTYPE_MPEG1AUDIO;
			if (sampleEncrypt && audioCodec == 10)
			{
				streamType = STREAMTYPE_AAC_SAMPLEAES;
				byte[] setup = getAudioSetupInfo(audioCodecInfo);
				// 6 bytes of private data indicator, 2 of registration tag and length, 4 of its
				// identifier, then the setup data.
				desc = new byte[6 + 2 + 4 + setup.length];
				int dpos = 0;
				desc[dpos++] = 0x0f;
				desc[dpos++] = 0x04;
				desc[dpos++] = 'a';
				desc[dpos++] = 'a';
				desc[dpos++] = 'c';
				desc[dpos++] = 'd';
				desc[dpos++] = 0x05;	// registration descriptor with the audio setup information
				desc[dpos++] = (byte)(4 + setup.length);
				desc[dpos++] = 'a';
				desc[dpos++] = 'p';
				desc[dpos++] = 'a';
				desc[dpos++] = 'd';
				System.arraycopy(setup, 0, desc, dpos, setup.length);
			}
			writeES(es, streamType, PID_AUDIO, desc);
		}
		if (enableDataEvents)
		{
			// The metadata descriptors are fixed byte strings: one goes into program info, the
			// other onto the data PID's entry.
			byte[] pointer = new byte[]{0x25, 0x0f, (byte)0xff, (byte)0xff, 'I', 'D', '3', ' ', (byte)0xff, 'I', 'D', '3', ' ', 0x00, 0x1f, 0x00, 0x01};
			programInfo.write(pointer, 0, pointer.length);
			byte[] desc = new byte[]{0x26, 0x0d, (byte)0xff, (byte)0xff, 'I', 'D', '3', ' ', (byte)0xff, 'I', 'D', '3', ' ', 0x00, 0x0f};
			writeES(es, STREAMTYPE_METADATA, PID_DATA, desc);
		}

		byte[] esBytes = es.toByteArray();
		byte[] piBytes = programInfo.toByteArray();
		// 3 header bytes, 9 fixed bytes (program number, version, section numbers, PCR PID,
		// program info length), the descriptors and the 4-byte CRC: video plus plain AAC gives 3 +
		// 9 + 0 + 10 + 4 = 26, a section length of 23.
		byte[] pmt = new byte[3 + 9 + piBytes.length + esBytes.length + 4];
		pos = 0;
		pmt[pos++] = 0x02;	// table id
		pos = putSectionLength(pmt, pos, pmt.length - 3);
		pmt[pos++] = (byte)(PROGRAM_NUMBER >> 8);
		pmt[pos++] = (byte)PROGRAM_NUMBER;
		pmt[pos++] = (byte)0xc1;
		pmt[pos++] = 0x00;
		pmt[pos++] = 0x00;
		pmt[pos++] = (byte)(0xe0 | (pcrPID >> 8));
		pmt[pos++] = (byte)pcrPID;
		pmt[pos++] = (byte)(0xf0 | (piBytes.length >> 8));
		pmt[pos++] = (byte)piBytes.length;
		System.arraycopy(piBytes, 0, pmt, pos, piBytes.length);
		pos += piBytes.length;
		System.arraycopy(esBytes, 0, pmt, pos, esBytes.length);
		pos += esBytes.length;
		putCRC(pmt, pos);
		// The whole section must fit in one packet after the 5 header and pointer bytes, so at
		// most 183 bytes; a longer one makes writeSection's copy throw.
		writeSection(out, PID_PMT, pmt, ccPMT);
		ccPMT = (ccPMT + 1) & 0x0f;

		return out.toByteArray();
	}

	private static int putSectionLength(byte[] buf, int pos, int len)
	{
		// 0xb0 sets the section syntax indicator and reserved bits above the 12-bit length.
		buf[pos++] = (byte)(0xb0 | ((len >> 8) & 0x0f));
		buf[pos++] = (byte)len;
		return pos;
	}

	private static void writeES(ByteArrayOutputStream es, int streamType, int pid, byte[] desc)
	{
		int descLen = (desc == null) ? 0 : desc.length;
		es.write(streamType);
		es.write(0xe0 | (pid >> 8));
		es.write(pid & 0xff);
		es.write(0xf0 | (descLen >> 8));
		es.write(descLen & 0xff);
		if (desc != null)
			es.write(desc, 0, desc.length);
	}

	private static void putCRC(byte[] section, int len)
	{
		// Starts from all ones with no final inversion, as PSI sections use; the caller's array
		// needs 4 free bytes at len for the result.
		int crc = 0xffffffff;
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ CRC32_TABLE[((crc >>> 24) ^ section[i]) & 0xff];
		section[len] = (byte)(crc >> 24);
		section[len+1] = (byte)(crc >> 16);
		section[len+2] = (byte)(crc >> 8);
		section[len+3] = (byte)crc;
	}

	private static void writeSection(ByteArrayOutputStream out, int pid, byte[] section, int cc)
	{
		byte[] packet = new byte[TS_PACKETSIZE];
		packet[0] = 0x47;
		// 0x40 marks the start of a payload unit, and 0x10 means payload only, with no adaptation
		// field.
		packet[1] = (byte)(0x40 | (pid >> 8));
		packet[2] = (byte)pid;
		packet[3] = (byte)(0x10 | (cc & 0x0f));
		packet[4] = 0x00;	// pointer field
		System.arraycopy(section, 0, packet, 5, section.length);
		// Fills the rest of the packet with 0xff stuffing.
		for (int i = 5 + section.length; i < TS_PACKETSIZE; i++)
			packet[i] = (byte)0xff;
		out.write(packet, 0, packet.length);
	}

	/* ---------------- PES / TS ---------------- */

	private static void putTimestamp(byte[] buf, int pos, int marker, long ts)
	{
		// Splits the 33-bit value into groups of 3, 15 and 15 bits, each followed by a marker bit
		// of 1; the 4-bit prefix is 2 for a lone PTS, 3 for a PTS followed by a DTS and 1 for the
		// DTS.
		buf[pos] = (byte)((marker << 4) | (int)(((ts >> 30) & 0x07) << 1) | 1);
		buf[pos+1] = (byte)(ts >> 22);
		buf[pos+2] = (byte)((((ts >> 15) & 0x7f) << 1) | 1);
		buf[pos+3] = (byte)(ts >> 7);
		buf[pos+4] = (byte)(((ts & 0x7f) << 1) | 1);
	}

	private static byte[] buildPES(int streamId, byte[] payload, long pts, long dts, boolean boundedLength)
	{
		// A DTS is written only when one is given and it differs from the PTS, which takes the
		// header from 5 to 10 timestamp bytes.
		boolean hasDTS = dts >= 0 && dts != pts;
		int headerDataLen = hasDTS ? 10 : 5;
		byte[] pes = new byte[9 + headerDataLen + payload.length];
		pes[0] = 0x00;
		pes[1] = 0x00;
		pes[2] = 0x01;
		pes[3] = (byte)streamId;
		// Counts the bytes after the length field, with 0 meaning unbounded, used for every video
		// PES and for any PES over 65535 bytes: a 1000-byte audio payload gives 3 + 5 + 1000 =
		// 1008.
		int pesLen = 3 + headerDataLen + payload.length;
		if (!boundedLength || pesLen > 0xffff)
			pesLen = 0;
		pes[4] = (byte)(pesLen >> 8);
		pes[5] = (byte)pesLen;
		// 0x84 gives the fixed '10' bits plus data alignment; byte 7 is 0x80 for PTS only and 0xc0
		// for PTS and DTS.
		pes[6] = (byte)0x84;	// marker bits, data alignment
		pes[7] = (byte)(hasDTS ? 0xc0 : 0x80);
		pes[8] = (byte)headerDataLen;
		// Timestamps are masked to 33 bits, so larger values wrap.
		putTimestamp(pes, 9, hasDTS ? 3 : 2, pts & 0x1ffffffffL);
		if (hasDTS)
			putTimestamp(pes, 14, 1, dts & 0x1ffffffffL);
		System.arraycopy(payload, 0, pes, 9 + headerDataLen, payload.length);
		return pes;
	}

	// splits a PES packet into TS packets; the first carries a PCR if asked for; returns the next continuity counter
	private static int writePES(ByteArrayOutputStream out, int pid, byte[] pes, int cc, boolean randomAccess, long pcr)
	{
		int pos = 0;
		boolean first = true;
		while (pos < pes.length)
		{
			// adaptation field body (without its length byte), null: no adaptation field
			byte[] af = null;
			// Only the first packet of a PES can carry the random access flag and the PCR.
			if (first && (pcr >= 0 || randomAccess))
			{
				// 1 byte of flags, plus 6 bytes of PCR when one is present.
				af = new byte[(pcr >= 0) ? 7 : 1];
				af[0] = (byte)((randomAccess ? 0x40 : 0x00) | ((pcr >= 0) ? 0x10 : 0x00));
				if (pcr >= 0)
				{
					// The PCR base is the 33-bit 90kHz value; six reserved one bits and a zero
					// 9-bit extension follow it.
					long base = pcr & 0x1ffffffffL;
					af[1] = (byte)(base >> 25);
					af[2] = (byte)(base >> 17);
					af[3] = (byte)(base >> 9);
					af[4] = (byte)(base >> 1);
					af[5] = (byte)(((base & 1) << 7) | 0x7e);
					af[6] = 0x00;
				}
			}

			// Payload room is 184 less the adaptation field and its length byte: 176 on a first
			// packet that carries a PCR.
			int room = TS_PACKETSIZE - 4 - ((af != null) ? (af.length + 1) : 0);
			int remaining = pes.length - pos;
			if (remaining < room)
			{
				// stuff the adaptation field so the payload fills the packet's end
				int stuff = room - remaining;
				byte[] naf;
				// Without an adaptation field, one is made that takes exactly stuff bytes
				// including its length byte: stuff 1 gives just a length byte of 0, and stuff 4
				// gives length 3, a zero flags byte and two 0xff.
				if (af == null)
				{
					naf = new byte[stuff - 1];
					if (naf.length > 0)
						naf[0] = 0x00;
					for (int i = 1; i < naf.length; i++)
						naf[i] = (byte)0xff;
				}
				else
				{
					// An existing field keeps its flags and PCR and gains stuff 0xff bytes at its
					// end.
					naf = new byte[af.length + stuff];
					System.arraycopy(af, 0, naf, 0, af.length);
					for (int i = af.length; i < naf.length; i++)
						naf[i] = (byte)0xff;
				}
				af = naf;
				// After stuffing, the payload exactly fills the packet's end.
				room = remaining;
			}

			byte[] packet = new byte[TS_PACKETSIZE];
			packet[0] = 0x47;
			// Payload unit start is set only on the first packet.
			packet[1] = (byte)((first ? 0x40 : 0x00) | (pid >> 8));
			packet[2] = (byte)pid;
			// 0x30 means an adaptation field followed by payload, and 0x10 payload only.
			packet[3] = (byte)(((af != null) ? 0x30 : 0x10) | (cc & 0x0f));
			int ppos = 4;
			if (af != null)
			{
				packet[ppos++] = (byte)af.length;
				System.arraycopy(af, 0, packet, ppos, af.length);
				ppos += af.length;
			}
			System.arraycopy(pes, pos, packet, ppos, room);
			pos += room;
			out.write(packet, 0, packet.length);
			// One increment per packet; the caller must store the returned value.
			cc = (cc + 1) & 0x0f;
			first = false;
		}
		return cc;
	}

	/* ---------------- video ---------------- */

	// reads an AVCDecoderConfigurationRecord (after the 5 byte FLV video header) for the NAL length size and SPS/PPS
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet == null)
			return;
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Skips the FLV video tag bytes: frame type and codec, packet type, and 3 bytes of
		// composition time.
		int pos = 5;
		if (data == null || size < pos + 7)
			return;

		List<byte[]> sps = new ArrayList<byte[]>();
		List<byte[]> pps = new ArrayList<byte[]>();
		try
		{
			// Within the record, byte 4 holds the NAL length size less one in its low 2 bits, and
			// byte 5 holds the SPS count in its low 5 bits.
			int lenSize = (data[pos+4] & 0x03) + 1;
			int numSPS = data[pos+5] & 0x1f;
			pos += 6;
			for (int i = 0; i < numSPS; i++)
			{
				int len = ((data[pos] & 0xff) << 8) | (data[pos+1] & 0xff);
				pos += 2;
				byte[] nal = new byte[len];
				System.arraycopy(data, pos, nal, 0, len);
				sps.add(nal);
				pos += len;
			}
			int numPPS = data[pos++] & 0xff;
			for (int i = 0; i < numPPS; i++)
			{
				int len = ((data[pos] & 0xff) << 8) | (data[pos+1] & 0xff);
				pos += 2;
				byte[] nal = new byte[len];
				System.arraycopy(data, pos, nal, 0, len);
				pps.add(nal);
				pos += len;
			}
			// The fields change only after the whole record has parsed; a truncated one throws
			// before reaching this point.
			nalUnitLen = lenSize;
			spsList = sps;
			ppsList = pps;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// truncated record: keep the previous configuration
		}
	}

	private byte[] adjustSPS(byte[] sps)
	{
		if (!forceH264BaselineProfile || sps.length < 2)
			return sps;
		byte[] nsps = new byte[sps.length];
		System.arraycopy(sps, 0, nsps, 0, sps.length);
		// Byte 1 of an SPS, after the NAL header, is profile_idc, and 66 is Baseline; a copy is
		// changed so the cached list stays as received.
		nsps[1] = 66;
		return nsps;
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] nal, int off, int len)
	{
		// 4-byte Annex B start code.
		out.write(0x00);
		out.write(0x00);
		out.write(0x00);
		out.write(0x01);
		out.write(nal, off, len);
	}

	// turns the length prefixed NAL units of an FLV H.264 packet into an Annex B access unit in a PES packet
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		int size = packet.getSize();
		// data[1] must be 1, a NAL unit packet, so sequence headers and other packet types give
		// null.
		if (data == null || size <= 5 || (data[1] & 0xff) != 1)
			return null;

		// A 24-bit signed composition time offset in ms, sign extended: 0xfffffe becomes -2.
		int cts = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		if ((cts & 0x800000) != 0)
			cts |= 0xff000000;
		boolean isKey = ((data[0] & 0xf0) >> 4) == 1;

		ByteArrayOutputStream au = new ByteArrayOutputStream(size + 64);
		// Every access unit opens with this delimiter, so any delimiter in the input is dropped
		// below.
		byte[] aud = new byte[]{0x09, (byte)0xf0};
		writeNAL(au, aud, 0, aud.length);

		boolean hasParameterSets = false;
		List<int[]> nals = new ArrayList<int[]>();
		int pos = 5;
		while (pos + nalUnitLen <= size)
		{
			int len = 0;
			for (int i = 0; i < nalUnitLen; i++)
				len = (len << 8) | (data[pos+i] & 0xff);
			pos += nalUnitLen;
			// A zero or overrunning length ends parsing; the units already collected are still
			// written.
			if (len <= 0 || pos + len > size)
				break;
			int nalType = data[pos] & 0x1f;
			if (nalType == 7)
				hasParameterSets = true;
			if (nalType != 9)
				nals.add(new int[]{pos, len});
			pos += len;
		}

		// A keyframe without its own SPS gets the cached SPS and PPS ahead of its units, so a
		// player can start decoding there.
		if (isKey && !hasParameterSets)
		{
			for (byte[] sps : spsList)
			{
				byte[] nsps = adjustSPS(sps);
				writeNAL(au, nsps, 0, nsps.length);
			}
			for (byte[] pps : ppsList)
				writeNAL(au, pps, 0, pps.length);
		}

		for (int[] nal : nals)
		{
			int nalType = data[nal[0]] & 0x1f;
			if (nalType == 7)
			{
				byte[] sps = new byte[nal[1]];
				System.arraycopy(data, nal[0], sps, 0, nal[1]);
				sps = adjustSPS(sps);
				writeNAL(au, sps, 0, sps.length);
			}
			else if (isSampleEncrypt() && (nalType == 1 || nalType == 5))
			{
				// Only slice units (types 1 and 5) are encrypted. Emulation prevention bytes are
				// stripped, the clear unit is encrypted, and prevention bytes are added back so
				// the output holds no start code.
				byte[] clear = removeEmulationPrevention(data, nal[0], nal[1]);
				byte[] enc = encryptor.encryptVideoNALUnit(clear, 0, clear.length);
				byte[] escaped = addEmulationPrevention(enc);
				writeNAL(au, escaped, 0, escaped.length);
			}
			else
				writeNAL(au, data, nal[0], nal[1]);
		}

		long dts = holder.getTimecode90();
		// The PTS is the DTS plus the offset in 90kHz ticks: a 40 ms offset adds 3600.
		long pts = dts + (cts * 90L);
		byte[] pes = buildPES(0xe0, au.toByteArray(), pts, dts, false);

		// The capacity guess is the PES plus up to 12 bytes of header and adaptation field for
		// each 184-byte packet.
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + (pes.length / 184 + 2) * 12);
		// Keyframes get the random access flag; the DTS serves as the PCR only when video carries
		// it.
		ccVideo = writePES(out, PID_VIDEO, pes, ccVideo, isKey, (pcrPID == PID_VIDEO) ? dts : -1);
		return out.toByteArray();
	}

	private static byte[] removeEmulationPrevention(byte[] data, int off, int len)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		int zeros = 0;
		for (int i = 0; i < len; i++)
		{
			int b = data[off+i] & 0xff;
			// A 0x03 after two zeros is an emulation prevention byte and is dropped: 00 00 03 01
			// becomes 00 00 01.
			if (zeros >= 2 && b == 0x03)
			{
				zeros = 0;
				continue;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	private static byte[] addEmulationPrevention(byte[] data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 16);
		int zeros = 0;
		for (int i = 0; i < data.length; i++)
		{
			int b = data[i] & 0xff;
			// Any byte from 0 to 3 after two zeros gets a 0x03 in front: 00 00 01 becomes 00 00 03
			// 01.
			if (zeros >= 2 && b <= 0x03)
			{
				out.write(0x03);
				zeros = 0;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/* ---------------- audio ---------------- */

	private void audioConfigIngest(byte[] config, int off, int len)
	{
		if (config == null || len < 2)
			return;
		// Keeps a copy and reads the first 2 bytes of an AudioSpecificConfig: 5 bits of object
		// type, 4 of frequency index and 4 of channel configuration, so 0x12 0x10 gives 2, 4 and
		// 2.
		aacConfig = new byte[len];
		System.arraycopy(config, off, aacConfig, 0, len);
		aacObjectType = (config[off] & 0xff) >> 3;
		aacFrequencyIndex = ((config[off] & 0x07) << 1) | ((config[off+1] & 0xff) >> 7);
		aacChannels = ((config[off+1] & 0xff) >> 3) & 0x0f;
	}

	private void audioConfigFromHolder(CupertinoPacketHolder holder)
	{
		// Codec info on a holder is used only while no config has been ingested; once one is set,
		// only an in-band config replaces it.
		if (aacConfig != null)
			return;
		IMediaCodecInfo codecInfo = holder.getCodecInfo();
		if (codecInfo != null && codecInfo.getCodecConfig() != null)
		{
			byte[] config = codecInfo.getCodecConfig();
			audioConfigIngest(config, 0, config.length);
		}
	}

	private byte[] getADTSHeader(int frameLen)
	{
		// ADTS stores the object type less one; forceAACProfile, when positive, replaces the
		// object type, and a result below 0 becomes 1.
		int profile = ((forceAACProfile > 0) ? forceAACProfile : aacObjectType) - 1;
		if (profile < 0)
			profile = 1;
		// The 13-bit frame length includes the 7-byte header: a 200-byte frame gives 207, putting
		// 207 >> 3 = 25 in byte 4 and 207 & 7 = 7 in the top 3 bits of byte 5.
		int fullLen = frameLen + 7;
		byte[] header = new byte[7];
		header[0] = (byte)0xff;
		header[1] = (byte)0xf1;	// MPEG-4, layer 0, no CRC
		header[2] = (byte)(((profile & 0x03) << 6) | ((aacFrequencyIndex & 0x0f) << 2) | ((aacChannels >> 2) & 0x01));
		header[3] = (byte)(((aacChannels & 0x03) << 6) | ((fullLen >> 11) & 0x03));
		header[4] = (byte)(fullLen >> 3);
		// Bytes 5 and 6 also carry an all-ones buffer fullness and zero for a single raw data
		// block.
		header[5] = (byte)(((fullLen & 0x07) << 5) | 0x1f);
		header[6] = (byte)0xfc;
		return header;
	}

	// the audio frames of a group of holders as raw ADTS (AAC) or MPEG audio frames; AAC frames sample encrypted if asked
	private byte[] audioPacketsToFrames(List<CupertinoPacketHolder> holders, boolean encrypt)
	{
		if (holders == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getData() == null)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			// The top nibble of the FLV audio byte is the codec, and 10 is AAC.
			int codec = (data[0] & 0xf0) >> 4;
			if (codec == 10)
			{
				if (size < 2)
					continue;
				// Config packets update aacConfig and produce no output, so a config must come
				// before the frames it describes in the list.
				if (holder.isCodecConfig() || data[1] == 0)
				{
					audioConfigIngest(data, 2, size - 2);
					continue;
				}
				audioConfigFromHolder(holder);
				// Each AAC frame is the raw data after the 2 FLV bytes behind a fresh ADTS header;
				// the encryptor gets the whole frame, header included.
				byte[] frame = new byte[7 + size - 2];
				System.arraycopy(getADTSHeader(size - 2), 0, frame, 0, 7);
				System.arraycopy(data, 2, frame, 7, size - 2);
				if (encrypt)
					frame = encryptor.encryptAudioFrame(frame, 0, frame.length, 0);
				out.write(frame, 0, frame.length);
			}
			else if (size > 1)
				out.write(data, 1, size - 1);	// MPEG audio frames stay clear: sample encryption covers AAC only
		}
		// Null when no frame was written, as with a list holding only config packets.
		return out.size() > 0 ? out.toByteArray() : null;
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToFrames(holders, isSampleEncrypt());
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		// MP3 output is never encrypted.
		return audioPacketsToFrames(holders, false);
	}

	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		byte[] frames = audioPacketsToFrames(holders, isSampleEncrypt());
		if (frames == null)
			return null;

		// The PTS is the first non-config holder's 90kHz time, and the whole group becomes a
		// single PES.
		long pts = -1;
		for (CupertinoPacketHolder holder : holders)
		{
			if (!holder.isCodecConfig())
			{
				pts = holder.getTimecode90();
				break;
			}
		}
		if (pts < 0)
			return null;

		// Stream id 0xc0 with a bounded length, which buildPES turns to 0 past 65535 bytes.
		byte[] pes = buildPES(0xc0, frames, pts, -1, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + (pes.length / 184 + 2) * 12);
		// Random access and PCR go on audio only when getTSHeader found no video.
		ccAudio = writePES(out, PID_AUDIO, pes, ccAudio, pcrPID == PID_AUDIO, (pcrPID == PID_AUDIO) ? pts : -1);
		return out.toByteArray();
	}

	/* ---------------- timed metadata ---------------- */

	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		byte[] tag = id3Frames.serialize(true, false, 0);
		// Private stream 1 (0xbd) at the given time; metadata carries neither a PCR nor the random
		// access flag.
		byte[] pes = buildPES(0xbd, tag, timecode90, -1, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + (pes.length / 184 + 2) * 12);
		ccData = writePES(out, PID_DATA, pes, ccData, false, -1);
		return out.toByteArray();
	}

	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		// Packed audio renditions take the tag without any PES or TS wrapping.
		return id3Frames.serialize(true, false, 0);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		return id3Frames.serialize(true, false, 0);
	}

	/* ---------------- packed audio ID3 tags ---------------- */

	private static byte[] getAudioSetupInfo(MediaCodecInfoAudio audioCodecInfo)
	{
		byte[] config = (audioCodecInfo != null) ? audioCodecInfo.getCodecConfig() : null;
		if (config == null)
		{
			// Without a config from codec info, a 2-byte one is built here. Object type and
			// channels fall back to 2 when missing or not positive; the frequency falls back to
			// 44100 only when there is no codec info.
			int objectType = (audioCodecInfo != null && audioCodecInfo.getAudioObjectType() > 0) ? audioCodecInfo.getAudioObjectType() : 2;
			int channels = (audioCodecInfo != null && audioCodecInfo.getAudioChannels() > 0) ? audioCodecInfo.getAudioChannels() : 2;
			int frequency = (audioCodecInfo != null) ? audioCodecInfo.getAudioSampleFrequency() : 44100;
			int frequencyIndex = 4;
			// A frequency missing from the table keeps index 4; 48000 finds index 3, giving 0x11
			// 0x90 for object type 2 and 2 channels.
			for (int i = 0; i < AAC_SAMPLERATES.length; i++)
			{
				if (AAC_SAMPLERATES[i] == frequency)
					frequencyIndex = i;
			}
			config = new byte[2];
			config[0] = (byte)((objectType << 3) | (frequencyIndex >> 1));
			config[1] = (byte)(((frequencyIndex & 0x01) << 7) | (channels << 3));
		}
		// audio type, priming, version, setup data length, setup data
		byte[] setup = new byte[4 + 2 + 1 + 1 + config.length];
		setup[0] = 'z';
		setup[1] = 'a';
		setup[2] = 'a';
		setup[3] = 'c';
		setup[4] = 0x00;
		setup[5] = 0x00;
		setup[6] = 0x01;
		setup[7] = (byte)config.length;
		System.arraycopy(config, 0, setup, 8, config.length);
		return setup;
	}

	private static void putSyncSafe(byte[] buf, int pos, int value)
	{
		// Syncsafe form puts 7 bits in each byte with the top bit always 0, so it holds at most 28
		// bits: 300 is written 00 00 02 2c.
		buf[pos] = (byte)((value >> 21) & 0x7f);
		buf[pos+1] = (byte)((value >> 14) & 0x7f);
		buf[pos+2] = (byte)((value >> 7) & 0x7f);
		buf[pos+3] = (byte)(value & 0x7f);
	}

	private static byte[] getPRIVFrame(String owner, byte[] data)
	{
		// Owner bytes use the platform's default charset; the zero byte left after them by array
		// initialization ends the owner string.
		byte[] ownerBytes = owner.getBytes();
		// The size excludes the 10-byte frame header, and the two flag bytes stay zero: the
		// timestamp owner's 44 bytes plus the terminator and 8 data bytes give 53.
		int frameSize = ownerBytes.length + 1 + data.length;
		byte[] frame = new byte[10 + frameSize];
		frame[0] = 'P';
		frame[1] = 'R';
		frame[2] = 'I';
		frame[3] = 'V';
		putSyncSafe(frame, 4, frameSize);
		System.arraycopy(ownerBytes, 0, frame, 10, ownerBytes.length);
		System.arraycopy(data, 0, frame, 10 + ownerBytes.length + 1, data.length);
		return frame;
	}

	private static byte[] getID3Tag(List<byte[]> frames)
	{
		int size = 0;
		for (byte[] frame : frames)
			size += frame.length;
		byte[] tag = new byte[10 + size];
		tag[0] = 'I';
		tag[1] = 'D';
		tag[2] = '3';
		// Version 4.0 with no flags; the syncsafe size excludes the 10-byte tag header, so one
		// 63-byte timestamp frame gives a 73-byte tag.
		tag[3] = 0x04;
		putSyncSafe(tag, 6, size);
		int pos = 10;
		for (byte[] frame : frames)
		{
			System.arraycopy(frame, 0, tag, pos, frame.length);
			pos += frame.length;
		}
		return tag;
	}

	// ID3 tag that starts a packed audio segment: the 33-bit 90kHz timestamp of its first frame
	public static byte[] getAudioID3TagHeader(long timecode90)
	{
		return getAudioID3TagHeader(timecode90, -1, null, false);
	}

	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodec, MediaCodecInfoAudio audioCodecInfo, boolean sampleEncrypt)
	{
		byte[] ts = new byte[8];
		// The timestamp is written as 8 big-endian bytes holding only the low 33 bits.
		long value = timecode90 & 0x1ffffffffL;
		for (int i = 0; i < 8; i++)
			ts[i] = (byte)(value >> (8 * (7 - i)));

		List<byte[]> frames = new ArrayList<byte[]>();
		frames.add(getPRIVFrame(ID3_TIMESTAMP_OWNER, ts));
		// The audio description frame is added only for sample encrypted AAC, so the one-argument
		// form never adds it.
		if (sampleEncrypt && audioCodec == 10)
			frames.add(getPRIVFrame(ID3_AUDIODESCRIPTION_OWNER, getAudioSetupInfo(audioCodecInfo)));
		return getID3Tag(frames);
	}
}
