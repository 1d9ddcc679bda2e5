/*
 * Contract for a media caster bound to one stream. init binds it to its stream item, definition,
 * application instance, id and stream extension. Players then register and unregister, while
 * doWatchdog, forceReset and shutdown control its life and sessionOpened and sessionClosed take
 * network session events.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);
	public void registerPlayer(IMediaStreamPlay player);
	public void unregisterPlayer(IMediaStreamPlay player);
	public boolean doWatchdog();
	public void forceReset();
	public void shutdown(boolean clean);
	public void sessionOpened(IoSession session);
	public void sessionClosed(IoSession session);
	public String getMediaCasterId();
	public MediaCasterStreamItem getMediaCasterStreamItem();
	public MediaCasterItem getMediaCasterDef();
	public IVHost getVHost();
	public IMediaStream getStream();
	public int getIdleTimeout();
	public int getMediaCasterType();
}
