/*
 * Handles live playback of a stream fetched through a media caster, so that play calls send out a
 * stream looked up by a derived id rather than the parent stream itself. init must run first. It
 * picks the media caster type, looks up that type's definition on the virtual host and keeps the
 * application instance's media caster stream map. startPlay and switchPlay register this player
 * with that map before delegating to the live-play base, and close delegates first and then
 * unregisters. Both steps happen only while the parent stream reports a media caster play.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default media caster type, used unless init finds an override in the parent stream's
	 * properties.
	 */
	protected String	      mediaCasterType	 = Base64.copyValueOf("", 63 * 9);
	protected MediaCasterItem     mediaCasterDef	 = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);

		// media caster type may be overridden by the parent stream's properties
		WMSProperties properties = this.getParent().getProperties();
		if (properties != null)
			mediaCasterType = properties.getPropertyStr(Base64.copyValueOf("", -36 - -14), mediaCasterType);

		IApplicationInstance appInstance = streamMap.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();

		// The lookup can return null, and that is only logged. Later register and unregister calls
		// get whatever this returned, null included.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.copyValueOf("", 39 * 37) + mediaCasterType);
		}

	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(-15 - 46, ""));

		// Registration depends on the parent's flag at call time. The same check guards
		// unregistration in close, so the two only pair up if the flag has not changed in between.
		if (this.parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}

		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(55 * 51, ""));

		if (this.parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(-21 - 49, ""));

		// The base close runs before unregistration, so the player stays registered while the base
		// shuts down.
		super.close();

		if (this.parent.isMediaCasterPlay())
		{
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}

	public int play(OutputStream outStream, AMFObj commandObj, AMFObj pingTimeObj, AMFObj dataObj, long[] seqObjs)
	{
		IMediaStream inputLiveStream = this.getParent();

		MediaCasterItem mediaCasterDefLive = mediaCasterDef;

		// The id combines the parent's name, live packetizer and live repeater, and is looked up
		// in the parent's own stream map.
		String streamId = MediaCasterItem.getIdString(inputLiveStream.getName(), inputLiveStream.getLiveStreamPacketizer(), inputLiveStream.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = this.getParent().getStreams().getStream(streamId);
		// No matching stream means nothing is played and 0 is returned.
		if (mediaCasterStream == null)
			return 0;

		return super.play(mediaCasterStream, outStream, commandObj, pingTimeObj, dataObj, seqObjs);
	}

	public boolean play()
	{
		IMediaStream inputLiveStream = this.getParent();

		MediaCasterItem mediaCasterDefLive = mediaCasterDef;

		String streamId = MediaCasterItem.getIdString(inputLiveStream.getName(), inputLiveStream.getLiveStreamPacketizer(), inputLiveStream.getLiveStreamRepeater());
		IMediaStream mediaCasterStream = this.getParent().getStreams().getStream(streamId);
		// Same lookup as the five-argument play, but this variant returns false when the derived
		// stream is missing.
		if (mediaCasterStream == null)
			return false;

		return super.play(mediaCasterStream);
	}

}
