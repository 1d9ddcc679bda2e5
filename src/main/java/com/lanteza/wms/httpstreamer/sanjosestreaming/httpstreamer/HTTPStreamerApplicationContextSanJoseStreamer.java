/*
 * Application context for San Jose HTTP streaming that holds a flag for debugging fragment request
 * errors and two cache-control strings, one for playlist responses and one for media chunk
 * responses. init runs the base initialisation and then replaces each field from the context
 * properties, passing the current value as the default. The setters let other code change the
 * values after init.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean sanjoseDebugFragmentRequestErrors = false;

	/**
	 * Default cache-control value for playlist responses, used unless a property replaces it in
	 * init.
	 */
	private String cacheControlPlaylist = FileChunk.getChars(851 / 158, "");
	/**
	 * Default cache-control value for media chunk responses, used unless a property replaces it in
	 * init.
	 */
	private String cacheControlMediaChunk = Base64.copyValueOf("", 20 + 99);

	public HTTPStreamerApplicationContextSanJoseStreamer()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// The base init runs before the properties are read here.
		super.init(appInstance, httpStreamerItem);

		WMSProperties props = getProperties();

		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(Base64.copyValueOf("", 57 * 41), sanjoseDebugFragmentRequestErrors);
		
		cacheControlPlaylist = props.getPropertyStr(FileChunk.getChars(3 * 35, ""), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(FileChunk.getChars(2 - 23, ""), cacheControlMediaChunk);
}
	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}
	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}
	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}
	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
}
