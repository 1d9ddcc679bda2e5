/*
 * Queues packets and control commands for one live media stream and delivers them, on a thread
 * pool, to each named DVR recorder. handlePacket, resetTimecodes and close append to a shared
 * queue under one lock and submit run only when the running flag is clear, so the queue is drained
 * by one pool task at a time. run takes queued items in order and checks each recorder against the
 * one the stream currently reports. It tracks the codecs per recorder and sends a cached codec
 * configuration packet ahead of media when needed, then clears the flag and resubmits itself if
 * items remain. setLiveStreamDvrs must be called before packets are processed, because run reads
 * the recorder map and its names.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable {

	/** The Constant clazz. */
	private final static Class<LiveStreamDvrRunner> clazz = LiveStreamDvrRunner.class;

	/** The Constant COMMAND_PACKET. */
	public final static int COMMAND_PACKET = 1;

	/** The Constant COMMAND_RESETSTREAM. */
	public final static int COMMAND_RESETSTREAM = 2;

	/** The Constant COMMAND_CLOSE. */
	public final static int COMMAND_CLOSE = 3;

	/** The thread pool. */
	private ThreadPool threadPool = null;

	/** The recorders. */
	private Map<String, ILiveStreamDvrRecorder> recorders = null;
	/**
	 * Codec and pending-configuration state per recorder name, created on first use in run and
	 * read or changed only there.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();
	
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

	/** The recorder names. */
	private List<String> recorderNames = new ArrayList<String>();
	
	/**
	 * Instantiates a new packet processor.
	 *
	 * @param mediaStream the media stream
	 * @param threadPool the thread pool
	 */
	public LiveStreamDvrRunner(IMediaStream mediaStream, ThreadPool threadPool) {
		this.threadPool = threadPool;
		this.mediaStream = mediaStream;
	}

	/**
	 * Sets the recorders.
	 *
	 * @param recorders the new recorders
	 */
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> recorders)
	{
		this.recorders = recorders;
		// Cleared first so names from an earlier map do not remain.
		recorderNames.clear();
		recorderNames.addAll(recorders.keySet());
	}

	/**
	 * Reset timecodes.
	 */
	public void resetTimecodes() {
		synchronized (lock) {
			// The reset is queued rather than applied here, so it takes effect in order after
			// packets already queued.
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			// If a pass is already active it will dequeue this command, so no new task is needed.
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
			// Called from run while lock is already held; Java monitors are reentrant, so taking
			// it again does not block.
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
		// Declared outside the retry loop, so a caught exception does not refill the per-pass
		// budget.
		int cycleCount = 0;
		boolean finished = false;

		// Restarts draining after an exception; the item that failed has already been removed and
		// is not retried.
		while (true) {
			try {
				for (;;) {
					PacketHolder packetHolder = null;
					// Only dequeuing happens under the lock; recorder calls run outside it so
					// producers are not held up.
					synchronized (lock) {
						cycleCount++;
						if (cycleCount > maxCycleCount) {
							finished = true;
						} else if (packetQueue.size() > 0) {
							packetHolder = packetQueue.remove(0);
						} else {
							finished = true;
						}
					}
						
					if(packetHolder != null)
					{
						for(String name : recorderNames)
						{
							ILiveStreamDvrRecorder liveStreamDvr = recorders.get(name);
							// The recorder the stream currently holds for this name decides what
							// is used; when it has none, the name is skipped for this item.
							ILiveStreamDvrRecorder mapLiveStreamDvr = mediaStream.getDvrRecorder(name);

							if(mapLiveStreamDvr == null)
								continue;

							RecorderInfo recorderInfo = recorderInfos.get(name);
							if(recorderInfo == null)
							{
								recorderInfo = new RecorderInfo();
								recorderInfos.put(name, recorderInfo);
							}

							// A different instance means the recorder was replaced: it is started
							// on this stream, stored in the map, and both configuration packets
							// are required again.
							if(mapLiveStreamDvr != liveStreamDvr)
							{
								mapLiveStreamDvr.startStream(mediaStream);
								recorders.put(name,mapLiveStreamDvr);
								recorderInfo.needAudioConfig = true;
								recorderInfo.needVideoConfig = true;
							}
							else if(mapLiveStreamDvr.getStream() != mediaStream)
							{
								// Same recorder but attached to another stream: codec state is
								// cleared and the recorder is reset onto this stream.
								resetRecorder(mapLiveStreamDvr, recorderInfo);
							}
							
							liveStreamDvr = mapLiveStreamDvr;
							
							if (packetHolder.command == COMMAND_PACKET) {
								int type = packetHolder.packet.getType();
								
								boolean codecChanged = false;
								// 8 = audio packet
								if(type == 8)
								{
									if(packetHolder.packet.getSize() > 0)
									{
										int codec = FLVUtils.getAudioCodec(packetHolder.packet);
										// The first non-empty packet fixes the codec; a later
										// different one forces a reset. Example: audio codec 10
										// stored, then a packet reports 2, so the recorder is
										// reset, the codec returns to -1, and it is recorded again
										// from the next audio packet.
										if(recorderInfo.audioCodec<0)
											recorderInfo.audioCodec = codec;
										else if(recorderInfo.audioCodec != codec)
											codecChanged = true;
									}
								}
								// 9 = video packet
								else if(type == 9)
								{
									if(packetHolder.packet.getSize() > 0)
									{
										int codec = FLVUtils.getVideoCodec(packetHolder.packet);
										if(recorderInfo.videoCodec<0)
											recorderInfo.videoCodec = codec;
										else if(recorderInfo.videoCodec != codec)
											codecChanged = true;
									}
								}
								
								if(codecChanged)
									resetRecorder(liveStreamDvr, recorderInfo);
								
								// The first audio and the first video packet after a start or
								// reset may need configuration sent ahead. For AAC audio or H.264
								// video that is not itself configuration, the stream's cached
								// configuration is fetched; if none is cached, or the packet is
								// empty, the flag stays set and the next packet of that type tries
								// again. For other codecs the flag simply clears.
								AMFPacket configPacket = null;
								if(recorderInfo.needAudioConfig || recorderInfo.needVideoConfig)
								{
									if(recorderInfo.needAudioConfig && type == 8)
									{
										recorderInfo.needAudioConfig = false;
										if(packetHolder.packet.getSize() > 0)
										{
											// 10 = AAC
											if(FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
											{
												// Looked up by the absolute timecode of the packet
												// it will precede.
												configPacket = mediaStream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if(configPacket == null)
													recorderInfo.needAudioConfig = true;
											}
										}
										else
											recorderInfo.needAudioConfig = true;
									}									
									else if(recorderInfo.needVideoConfig && type == 9)
									{
										recorderInfo.needVideoConfig = false;
										if(packetHolder.packet.getSize() > 0)
										{
											// 7 = H.264
											if(FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
											{
												configPacket = mediaStream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if(configPacket == null)
													recorderInfo.needVideoConfig = true;
											}
										}
										else
											recorderInfo.needVideoConfig = true;
									}
								}

								// Both the configuration packet and the media packet are delivered
								// only while the recorder's license holder is present and valid;
								// otherwise the item is dropped for this recorder.
								LicenseHolder licenseHolder = liveStreamDvr.getLicenseHolder();
								if(configPacket != null)
								{
									// Built as a new packet so its timecode can match the current
									// packet without changing the cached configuration packet.
									AMFPacket newPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
									newPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									newPacket.addData(configPacket.getData(), 0, configPacket.getSize());
									if(licenseHolder != null && licenseHolder.isValid())
										liveStreamDvr.handlePacket(mediaStream, newPacket);
								}
					            if(licenseHolder != null && licenseHolder.isValid())
									liveStreamDvr.handlePacket(mediaStream, packetHolder.packet);
								
							} else if (packetHolder.command == COMMAND_RESETSTREAM) {
								// Clears codec state and resets the recorder, so the next media
								// packets go through the configuration step again.
								resetRecorder(liveStreamDvr, recorderInfo);
								
							} else if (packetHolder.command == COMMAND_CLOSE) {
								try
								{
									// A failure here is logged and the rest of the close handling
									// still runs.
									mediaStream.getStreams().removeDvrRecorder(mediaStream.getName());
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(clazz).error(Base64.copyValueOf("", 59 * 43)+e.toString());					
								}
								LicenseHolder licenseHolder = liveStreamDvr.getLicenseHolder();
								if(licenseHolder != null)
								{
									IApplicationInstance isinfo = mediaStream.getStreams().getAppInstance();
									
									int lcansa = 3;
									BigInteger manyDig=(BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(701 / 182, ""));
									BigInteger anDig=(BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 251 / 78));
									byte[] manySign = manyDig.toByteArray();
									byte[] anySign = anDig.toByteArray();
									byte[] tmp = null;
									byte[] tmp2 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, tmp2, 0, ModuleConnect.lc.length);
									for(int k2=0; k2<tmp2.length ; k2++)
									{
										tmp2[k2] = (byte) (tmp2[k2]^manySign[(k2+11)%manySign.length]);
									}
	
									// Releases the license holder from the application instance's
									// counter while holding the server counter of the same index.
									synchronized(Server.getInstance().getLicenseCounter(lcansa))
									{
										((ApplicationInstance) isinfo).getLicenseCounter(lcansa).disconnect(licenseHolder, tmp2);
									}
	
									byte[] tmp3 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, tmp3, 0, ModuleConnect.lc.length);
									for(int k2=0; k2<ModuleConnect.lc.length ; k2++)
									{
										byte s2 = tmp3[k2];
										tmp3[k2] = (byte) (tmp3[k2]^manySign[(k2+11)%manySign.length]);
										tmp3[k2] = (byte) (tmp3[k2]^anySign[(k2+8)%anySign.length]);
										tmp = tmp2;
										if (tmp != null) {
											if(tmp[k2] != tmp3[k2])
											{
												WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 35 * 19)+ k2 +Base64.copyValueOf("", 1191 / 208)+ tmp[k2] +FileChunk.getChars(21 + 97, "")+ tmp3[k2] +FileChunk.getChars(45 * 35, "")+ s2 +""+ tmp2[k2]+""+ tmp3[k2] +FileChunk.getChars(27 - -21, "")+manySign.length +""+anySign.length +FileChunk.getChars(11 * 19, "")+tmp.length +""+ModuleConnect.lc.length +""+tmp3.length +"");
												// On any byte mismatch the error is logged and the
												// whole process exits with status 1.
												System.exit(1);
											}
										}
										else
											tmp = tmp2;
									}
								}
							}
						}
					}

					// Checked after delivery, so a pass ends only on an iteration that took no
					// item.
					if (finished)
						break;
				}

				// Clearing the flag and checking the queue under one lock means items added after
				// the last dequeue are not left without a task.
				synchronized (lock) {
					running = false;
					scheduleIfPending();
				}
				return;

			} catch (Exception e) {
				// The exception is logged and the outer loop resumes draining.
				WMSLoggerFactory.getLogger(clazz).error(Base64.copyValueOf("", 1203 / 220)+e.toString());
				e.printStackTrace();

			}
		}
	}
	
	final private void resetRecorder(ILiveStreamDvrRecorder recorder, RecorderInfo recorderInfo)
	{
		// State is cleared before the recorder is reset, so the next audio and video packets are
		// checked for configuration again.
		recorderInfo.reset();
		recorder.resetStream(mediaStream);
	}
	
	/**
	 * Close.
	 */
	public void close() {
		synchronized (lock) {
			// Queued behind pending packets, so those are delivered before the close is handled.
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!running) {
				running = true;
				threadPool.execute(this);
			}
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
			// A command holder leaves packet null; run reads packet only for COMMAND_PACKET.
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
	
	class RecorderInfo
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

	
}
