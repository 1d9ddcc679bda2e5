/*
 * Wraps another depacketizer so that incoming RTP packets are buffered, sorted by sequence number
 * and handed on after a fixed delay by a background daemon thread. handleRTPPacket converts each
 * packet's RTP timestamp to milliseconds and stores the packet in a map keyed by its extended
 * sequence number. The first packet also pins a wall-clock time to its timecode and starts the
 * PacketSender. The sender maps the current wall time onto that timecode and delivers packets from
 * the head of the map once their timecode plus sendDelay has passed. If the head drifts too far,
 * it re-pins the clock and discards out-of-window packets; other calls go straight to the wrapped
 * depacketizer, so setDePacketizer must come first.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Static, so one offset is shared by every instance; it is added to the raw RTP timestamp
	 * before the millisecond conversion.
	 */
	public static long debugTSOffset = 0;
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(Base64.copyValueOf("", -7 + 21) + debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
	}

	private IRTPDePacketizer dePacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	/**
	 * The TreeMap keeps entries in sequence order, so the sender always takes the lowest sequence
	 * first; a repeated sequence number replaces the earlier entry. All access synchronizes on the
	 * map itself.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * startTimeMillis and startTimecode form the clock anchor: -1 means no packet has arrived yet,
	 * and the sender thread rewrites both on a drift reset.
	 */
	private long startTimeMillis = -1;
	private long startTimecode = -1;
	/**
	 * Defaults in milliseconds, replaced in init by values from properties when present.
	 */
	private int sendDelay = 500;
	private int sleepInterval = 10;
	private int maxDrift = 2000;
	private boolean checkSequence = false;
	private WMSProperties properties = new WMSProperties();
	private String contextStreamName = "";
	private boolean contextPending = true;

	public RTPDePacketizerWrapperPacketSorterOld()
	{
	}

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack track, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, track, bytes, offset, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack track, byte[] bytes, int offset, int len)
	{
		// The sequence tracker is updated first, so longValue() below returns this packet's
		// extended sequence number.
		sequence.handleRTPPacket(track, bytes, offset, len);

		// RTP timestamp (plus debug offset) converted to milliseconds
		long tc = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		tc += debugTSOffset;
		// Example: timescale 90000, timestamp 900000 and offset 0 give 10000 ms.
		tc = Math.round(1000.0 * (double) tc / (double) track.getTimescale());

		if (contextPending)
		{
			RTPStream rtpStream = track.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();

				if (appInstance != null)
				{
					contextStreamName = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					contextPending = false;
				}

			}
		}

		if (startTimeMillis == -1)
		{
			startTimeMillis = System.currentTimeMillis();
			startTimecode = tc;
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(Base64.copyValueOf("", 48 - -2));
			packetSender.start();
		}

		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = track;
		// The caller's array is kept by reference until the sender passes it on, so its contents
		// must stay unchanged until then.
		packetItem.bytes = bytes;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = tc;
		packetItem.seq = sequence.longValue();

		synchronized (packetMap)
		{
			packetMap.put(Long.valueOf(sequence.longValue()), packetItem);
		}
	}

	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(context, rtpDePacketizerItem);
		// Reads the properties merged in by setProperties, so setProperties has to run before init
		// for the values to take effect.
		sendDelay = properties.getPropertyInt(Base64.copyValueOf("", -34 - 20), sendDelay);
		sleepInterval = properties.getPropertyInt(Base64.copyValueOf("", 28 - 23), sleepInterval);
		maxDrift = properties.getPropertyInt(Base64.copyValueOf("", 190 / 39), maxDrift);
		checkSequence = properties.getPropertyBoolean(FileChunk.getChars(124 - 10, ""), checkSequence);
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(32 - -18, "") + sendDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 4 - -22) + sleepInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", -18 - -48) + checkSequence);
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		// quit only raises a flag; the thread stops at its next check, up to about sleepInterval
		// later.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	/**
	 * Returns the timecode span in ms between the lowest- and highest-sequence buffered packets,
	 * or -1 when the map is empty.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;

		synchronized (packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem firstPacketItem = packetMap.get(packetMap.firstKey());
				PacketItem lastPacketItem = packetMap.get(packetMap.lastKey());
				duration = lastPacketItem.adjTimecode - firstPacketItem.adjTimecode;
			}
		}

		return duration;
	}

	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Only read and written when checkSequence is on.
		 */
		private long lastSeq = -1;

		public synchronized void quit()
		{
			quitRequested = true;
		}

		public void run()
		{
			// keep the sender alive after an error
			while (true)
			{
				// The outer loop restarts this whole block after an exception is logged, so one
				// failing packet does not stop delivery.
				try
				{
					while (true)
					{
						long now = System.currentTimeMillis();
						// Example: startTimecode 10000 and 1200 ms elapsed give eventTime 11200,
						// so a head packet at 10600 with sendDelay 500 is due because 11100 <
						// 11200.
						long eventTime = startTimecode + (now - startTimeMillis);
						boolean removeAll = false;
						String resetTrack = null;

						while (true)
						{
							PacketItem packetItem = null;

							synchronized (packetMap)
							{
								if (packetMap.size() != 0)
								{
									Long packetKey = packetMap.firstKey();
									PacketItem testPacketItem = packetMap.get(packetKey);

									// if the drift is too great, reset the clock
									long drift = Math.abs(testPacketItem.adjTimecode + sendDelay - eventTime);
									// Example with maxDrift 2000 and sendDelay 500: a head at
									// 10000 against eventTime 13000 gives drift 2500, which is not
									// above 2500, so no reset. One more millisecond triggers a
									// reset.
									if (drift > maxDrift + sendDelay)
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 49 * 5) + contextStreamName + "" + testPacketItem.rtpTrack.getTrackId() + Base64.copyValueOf("", 5 * 7) + drift);
										startTimeMillis = System.currentTimeMillis();
										// Re-anchoring puts the head packet right at the new event
										// time, so it becomes due once the clock moves on.
										startTimecode = testPacketItem.adjTimecode + sendDelay;
										removeAll = true;
										resetTrack = testPacketItem.rtpTrack.getTrackId();
									}
									// if the next packet is ready then remove it from the map
									else if (testPacketItem.adjTimecode + sendDelay < eventTime)
									{
										packetItem = testPacketItem;
										packetMap.remove(packetKey);
									}
								}
							}

							// Null means the map is empty, the head is not yet due, or a reset was
							// just flagged; each case ends this pass.
							if (packetItem == null)
								break;

							packetItem.rtpTrack.getRTPStream().touch();

							// intentionally sync around handleRTPPacket()
							synchronized (packetItem.rtpTrack.getRTPStream().getStreamLock())
							{
								dePacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);

								if (checkSequence)
								{
									// A gap is only logged; the packet is still delivered.
									if (lastSeq != -1 && packetItem.seq != lastSeq + 1)
									{
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-2 - -10, "") + contextStreamName + "" + packetItem.rtpTrack.getTrackId() + Base64.copyValueOf("", 23 * 55) + lastSeq + FileChunk.getChars(35 * 43, "") + packetItem.seq);
									}
									lastSeq = packetItem.seq;
								}
							}

							// Checked after every delivered packet, so a long backlog does not
							// hold up shutdown.
							synchronized (PacketSender.this)
							{
								if (quitRequested)
								{
									running = false;
									break;
								}
							}
						}

						if (removeAll)
						{
							int keysRemoved = 0;
							List<Long> keyList = new ArrayList<Long>();
							synchronized (packetMap)
							{
								// Keys are copied so that handleRTPPacket can keep inserting while
								// the scan runs.
								keyList.addAll(packetMap.keySet());
							}

							// Recomputed against the new anchor; because now predates the new
							// startTimeMillis, this comes out slightly below startTimecode.
							eventTime = startTimecode + (now - startTimeMillis);

							for (Long key : keyList)
							{
								PacketItem packetItem0 = packetMap.get(key);
								// The sender may already have removed this key.
								if (packetItem0 == null)
									continue;
								long drift = Math.abs(packetItem0.adjTimecode + sendDelay - eventTime);
								// Packets inside the window survive. This test is strict, so a
								// packet exactly at the threshold is removed here even though it
								// would not have triggered a reset.
								if (drift < maxDrift + sendDelay)
									continue;

								synchronized (packetMap)
								{
									packetMap.remove(key);
									keysRemoved++;
								}
							}

							if (keysRemoved > 0)
							{
								int packetMapSize = 0;
								synchronized (packetMap)
								{
									packetMapSize = packetMap.size();
								}

								WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 71 + 105) + contextStreamName + "" + resetTrack + FileChunk.getChars(41 + 41, "") + keysRemoved + Base64.copyValueOf("", 227 / 73) + packetMapSize);
							}
						}

						synchronized (PacketSender.this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}

						// Sets the polling rate, so a packet can go out up to sleepInterval ms
						// after it becomes due.
						sleep(sleepInterval);

						synchronized (PacketSender.this)
						{
							if (quitRequested)
							{
								running = false;
								return;
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(60 - 17, "") + contextStreamName + FileChunk.getChars(45 - 34, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
