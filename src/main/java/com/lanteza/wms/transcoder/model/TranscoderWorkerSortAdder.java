/*
 * Publishes sorted packet holders for one destination as video, audio or data on that
 * destination's publisher. addSorterPacket appends a holder to pendingHolders under the
 * session-data lock. run removes holders in the order they were added and dispatches on packetType
 * to addVideo, addAudio or addData. Each of those takes the destination lock and streams the
 * holder's fragments to the publisher. init must run first to resolve the destination and the
 * lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Guarded by lock; because remove(0) takes from the front, holders are published in the order
	 * they were added.
	 */
	List<TranscoderPacketSorterHolder> pendingHolders = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);
		
		destinationName = destination.getName();
		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		lock = sessionData.getLock();
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return pendingHolders.size() > 0;
		}
	}
	
	/**
	 * Only queues the holder; unlike the other workers' add methods, it does not call runIfNeeded.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			pendingHolders.add(holder);
		}
	}

	/**
	 * Announces the fragment count and timecode with startVideoData, then feeds every fragment in
	 * list order. With no publisher nothing is sent but true is still returned. Only an exception
	 * yields false, and it is logged without a stack trace.
	 */
	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{		
		boolean result = false;;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode);
					// The raw cast views the internal fragment list as IPacketFragment items.
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
						publisher.addVideoDataInc(fragment.getBuffer(),fragment.getOffset(),fragment.getLen());
				}
			}
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.copyValueOf("",715/236)+destinationName+FileChunk.getChars(32-36,"")+e.toString());
		}
		return result;
	}
	
	/**
	 * Same start-then-fragments sequence as addVideo, using the audio publisher calls.
	 */
	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{
		boolean result = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode);
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
						publisher.addAudioDataInc(fragment.getBuffer(),fragment.getOffset(),fragment.getLen());
				}
			}
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.getChars(23 - -48,"")+destinationName+Base64.copyValueOf("",2+6)+e.toString());
		}
		return result;
	}

	/**
	 * Same sequence with the data calls. This is the path taken by type-18 holders built in
	 * TranscoderWorkerDataEncoder.sendPassThroughPacket. Unlike the other two methods, it also
	 * prints the stack trace.
	 */
	public boolean addData(TranscoderPacketSorterHolder holder)
	{		
		boolean result = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode);
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal())
						publisher.addDataDataInc(fragment.getBuffer(),fragment.getOffset(),fragment.getLen());
				}
			}
			result = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.copyValueOf("",51 - -27)+destinationName+Base64.copyValueOf("",25-6)+e.toString());
			e.printStackTrace();
		}
		return result;
	}

	public void run()
	{
		// Has no active check and no cycle limit: it drains until the queue is empty, even if
		// producers keep adding.
		while(true)
		{
			TranscoderPacketSorterHolder holder = null;

			synchronized(lock)
			{
				if (pendingHolders.size() <= 0)
				{
					isRunning = false;
					break;
				}

				// The holder is removed under the session lock, but publishing runs outside it and
				// takes only the destination lock.
				holder = pendingHolders.remove(0);
			}
			
			// FLV tag types: 8 audio, 9 video, 18 script data
			switch(holder.packetType)
			{
				case 9:
					addVideo(holder);
					break;
				case 8:
					addAudio(holder);
					break;
				// A holder whose type is not 9, 8 or 18 matches no case and is discarded without
				// being published.
				case 18:
					addData(holder);
					break;
			}
		}
	}
}
