/*
 * Receives a ShoutCast audio feed over a network session and republishes it as a live server
 * stream. init reads property overrides, opens a clientless publishing stream and resolves the
 * stream alias into a URL; a successful resolve queues a Reconnector on the vhost thread pool,
 * which waits, connects through connectSession and registers the session. Bytes arrive in onData
 * and go to a ShoutCastDecoder built with the FrameReceiver, whose AAC, MP3 and metadata callbacks
 * write audio and AMF data packets to the stream under the shared lock. The watchdog forces a
 * connection reset when the newest play packet's sequence stops changing for longer than
 * streamTimeout, and losing the current session while the URL is resolved queues another
 * reconnect. tearDown clears the URL state, closes the session and unpublishes and removes the
 * stream.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{

	/**
	 * Built lazily by onData and set to null by connectSession, so each new connection decodes
	 * with a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Outlives decoders so its timecode state carries across them; resetStream sets it to null, so
	 * the first onData after a Reconnector run builds a new one that starts again at timecode
	 * zero.
	 */
	private FrameReceiver frameReceiver = null;
	private ShoutCastURL url = null;
	/**
	 * Set by doRedirect; while non-null, connectSession connects here instead of url, until
	 * tearDown clears both.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * sessionClosed and resetConnection only queue a reconnect while this is true, and the
	 * Reconnector also needs it together with a non-null url.
	 */
	private boolean urlResolved = false;
	/**
	 * Guarded by watchdogLock: set by scheduleReconnect so at most one Reconnector is queued at a
	 * time, and while set, doWatchdog skips its pass.
	 */
	private boolean reconnecting = false;
	/**
	 * Guarded by watchdogLock: true during a watchdog pass, which makes the Reconnector sleep
	 * again instead of attempting a connect.
	 */
	private boolean watchdogRunning = false;
	private Object watchdogLock = new Object();
	/**
	 * Replayed first to each new player by MetaDataProvider; read there without the lock and
	 * written under it elsewhere.
	 */
	private AtomicReference headerMetaDataPacket = new AtomicReference(null);
	/**
	 * Timed metadata packets in arrival order; onStreamStart scans and trims them, and
	 * connectSession empties the list for each new connection.
	 */
	private LinkedList<AMFPacket> metaDataPackets = new LinkedList<AMFPacket>();
	private String characterEncoding = Base64.copyValueOf("", 117 + 105);
	/**
	 * Number of MP3 frames batched into one audio packet; 1 or less writes each frame as its own
	 * packet.
	 */
	private int packetBufferSize = 4;
	private int packetBufferDepth = 1;
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	/**
	 * When false, onMetaData and onHeaderData still notify listeners but write and store no
	 * packets.
	 */
	private boolean sendOnMetaDataEvents = true;

	public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;
		// One handler serves every connection; connectSession only changes the path it is given.
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.copyValueOf("", 52 - -19));
	}

	@Override
	public void init(MediaCasterStreamItem item, MediaCasterItem parentItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(item, parentItem, appInstance, streamName, streamExt);
		streamTimeout = getProperties().getPropertyInt(FileChunk.getChars(63 + 44, ""), streamTimeout);

		characterEncoding = getProperties().getPropertyStr(Base64.copyValueOf("", -43 - 39), characterEncoding);
		packetBufferSize = getProperties().getPropertyInt(Base64.copyValueOf("", 37 + 117), packetBufferSize);
		packetBufferDepth = getProperties().getPropertyInt(Base64.copyValueOf("", 41 - 21), packetBufferDepth);

		MediaStreamMap streams = appInstance.getStreams();
		int index = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(index, parentItem.getStreamType());
		WMSLoggerFactory.getLogger((Class) null).info(null, stream, FileChunk.getChars(1297 / 231, ""), "", 200, null);
		String streamKey = parentItem.idStringToName(streamName);
		// Recording is always off; append keeps whatever the new stream reports.
		boolean recordFile = false;
		boolean appendFile = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(recordFile);
		stream.setAppend(appendFile);
		stream.setName(streamName);
		stream.setExt(streamExt);
		stream.setQueryStr("");
		stream.setMetaDataProvider(new MetaDataProvider());
		streams.notifyPlayPublish(stream);
		stream.startPublishing();

		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 45 * 29), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(10 - -23, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(74 + 27, ""), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", -36 - 7), "", 200, streamName);

		stream.notifyActionPublish(streamName, recordFile, appendFile);

		setStream(stream);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.copyValueOf("", 81 + 106) + packetBufferSize);
		resolveUrl(streamKey);
	}

	/**
	 * Called by the Reconnector while it already holds lock (Java monitors are reentrant). Returns
	 * null when there is no url or when connect throws, which the Reconnector counts as a failed
	 * attempt and retries. It first drops the cached header and timed metadata and the decoder, so
	 * nothing from the previous connection is replayed to new players or fed into decoding.
	 */
	private final IoSession connectSession()
	{
		IoSession outSession = null;
		synchronized (lock)
		{
			if (url == null)
				return null;

			// a pending redirect takes precedence over the original location
			ShoutCastURL url = this.redirectUrl == null ? this.url : this.redirectUrl;

			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(-65 - 48, "") + url.toString());

			headerMetaDataPacket.set(null);
			metaDataPackets.clear();

			MediaCasterConnection mediaCasterConn = ((VHost) getStream().getStreams().getVHost()).getMediaCasterConnection();
			// The handler is given the path and query of whichever URL this attempt uses.
			sessionHandler.setPath(url.getPathWithQuery());

			decoder = null;

			int timeout = getMediaCasterDef().getConnectionTimeout();

			IoSession ioSession = null;
			try
			{
				ioSession = mediaCasterConn.connect(sessionHandler, url.getIp(), url.getPort(), timeout);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.copyValueOf("", 37 + 23) + e.toString());
			}

			outSession = ioSession;
		}
		return outSession;
	}

	private final ShoutCastURL parseUrl(String location)
	{
		ShoutCastURL out = null;

		String h = null;
		int p = -1;
		String pt = null;
		String q = null;
		try
		{
			URI uri = new URI(location);
			h = uri.getHost();
			p = uri.getPort();
			pt = uri.getPath();
			q = uri.getQuery();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.getChars(7 * 11, "") + e.toString());
		}

		if (p == -1)
			p = 80;
		if (pt == null)
			pt = "";
		else if (pt.length() == 0)
			pt = "";

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(21 * 45, "") + location + FileChunk.getChars(35 - -39, "") + h + FileChunk.getChars(62 - 42, "") + p + FileChunk.getChars(47 * 35, "") + pt);

		if (h == null)
			return null;

		out = new ShoutCastURL(h, p, pt);

		if (q != null)
			out.setQuery(q);

		return out;
	}

	private final void scheduleReconnect()
	{
		boolean doScheduleReconnect = false;
		// Test-and-set under watchdogLock, so concurrent callers such as resolveUrl, sessionClosed
		// and resetConnection queue one Reconnector; it clears the flag on every exit path. The
		// task is submitted outside watchdogLock.
		synchronized (watchdogLock)
		{
			if (!reconnecting)
			{
				reconnecting = true;
				doScheduleReconnect = true;
			}
		}
		if (doScheduleReconnect)
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));

	}

	/**
	 * Resolves the key through the application instance's alias lookup, with three outcomes: a
	 * parsable location marks the URL resolved, queues a connect and returns true; an unparsable
	 * one leaves urlResolved false and returns false; no location sets urlResolved true but leaves
	 * url unchanged, so a Reconnector started later exits on the url null check.
	 */
	private final boolean resolveUrl(String streamKey)
	{
		boolean out = false;
		synchronized (lock)
		{
			String streamAlias = streamKey;
			String location = ((ApplicationInstance) appInstance).internalResolveStreamAlias(streamKey, this);
			if (location != null)
			{
				url = parseUrl(location);

				if (url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(198 / 59, "") + location + "" + url.toString());
					urlResolved = true;
					out = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.getChars(830 / 184, ""));
					urlResolved = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(FileChunk.getChars(658 / 96, "") + streamAlias);
				urlResolved = true;
			}
		}
		return out;
	}

	private final void tearDown()
	{
		// URL state is cleared before the session is closed, so a sessionClosed callback for that
		// session cannot queue a reconnect, because that also needs urlResolved.
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.copyValueOf("", 891 / 135) + url);
			url = null;
			redirectUrl = null;
			urlResolved = false;
			IoSession outSession = getLastSession();
			if (outSession != null)
			{
				removeSession(outSession);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.copyValueOf("", 574 / 95));
				((IoSession) outSession).close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The stream index is read before unpublishing; an exception while unpublishing is
				// only logged, and the stream is still removed from the map and cleared.
				int streamIndex = getStream().getSrc();

				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(708 / 143, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -6 - -20), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 31 - 41), appInstance.getName());
					}

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 35 * 11), "", 200, stream.getName());

					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.copyValueOf("", 38 - -63) + e.toString());
				}
				streams.removeStream(streamIndex);
				setStream(null);
			}
		}
	}

	/**
	 * Runs under lock for each received buffer. The first call after connectSession builds the
	 * decoder, reusing the current frameReceiver unless resetStream dropped it. Each call counts
	 * size bytes as one incoming message on both the stream and the application counters.
	 */
	public void onData(ByteBuffer buffer)
	{
		synchronized (lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();

				decoder = new ShoutCastDecoder(this, frameReceiver);
			}

			byte[] data = null;
			// The size is taken from the limit before any get, which would advance the buffer's
			// position.
			int size = buffer.limit();
			try
			{
				// array() throws for buffers without an accessible backing array; the empty catch
				// leaves data null so the copy below runs.
				data = buffer.array();
			}
			catch (Exception e)
			{
			}

			// buffers without an accessible backing array are copied out
			if (data == null)
			{
				data = new byte[buffer.limit()];
				buffer.get(data);
			}

			decoder.addData(data, 0, size);

			IMediaStream stream = getStream();
			if (stream != null)
			{
				stream.getMediaIOPerformance().incrementMessagesIn(size, 1);
			}
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				appInstance.getIOPerformanceCounter().incrementMessagesIn(size, 1);
			}
		}
	}

	public void sessionOpened(IoSession session)
	{

	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl can have their timecodes reset; any
	 * other stream just logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.copyValueOf("", 53 * 61));
				((IMediaStreamTimecodeControl) stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.copyValueOf("", -31 - -41));
			}
		}
	}

	/**
	 * Called at the start of each Reconnector run. Dropping frameReceiver restarts audio timecodes
	 * at zero with a fresh first frame, and clearing streamMissingTime and streamLastSeq stops the
	 * watchdog from measuring a stall across the reconnect.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();

		frameReceiver = null;

		streamMissingTime = -1L;
		streamLastSeq = -1L;
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.getChars(-55 - -33, ""));

		synchronized (lock)
		{
			// Only closure of the current session, with the URL still resolved, queues a
			// reconnect; closing an older session does not.
			boolean isCurrentSession = isCurrentSession(session);

			removeSession(session);
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(1137 / 181, "") + isCurrentSession + FileChunk.getChars(21 * 13, "") + urlResolved);

			if (isCurrentSession && urlResolved)
				scheduleReconnect();
		}

	}

	public void shutdown(boolean rollback)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.copyValueOf("", 65 - 15) + url);
		tearDown();
	}

	public void registerPlayer(IMediaStreamPlay stream)
	{

	}

	public void unregisterPlayer(IMediaStreamPlay stream)
	{

	}

	/**
	 * A reconnect is queued whenever the URL is resolved, even if there was no session to close;
	 * if closing also fires sessionClosed, the reconnecting flag still keeps it to one
	 * Reconnector.
	 */
	public void resetConnection()
	{
		synchronized (lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(10 - -33, "") + session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			if (urlResolved)
			{
				scheduleReconnect();
			}
		}
	}

	@Override
	public void forceReset()
	{
		resetConnection();
	}

	/**
	 * Takes effect only at the next connectSession and does not reconnect by itself; an unparsable
	 * location sets redirectUrl to null, so connects fall back to url.
	 */
	public void doRedirect(String url)
	{
		synchronized (lock)
		{
			redirectUrl = parseUrl(url);
		}
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.copyValueOf("", 1498 / 221) + redirectUrl);
	}

	@Override
	public boolean doWatchdog()
	{
		boolean out = false;
		synchronized (watchdogLock)
		{
			if (reconnecting)
				return false;

			watchdogRunning = true;
		}

		try
		{
			out = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.copyValueOf("", 39 * 55) + e.toString());
		}
		synchronized (watchdogLock)
		{
			watchdogRunning = false;
		}

		return out;
	}

	/**
	 * Detects a stalled feed: a pass whose play list is empty, or whose newest packet has the same
	 * sequence as the previous pass, counts as flat. The first flat pass records
	 * streamMissingTime; a later flat pass more than streamTimeout ms after it forces a reset, and
	 * any progress clears it. Example: streamTimeout 12000, flat at t=0 records 0, flat again at
	 * t=13000 gives 13000 > 12000, so the connection is reset if resetMediaCaster agrees. A
	 * streamTimeout of zero or less disables the check.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			int streamTimeoutReason = 0;
			boolean forceStreamReset = false;
			boolean packetSeqFlat = false;

			long curTime = System.currentTimeMillis();
			if (streamTimeout <= 0)
			{
				streamTimeoutReason = 1;
			}
			else
			{
				synchronized (lock)
				{
					IoSession session = getLastSession();
					if (session == null)
					{
						streamTimeoutReason = 2;
					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{
							streamTimeoutReason = 4;
						}
						else
						{
							streamTimeoutReason = 100;
							List<AMFPacket> playPackets = stream.getPlayPackets();
							if (playPackets.size() == 0)
							{
								packetSeqFlat = true;
							}
							else
							{
								long packetSeq = ((AMFPacket) playPackets.get(playPackets.size() - 1)).getSeq();
								if (packetSeq != streamLastSeq)
								{
									streamLastSeq = packetSeq;
								}
								else
								{
									packetSeqFlat = true;
								}
							}

							if (packetSeqFlat)
							{
								streamTimeoutReason = 101;
								if (streamMissingTime == -1L)
								{
									streamMissingTime = curTime;
								}
								else if (curTime - streamMissingTime > streamTimeout)
								{
									forceStreamReset = true;
								}
							}
							else
							{
								streamMissingTime = -1L;
							}

							if (forceStreamReset)
							{
								if (resetMediaCaster())
								{
									setStreamRunning(false);
									setStreamTimeoutLastReset(curTime);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.copyValueOf("", -27 - -6) + url + Base64.copyValueOf("", -24 - 41));

									// forceReset goes through resetConnection, which takes lock
									// again on this thread and queues the reconnect.
									forceReset();
								}
							}
							else if (!packetSeqFlat)
							{
								setStreamRunning(true);
							}
						}
					}
				}
			}
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(curTime);
		}

		return false;
	}

	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	/**
	 * The listener set is guarded by its own monitor, separate from lock.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			metaDataListeners.add(listener);
		}
	}

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		synchronized (metaDataListeners)
		{
			return metaDataListeners.remove(listener);
		}
	}

	public void notifyMetaDataHeaderData(Map<String, String> params)
	{
		// Listeners are copied under the set's monitor and called outside it, so a callback can
		// add or remove listeners without deadlock or concurrent-modification errors.
		ArrayList<IShoutCastMetaDataNotify> listenerList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listenerList.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify listener : listenerList)
			listener.onHeaderData(this, params);
	}

	public void notifyMetaDataMetaData(Map<String, String> params)
	{
		ArrayList<IShoutCastMetaDataNotify> listenerList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listenerList.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify listener : listenerList)
			listener.onMetaData(this, params);
	}

	public void notifyAACEncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		ArrayList<IShoutCastMetaDataNotify> listenerList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listenerList.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify listener : listenerList)
			listener.onAACEncodeInfo(this, frequency, channels, samplesPerFrame);
	}

	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
		ArrayList<IShoutCastMetaDataNotify> listenerList = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized (metaDataListeners)
		{
			listenerList.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify listener : listenerList)
			listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Guarded by lock because MetaDataProvider scans and trims this list under the same lock.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized (lock)
		{
			metaDataPackets.add(packet);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			headerMetaDataPacket.set(packet);
		}
	}

	/**
	 * Records the MP3 or AAC format of the frames last added to the packet buffer, with -1 meaning
	 * unset; onFrameMP3 compares it with the incoming frame's format to decide whether to flush
	 * first.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;

		public boolean isSet()
		{
			return mp3Frequency != -1 || aacFrequency != -1;
		}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
		}

		public int getMP3frequency()
		{
			return mp3Frequency;
		}

		public void setMP3frequency(int mP3Frequency)
		{
			mp3Frequency = mP3Frequency;
		}

		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}

		public void setMP3samplesPerFrame(int mP3SamplesPerFrame)
		{
			mp3SamplesPerFrame = mP3SamplesPerFrame;
		}

		public int getMP3channels()
		{
			return mp3Channels;
		}

		public void setMP3channels(int mP3Channels)
		{
			mp3Channels = mP3Channels;
		}

		public int getAACfrequency()
		{
			return aacFrequency;
		}

		public void setAACfrequency(int aACFrequency)
		{
			aacFrequency = aACFrequency;
		}

		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}

		public void setAACsamplesPerFrame(int aACsamplesPerFrame)
		{
			aacSamplesPerFrame = aACsamplesPerFrame;
		}

		public int getAACchannels()
		{
			return aacChannels;
		}

		public void setAACchannels(int aACChannels)
		{
			aacChannels = aACChannels;
		}
	}

	/**
	 * Collects several MP3 frames into one audio packet. Capacity is fixed at the first
	 * allocation, as max(size, 512) times maxPackets, shifted left once; for example size 418 and
	 * maxPackets 4 gives (512 * 4) << 1 = 4096 bytes.
	 */
	class PacketBuffer
	{
		byte[] data = null;
		int length = 0;
		int frameCount = 0;
		long timecode = 0;
		int maxPackets = 0;
		long startTimecode = -1L;
		long lastStartTimecode = -1L;

		public PacketBuffer(int maxPackets)
		{
			this.maxPackets = maxPackets;
		}

		/**
		 * The first flush writes absolute timecode 0; later ones write the gap between this
		 * batch's start and the previous batch's start. Example: batches starting at 0 and 104
		 * give setAudioTC(104, false) on the second flush. Each packet carries audioHeader
		 * followed by all buffered bytes, and counters reset even when nothing was buffered, while
		 * the array is kept.
		 */
		public void flush(IMediaStream stream, byte[] audioHeader)
		{
			if (data != null && length > 0)
			{
				if (lastStartTimecode < 0)
					stream.setAudioTC(0L, true);
				else
					stream.setAudioTC(startTimecode - lastStartTimecode, false);
				lastStartTimecode = startTimecode;
				startTimecode = -1L;

				stream.setAudioSize(audioHeader.length + length);

				stream.startAudioPacket();

				stream.addAudioData(audioHeader, 0, audioHeader.length);
				stream.addAudioData(data, 0, length);
			}
			length = 0;
			frameCount = 0;

		}

		/**
		 * Keeps only the first timecode of a batch; flush sets it back to -1 for the next batch.
		 */
		public void setTimecode(long timecode)
		{
			if (startTimecode < 0)
				startTimecode = timecode;
		}

		public void setSize(int size)
		{
			if (data == null)
				data = new byte[Math.max(size, 512) * maxPackets << 1];
		}

		public void inc()
		{
			frameCount++;
		}

		public void add(byte[] data, int offset, int len)
		{
			if (this.data == null)
				this.data = new byte[Math.max(len, 512) * maxPackets << 1];

			System.arraycopy(data, offset, this.data, length, len);
			length += len;
		}
	}

	/**
	 * Supplies metadata to a stream start at streamTimecode: the header packet if one exists, then
	 * the newest timed packet at or before that time. The scan stops at the first later packet,
	 * relying on arrival order matching timecode order. Trimming then removes packets from the
	 * front that are more than 600000 ms older than streamTimecode, stopping at the chosen packet.
	 * Example: at 900000 with packets at 100000, 250000 and 700000, the one at 700000 is queued
	 * and the other two are removed.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		public void onStreamStart(List metaDataQueue, long streamTimecode)
		{
			AMFPacket headerMetaDataPacket = (AMFPacket) ShoutCastReceiver.this.headerMetaDataPacket.get();
			if (headerMetaDataPacket != null)
				metaDataQueue.add(headerMetaDataPacket);

			synchronized (lock)
			{
				AMFPacket currentPacket = null;

				long currentTime = -1L;
				for (AMFPacket packet : metaDataPackets)
				{
					if (streamTimecode >= packet.getAbsTimecode())
					{
						currentPacket = packet;
						currentTime = currentPacket.getAbsTimecode();
					}
					else
					{
						break;
					}

				}

				if (currentPacket != null)
				{
					metaDataQueue.add(currentPacket);

					// drop packets older than ten minutes, up to the current one
					Iterator<AMFPacket> itr = metaDataPackets.iterator();
					while (itr.hasNext())
					{
						AMFPacket packet = itr.next();

						long trim = streamTimecode - packet.getAbsTimecode();

						if (packet.getAbsTimecode() == currentTime || trim <= 600000L)
						{
							break;
						}
						itr.remove();
					}
				}

			}
		}
	}

	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;

		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Resets stream and timecode state once, then loops: sleep at least 100 ms, sleep again
		 * while a watchdog pass runs, record the attempt, then under lock give up if the url is
		 * gone, unresolved or the caster item is invalid. A session that connects is registered
		 * and the loop ends; a failure notifies the application and loops again. Every exit,
		 * including an exception, clears reconnecting so later schedules can queue a new task.
		 */
		public void run()
		{
			try
			{
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);

				while (true)
				{
					long curTime = System.currentTimeMillis();
					int reconnectDelay = Math.max(getReconnectDelay(curTime), 100);
					WMSLoggerFactory.getLogger((Class) null).debug(Base64.copyValueOf("", 25 * 5) + reconnectDelay);
					if (reconnectDelay > 0)
						Thread.sleep(reconnectDelay);

					boolean isRunning = false;
					synchronized (watchdogLock)
					{
						isRunning = watchdogRunning;
					}

					if (isRunning)
						continue;

					MediaCasterStreamItem mediaCaster = getMediaCasterStreamItem();
					boolean isValid = mediaCaster.isValid();

					curTime = System.currentTimeMillis();

					setConnectLastAttempt(curTime);

					resetStreamTimeout();

					synchronized (lock)
					{
						if (url == null || !urlResolved || !isValid)
						{
							synchronized (watchdogLock)
							{
								reconnecting = false;
							}
							return;
						}

						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(receiver);

						IoSession session = connectSession();
						if (session != null)
						{
							setConnectLastSuccess(curTime);
							addSession(session);
							synchronized (watchdogLock)
							{
								reconnecting = false;
							}

							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}
						((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(receiver);
					}

				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.copyValueOf("", -13 - -64) + e.toString());
				synchronized (watchdogLock)
				{
					reconnecting = false;
				}
			}
		}
	}

	/**
	 * Turns decoded frames into stream packets with timecodes derived from sample counts. timecode
	 * is the running position in ms, totalSamples counts samples since the last format change, and
	 * aacTimecode or mp3Timecode is the position at that change. Each delta is base plus total
	 * samples in ms minus timecode, so truncation does not pile up. Example at 44100 Hz with
	 * 1152-sample frames: totals 1152 and 2304 give 26 and 52 ms, deltas 26; totals 9216 and 10368
	 * give 208 and 235, a delta of 27.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean first = true;
		long baseTimecode = 0L;

		long totalSamples = 0L;
		long timecode = 0L;
		int unusedCount = 0;

		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3Timecode = 0L;

		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacTimecode = 0L;

		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;

		public FrameReceiver()
		{

		}

		/**
		 * Integer division truncates toward zero; frequency must be non-zero.
		 */
		private final long sampleCountToMillis(long sampleCount, int frequency)
		{
			return (sampleCount * 1000L) / frequency;
		}

		/**
		 * Serializes an AMF list of func followed by a mixed array of params, wrapped in a packet
		 * for streamId. Four specific keys are stored as numbers, with an unparsable value
		 * becoming 0; every other value is stored as a string. The debug logger is fetched only
		 * when debug is enabled, so per-key logging costs nothing otherwise.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String, String> params, String func, int streamId)
		{
			AMFDataList amfData = new AMFDataList();
			AMFDataMixedArray metaData = new AMFDataMixedArray();

			WMSLogger logger = null;

			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);

			if (logger != null)
				logger.debug(Base64.copyValueOf("", 4 - 14));

			for (String key : params.keySet())
			{
				String val = params.get(key);
				if (logger != null)
					logger.debug(FileChunk.getChars(23 * 21, "") + key + FileChunk.getChars(90 - 28, "") + val);

				if (key.equals(FileChunk.getChars(25 * 33, "")))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(val);
					}
					catch (Exception e)
					{

					}
					metaData.put(key, new AMFDataItem((double) intValue));
				}
				else if (key.equals(FileChunk.getChars(39 * 23, "")))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(val);
					}
					catch (Exception e)
					{

					}
					metaData.put(key, new AMFDataItem((double) intValue));
				}
				else if (key.equals(Base64.copyValueOf("", 61 * 21)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(val);
					}
					catch (Exception e)
					{

					}
					metaData.put(key, new AMFDataItem((double) intValue));
				}
				else if (key.equals(FileChunk.getChars(31 * 5, "")))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(val);
					}
					catch (Exception e)
					{

					}
					metaData.put(key, new AMFDataItem((double) intValue));
				}
				else
				{
					metaData.put(key, new AMFDataItem(val));
				}

			}

			amfData.add(new AMFDataItem(func));
			amfData.add(metaData);

			byte[] data = amfData.serialize();
			int size = data.length;

			AMFPacket packet = new AMFPacket(18, streamId, size);
			packet.addData(data, 0, size);

			return packet;
		}

		/**
		 * Listeners are notified first and their exceptions are only logged, so they cannot stop
		 * the packets. Two packets are then built under different function names: one stamped with
		 * the current timecode and stored for players that join later, the other written to the
		 * live stream at the current timecode.
		 */
		public void onMetaData(Map<String, String> params)
		{
			try
			{
				notifyMetaDataMetaData(params);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.copyValueOf("", -38 - 5) + e.toString());
			}

			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket dataPacket = buildMetaDataPacket(params, FileChunk.getChars(16 - 58, ""), stream.getSrc());
					dataPacket.setAbsTimecode(timecode);
					metaDataPackets.add(dataPacket);

					AMFPacket packet = buildMetaDataPacket(params, Base64.copyValueOf("", -19 + 90), stream.getSrc());
					new AMFDataList(packet.getData());
					stream.setDataType(18);
					stream.setDataTC(timecode, true);
					stream.setDataSize(packet.getSize());
					stream.startDataPacket();
					stream.addDataData(packet.getData(), 0, packet.getSize());
				}
			}

		}

		/**
		 * Replaces the stored header packet, which MetaDataProvider sends first to each new
		 * player; nothing is written to the live stream here.
		 */
		public void onHeaderData(Map<String, String> params)
		{
			try
			{
				notifyMetaDataHeaderData(params);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.getChars(47 * 45, "") + e.toString());
			}

			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket headerPacket = buildMetaDataPacket(params, Base64.copyValueOf("", 90 - 76), stream.getSrc());
					headerMetaDataPacket.set(headerPacket);
				}
			}
		}

		/**
		 * Writes a 4-byte codec configuration packet at absolute timecode 0: two fixed leading
		 * bytes, then AACUtils fills the configuration from offset 2 using the frame.
		 */
		public void onCodecConfigAAC(AACFrame frame, byte[] data, long dataSize)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0L, true);

					int rateIndex = frame.getRateIndex();
					int channelIndex = frame.getChannelIndex();

					byte[] audioHeader = new byte[4];
					audioHeader[0] = (byte) 175;
					audioHeader[1] = 0;
					AACUtils.encodeAACCodecConfig(frame, audioHeader, 2);

					stream.setAudioSize(audioHeader.length);
					stream.startAudioPacket();
					stream.addAudioData(audioHeader, 0, audioHeader.length);
				}
			}
		}

		/**
		 * The first frame seeds the format and notifies listeners; a later change notifies again
		 * and rebases timing at the current timecode with totalSamples at zero. The first frame
		 * after construction is written at absolute 0, and later frames use relative deltas. The
		 * payload starts at dataSize + 7 in dataFrame, and the packet size is the 2-byte header
		 * plus the frame size minus 7.
		 */
		public void onFrameAAC(AACFrame frame, byte[] dataFrame, long dataSize)
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int samplesPerFrame = frame.getSampleCount();
					int samplingFrequency = frame.getSampleRate();
					int channels = frame.getChannels();

					if (aacFrequency == -1)
					{
						aacFrequency = samplingFrequency;
						aacChannels = channels;
						aacSamplesPerFrame = samplesPerFrame;

						notifyAACEncodeInfo(samplingFrequency, channels, samplesPerFrame);
					}

					if (aacFrequency != samplingFrequency || aacSamplesPerFrame != samplesPerFrame || aacChannels != channels)
					{
						aacFrequency = samplingFrequency;
						aacSamplesPerFrame = samplesPerFrame;
						aacChannels = channels;

						notifyAACEncodeInfo(samplingFrequency, channels, samplesPerFrame);

						aacTimecode = timecode;
						totalSamples = 0L;
					}

					long audioTimecode = 0L;
					if (first)
					{
						totalSamples = 0L;
						audioTimecode = 0L;
						timecode = 0L;
					}
					else
					{
						totalSamples += samplesPerFrame;
						audioTimecode = aacTimecode + sampleCountToMillis(totalSamples, samplingFrequency) - timecode;

						timecode += audioTimecode;
					}

					stream.setAudioTC(audioTimecode, first);

					// the 7-byte ADTS header is skipped
					byte[] audioHeader = new byte[2];
					audioHeader[0] = (byte) 175;
					audioHeader[1] = 1;
					stream.setAudioSize(audioHeader.length + frame.getSize() - 7);
					stream.startAudioPacket();
					stream.addAudioData(audioHeader, 0, audioHeader.length);

					stream.addAudioData(dataFrame, (int) (dataSize + 7), frame.getSize() - 7);

					first = false;
				}
			}
		}

		/**
		 * Unlike the AAC path, the format is tracked even while there is no stream. With batching,
		 * the per-frame delta is not written; PacketBuffer derives deltas from batch start times
		 * instead. Without batching, each frame becomes one packet of audioHeader, frame and
		 * dataHeader.
		 */
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] dataFrame, byte[] audioHeader, byte[] dataHeader)
		{
			synchronized (lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;

					notifyMP3EncodeInfo(mp3Frequency, channels, samplesPerFrame);
				}

				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;

					notifyMP3EncodeInfo(mp3Frequency, channels, samplesPerFrame);

					mp3Timecode = timecode;
					totalSamples = 0L;
				}

				IMediaStream stream = getStream();
				if (stream != null)
				{
					long audioTimecode = 0L;

					if (first)
					{
						totalSamples = 0L;
						timecode = 0L;
						audioTimecode = 0L;
					}
					else
					{
						totalSamples += samplesPerFrame;
						audioTimecode = mp3Timecode + sampleCountToMillis(totalSamples, frequency) - timecode;

						timecode += audioTimecode;
					}

					if (packetBufferSize > 1)
					{
						if (packetBuffer == null)
						{
							packetBuffer = new PacketBuffer(packetBufferSize);
						}

						// The mp3 fields already hold this frame's format while packetInfo still
						// holds the previous frame's, so a format change flushes the old batch
						// before this frame joins a new one.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
						{
							packetBuffer.flush(stream, audioHeader);
						}

						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(dataFrame.length + dataHeader.length);

						packetBuffer.add(dataFrame, 0, dataFrame.length);
						packetBuffer.add(dataHeader, 0, dataHeader.length);

						packetBuffer.inc();

						// Example with packetBufferSize 4 at 44100 Hz: frames at 0, 26, 52 and 78
						// ms form one batch starting at 0, and the next batch starts at 104, so
						// its flush writes a delta of 104.
						if (packetBuffer.frameCount >= packetBufferSize)
						{
							packetBuffer.flush(stream, audioHeader);
						}

						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						stream.setAudioTC(audioTimecode, first);
						stream.setAudioSize(dataFrame.length + audioHeader.length + dataHeader.length);
						stream.startAudioPacket();

						stream.addAudioData(audioHeader, 0, audioHeader.length);
						stream.addAudioData(dataFrame, 0, dataFrame.length);
						stream.addAudioData(dataHeader, 0, dataHeader.length);
					}
					first = false;
				}
			}
		}

		/**
		 * lock is taken only when a stream exists, and the trim runs under it so it cannot
		 * interleave with packet writes.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized (lock)
				{
					stream.trim();
				}
			}
		}
	}
}
