/*
 * Shared state for one WebM parse: the listener that track entries are reported to, and a count of
 * the entries parsed.
 */
package com.lanteza.wms.mediareader.webm;

// state of a WebM parse: who is told about what was found
public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = null;
	private int trackCount = 0;

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}

	public void incTrackCount()
	{
		trackCount++;
	}
}
