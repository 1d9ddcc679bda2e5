/*
 * Builds the HTTP streamer settings for one application instance. init merges the streamer item's
 * properties with the application's HTTP streamer properties. From the merged set it reads the
 * stream type, the domain protection flag and the origin mode, then resolves the repeater media
 * caster definition for that stream type. The getters return what init stored, so init must run
 * first; the setters can override each value afterwards. The origin mode is an int, and
 * isHTTPOriginOn treats only 2 as on.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext {

	
	private static final Class<HTTPStreamerApplicationContextBase> CLASSNAME = HTTPStreamerApplicationContextBase.class;

	protected IApplicationInstance appInstance = null;

	protected WMSProperties properties = new WMSProperties();

	protected HTTPStreamerItem httpStreamerItem = null;

	protected MediaCasterItem repeaterMediaCasterDef = null;

	protected String streamTypeStr = null;

	protected boolean streamDomainProtectionActive = true;

	protected int httpOriginMode = 0;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem) {
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;

		properties.putAll(httpStreamerItem.getProperties());
		// The application's properties are put second, so they win over the streamer item's
		// properties on shared keys.
		properties.putAll(appInstance.getHTTPStreamerProperties());
		streamTypeStr = properties.getPropertyStr(FileChunk.getChars(-17 - 47, ""));
		// The second key is read with the first key's value as its default, so it overrides the
		// first key only when it is set.
		streamTypeStr = properties.getPropertyStr(Base64.copyValueOf("", 835 / 152), streamTypeStr);
		// The field's current value, true, is the default when the property is absent.
		streamDomainProtectionActive = properties.getPropertyBoolean(FileChunk.getChars(1 + 45, ""), streamDomainProtectionActive);		
		
		// Optional override of the HTTP origin mode
		String httpOriginModeStr = properties.getPropertyStr(Base64.copyValueOf("", 21 - -34), null);
		// When the property is absent, the mode stays 0. Otherwise it is matched by lower-case
		// prefix, and a value matching none of the three prefixes leaves the mode unchanged.
		if (httpOriginModeStr != null) {
			httpOriginModeStr = httpOriginModeStr.toLowerCase();
			if (httpOriginModeStr.startsWith(Base64.copyValueOf("", 58 - -18))) {
				httpOriginMode = 0;
			} else if (httpOriginModeStr.startsWith(Base64.copyValueOf("", 85 + 94))) {
				httpOriginMode = 2;
			} else if (httpOriginModeStr.startsWith(FileChunk.getChars(19 * 19, ""))) {
				httpOriginMode = 1;
			}
		}

		String httpCasterClassName = "";
		if (isHTTPOriginOn()) {
			httpCasterClassName = getClass().getName();
			if (httpCasterClassName == null)
				httpCasterClassName = Base64.copyValueOf("", 37 * 47);
			int pos = httpCasterClassName.lastIndexOf("");
			if (pos >= 0)
				httpCasterClassName = httpCasterClassName.substring(pos + 1);
		}

		// Turns the origin mode off unless the server info permits it
		if (isHTTPOriginOn()) {
			try {
				// Two entries are read from MediaStreamBase.sinfo and turned into a string by
				// RTMPRequestAdapter.fS, which is then searched for two candidate substrings. The
				// mode is reset to 0 and a warning logged only when both are absent. Any
				// exception, such as a missing or wrongly typed entry, is swallowed, and the mode
				// stays as configured.
				String checkKey = (String) MediaStreamBase.sinfo.get("");
				String checkStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), checkKey);
				if (checkStr.indexOf(Base64.copyValueOf("", 565 / 183) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
					if (checkStr.indexOf("" + ((String) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 113 - 58))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
						httpOriginMode = 0;
						WMSLoggerFactory.getLogger(CLASSNAME).warn(Base64.copyValueOf("", -37 - -10) + httpCasterClassName);
					}
				}
			} catch (Exception e) {
			}
		}

		// The info line is logged only if origin mode survived the check above.
		if (isHTTPOriginOn()) {
			WMSLoggerFactory.getLogger(CLASSNAME).info(Base64.copyValueOf("", 108 + 44) + httpCasterClassName);
		}

		// This is resolved last, so it uses the final stream type after both property reads.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}

	/**
	 * The media caster name starts from a fixed default and is overridden first by the stream
	 * type's property, then by the application's stream properties. Any exception, including a
	 * null stream definition, makes this return null instead of throwing.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr) {
		MediaCasterItem repeaterMediaCasterDef = null;
		try {
			IVHost vhost = appInstance.getVHost();

			StreamItem streamType = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			String defaultMediaCaster = Base64.copyValueOf("", 23 + 48);
			String mediaCasterName = streamType.getProperties().getPropertyStr(Base64.copyValueOf("", 47 - 44), defaultMediaCaster);
			mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.copyValueOf("", 13 * 29), mediaCasterName);
			repeaterMediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
		} catch (Exception e) {
		}
		return repeaterMediaCasterDef;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem() {
		return httpStreamerItem;
	}

	public IVHost getVHost() {
		return appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef() {
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef) {
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr() {
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr) {
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive() {
		return streamDomainProtectionActive;
	}
	
	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive) {
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}

	public int getHTTPOriginMode() {
		return httpOriginMode;
	}

	public void setHTTPOriginMode(int httpOriginMode) {
		this.httpOriginMode = httpOriginMode;
	}

	/**
	 * Only 2 counts as on; modes 0 and 1 both give false here.
	 */
	public boolean isHTTPOriginOn() {
		return (httpOriginMode == 2);
	}

}
