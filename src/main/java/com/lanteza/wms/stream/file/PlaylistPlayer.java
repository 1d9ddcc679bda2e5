/*
 * Streams a playlist of media nodes to one client stream by reading each node through an
 * IMediaReader and writing its packets to an OutputStream. The host calls play() repeatedly. Each
 * call either starts a node, writing a first buffer-sized burst, or writes the next slice, whose
 * size is paced by comparing wall-clock time with the timecodes already sent. seek(), pause(),
 * startPlay(), reset() and switchName() change only the shared PlaylistCursor and the
 * pending-switch slot, and the next play() call acts on them. Mutable playback state is guarded by
 * synchronizing on the stream object, and the requested buffer time by a separate lock. A
 * backward-linked chain of PlaylistTracker records, matched against the client write listener's
 * consumption reports, drives adaptive video and audio filtering and limits how many seeks may
 * pile up.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Instances are shared between the thread that calls play() and threads that seek, pause or shut
 * down. Those threads meet on the stream's monitor, and on the cursor's break-loop flag checked
 * after each lock is taken.
 */
public class PlaylistPlayer
{
	/**
	 * Values stored in the cursor's seek type, telling the next play() call whether it begins a
	 * fresh node, a seek or a resume after pause. They are also the switch labels in play().
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	private Playlist playlist = null;
	private IMediaReader reader = null;
	/**
	 * Holds all per-node playback position and notification flags. play() reads it, and the
	 * control methods set it under the stream lock.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index of the node now playing. stopPlayback advances it, and after the last node it is
	 * clamped back to size() - 1 while playlistEnded is set.
	 */
	private int playlistIndex = 0;
	/**
	 * Once true, stopPlayback does nothing and play() skips the paced-send path, until reset() or
	 * a new node start clears it.
	 */
	private boolean playlistEnded = false;
	/**
	 * Scratch buffer handed to StreamUtils.directOutput. It is sized to the chunk length by
	 * ensureBuffer before each direct write.
	 */
	private byte[] chunkBuffer = null;
	/**
	 * Reused packet header: slot 0 is the message type (8 or 18 here), slot 1 the payload length
	 * and slot 2 the low 32 bits of the timecode.
	 */
	private int[] headerBuffer = null;
	/**
	 * Guards bufferTime only, so setBufferTime can run without waiting for the stream lock held
	 * during a send.
	 */
	private Object bufferLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared by shutdown(). Every locked section of play(), seekInternal's callers and the open
	 * paths test it and bail out.
	 */
	private boolean active = true;
	/**
	 * When false, each paced call writes a fixed window of currentBufferLimit ms instead of
	 * following the wall clock. It is refreshed from the stream's player in startPlay().
	 */
	private boolean throttled = true;
	/**
	 * True after a start, seek or unpause notification has been sent. It means a matching stop
	 * notification is still owed. Each stop path reads and clears it, so the stop is sent at most
	 * once.
	 */
	private boolean sendStopPending = false;
	private boolean forceFastStart = false;
	/**
	 * Backlog thresholds in ms. A backlog beyond low, mid and high lowers the video filter step by
	 * step, and beyond max audio is also filtered.
	 */
	private int bufferLimitLow = 1000;
	private int bufferLimitMid = 2000;
	private int bufferLimitHigh = 3000;
	private int bufferLimitMax = 3000;
	/**
	 * Number of sends after a start or buffer change during which no filtering is applied, so the
	 * client's buffer can fill first.
	 */
	private int minSendSeqCount = 2;
	/**
	 * Buffer window defaults, copied into the current* fields at each node start. When the
	 * client's buffer time is zero or less, 1000/1000/500 is used instead.
	 */
	private int defaultBufferTime = 2000;
	private int defaultBufferLimit = 2000;
	private int defaultBufferMin = 1000;
	private int currentBufferTime = 0;
	private int currentBufferLimit = 0;
	private int currentBufferMin = 0;
	/**
	 * Upper cap, in timecode ms, on the write window, both for the initial fill and for each paced
	 * send.
	 */
	private int maxTimecode = 8000;
	/**
	 * Shared counter that gives each PlaylistTracker a strictly increasing id, so ids order the
	 * sends in time.
	 */
	private long trackerCounter = 0;
	/**
	 * Despite its name, this holds the tracker id of the most recent key tracker, created at a
	 * node start, and not a timecode. -1 means none.
	 */
	private long lastTrackerTC = -1;
	/**
	 * Newest tracker. Older ones are reached through previous, and the chain is cut once the
	 * client has consumed past them.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Last filter value applied. It is used only to log when the filter changes.
	 */
	private int videoFilterState = 7;
	@SuppressWarnings("unused")
	private long lastSendTime = 0;
	/**
	 * Limit on unconsumed key trackers. A seek or unpause is refused when it is exceeded. Zero or
	 * less disables the check.
	 */
	private int maxTrackers = 4;

	/**
	 * Holds at most one queued stream switch. A later switchName overwrites an earlier unconsumed
	 * one, and play() takes it with getAndSet(null) so each request is used once.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * Set once, on the first play() call, from isBurstCapable, and only when burstEnabled. It
	 * gates every burst marker write.
	 */
	private boolean burstCapable = false;
	private boolean burstEnabled = true;
	private boolean firstRun = true;

	/**
	 * Reads tuning values from the stream's properties, keeping each field's default when a
	 * property is absent. It also maps the seek-target settings onto cursor seek modes.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		this.headerBuffer = new int[5];
		this.bufferLock = new Object();

		// Starts at the first node with the cursor marked as the first stream. A play start is
		// then sent without the reset flag.
		synchronized (this.stream)
		{
			this.playlistIndex = 0;
			this.playlistEnded = false;
			this.cursor.setFirstStream(true);
		}

		// The logger is fetched only when debug output is on, so the debug lines below are skipped
		// entirely otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (this.stream != null)
		{
			// Each getProperty call passes the current field as its fallback, so an unset property
			// leaves the default from the field initializer.
			WMSProperties props = this.stream.getProperties();
			String seekTarget = props.getPropertyStr(Base64.copyValueOf("", 88 - 72), null);
			String videoSeekTarget = props.getPropertyStr(Base64.copyValueOf("", 602 / 125), null);
			this.forceFastStart = props.getPropertyBoolean(FileChunk.getChars(42 + 8, ""), this.forceFastStart);

			this.bufferLimitLow = props.getPropertyInt(Base64.copyValueOf("", 357 / 111), this.bufferLimitLow);
			this.bufferLimitMid = props.getPropertyInt(Base64.copyValueOf("", 21 * 51), this.bufferLimitMid);
			this.bufferLimitHigh = props.getPropertyInt(Base64.copyValueOf("", -53 - 6), this.bufferLimitHigh);
			// bufferLimitMax is seeded with the configured high limit before its own property is
			// read. When that property is unset it therefore follows bufferLimitHigh, not the
			// literal 3000.
			this.bufferLimitMax = this.bufferLimitHigh;
			this.bufferLimitMax = props.getPropertyInt(FileChunk.getChars(1311 / 190, ""), this.bufferLimitMax);

			this.minSendSeqCount = props.getPropertyInt(FileChunk.getChars(55 * 57, ""), this.minSendSeqCount);

			this.maxTrackers = props.getPropertyInt(Base64.copyValueOf("", 57 * 9), this.maxTrackers);

			this.defaultBufferTime = props.getPropertyInt(Base64.copyValueOf("", 21 * 35), this.defaultBufferTime);
			this.defaultBufferLimit = props.getPropertyInt(Base64.copyValueOf("", 61 * 13), this.defaultBufferLimit);
			this.defaultBufferMin = props.getPropertyInt(Base64.copyValueOf("", 34 + 114), this.defaultBufferMin);
			this.maxTimecode = props.getPropertyInt(FileChunk.getChars(391 / 100, ""), this.maxTimecode);

			this.burstEnabled = props.getPropertyBoolean(Base64.copyValueOf("", 840 / 144), this.burstEnabled);

			// Current buffer values start equal to the defaults. play() reloads them at every node
			// start.
			this.currentBufferTime = this.defaultBufferTime;
			this.currentBufferLimit = this.defaultBufferLimit;
			this.currentBufferMin = this.defaultBufferMin;

			if (logger != null)
			{
				logger.debug(Base64.copyValueOf("", 21 + 105) + forceFastStart);
				logger.debug(Base64.copyValueOf("", 63 + 34) + bufferLimitLow);
				logger.debug(FileChunk.getChars(876 / 143, "") + bufferLimitMid);
				logger.debug(Base64.copyValueOf("", 21 * 49) + bufferLimitHigh);
				logger.debug(FileChunk.getChars(63 - 30, "") + bufferLimitMax);
				logger.debug(FileChunk.getChars(784 / 177, "") + minSendSeqCount);
				logger.debug(FileChunk.getChars(7 * 25, "") + maxTrackers);
				logger.debug(FileChunk.getChars(1049 / 184, "") + defaultBufferTime);
				logger.debug(Base64.copyValueOf("", 400 / 130) + defaultBufferLimit);
				logger.debug(FileChunk.getChars(27 * 15, "") + defaultBufferMin);
				logger.debug(Base64.copyValueOf("", 431 / 106) + maxTimecode);
			}

			// The general seek setting picks a pair of seek target and video seek target: 1 with
			// 3, 3 with 2, or 4 with 1. Any unrecognized value is logged as an error and leaves
			// the cursor's existing targets unchanged. The value is trimmed and compared
			// case-insensitively.
			if (seekTarget != null)
			{
				if (seekTarget.trim().equalsIgnoreCase(FileChunk.getChars(1516 / 252, "")))
				{
					this.cursor.setSeekTarget(1);
					this.cursor.setSeekVideoTarget(3);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.copyValueOf("", -19 - -61)))
				{
					this.cursor.setSeekTarget(3);
					this.cursor.setSeekVideoTarget(2);
				}
				else if (seekTarget.trim().equalsIgnoreCase(Base64.copyValueOf("", 623 / 105)))
				{
					this.cursor.setSeekTarget(4);
					this.cursor.setSeekVideoTarget(1);
				}
				else
				{
					// The unrecognized value is logged at error level whether or not debug output
					// is on.
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.copyValueOf("", 85 + 103) + seekTarget);
				}
				if (logger != null)
					logger.debug(FileChunk.getChars(-16 - 19, "") + seekTarget);
			}

			// Processed after the general seek setting, so an explicit video target overrides the
			// one that setting chose. This value is compared case-insensitively but without
			// trimming.
			if (videoSeekTarget != null)
			{
				if (videoSeekTarget.equalsIgnoreCase(Base64.copyValueOf("", 117 + 68)))
				{
					this.cursor.setSeekVideoTarget(3);
				}
				else if (videoSeekTarget.equalsIgnoreCase(FileChunk.getChars(61 * 55, "")))
				{
					this.cursor.setSeekVideoTarget(1);
				}
				else if (videoSeekTarget.equalsIgnoreCase(FileChunk.getChars(-31 - 23, "")))
				{
					this.cursor.setSeekVideoTarget(2);
				}
				else
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.copyValueOf("", -59 - 62) + videoSeekTarget);
				}
				if (logger != null)
					logger.debug(FileChunk.getChars(5 * 47, "") + videoSeekTarget);
			}
		}
	}

	/**
	 * Probes the client with an empty parameter array. A non-negative result counts as
	 * burst-capable. A stream with no client is never burst-capable.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int[] camParams = new int[] {};
			int result = client.testFlashVersion(camParams);
			return result >= 0;
		}

		return false;
	}

	/**
	 * Writes the stream's burst-start bytes only when the client proved burst-capable. Write
	 * errors are swallowed, so a failed marker never interrupts the packet send that follows.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream stream)
	{
		if (this.burstCapable)
		{
			byte[] data = stream.getBurstStartStop(true);
			try
			{
				outputStream.write(data);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Counterpart of sendBurstStart, writing the burst-stop bytes. play() calls it only after a
	 * start marker was written in the same call.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream stream)
	{
		if (this.burstCapable)
		{
			byte[] data = stream.getBurstStartStop(false);
			try
			{
				outputStream.write(data);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Only queues the request. The next play() call opens a reader for the new name and extension
	 * and decides whether and where to switch.
	 */
	public void switchName(String streamName, String queryStr, String streamExt, String mediaPath, double playStart, double playLen, int playReset)
	{
		this.pendingSwitch.set(new PlaylistSwitch(streamName, queryStr, streamExt, mediaPath, playStart, playLen, playReset));
	}

	/**
	 * Publishes the node as a global log value, so the log call made right after it can attach
	 * node details. Callers clear it straight after logging.
	 */
	private final void setLoggedNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 114 - 23), node);
	}

	/**
	 * Returns the node published by setLoggedNode. When none is set, it falls back to the node at
	 * the current playlist index.
	 */
	private final PlaylistNode getLoggedNode()
	{
		PlaylistNode node = null;

		node = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(63 * 59, ""));
		if (node == null)
			node = this.playlist.get(this.playlistIndex);

		return node;
	}

	private final void clearLoggedNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", -7 - 33));
	}

	/**
	 * Grows the chunk buffer only when it is missing or too short, and never shrinks it. For
	 * example, with a 4096-byte buffer a request for 128 keeps it, and a request for 8192 replaces
	 * it.
	 */
	private final void ensureBuffer(int len)
	{
		boolean computeBuffer = false;

		if (this.chunkBuffer == null)
			computeBuffer = true;
		else if (this.chunkBuffer.length < len)
			computeBuffer = true;

		if (computeBuffer)
			this.chunkBuffer = new byte[len];
	}

	/**
	 * Interrupts any send in progress and marks the player inactive, so later play() calls return
	 * 0 at once. It also closes and drops the reader.
	 */
	public void shutdown()
	{
		synchronized (this.stream)
		{
			cursor.setInterruptPlay();
			active = false;
			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
	}

	/**
	 * With forward true, it rewinds to the first node, drops the reader and tracker chain, and
	 * flags the cursor so the next start sends a play-reset notice. With forward false it only
	 * clears the ended flag, so playback resumes from the current node.
	 */
	public void reset(boolean forward)
	{
		synchronized (this.stream)
		{
			if (forward)
			{
				this.playlistIndex = 0;
				if (this.reader != null)
					this.reader.close();
				this.reader = null;
				cursor.setFirstStream(true);
				cursor.setPlaylistReset(true);
				cursor.setLastTC(0);
				this.lastTrackerTC = -1;
				this.trackerHead = null;
				this.videoFilterState = 7;
			}
			this.playlistEnded = false;
		}
	}

	/**
	 * Flags the cursor so the next play() call runs the node-start path followed by an initial
	 * buffer fill.
	 */
	public void playStart()
	{
		synchronized (this.stream)
		{
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
		}
	}

	/**
	 * Sends an AMF data message built through ResponseFunction with the stream's response object.
	 * It then sends each metadata buffer from the reader as a type-18 packet stamped with the
	 * given timecode. Returns the bytes written, or 0 when there is no reader or no metadata.
	 */
	public int sendMetadata(OutputStream outputStream, long[] numBytes, AMFObj reqAMFObj, long timecode)
	{
		int sent = 0;
		if (this.reader == null)
			return 0;
		List<ByteBuffer> metadata = this.reader.getMetadata();
		if (metadata != null)
		{
			// The chunk size was set from the client at the top of play(), so the scratch buffer
			// is matched to it before any direct write.
			int chunkLen = this.cursor.getWriteControl().getChunkSize();
			ensureBuffer(chunkLen);

			IClient client = null;
			ResponseFunction responseFunction = null;
			client = this.stream.getClient();
			AMFObj respAMFObj = this.stream.getRespAMFDataObj();
			// The first message goes through ResponseFunction, while the raw metadata buffers
			// below go straight to StreamUtils.directOutput.
			responseFunction = new ResponseFunction(client, respAMFObj);
			responseFunction.createSeekMessage(Base64.copyValueOf("", 13 * 63));
			responseFunction.setSrc(this.stream.getSrc());
			responseFunction.setType(18);
			responseFunction.setTimecode(timecode);

			AMFDataObj cc = new AMFDataObj();
			cc.put(Base64.copyValueOf("", 50 - -31), new AMFDataItem(Base64.copyValueOf("", 15 * 21)));
			responseFunction.addBody(cc);

			sent = sent + responseFunction.write(outputStream, true, chunkLen);

			// Each buffer's whole backing array is sent as one packet, with its length in header
			// slot 1.
			Iterator<ByteBuffer> i = metadata.iterator();
			while (i.hasNext())
			{
				ByteBuffer b = i.next();
				byte[] data = b.array();
				headerBuffer[0] = 18;
				headerBuffer[1] = data.length;
				// Only the low 32 bits of the timecode fit the header slot. For example,
				// 0x1_0000_0010 is sent as 0x10.
				headerBuffer[2] = (int) (timecode & 0xFFFFFFFFL);
				int tot = StreamUtils.directOutput(data, headerBuffer, true, this.stream.getSrc(), outputStream, reqAMFObj, chunkBuffer, chunkLen);
				sent = sent + tot;
				// Slot 4 of the caller's counters accumulates metadata bytes and slot 5 the number
				// of metadata packets.
				numBytes[4] = numBytes[4] + tot;
				numBytes[5] = numBytes[5] + 1;
			}
		}
		return sent;
	}

	/**
	 * Ends the current node and moves on to the next one, or finishes the playlist after the last
	 * node.
	 */
	private final int sendNodeStop(OutputStream outputStream, PlaylistNode node)
	{
		return stopPlayback(outputStream, node, true);
	}

	/**
	 * Sends the end-of-node notifications and updates index and cursor state. It does nothing once
	 * playlistEnded is set, so repeated calls after the end send no duplicate stops.
	 */
	private final int stopPlayback(OutputStream outputStream, PlaylistNode node, boolean nextNode)
	{
		int sent = 0;
		String streamName;
		streamName = node.getName();
		// Stop log events and stop notifications are emitted only while the playlist is still
		// live.
		if (this.playlistEnded == false)
		{
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (nextNode)
			{
				// The stop log event fires at most once per start, because the stream's flag is
				// cleared right after it is logged.
				if (this.stream.isSendPlayStopLogEvent())
				{
					this.setLoggedNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, FileChunk.getChars(61 * 51, ""), "", 200, streamName);
					this.clearLoggedNode();
					this.stream.notifyActionStop();
					this.stream.setSendPlayStopLogEvent(false);
				}

				int chunkLen = this.cursor.getWriteControl().getChunkSize();
				ensureBuffer(chunkLen);
				// Advancing first lets the size check tell whether the node just finished was the
				// last one.
				this.playlistIndex++;
				if (this.playlistIndex >= this.playlist.size())
				{
					// Converts the node-relative last timecode to a playlist-wide one. For
					// example, lastTC 5000 with a start offset of 12000 gives 17000.
					long absEndTC = cursor.getLastTC() + cursor.getStartTCOffset();

					boolean sendPNS = sendStopPending;
					sendStopPending = false;

					if (logger != null)
						logger.debug(Base64.copyValueOf("", -23 - -47) + cursor.getLastTC() + Base64.copyValueOf("", 3 * 55) + absEndTC);
					// An empty type-8 (audio) packet stamped at the end timecode marks where the
					// stream stops, before any status message is sent.
					headerBuffer[0] = 8;
					headerBuffer[1] = 0;
					headerBuffer[2] = (int) (absEndTC & 0xFFFFFFFFL); // keep the low 32 bits
					sent = sent + StreamUtils.directOutput((byte[]) null, headerBuffer, true, this.stream.getSrc(), outputStream, this.stream.getRespAMFAudioObj(), chunkBuffer, chunkLen);

					// The final status (code 2) and play-stop notices are sent only when a start
					// notification is still owed. This keeps them paired with the earlier start.
					if (sendPNS)
					{
						sent = sent + this.stream.sendPlayStatus(outputStream, absEndTC, 2, 0, 0);
						if (logger != null)
							logger.debug(FileChunk.getChars(221 / 59, "") + cursor.getLastTC() + Base64.copyValueOf("", 3 * 5) + absEndTC);
						sent = sent + this.stream.sendPlayStop(outputStream, absEndTC, streamName);
					}

					// The index is clamped to the last node so later calls to get(playlistIndex)
					// still find a node.
					this.playlistIndex = this.playlist.size() - 1;
					this.playlistEnded = true;
				}
				else
				{
					long absEndTC = cursor.getLastTC() + cursor.getStartTCOffset();

					sendStopPending = false;
					if (logger != null)
						logger.debug(Base64.copyValueOf("", -10 - -7) + cursor.getLastTC() + FileChunk.getChars(46 - 37, "") + absEndTC);
					headerBuffer[0] = 8;
					headerBuffer[1] = 0;
					headerBuffer[2] = (int) (absEndTC & 0xFFFFFFFFL); // keep the low 32 bits
					sent = sent + StreamUtils.directOutput((byte[]) null, headerBuffer, true, this.stream.getSrc(), outputStream, this.stream.getRespAMFAudioObj(), chunkBuffer, chunkLen);
					// Status code 1 marks a transition to another node rather than the end. The
					// reader is then dropped, so the next play() opens the next node's file.
					sent = sent + this.stream.sendPlayStatus(outputStream, absEndTC, 1, 0, 0);

					if (this.reader != null)
						this.reader.close();
					this.reader = null;

					// Primes the cursor so the next play() starts the new node and re-sends
					// absolute audio, video and data timecodes.
					cursor.reset();
					cursor.setStartPlaying(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				// When not advancing, it only sends the owed play-stop and resets the cursor,
				// leaving the index untouched.
				long absEndTC = cursor.getLastTC() + cursor.getStartTCOffset();

				boolean sendPNS = this.sendStopPending;
				this.sendStopPending = false;

				if (sendPNS)
				{
					if (logger != null)
						logger.debug(FileChunk.getChars(593 / 180, "") + cursor.getLastTC() + FileChunk.getChars(19 * 13, "") + absEndTC);
					sent = sent + this.stream.sendPlayStop(outputStream, absEndTC, streamName);
				}

				cursor.reset();
			}
		}
		return sent;
	}

	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}

	/**
	 * Looks up a reader for the node's file extension and initializes it with the application's
	 * storage path. It opens the file only when autoOpen is set. Returns null when no reader is
	 * registered for the extension.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean autoOpen)
	{
		IMediaReader newReader = null;
		String streamExt;

		// The factory lookup uses the lower-cased extension, while init receives the extension
		// exactly as stored on the node.
		streamExt = node.getStreamExt().toLowerCase();
		newReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), streamExt);

		if (newReader != null)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			String storagePath = appInstance.getStreamStoragePath();
			newReader.init(appInstance, this.stream, node.getStreamExt(), storagePath, node.getName());
			// openReader passes false, so the caller opens the file itself and can report a
			// failure to open. computeNodeDuration passes true because it needs an open reader
			// straight away.
			if (autoOpen == true)
				newReader.open(storagePath, node.getName());
		}

		return newReader;
	}

	/**
	 * Works out the node's start and stop timecodes once and caches them on the node. Later calls
	 * reuse them while they are marked valid. Each probe uses a temporary reader that is closed
	 * afterwards, so the playing reader's position is untouched.
	 */
	private final long computeNodeDuration(PlaylistNode node)
	{
		long totalDur = 0;

		IMediaReader tmpReader = null;

		// The start timecode is 0 unless a positive play start is set. In that case it is wherever
		// a mode-1 seek to the rounded start lands, or the rounded start itself if the seek
		// returns null.
		if (!node.isStartTCValid())
		{
			long playStart = 0;
			if (node.getPlayStart() > 0)
			{
				playStart = Math.round(node.getPlayStart());

				if (tmpReader == null)
					tmpReader = createReader(node, true);
				// A play start of 2000.4 is rounded to 2000 before seeking. The landing point from
				// the seek is what gets cached.
				PlaylistSeekResult seekRes = tmpReader.seek(playStart, 1);
				if (seekRes != null)
					playStart = seekRes.getResultTimecode();
				if (tmpReader != null)
					tmpReader.close();
				tmpReader = null;
			}
			node.setStartTC(playStart);
		}

		// The stop timecode is either the rounded start plus length, snapped by a mode-4 seek, or,
		// when no positive length is set, the reader's full duration.
		if (!node.isStopTCValid())
		{
			long stopTC = 0;
			if (node.getPlayLen() > 0)
			{
				long playStart = 0;
				if (node.getPlayStart() > 0)
					playStart = Math.round(node.getPlayStart());

				// For example, a start of 2000 and a length of 5000 ask for 7000. If the seek
				// lands at 6960, that becomes the stop timecode.
				long playLen = Math.round(node.getPlayLen());
				stopTC = playStart + playLen;

				if (tmpReader == null)
					tmpReader = createReader(node, true);
				PlaylistSeekResult seekRes = tmpReader.seek(stopTC, 4);
				if (seekRes != null)
					stopTC = seekRes.getResultTimecode();
				if (tmpReader != null)
					tmpReader.close();
				tmpReader = null;
			}
			else
			{
				IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
				appInstance.getStreamStoragePath();
				if (tmpReader == null)
					tmpReader = createReader(node, true);
				// The file's full duration is used when the node plays to its natural end.
				stopTC = tmpReader.getDuration();
				if (tmpReader != null)
					tmpReader.close();
				tmpReader = null;
			}

			node.setStopTC(stopTC);
		}

		// Duration is stop minus start, clamped to 0. For example, 6960 - 2000 = 4960, while a
		// stop before the start gives 0 instead of a negative span.
		totalDur = node.getStopTC() - node.getStartTC();
		if (totalDur < 0)
			totalDur = 0;

		return totalDur;
	}

	/**
	 * Returns the value to add to a node-relative timecode to get a playlist-wide one: the
	 * durations of all earlier nodes minus this node's own start timecode. Durations come from
	 * computeNodeDuration, so this can open the earlier nodes' files.
	 */
	public long getNodeOffset(Playlist playlist, int idx)
	{
		long playbackOffset = 0;
		for (int i = 0; i < idx; i++)
		{
			PlaylistNode node2 = this.playlist.get(i);
			playbackOffset += computeNodeDuration(node2);
		}
		PlaylistNode node = this.playlist.get(idx);
		// For example, earlier durations of 10000 and 5000 with this node starting at 3000 give
		// 12000. The node's timecode 3000 then maps to 15000, right after the earlier nodes.
		playbackOffset = playbackOffset - node.getStartTC();
		return playbackOffset;
	}

	/**
	 * Records one play() send: its bytes, first and last timecodes, and the buffer time in effect.
	 * It links to the previous record. It is attached to the client's pending write tracker, so
	 * the write listener can later report which send the client has consumed.
	 */
	class PlaylistTracker
	{
		long bytesSent = 0;
		long firstTC = -1;
		long lastTC = -1;
		long trackerId = 0;
		boolean keyTracker = false;
		int sendBufferTime = 0;
		PlaylistTracker previous = null;
		public PlaylistTracker()
		{
			// Ids come from the outer player's counter, so later trackers always have larger ids.
			// The chain walks rely on this when comparing ids.
			this.trackerId = ++trackerCounter;
		}
	}

	/**
	 * Creates a tracker only when none exists yet. This lets play() make a key tracker at node
	 * start and reuse that same object when it records the send at the end.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean keyTracker)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.keyTracker = keyTracker;
		}
		return tracker;
	}

	/**
	 * Counts key trackers the client has not yet consumed. It reads the id of the tracker the
	 * write listener last reported, then walks backward from the one before the head, stopping at
	 * the first id below it. For example, with ids 10 (head), 9 key, 8, 7 key, 6 and a consumed id
	 * of 7, the count is 2.
	 */
	private final int countKeyTrackers(IMediaStream stream)
	{
		int ksTrackers = 0;

		try
		{
			long readTrackerId = -1;
			if (stream != null)
			{
				// The key includes the stream source, so trackers from several streams on one
				// client stay apart.
				String trackerKey = FileChunk.getChars(61 * 37, "") + stream.getSrc();
				Client client = (Client) stream.getClient();
				if (client != null)
				{
					ClientWriteListener clientWriteListener = client.getWriteListener();
					if (clientWriteListener != null)
					{
						ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();
						if (lastTracker != null)
						{
							PlaylistTracker readTracker = (PlaylistTracker) lastTracker.getInfo(trackerKey);
							if (readTracker != null)
								readTrackerId = readTracker.trackerId;
						}
					}
				}
			}

			// The head itself, the most recent send, is skipped.
			PlaylistTracker tracker = trackerHead;
			if (tracker != null)
				tracker = tracker.previous;
			while (tracker != null)
			{
				// With no consumption report readTrackerId stays -1, so every tracker is walked.
				if (tracker.trackerId < readTrackerId)
					break;
				if (tracker.keyTracker)
					ksTrackers++;
				tracker = tracker.previous;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.copyValueOf("", 40 + 3) + e.toString());
		}

		return ksTrackers;
	}

	/**
	 * Performs one step of playback and returns the bytes written. A node start runs
	 * notifications, a seek and a buffer fill. Otherwise the next paced slice is sent with
	 * filtering chosen from the tracker chain. Each call that writes something appends a tracker
	 * to the chain. The call is bracketed by enterReader/leaveReader on the cursor.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioAMFObj, AMFObj videoAMFObj, AMFObj dataAMFObj, long[] numBytes)
	{
		int sent = 0;
		boolean fillBuffer = false;
		FastPlaySettings fastPlaySettings;
		ClientWriteListener clientWriteListener;
		int chunkLen = 0;
		PlaylistWriteControl writeControl;
		PlaylistReaderWriteResults results = null;
		long startTC = 0;
		boolean playToEnd = false;
		PlaylistNode node;
		WMSLogger logger = null;
		PlaylistTracker newTracker = null;
		int dbgVideoFilter = -1;
		long dbgDelayTC = -1;
		long dbgDelayed = -1;
		long dbgActiveSeq = -1;

		// Returns before enterReader, so these early exits need no matching leaveReader.
		if (playlist == null)
			return 0;
		if (playlist.size() <= 0)
			return 0;

		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		// After enterReader succeeds, every later exit must leave through the labeled block, so
		// leaveReader is always reached.
		synchronized (this.stream)
		{
			if (this.cursor.isBreakLoop() || !active)
				return 0;
			this.cursor.enterReader();
		}
		
		// The chunk size is refreshed from the client on every call, so a changed client chunk
		// size takes effect on the next send.
		Client client = (Client) stream.getClient();
		this.cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		int fastPlay = 0;
		clientWriteListener = client.getWriteListener();
		String trackerKey = FileChunk.getChars(-44 + 90, "") + stream.getSrc();

		// With an empty slot at the current index there is nothing to play, and only leaveReader
		// runs.
		node = this.playlist.get(this.playlistIndex);

		// every exit from here on still leaves the reader below
		playBlock:
		{
			if (node == null)
				break playBlock;

			// The reader is created lazily and kept across calls. Only a node change, a switch,
			// reset, seek or shutdown replaces it.
			if (this.reader == null)
				this.reader = openReader(node);
			if (this.reader == null)
				break playBlock;

			// Opening happens under the stream lock, so a concurrent seek or shutdown cannot
			// change the reader mid-open.
			if (!this.reader.isOpen())
			{
				synchronized (this.stream)
				{
					if (this.cursor.isBreakLoop() || !active)
						break playBlock;
					this.cursor.reset();
					IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
					String streamStoragePath = appInstance.getStreamStoragePath();
					try
					{
						this.reader.open(streamStoragePath, node.getName());
						this.cursor.setStartPlaying(true);

						if (this.reader.isOpen() == false)
						{
							// The not-found notice is sent once per node. Retries of the same node
							// do not repeat it.
							if (node.isSentStreamNotFound() == false)
							{
								sent = sent + this.stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.getChars(115 - 83, "") + streamStoragePath + "" + node.getName() + FileChunk.getChars(15 * 17, "") + e.toString());
						e.printStackTrace();
					}
					// An unopenable node is stopped at once. This advances to the next node rather
					// than retrying the same file.
					if (this.reader.isOpen() == false)
					{
						sent = sent + this.sendNodeStop(outputStream, node);
						break playBlock;
					}
				}
			}

			// Write limits and filters are reset each call. The branches below set only what that
			// call needs.
			writeControl = this.cursor.getWriteControl();
			writeControl.reset();

			results = this.cursor.getWriteResults();

			fastPlaySettings = this.stream.getFastPlaySettings();

			if (fastPlaySettings != null)
				fastPlay = 1;

			// A reset value above 1 is passed to the reader as a true flag on every packet write.
			boolean playReset = false;
			if (node.getPlayReset() > 1)
				playReset = true;

			boolean isRTP = (this.stream.getClient().getProtocol() == 1);

			// Burst capability is probed on the first call only, because it needs the client the
			// stream is attached to.
			if (firstRun)
			{
				if (this.burstEnabled)
					this.burstCapable = isBurstCapable(this.stream);
				firstRun = false;
			}

			// getAndSet consumes the request, so a switch is attempted once, whether or not it
			// succeeds.
			PlaylistSwitch playlistSwitch = pendingSwitch.getAndSet(null);
			if (playlistSwitch != null)
			{
				IMediaReader newReader = null;
				
				PlaylistNode switchNode = new PlaylistNode();
				switchNode.setName(playlistSwitch.streamName);
				switchNode.setStreamExt(playlistSwitch.streamExt);

				newReader = createReader(switchNode, true);
				if (newReader != null)
				{
					long lastAudioTC = cursor.getLastTC();
					long lastVideoTC = cursor.getLastVideoTC();

					boolean playNewStream = false;
					
					// When no audio timecode has been sent yet, the new reader simply replaces the
					// old one, and the node takes the new name, with no splice.
					if (lastAudioTC <= 0)
					{
						node.setName(playlistSwitch.streamName);
						node.setStreamExt(playlistSwitch.streamExt);
						
						if (this.reader != null)
						{
							this.reader.close();
						}
						this.reader = newReader;
						newReader = null;
					}
					else
					{
						// A switch after media has flowed happens only when video has been sent.
						// If only audio has gone out there is no key frame to line up on, and the
						// request is dropped.
						boolean noTracks = lastAudioTC > 0 && lastVideoTC <= 0;
						playNewStream = !noTracks;
					}
					
					if (playNewStream)
					{
						if (logger != null)
							logger.debug(Base64.copyValueOf("", 33 - -1) + lastVideoTC);
						// The new reader seeks to the last sent video timecode in mode 2. The old
						// reader then writes up to the resulting key-frame timecode, so the splice
						// falls on a new-stream key frame.
						PlaylistSeekResult seekRes = newReader.seek(lastVideoTC, 2);
						if (seekRes != null)
						{
							IMediaReaderStreamPosition videoStreamPos = seekRes.getVideoStreamPos();
							if (videoStreamPos != null)
							{
								long gkfTimecode = seekRes.getResultVideoTimecode();

								if (logger != null)
									logger.debug(FileChunk.getChars(-43 - 43, "") + lastVideoTC + "" + gkfTimecode);

								// For example, with last video at 8200 and the new stream's key
								// frame at 9000, the old stream is written through 9000 before
								// switching.
								writeControl.setMaxTC(gkfTimecode);
								sent = sent + this.reader.writePackets(stream, outputStream, audioAMFObj, videoAMFObj, dataAMFObj, this.cursor, writeControl, results, numBytes, fastPlaySettings, playReset);
								cursor.incSendSeqCount();

								if (writeControl.getVideoFilter() != 7)
									cursor.setWaitForKeyFrame(true);

								if (this.cursor.isDelayedFillBuffer())
									this.cursor.setDelayedFillBuffer(false);

								if (logger != null)
									logger.debug(Base64.copyValueOf("", 56 + 82));
								node.setName(playlistSwitch.streamName);
								node.setStreamExt(playlistSwitch.streamExt);
								if (this.reader != null)
									this.reader.close();
								this.reader = newReader;
								newReader = null;
								// The new reader continues from the key-frame position found by
								// the seek. Sample descriptions are reset so codec info for the
								// new stream is sent again.
								this.reader.setStreamPosition(videoStreamPos);

								this.stream.sendVODPlaySwitch(outputStream, playlistSwitch.streamName, gkfTimecode);
								cursor.resetSampleDesc();
							}
						}
					}
				}
				// Closes the probe reader whenever it was not adopted: after a failed seek, a
				// missing key frame position, or the audio-only case.
				if (newReader != null)
					newReader.close();
			}

			// A video stream position that gets a generated key frame during the fill. It lets
			// playback start on a non-key-frame timecode.
			IMediaReaderStreamPosition skipVideoPos = null;

			// Start path: runs for a fresh play, a seek or an unpause, as chosen by the cursor's
			// seek type.
			if (this.cursor.isStartPlaying())
			{
				synchronized (this.stream)
				{
					if (this.cursor.isBreakLoop() || !active)
						break playBlock;
					this.cursor.setFastPlaySettings(fastPlaySettings);

					// The play-reset notice is sent once, on the first start after reset(true).
					if (this.cursor.isPlaylistReset())
					{
						sent = sent + this.stream.sendPlayReset(outputStream, node.getName());
						this.cursor.setPlaylistReset(false);
					}

					long playStart = 0;
					long playDur = -1;

					int seekType = cursor.getSeekType();

					switch (seekType)
					{
						// Fresh start of a node: seek to its play start, work out its end and
						// offset, close off the previous node, and announce the new one.
						case SEEKTYPE_NONE:
							// A seek is made when a positive play start is set, and also when the
							// node's duration is 0.
							if (node.getPlayStart() > 0 || node.getDuration() == 0)
							{
								playStart = Math.round(node.getPlayStart());

								long seekStartTime = System.currentTimeMillis();
								PlaylistSeekResult seekRes = this.reader.seek(playStart, 1);
								long seekEndTime = System.currentTimeMillis();

								// If the seek finds nothing, playback restarts from the file's
								// beginning at timecode 0.
								if (seekRes == null)
								{
									playStart = 0;
									this.reader.rewind();
								}
								else
								{
									switch (cursor.getSeekTarget())
									{
										// Target 1 starts exactly on a video key frame when the
										// seek found one, and otherwise at the general landing
										// point.
										case 1:
											IMediaReaderStreamPosition seekVideoStreamPos = seekRes.getVideoStreamPos();
											if (seekVideoStreamPos == null || !seekVideoStreamPos.isValid())
											{
												playStart = seekRes.getResultTimecode();
												this.reader.setStreamPosition(seekRes.getStreamPos());
											}
											else
											{
												playStart = seekRes.getResultVideoTimecode();									
												this.reader.setStreamPosition(seekRes.getVideoStreamPos());
											}
											skipVideoPos = null;
											// The key-frame position is kept for a generated key
											// frame only when the node has no play length.
											if (node.getPlayLen() == 0)
												skipVideoPos = seekVideoStreamPos;
											break;
										// Targets 3 and 4 start at the general landing point. The
										// video position is kept, so the fill can emit a generated
										// key frame there.
										case 3:
											playStart = seekRes.getResultTimecode();
											skipVideoPos = seekRes.getVideoStreamPos();
											this.reader.setStreamPosition(seekRes.getStreamPos());
											break;
										case 4:
											playStart = seekRes.getResultTimecode();
											skipVideoPos = seekRes.getVideoStreamPos();
											this.reader.setStreamPosition(seekRes.getStreamPos());
											break;
									}
								}

								if (logger != null)
									logger.debug(FileChunk.getChars(46 + 34, "") + (seekEndTime - seekStartTime) + Base64.copyValueOf("", 23 + 81) + playStart);

								this.cursor.setSeekReqLocation(playStart);
								this.cursor.setSeekResLocation(playStart);
							}

							// Keeps the playlist-wide start from going negative. For example, with
							// an offset of -3000 a start of 2000 becomes 3000, and the absolute
							// start is 0.
							if (playStart + this.cursor.getStartTCOffset() < 0)
								playStart = -this.cursor.getStartTCOffset();

							this.cursor.setFillBuffer(true);
							node.setStartTC(playStart);
							this.cursor.setEndTC(-1);

							// The end timecode is the play start plus length, snapped by a mode-4
							// seek on the playing reader. Without a positive length, endTC stays
							// -1, meaning no limit.
							if (node.getPlayLen() > 0)
							{
								long stopTC = 0;
								if (node.getPlayStart() > 0)
									stopTC = Math.round(node.getPlayStart());
								stopTC = stopTC + Math.round(node.getPlayLen());

								PlaylistSeekResult seekRes = this.reader.seek(stopTC, 4);
								if (seekRes != null)
									stopTC = seekRes.getResultTimecode();
								cursor.setEndTC(stopTC);
								node.setStopTC(stopTC);
							}
							else if (node.getPlayLen() == 0)
								playToEnd = true;

							cursor.setSendAbsVideoTC(true);
							cursor.setSendAbsBroadcastTC(true);

							cursor.setSendAbsAudioTC(true);

							// The node offset is recomputed here, so timecodes sent for this node
							// continue from the earlier nodes' total.
							cursor.setStartTCOffset(this.getNodeOffset(this.playlist, this.playlistIndex));

							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(playStart);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}

							// The previous node's stop notice and log event are sent only now,
							// just before the new start. The ending and the beginning then reach
							// the client in order.
							if (this.sendStopPending)
							{
								PlaylistNode oldNode = this.cursor.getNode();
								if (oldNode != null)
								{
									sent = sent + this.stream.sendPlayStop(outputStream, -1, oldNode.getName());
									this.setLoggedNode(oldNode);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 542 / 143), "", 200, oldNode.getName());
									this.clearLoggedNode();
									stream.notifyActionStop();
								}
								this.sendStopPending = false;
							}

							startTC = playStart + this.cursor.getStartTCOffset();
							// The reset flag is sent for every node after the first.
							sent = sent + this.stream.sendPlayStart(outputStream, node.getName(), cursor.isFirstStream() ? false : true, startTC, this.cursor.getSeekTypes());
							sendStopPending = true;
							break;

						// Resume after seekInternal: the landing point and key-frame position it
						// stored are reused, and a seek notice is sent instead of a start.
						case SEEKTYPE_SEEK:	
							playStart = this.cursor.getSeekResLocation();

							skipVideoPos = this.cursor.getSeekVideoStreamPos();
							
							if (playStart < 0)
								playStart = 0;

							if (playStart + this.cursor.getStartTCOffset() < 0)
								playStart = -this.cursor.getStartTCOffset();

							startTC = playStart + this.cursor.getStartTCOffset();

							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(playStart);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}

							sent = sent + this.stream.sendPlaySeek(outputStream, this.cursor.getSeekReqLocation(), startTC, node.getName(), this.cursor.getSeekTypes());
							sendStopPending = true;
							break;

						// Same as a seek, except the client receives an unpause notice.
						case SEEKTYPE_UNPAUSE:
							playStart = this.cursor.getSeekResLocation();
							skipVideoPos = this.cursor.getSeekVideoStreamPos();
							
							if (playStart < 0)
								playStart = 0;

							if (playStart + this.cursor.getStartTCOffset() < 0)
								playStart = -this.cursor.getStartTCOffset();

							startTC = playStart + this.cursor.getStartTCOffset();

							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(playStart);
								fastPlaySettings.setStartTCOffset(cursor.getStartTCOffset());
							}

							sent = sent + this.stream.sendUnpauseNotify(outputStream, startTC, node.getName(), this.cursor.getSeekTypes());
							sendStopPending = true;
							break;
					}

					// The play action and log entry fire only for fresh plays, that is when no
					// seek types were queued or one of them was a plain start. A pure seek or
					// unpause does not log a new play.
					List<Integer> seekTypes = this.cursor.getSeekTypes();
					if (seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
					{
						stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
						stream.setSendPlayStopLogEvent(true);

						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(15 * 11, ""), new Long(playStart));
						this.setLoggedNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 23 - -49), "", 200, node.getName());
						this.clearLoggedNode();
					}

					// Returns here when the client disconnected during the notifications, before
					// any media is read.
					if (!client.isConnected())
						break playBlock;

					this.currentBufferTime = this.defaultBufferTime;
					this.currentBufferLimit = this.defaultBufferLimit;
					this.currentBufferMin = this.defaultBufferMin;
					// A client buffer time of zero or less switches to a smaller fixed window of
					// 1000 ms with a 500 ms floor.
					if (this.getBufferTime() <= 0)
					{
						this.currentBufferTime = 1000;
						this.currentBufferLimit = 1000;
						this.currentBufferMin = 500;
						WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.copyValueOf("", 68 + 19));
					}

					cursor.setLastAudioWasZero(false);
					cursor.resetPacketCounts();

					this.cursor.setNode(node);
					this.cursor.setLastAudioTC(playStart);
					this.cursor.setLastVideoTC(playStart);
					this.cursor.setLastBroadcastTC(playStart);
					this.cursor.setLastVideoFastTC(playStart);
					this.cursor.setLastTC(playStart);
					this.cursor.setStartTC(playStart);
					this.cursor.setFirstStream(false);
					this.cursor.setSeekType(SEEKTYPE_NONE);
					this.cursor.clearSeekTypes();
					this.cursor.setDelayedFillBuffer(false);
					this.cursor.setWaitForKeyFrame(false);
					this.cursor.setForceVideoTC(-1);
					this.cursor.setLastSendBufferTime(0);
					this.cursor.setSendSeqCount(0);
					this.cursor.setAudioSampleDesc(-1);
					this.cursor.setVideoSampleDesc(-1);
					this.cursor.setLastAudioCodecConfig(null);
					this.cursor.setLastVideoCodecConfig(null);
					this.playlistEnded = false;

					// The start of a node gets a key tracker. Its id is remembered, so later
					// tracker analysis can tell whether the client has reached this start.
					newTracker = this.getOrCreateTracker(newTracker, true);
					lastTrackerTC = newTracker.trackerId;

					this.reader.startPlayback();

					// Sends an empty audio packet carrying the absolute start timecode once per
					// start, unless in fast play or the client does not want audio.
					if (cursor.isSendAbsAudioTC())
					{
						if (fastPlay == 0 && this.stream.isReceiveAudio())
						{
							chunkLen = this.cursor.getWriteControl().getChunkSize();
							this.ensureBuffer(chunkLen);

							headerBuffer[0] = 8;
							headerBuffer[1] = 0;
							headerBuffer[2] = (int) (playStart & 0xFFFFFFFFL); // keep the low 32 bits
							// For example, a start of 3000 with an offset of 7000 is stamped
							// 10000. Any negative sum is clamped to 0.
							headerBuffer[2] = (int) (headerBuffer[2] + cursor.getStartTCOffset());
							if (headerBuffer[2] < 0)
								headerBuffer[2] = 0;

							sent = sent + StreamUtils.directOutput((byte[]) null, headerBuffer, true, stream.getSrc(), outputStream, audioAMFObj, chunkBuffer, chunkLen);
							results.incAudioPackets();
						}
						cursor.setLastAudioTC(playStart);
						cursor.setSendAbsAudioTC(false);
					}
					// Metadata is sent at the absolute start timecode and is skipped during fast
					// play.
					if (fastPlay == 0)
					{
						long metaTC = (playStart + cursor.getStartTCOffset());
						if (metaTC < 0)
							metaTC = 0;
						sent = sent + sendMetadata(outputStream, numBytes, dataAMFObj, metaTC);
					}

					int currentBufferTime = 0;
					// The client's requested buffer time is capped by its maximum allowed buffer
					// time, then recorded as the last send buffer.
					synchronized (this.bufferLock)
					{
						currentBufferTime = this.getBufferTime();
						int maxBufferTime = client.getMaximumSetBufferTime();
						if (maxBufferTime > 0 && currentBufferTime > maxBufferTime)
							currentBufferTime = maxBufferTime;
						this.cursor.setLastSendBufferTime(currentBufferTime);
					}

					// The initial fill sends every frame and all audio.
					if (this.cursor.isFillBuffer())
					{
						writeControl.setVideoFilter(7);
						writeControl.setAudioFilter(false);

						if (this.stream.isPlaying() && !playToEnd)
						{
							// The fill reaches one buffer ahead of the start, using the larger of
							// the client's and the default buffer. For example, a start of 0 with
							// buffers 2000 and 3000 gives 3000, or 2499 if the node ends at 2500.
							long maxTimecode = playStart + Math.max(currentBufferTime, this.currentBufferTime);

							if (this.cursor.getEndTC() >= 0 && maxTimecode > this.cursor.getEndTC())
							{
								maxTimecode = this.cursor.getEndTC();
								if (maxTimecode > 0)
									maxTimecode = maxTimecode - 1;
							}

							if (maxTimecode > this.maxTimecode)
								maxTimecode = this.maxTimecode;

							writeControl.setMaxTC(maxTimecode);
						}
						else
						{
							// When paused or playing to the end, the fill writes nothing past
							// timecode 0 and skips audio.
							writeControl.setMaxTC(0);
							writeControl.setSkipAudio(true);
						}

						// A seek while playing defers the fill. The client is asked to go idle at
						// once, and the paced path sends the data on the next call.
						if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
						{
							writeControl.setMaxTC(0);
							writeControl.setSkipAudio(true);
							this.cursor.setDelayedFillBuffer(true);

							Client streamClient = (Client) this.stream.getClient();
							streamClient.setImmediateIdle(true);
						}
					}

					fillBuffer = this.cursor.isFillBuffer();
				}
			}

			boolean burstStarted = false;

			// Fill buffer
			if (fillBuffer)
			{
				// Wall time and timecode at the fill become the pacing reference for every later
				// paced send of this node.
				this.cursor.setRealStartTC(this.cursor.getStartTC());
				this.cursor.setRealStartTime(System.currentTimeMillis());

				dbgVideoFilter = writeControl.getVideoFilter();
				dbgDelayTC = 0;
				dbgActiveSeq = cursor.getSendSeqCount();

				long maxTC = writeControl.getMaxTC();

				IMediaReaderStreamPosition oldPos = this.reader.getStreamPosition();
				boolean didVideoSeek = false;
				
				// When the start falls between key frames, a key frame is generated at the stored
				// video position, stamped with the start timecode. The reader is then returned to
				// the playback position and write limit.
				if (skipVideoPos != null && skipVideoPos.isValid())
				{
					if (!burstStarted)
					{
						sendBurstStart(outputStream, stream);
						burstStarted = true;
					}

					this.reader.setStreamPosition(skipVideoPos);
					
					writeControl.setMaxTC(0);
					cursor.setForceVideoTC(cursor.getStartTC());
					cursor.setSeekStartStreamPos(oldPos);
					sent = sent + this.reader.writeGeneratedKeyFrame(stream, outputStream, audioAMFObj, videoAMFObj, dataAMFObj, this.cursor, writeControl, results, numBytes, fastPlaySettings, playReset);
					writeControl.setSkipAudio(false);
					cursor.setSeekStartStreamPos(null);
					this.reader.setStreamPosition(oldPos);
					writeControl.setMaxTC(maxTC);
					
					// After a generated key frame the writer waits for the next real key frame,
					// except with seek target 4.
					cursor.setWaitForKeyFrame(cursor.getSeekTarget() != 4);
					didVideoSeek = true;
				}

				// If a key frame was generated and there is no fill window, only a zero-length
				// video packet is added, and only when playing to the end.
				if (didVideoSeek && maxTC <= 0)
				{
					if (playToEnd)
					{
						if (!burstStarted)
						{
							sendBurstStart(outputStream, stream);
							burstStarted = true;
						}
						sent = sent + this.reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, videoAMFObj, cursor, writeControl, results, numBytes, false);
					}
				}
				else
				{
					if (!burstStarted)
					{
						sendBurstStart(outputStream, stream);
						burstStarted = true;
					}

					sent = sent + this.reader.writePackets(stream, outputStream, audioAMFObj, videoAMFObj, dataAMFObj, this.cursor, writeControl, results, numBytes, fastPlaySettings, playReset);
					writeControl.setSkipAudio(false);
				}

				// A deferred fill does not count as a send, so filtering stays off for the next
				// paced sends.
				if (!this.cursor.isDelayedFillBuffer())
					cursor.incSendSeqCount();
			}

			if (this.cursor.isStartPlaying())
			{
				synchronized (this.stream)
				{
					if (this.cursor.isBreakLoop() || !active)
						break playBlock;

					// If the fill produced only the absolute-timecode audio marker, while paused
					// or playing to the end, zero-length packets are written so the client has
					// something to display.
					if (fillBuffer && results.getAudioPackets() == 1 && (!this.stream.isPlaying() || playToEnd))
					{
						chunkLen = this.cursor.getWriteControl().getChunkSize();
						this.ensureBuffer(chunkLen);

						if (fastPlay == 0 && this.stream.isReceiveAudio())
						{
							headerBuffer[0] = 8;
							headerBuffer[1] = 0;
							headerBuffer[2] = 0;
							sent = sent + StreamUtils.directOutput((byte[]) null, headerBuffer, false, stream.getSrc(), outputStream, audioAMFObj, chunkBuffer, chunkLen);
						}

						if (results.getVideoPackets() > 0 && this.stream.isReceiveVideo())
							sent = sent + this.reader.sendZeroLengthPacket(9, 0, false, stream, outputStream, videoAMFObj, cursor, writeControl, results, numBytes, false);

						// The control bytes are sent only while paused.
						if (!this.stream.isPlaying())
							sent = sent + stream.sendControlBytes(1, outputStream);
					}
					this.cursor.setFillBuffer(false);
					this.cursor.setStartPlaying(false);
					// A play-to-end node finishes here. The stop log and owed notices are sent,
					// and the playlist is marked ended.
					if (playToEnd)
					{
						boolean sendPNS = this.sendStopPending;
						this.sendStopPending = false;

						long absEndTC = cursor.getLastTC() + cursor.getStartTCOffset();

						if (stream.isSendPlayStopLogEvent())
						{
							this.setLoggedNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", -2 - -4), "", 200, node.getName());
							this.clearLoggedNode();
							stream.setSendPlayStopLogEvent(false);
							stream.notifyActionStop();
						}

						if (sendPNS)
						{
							sent = sent + this.stream.sendPlayStatus(outputStream, absEndTC, 2, 0, 0);
							sent = sent + this.stream.sendPlayStop(outputStream, absEndTC, node.getName());
						}

						cursor.reset();
						this.playlistEnded = true;
					}
					else if (results.isHitEnd())
						sent = sent + this.sendNodeStop(outputStream, node);
				}
			}
			// The burst end marker follows a fill only when a start marker was written in this
			// call.
			if (fillBuffer)
			{
				if (burstStarted)
					sendBurstEnd(outputStream, stream);
			}
			else if (!this.playlistEnded)
			{
				int stopScreen = 0;
				long ltcRel = 0;

				long playDur;

				// Paced path: decides how far past the last sent timecode this call may write, and
				// which frames to filter.
				synchronized (this.stream)
				{
					if (this.cursor.isBreakLoop() || !active)
						break playBlock;
					if (!this.stream.isPlaying())
						break playBlock;

					int currentBufferTime = 0;
					int oldBufferTime = 0;
					synchronized (this.bufferLock)
					{
						// oldBufferTime is compared below, so a larger client buffer restarts the
						// send count and suspends filtering.
						currentBufferTime = this.getBufferTime();
						int maxBufferTime = client.getMaximumSetBufferTime();
						if (maxBufferTime > 0 && currentBufferTime > maxBufferTime)
							currentBufferTime = maxBufferTime;
						oldBufferTime = this.cursor.getLastSendBufferTime();
						this.cursor.setLastSendBufferTime(currentBufferTime);
					}

					long currentTime = System.currentTimeMillis();
					int originalBufferTime = Math.max(this.currentBufferTime, currentBufferTime);

					// The send count restarts after a deferred fill or a larger client buffer, so
					// filtering stays off for the next minSendSeqCount sends.
					boolean buffChange = false;
					if (this.cursor.isDelayedFillBuffer())
					{
						buffChange = true;
						this.cursor.setSendSeqCount(0);
					}
					else if (currentBufferTime > oldBufferTime)
					{
						buffChange = true;
						this.cursor.setSendSeqCount(0);
					}

					// playDur is the wall time elapsed minus the timecode already sent, plus the
					// buffer. For example, 10000 ms elapsed with 8000 ms sent and a 3000 ms buffer
					// allows 5000 ms more.
					long clockDelta = currentTime - this.cursor.getRealStartTime();
					long tcDelta = this.cursor.getLastTCAdj() - this.cursor.getStartTC();
					playDur = clockDelta - tcDelta;
					playDur = playDur + originalBufferTime;
					long clockDur = playDur;
					// tcDur is the raw lag without the buffer. It is kept only for the debug
					// output.
					long tcDur = playDur - originalBufferTime;

					boolean changeSendSeq = false;
					int videoFilter = 7;
					boolean audioFilter = false;
					long hysteresis = 0;
					int currentMaxBufferTime = 0;
					int keyCount = 0;

					// Backlog analysis runs only after the write listener reports a consumed
					// tracker belonging to this stream.
					ClientResponseTracker lastTracker = clientWriteListener.getLastTracker();
					if (lastTracker != null)
					{
						PlaylistTracker readTracker = (PlaylistTracker) lastTracker.getInfo(trackerKey);
						if (readTracker != null)
						{
							// The largest send buffer time among unconsumed trackers is subtracted
							// from the backlog. This way a buffer the client asked for is not
							// counted as congestion.
							currentMaxBufferTime = trackerHead.sendBufferTime;

							PlaylistTracker tracker = trackerHead;
							tracker = trackerHead.previous;
							PlaylistTracker unconsumedTracker = null;

							boolean clearOld = false;
							// If the client has not yet reached the current node's start, the key
							// tracker of that start is used as the reference instead.
							if (readTracker.trackerId < lastTrackerTC)
								clearOld = true;

							while (tracker != null)
							{
								if (tracker.sendBufferTime > currentMaxBufferTime)
									currentMaxBufferTime = tracker.sendBufferTime;

								// The chain is cut below the consumed tracker, so it never grows
								// past what the client still holds.
								if (tracker.trackerId < readTracker.trackerId)
								{
									// clear old stale trackers
									tracker.previous = null;
									break;
								}

								if (clearOld && tracker.trackerId == lastTrackerTC)
								{
									unconsumedTracker = tracker;
									clearOld = false;
								}

								if (tracker.keyTracker)
									keyCount++;

								tracker = tracker.previous;
							}
							if (unconsumedTracker != null)
								readTracker = unconsumedTracker;

							// If the tracker is not ahead of the last consumed tracker, don't lower videoFilter any more
							if (readTracker.trackerId >= lastTrackerTC)
							{
								// The client's position is estimated by interpolating within the
								// reference tracker by bytes sent. For example, firstTC 4000,
								// lastTC 5000, 5000 of 20000 bytes gives 4250.
								long totalSize = lastTracker.getSize();
								long curPos = lastTracker.getSent();

								long trackerDur = readTracker.lastTC - readTracker.firstTC;
								long curTC = readTracker.firstTC + trackerDur * curPos / totalSize;

								// The backlog is media written but not yet played, minus the
								// buffers allowed. For example, head lastTC 12000, position 4250,
								// buffer 3000 and limit 2000 give 2750.
								hysteresis = trackerHead.lastTC - curTC - currentMaxBufferTime - this.currentBufferLimit;

								// Two or more unconsumed start points, or a backlog above the top
								// threshold, skip this send and move the pacing reference.
								if (keyCount >= 2 || hysteresis > Math.max(bufferLimitMax, bufferLimitHigh))
									changeSendSeq = true;

								// Filtering starts only after the second send, so the initial fill
								// never triggers it.
								if (cursor.getSendSeqCount() > 1)
								{
									if (hysteresis > bufferLimitMax)
										audioFilter = true;

									// With default thresholds of 1000, 2000 and 3000, a backlog of
									// 2750 selects filter 1 and leaves audio unfiltered.
									if (hysteresis > bufferLimitHigh)
										videoFilter = 0;
									else if (hysteresis > bufferLimitMid)
										videoFilter = 1;
									else if (hysteresis > bufferLimitLow)
										videoFilter = 3;
								}
							}
						}
					}

					// Logged through the class logger's debug call whenever the filter changes,
					// and the state is updated a few lines below.
					if (videoFilterState != videoFilter)
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.copyValueOf("", 50 + 9) + trackerKey + FileChunk.getChars(24 - -20, "") + videoFilterState + "" + videoFilter + Base64.copyValueOf("", 82 + 3) + hysteresis + FileChunk.getChars(41 - 27, "") + currentMaxBufferTime);

					// no filtering during fast play, forced fast start or the first sends
					if (fastPlay != 0 || forceFastStart || cursor.getSendSeqCount() < minSendSeqCount)
					{
						videoFilter = 7;
						audioFilter = false;
					}

					// overrides
					int fpsMode = this.stream.getReceiveVideoFPS();
					// Receive-video modes below -1 force filtering: -2 lowers 7 to 3, and -3
					// lowers 7 or 3 to 1 and waits for a key frame.
					if (fpsMode < -1)
					{
						if (fpsMode == -2 && videoFilter == 7)
							videoFilter = 3;
						else if (fpsMode == -3)
						{
							if (videoFilter == 7 || videoFilter == 3)
							{
								videoFilter = 1;
								cursor.setWaitForKeyFrame(true);
							}
						}
					}

					writeControl.setVideoFilter(videoFilter);
					writeControl.setAudioFilter(audioFilter);

					videoFilterState = videoFilter;

					// The limit is set from the throttle rules below. The clamping must not change
					// the value shown in the debug output.
					playDur = clockDur;
					dbgVideoFilter = writeControl.getVideoFilter();
					dbgDelayTC = tcDur;
					dbgActiveSeq = cursor.getSendSeqCount();
					dbgDelayed = playDur;

					if (this.cursor.isBreakLoop() || !active)
						break playBlock;

					if (this.throttled)
					{
						// If the sent timecode is more than the buffer floor ahead of the clock,
						// nothing is written this call.
						if (playDur < -this.currentBufferMin)
							break playBlock;

						// lowerBounds, upperBounds
						if (playDur < (this.currentBufferLimit))
							playDur = this.currentBufferLimit;
						// When skipping, the pacing reference is moved so the current lag counts
						// from now plus the buffer. Later sends then start again from an even
						// footing.
						if (changeSendSeq)
						{
							cursor.setRealStartTime(currentTime - tcDelta + originalBufferTime);
							break playBlock;
						}
						// The window is at least currentBufferLimit and at most maxTimecode ms
						// past the last sent timecode.
						if (playDur > this.maxTimecode)
							playDur = this.maxTimecode;
					}
					else
						playDur = this.currentBufferLimit;
				}

				long intTC;

				// The adjusted last timecode is the base, and the window computed above is added
				// to it.
				ltcRel = this.cursor.getLastTCAdj();

				// See if the next packet hits the end point
				intTC = ltcRel + playDur;
				if (cursor.getEndTC() >= 0 && intTC > cursor.getEndTC())
				{
					stopScreen = 1;
					intTC = cursor.getEndTC();
					if (intTC > 0)
						intTC = intTC - 1;
				}

				// stopScreen records that the window was clipped at the node's end. The node is
				// then treated as finished after this send.
				writeControl.setMaxTC(intTC);

				long deltaBytes = 0;

				if (!burstStarted)
				{
					sendBurstStart(outputStream, stream);
					burstStarted = true;
				}
					
				deltaBytes = this.reader.writePackets(stream, outputStream, audioAMFObj, videoAMFObj, dataAMFObj, this.cursor, writeControl, results, numBytes, fastPlaySettings, playReset);
				// The paced path always writes a start marker before writePackets and an end
				// marker after it.
				sendBurstEnd(outputStream, stream);
				sent = (int) (deltaBytes + sent);

				cursor.incSendSeqCount();

				// While frames are being filtered, the writer waits for a key frame, so decoding
				// resumes cleanly once filtering eases.
				if (writeControl.getVideoFilter() != 7)
					cursor.setWaitForKeyFrame(true);

				if (this.cursor.isDelayedFillBuffer())
					this.cursor.setDelayedFillBuffer(false);

				synchronized (this.stream)
				{
					if (!this.cursor.isBreakLoop() && active)
					{
						if (stopScreen != 0)
							results.setHitEnd(true);

						if (results.isHitEnd())
						{
							// When no stop timecode was known, the last timecode sent becomes the
							// node's stop. Later offset sums then use it.
							if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
								node.setStopTC(cursor.getLastTC());

							sent = sent + this.sendNodeStop(outputStream, node);
						}
					}
				}
			}
		}

		// Every path through the labeled block arrives here, so enterReader is always balanced.
		synchronized (this.stream)
		{
			this.cursor.leaveReader();
		}

		if (sent > 0 && logger != null)
		{
			String dbgData = "";

			dbgData += FileChunk.getChars(718 / 211, "") + dbgVideoFilter;
			dbgData += Base64.copyValueOf("", -38 - -26) + dbgDelayed;
			dbgData += FileChunk.getChars(-7 - -51, "") + dbgDelayTC + "" + this.bufferLimitLow + "" + this.bufferLimitMid + "" + this.bufferLimitHigh + "" + this.bufferLimitMax + "";
			dbgData += FileChunk.getChars(1185 / 218, "") + dbgActiveSeq + "" + this.minSendSeqCount + "";

			logger.debug(Base64.copyValueOf("", 708 / 199) + sent + FileChunk.getChars(53 * 7, "") + this.cursor.getLastTC() + Base64.copyValueOf("", 51 * 9) + (this.cursor.getLastTC() + this.cursor.getStartTCOffset()));
			logger.debug(dbgData);
		}

		// A tracker is recorded only for calls that wrote bytes. At a node start it reuses the key
		// tracker created earlier.
		if (results != null && sent > 0)
		{
			newTracker = this.getOrCreateTracker(newTracker, false);
			newTracker.bytesSent = sent;
			newTracker.firstTC = results.getFirstTC();
			newTracker.lastTC = results.getLastTC();
			newTracker.sendBufferTime = cursor.getLastSendBufferTime();
			
			// The new tracker becomes the head. Attaching it to the pending write lets the
			// listener report it once the client has consumed this data.
			newTracker.previous = this.trackerHead;
			trackerHead = newTracker;

			clientWriteListener.getPendingTracker().putInfo(trackerKey, newTracker);
		}

		return sent;
	}

	/**
	 * Maps a playlist-wide offset to a node and a node-relative timecode, switching readers when
	 * the node changes. It seeks the reader and stores the result in the cursor, and the next
	 * play() call runs the seek or unpause start path. It is refused when too many start points
	 * are still unconsumed.
	 */
	private final void seekInternal(long timecodeOffset, int seekType)
	{
		if (playlist == null)
			return;
		if (playlist.size() <= 0)
			return;

		PlaylistNode node = playlist.get(playlistIndex);
		if (node == null)
			return;

		synchronized (this.stream)
		{
			if (seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE)
			{
				// Refusing the seek here keeps rapid repeated seeks from stacking up start bursts
				// the client has not yet played.
				if (maxTrackers > 0)
				{
					int keyTrackers = countKeyTrackers(this.stream);
					if (keyTrackers > maxTrackers)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(1442 / 218, "") + keyTrackers + "" + maxTrackers + "", this.stream, Base64.copyValueOf("", 18 - -18), "", 500, node.getName());
						return;
					}
				}
			}

			long qTC = timecodeOffset;

			// find the node that holds the offset
			int qIdx = -1;
			int pLen = this.playlist.size();
			// For example, durations of 10000, 5000 and 8000 with an offset of 12000 select the
			// second node at relative 2000. With a single node the offset is used as is.
			if (pLen > 1)
			{
				long playbackOffset = 0;
				for (int i = 0; i < pLen; i++)
				{
					long nodeDur = computeNodeDuration(this.playlist.get(i));

					// the offset falls inside this node, or this is the last node
					if (timecodeOffset <= (playbackOffset + nodeDur) || (i == pLen - 1))
					{
						// Return the timecode relative to the node
						qTC = qTC - playbackOffset;

						qIdx = i;
						break;
					}
					playbackOffset += nodeDur;
				}

				// A node change drops the reader, so the new node's file is opened below.
				if (playlistIndex != qIdx)
				{
					if (this.reader != null)
						this.reader.close();
					this.reader = null;
					this.playlistIndex = qIdx;
					node = this.playlist.get(this.playlistIndex);
				}
			}

			// The reader is opened here rather than waiting for play(), because the seek needs it
			// open.
			if (this.reader == null)
				this.reader = openReader(node);
			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
					String streamStoragePath = appInstance.getStreamStoragePath();
					try
					{
						this.reader.open(streamStoragePath, node.getName());
						this.cursor.setStartPlaying(true);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.copyValueOf("", 45 * 51) + streamStoragePath + "" + node.getName() + Base64.copyValueOf("", 291 / 88) + e.toString());
					}
				}

				if (this.reader.isOpen())
				{
					// Interrupting makes any play() in progress stop early, so it does not write
					// old data after the seek point.
					this.cursor.setSeeking(true);
					this.cursor.setInterruptPlay();

					if (!node.isStartTCValid())
						computeNodeDuration(node);

					// Adds the node's start timecode, since the reader's timeline begins at the
					// file start, not at the node's play start.
					qTC = qTC + node.getStartTC();
					long seekTC = qTC;
					long seekDelta = -1;
					IMediaReaderStreamPosition setPos = null;

					long seekStartTime = System.currentTimeMillis();

					int seekVideoTarget = cursor.getSeekVideoTarget();
					// Resuming with seek target 1 always uses video target 1, so playback resumes
					// on a key frame.
					if (cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)							
						seekVideoTarget = 1;
							
					PlaylistSeekResult seekRes = this.reader.seek(qTC, seekVideoTarget);
					long seekEndTime = System.currentTimeMillis();
					seekDelta = (seekEndTime - seekStartTime);

					// If the seek finds nothing, the reader rewinds and the resulting location is
					// 0.
					if (seekRes == null)
					{
						qTC = 0;
						this.reader.rewind();
					}
					else
					{
						switch (cursor.getSeekTarget())
						{
							// The seek-target handling matches the start path in play(). The
							// stored video position lets play() generate a key frame at the
							// landing point.
							case 1:
								setPos = null;
								if (seekRes.getVideoStreamPos() == null || !seekRes.getVideoStreamPos().isValid())
								{
									qTC = seekRes.getResultTimecode();
									this.reader.setStreamPosition(seekRes.getStreamPos());									
								}
								else
								{
									qTC = seekRes.getResultVideoTimecode();
									this.reader.setStreamPosition(seekRes.getVideoStreamPos());									
									setPos = seekRes.getVideoStreamPos();
								}
								break;
							case 3:
								qTC = seekRes.getResultTimecode();
								setPos = seekRes.getVideoStreamPos();
								this.reader.setStreamPosition(seekRes.getStreamPos());
								break;
							case 4:
								qTC = seekRes.getResultTimecode();
								setPos = seekRes.getVideoStreamPos();
								this.reader.setStreamPosition(seekRes.getStreamPos());
								break;
						}
					}

					// play() reads these locations: the requested one for the seek notice, and the
					// resolved one as the new start.
					this.cursor.setSeekType(seekType);
					this.cursor.addSeekType(seekType);
					this.cursor.setSeekReqLocation(seekTC);
					this.cursor.setSeekResLocation(qTC);
					this.cursor.setSeekVideoStreamPos(setPos);

					this.cursor.setSendAbsVideoTC(true);
					this.cursor.setSendAbsBroadcastTC(true);
					this.cursor.setSendAbsAudioTC(true);
					this.cursor.setStartPlaying(true);
					this.cursor.setFillBuffer(true);

					long seekEndTC = -1;
					// A known stop timecode is reused, and otherwise it is computed once and
					// cached on the node.
					if (node.getPlayLen() > 0)
					{
						if (node.getStopTC() == -1)
						{
							long playStart = 0;
							if (node.getPlayStart() > 0)
								playStart = Math.round(node.getPlayStart());

							long playLen = Math.round(node.getPlayLen());
							seekEndTC = playStart + playLen;

							PlaylistSeekResult tmpSeekRes = this.reader.seek(seekEndTC, 4);
							if (tmpSeekRes != null)
								seekEndTC = tmpSeekRes.getResultTimecode();
							node.setStopTC(seekEndTC);
						}
						else
							seekEndTC = node.getStopTC();
					}
					this.cursor.setEndTC(seekEndTC);

					// Recomputed because the node may have changed during the lookup above.
					this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.playlistIndex));

					// finish seeking
					this.cursor.setSeeking(false);

					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 57 * 3), new Long(qTC));

					// An unpause re-arms the play-stop log event and logs a resume. A plain seek
					// logs a seek entry instead.
					if (seekType == SEEKTYPE_UNPAUSE)
					{
						this.stream.setSendPlayStopLogEvent(true);
						this.setLoggedNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.copyValueOf("", -21 - -29), "", 200, node.getName());
						this.clearLoggedNode();
					}
					else
					{
						this.setLoggedNode(node);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.copyValueOf("", 804 / 181), "", 200, node.getName());
						this.clearLoggedNode();
					}
				}
			}
		}
	}

	/**
	 * Seeks to a playlist-wide timecode. The seek takes effect on the next play() call.
	 */
	public void seek(long timecodeOffset)
	{
		seekInternal(timecodeOffset, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int pause, long timecodeOffset)
	{
	}

	/**
	 * Pause value 1 pauses, -1 toggles based on whether the stream is playing, and any other value
	 * resumes. A resume goes through seekInternal at the given offset, so playback restarts there
	 * with a fresh buffer fill.
	 */
	public void pause(int pause, long timecodeOffset)
	{
		synchronized (this.stream)
		{
			boolean doPause;

			if (pause == -1)
				doPause = stream.isPlaying();
			else if (pause == 1)
				doPause = true;
			else
				doPause = false;

			// The playing flag is set before the notices, so play() sees the new state on its next
			// call.
			stream.setIsPlaying(!doPause);

			if (doPause)
			{
				PlaylistNode node = this.playlist.get(this.playlistIndex);
				this.stream.sendPauseNotify(timecodeOffset, node == null ? this.stream.getName() : node.getName());

				if (node != null)
					this.setLoggedNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 33 * 43), "", 200, node == null ? this.stream.getName() : node.getName());
				if (node != null)
					this.clearLoggedNode();
			}
			else
				seekInternal(timecodeOffset, SEEKTYPE_UNPAUSE);
		}
	}

	/**
	 * Reports whether there is anything to play.
	 */
	public boolean play()
	{
		return this.playlist.size() > 0;
	}

	/**
	 * Written under bufferLock. play() compares each read with the previous one to detect a larger
	 * buffer.
	 */
	public void setBufferTime(int bufferTime)
	{
		synchronized (this.bufferLock)
		{
			this.bufferTime = bufferTime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	/**
	 * Both overloads return the same stored value.
	 */
	public int getBufferTime(boolean realTime)
	{
		int ret = 0;
		synchronized (this.bufferLock)
		{
			ret = this.bufferTime;
		}
		return ret;
	}

	/**
	 * Interrupts play() without changing position, for example before state is changed elsewhere.
	 */
	public void interruptPlay()
	{
		synchronized (this.stream)
		{
			cursor.setInterruptPlay();
		}
	}

	/**
	 * Queues a fresh start of the current node. The next play() call sends the play start, seeks
	 * to the node's play start and fills the buffer.
	 */
	public void startPlay()
	{
		synchronized (this.stream)
		{
			cursor.setSeekType(SEEKTYPE_NONE);
			cursor.addSeekType(SEEKTYPE_NONE);
			cursor.setStartPlaying(true);
			cursor.setFillBuffer(true);
			// Throttling is taken from the stream's player each time play starts.
			this.throttled = ((MediaStreamFilePlay) (Object) this.stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{

	}

	/**
	 * Returns the current node's duration in seconds, opening the reader if needed and keeping it
	 * open. For example, 90500 ms gives 90.5. It returns 0 when there is no node or the file
	 * cannot be opened.
	 */
	public double length()
	{
		double dur = 0;

		PlaylistNode node = playlist.get(playlistIndex);
		if (node == null)
			return dur;

		if (this.reader == null)
			this.reader = openReader(node);
		if (this.reader == null)
			return dur;

		if (!this.reader.isOpen())
		{
			synchronized (this.stream)
			{
				if (this.cursor.isBreakLoop() || !active)
					return dur;
				IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
				String streamStoragePath = appInstance.getStreamStoragePath();
				try
				{
					this.reader.open(streamStoragePath, node.getName());
				}
				catch (Exception e)
				{
				}
			}
		}
		if (this.reader.isOpen())
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			appInstance.getStreamStoragePath();
			dur = this.reader.getDuration() / 1000.0;
		}
		return dur;
	}

	/**
	 * Returns the length reported by the current node's reader, opening it the same way as
	 * length(). It returns 0 when there is no node or the file cannot be opened.
	 */
	public long size()
	{
		long size = 0;

		PlaylistNode node = playlist.get(playlistIndex);
		if (node == null)
			return size;

		if (this.reader == null)
			this.reader = openReader(node);
		if (this.reader == null)
			return size;

		if (!this.reader.isOpen())
		{
			synchronized (this.stream)
			{
				if (this.cursor.isBreakLoop() || !active)
					return size;
				IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
				String streamStoragePath = appInstance.getStreamStoragePath();
				try
				{
					this.reader.open(streamStoragePath, node.getName());
				}
				catch (Exception e)
				{
				}
			}
		}
		if (this.reader.isOpen())
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			appInstance.getStreamStoragePath();
			size = this.reader.getLength();
		}
		return size;
	}

	/**
	 * Publishes details of the logged node and its reader as global log values for later log
	 * entries. These include path, extension, length, duration, name and a session id built from
	 * the client URI, node name and query string.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getLoggedNode();

		if (node != null)
		{
			if (this.reader == null)
				this.reader = openReader(node);
			if (this.reader != null)
			{
				if (!this.reader.isOpen())
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !active)
							return;

						IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
						String streamStoragePath = appInstance.getStreamStoragePath();
						try
						{
							this.reader.open(streamStoragePath, node.getName());
						}
						catch (Exception e)
						{

						}
					}
				}
				if (this.reader.isOpen())
				{
					IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
					appInstance.getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(45 * 15, ""), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(624 / 112, ""), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 23 * 45), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 346 / 85), new Double(reader.getDuration() / 1000.0));
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 69 + 6), node.getName());

					// A stored value is copied across when it is present. Otherwise the node name
					// is used.
					if (WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 9 * 55)) != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 17 * 7), WMSLoggerFactory.getGlobalLogValue(""));
					}
					else
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(461 / 90, ""), node.getName());
					}

					if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.getChars(26 - 50, "")))
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(61 * 55, ""), new Long(cursor.getLastTC()));

					// The session id is the client URI followed by the node name, with the query
					// string appended when there is one.
					String sessionId = stream.getClient().getUri() + "" + node.getName();
					WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 583 / 175), sessionId);

					// An empty query string removes the query values, so stale ones from an
					// earlier node are not logged.
					String queryStr = node.getQueryStr();
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1163 / 180, ""), queryStr);
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-39 - -4, ""), queryStr);
						sessionId = sessionId + "" + queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 387 / 86));
						WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 346 / 81));
					}
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(780 / 159, ""), sessionId);
				}
			}
		}
	}

	public int getSeekTarget()
	{
		return this.cursor.getSeekTarget();
	}
	
	/**
	 * A queued stream-switch request. play() reads only streamName and streamExt from it.
	 */
	class PlaylistSwitch
	{
		String streamName = null;
		String queryStr = null;
		String streamExt = null;
		String mediaPath = null;
		double playStart = 0.0;
		double playLen = 0.0;
		int playReset = 0;
		
		public PlaylistSwitch(String streamName, String queryStr, String streamExt, String mediaPath, double playStart, double playLen, int playReset)
		{
			this.streamName = streamName;
			this.queryStr = queryStr;
			this.streamExt = streamExt;
			this.mediaPath = mediaPath;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
		}

		@Override
		public String toString()
		{
			return FileChunk.getChars(361 / 77, "") + streamName + FileChunk.getChars(-31 - 4, "");
		}
	}
	
	/**
	 * Closes the reader if the player is garbage-collected without shutdown(). Errors from close
	 * are ignored.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
		catch (Exception e)
		{
		}
		super.finalize();
	}
}
