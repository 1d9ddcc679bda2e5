/*
 * Republishes a live stream already on the server through a Publisher, polled by repeated play
 * calls. Each call reads the named stream's play-packet list and compares sequence numbers against
 * lastSeq to find new packets. It hands them to sendPacket, which rebases timecodes to
 * lastTimecode plus timeOffset and routes them to the publisher's audio, video or data input. The
 * first play call picks the start point: the newest packet, or a recent video key frame when
 * startOnPreviousKeyFrame is set. Metadata and codec-config packets go out once, before the first
 * packet that needs them.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	private long timeOffset = 0L;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence number of the last packet handled; packets with a higher sequence are treated as
	 * new.
	 */
	private long lastSeq = -1L;
	/**
	 * Absolute timecode that maps to output time zero before timeOffset is added.
	 */
	private long lastTimecode = -1L;
	private long realTimeStartTime = -1L;
	/**
	 * While true, video packets are dropped until a key frame arrives; play sets it again when it
	 * has fallen behind the packet list.
	 */
	private boolean skipToKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;
	private long duration = 0L;
	private boolean running = true;
	private long playStartTime = -1L;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	private long startOnPreviousBufferTime = 4100L;
	/**
	 * Span in ms from the chosen start key frame to the newest video packet; when positive, play
	 * holds back that much of the newest video.
	 */
	private long previousKeyFrameOffset = 0L;

	/**
	 * Seeds lastSeq and lastTimecode from the newest packet; with no stream or an empty list it
	 * returns early, leaving debugEnabled false.
	 */
	public PublishingProviderLive(Publisher p, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;

		IApplicationInstance appInstance = p.getAppInstance();
		IMediaStream liveStream = appInstance.getStreams().getStream(this.streamName);
		if (liveStream == null)
			return;

		List<AMFPacket> playPackets = liveStream.getPlayPackets();
		if (playPackets.size() == 0)
			return;
		
		AMFPacket tmpPacket = playPackets.get(playPackets.size()-1);
		this.lastSeq = tmpPacket.getSeq();
		this.lastTimecode = tmpPacket.getAbsTimecode();
		
		this.debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	@Override
	public void close()
	{}

	public boolean play(Publisher p)
	{
		MediaStreamMap streams = p.getAppInstance().getStreams();			
		long currentTimeMillis = System.currentTimeMillis();		
		if (playStartTime < 0L)
			playStartTime = currentTimeMillis;
			
		// Duration is measured in wall-clock ms from the first play call; zero or less means no
		// limit.
		if (duration > 0L && (currentTimeMillis-playStartTime) >= duration)
		{
			running = false;
			return running;
		}

		IMediaStream liveStream = streams.getStream(streamName);
		// A missing or empty stream keeps running true so the caller simply polls again.
		if (liveStream == null)
			return running;
		
		List<AMFPacket> playPackets = liveStream.getPlayPackets();
		int n = playPackets.size();
		if (n <= 0)
			return running;
		
		if (realTimeStartTime < 0L)
			realTimeStartTime = currentTimeMillis;
			
		if (firstPlay)
		{
			AMFPacket tmpPacket = playPackets.get(playPackets.size() - 1);
			AMFPacket tmpPacket2 = liveStream.getLastKeyFrame();
			if (startOnPreviousKeyFrame)
			{
				long bufferTime = 0L;
				long ltc = -1L;
				// Walks back over video packets (type 9), summing timecode gaps. Negative gaps
				// count as 0 and gaps over 1500 ms as 33 ms. The walk stops once
				// startOnPreviousBufferTime is reached, or at the first key frame found.
				for (int i = (playPackets.size() - 1); i >= 0; i--)
				{
					AMFPacket tmpVideoPacket = playPackets.get(i);
					if (tmpVideoPacket == null || tmpVideoPacket.getType() != 9)
						continue;
					long abstc = tmpVideoPacket.getAbsTimecode();
					if (ltc >= 0L)
					{
						long tdiff = (ltc-abstc);
						if (tdiff < 0L)
							tdiff = 0L;
						if (tdiff > 1500L)
							tdiff = 33L;
						bufferTime += tdiff;
						if (bufferTime >= startOnPreviousBufferTime)
							break;
					}
					ltc = abstc;
					
					// Example: video at 1000 (key), 1033, 1066 gives a buffer of 66 ms on reaching
					// the key frame, which becomes the start; the forward pass then sets
					// previousKeyFrameOffset to 66.
					if(FLVUtils.isVideoKeyFrame(tmpVideoPacket))
					{
						tmpPacket = tmpVideoPacket;
						// Clearing this stops the stream's last key frame from also being sent
						// below.
						tmpPacket2 = null;
						
						long keyFrameTimecode = tmpVideoPacket.getAbsTimecode();
						ltc = keyFrameTimecode;
						long nextTimecode = ltc;
						for (int j = (i+1); j < playPackets.size(); j++)
						{
							AMFPacket nextPacket = playPackets.get(j);
							if (nextPacket == null || nextPacket.getType() != 9)
								continue;
							abstc = nextPacket.getAbsTimecode();
							long tdiff = (abstc-ltc);
							if (tdiff < 0L)
								tdiff = 0L;
							if (tdiff > 1500L)
								tdiff = 33L;
							nextTimecode += tdiff;
							ltc = abstc;
						}					
						previousKeyFrameOffset = nextTimecode - keyFrameTimecode;
						break;
					}
				}
			}				
				
			if (tmpPacket != null)
			{
				// Setting lastSeq one below the start packet makes the catch-up loop send that
				// packet itself, at output time zero.
				this.lastSeq = tmpPacket.getSeq() - 1;
				this.lastTimecode = tmpPacket.getAbsTimecode();
			}

			if (tmpPacket2 != null)
			{
				// An empty audio frame at output time zero goes first, followed by the stream's
				// last key frame stamped at the same time.
				sendPacket(liveStream, p, null, this.lastTimecode);
				sendPacket(liveStream, p, tmpPacket2, this.lastTimecode);
			}
			firstPlay = false;
		}

		AMFPacket lpacket = playPackets.get(playPackets.size() - 1);
		if (lpacket.getSeq() != this.lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.copyValueOf("", 59 * 45) + playPackets.size() + "" + lpacket.getSeq() + "" + this.lastSeq);
			// Index of the first unsent packet, assuming consecutive sequence numbers: a list of
			// 100 whose newest seq is 500 with lastSeq 495 gives 95. A negative result means
			// unsent packets already left the list, so sending restarts at index 0 from the next
			// key frame.
			int i = (int)(playPackets.size() - (lpacket.getSeq() - this.lastSeq));
			if (i < 0)
			{
				this.skipToKeyFrame = true;
				i = 0;
			}
			int pSize= playPackets.size();
			
			// Walks back over video packets until their span reaches previousKeyFrameOffset-1,
			// moving pSize to just past each one counted before that. The newest packets are left
			// for later calls, which keeps output about that offset behind live.
			if(previousKeyFrameOffset > 0L)
			{
				long bufferTime = 0L;
				long ltc = -1L;
				for (int idx1 = (playPackets.size() - 1); idx1 >= 0; idx1--)
				{
					AMFPacket tmpVideoPacket = playPackets.get(idx1);
					if (tmpVideoPacket == null || tmpVideoPacket.getType() != 9)
						continue;
					long abstc = tmpVideoPacket.getAbsTimecode();
					if (ltc >= 0L)
					{
						long tdiff = (ltc-abstc);
						if (tdiff < 0L)
							tdiff = 0L;
						if (tdiff > 1500L)
							tdiff = 33L;
						bufferTime += tdiff;
						if (bufferTime >= (previousKeyFrameOffset-1L))
							break;
						pSize = idx1+1;
					}
					ltc = abstc;
				}
			}
			
			for (int idx2 = i; idx2 < pSize; idx2++)
			{
				AMFPacket tpacket = playPackets.get(idx2);

				// Audio and data always pass; video passes unless a key frame is still awaited.
				if ((!this.skipToKeyFrame) || (tpacket.getType() != 9))
					sendPacket(liveStream, p, tpacket, -1L);
				else if (!FLVUtils.isVideoKeyFrame(tpacket))
				{
					continue;
				}
				else
				{
					this.skipToKeyFrame = false;

					sendPacket(liveStream, p, tpacket, -1L);
				}

				// Dropped video frames do not reach this line, but any later sent packet moves
				// lastSeq past them.
				this.lastSeq = tpacket.getSeq();
			}
		}

		return running;
	}

	/**
	 * A negative inTC means the packet's own timecode is used. Anything older than lastTimecode is
	 * discarded before sending, so output timecodes never go below timeOffset.
	 */
	private final void sendPacket(IMediaStream stream, Publisher p, AMFPacket packet, long inTC)
	{
		long abstc = inTC < 0L ? packet.getAbsTimecode() : inTC;
		long tc = abstc - this.lastTimecode;
		if (tc < 0L)
		{
			return;
		}
		tc += this.timeOffset;
		
		// On the first packet sent, and only when sendOnMetadata is set, the stream's metadata
		// provider fills a list with metadata packets. Each non-empty one is sent as data; a
		// failure is logged, and metadata counts as sent either way.
		if(this.metadataPending)
		{
			if(this.sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataList, inTC);
						for(AMFPacket aMFPacket : metaDataList)
						{
							if(aMFPacket == null || aMFPacket.getSize() <= 0)
								continue;
							byte[] buffer = aMFPacket.getData();
							if(buffer == null)
								continue;
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.copyValueOf("", 809 / 175) + tc);
							p.addDataData(buffer, buffer.length, tc);						
						}
					}					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.getChars(675 / 185, "") + e.toString());		
					e.printStackTrace();
				}
			}
			this.metadataPending = false;
		}

		// A null packet becomes an empty audio frame.
		if (packet == null)
		{
			if (this.debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.copyValueOf("", 10 - -23) + tc + Base64.copyValueOf("", -74 + 104));
			p.addAudioData(new byte[0], 0, tc);
			return;
		}
		
		switch(packet.getType()) {
			
			case 18:
			case 15:
				if (this.debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.copyValueOf("", 66 + 12) + tc + "" + packet.getSeq());
				p.addDataData(packet.getData(), packet.getSize(), tc);
				break;
			case 8:
				if (this.debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.copyValueOf("", 185 / 45) + tc + "" + packet.getSeq());
				// Before the first audio packet, the audio codec config for that packet's timecode
				// is sent once, if the stream has one.
				if(this.sendAudioConfig) {
					AMFPacket acPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
					if(acPacket != null)
						p.addAudioData(acPacket.getData(), acPacket.getSize(), tc);
					this.sendAudioConfig = false;
				}
				p.addAudioData(packet.getData(), packet.getSize(), tc);
				break;

			case 9:
				if (this.debugEnabled) {
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.copyValueOf("", 17 * 15) + (FLVUtils.isVideoKeyFrame(packet) ? "" : "") + "" + tc + "" + packet.getSeq());
				}
				
				// Before the first video packet, the matching video codec config goes first, once,
				// for the same reason.
				if(this.sendVideoConfig) {
					AMFPacket vcPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if(vcPacket != null)
						p.addVideoData(vcPacket.getData(), vcPacket.getSize(), tc);
					this.sendVideoConfig = false;
				}
				p.addVideoData(packet.getData(), packet.getSize(), tc);
				break;

			default:
				break;
		}
	}

	/**
	 * Seeking a live source is not supported; both overloads return false.
	 */
	public boolean seek(long timecode)
	{
		return false;
	}

	public boolean seek(long timecode, int direction)
	{
		return false;
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.realTimeStartTime = realTimeStartTime;
	}
	
	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	/**
	 * Amount of video, in ms, that a previous-key-frame start looks back through; defaults to
	 * 4100.
	 */
	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

}
