/*
 * Describes one destination stream of a name group: its name, which is mirrored into the
 * rendition, and which tracks it carries. Codec lookups go through the transcoder stream's
 * destination of the same name. For pass-through tracks they use the session's source codec
 * instead. checkRediness only ever clears the readiness flag, so one readiness object can be run
 * through every member of a group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.medialist.MediaListRendition;

// one destination stream of a name group, with the rendition it is listed under
public class TranscoderStreamNameGroupMember
{
	/**
	 * Both flags start true, so a member is checked for audio and video unless told otherwise.
	 */
	public boolean isAudio = true;
	public boolean isVideo = true;

	/**
	 * The member's own lock by default; setLock can swap in a shared one.
	 */
	private Object lock = new Object();
	private String name = null;
	private MediaListRendition mediaListRendition = new MediaListRendition();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
		mediaListRendition.setName(name);
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListRendition getMediaListRendition()
	{
		return mediaListRendition;
	}

	// the codec the destination sends: the source's codec when it passes the audio through
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// Returns -1 when no destination of this name exists or it has no audio part, and
		// checkRediness treats that as not ready.
		TranscoderStreamDestination destination = transcoderStream.getDestination(name);
		if (destination == null || destination.getAudio() == null)
			return -1;
		if (destination.getAudio().isPassThrough())
			return liveStreamTranscoder.getTranscodingSession().getSourceAudioCodec();
		return destination.getAudio().getCodec();
	}

	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// Same lookup as getAudioCodec, for the video part.
		TranscoderStreamDestination destination = transcoderStream.getDestination(name);
		if (destination == null || destination.getVideo() == null)
			return -1;
		if (destination.getVideo().isPassThrough())
			return liveStreamTranscoder.getTranscodingSession().getSourceVideoCodec();
		return destination.getVideo().getCodec();
	}

	// a member is ready once the codecs of the tracks it carries are known
	public void checkRediness(TranscoderStreamNameGroupRediness readiness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		boolean audio;
		boolean video;
		// Copies the two flags under the lock, then does the lookups without holding it.
		synchronized(lock)
		{
			audio = isAudio;
			video = isVideo;
		}

		TranscoderSession session = liveStreamTranscoder.getTranscodingSession();
		if (audio)
		{
			TranscoderSessionAudioEncode audioEncode = session.getSessionAudio().getEncode(name);
			// Not ready when the codec is unknown, or when an audio encode of this name exists but
			// has no codec info yet. With no encode at all, only the codec value decides.
			if (getAudioCodec(liveStreamTranscoder, transcoderStream) < 0 || (audioEncode != null && audioEncode.getCodecInfo() == null))
				readiness.setNotReady();
		}
		if (video)
		{
			TranscoderSessionVideoEncode videoEncode = session.getSessionVideo().getEncode(name);
			// Same test for video, using the video encode of this name.
			if (geVideoCodec(liveStreamTranscoder, transcoderStream) < 0 || (videoEncode != null && videoEncode.getCodecInfo() == null))
				readiness.setNotReady();
		}
	}
}
