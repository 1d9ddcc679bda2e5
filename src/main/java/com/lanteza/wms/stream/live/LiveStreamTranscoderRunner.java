/*
 * Turns calls from the stream side into queued commands and replays them against every registered
 * transcoder on a thread of the given pool, one at a time and in arrival order. Callers only
 * append to packetQueue under lock. The running flag keeps at most one run scheduled, so commands
 * never overlap or change order. A run stops after maxCycleCount commands and, if more are
 * waiting, schedules itself again. Once a shutdown command is queued, every later command is
 * dropped.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// hands the packets of a live stream to its transcoders on a pool thread, in the order they came
public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command codes kept in PacketHolder and switched on in run; each one maps to a single
	 * ILiveStreamTranscoder method.
	 */
	public final static int COMMAND_PACKET = 1;
	public final static int COMMAND_METADATA = 2;
	public final static int COMMAND_RESETSTREAM = 3;
	public final static int COMMAND_CLOSE = 4;
	public final static int COMMAND_SHUTDOWN = 5;

	private ThreadPool threadPool = null;
	private IMediaStream mediaStream = null;
	/**
	 * Replaced as a whole by setLiveStreamTranscoders. Before calling out, run copies the map's
	 * values under lock, so a replacement during a dispatch only affects later commands.
	 */
	private Map<String, ILiveStreamTranscoder> transcoders = new HashMap<String, ILiveStreamTranscoder>();
	/**
	 * Pending commands, oldest first. addCommand appends to it and run takes from index 0, both
	 * under lock.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a run is handed to the pool until a run ends and finds the queue empty;
	 * guarded by lock.
	 */
	private boolean running = false;
	/**
	 * Set by the first shutdown command. From then on addCommand ignores everything, including a
	 * second shutdown.
	 */
	private boolean isShutdown = false;
	private Object lock = new Object();
	/**
	 * Limit per run. With 25 queued commands, run handles 20 and sees cycleCount 21 on the next
	 * pass, so it leaves the loop. Its finally block then schedules a new run for the remaining 5.
	 */
	private int maxCycleCount = 20;

	public LiveStreamTranscoderRunner(IMediaStream mediaStream, ThreadPool threadPool)
	{
		this.mediaStream = mediaStream;
		this.threadPool = threadPool;
	}

	/**
	 * Copies the given map, so later changes to the caller's map are not seen here. The entries
	 * are expected to be ILiveStreamTranscoder values keyed by name.
	 */
	public void setLiveStreamTranscoders(Map transcoders)
	{
		synchronized (this.lock)
		{
			this.transcoders = new HashMap<String, ILiveStreamTranscoder>(transcoders);
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		// run reads timecode and merged only for metadata commands, so -1 and false go unused
		// here.
		addCommand(new PacketHolder(COMMAND_PACKET, packet, -1, false));
	}

	public void handleOnMetadata(AMFPacket packet, long timecode, boolean merged)
	{
		addCommand(new PacketHolder(COMMAND_METADATA, packet, timecode, merged));
	}

	public void resetTimecodes()
	{
		addCommand(new PacketHolder(COMMAND_RESETSTREAM, null, -1, false));
	}

	public void close()
	{
		addCommand(new PacketHolder(COMMAND_CLOSE, null, -1, false));
	}

	public void shutdown()
	{
		addCommand(new PacketHolder(COMMAND_SHUTDOWN, null, -1, false));
	}

	private final void addCommand(PacketHolder holder)
	{
		synchronized (this.lock)
		{
			if (this.isShutdown)
				return;
			// The shutdown command itself is still queued so the transcoders get their shutdown
			// call; only the commands after it are dropped.
			if (holder.command == COMMAND_SHUTDOWN)
				this.isShutdown = true;
			this.packetQueue.add(holder);
			// Only a call that finds no active run schedules one. While a run is active, a new
			// command is picked up by that run's loop or by its finally block.
			if (!this.running)
			{
				this.running = true;
				this.threadPool.execute(this);
			}
		}
	}

	public void run()
	{
		int cycleCount = 0;
		try
		{
			while (true)
			{
				PacketHolder holder = null;
				List<ILiveStreamTranscoder> targets = null;
				synchronized (this.lock)
				{
					cycleCount++;
					// Both the cycle limit and an empty queue leave holder null and end the loop;
					// the finally block then tells the two cases apart by checking the queue.
					if (cycleCount <= this.maxCycleCount && this.packetQueue.size() > 0)
					{
						holder = this.packetQueue.remove(0);
						// The transcoders are copied together with the command, so the calls below
						// run outside lock and addCommand or setLiveStreamTranscoders never waits
						// on a transcoder.
						targets = new ArrayList<ILiveStreamTranscoder>(this.transcoders.values());
					}
				}
				if (holder == null)
					break;

				for (ILiveStreamTranscoder transcoder : targets)
				{
					try
					{
						switch (holder.command)
						{
							case COMMAND_PACKET:
								transcoder.handlePacket(this.mediaStream, holder.packet);
								break;
							case COMMAND_METADATA:
								transcoder.handleOnMetadata(this.mediaStream, holder.packet, holder.timecode, holder.merged);
								break;
							case COMMAND_RESETSTREAM:
								transcoder.resetStream(this.mediaStream);
								break;
							case COMMAND_CLOSE:
								transcoder.close(this.mediaStream);
								break;
							case COMMAND_SHUTDOWN:
								transcoder.shutdown(this.mediaStream);
								break;
						}
					}
					catch (Exception e)
					{
						// An exception from one transcoder is logged and the same command still
						// goes to the others; the queue keeps moving.
						WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error("LiveStreamTranscoderRunner.run: " + e.toString());
					}
				}
			}
		}
		finally
		{
			// Clearing running and checking the queue in one locked step means a command added
			// after the loop ended is not stranded. That command, or one left over by the cycle
			// limit, gets a new run here.
			synchronized (this.lock)
			{
				this.running = false;
				if (this.packetQueue.size() > 0)
				{
					this.running = true;
					this.threadPool.execute(this);
				}
			}
		}
	}

	/**
	 * One queued command; packet is null for reset, close and shutdown.
	 */
	class PacketHolder
	{
		int command = COMMAND_PACKET;
		AMFPacket packet = null;
		long timecode = -1;
		boolean merged = false;

		public PacketHolder(int command, AMFPacket packet, long timecode, boolean merged)
		{
			this.command = command;
			this.packet = packet;
			this.timecode = timecode;
			this.merged = merged;
		}
	}
}
