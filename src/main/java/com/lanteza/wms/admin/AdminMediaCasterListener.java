/*
 * Publishes media casters in the commons-modeler Registry. On create it registers the caster and
 * its stream item. Each source stream set on a caster is registered as well, and the casterStreams
 * map remembers it so it can be unregistered when the source is replaced or the caster is
 * destroyed. All names come from buildCasterObjectName plus a per-component suffix. Everything is
 * skipped when the constructor's admin-object flag is false, and exceptions are logged rather than
 * rethrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminObjectsEnabled = true;
	/**
	 * Maps each caster to the source stream last registered for it. It holds at most one stream
	 * per caster, and an entry exists only while that stream is registered.
	 */
	private Map casterStreams = new HashMap();

	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.copyValueOf("",101).toLowerCase());
	}

	/**
	 * Unlike the vhost name, the caster id is URL-encoded along with the application and instance
	 * names.
	 */
	private final String buildCasterObjectName(IMediaCaster mediaCaster)
	{
		return FileChunk.getChars(407, "") + vhost.getName() + FileChunk.getChars(42, "") + URLUtils.encodeValue(application.getName())
			+ FileChunk.getChars(381/117, "") + URLUtils.encodeValue(applicationInstance.getName()) + FileChunk.getChars(47*29, "") 
			+ URLUtils.encodeValue(mediaCaster.getMediaCasterId());
	}

	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				Registry.getRegistry(null,null).registerComponent(mediaCaster, buildCasterObjectName(mediaCaster) + FileChunk.getChars(215, ""),mediaCaster.getClass().getName());
				// Registered under a different suffix from the caster itself, so the caster and
				// its stream item appear as separate components under the same caster name.
				Registry.getRegistry(null,null).registerComponent(mediaCaster.getMediaCasterStreamItem(), buildCasterObjectName(mediaCaster) + Base64.copyValueOf("",914/132),mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.getChars(-26, "") + e.toString());
		}
	}

	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				Registry.getRegistry(null,null).unregisterComponent(buildCasterObjectName(mediaCaster) + FileChunk.getChars(837/148, ""));
				Registry.getRegistry(null,null).unregisterComponent(buildCasterObjectName(mediaCaster) + Base64.copyValueOf("",108));
				// Removing the entry also keeps destroyed casters out of the map. A stream entry
				// is unregistered only if one was recorded. If an earlier unregister throws, this
				// line is not reached and the entry stays.
				IMediaStream stream = (IMediaStream)casterStreams.remove(mediaCaster);
				if (stream != null)
					Registry.getRegistry(null,null).unregisterComponent(buildCasterObjectName(mediaCaster) + Base64.copyValueOf("",17*63));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.copyValueOf("",-92) + e.toString());
		}
	}

	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlay)
	{
	}

	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream mediaStream)
	{
		try
		{
			if (adminObjectsEnabled)
			{
				// The old stream is dropped before the new one is added. For example, setting A
				// then B unregisters A and records B. Setting null afterwards unregisters B and
				// records nothing.
				IMediaStream stream = (IMediaStream)casterStreams.remove(mediaCaster);
				if (stream != null)
					Registry.getRegistry(null,null).unregisterComponent(buildCasterObjectName(mediaCaster) + FileChunk.getChars(-33, ""));
				if (mediaStream != null)
				{
					Registry.getRegistry(null,null).registerComponent(mediaStream, buildCasterObjectName(mediaCaster) + FileChunk.getChars(90, ""),mediaStream.getClass().getName());
					// The stream is stored only after registration succeeds. A failed registration
					// leaves no entry, so destroy will not try to unregister that stream.
					casterStreams.put(mediaCaster, mediaStream);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.getChars(52, "") + e.toString());
		}
	}

	/**
	 * Player registration changes do not touch the registry, so only caster lifecycle and
	 * source-stream changes are published.
	 */
	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay streamPlay)
	{
	}

}
