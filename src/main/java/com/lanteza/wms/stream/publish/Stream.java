/*
 * Plays a playlist of media items onto one published stream, using a single background thread.
 * Callers add items with play or addToPlaylist, or load them from an XML file, and steer playback
 * with play(int), next and previous, which only set nextItem. The run thread picks up that
 * request, swaps in a new publishing provider through startItem, and calls provider.play
 * repeatedly, moving to the next item when it reports inactive. Playlist, item, provider and
 * publisher state is guarded by lock. Listeners have their own monitor and are notified outside
 * any lock; close only sets a flag the loop checks before it tears everything down.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable {

	/**
	 * When true, startItem logs one info line each time it switches items.
	 */
	private boolean switchLog = true;

	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String streamName = null;
	/**
	 * Once set it is never cleared, and every public mutator that checks it returns early from
	 * then on.
	 */
	private boolean closing = false;
	private Thread thread = null;
	private boolean threadRunning = false;
	/**
	 * Each item's index must equal its position in this list, so every insert or removal renumbers
	 * items from the changed position onward.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private PlaylistItem currentItem = null;
	/**
	 * A pending jump requested by play(int), next or previous; run consumes it and clears it on
	 * its next pass under lock.
	 */
	private PlaylistItem nextItem = null;
	private boolean repeat = true;
	/**
	 * Milliseconds the loop sleeps while idle or while the provider is still active; it also
	 * bounds how fast queued jumps take effect.
	 */
	private int pollingInterval = 75;
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	/**
	 * Lets the playlist start at item 0 even when repeat is off: it is true initially and after a
	 * reset, and becomes false once the loop has started or resumed playback.
	 */
	private boolean pendingStart = true;
	private boolean sendOnMetadata = false;
	/**
	 * Start and length values are seconds multiplied by 1000 unless this is true, for example
	 * start 30 seeks to 30000.
	 */
	private boolean timesInMilliseconds = false;
	private long startOnPreviousBufferTime = 4100;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Added to the publisher's max timecode only when that timecode is positive, to offset the
	 * next item's timeline.
	 */
	private int timeOffsetBetweenItems = 0;

	public static Stream createInstance(IVHost vhost, String applicationName, String streamName) {
		// Delegates to the four-argument factory, supplying a fixed third argument.
		return Stream.createInstance(vhost, applicationName, Base64.copyValueOf("", 43 * 43), streamName);
	}

	public static Stream createInstance(IVHost vhost, String applicationName, String streamNamePropName, String streamName) {
		Stream theStream = null;
		Publisher publisher = Publisher.createInstance(vhost, applicationName, streamNamePropName);
		// A null Publisher makes the factory return null instead of a Stream.
		if (publisher != null)
		{
			theStream = new Stream();
			theStream.initialize(publisher, streamName);
		}
		return theStream;
	}

	public Object getLock() {
		return lock;
	}

	public static Stream createInstance(IApplicationInstance appInstance, String streamName) {
		Stream theStream = null;
		Publisher publisher = Publisher.createInstance(appInstance);
		if (publisher != null)
		{
			theStream = new Stream();
			theStream.initialize(publisher, streamName);
		}
		return theStream;
	}

	private final void initialize(Publisher publisher, String streamName) {
		// Reads an int stream property from the application instance, falling back to the current
		// 75 ms default when it is absent.
		this.pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(Base64.copyValueOf("", 65 + 108), pollingInterval);
		this.streamName = streamName;
		this.publisher = publisher;
		// Publishes the stream name right away, so the stream exists before any item plays.
		this.publisher.publish(this.streamName);
	}

	public void run() {
		try {
			PlaylistItem newItem = null;
			PlaylistItem previousItem = null;
			int playState = 0;

			while (true) {
				newItem = null;
				previousItem = null;
				// Assume something plays unless the checks below find an empty playlist, or a
				// finished playlist with repeat off.
				playState = 1;
				synchronized (lock) {
					// A queued jump wins over everything else, and the item it replaces is handed
					// back as previousItem for a stop notification.
					if (nextItem != null) {
						newItem = nextItem;
						previousItem = currentItem;
						currentItem = newItem;
						nextItem = null;
					}
					else if (currentItem == null) {
						if (playlist.size() > 0) {
							// After the first start, with repeat off and no current item, the loop
							// stays idle; this is the state left after the last item finished
							// without repeat.
							if (!pendingStart && !repeat)
								playState = 0;
							else {
								newItem = playlist.get(0);
								previousItem = currentItem;
								currentItem = newItem;
							}
						} else {
							playState = 0;
						}
					}
				}

				if (previousItem != null) {
					// Stop notifications run outside lock so listeners can call back into this
					// Stream without deadlocking.
					notifyItemStop(previousItem);
				}

				if (!closing) {
					if (playState == 0) {
						// Idle: nothing to play, so poll again later. When closing, this is
						// skipped and the break below is reached.
						Thread.sleep(pollingInterval);
						continue;
					} else if (newItem != null) {
						startItem(newItem);
					}
					pendingStart = false;
				}

				IPublishingProvider provider = null;
				Publisher publisher = null;
				synchronized (lock) {
					if (closing)
						break;
					provider = this.provider;
					publisher = this.publisher;
				}
				if (publisher != null && provider != null) {
					// A true result means the current item is still producing; false means it
					// ended and the loop must advance.
					boolean active = provider.play(publisher);
					if (!active) {
						newItem = null;
						previousItem = null;
						synchronized (lock) {
							if (currentItem != null) {
								// Advances by position. For example, with 3 items, finishing index
								// 2 wraps to index 0 only when repeat is on; otherwise currentItem
								// becomes null and the loop goes idle.
								int nextIndex = currentItem.getIndex() + 1;
								if (nextIndex >= playlist.size()) {
									if (playlist.size() > 0 && repeat) {
										newItem = playlist.get(0);
										previousItem = currentItem;
										currentItem = newItem;
									} else {
										previousItem = currentItem;
										currentItem = null;
									}
								} else {
									newItem = playlist.get(nextIndex);
									previousItem = currentItem;
									currentItem = newItem;
								}
							}
						}
						if (previousItem != null)
							notifyItemStop(previousItem);
						if (newItem != null) {
							startItem(newItem);
						}
					}
					else {
						Thread.sleep(pollingInterval);
					}
				}
				else {
					Thread.sleep(pollingInterval);
				}
			}
		} catch (InterruptedException ex) {
			// An interrupt is treated as a close, so the cleanup below still runs.
			closing = true;
		}

		IPublishingProvider iPublishingProvider = null;
		Publisher p = null;
		// Detaches provider and publisher under lock, then closes them outside it. The playlist is
		// dropped, and threadRunning goes false for closeAndWait.
		synchronized (lock) {
			iPublishingProvider = provider;
			p = publisher;
			playlist.clear();
			provider = null;
			publisher = null;
			playlist = null;
			threadRunning = false;
		}

		if (iPublishingProvider != null)
			iPublishingProvider.close();
		if (p != null) {
			// Unpublishes the name before closing the publisher.
			p.publish(null);
			p.close();
		}

	}

	public List<PlaylistItem> getPlaylist() {
		// Returns a snapshot list; the PlaylistItem objects themselves are shared with the running
		// thread.
		List<PlaylistItem> p = new ArrayList<PlaylistItem>();
		synchronized (lock) {
			p.addAll(playlist);
		}
		return p;
	}

	public PlaylistItem getCurrentItem() {
		synchronized (lock) {
			return currentItem;
		}
	}

	public boolean play(String name, int start, int length, boolean reset) {
		boolean startThread = false;
		PlaylistItem theCurrentItem = null;
		synchronized (lock) {
			if (closing)
				return false;
			// Reset empties the playlist and forgets the current item, and pendingStart lets the
			// loop restart from item 0 even with repeat off.
			if (reset) {
				playlist.clear();
				theCurrentItem = currentItem;
				currentItem = null;
				pendingStart = true;
			}
			int index = playlist.size();
			playlist.add(new PlaylistItem(name, start, length, index));
			// The worker thread is created once, on the first item added, and the field is never
			// cleared. threadRunning is set before start so closeAndWait sees it.
			if (thread == null) {
				thread = new Thread(this);
				startThread = true;
				threadRunning = true;
			}
		}
		if (theCurrentItem != null)
			notifyItemStop(theCurrentItem);
		if (startThread)
			thread.start();
		return true;
	}

	public boolean addToPlaylist(int index, String name, int start, int length) {
		boolean startThread = false;
		synchronized (lock) {
			if (closing)
				return false;

			// fix index if need be
			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();

			playlist.add(index, new PlaylistItem(name, start, length, index));
			int newSize = playlist.size();
			for (int i = index; i < newSize; i++) {
				PlaylistItem item = playlist.get(i);
				item.setIndex(i);
			}
			if (thread == null) {
				thread = new Thread(this);
				startThread = true;
				threadRunning = true;
			}
		}
		if (startThread)
			thread.start();
		return true;
	}

	public boolean addToPlaylist(String afterName, String name, int start, int length) {
		boolean startThread = false;
		boolean added = false;
		synchronized (lock) {

			int size = playlist.size();
			int index = 0;
			// Finds the first item whose name matches; with no match nothing is inserted and false
			// is returned.
			while (index < size && !playlist.get(index).getName().equals(afterName))
				index++;

			if (index < size) {
				index++;
				playlist.add(index, new PlaylistItem(name, start, length, index));
				added = true;
				int newSize = playlist.size();
				for (int i = index; i < newSize; i++) {
					PlaylistItem item = playlist.get(i);
					item.setIndex(i);
				}
				if (thread == null) {
					thread = new Thread(this);
					startThread = true;
					threadRunning = true;
				}
			}
		}
		if (startThread)
			thread.start();
		return added;
	}

	public boolean removeFromPlaylist(int index) {
		boolean removed = false;
		synchronized (lock) {
			int currentIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextIndex = nextItem == null ? -1 : nextItem.getIndex();

			if (index < playlist.size()) {
				PlaylistItem item = playlist.get(index);
				// The playing item and the queued jump target cannot be removed; the call only
				// logs a warning. For example, with current index 2, removing 2 is refused.
				if (index != currentIndex && index != nextIndex) {
					playlist.remove(index);
					removed = true;
				}
				else {
					WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.getChars(19 * 45, "") + index + Base64.copyValueOf("", 765 / 133) + item.getName());
				}
			}
			else {
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.copyValueOf("", 32 - -57) + index + FileChunk.getChars(127 + 67, "") + playlist.size());
			}

			if (removed) {
				int playlistSize = playlist.size();
				for (int i = index; i < playlistSize; i++) {
					PlaylistItem item2 = playlist.get(i);
					item2.setIndex(i);
				}
			}

		}
		return removed;
	}

	public boolean removeFromPlaylist(String name) {
		boolean removed = false;
		synchronized (lock) {
			int currentIndex = currentItem == null ? -1 : currentItem.getIndex();
			int nextIndex = nextItem == null ? -1 : nextItem.getIndex();

			List<PlaylistItem> toRemove = new ArrayList<PlaylistItem>();
			for (PlaylistItem item : playlist) {
				// Removes every item with this name except the current or queued ones, then
				// renumbers the whole list from 0.
				if (item.getName().equals(name)) {
					int index = item.getIndex();
					if (index != currentIndex && index != nextIndex) {
						toRemove.add(item);
						removed = true;
					}
					else {
						WMSLoggerFactory.getLogger(Stream.class).warn(Base64.copyValueOf("", 59 * 31) + index + FileChunk.getChars(63 * 49, "") + item.getName());
					}
				}
			}

			if (removed) {
				playlist.removeAll(toRemove);

				int playlistSize = playlist.size();
				for (int i = 0; i < playlistSize; i++) {
					PlaylistItem item2 = playlist.get(i);
					item2.setIndex(i);
				}
			}
			else {
				// Logged when nothing was removed, whether there was no match or every match was
				// protected.
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.copyValueOf("", 23 * 45) + name);
			}

		}
		return removed;
	}

	public boolean play(String fileName) {
		try {
			File file = new File(fileName);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// playlist files need no DTDs or external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(file);

			doc.getDocumentElement().normalize();

			// Only two case-insensitive values change repeat; any other non-empty value leaves it
			// as it was.
			String repeat = doc.getDocumentElement().getAttribute(FileChunk.getChars(107 + 8, ""));
			if (repeat.length() > 0) {
				synchronized(lock) {
					if (repeat.equalsIgnoreCase(FileChunk.getChars(14 - 2, "")))
						this.repeat = true;
					else if (repeat.equalsIgnoreCase(FileChunk.getChars(45 * 3, "")))
						this.repeat = false;
				}
			}

			NodeList nodeList = doc.getElementsByTagName(FileChunk.getChars(-18 - 22, ""));
			if (nodeList.getLength() == 0)
				return false;

			for (int index = 0; index < nodeList.getLength(); index++) {

				Node nNode = nodeList.item(index);
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) nNode;

					String name = e.getAttribute(Base64.copyValueOf("", 1254 / 208));
					String s1 = e.getAttribute(Base64.copyValueOf("", 1290 / 234));
					// A missing start defaults to 0 (play from the beginning), and a missing
					// length to -1 (no duration set). A value that is not a number throws, which
					// makes the method return false, and items queued before the failure stay in
					// the playlist.
					int start = s1.length() > 0 ? Integer.parseInt(s1) : 0;
					String s2 = e.getAttribute(FileChunk.getChars(927 / 186, ""));
					int length = s2.length() > 0 ? Integer.parseInt(s2) : -1;
					// The first element resets the playlist, so loading a file replaces any
					// earlier items.
					boolean reset = index == 0;
					if (!play(name, start, length, reset))
						return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public void close() {
		synchronized (lock) {
			closing = true;
		}
	}

	/**
	 * Waits at most about 3000 ms, polling every 1 ms, for run to finish its cleanup. It returns
	 * at once if the thread was never started.
	 */
	public void closeAndWait() {
		boolean wait = false;
		synchronized (lock) {
			closing = true;
			wait = threadRunning;
		}

		long startT = System.currentTimeMillis();
		if (wait) {
			while (true) {
				boolean running = false;
				synchronized (lock) {
					running = threadRunning;
				}
				if (System.currentTimeMillis() - startT > 3000)
					break;
				if (!running)
					break;
				try {
					Thread.currentThread().sleep(1);
				} catch (Exception e) {
				}
			}
		}
	}

	public String getName() {
		synchronized (lock) {
			return streamName;
		}
	}

	public boolean getRepeat() {
		synchronized (lock) {
			return repeat;
		}
	}

	public void setRepeat(boolean repeat) {
		synchronized (lock) {
			this.repeat = repeat;
		}
	}

	public void play(int index) {
		synchronized (lock) {
			if (closing)
				return;
			// Wraps past the end, for example index 4 with 3 items gives 1. A negative index stays
			// negative after % and is ignored.
			index = index % playlist.size();
			if (index >= 0 && index < playlist.size())
				this.nextItem = playlist.get(index);
		}
	}

	public void next(int offset) {
		synchronized (lock) {
			if (closing)
				return;
			int index = 0;
			if (currentItem != null) {
				index = currentItem.getIndex();
				// Example: current index 2, offset 3, 4 items gives (2+3)%4 = 1. With no current
				// item, index 0 is chosen regardless of offset.
				index = (index + offset) % playlist.size();
			}
			if (index >= 0 && index < playlist.size()) {
				this.nextItem = playlist.get(index);
			}
		}
	}

	public void next() {
		synchronized (lock) {
			if (closing)
				return;
			int index = 0;
			if (currentItem != null) {
				index = currentItem.getIndex();
				index = (index + 1) % playlist.size();
			}
			if (index >= 0 && index < playlist.size())
				this.nextItem = playlist.get(index);
		}
	}

	public void previous() {
		synchronized (lock) {
			if (closing)
				return;
			int index = 0;
			if (currentItem != null) {
				// Stepping back from index 0 wraps to the last item; with no current item, the
				// last item is chosen.
				index = currentItem.getIndex() - 1;
				if (index < 0)
					index = playlist.size() - 1;
			} else {
				index = playlist.size() - 1;
			}
			if (index >= 0 && index < playlist.size()) {
				this.nextItem = playlist.get(index);
			}
		}
	}

	public void previous(int offset) {
		synchronized (lock) {
			if (closing)
				return;
			int index = 0;
			if (currentItem != null) {
				// Any result below zero jumps to the last item rather than wrapping by offset, so
				// index 1 with offset 3 selects the last item.
				index = currentItem.getIndex() - offset;
				if (index < 0)
					index = playlist.size() - 1;
			} else {
				index = playlist.size() - 1;
			}
			if (index >= 0 && index < playlist.size()) {
				this.nextItem = playlist.get(index);
			}
		}
	}

	private final void startItem(PlaylistItem item) {
		long now = System.currentTimeMillis();

		Publisher publisher=null;
		IPublishingProvider newProvider = null;
		synchronized (lock) {
			publisher = this.publisher;
		}

		if (publisher!=null && item!=null) {

			// Context prefix used only in the switch log lines.
			String ctx = publisher.getAppInstance().getContextStr()+""+streamName;
			String fileName = item.getName();
			int start = item.getStart();
			int length = item.getLength();
			int index = item.getIndex();
			long maxTimecode = publisher.getMaxTimecode();
			if (maxTimecode > 0)
				maxTimecode += timeOffsetBetweenItems;

			// Start selects the provider type: -2 or lower builds a live provider, -1 a media
			// reader without seeking, and 0 or more a media reader that seeks when start is
			// positive.
			if (start <= -2) {
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.getChars(1503 / 230, "") + ctx + FileChunk.getChars(579 / 141, "") + index + Base64.copyValueOf("", 71 + 53) + fileName + Base64.copyValueOf("", 758 / 120) + start + FileChunk.getChars(-54 - 52, "") + length);
				PublishingProviderLive publishingProviderLive = new PublishingProviderLive(publisher, maxTimecode, item.getName());
				publishingProviderLive.setStartOnPreviousBufferTime(startOnPreviousBufferTime);
				publishingProviderLive.setStartOnPreviousKeyFrame(startOnPreviousKeyFrame);
				publishingProviderLive.setSendOnMetadata(sendOnMetadata);
				publishingProviderLive.setRealTimeStartTime(now);
				// Length 0 or negative sets no duration.
				if (length > 0)
					publishingProviderLive.setDuration(length * (timesInMilliseconds?1:1000));
				newProvider = publishingProviderLive;
			} else if (start == -1) {
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.getChars(1174 / 168, "") + ctx + FileChunk.getChars(41 + 89, "") + index + FileChunk.getChars(660 / 188, "") + fileName + Base64.copyValueOf("", -21 - 31) + start + Base64.copyValueOf("", -43 - 11) + length);
				PublishingProviderMediaReader publishingProviderMediaReader = new PublishingProviderMediaReader(publisher, maxTimecode, item.getName());
				publishingProviderMediaReader.setSendOnMetadata(sendOnMetadata);
				publishingProviderMediaReader.setRealTimeStartTime(now);
				if (length > 0)
					publishingProviderMediaReader.setDuration(length * (timesInMilliseconds?1:1000));
				newProvider = publishingProviderMediaReader;
			} else {
				if (switchLog)
					WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.getChars(-40 - -8, "") + ctx + FileChunk.getChars(823 / 212, "") + index + Base64.copyValueOf("", 27 - 15) + fileName + Base64.copyValueOf("", 108 + 52) + start + Base64.copyValueOf("", 59 + 88) + length);
				PublishingProviderMediaReader publishingProviderMediaReader = new PublishingProviderMediaReader(publisher, maxTimecode, item.getName());
				publishingProviderMediaReader.setSendOnMetadata(sendOnMetadata);
				publishingProviderMediaReader.setRealTimeStartTime(now);
				if (start > 0)
					publishingProviderMediaReader.seek(start * (timesInMilliseconds?1:1000));
				if (length > 0)
					publishingProviderMediaReader.setDuration(length * (timesInMilliseconds?1:1000));
				newProvider = publishingProviderMediaReader;
			}
		}

		// Swaps in the new provider before closing the old one, outside lock. If publisher was
		// null, provider becomes null and run just sleeps until the next change.
		IPublishingProvider oldProvider = null;
		synchronized(lock) {
			oldProvider = provider;
			provider = newProvider;
		}

		if (oldProvider!=null)
			oldProvider.close();

		// Listeners are told the item started even when no provider could be built.
		notifyItemStart(item);
	}

	public int getPollingInterval() {
		return pollingInterval;
	}

	public void setPollingInterval(int pollingInterval) {
		this.pollingInterval = pollingInterval;
	}

	public Publisher getPublisher() {
		synchronized(lock) {
			return this.publisher;
		}
	}

	public void addListener(IStreamActionNotify listener) {
		// Listeners use their own monitor, not lock, so registration never waits on playlist
		// operations.
		synchronized(listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(IStreamActionNotify listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}

	private final void notifyItemStart(PlaylistItem item) {
		// Listeners are called on a copy, so they may add or remove listeners during a callback.
		List<IStreamActionNotify> l = new ArrayList<IStreamActionNotify>();
		synchronized(listeners) {
			l.addAll(listeners);
		}
		for(IStreamActionNotify listener : l) {
			listener.onPlaylistItemStart(this, item);
		}
	}

	private final void notifyItemStop(PlaylistItem item) {
		List<IStreamActionNotify> l = new ArrayList<IStreamActionNotify>();
		synchronized(listeners) {
			l.addAll(listeners);
		}
		for(IStreamActionNotify listener : l) {
			listener.onPlaylistItemStop(this, item);
		}
	}

	public boolean isSwitchLog() {
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog) {
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata() {
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata) {
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isTimesInMilliseconds() {
		return this.timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds) {
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame() {
		return startOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startLiveOnPreviousKeyFrame) {
		this.startOnPreviousKeyFrame = startLiveOnPreviousKeyFrame;
	}

	public long getStartLiveOnPreviousBufferTime() {
		return startOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startLiveOnPreviousBufferTime) {
		this.startOnPreviousBufferTime = startLiveOnPreviousBufferTime;
	}

	public int getTimeOffsetBetweenItems() {
		return timeOffsetBetweenItems;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems) {
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

}
