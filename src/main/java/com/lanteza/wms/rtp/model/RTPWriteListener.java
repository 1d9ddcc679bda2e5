/*
 * Tracks delivery of RTP response bytes through MINA write-listener callbacks. While a response
 * tracker is pending, each queued write is recorded against it under the filter's write id;
 * partial writes lower its remaining size, and finished writes lower its packet count until the
 * tracker gets a completion time. A caller gets the tracker from getPendingTracker before the
 * response is queued, and onResponseWriteStop detaches it so the next response starts a new one.
 * All state is guarded by the listener's monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerFilter;

public class RTPWriteListener implements IWriteListener, IResponseListener {

	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
 	/**
 	 * Maps a write id to the tracker it belongs to, from queueing until the write finishes.
 	 */
 	private Map<Long, RTPResponseTracker> trackers = new HashMap<Long, RTPResponseTracker>();
 	private boolean enabled = false;
	

	public RTPWriteListener(RTPSession session) {
		this.session = session;
	}
		
	public synchronized void unhook() {
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackers.clear();
	}
	
	/**
	 * Writes queued while no tracker is pending are not tracked; a message that is not a
	 * ByteBuffer is still tracked, as a packet of length 0.
	 */
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest) {
		if (pendingTracker != null) {
			boolean tracking = true;
			int len = 0;
			Object obj = writeRequest.getMessage();
			if (obj instanceof ByteBuffer) {
				ByteBuffer ioBuffer = (ByteBuffer) obj;
				len = ioBuffer.limit();
			} else {
				WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 97+ 120));
			}
			
			
			if (tracking) {
				long sizeRemaining =  pendingTracker.incTotalSize(len);
				pendingTracker.incPacketCount();
				
				// The send time is stamped when the value returned by incTotalSize equals this
				// write's length.
				if (sizeRemaining == len) {
					pendingTracker.setSendTime(System.currentTimeMillis());
				}	
				
				trackers.put(new Long(WriteListenerFilter.getWriteId(writeRequest)), pendingTracker);				
			}
		}
	}
	
	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long written) {
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		// A negative id marks a write the filter does not number, so it is ignored.
		if (writeId < 0) {
			return; 
		}
		
		Long key = new Long(writeId);
		RTPResponseTracker tracker = trackers.get(key);
		if (tracker == null) {
			return;
		} 
		
		// The tracker of the most recent partial write becomes the one getLastTracker reports.
		tracker.decRemaingSize(written);
		lastTracker = tracker;
	}
	
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest) {
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		if (writeId < 0) {
			return; 
		}
		
		Long key = new Long(writeId);
		RTPResponseTracker tracker = trackers.remove(key);
		if (tracker == null) {
			return;
		}
		
		tracker.decPacketCount();
		int packetCount = tracker.getPacketCount();
		// When its last packet finishes, any size still counted is subtracted, so the tracker ends
		// at zero remaining. Example: with 10 bytes left, it subtracts 10 and then stamps the
		// completion time.
		if (packetCount == 0) {
			long remaining = tracker.getRemaining();
			if (remaining != 0) {
				tracker.decRemaingSize(remaining);
			}
			tracker.setCompleteTime(System.currentTimeMillis());
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage) {
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage) {
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker() {
		return lastTracker;
	}
	
	/**
	 * Created lazily, and the same tracker is returned until onResponseWriteStop clears it.
	 */
	public synchronized RTPResponseTracker getPendingTracker() {
		if (pendingTracker == null) {
			pendingTracker = new RTPResponseTracker();
		}
		return pendingTracker;
	}
	
}
