/*
 * Static decoders that turn an atom's data bytes into value objects: mfhd, tfhd, trun and sdtp
 * payloads, plus uuid boxes whose payload begins with a 16-byte GUID. Each method moves a running
 * position through the fields with BufferUtils, reading optional fields only when their flag bit
 * is set, so the field order here must match the byte layout. Header fields that a flag leaves out
 * come back as -1, and per-sample trun fields come back as 0.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

// reads the fields of fragment boxes and of the uuid boxes written by the fragment and DVR chunk writers
public class AtomDetailParser
{
	/**
	 * Every uuid payload begins with this GUID, so its own fields start at offset 16.
	 */
	public static final int GUID_SIZE = 16;
	/**
	 * One version byte followed by three flag bytes.
	 */
	public static final int VERSION_FLAGS_SIZE = 4;

	public static final int TFHD_BASE_DATA_OFFSET = 0x01;
	public static final int TFHD_SAMPLE_DESCRIPTION_INDEX = 0x02;
	public static final int TFHD_DEFAULT_SAMPLE_DURATION = 0x08;
	public static final int TFHD_DEFAULT_SAMPLE_SIZE = 0x10;
	public static final int TFHD_DEFAULT_SAMPLE_FLAGS = 0x20;

	/**
	 * Each per-sample bit from 0x100 to 0x800 adds 4 bytes to every sample record.
	 */
	public static final int TRUN_DATA_OFFSET = 0x01;
	public static final int TRUN_FIRST_SAMPLE_FLAGS = 0x04;
	public static final int TRUN_SAMPLE_DURATION = 0x100;
	public static final int TRUN_SAMPLE_SIZE = 0x200;
	public static final int TRUN_SAMPLE_FLAGS = 0x400;
	public static final int TRUN_SAMPLE_CTTS = 0x800;

	/**
	 * Type values compared in parseUUIDCodecAtom.
	 */
	public static final int MEDIATYPE_AUDIO = 8;
	public static final int MEDIATYPE_VIDEO = 9;

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// The sequence number sits at bytes 4 to 7, right after version and flags.
		int sequence = BufferUtils.byteArrayToInt(data, VERSION_FLAGS_SIZE, 4);
		return new MfhdData(sequence);
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = 0;
		int version = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += VERSION_FLAGS_SIZE;
		int trackId = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		long baseDataOffset = -1;
		int sampleDescriptionIndex = -1;
		int defaultSampleDuration = -1;
		int defaultSampleSize = -1;
		int defaultSampleFlags = -1;
		// Optional fields appear in flag-bit order from offset 8, and each is read only if its bit
		// is set. Example: flags 0x18 puts the default duration at 8 and the default size at 12,
		// leaving the others at -1.
		if ((flags & TFHD_BASE_DATA_OFFSET) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		if ((flags & TFHD_SAMPLE_DESCRIPTION_INDEX) != 0)
		{
			sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TFHD_DEFAULT_SAMPLE_DURATION) != 0)
		{
			defaultSampleDuration = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TFHD_DEFAULT_SAMPLE_SIZE) != 0)
		{
			defaultSampleSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TFHD_DEFAULT_SAMPLE_FLAGS) != 0)
		{
			defaultSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		return new TfhdData(version, flags, trackId, baseDataOffset, sampleDescriptionIndex, defaultSampleDuration, defaultSampleSize, defaultSampleFlags);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = 0;
		int version = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += VERSION_FLAGS_SIZE;
		int sampleCount = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		// The data offset is read as a 4-byte int and stays -1 if absent.
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & TRUN_DATA_OFFSET) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TRUN_FIRST_SAMPLE_FLAGS) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}

		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		// Stops at sampleCount or at the end of the data, whichever comes first, so a short
		// payload gives fewer records. Example: flags 0x301 gives a 12-byte header and 8-byte
		// records (duration and size).
		for (int i = 0; i < sampleCount && pos < data.length; i++)
		{
			// Absent per-sample fields stay 0, unlike the -1 used for header fields.
			int duration = 0;
			int size = 0;
			int sampleFlags = 0;
			int ctts = 0;
			if ((flags & TRUN_SAMPLE_DURATION) != 0)
			{
				duration = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_SAMPLE_SIZE) != 0)
			{
				size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_SAMPLE_FLAGS) != 0)
			{
				sampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_SAMPLE_CTTS) != 0)
			{
				ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(duration, size, sampleFlags, ctts));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		// Everything after version and flags is copied as is; the flags themselves are not kept.
		byte[] sampleData = new byte[data.length - VERSION_FLAGS_SIZE];
		System.arraycopy(data, VERSION_FLAGS_SIZE, sampleData, 0, sampleData.length);
		return new SdtpData(version, sampleData);
	}

	// guid, version/flags, start time (64), duration (64)
	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		// Start time is at 20 and duration at 28; the constructor takes duration first.
		long startTime = BufferUtils.byteArrayToLong(data, pos, 8);
		long duration = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		return new UUIDDurationData(duration, startTime);
	}

	// guid, version/flags, count (8), count x [start time (64), duration (64)]
	public static UUIDReadAheadData parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		// The count is a single byte, so there are at most 255 entries. Entries start at 21 and
		// are 16 bytes each; for example, count 2 reads at 21 and 37.
		int count = data[pos] & 0xff;
		pos += 1;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			durations[i] = BufferUtils.byteArrayToLong(data, pos + 8, 8);
			pos += 16;
		}
		return new UUIDReadAheadData(startTimes, durations);
	}

	// guid, version/flags, type (16), packet counter (32), codec info size (16), codec info
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		pos += 4; // packet counter
		int codecInfoSize = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;

		int codec = -1;
		MediaCodecInfoBase codecInfo = null;
		// A zero size, or a type other than 8 or 9, leaves codec at -1 and info at null.
		if (codecInfoSize > 0)
		{
			if (type == MEDIATYPE_VIDEO)
				codecInfo = new MediaCodecInfoVideo();
			else if (type == MEDIATYPE_AUDIO)
				codecInfo = new MediaCodecInfoAudio();
			if (codecInfo != null)
			{
				codecInfo.deserialize(data, pos, codecInfoSize);
				codec = codecInfo.getCodecId();
			}
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	// guid, version (8), flags (24), base, utc, packet and 90kHz packet timecodes (64 each), two counters (32 each), encryption info size (32), encryption info
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE;
		// The version byte is at 16, and the three flag bytes are skipped.
		int version = data[pos] & 0xff;
		pos += VERSION_FLAGS_SIZE;
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long realStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		int duration = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int bitrate = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		DvrEncryptionInfoHolder encrypts = null;
		// The encryption part is optional. It is read only if 4 more bytes remain and the stated
		// size fits; otherwise encrypts stays null.
		if (pos + 4 <= data.length)
		{
			int encryptionSize = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
			if (encryptionSize > 0 && pos + encryptionSize <= data.length)
			{
				byte[] encryptionBytes = new byte[encryptionSize];
				System.arraycopy(data, pos, encryptionBytes, 0, encryptionSize);
				encrypts = new DvrEncryptionInfoHolder();
				encrypts.deserialize(encryptionBytes);
			}
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	// guid, version/flags, data length (32), data
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE + VERSION_FLAGS_SIZE;
		int dataLen = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		byte[] metadata = null;
		if (dataLen > 0)
		{
			// The copy is clipped to the bytes actually present; for example, dataLen 100 with 60
			// bytes left gives 60. A length of 0 or less gives null.
			metadata = new byte[Math.min(dataLen, data.length - pos)];
			System.arraycopy(data, pos, metadata, 0, metadata.length);
		}
		return new UUIDMetadataData(metadata);
	}

	// guid, version (8), flags (24: 1 = key info present, 2 = sub samples), [algorithm id (24), iv size (8), key id (128)], sample count (32), sample entries
	public static UUIDPlayReadyData parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = GUID_SIZE;
		int systemVersion = data[pos] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += VERSION_FLAGS_SIZE;

		int keyLength = 0;
		int ivLength = 0;
		// With flag 0x01, 20 bytes of key info follow. Only the IV size is read from them, and key
		// length is set to 16.
		if ((flags & 0x01) != 0)
		{
			pos += 3; // algorithm id
			ivLength = data[pos] & 0xff;
			pos += 1;
			keyLength = GUID_SIZE;
			pos += keyLength;
		}
		int recordCount = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		// All remaining bytes are kept raw for UUIDPlayReadyData to interpret.
		byte[] records = new byte[data.length - pos];
		System.arraycopy(data, pos, records, 0, records.length);
		// the per sample iv is the check data of each record
		return new UUIDPlayReadyData(systemVersion, recordCount, keyLength, ivLength, flags, records);
	}
}
