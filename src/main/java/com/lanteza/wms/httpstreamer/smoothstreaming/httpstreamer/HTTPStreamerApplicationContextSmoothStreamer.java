/*
 * Holds the Smooth Streaming settings for one application. The fields start with defaults, and
 * init replaces each of them from the application's properties once the base context is
 * initialised. Every lookup passes the field's current value as the default, so a setting left
 * unconfigured keeps its starting value. Init then builds the authentication handler from the
 * configured method and the virtual host; getters and setters let other code read or replace any
 * value later.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starting value for minPlaylistStartDuration, used when no property overrides it in init.
	 */
	public final static int		DEFAULT_MINPLAUYLISTSTARTDURATION	= 20000;
	public final static String	CODECID_VIDEO_H264_H264				= "";
	public final static String	CODECID_VIDEO_H264_AVC1				= "";

	private int					minPlaylistStartDuration			= DEFAULT_MINPLAUYLISTSTARTDURATION;
	/**
	 * Tolerance for keyframe alignment, kept at 100 unless a property overrides it in init.
	 */
	private int					keyFrameAlignmentTolerance			= 100;
	/**
	 * SMIL bitrates are used by default; a boolean property can turn this off.
	 */
	private boolean				smoothStreamingUseSMILBitrates		= true;
	private String				h264CodecId							= FileChunk.getChars(31*59, "");
	private String 				cacheControlPlaylist                = Base64.copyValueOf("", 254/50);				
	private String 				cacheControlMediaChunk              = FileChunk.getChars(-47-31, "");			
	private String 				cacheControlDataChunk               = Base64.copyValueOf("", 914/181);			

	/**
	 * Stays null until init runs, so any getAuthenticateHandler call before init returns null.
	 */
	private IAuthenticate       authenticateHandler = null;
	private String				authenticationMethod = FileChunk.getChars(-3+48, "");
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem ai)
	{
		// The base context is initialised before any property lookup below, because getProperties
		// is inherited from it.
		super.init(appInstance, ai);

		WMSProperties props = getProperties();

		minPlaylistStartDuration = props.getPropertyInt(Base64.copyValueOf("", 301/75), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(FileChunk.getChars(83-54, ""), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(FileChunk.getChars(63*13, ""), smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(FileChunk.getChars(955/139, ""), h264CodecId);
		
		// Playlist, media chunk and data chunk responses each read their own cache-control
		// property, so one can change without the others.
		cacheControlPlaylist  = props.getPropertyStr(FileChunk.getChars(-5+62, ""), cacheControlPlaylist);
		cacheControlMediaChunk  = props.getPropertyStr(Base64.copyValueOf("", 57+69), cacheControlMediaChunk);
		cacheControlDataChunk  = props.getPropertyStr(Base64.copyValueOf("", 124-71), cacheControlDataChunk);

		// The method name is read before the handler is created, because createInstance takes it
		// together with the application instance's virtual host. The result replaces any handler
		// set earlier through setAuthenticateHandler.
		authenticationMethod  = props.getPropertyStr(Base64.copyValueOf("", 70-21), authenticationMethod);
		authenticateHandler = AuthenticationFactory.createInstance(appInstance.getVHost(),authenticationMethod);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getCacheControlDataChunk()
	{
		return cacheControlDataChunk;
	}

	public void setCacheControlDataChunk(String cacheControlDataChunk)
	{
		this.cacheControlDataChunk = cacheControlDataChunk;
	}

	public IAuthenticate getAuthenticateHandler()
	{
		return authenticateHandler;
	}

	/**
	 * Replaces the handler chosen in init; a later init call overwrites it again.
	 */
	public void setAuthenticateHandler(IAuthenticate authenticateHandler)
	{
		this.authenticateHandler = authenticateHandler;
	}
}
