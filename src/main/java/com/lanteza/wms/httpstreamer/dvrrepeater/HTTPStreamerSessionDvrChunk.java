/*
 * An HTTP streamer session for DVR chunks that sets connection type 7, session protocol 5 and a
 * timeout of 20000 in its constructor. On top of the base logging it adds one global log value.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;
	
	public HTTPStreamerSessionDvrChunk()
	{
		super();
		connectionHolder.setConnectionType(7);
		this.setSessionProtocol(5);
		this.setSessionTimeout(20000);
	}
	
	@Override
	public void shutdown()
	{
		super.shutdown();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// The extra global value is written after the base values each time logging values are
		// updated.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(81 + 52, ""), "");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
		
}
