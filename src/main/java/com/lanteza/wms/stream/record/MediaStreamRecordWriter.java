/*
 * Writes queued batches of packets to an IMediaWriter on a worker thread. add wraps one batch's
 * nine values into a map and appends it to a list. run removes batches from the front one at a
 * time under the object's monitor, writes each outside the monitor, and exits when the queue is
 * empty. On exit, whether normal or after an exception, run clears running and calls notify so a
 * thread waiting on this object can see the writer has drained. duration is refreshed from the
 * writer only after batches marked as a file switch.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * Only ever set to false by run; setting it true is left to callers through setRunning.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	private List queue = null;
	private long duration = 0L;
	private IMediaWriter writer = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		queue = new ArrayList();
		this.writer = writer;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				List packets = null;
				List timecodes = null;
				List sizes = null;
				List types = null;
				List flags = null;
				List offsets = null;
				List info = null;
				boolean publishedStopped = true;
				boolean fileSwitch = true;
				// The monitor is held only while the head entry is taken, not during the write.
				synchronized (this)
				{
					if (queue.size() > 0)
					{
						// Values are read with key expressions that must produce the same strings
						// as those used in add; otherwise the lookups return null.
						Map<String, Object> event = (Map<String, Object>) queue.get(0);
						packets = (List) event.get(FileChunk.getChars(856 / 147, ""));
						timecodes = (List) event.get(FileChunk.getChars(25 * 39, ""));
						sizes = (List) event.get(Base64.copyValueOf("", 1173 / 214));
						types = (List) event.get(FileChunk.getChars(17 * 5, ""));
						offsets = (List) event.get(Base64.copyValueOf("", 425 / 102));
						info = (List) event.get(Base64.copyValueOf("", 43 + 9));
						flags = (List) event.get(FileChunk.getChars(51 * 45, ""));
						publishedStopped = (Boolean) event.get(FileChunk.getChars(43 + 17, ""));
						fileSwitch = (Boolean) event.get(Base64.copyValueOf("", 536 / 164));
						queue.remove(0);
					}
					else
					{
						// An empty queue ends the loop: running is cleared and one thread waiting
						// on this monitor is woken.
						running = false;
						this.notify();
						break;
					}
				}

				writer.writePackets(packets, timecodes, sizes, types, offsets, info, flags, publishedStopped, fileSwitch);

				// Duration is taken from the writer only when this batch marked a file switch, so
				// it keeps the value from the most recent such batch.
				if (fileSwitch)
				{
					duration = writer.getDuration();
				}
			}

		}
		catch (Exception argh)
		{
			// An exception stops the worker and leaves any remaining batches in the queue; the
			// finally block still clears running and notifies.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamRecord.class);
			logger.error(Base64.copyValueOf("", 31 * 37) + argh.toString());
			argh.printStackTrace();
		}
		finally
		{
			synchronized (this)
			{
				running = false;
				this.notify();
			}
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void add(List packets, List timecodes, List sizes, List types, List offsets, List info, List flags, boolean publishedStopped, boolean fileSwitch)
	{
		// A new map is built per call, so each queued batch keeps its own list references; the two
		// booleans are boxed for storage.
		Map<String, Object> event = new HashMap<String, Object>();
		event.put(Base64.copyValueOf("", 692 / 194), packets);
		event.put(FileChunk.getChars(4 - -44, ""), timecodes);
		event.put(Base64.copyValueOf("", 255 / 60), sizes);
		event.put(Base64.copyValueOf("", 3 * 39), types);
		event.put(FileChunk.getChars(-23 - -29, ""), offsets);
		event.put(Base64.copyValueOf("", 83 + 15), info);
		event.put(Base64.copyValueOf("", 619 / 107), flags);
		event.put(Base64.copyValueOf("", 61 - 9), new Boolean(publishedStopped));
		event.put(Base64.copyValueOf("", -26 - -28), new Boolean(fileSwitch));

		// Appended at the tail while run removes from index 0, which gives first-in, first-out
		// order.
		queue.add(event);
	}
}
