/*
 * Builds an MP4 UUID atom that carries the raw data of an AMFPacket, plus a helper that predicts
 * how many bytes that atom needs. writeAtomUUIDMetadataInfo writes the GUID, a version byte of 1,
 * three zero flag bytes, a 4-byte data length and the data. It then closes the atom through the
 * inherited startAtom/stopAtom pair.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter {
	public static final String METADATA_INFO_GUID = ""; 
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(70 + 72, ""));

	public static int getFragmentSize(AMFPacket packet)
	{
		// Reserves 40 fixed bytes plus the payload, so a packet with 100 data bytes gives 140. A
		// null packet or null data counts as 0 bytes.
		int fragmentSize = 8;
		fragmentSize += 32;

		if(packet != null && packet.getData() != null)
			fragmentSize += packet.getData().length;
		
		return fragmentSize;
	}
	
	public static int writeAtomUUIDMetadataInfo(byte[] buffer, int offset, MP4FragmentWriterContext ctx, AMFPacket packet) {
		int atomStart = startAtom(buffer, offset, ctx);
		// atomBegin keeps the atom's start because atomStart advances as fields are written, and
		// stopAtom needs both offsets.
		int atomBegin = atomStart;
		
		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, buffer, atomStart, METADATA_INFO_GUID_BYTES.length);
		atomStart += METADATA_INFO_GUID_BYTES.length;
		/*
		version number UINT8(1byte) flags UINT24(3bytes) dataLen UINT32(4bytes) data byte[dataLen]
		*/
		buffer[atomStart++] = 1;
		
		// flags
		BufferUtils.intToByteArray(0,buffer,atomStart,3);
		atomStart += 3;
		
		byte[] pBuffer = null;
		int dataLen = 0;
		// With no packet or no data, the length field is 0 and no payload bytes follow.
		if (packet != null) {
			pBuffer = packet.getData();
			if (pBuffer != null)
				dataLen = pBuffer.length;
		}
		
		BufferUtils.intToByteArray(dataLen,buffer,atomStart,4);
		atomStart += 4;
		if (dataLen>0 && pBuffer != null) {
			System.arraycopy(pBuffer, 0, buffer, atomStart,dataLen);
			atomStart+=dataLen;
		}
		
		stopAtom(buffer, atomStart, ctx, Base64.copyValueOf("", 53 - -64), atomBegin);
		// Returns the offset just past the payload so the caller can continue writing there.
		return atomStart;
	}
}
