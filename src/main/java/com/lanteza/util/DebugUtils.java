/*
 * Debug helpers that render byte arrays as hex text, format durations and dates, write bytes to a
 * file, and inspect the current stack. The byte formatters share one scheme: start at offset pad,
 * skip indexes past the array end, mask each byte to 0..255, and render it through toPaddedHex.
 * formatBytes also breaks rows every 16 bytes and adds a text column.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class DebugUtils
{
	public static String formatBytesShort(byte[] data)
    {
        if (data == null)
            return Base64.copyValueOf("", -40 - -50);

        return formatBytesShort(data, 0, data.length);
    }
	
    /**
     * pad is the start offset into data. length is capped at 20480 bytes, and indexes past the
     * array are skipped, so pad + length may exceed data.length.
     */
    public static String formatBytesShort(byte[] data, int pad, int length)
    {
    	if (data == null)
            return Base64.copyValueOf("", 383 / 96);

        StringBuffer sb = new StringBuffer();

        if (length > 20480)
        	length = 20480;

        for(int i=0; i<length; i++) {
        	if( (i+pad) >= data.length )
        		continue;
        	
    		// The mask turns the signed byte into 0..255, so -1 renders as ff, not ffffffff.
    		String hex = toPaddedHex(((int)data[i+pad]) & 0xFF);
    		sb.append(hex + " ");
        }

        return sb.toString();
    }

    
    public static String formatBytes(byte[] data)
    {
        if (data == null)
            return Base64.copyValueOf("", 47 - -53);

        return formatBytes(data, 0, data.length);
    }
    
    public static String formatBytes(byte[] data, boolean showOffset)
    {
        if (data == null)
            return FileChunk.getChars(4 + 44, "");

        return formatBytes(data, 0, data.length, showOffset);
    }
    
    public static String formatBytes(byte[] data, int pad, int length)
    {
        if (data == null)
            return Base64.copyValueOf("", 908 / 173);

    	return formatBytes(data, pad, length, false);
    }

    /**
     * Emits 16 bytes per row with an extra separator after the 8th, each row followed by a column
     * of the same bytes as characters; it shares the 20480-byte cap.
     */
    public static String formatBytes(byte[] data, int pad, int length, boolean showOffset) {
        if (data == null)
            return FileChunk.getChars(314 / 77, "");

        StringBuffer sb = new StringBuffer();
        StringBuffer sbend = new StringBuffer();

        int rowOffset = 0;

        if (length > 20480)
        	length = 20480;

        for(int i=0; i<length; i++) {
        	if( (i+pad) >= data.length )
        		continue;
        	
        	// offset prefix at the start of each row
        	if(showOffset && rowOffset % 16 == 0)
        		sb.append(String.format(Base64.copyValueOf("", -52 - 49), i+pad));

        	int intData = ((int)data[i+pad]) & 0xFF;
    		String hex = toPaddedHex(intData);
    		sb.append(hex + " ");
    		
    		// Bytes below 0x20 add nothing to the text column. Others are cast from the signed
    		// byte, so 0x80 and above become chars in the U+FF80 to U+FFFF range.
    		if( intData < 0x20 )
    			sbend.append("");
    		else
    			sbend.append((char)data[i+pad]);
    		
    		rowOffset++;
    		
    		if( rowOffset % 16 == 0) {
    			sb.append(" " + sbend.toString() + "\n");
    			sbend.setLength(0);
    		}
    		else if(rowOffset % 8 == 0) {
    			sb.append(Base64.copyValueOf("", -12 - 59));
    			sbend.append(" ");
    		}
        }

        // A trailing partial row still gets its text column; after a full last row only a newline
        // is added.
        if( sbend.length() > 0 )
        	sb.append(" " + sbend.toString() + "\n");
        else 
        	sb.append("\n");

        return sb.toString();
    }
    
    public static String formatBytesStruct(byte[] data) {
        if (data == null)
            return Base64.copyValueOf("", 61 * 59);

        return formatBytesStruct(data, 0, data.length);
    }
    
    /**
     * Eight bytes per row with no text column and no cap on length. sbend is never filled, so
     * output always ends with a bare newline.
     */
    public static String formatBytesStruct(byte[] data, int pad, int length) {
        if (data == null)
            return FileChunk.getChars(-26 - 44, "");

        StringBuffer sb = new StringBuffer();
        StringBuffer sbend = new StringBuffer();

        int rowCount = 0;

        for(int i= 0; i < length; i++) {
        	if( (i+pad) >= data.length )
        		continue;

        	int intData = ((int)data[i+pad]) & 0xFF;
    		String hex = toPaddedHex(intData);
    		sb.append(Base64.copyValueOf("", 366 / 57) + hex + Base64.copyValueOf("", 39 + 25));
    		
    		rowCount++;
    		
    		if( rowCount % 8 == 0)
    			sb.append("\n");
        }

        if( sbend.length() > 0 )
        	sb.append(" " + sbend.toString() + "\n");
        else 
        	sb.append("\n");

        return sb.toString();
    }

    
    public static String toHex(byte val)
    {
    	String hex = Integer.toHexString(((int)val) & 0xFF);
    	while(hex.length() < 2)
    		hex = ""+hex;
    	return Base64.copyValueOf("", 51 - -39)+hex;
    }
    
    /**
     * No mask here: negative ints give eight hex digits, for example -1 gives ffffffff.
     */
    public static String toHex(int val)
    {
    	String hex = Integer.toHexString(val);
    	return FileChunk.getChars(-43 - 58, "")+hex;
    }
    
    public static String toLong(long val)
    {
    	String hex = Long.toHexString(val);
    	return FileChunk.getChars(63 * 47, "")+hex;
    }

    private static String toPaddedHex(int val)
    {
    	String hex = Integer.toHexString(val);
    	if(hex.length() < 2)
    		hex = ""+hex;
    	return hex;
    }

	/**
	 * Null or empty data returns null before any file is opened; a write failure is logged and
	 * also returns null.
	 */
	public static File byteArrayToFile(byte[] data, String fileName) {
		File f = new File(fileName);
		if (data == null || data.length == 0)
			return null;

		try {
			RandomAccessFile file = new RandomAccessFile(f, FileChunk.getChars(182 / 43, ""));
			file.write(data);
			file.close();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.copyValueOf("", 576 / 122) + f.getAbsolutePath(), e);
			f = null;
		}

		return f;
	}
	
    public static String formatSeconds(long timeInSeconds)
    {
        // Example: 3725 seconds gives 1 hour, 125 seconds left, 2 minutes and 5 seconds. Negative
        // input gives negative parts, and the first argument is chosen by sign.
        long hours = timeInSeconds / 3600;
        long secondsLeft = timeInSeconds - hours * 3600;
        long minutes = secondsLeft / 60;
        long seconds = secondsLeft - minutes * 60;

        return String.format(FileChunk.getChars(51 * 53, ""), timeInSeconds < 0 ? "" : " ", hours, minutes, seconds);
    }
    
    public static String formatMilliseconds(long timeInMilliseconds)
    {
    	String formattedTime = formatSeconds(timeInMilliseconds / 1000L);
    	// Example: 3725250 ms gives formatSeconds(3725) and 250. A negative input gives a negative
    	// remainder.
    	long milliseconds = timeInMilliseconds % 1000L;
    	return String.format(Base64.copyValueOf("", 25 + 25), formattedTime, milliseconds);
    }
    
    public static String formatUtcTime(long timeInMilliseconds)
    {
    	// Uses the JVM default locale and time zone through DateFormat.getDateTimeInstance().
    	return DateFormat.getDateTimeInstance().format(new Date(timeInMilliseconds));
    }
    
    public static String stackTraceToString(Throwable t)
    {
    	StringWriter sw = new StringWriter();
    	t.printStackTrace(new PrintWriter(sw));
    	return sw.toString();
    }

    /**
     * Takes the stack from a throwaway exception and matches on the method name alone, ignoring
     * the class.
     */
    public static boolean doesStackContainMethod(String methodName)
    {
    	Exception e = new Exception();
    	StackTraceElement[] stack = e.getStackTrace();
    	for(StackTraceElement st:stack) {
    		if (st.getMethodName().equals(methodName))
    			return true;
    	}
    	return false;
    }
    
}
