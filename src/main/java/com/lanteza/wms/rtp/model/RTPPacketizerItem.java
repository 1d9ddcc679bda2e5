/*
 * Describes one packetizer choice by content type, codec id and class name, and creates configured
 * packetizers from it. getInstance loads the class by name, instantiates it by reflection, and may
 * set its SDP payload type id from an application RTP property; that property's name joins a
 * prefix chosen by content type with the codec's string form. init is called last. A failure
 * before instantiation returns null; a later failure is logged and the partly configured instance
 * is still returned.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{

	private String className = null;
	private int codecId = -1;
	private int contentType = 0;

	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}

	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		try
		{
			Class<?> cls = Class.forName(className);
			if (cls != null)
			{
				packetizer = (IRTPPacketizer)cls.newInstance();

				// check for a configured (payload) sdpTypeId mapping.
				String propName = FileChunk.getChars(18 - -41, "");
				String codecStr = Base64.copyValueOf("", -42 - -33);
				// Content type 8 uses the audio prefix and audio codec naming, and 9 uses the
				// video ones. Any other type keeps the default prefix and uses stream codec
				// naming.
				switch (contentType)
				{
					case 8 :
						propName = Base64.copyValueOf("", 77 + 80);
						codecStr = FLVUtils.audioCodecToString(codecId);
						break;
					case 9 :
						propName = Base64.copyValueOf("", 25 * 47);
						codecStr = FLVUtils.videoCodecToString(codecId);
						break;
					default :
						codecStr = FLVUtils.streamCodecToString(codecId);
						break;
				}

				// The lookup defaults to -1, and only positive ids are applied, so an absent or
				// zero property leaves the packetizer's own payload id.
				int payloadId = appInstance.getRTPProperties().getPropertyInt(propName + codecStr + FileChunk.getChars(35 * 49, ""), -1);
				if (payloadId > 0)
					packetizer.setSDPTypeId(payloadId);

				// init runs after setSDPTypeId, so the packetizer is initialized with the
				// configured id already in place.
				packetizer.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{			
			// Only the message is logged; no stack trace is printed, unlike in the metadata
			// providers.
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.copyValueOf("", 439 / 82) + e.toString());
		}

		return packetizer;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

}
