/*
 * Per-application settings for one streamer type: init sets them up from an application instance
 * and a streamer item, and the getters then report origin mode, domain protection, the repeater
 * caster definition and the stream type.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;

public interface IHTTPStreamerApplicationContext
{
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public MediaCasterItem getRepeaterMediaCasterDef();
	public boolean isHTTPOriginOn();
	public boolean isStreamDomainProtectionActive();
	public String getStreamTypeStr();
}
