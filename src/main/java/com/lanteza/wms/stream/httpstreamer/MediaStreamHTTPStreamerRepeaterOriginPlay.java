/*
 * A play stream that starts with a placeholder player and, when repeating is set up, tries to swap
 * in a player class named in a packetizer definition. initLiveStreamRepeating goes from the
 * parent's stream map to the application instance, vhost and packetizer list, then to the
 * definition for the given type. It creates the named class by reflection and initializes it with
 * the inherited parent and streams. Every failure is logged rather than thrown, and it leaves the
 * placeholder in use.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// Set before super.init, so a player exists from the start; it stays unless
		// initLiveStreamRepeating succeeds.
		super.player = new NullLivePlayer();
		super.init(parent,streams);
	}

	@Override
	public void initLiveStreamRepeating(String outputStreamName, String packetizerType)
	{
		super.initLiveStreamRepeating(outputStreamName, packetizerType);

		try
		{
			// The application instance is reached through the parent stream. A null instance,
			// vhost or packetizer list skips the swap without any log entry.
			IApplicationInstance appInstance = this.getParent().getStreams().getAppInstance();
			if(appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if(vhost != null)
				{
					LiveStreamPacketizerList lspl = vhost.getLiveStreamPacketizerList();
					if(lspl != null)
					{
						LiveStreamPacketizerItem lsType = lspl.getLiveStreamPacketizerDef(packetizerType);
						// An unknown packetizerType is logged with its name and keeps the
						// placeholder.
						if(lsType == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.copyValueOf("", -33 - 47)+packetizerType);
							return;
						}
						
						String playerClassName = lsType.getLiveRepeaterPlayerClass();
						// A definition with no repeater player class is logged and keeps the
						// placeholder.
						if(playerClassName == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.getChars(-65 - -5, "")+playerClassName);
							return;
						}

						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(FileChunk.getChars(49 - -61, "")+playerClassName);
						ILivePlayer player = null;

						try
						{
							// A missing class, no usable no-argument constructor, or a class that
							// is not an ILivePlayer throws; the catch logs it and player stays
							// null.
							Class<?> playerClass = Class.forName(playerClassName);
							if(playerClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.copyValueOf("", 49 * 53)+playerClassName);
								return;
							}
							player = (ILivePlayer)playerClass.newInstance();
						}
						catch (Exception e)	{ 	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.copyValueOf("", 281 / 49)+e.toString());	}
						
						if(player == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.copyValueOf("", 15 * 19)+playerClassName);
							return;
						}
						
						// Assigned before init, so an exception thrown by player.init leaves the
						// new player installed and is logged by the outer catch.
						super.player = player;
						player.init(parent, streams);
					}				
				}
				
			}
		}
		catch (Exception e)	{ 	WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.getChars(22 + 6, "")+e.toString());	}
		
	}



}
