package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * Groups a type, a codec number and a codec info object for display; the codec info is formatted
 * through its own toString and may be null.
 */
public class UUIDCodecInfoData {
	public int type = -1;
	public int codec = -1;
	public IMediaCodecInfo codecInfo = null;

	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo) {
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}

	public String toString() {
		return String.format(FileChunk.getChars(-48 - -9, ""), this.type, this.codec, this.codecInfo);
	}
}
