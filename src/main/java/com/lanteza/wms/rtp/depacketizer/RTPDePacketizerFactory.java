/*
 * Builds a depacketizer for an item. It merges the property sets and loads the item's base class
 * by reflection. It then optionally wraps the object in a configured wrapper class, and configures
 * and initializes the outermost object. Any failure leaves the result null, which callers must
 * handle.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	/**
	 * Passes no application instance, so only the item's properties apply.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext,rtpDePacketizerItem,null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext,RTPDePacketizerItem rtpDePacketizerItem,IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;
		IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;
		String dePacketizerWrapperClassName = null;
		
		try
		{
			// Item properties go in first and application RTP properties second, so on a shared
			// key the application value wins.
			WMSProperties props = new WMSProperties();
			if(rtpDePacketizerItem != null)
				props.putAll(rtpDePacketizerItem.getProperties());
			if(appInstance != null)
				props.putAll(appInstance.getRTPProperties());

			dePacketizerWrapperClassName = props.getPropertyStr(FileChunk.getChars(311/77, ""));
			// A wrapper that fails to load is logged and skipped, and the depacketizer is then
			// returned unwrapped.
			if(dePacketizerWrapperClassName != null)
			{
				try
				{
					Class<?> c = Class.forName(dePacketizerWrapperClassName);
					rtpDePacketizerWrapper = (IRTPDePacketizerWrapper)c.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.getChars(51+117, "")+dePacketizerWrapperClassName+FileChunk.getChars(99+32, "")+e.toString());
					e.printStackTrace();
					rtpDePacketizerWrapper = null;
				}				
			}
			
			// The item must be non-null here; a null item throws, reaches the outer catch, and
			// null is returned.
			String rtpBaseClass = rtpDePacketizerItem.getBaseClass();

			try
			{
				Class<?> c = Class.forName(rtpBaseClass);
				if(c == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.copyValueOf("", 56-5)+dePacketizerWrapperClassName+"");
				}
				else
				{
					rtpDePacketizer = (IRTPDePacketizer)c.newInstance();
				}
			}
			catch(Exception e)
			{
				// A LicensingException is swallowed without logging, and the result stays null.
				if(!(e instanceof LicensingException)) {
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.copyValueOf("", -39-23)+rtpBaseClass+FileChunk.getChars(55*57, "")+ e.toString());
					e.printStackTrace();
				}
			}
			
			if(rtpDePacketizer != null)
			{
				// The wrapper takes the inner depacketizer and becomes the returned object, so
				// setProperties and init below are called on the wrapper, not on the inner object.
				if(rtpDePacketizerWrapper != null)
				{
					rtpDePacketizerWrapper.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer = rtpDePacketizerWrapper;
				}

				// setProperties precedes init because RTPDePacketizerBase.init reads its warning
				// interval from these merged properties.
				rtpDePacketizer.setProperties(props);
				rtpDePacketizer.init(rtpContext,rtpDePacketizerItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.getChars(29*35, "")+e.toString());
			e.printStackTrace();
		}
		return rtpDePacketizer;
	}
}
