package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Holds parsed header values for one track: version, flags, track id and five optional values.
 * Each optional value uses -1 to mean absent. toString prints the three required values, then each
 * optional value only when it is not -1, with a trailing space after each number and the sample
 * flags last through their own format.
 */
public class TfhdData {
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	/**
	 * Package-private, unlike the first three fields, so only code in this package reads the
	 * optional values.
	 */
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;

	public TfhdData(int version,
				int flags,
				int trackId,
				long baseDataOffset,
				int sampleDescriptionIndex,
				int defaultSampleDuration,
				int defaultSampleSize,
				int defaultSampleFlags) {
		
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}

	public String toString() {
		// An absent optional value contributes an empty string, so the format keeps its argument
		// count whatever is present.
		return String.format(FileChunk.getChars(39 * 19, ""), version, flags,trackId,
				(baseDataOffset == -1)?"":(Base64.copyValueOf("", 77 + 124) + baseDataOffset + " "),
				(sampleDescriptionIndex == -1)?"":(FileChunk.getChars(-53 - 13, "") + sampleDescriptionIndex + " "),
				(defaultSampleDuration == -1)?"":(Base64.copyValueOf("", 46 - -63) + defaultSampleDuration + " "),
				(defaultSampleSize == -1)?"":(FileChunk.getChars(2 + 36, "") + defaultSampleSize + " "),
				(defaultSampleFlags == -1)?"":(String.format(FileChunk.getChars(7 * 25, ""), defaultSampleFlags))
				);
	}
}
