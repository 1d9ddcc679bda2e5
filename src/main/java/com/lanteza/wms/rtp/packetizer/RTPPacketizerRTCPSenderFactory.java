/*
 * Creates and initializes the RTCP sender for a packetizer. A class name in the application's RTP
 * properties selects an implementation built by reflection; without a name,
 * RTPPacketizerRTCPSender is used.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		
		try
		{
			String rtcpSenderClassName = appInstance.getRTPProperties().getPropertyStr(Base64.copyValueOf("", 44 - 3), null);
			if (rtcpSenderClassName != null)
			{
				try
				{
					Class<?> classDef = Class.forName(rtcpSenderClassName);
					if (classDef != null)
					{
						rtcpSender = (IRTPPacketizerRTCPSender)classDef.newInstance();
					}
				}
				catch(Exception e)
				{
				}
			}
			else
				rtcpSender = new RTPPacketizerRTCPSender();
			
			if (rtcpSender != null)
				rtcpSender.init(appInstance, rtpSession, packetizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.getChars(43 * 49, "") + rtcpSenderClassName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.getChars(75 - 40, "") + e.toString());
		}
		
		return rtcpSender;
	}
}
