/*
 * Queues pass-through data packets and onMetaData packets for one transcoder destination and sends
 * them on a worker thread. The add methods append a TranscoderEncodeFrameHolder to pendingFrames
 * under the session-data lock and call runIfNeeded. run pops holders one at a time and sends each
 * data packet either through the session's packet sorter or straight to the destination publisher,
 * and sends each metadata packet to the session destination. init must be called before any add or
 * run, because it resolves the destination, the sort-adder worker and the lock from the
 * destination name.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{	
	private String name = null;
	private TranscoderStreamDestinationData streamDestinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long lastTimecode = -1;
	
	/**
	 * FIFO queue of work guarded by lock: the add methods append at the tail and run removes from
	 * the head.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();

	/**
	 * Stays true until init copies the destination's pass-through flag.
	 */
	private boolean passThrough = true;
	/**
	 * Given as the sender of every sorter holder built in sendPassThroughPacket, so sorted data
	 * packets come back to this destination's sort adder.
	 */
	private ITranscoderWorkerSorterSender sortAdderWorker = null;

	public TranscoderWorkerDataEncoder()
	{
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData td)
	{
		super.init(liveStreamTranscoder);

		name = td.getDestination().getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(name);
		sortAdderWorker = transcodingSession.getSortAdderWorker(name);
		// TranscoderWorkerSortAdder takes the same session-data lock, so producers, both run loops
		// and isWorkWaiting all exclude each other on one monitor.
		lock = sessionData.getLock();
		
		passThrough = td.isPassThrough();
		streamDestinationData = td;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket onMetaDataPacket, long timecode, boolean isSetDataFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(onMetaDataPacket, timecode, isSetDataFrame));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket onMetaDataPacket)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(onMetaDataPacket));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket dataPacket)
	{
		// onMetaData packets are dropped here, so metadata reaches the queue only through the two
		// onMetadata add methods.
		if(FLVUtils.isOnMetadataPacket(dataPacket))
			return;
		
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(dataPacket));
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even when frames are still queued.
			if (!active)
				return false;

			return pendingFrames.size() > 0;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns false and logs when updateOnMetadata throws; callers in this class ignore the
	 * result.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetaDataPacket, long timecode, boolean isSetDataFrame)
	{
		boolean result = false;
		try
		{
			sessionDestination.updateOnMetadata(onMetaDataPacket, timecode, isSetDataFrame);
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("",1023/148)+name+FileChunk.getChars(242/43,"")+e.toString());
			e.printStackTrace();
		}
		return result;
	}

	public boolean sendPassThroughPacket(AMFPacket dataPacket)
	{					
		boolean result = false;
		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			// With a sorter, the packet is wrapped as a type-18 holder with its absolute timecode,
			// and publishing is left to the sender's addData. Without a sorter, it is published at
			// once under the destination lock.
			if (packetSorter != null)
			{
				// 18 is the FLV script data tag type
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(
						sortAdderWorker, 
						18, 
						dataPacket.getAbsTimecode());
				packetHolder.addFragment(dataPacket.getData(), 0, dataPacket.getSize());
				packetSorter.addDataPacket(name, packetHolder);
			}
			else
			{	
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					// With no publisher the packet is silently dropped, yet the method still
					// returns true.
					if (publisher != null)
						publisher.addDataData(dataPacket.getData(), 0, dataPacket.getSize(), dataPacket.getAbsTimecode());
				}
			}
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.copyValueOf("",53*13)+name+FileChunk.getChars(25 - -26,"")+e.toString());
			e.printStackTrace();
		}
		return result;
	}


	public void run()
	{
		int cnt = 0;

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder frame = null;

				synchronized(lock)
				{
					// For example, with maxCycleCount 10 the check fails only once cnt reaches 11,
					// so one run handles up to 11 frames. runIfNeeded after clearing isRunning
					// lets any frames left over be scheduled again.
					if (!active || cnt > maxCycleCount || pendingFrames.size() <= 0) 
					{
						isRunning = false;
						runIfNeeded();
						break;
					}

					cnt++;
					
					// The holder is removed under the lock but sent outside it, so producers are
					// not blocked while publishing.
					frame = pendingFrames.remove(0);
				}

				// A holder can carry a data packet, a metadata packet or both, and each part that
				// is not null is sent.
				if (frame.packet != null)
					sendPassThroughPacket(frame.packet);
				if (frame.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(frame.onMetadataPacket,frame.timecode,frame.isSetDataFrame);
				
				// Called after every frame, whatever its kind.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				// The exception is logged and the loop goes on with the next frame.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("",-23 - -36)+e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}
