/*
 * Turns a stored DVR chunk back into packets. Each public method parses the chunk's bytes into an
 * atom tree with AtomBytesToTree and looks up child atoms by type, and uuid atoms also by GUID
 * bytes. It then walks the trun records in order, cutting the mdat data into one slice per record.
 * The two AMF methods put a small header before each slice, chosen from the codec info atom, and
 * set timecodes from the duration atom and the record durations. rawPacketsFromDvrChunk returns
 * the bare slices, and stripCodecConfigPackets rewrites the chunk in place, so readers called
 * after it see only the kept records.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{

	/**
	 * Builds one AMF packet per trun record for chunks whose codec info type is 9 or 8. The first
	 * absolute timecode is startTime plus the duration atom's start time divided by 10000.
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk, long startTime)
	{
		List<AMFPacket> outPackets = new ArrayList<AMFPacket>();

		byte[] newSrc = dvrChunk.getBytes();

		IAtom root = new AtomBytesToTree().bytesToAtoms(newSrc);

		IAtom moofAtom = root.getAtom(FileChunk.getChars(-50 - -61, ""));

		IAtom trafAtom = moofAtom.getAtom(Base64.copyValueOf("", -33 - -41));
		IAtom uuidDurationAtom = trafAtom.getAtom(FileChunk.getChars(889/215, ""), MP4FragmentWriter.DURATION_GUID_BYTES);

		IAtom uuidCodecInfoAtom = moofAtom.getAtom(Base64.copyValueOf("", 43*27), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(uuidCodecInfoAtom);
		// The media type comes from the codec info atom and decides which per-sample header is
		// built below.
		int mediaType = codecInfoData.type;

		UUIDDurationData duration = AtomDetailParser.parseUUIDDurationAtom(uuidDurationAtom);
		IAtom sdtpAtom = trafAtom.getAtom(FileChunk.getChars(438/112, ""));
		byte[] sdtp = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;

		IAtom trunAtom = trafAtom.getAtom(Base64.copyValueOf("", 14 - -48));
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;

		// Worked example: startTime 1000 and a duration start time of 50000000 give 1000 + 5000 =
		// 6000.
		long ctimecode = (startTime + duration.startTime/10000);
		long dtimecode = 0;

		// create and add codec config packet if available
		{
			// The codec config packet, when there is one, goes first and shares the first sample's
			// absolute timecode, with a relative timecode of 0.
			AMFPacket codecConfigPacket = createCodecConfigPacket(codecInfoData);
			if (codecConfigPacket != null)
			{
				codecConfigPacket.setAbsTimecode(ctimecode);
				codecConfigPacket.setTimecode(dtimecode);
				outPackets.add(codecConfigPacket);
			}
		}

		int trunRecordCount = trunRecords.size();

		// mdatDataPos walks the mdat payload. The code takes samples as contiguous in trun order,
		// so each record's size both sizes the slice and moves the cursor.
		int mdatDataPos = 0;
		byte[] mdatData = root.getAtom(FileChunk.getChars(926/174, "")).getData();

		for (int i = 0; i < trunRecordCount; i++)
		{
			TrunDataRecord trunRecord = trunRecords.get(i);
			int trunRecordSize = trunRecord.size;

			byte[] rdata = null;
			int fp = 0;

			// For type 9 each sample gets a five-byte prefix: a flag byte, the constant 1, then
			// three bytes taken from the record's ctts.
			if (mediaType == 9)
			{

				/*
                    AVCVIDEOPACKETTYPE_AVC_HEADER = 0,
                    AVCVIDEOPACKETTYPE_AVC_NALU = 1,
                    AVCVIDEOPACKETTYPE_AVC_END_SEQUENCE = 2
				 */

				fp = 5;
				rdata = new byte[fp+trunRecordSize];

				// sdtp holds one flag byte per sample, indexed the same way as the trun records.
				// Only the value 0x24 gives 0x17; any other value gives 0x27.
				byte b1 = (sdtp[i] == 0x24)?(byte)0x17:(byte)0x27;

				rdata[0] = b1;
				rdata[1] = 0x01;

				// ctts is divided by 10000 and only three bytes are written, into positions 2 to
				// 4; for example, ctts 800000 gives 80.
				BufferUtils.longToByteArray(trunRecord.ctts/10000, rdata, 2, 3);
			}
			else if (mediaType == 8)
			{
				// For type 8 the prefix depends on the codec id: codec 10 gets two bytes (0xAF,
				// then 1), codec 2 gets the single byte 0x2F, and any other codec gets a single
				// zero byte.
				if (codecInfoData.codec == 10)
				{
					fp = 2;
					rdata = new byte[fp+trunRecordSize];
					rdata[0] = (byte)0xAF;
					rdata[1] = 0x01;
				}
				else if (codecInfoData.codec == 2)
				{
					fp = 1;
					rdata = new byte[fp+trunRecordSize];
					rdata[0] = (byte)0x2F;
				}
				else
				{
					fp = 1;
					rdata = new byte[fp+trunRecordSize];
					rdata[0] = 0x00;
				}
			}

			// The payload is copied after the fp prefix bytes, so rdata is exactly fp plus the
			// record size long.
			System.arraycopy(mdatData, mdatDataPos, rdata, fp, trunRecordSize);

			mdatDataPos += trunRecordSize;

			AMFPacket pkt = new AMFPacket();
			pkt.setDataBuffer(rdata);
			pkt.setAbsTimecode(ctimecode);
			pkt.setTimecode(dtimecode);
			pkt.setType(mediaType);

			outPackets.add(pkt);

			// The next packet's relative timecode is this record's duration divided by 10000, and
			// the absolute timecode moves on by the same amount. With durations of 400000 and the
			// start of 6000, packets get 6000/0, 6040/40, 6080/40.
			dtimecode = (long)trunRecord.duration/10000;
			ctimecode += dtimecode;
		}

		return outPackets;
	}

	/**
	 * Same walk as createAMFPacketsFromAVChunk, but slices are copied with no prefix, no sdtp atom
	 * is read and no codec config packet is made. The codec info atom still supplies the packet
	 * type.
	 */
	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk dvrChunk, long startTime)
	{
		List<AMFPacket> outPackets = new ArrayList<AMFPacket>();

		byte[] newSrc = dvrChunk.getBytes();

		IAtom root = new AtomBytesToTree().bytesToAtoms(newSrc);

		IAtom moofAtom = root.getAtom(FileChunk.getChars(1051/220, ""));
		IAtom trafAtom = moofAtom.getAtom(Base64.copyValueOf("", 61 - 49));

		IAtom uuidCodecInfoAtom = moofAtom.getAtom(FileChunk.getChars(57*47, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(uuidCodecInfoAtom);
		int mediaType = codecInfoData.type;

		IAtom uuidDurationAtom = trafAtom.getAtom(Base64.copyValueOf("", 82 - 63), MP4FragmentWriter.DURATION_GUID_BYTES);
		UUIDDurationData duration = AtomDetailParser.parseUUIDDurationAtom(uuidDurationAtom);

		IAtom trunAtom = trafAtom.getAtom(Base64.copyValueOf("", 57*17));

		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;

		long ctimecode = (startTime + duration.startTime/10000);
		long dtimecode = 0;

		int trunRecordCount = trunRecords.size();

		int mdatDataPos = 0;
		byte[] mdatData = root.getAtom(FileChunk.getChars(-44 - -13, "")).getData();

		for (int i = 0; i < trunRecordCount; i++)
		{
			TrunDataRecord trunRecord = trunRecords.get(i);
			int trunRecordSize = trunRecord.size;
			byte[] rdata = null;

			rdata = new byte[trunRecordSize];

			System.arraycopy(mdatData, mdatDataPos, rdata, 0, trunRecordSize);

			mdatDataPos += trunRecordSize;

			AMFPacket pkt = new AMFPacket();
			pkt.setDataBuffer(rdata);
			pkt.setAbsTimecode(ctimecode);
			pkt.setTimecode(dtimecode);
			pkt.setType(mediaType);

			outPackets.add(pkt);

			dtimecode = (long)trunRecord.duration/10000;
			ctimecode += dtimecode;
		}

		return outPackets;
	}

	/**
	 * Returns only the mdat slices, one per trun record in order, with no headers, timecodes or
	 * codec info. A trun with no records gives an empty list.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk dvrChunk)
	{
		List<byte[]> outPackets = new ArrayList<byte[]>();

		byte[] newSrc = dvrChunk.getBytes();

		IAtom root = new AtomBytesToTree().bytesToAtoms(newSrc);

		IAtom moofAtom = root.getAtom(Base64.copyValueOf("", 254/38));
		IAtom trunAtom = moofAtom.getAtom(Base64.copyValueOf("", -37 - 58)).getAtom(Base64.copyValueOf("", -55 - -33));

		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;

		int trunRecordCount = trunRecords.size();

		int mdatDataPos = 0;
		byte[] mdatData = root.getAtom(Base64.copyValueOf("", 952/253)).getData();

		for (int i = 0; i < trunRecordCount; i++)
		{
			TrunDataRecord trunRecord = trunRecords.get(i);
			int trunRecordSize = trunRecord.size;
			byte[] rdata = null;

			rdata = new byte[trunRecordSize];
			System.arraycopy(mdatData, mdatDataPos, rdata, 0, trunRecordSize);
			mdatDataPos += trunRecordSize;

			outPackets.add(rdata);
		}

		return outPackets;
	}

	/**
	 * Removes every trun record smaller than 6 bytes, together with its sdtp byte and its mdat
	 * bytes, then serializes the tree back into the chunk. If no record is that small, the chunk
	 * is left untouched.
	 */
	public static void stripCodecConfigPackets(DvrChunk dvrChunk)
	{
		byte[] newSrc = dvrChunk.getBytes();

		IAtom root = new AtomBytesToTree().bytesToAtoms(newSrc);

		IAtom trafAtom = root.getAtom(Base64.copyValueOf("", 15*7)).getAtom(Base64.copyValueOf("", 53 - 6));

		IAtom trunAtom = trafAtom.getAtom(Base64.copyValueOf("", 30 - 4));
		byte[] trunData = trunAtom.getData();
		List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;

		int trunRecordCount = trunRecords.size();

		IAtom sdtpAtom = trafAtom.getAtom(FileChunk.getChars(1658/249, ""));
		byte[] sdtpData = sdtpAtom.getData();

		// keepTrunRecordLen is a count of kept records. dropDataLen sums the bytes of the dropped
		// ones so the new mdat can be sized.
		int keepTrunRecordLen = 0;
		int dropDataLen = 0;

		boolean doStrip = false;

		// records smaller than 6 bytes are codec config packets
		for (int i = 0; i < trunRecordCount; i++)
		{
			TrunDataRecord trunRecord = trunRecords.get(i);
			int trunRecordSize = trunRecord.size;
			if (trunRecordSize < 6)
			{
				dropDataLen += trunRecordSize;
				doStrip = true;
			}
			else
			{
				keepTrunRecordLen++;
			}
		}

		if (!doStrip)
			return;

		IAtom mdatAtom = root.getAtom(Base64.copyValueOf("", 107 + 88));
		byte[] mdatData = mdatAtom.getData();

		byte[] newMdat = new byte[mdatData.length - dropDataLen];
		// The rebuilt trun has an 8-byte header (4 bytes copied from the old one plus the new
		// record count) and 12 bytes per kept record. The sdtp has a 4-byte header plus one byte
		// per record, so 3 kept records give 44 and 7 bytes.
		byte[] newTrun = new byte[8 + (keepTrunRecordLen * 4 * 3)];
		byte[] newSdtp = new byte[4+ keepTrunRecordLen];

		int mdatDataPtr = 0;
		int newMdatPtr = 0;

		int trunDataPtr = 8;
		int newTrunPtr = 8;

		int sdtpDataPtr = 4;
		int newSdtpPtr = 4;

		System.arraycopy(trunData, 0, newTrun, 0, 4);
		BufferUtils.intToByteArray(keepTrunRecordLen, newTrun, 4, 4);

		System.arraycopy(sdtpData, 0, newSdtp, 0, 4);

		// All three source cursors move for every record, kept or dropped, so the kept records
		// stay aligned across mdat, trun and sdtp.
		for (int i = 0; i < trunRecordCount; i++)
		{
			TrunDataRecord trunRecord = trunRecords.get(i);
			int trunRecordSize = trunRecord.size;

			if (trunRecordSize >= 6)
			{
				System.arraycopy(mdatData, mdatDataPtr, newMdat, newMdatPtr, trunRecordSize);
				newMdatPtr += trunRecordSize;

				System.arraycopy(trunData, trunDataPtr, newTrun, newTrunPtr, 12);
				newTrunPtr += 12;

				System.arraycopy(sdtpData, sdtpDataPtr, newSdtp, newSdtpPtr, 1);
				newSdtpPtr += 1;
			}

			mdatDataPtr += trunRecordSize;
			trunDataPtr += 12;

			sdtpDataPtr += 1;
		}

		// The new payloads are set on the atoms already in the tree, before the tree is serialized
		// back.
		trunAtom.setData(newTrun);
		sdtpAtom.setData(newSdtp);
		mdatAtom.setData(newMdat);

		AtomTreeToBytes atb = new AtomTreeToBytes();
		newSrc = atb.toBytes(root);

		dvrChunk.setBytes(newSrc);
	}

	/**
	 * Finds the uuid atom matching DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES under the root's
	 * child atom and returns AtomDetailParser's parse of it.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk dvrChunk)
	{
		UUIDDvrHeaderData ret = null;

		byte[] newSrc = dvrChunk.getBytes();

		IAtom root = new AtomBytesToTree().bytesToAtoms(newSrc);

		IAtom atomTree = root.getAtom(Base64.copyValueOf("", 1083/232));

		IAtom uuidAtom = atomTree.getAtom(FileChunk.getChars(7*51, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		ret = AtomDetailParser.parseUUIDDvrHeader(uuidAtom);

		return ret;
	}

	/**
	 * Wraps the codec config bytes in a header like the per-sample ones, but with 0 in the second
	 * byte. Returns null when the data, its codec info or its config bytes are null, or when the
	 * type and codec have no header form.
	 */
	private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData codecInfoData)
	{
		AMFPacket pkt = null;

		if (codecInfoData == null)
			return pkt;

		IMediaCodecInfo codecInfo = codecInfoData.codecInfo;
		if (codecInfo == null)
			return null;

		byte[] configBytes = codecInfo.getCodecConfig();
		if (configBytes == null)
			return null;

		int configlen = configBytes.length;

		pkt = new AMFPacket();
		pkt.setType(codecInfoData.type);

		byte[] rdata = null;
		int fp = 0;

		if (codecInfoData.type == 9)
		{
			rdata = new byte[5+configlen];
			// The first byte is 0x10 combined with the codec id, so codec 7 gives 0x17; the three
			// following bytes stay zero.
			rdata[0] = (byte)(0x10 | codecInfoData.codec);
			rdata[1] = 0x00;

			rdata[2] = 0x00;
			rdata[3] = 0x00;
			rdata[4] = 0x00;

			fp = 5;
		}
		else if (codecInfoData.type == 8)
		{
			if (codecInfoData.codec == 10)
			{
				rdata = new byte[2+configlen];
				rdata[0] = (byte)0xAF;
				rdata[1] = 0x00;

				fp = 2;
			}
			else if (codecInfoData.codec == 2)
			{
				rdata = new byte[1+configlen];
				rdata[0] = (byte)0x2F;

				fp = 1;
			}
		}

		// other codecs have no codec config packet form
		if (rdata == null)
			return null;

		if (configlen > 0)
			System.arraycopy(configBytes, 0, rdata, fp, configlen);

		pkt.setDataBuffer(rdata);

		return pkt;
	}



}
