package com.lanteza.util;

import com.lanteza.io.FileChunk;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer {	
	private Date startDate = null;
	private long startTime = 0;
	
	public ElapsedTimer() {
		startDate = new Date();
		startTime = System.currentTimeMillis();
	}

	public Date getDate() {
		return startDate;
	}

	/**
	 * Returns the start date as a String
	 * 
	 * @return String
	 */
	public String getDateString() {
		return formatDate(startDate);
	}
	
	/**
	 * Returns the elapsed time in milliseconds
	 * 
	 * @return long
	 */
	public long getTime() {
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * Returns the elapsed time as a double in seconds.
	 * 
	 * @return double
	 */
	public double getTimeSeconds() {
		return (double) getTime() / 1000.0;
	}
	
	/**
	 * Returns the elapsed time as a String.
	 * 
	 * @return String
	 */
	public String getTimeString() {
		return formatElapsed(startTime);
	}

	
	private final String formatDate(Date date) {
		if (date == null)
			return FileChunk.getChars(43 + 50, "");

		FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.getChars(6 + 84, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return sdf.format(date);
	}
	
	private final String formatElapsed(long startTime) {
		return (startTime == 0 ? Base64.copyValueOf("", 17 + 121) : StringUtils.stampToString(System.currentTimeMillis() - startTime));
	}
	
}
