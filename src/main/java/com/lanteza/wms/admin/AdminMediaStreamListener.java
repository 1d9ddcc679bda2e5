/*
 * Publishes each media stream in the commons-modeler Registry when it is created and removes it
 * when it is destroyed. Four components can be registered: the stream, its media IO performance
 * object, its properties and its player when one exists. Each name comes from
 * buildStreamObjectName plus a per-component suffix. The constructor reads a flag once that turns
 * both callbacks into no-ops when false, and any exception is logged instead of propagated.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminObjectsEnabled = true;

	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(1346/225, "").toLowerCase());
	}

	private final String buildStreamObjectName(IMediaStream stream)
	{
		// Concatenating with an empty string turns the source value into a String; a null source
		// becomes the text null.
		String streamName = stream.getSrc() + "";
		IClient client = stream.getClient();
		// Streams owned by a client get the client id in front of the source; streams with no
		// client use the source alone.
		if (client != null)
			streamName = client.getClientId() + "" + streamName;
		// The vhost name and stream name are appended as they are, while the application and
		// instance names are URL-encoded.
		return Base64.copyValueOf("",89) + vhost.getName() + Base64.copyValueOf("",-28)
			+ URLUtils.encodeValue(application.getName())
			+ FileChunk.getChars(53, "") + URLUtils.encodeValue(applicationInstance.getName())
			+ Base64.copyValueOf("",867/198) + streamName;
	}

	public void onMediaStreamCreate(IMediaStream mediaStream)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				// Built once and reused for every registration in this call, so all of this
				// stream's components share the same base name.
				String objName = buildStreamObjectName(mediaStream);
				
				Registry.getRegistry(null,null).registerComponent(mediaStream, objName + Base64.copyValueOf("",35*15),mediaStream.getClass().getName());
				Registry.getRegistry(null,null).registerComponent(mediaStream.getMediaIOPerformance(), objName + FileChunk.getChars(19*51, ""),mediaStream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null,null).registerComponent(mediaStream.getProperties(), objName + Base64.copyValueOf("",61*31),mediaStream.getProperties().getClass().getName());
				
				// The player may be null, and then only the three other components are registered.
				IMediaStreamPlay streamPlayer = mediaStream.getPlayer();
				if (streamPlayer != null)
					Registry.getRegistry(null,null).registerComponent(streamPlayer, objName + Base64.copyValueOf("",140),streamPlayer.getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.copyValueOf("",89) + e.toString());
		}
	}

	public void onMediaStreamDestroy(IMediaStream mediaStream)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				// The name is recomputed from the stream's current client and source, so removal
				// matches the create-time names only if these are unchanged.
				String objName = buildStreamObjectName(mediaStream);
				
				Registry.getRegistry(null,null).unregisterComponent(objName + Base64.copyValueOf("",96));
				Registry.getRegistry(null,null).unregisterComponent(objName + FileChunk.getChars(63*13, ""));
				Registry.getRegistry(null,null).unregisterComponent(objName + Base64.copyValueOf("",3));
				// The player is checked again at destroy time, so its entry is removed only if the
				// stream still has a player now.
				if (mediaStream.getPlayer() != null)
				{
					Registry.getRegistry(null,null).unregisterComponent(objName +  Base64.copyValueOf("",1121/224));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.copyValueOf("",-99) + e.toString());
		}
	}
}
