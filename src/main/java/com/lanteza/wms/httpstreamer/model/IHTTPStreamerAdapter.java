/*
 * Contract for the handler of one HTTP streaming type: it takes its ID, streamer item, virtual
 * host and properties through setters besides init, answers through canHandle whether a request's
 * stream spec is its own, services the raw RTMP request and response, and ends sessions through
 * shutdownSession.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void init();
	public String getID();
	public void setID(String id);
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public void setVHost(IVHost vhost);
	public void setProperties(WMSProperties properties);
	public int getIdleFrequency();
	public boolean canHandle(String streamSpecUntrimmed);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
}
