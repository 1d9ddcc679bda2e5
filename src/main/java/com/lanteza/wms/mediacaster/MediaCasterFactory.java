/*
 * Builds a media caster by loading the class named in its definition, creating it through the
 * no-argument constructor and calling init with the given stream item, definition, application
 * instance, id and extension. If the class cannot be loaded, created or cast, the error is logged
 * and null is returned.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory 
{

	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		
		try
		{
			// The name comes from the definition's baseClass, so that class must be on the
			// classpath, implement IMediaCaster and have an accessible no-argument constructor.
			Class cl = Class.forName(mediaCasterDef.getBaseClass());
			if (cl == null)
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(FileChunk.getChars(45 - 7, "") + mediaCasterDef.getBaseClass());
			else
			{
				mediaCaster = (IMediaCaster)cl.newInstance();
				if (mediaCaster == null)
					WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(899 / 136, "") + mediaCasterDef.getBaseClass());
				else
				{
					mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
				}
			}
			
		}
		catch(Exception e)
		{
			// Any exception from the steps above, including ClassNotFoundException,
			// ClassCastException and errors thrown by init, is logged with the definition name and
			// its stack trace is printed instead of being thrown on.
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.copyValueOf("", 52 + 51) + mediaCasterDef.getName()+ Base64.copyValueOf("", 110 + 4) + e.toString());
			e.printStackTrace();
		}
		
		return mediaCaster;
	}

}
