/*
 * Reads raw blocks from an input stream with one read call each: a 24-byte header, a single
 * sample, or a run of samples. A null stream or a read returning -1 is reported as failure; an
 * exception is logged and otherwise treated as success.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils {
	
	public static boolean readHeader(InputStream is) {
		byte[] headerdata = new byte[24];
		boolean ret = true;
		
		if (is == null)
			return false;
		
		try {
			
			int length = 0;
			// Success means only that read did not return -1; the byte count is not compared with
			// 24.
			if( (length = is.read(headerdata, 0, 24)) == -1 )
				ret = false;

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.getChars(1529 / 230, "") + e.toString());
		}

		return ret;
	}

	/**
	 * Returns a new sampleSize array, or null for a null stream or end of stream; after a logged
	 * exception the array is still returned.
	 */
	public static byte[] readSample(InputStream is, int sampleSize) {
		if (is == null)
			return null;

		byte[] sampleData = new byte[sampleSize];

		try {
			int length = 0;
			if( (length = is.read(sampleData, 0, sampleSize)) == -1 )
				sampleData = null;

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.copyValueOf("", -50 - -64) + e.toString());
		}

		return sampleData;
	}

	public static boolean readSamples(InputStream is, byte[] buf, int sampleSize, int numSamples) {
		boolean ret = true;
		
		if (is == null)
			return false;
		
		try {
			int length = 0;
			// buf must hold at least sampleSize * numSamples bytes.
			if( (length = is.read(buf, 0, sampleSize * numSamples)) == -1 )
				ret = false;

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.copyValueOf("", -22 - 11) + e.toString());
		}

		return ret;
	}

}
