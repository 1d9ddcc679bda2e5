/*
 * Watches one media stream's play packet list on repeated polls and reduces what it sees to a
 * single integer health code. Each monitor() call reads, under the shared lock, only the packets
 * added since the previous call. It checks timecode jumps per audio, video and data track and the
 * audio-video spread, then applies start, stream and per-track timeouts before the tolerance
 * results. Configuration setters, counters and the health getter share the same lock, so they can
 * run on other threads while polling runs. reset() returns the monitor to its not-started state,
 * and init() or setStream() must supply a stream before any packets are read.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Set true by init() when the class logger has debug enabled, and nothing here sets it back to
	 * false. While true, every monitor() call logs one info line with that call's counts.
	 */
	public boolean debugLog = false;
	
	/**
	 * Health codes are plain ints; healthStateToName turns each one into a display string.
	 */
	public static final int MONITORSTATE_HEALTHY = 0;
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
	
	/**
	 * Guards every mutable field below; getLock() hands it out so callers can hold it across
	 * several calls.
	 */
	protected Object lock = new Object();

	protected IMediaStream stream = null;
	
	protected int healthState = MediaStreamMonitor.MONITORSTATE_NOTSTARTED;
	
	/**
	 * Sequence number of the last packet examined, or -1 before any; monitor() uses it to find
	 * where new packets start in the play list.
	 */
	protected long lastSeq = -1;
	/**
	 * Absolute timecodes of the last audio, video and data packets seen, where -1 means none yet.
	 * A value of -1 also marks a track as not started for its startup timeout.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	
	/**
	 * Wall-clock times (the ct of the monitor() call) when each track last delivered a packet, and
	 * when any new packet last arrived.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	protected long lastNewPacketsRT = -1;
	/**
	 * Wall-clock time of the first and of the latest monitor() call; the first one anchors every
	 * startup timeout.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	/**
	 * Becomes true on the first call that finds a non-empty packet list, and stays true until
	 * reset().
	 */
	protected boolean isStreamStarted = false;
	
	/**
	 * Running totals of out-of-tolerance events, kept across calls and cleared only by reset().
	 * They grow even when the matching tolerance check is disabled.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	/**
	 * Timeouts in milliseconds; a value of zero or less turns that check off. Only the two
	 * stream-level timeouts are on by default.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * Each track's bounds apply to the change in timecode between two consecutive packets of that
	 * track. A jump above the positive bound or below the negative bound is counted, and the
	 * enable flag only decides whether it also changes the health state.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
		
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
		
	/**
	 * Largest allowed absolute gap, in milliseconds, between the latest video and the latest audio
	 * timecode.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	public MediaStreamMonitor()
	{
	}
	
	/**
	 * Attaches the stream to poll without taking the lock. Unlike setStream, it may also switch
	 * debug logging on.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Detaches the stream without taking the lock. Later monitor() calls then see no packets, so a
	 * stream that had started falls into the stream timeout once that elapses.
	 */
	public void close()
	{
		stream = null;
	}
	
	/**
	 * Clears only the per-packet positions and times and keeps health, counters and the started
	 * flag. monitor() calls it when it can no longer place its last sequence within the list.
	 */
	private final void resetPacketTracking()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Logs the stream context, then under the lock puts all runtime state back to its initial
	 * values, so the next monitor() call behaves like the first one.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(Base64.copyValueOf("", 112 - 91) + getStreamContext() + "");
	
		synchronized(lock)
		{
			healthState = MediaStreamMonitor.MONITORSTATE_NOTSTARTED;
			resetPacketTracking();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}	
	}
	
	/**
	 * Returns the stream's context string for log lines, or a fixed string when no stream is
	 * attached.
	 */
	private final String getStreamContext()
	{
		if (stream == null)
			return FileChunk.getChars(7 + 118, "");
		
		return stream.getContextStr();
	}
	
	/**
	 * Meant to be called repeatedly. Each call's wall-clock time is compared with earlier calls to
	 * drive every timeout, so the spacing between calls sets how soon a timeout can fire. Any
	 * exception is logged and swallowed, and state updated before it stays as it is.
	 */
	public void monitor()
	{
		long ct = System.currentTimeMillis();

		long monitorDurationMS = 0;
		
		// Elapsed time since the previous call, used only in the debug line; it stays 0 on the
		// first call.
		if (lastMonitorTC > 0)
		{
			monitorDurationMS = ct - lastMonitorTC;
		}

		lastMonitorTC = ct;
		if (firstMonitorTC < 0)
		{
			firstMonitorTC = ct;
		}
		
		long firstSeq = -1;
		long lastPacketSeq = -1;
		
		try
		{
			// Per-call results: the flags record whether any packet in this batch crossed a bound,
			// and the TC values keep each track's last offending jump for the log.
			boolean stcNotOutOfTolerance = true;
	
			boolean streamMonitorExit = false;
			boolean hasPackets = false;
			boolean newPackets = false;
			boolean videoTCOutOfPosTolerance = false;
			boolean audioTCOutOfPosTolerance = false;
			boolean dataTCOutOfPosTolerance = false;
			boolean videoTCOutOfNegTolerance = false;
			boolean audioTCOutOfNegTolerance = false;
			boolean dataTCOutOfNegTolerance = false;
			boolean avSyncOutOfTolerance = false;
	
			int packetCount = 0;
			int videoPacketCount = 0;
			int audioPacketCount = 0;
			int dataPacketCount = 0;

			long audioOutOfToleranceTC = 0;
			long videoOutOfToleranceTC = 0;
			long dataOutOfToleranceTC = 0;
			
			synchronized(lock)
			{	
				if (stream!=null)
				{				
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int packetListSize = playPackets.size();
						
						// A non-empty list counts as having packets even when none of them is new,
						// and that alone is enough to mark the stream as started.
						if (packetListSize > 0)
						{
							hasPackets = true;
							
							AMFPacket lastPacket = playPackets.get(packetListSize-1);
							
							// index of the first packet not yet seen by a previous call
							int seqDiff = this.lastSeq < 0 ? 0 : (int)(packetListSize - (lastPacket.getSeq() - this.lastSeq));
						
							// A negative index means more packets arrived than the list holds; for
							// example, size 3 with last seq 110 and lastSeq 100 gives 3 - 10 = -7.
							// Tracking then restarts and the whole list is scanned, so its first
							// packet of each track gets no jump check.
							if (seqDiff < 0)
							{
								resetPacketTracking();
								seqDiff = 0;
							}
							
							// With 10 listed packets, last seq 105 and lastSeq 100, seqDiff is 10
							// - 5 = 5, so indices 5 to 9 (seqs 101 to 105) are examined. The
							// arithmetic treats sequence numbers as consecutive.
							for(int i=seqDiff; i<packetListSize; i++)
							{
								AMFPacket amfPacket = playPackets.get(i);

								this.lastSeq = amfPacket.getSeq();
								packetCount++;
								
								int packetType = amfPacket.getType();
								long packetTC = amfPacket.getAbsTimecode();
								
								if (firstSeq < 0)
									firstSeq = this.lastSeq;
								
								lastPacketSeq = this.lastSeq;
								
								switch(packetType)
								{
									case 8: // audio
										// The jump check needs a previous audio timecode. With the
										// default bounds, a last value of 1000 and a new one of
										// 4500 give 3500 > 3000 (positive), while a new 400 gives
										// -600 < -500 (negative). The new timecode is stored
										// either way.
										if (lastAudioTC >= 0)
										{
											if ((packetTC-lastAudioTC) > streamMonitorAudioTCPosTolerance)
											{
												audioTCOutOfPosTolerance = true;
												audioOutOfToleranceTC = packetTC-lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if ((packetTC-lastAudioTC) < streamMonitorAudioTCNegTolerance)
											{
												audioTCOutOfNegTolerance = true;
												audioOutOfToleranceTC = packetTC-lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = packetTC;
										lastAudioRT = ct;
										audioPacketCount++;
										break;
									case 9: // video
										// Same jump rule as for audio, using the video bounds and
										// the video history.
										if (lastVideoTC >= 0)
										{
											if ((packetTC-lastVideoTC) > streamMonitorVideoTCPosTolerance)
											{
												videoTCOutOfPosTolerance = true;
												videoOutOfToleranceTC = packetTC-lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if ((packetTC-lastVideoTC) < streamMonitorVideoTCNegTolerance)
											{
												videoTCOutOfNegTolerance = true;
												videoOutOfToleranceTC = packetTC-lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = packetTC;
										lastVideoRT = ct;
										videoPacketCount++;
										break;
									case 15: // data
									case 18:
										// Both data packet types share one timecode history and
										// one set of bounds.
										if (lastDataTC >= 0)
										{
											if ((packetTC-lastDataTC) > streamMonitorDataTCPosTolerance)
											{
												dataTCOutOfPosTolerance = true;
												dataOutOfToleranceTC = packetTC-lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if ((packetTC-lastDataTC) < streamMonitorDataTCNegTolerance)
											{
												dataTCOutOfNegTolerance = true;
												dataOutOfToleranceTC = packetTC-lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = packetTC;
										lastDataRT = ct;
										dataPacketCount++;
										break;
								}
								
								// After each audio or video packet, once both tracks have a
								// timecode, the latest of each are compared. For example, video
								// 5000 and audio 3200 differ by 1800, which is above the default
								// 1500, and every such packet in the batch adds one to the count.
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
								{
									if (packetType == 9 || packetType == 8)
									{
										if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
										{
											avSyncOutOfTolerance = true;
											avSyncOutOfToleranceCount++;
										}
									}
								}
	
							}
							
							newPackets = packetCount > 0;
							
						}
					}
	
				}
	
				// With no packets seen yet, the start timeout runs from the first monitor() call;
				// by default that is 20000 ms with an empty or missing list.
				if (!isStreamStarted)
				{
					if (hasPackets)
					{
						isStreamStarted = true;
					}
					else if ((ct - firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout>0)
					{
						healthState = MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT;
						streamMonitorExit = true;
					}
				}
				
				// Checks run in a fixed order, and the first timeout found ends evaluation for
				// this call. So a stream timeout hides the track timeouts and tolerance results,
				// and a video timeout hides the audio ones.
				if (isStreamStarted && !streamMonitorExit)
				{
					// lastNewPacketsRT is refreshed only when this call saw new packets; otherwise
					// its age against the stream timeout decides.
					if (newPackets)
						lastNewPacketsRT = ct;
					else if ((ct - lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout>0)
					{
						healthState = MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT;
						streamMonitorExit = true;
					}
				
					if (!streamMonitorExit)
					{
						// A track with no timecode yet is judged by its startup timeout, counted
						// from the first monitor() call. A started track times out only when this
						// call brought none of its packets and its last arrival is older than the
						// limit.
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout>0 && (ct - firstMonitorTC) > streamMonitorVideoStartTimeout)
							{
								healthState = MediaStreamMonitor.MONITORSTATE_VIDEOSTARTUPTIMEOUT;
								streamMonitorExit = true;
							}						
						}
						else if(videoPacketCount <= 0 && streamMonitorVideoTimeout>0 && (ct-lastVideoRT)>streamMonitorVideoTimeout)
						{
							healthState = MediaStreamMonitor.MONITORSTATE_VIDEOTIMEOUT;
							streamMonitorExit = true;
						}
						
						if (!streamMonitorExit)
						{
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout>0 && (ct - firstMonitorTC) > streamMonitorAudioStartTimeout)
								{
									healthState = MediaStreamMonitor.MONITORSTATE_AUDIOSTARTUPTIMEOUT;
									streamMonitorExit = true;
								}						
							}						
							else if (audioPacketCount <= 0 && streamMonitorAudioTimeout>0 && (ct - lastAudioRT) > streamMonitorAudioTimeout)
							{
								healthState = MediaStreamMonitor.MONITORSTATE_AUDIOTIMEOUT;
								streamMonitorExit = true;
							}
							
							if (!streamMonitorExit)
							{
								// Tolerance results do not end evaluation. Each enabled check that
								// fires overwrites healthState, so the last one wins, in the order
								// video, audio, data, A/V sync. Within a track, the negative bound
								// takes precedence over the positive one.
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoTCOutOfNegTolerance)
									{
										healthState = MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
										stcNotOutOfTolerance = false;
									}							
									else if (videoTCOutOfPosTolerance)
									{
										healthState = MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
										stcNotOutOfTolerance = false;
									}							
								}
		
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioTCOutOfNegTolerance)
									{
										healthState = MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
										stcNotOutOfTolerance = false;
									}							
									else if (audioTCOutOfPosTolerance)
									{
										healthState = MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
										stcNotOutOfTolerance = false;
									}							
								}
								
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataTCOutOfNegTolerance)
									{
										healthState = MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE;
										stcNotOutOfTolerance = false;
									}							
									else if (dataTCOutOfPosTolerance)
									{
										healthState = MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE;
										stcNotOutOfTolerance = false;
									}							
								}
								
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncOutOfTolerance)
									{
										healthState = MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE;
										stcNotOutOfTolerance = false;
									}							
								}
			
							}
						}
					}
				}
				
				// HEALTHY is set only from NOTSTARTED. Once a failure code is stored, it stays
				// until reset(), even if the stream recovers.
				if (!streamMonitorExit)
				{
					if (stcNotOutOfTolerance)
					{
						if (healthState == MediaStreamMonitor.MONITORSTATE_NOTSTARTED && isStreamStarted)
							healthState = MediaStreamMonitor.MONITORSTATE_HEALTHY;
					}
				}
				
				// Builds one info line holding context, call spacing, the sequence range, health,
				// batch counts and per-track tolerance totals with their enable flags.
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.getChars(-46 - 1, "") + getStreamContext() + Base64.copyValueOf("", 266 / 76));
					sb.append(Base64.copyValueOf("", 607 / 128) + monitorDurationMS);
					sb.append(FileChunk.getChars(-20 - 8, "") + firstSeq + "" + lastPacketSeq + "" + this.lastSeq);
					
					sb.append(FileChunk.getChars(881 / 174, "") + healthState);
					sb.append(Base64.copyValueOf("", 13 * 31) + packetCount + "" + audioPacketCount + "" + videoPacketCount + "" + dataPacketCount);
					sb.append(FileChunk.getChars(605 / 147, "") + audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + audioOutOfToleranceTC);
					sb.append(FileChunk.getChars(7 * 45, "") + videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + videoOutOfToleranceTC);
					sb.append(FileChunk.getChars(61 * 43, "") + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + dataOutOfToleranceTC);
					sb.append(FileChunk.getChars(568 / 173, "") + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.copyValueOf("", 42 - 48) + e.toString());
		}
	}

	/**
	 * Read under the lock, so callers see the value left by a completed monitor() call.
	 */
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}
	
	/**
	 * Maps a health code to a display string. Codes outside the defined constants keep the default
	 * assigned before the switch.
	 */
	public static String healthStateToName(int state)
	{
		String rc = FileChunk.getChars(196 / 54, "");
		
		switch(state)
		{
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				rc = Base64.copyValueOf("", 47 * 43);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				rc = FileChunk.getChars(53 - -46, "");
				break;				
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				rc = FileChunk.getChars(35 - 16, "");
				break;				
			case MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				rc = FileChunk.getChars(37 * 29, "");
				break;				
			case MediaStreamMonitor.MONITORSTATE_HEALTHY:
				rc = Base64.copyValueOf("", 11 + 19);
				break;
			case MediaStreamMonitor.MONITORSTATE_NOTSTARTED:
				rc = FileChunk.getChars(7 * 51, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT:
				rc = FileChunk.getChars(5 * 55, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT:
				rc = Base64.copyValueOf("", 1005 / 201);
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				rc = Base64.copyValueOf("", 1053 / 177);
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				rc = Base64.copyValueOf("", 9 * 23);
				break;				
			case MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				rc = FileChunk.getChars(29 * 55, "");
				break;				
			case MediaStreamMonitor.MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				rc = Base64.copyValueOf("", 233 / 50);
				break;
			case MediaStreamMonitor.MONITORSTATE_VIDEOTIMEOUT:
				rc = FileChunk.getChars(25 - 26, "");
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				rc = Base64.copyValueOf("", 27 - 31);
				break;
			case MediaStreamMonitor.MONITORSTATE_AUDIOTIMEOUT:
				rc = Base64.copyValueOf("", 198 / 39);
				break;				
		}		
		
		return rc;
	}

	/**
	 * The getters and setters below all take the lock, so configuration changes land between
	 * monitor() passes and never during one.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}
	
	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}
	
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}
	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}
	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}
	
	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}
	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}
	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}
	
	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}
	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}
	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}
	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}
	
	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}
	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}
	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}
	
	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}
	
	/**
	 * Wall-clock time of the first monitor() call since creation or reset(), or -1 if there has
	 * been none.
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}
	
	/**
	 * Cumulative since reset(), and counted whether or not the matching tolerance check is
	 * enabled.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}
	
	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}
	
	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Swaps the polled stream under the lock without clearing packet tracking. The next call
	 * therefore computes its start index from the old lastSeq against the new stream's sequence
	 * numbers.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;		
		}
	}
	
	/**
	 * Startup and silence limits for the video track, in milliseconds; zero or less disables them.
	 */
	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	/**
	 * Startup and silence limits for the audio track, in milliseconds; zero or less disables them.
	 */
	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}
	
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
	
}
