/*
 * Plain holder: level defaults to 0, and context type and index default to -1.
 */
package com.lanteza.wms.transcoder.model;

// a log line the native transcoder hands back: level 1 debug, 2 info, 3 warn, 4 error, 5 fatal
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = -1;
	public String statement = null;
}
