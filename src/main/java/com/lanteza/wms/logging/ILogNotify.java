package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

public interface ILogNotify
{
	public void onLog(Level logLevel, String message, IMediaStream stream, String comment, String challenge, int clientID, String hostname);
}
