/*
 * Measures how long each response takes to go out on a connection by following the events of its
 * individual writes. getPendingTracker opens a tracker for the response being built.
 * onQueWriteRequest adds each queued write's size to that tracker and files it under the write's
 * id, and onWriteWriteRequest subtracts bytes as they are written. onCompleteWriteRequest removes
 * the write and stamps the completion time once the tracker's last packet finishes.
 * onResponseWriteStop closes the pending tracker, so later writes are not counted; all of this
 * state is shared under the object's lock.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerFilter;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackers = new HashMap<Long, ClientResponseTracker>();
	private boolean loggedProtocolMismatch = false; 
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes queued while no tracker is open are ignored and never entered in the map.
		if (pendingTracker == null)
			return;

		boolean isSameClient = true;
		int writeSize = 0;
		
		Object message = writeRequest.getMessage();

		if (message instanceof ByteBuffer)
		{
			ByteBuffer bb = (ByteBuffer)message;

			writeSize = bb.limit();
		}
		else if (message instanceof RtmpResponseMessage)
		{
			RtmpResponseMessage rtmpResponse = (RtmpResponseMessage)message;
			// The size is the header length, computed with no output buffer, plus the body length.
			writeSize = RtmpResponseEncoder.outputHeader(rtmpResponse, null) + rtmpResponse.getBodyLength();
			// checking to make sure this response is really for this client 
			if(rtmpResponse.getClientId() == client.getClientId())
			{
				// Tagging the write with this client's id lets the write and complete handlers
				// ignore writes that belong to other clients.
				WriteListenerFilter.setClientId(writeRequest, client.getClientId());
			}
			else
			{
				isSameClient = false;
				
				// The mismatch is logged only once per listener, not for every mismatched write.
				if(!loggedProtocolMismatch)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(FileChunk.getChars(-13 - 57, "")+ rtmpResponse.getClientId() + Base64.copyValueOf("",  59 - 35) + 
							client.getClientId() + Base64.copyValueOf("",  9 - 20) + client.getProtocol());
					loggedProtocolMismatch = true;
				}
			}
		}
		else
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.copyValueOf("",  570 / 89));

		if(isSameClient)
		{
			long trackerTotalSize = pendingTracker.incTotalSize(writeSize);
			pendingTracker.incPacketCount();
			// The send time is set when the total reported back equals this write's size, as with
			// a first 1200-byte write that reports 1200.
			if (trackerTotalSize == writeSize)
				pendingTracker.setSendTime(System.currentTimeMillis());
	
			// Every write of a response maps to the same tracker, so the tracker's packet count
			// follows the number of its writes still outstanding.
			trackers.put(new Long(WriteListenerFilter.getWriteId(writeRequest)), pendingTracker);
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten)
	{
		// make sure this is a response
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		if(writeId < 0)
			return;
		
		//make sure this is our client
		int clientId = WriteListenerFilter.getClientId(writeRequest);
		// A negative client id means the write was never tagged, so it is still looked up by its
		// write id.
		if(clientId >=0 && clientId != client.getClientId())
		{
			return;
		}
		
		ClientResponseTracker tracker = trackers.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(bytesWritten);
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// make sure this is a response
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		if(writeId < 0)
			return;
		
		//make sure this is our client
		int clientId = WriteListenerFilter.getClientId(writeRequest);
		if(clientId >=0 && clientId != client.getClientId())
		{
			return;
		}		
		
		ClientResponseTracker tracker = trackers.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();

			// Only the last completed write of a response finishes the tracker; any bytes not yet
			// subtracted are cleared so that the remaining count ends at zero.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
				{
					tracker.decRemaingSize(remaining);
					// we aren't tracking accurately
				}

				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage response)
	{
		
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage response)
	{
		// onResponseWriteStart does nothing, so a tracker is opened only through
		// getPendingTracker.
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		// The open tracker is reused if there is one, so repeated calls during one response share
		// a single tracker.
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}
}
