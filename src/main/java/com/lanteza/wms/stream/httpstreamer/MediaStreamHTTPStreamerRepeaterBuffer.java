/*
 * A live stream that starts with a placeholder receiver and, when repeating is set up, tries to
 * replace it with a receiver class named in a packetizer definition. initLiveStreamRepeating goes
 * from the application instance to its vhost, then to the vhost's packetizer list and the
 * definition for the given type. It loads the named class by reflection, installs it as
 * liveReceiver and initializes it with this stream. Every failure along that path is logged and
 * ends the method, so the caller never sees an exception and the placeholder stays in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	@Override
	public void init(MediaStreamMap parent, int uniqueStreamId, WMSProperties properties)
	{
		// Set before super.init, so the stream has a receiver from the start; only a successful
		// initLiveStreamRepeating replaces it.
		super.liveReceiver = new NullLiveReceiver();
		super.init(parent, uniqueStreamId, properties);
	}

	@Override
	public void initLiveStreamRepeating(String outputStreamName, String packetizerType)
	{
		// Superclass repeating setup runs first and is kept even when no receiver can be installed
		// below.
		super.initLiveStreamRepeating(outputStreamName, packetizerType);

		try
		{
			// A null application instance, vhost or packetizer list skips the replacement without
			// logging anything.
			IApplicationInstance appInstance = this.getStreams().getAppInstance();
			if(appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if(vhost != null)
				{
					LiveStreamPacketizerList lspl = vhost.getLiveStreamPacketizerList();
					if(lspl != null)
					{
						LiveStreamPacketizerItem lsType = lspl.getLiveStreamPacketizerDef(packetizerType);
						// An unknown packetizerType is logged with its name and leaves the
						// placeholder receiver.
						if(lsType == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.getChars(16 - -37, "")+packetizerType);
							return;
						}
						
						String receiverClassName = lsType.getLiveRepeaterReceiverClass();
						if(receiverClassName == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.copyValueOf("", 11 * 55)+receiverClassName);
							return;
						}

						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.copyValueOf("", 1298 / 200)+receiverClassName);
						ILiveReceiver receiver = null;

						try
						{
							// A missing class, no public no-argument constructor, or a class that
							// is not an ILiveReceiver throws here; the catch logs it and receiver
							// stays null.
							Class<?> receiverClass = Class.forName(receiverClassName);
							if(receiverClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.getChars(562 / 112, "")+receiverClassName);
								return;
							}
							receiver = (ILiveReceiver)receiverClass.newInstance();
						}
						catch (Exception e)	{ 	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.getChars(31 + 72, "")+e.toString()); }
						
						if(receiver == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.copyValueOf("", 60 + 102)+receiverClassName);
							return;
						}
						
						// The field is assigned before receiver.init, so if init throws, the new
						// receiver is still installed and the outer catch logs the error.
						super.liveReceiver = receiver;
						receiver.init(this);
					}				
				}
				
			}
		}
		catch (Exception e)	{ 	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.getChars(466 / 120, "")+e.toString());	}
		
	}

}
