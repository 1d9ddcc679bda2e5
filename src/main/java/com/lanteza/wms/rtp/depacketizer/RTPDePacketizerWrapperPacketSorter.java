/*
 * Wraps another depacketizer and passes it RTP packets in sequence-number order. The receiving
 * thread stamps each packet with its arrival time and files it twice, in arrival order and by
 * sequence number. A daemon PacketSender, started with the first packet, wakes every
 * senderIntervalMs. It releases packets held for delayMs, lowest number first from the next
 * expected number. Numbers it skips are marked lost, so their late arrivals are dropped for
 * lostPacketTimeoutMs. Both threads share the four collections under lock, and the inner
 * depacketizer is called outside it. setDePacketizer must come first, and setProperties before
 * init.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();

	/**
	 * How long a packet is held so that late, lower-numbered packets can be sorted in front of it.
	 */
	private int delayMs = 500;
	private int senderIntervalMs = 10;
	/**
	 * Replaced in init; by default it is three times delayMs.
	 */
	private int lostPacketTimeoutMs = -1;
	private int maxLostPerGap = 30;
	private boolean logLostPackets = false;
	private String streamContext = "";
	private boolean firstPacket = true;
	
	private PacketSender packetSender = null;
	private Object lock = new Object();
	private LinkedList<SortedRTPPacket> packetQueue = new LinkedList<SortedRTPPacket>();
	/**
	 * Keyed by the 16-bit RTP sequence number, so sorting is by raw value and wraps are handled by
	 * the sender.
	 */
	private SortedMap<Integer, SortedRTPPacket> packetsBySequence = new TreeMap<Integer, SortedRTPPacket>();
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	/**
	 * Numbers already passed over as lost; a packet that arrives with one of them is not
	 * forwarded.
	 */
	private SortedMap<Integer, LostPacket> lostBySequence = new TreeMap<Integer, LostPacket>();
	private boolean firstTsWarning = true;

	public RTPDePacketizerWrapperPacketSorter()
	{
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	public void setProperties(WMSProperties properties)
	{
		// The settings go to both the inner depacketizer and this wrapper; init reads this
		// wrapper's copy.
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
		
		delayMs = properties.getPropertyInt(FileChunk.getChars(617 / 173, ""), delayMs);
		senderIntervalMs = properties.getPropertyInt(Base64.copyValueOf("", 19 * 25), senderIntervalMs);
		logLostPackets = properties.getPropertyBoolean(Base64.copyValueOf("", 45 - 43), logLostPackets);
		// Derived after delayMs has been read, so a configured delay of 200 gives 600 unless a
		// value is set directly.
		lostPacketTimeoutMs = delayMs * 3;
		
		lostPacketTimeoutMs = properties.getPropertyInt(Base64.copyValueOf("", 957 / 148), lostPacketTimeoutMs);
		maxLostPerGap = properties.getPropertyInt(FileChunk.getChars(102 - 82, ""), maxLostPerGap);
		WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 66 + 121) + delayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 74 + 82) + senderIntervalMs);
		WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 35 * 11) + logLostPackets);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(addr, track, data, offset, length);
	}
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		long arrivalTime = System.currentTimeMillis();
		
		// 0x47 is the MPEG-TS sync byte: pass such packets through unsorted
		if (data[offset] == 0x47)
		{
			dePacketizer.handleRTPPacket(addr, track, data, offset, length);
			if (firstTsWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.copyValueOf("", 59 * 11) + streamContext + "" + track.getTrackId() + Base64.copyValueOf("", 35 * 5));
				firstTsWarning = false;
			}
			return;
		}
		
		// firstPacket stays true until an application instance is found, so the context string is
		// retried. The sender is still started only once because of the null check.
		if (firstPacket)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamContext = appInstance.getContextStr() + "" + stream.getStreamName();
					firstPacket = false;
				}
			}
			
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(Base64.copyValueOf("", 703 / 166));
				packetSender.start();
			}
		}
		
		SortedRTPPacket packet = new SortedRTPPacket();
		// The sequence number is bytes 2 and 3 of the RTP header, 0 to 65535.
		int sequence = BufferUtils.byteArrayToInt(data, offset + 2, 2);
		packet.sequence = sequence;
		packet.address = addr;
		packet.track = track;
		packet.data = data;		
		packet.offset = offset;
		packet.length = length;
		packet.arrivalTime = arrivalTime;
		
		Integer sequenceInt = new Integer(sequence);
		synchronized (lock)
		{
			// A packet whose number is marked lost is dropped, and its lost entry is removed along
			// with it.
			if (lostBySequence.remove(sequenceInt) == null)
			{
				packetQueue.add(packet);
				packetsBySequence.put(sequenceInt, packet);
			}
		}
	}

	class SortedRTPPacket
	{
		int sequence = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] data = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}

	class LostPacket
	{
		int sequence = 0;
		long expireTime = 0;
		
		public LostPacket(int sequence, long expireTime)
		{
			this.sequence = sequence;
			this.expireTime = expireTime;
		}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitting = false;
		/**
		 * Next expected sequence number; -1 before the first packet is sent.
		 */
		private int lastSequence = -1;
		
		public PacketSender()
		{
		}

		/**
		 * Sets a flag that run checks under the same monitor both before and after each sleep, so
		 * the thread ends within one interval. Packets still queued are not forwarded.
		 */
		public synchronized void quit()
		{
			this.quitting = true;
		}
		
		@Override
		public void run()
		{
			List<String> logMessages = new ArrayList<String>();
			List<SortedRTPPacket> sendList = new ArrayList<SortedRTPPacket>();

			while (true)
			{
				try
				{
					long now = System.currentTimeMillis();
					long delayNow = now - delayMs;
					long lostNow = now - lostPacketTimeoutMs;
					synchronized (lock)
					{
						SortedMap<Integer, SortedRTPPacket> search = null;
						// The search starts at the next expected number; if nothing is at or after
						// it, the whole map is searched.
						if (lastSequence < 0)
						{
							search = packetsBySequence;
						}
						else
						{
							search = packetsBySequence.tailMap(lastSequence);
							if (search.size() <= 0)
								search = packetsBySequence;
						}
						
						// Lost entries sit in insertion order with rising times, so expiry stops
						// at the first entry that has not expired.
						if (lostQueue.size() > 0)
						{
							while (lostQueue.size() > 0)
							{
								LostPacket lostPacket = lostQueue.peek();
								if (lostPacket.expireTime <= lostNow)
								{
									lostPacket = lostQueue.remove();
									lostBySequence.remove(new Integer(lostPacket.sequence));
								}
								else
								{
									break;
								}
							}
						}
						
						while (packetQueue.size() > 0)
						{
							SortedRTPPacket packet = packetQueue.peek();
							// The oldest arrival decides whether anything is released, but the
							// packet sent is the lowest number in search. Example: delayMs 500 and
							// a head that arrived 600 ms ago sends one packet, and then the loop
							// checks again.
							if (packet.arrivalTime <= delayNow && search.size() > 0)
							{
								Integer key = search.firstKey();
								packet = search.remove(key);
								
								packetQueue.remove(packet);
								sendList.add(packet);

								if (lastSequence < 0)
								{
									lastSequence = packet.sequence;
								}
								else if (lastSequence != packet.sequence)
								{
									if (logLostPackets)
										logMessages.add(Base64.copyValueOf("", 598 / 122) + streamContext + "" + packet.track.getTrackId() + FileChunk.getChars(19 - -9, "") + lastSequence + Base64.copyValueOf("", 225 / 48) + packet.sequence);
									
									// Example: expecting 100 and getting 103 marks 100, 101 and
									// 102 as lost. The count is checked after each entry, so a gap
									// records at most maxLostPerGap + 1 numbers.
									int missing = lastSequence;
									int count = 0;
									do
									{
										LostPacket lostPacket = new LostPacket(missing, now);
										lostBySequence.put(new Integer(missing), lostPacket);
										lostQueue.add(lostPacket);
										
										missing = (missing + 1) % 65536;
										count++;
									}
									while (missing != packet.sequence && count <= maxLostPerGap);
								}
								
								// After 65535 the next expected number is 0. The old tail view
								// would leave out 0, so search is widened to the whole map.
								lastSequence = (packet.sequence + 1) % 65536;
								if (lastSequence == 0)
									search = packetsBySequence.tailMap(lastSequence);
							}
							else
							{
								break;
							}
						}
					}
					
					// Packets are handed on outside the lock, so the receiving thread is not
					// blocked while the inner depacketizer works.
					if (sendList.size() > 0)
					{
						// each packet leaves the list before it is handled, so one that throws is not handled again
						while (sendList.size() > 0)
						{
							SortedRTPPacket packet = sendList.remove(0);
							dePacketizer.handleRTPPacket(packet.address, packet.track, packet.data, packet.offset, packet.length);
						}
							
						sendList.clear();
					}
					
					if (logMessages.size() > 0)
					{
						for (String message : logMessages)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(message);
						logMessages.clear();
					}
					
					synchronized(this)
					{
						if (quitting)
						{
							running = false;
							break;
						}
					}
					
					sleep(senderIntervalMs);
					
					synchronized(this)
					{
						if (quitting)
						{
							running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(2 + 86, "") + streamContext + Base64.copyValueOf("", -26 - -24) + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
