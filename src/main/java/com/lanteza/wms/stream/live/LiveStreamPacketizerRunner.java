/*
 * Queues packets and reset commands for one live media stream and delivers them, on a thread pool,
 * to each named live stream packetizer. Producers append under a shared lock and submit run only
 * when the running flag is clear; run drains up to maxCycleCount items per pass and resubmits
 * itself if items remain. Each pass looks up the stream registered under this stream's name and
 * forwards items only when that is this stream. For each packetizer it checks which stream started
 * it, tracks codecs, and sends a cached codec configuration packet ahead of media when needed.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable {

	/** The Constant COMMAND_PACKET. */
	public final static int COMMAND_PACKET = 1;

	/** The Constant COMMAND_RESETSTREAM. */
	public final static int COMMAND_RESETSTREAM = 2;

	/** The thread pool. */
	private ThreadPool threadPool = null;

	/** The packetizers. */
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	/**
	 * Codec and pending-configuration state per packetizer name, created on first use in run and
	 * only used there.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	
	/** The packet queue. */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	
	/** The running. */
	private boolean running = false;
	
	/** The lock. */
	private Object lock = new Object();
	
	/** The max cycle count. */
	private int maxCycleCount = 20;
	
	/** The media stream. */
	private IMediaStream mediaStream = null;

	/** The packetizer names. */
	private List<String> packetizerNames = new ArrayList<String>();
	
	/**
	 * Instantiates a new live stream packetizer runner.
	 *
	 * @param mediaStream the media stream
	 * @param threadPool the thread pool
	 */
	public LiveStreamPacketizerRunner(IMediaStream mediaStream, ThreadPool threadPool) {
		this.threadPool = threadPool;
		this.mediaStream = mediaStream;
	}

	/**
	 * Sets the live stream packetizers.
	 *
	 * @param packetizers the packetizers
	 */
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		this.packetizerNames.clear();
		this.packetizerNames.addAll(packetizers.keySet());
	}

	/**
	 * Reset timecodes.
	 */
	public void resetTimecodes() {
		synchronized (lock) {
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running) {
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Handle packet.
	 *
	 * @param packet the packet
	 */
	public void handlePacket(AMFPacket packet) {
		synchronized (lock) {
			packetQueue.add(new PacketHolder(packet));
			if (!running) {
				running = true;
				threadPool.execute(this);
			}
		}

	}

	/**
	 * Schedules this runner again if it is idle and packets are still queued.
	 */
	private final void scheduleIfPending() {
		synchronized (lock) {
			if (!running && packetQueue.size() > 0) {
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Gets the max cycle count.
	 *
	 * @return the max cycle count
	 */
	public int getMaxCycleCount() {
		return maxCycleCount;
	}

	/**
	 * Sets the max cycle count.
	 *
	 * @param maxCycleCount the new max cycle count
	 */
	public void setMaxCycleCount(int maxCycleCount) {
		this.maxCycleCount = maxCycleCount;
	}

	/**
	 * Called when a thread is available to process queued packets.
	 */
	public void run() {
		int cycleCount = 0;
		boolean finished = false;

		// Looked up once per call to run, so a change in the registered stream is seen on the next
		// pass, not after an exception retry.
		String streamName = mediaStream.getName();
		MediaStreamMap streams = mediaStream.getStreams();
		IMediaStream lookupStream = streams.getStream(streamName);
		
		while (true) {
			try {
				for (;;) {
					PacketHolder packetHolder = null;
					synchronized (lock) {
						cycleCount++;
						if (cycleCount > maxCycleCount) {
							finished = true;
						} else if (packetQueue.size() > 0) {
							// Items are removed even when the registration check below fails, so
							// packets queued while this stream is not the registered one are
							// dropped.
							packetHolder = packetQueue.remove(0);
						} else {
							finished = true;
						}
					}

					// packets are only passed on while this stream is the one registered under its name
					if((mediaStream == lookupStream) && (packetHolder != null))
					{
						for(String name : packetizerNames)
						{
							ILiveStreamPacketizer packetizer = packetizers.get(name);
							ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName,name,true);
							
							if(liveStreamPacketizer == null)
								continue;

							TranscoderInfo transcoderInfo = transcoderInfos.get(name);
							if(transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(name, transcoderInfo);
							}

							// Records this stream as the start stream and returns the previous
							// one. Another stream means a reset and the map is not updated; on the
							// next item the previous stream is this one, so a replaced instance is
							// then started and stored.
							IMediaStream startStream = liveStreamPacketizer.getAndSetStartStream(mediaStream);
							if((startStream != null) && (startStream != mediaStream))
							{
								resetPacketizer(liveStreamPacketizer, transcoderInfo);
							}
							else if(liveStreamPacketizer != packetizer)
							{
								liveStreamPacketizer.startStream(mediaStream);
								packetizers.put(name,liveStreamPacketizer);
								transcoderInfo.needAudioConfig = true;
								transcoderInfo.needVideoConfig = true;
							}
						
							packetizer = liveStreamPacketizer;
							
							if (packetHolder.command == COMMAND_PACKET) {
								int type = packetHolder.packet.getType();
								
								// A change of codec against the first codec seen for this
								// packetizer forces a reset, and the codec is then recorded again
								// from the next packet of that type.
								boolean codecChanged = false;
								// 8 = audio packet
								if(type == 8)
								{
									if(packetHolder.packet.getSize() > 0)
									{
										int codec = FLVUtils.getAudioCodec(packetHolder.packet);
										if(transcoderInfo.audioCodec<0)
											transcoderInfo.audioCodec = codec;
										else if(transcoderInfo.audioCodec != codec)
											codecChanged = true;
									}
								}
								// 9 = video packet
								else if(type == 9)
								{
									if(packetHolder.packet.getSize() > 0)
									{
										int codec = FLVUtils.getVideoCodec(packetHolder.packet);
										if(transcoderInfo.videoCodec<0)
											transcoderInfo.videoCodec = codec;
										else if(transcoderInfo.videoCodec != codec)
											codecChanged = true;
									}
								}
								
								if(codecChanged)
									resetPacketizer(packetizer, transcoderInfo);

								// The first audio and video packets after a start or reset get the
								// stream's cached AAC or H.264 configuration sent ahead; if none
								// is cached, or the packet is empty, the flag stays set for the
								// next packet of that type.
								AMFPacket configPacket = null;
								if(transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig)
								{
									if(transcoderInfo.needAudioConfig && type == 8)
									{
										transcoderInfo.needAudioConfig = false;
										if(packetHolder.packet.getSize() > 0)
										{
											// 10 = AAC
											if(FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
											{
												configPacket = mediaStream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if(configPacket == null)
													transcoderInfo.needAudioConfig = true;
											}
										}
										else
											transcoderInfo.needAudioConfig = true;
									}
									else if(transcoderInfo.needVideoConfig && type == 9)
									{
										transcoderInfo.needVideoConfig = false;
										if(packetHolder.packet.getSize() > 0)
										{
											// 7 = H.264
											if(FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
											{
												configPacket = mediaStream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if(configPacket == null)
													transcoderInfo.needVideoConfig = true;
											}
										}
										else
											transcoderInfo.needVideoConfig = true;
									}
								}

								if(configPacket != null)
								{
									// A new packet carries the current packet's timecode without
									// changing the cached configuration packet.
									AMFPacket newPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
									newPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									newPacket.addData(configPacket.getData(), 0, configPacket.getSize());
									liveStreamPacketizer.handlePacket(mediaStream, newPacket);
								}
						        // The media packet is always delivered, after any configuration
						        // packet.
						        liveStreamPacketizer.handlePacket(mediaStream, packetHolder.packet);
								
							} else if (packetHolder.command == COMMAND_RESETSTREAM) {
								// Clears codec state and resets the packetizer so configuration is
								// sent again.
								resetPacketizer(packetizer, transcoderInfo);
							}
						}
					}

					if (finished)
						break;
				}

				// Clearing the flag and checking the queue under one lock ensures items added late
				// still get a task.
				synchronized (lock) {
					running = false;
					scheduleIfPending();
				}
				return;

			} catch (Exception e) {
				// Only the message is logged; the outer loop then resumes draining.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.copyValueOf("", 7 * 55) + e.toString());
			}
		}
	}

	final private void resetPacketizer(ILiveStreamPacketizer liveStreamPacketizer, TranscoderInfo transcoderInfo)
	{
		// Clearing state first means the next audio and video packets are checked for
		// configuration again.
		transcoderInfo.reset();
		liveStreamPacketizer.resetStream(mediaStream);
    }

	class TranscoderInfo
	{
		/**
		 * Both flags start true so the first audio and video packets go through the configuration
		 * step; a codec of -1 means none seen yet.
		 */
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			audioCodec = -1;
			videoCodec = -1;			
		}
	}

	/**
	 * The Class PacketHolder.
	 */
	class PacketHolder {
		
		/** The packet. */
		AMFPacket packet = null;
		
		/** The command. */
		int command = COMMAND_PACKET;

		/**
		 * Instantiates a new packet holder.
		 *
		 * @param command the command
		 */
		public PacketHolder(int command) {
			// A reset holder leaves packet null; run reads packet only for COMMAND_PACKET.
			this.command = command;
		}

		/**
		 * Instantiates a new packet holder.
		 *
		 * @param packet the packet
		 */
		public PacketHolder(AMFPacket packet) {
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
	}

	
}
