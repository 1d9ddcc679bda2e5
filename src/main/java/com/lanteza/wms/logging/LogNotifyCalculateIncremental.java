/*
 * Turns cumulative byte and duration counters, read from the logger's global values, into amounts
 * added since the previous log event for the same client or stream. onLog keys client events by
 * host and id and stream events by host, id and stream source. It keeps the last counters per key
 * in two maps and writes the differences back as global values. The first event for a key only
 * records the baseline and reports zeros, and a key is dropped when the streaming agent argument
 * matches a fixed value, so the next event starts a new baseline.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	public final static String FD_cs_bytes_inc = "";
	public final static String FD_sc_bytes_inc = "";
	public final static String FD_cs_stream_bytes_inc = "";
	public final static String FD_sc_stream_bytes_inc = "";
	public final static String FD_x_duration_inc = "";
	
	public LogNotifyCalculateIncremental()
	{
		super();
	}
	
	/**
	 * Holds the last cumulative totals for one client connection.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		
		public ClientLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		
		public long setCSBytes(long csBytes_)
		{
			// Returns how much the total rose since the last call and stores the new total; a
			// drop, as when a counter restarts, gives 0. For example 1000 then 1500 returns 500,
			// and then 200 returns 0.
			long diff = csBytes_ - csBytes;
			csBytes = csBytes_;
			if (diff < 0)
				diff = 0;
			return diff;
		}
		
		public long setSCBytes(long scBytes_)
		{
			long diff = scBytes_ - scBytes;
			scBytes = scBytes_;
			if (diff < 0)
				diff = 0;
			return diff;
		}

		public double setDuration(double duration_)
		{
			double diff = duration_ - duration;
			duration = duration_;
			if (diff < 0.0)
				diff = 0.0;
			// Rounds to three decimal places: 12.3456 minus 10.0 is 2.3456, Math.round(2345.6) is
			// 2346, giving 2.346.
			diff = (double)Math.round(diff*1000) / 1000.0;
			return diff;
		}
		
	}

	/**
	 * Holds the last cumulative totals for one stream, with the same clamp-and-round rules as
	 * ClientLogInfo.
	 */
	class StreamLogInfo
	{
		long streamCSBytes = 0;
		long streamSCBytes = 0;
		double duration = 0.0;
		
		public StreamLogInfo(long streamCSBytes, long streamSCBytes, double duration)
		{
			this.streamCSBytes = streamCSBytes;
			this.streamSCBytes = streamSCBytes;
			this.duration = duration;
		}

		public long setStreamCSBytes(long streamCSBytes_)
		{
			long diff = streamCSBytes_ - streamCSBytes;
			streamCSBytes = streamCSBytes_;
			if (diff < 0)
				diff = 0;
			return diff;
		}
		
		public long setStreamSCBytes(long streamSCBytes_)
		{
			long diff = streamSCBytes_ - streamSCBytes;
			streamSCBytes = streamSCBytes_;
			if (diff < 0)
				diff = 0;
			return diff;
		}

		public double setDuration(double duration_)
		{
			double diff = duration_ - duration;
			duration = duration_;
			if (diff < 0.0)
				diff = 0.0;
			diff = (double)Math.round(diff*1000) / 1000.0;
			return diff;
		}
		
	}
	
	/**
	 * Only onLog touches these maps, and its synchronized modifier serializes all access to them.
	 */
	Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();
		
	public synchronized void onLog(Level level, String category, IMediaStream stream, String eventName, String httpStreamingAgent, int totalRecords, String conflicType)
    {
		try
		{
			// Earlier increment values are cleared first, so a skipped event or a failure later on
			// leaves no stale increments behind.
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(17 - 25, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 63 * 57));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 23 - 1));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 118 - 28));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1107 / 188, ""));

			if (eventName.equals(Base64.copyValueOf("", -30 - 59)))
			{
				String host = (String)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 558 / 86));
				// A missing id or counter throws here, for example on a null cast or unboxing,
				// which ends the call with no increments written.
				String id = ((Integer)(WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(13 * 7, "")))).toString();
				String key = host + "" + id;
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(1616 / 243, ""));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 2 + 108));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(-4 - -1, ""));

				ClientLogInfo clientLogInfo = clientLogInfos.get(key);
				long csBytesDiff = 0;
				long scBytesDiff = 0;
				double durationDiff = 0.0;
				if (clientLogInfo == null)
				{
					// First sighting of this client: the totals become the baseline and all three
					// increments stay 0.
					clientLogInfos.put(key, new ClientLogInfo(csBytes, scBytes, duration));
				}
				else
				{
					csBytesDiff = clientLogInfo.setCSBytes(csBytes);
					scBytesDiff = clientLogInfo.setSCBytes(scBytes);
					durationDiff = clientLogInfo.setDuration(duration);
				}

				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 122 - 93), new Long(csBytesDiff));
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 123 - 48), new Long(scBytesDiff));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(87 + 36, ""), new Double(durationDiff));
				
				if (httpStreamingAgent.equals(Base64.copyValueOf("", 28 - 25)))
				{
					// The entry is dropped after its increments are written, so a later event with
					// the same key starts over from a new baseline.
					clientLogInfos.remove(key);
				}
			}
			else if (eventName.equals(FileChunk.getChars(999 / 162, "")))
			{
				String host = (String)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", -74 + 95));
				// Missing host, id or stream fall back to fixed defaults so a key can still be
				// built.
				if (host == null)
					host = FileChunk.getChars(-49 - 16, "");
				String id = FileChunk.getChars(885 / 190, "");
				if (WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(-40 - -22, "")) != null)
					id = ((Integer)(WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(99 - 98, "")))).toString();
				String src = FileChunk.getChars(426 / 87, "");
				if (stream != null)
					src = stream.getSrc() + "";
				String key = host + "" + id + "" + src;
				
				long streamCSBytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(596 / 114, ""));
				long streamSCBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 334 / 72));
				double duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 53 * 25));

				StreamLogInfo streamLogInfo = streamLogInfos.get(key);

				long streamCSBytesDiff = 0;
				long streamSCBytesDiff = 0;
				double durationDiff = 0.0;
				if (streamLogInfo == null)
				{
					// First sighting of this stream: the totals become the baseline and all three
					// increments stay 0.
					streamLogInfos.put(key, new StreamLogInfo(streamCSBytes, streamSCBytes, duration));
				}
				else
				{
					streamCSBytesDiff = streamLogInfo.setStreamCSBytes(streamCSBytes);
	
					streamSCBytesDiff = streamLogInfo.setStreamSCBytes(streamSCBytes);
						
					durationDiff = streamLogInfo.setDuration(duration);
				}
				
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 4 + 89), new Long(streamCSBytesDiff));
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -37 - 39), new Long(streamSCBytesDiff));
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 819 / 178), new Double(durationDiff));
				
				if (httpStreamingAgent.equals(FileChunk.getChars(321 / 104, "")))
				{
					// Same removal rule as for clients, compared against its own fixed agent
					// value.
					streamLogInfos.remove(key);
				}
			}
		}
		catch (Exception ex)
		{
		}
    }
}
