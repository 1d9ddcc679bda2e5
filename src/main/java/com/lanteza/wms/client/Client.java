/*
 * Holds the server-side state of one connected client session and drives its request, response and
 * stream bookkeeping. Incoming byte buffers are queued by addRequestData, which starts a
 * ClientWorker on the vhost thread pool if none is running, and the worker drains them through
 * getNextRequestData. Outgoing messages are queued as ResponseFunction objects in respFunctions,
 * and per-stream AMF channel objects live in respAMFObjs. Play, publish and registered streams,
 * shared objects, media caster subscriptions and the I/O session are each guarded by their own
 * monitor or lock object. shutdownClientInternal tears these down in a fixed order, ending by
 * dropping the session.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class Client implements IClient {
	/**
	 * Per-name record of media caster subscriptions. refCount counts successful subscribe calls
	 * for the name, and items keeps each acquired item in acquisition order, so an unsubscribe
	 * releases the oldest one first.
	 */
	class FCSubscribeHolder {
		String key = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}

	/**
	 * Step by which nextConfirmBytesReceived advances. Starting at 625500, one call to
	 * incrementNextConfirmBytesReceived moves the threshold to 1251000.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Fallback validation interval in milliseconds (8000), returned only when neither an
	 * application instance nor a vhost is set.
	 */
	public final static int VALIDATIONFREQUENCY = 8 * 1000;
	/**
	 * Fallbacks returned by the matching getters below when neither an application instance nor a
	 * vhost supplies a value.
	 */
	public final static int MAXIMUMPENDINGWRITEBYTES = 0;
	public final static int MAXIMUMPENDINGREADBYTES = 512 * 1024;
	public final static int MAXIMUMSETBUFFERTIME = 0;
	/**
	 * Candidate outgoing chunk sizes; sendChunkSize starts at the smaller one until
	 * setSendChunkSize changes it.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;

	/**
	 * Client version string used by the capability checks further down; it keeps this default
	 * until setFlashVer replaces it.
	 */
	private String flashVer = FileChunk.getChars(5 * 23, "");

	/**
	 * Running response counter; incResponseIndex returns the current value and then advances it,
	 * so the first call returns 0.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0;
	/**
	 * Streams this client plays and publishes. Play-list changes happen under the playStreams
	 * monitor, because adding or removing a play stream also allocates or frees its AMF channel
	 * slots.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * sendLock guards sendInProgress, a one-holder gate set by canSendData and cleared by
	 * doneSendData.
	 */
	private Object sendLock = new Object();
	private boolean sendInProgress = false;

	private IVHost vHost = null;
	/**
	 * Outcome of connection handling: a flag, an optional AMF payload, an extra object used for
	 * redirects, a description and extra attributes. The accept, reject and redirect methods below
	 * fill these in.
	 */
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();

	private String streamType = Base64.copyValueOf("", 74 + 105);
	private String ip = Base64.copyValueOf("", -18 - -25);
	/**
	 * Set at construction; also the epoch from which ping indexes are derived.
	 */
	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	/**
	 * Tri-state caches for the capability checks: 0 means not yet computed, 1 means true and -1
	 * means false.
	 */
	private int flashVersionH264Cache = 0;
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;

	private int handshake;
	private int debugDumpData = 0;

	/**
	 * Bytes left over from an incomplete read, plus how many more bytes the caller recorded as
	 * still missing.
	 */
	private byte leftOverData[] = null;
	private int leftOverMissing = 0;

	/**
	 * Request-side AMF objects, indexed like respAMFObjs; the constructor pre-fills five null
	 * entries.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();

	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;
	/**
	 * Request functions still being assembled, keyed by their data source id.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Response channel objects. Indexes 0 to 4 are fixed, with 3 and 4 created in the constructor.
	 * From index 5 on, each stream gets a triple of data, audio and video objects at base, base+1
	 * and base+2.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps each stream to the base index of its triple in respAMFObjs.
	 */
	private Map<IMediaStream, Integer> streamRespAMFIndexes = new HashMap<IMediaStream, Integer>();
	/**
	 * Object-encoding carrier updated by setObjectEncoding along with every allocated response
	 * slot.
	 */
	private AMFObj defaultAMFObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0;

	/**
	 * Running totals for all traffic and for media traffic. The two snapshot fields let
	 * addIOPerformance and addIOPerformance2 each report their own deltas.
	 */
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter lastTotalIOPerformance = null;
	private IOPerformanceCounter lastTotalIOPerformanceAlt = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	private IApplicationInstance appInstance = null;
	/**
	 * lastTouchTime is read and written under touchLock, so readers never see a half-written
	 * 64-bit value.
	 */
	private long lastTouchTime = 0;
	private Object touchLock = new Object();

	private boolean connected = false;
	/**
	 * Queue of received request data. It is read and written only while holding the clientWorker
	 * monitor.
	 */
	private List<RequestData> requestDataList = null;
	private ClientWorker clientWorker = new ClientWorker(this);

	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shutdownClient = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTime = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	/**
	 * Transport protocol code; updateLoggingValues picks a different set of labels when it equals
	 * 3.
	 */
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;

	/**
	 * Flag set and cleared under immediateIdleLock; clearImmediateIdle reads and resets it in one
	 * step.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	/**
	 * Idle interval copied from the vhost at construction and on reparenting.
	 */
	private int idleFrequency = 500;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0;

	/**
	 * Count of outstanding I/O waits. waitingSince is -1 until isWaitingForIO first sees the count
	 * above zero, and any change to the count resets it to -1.
	 */
	private int waitingForIOCount = 0;
	private Object waitingLock = new Object();
	private long waitingSince = -1;
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;

	/**
	 * Held in an AtomicReference so get and set are visible across threads without locking.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);

	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;

	private long lastPingWriteId = -1;

	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;

	private Object fcSubscribeLock = new Object();
	/**
	 * Created on the first successful subscription; always read and written under fcSubscribeLock.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeMap = null;

	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();

	private boolean validateFMLEConnections = false;

	private long lastReqChunkCounter = 0;
	private Object requestLock = new Object();

	/**
	 * Created on first access by getRequestPending; the sequence counter starts at 1.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;

	/**
	 * Stores the vhost and id, records the connect time and copies the vhost idle frequency. It
	 * then sizes the AMF slot lists so stream triples can start at index 5.
	 */
	public Client(IVHost vHost, int clientId) {
		this.vHost = vHost;
		this.clientId = clientId;
		requestDataList = new ArrayList<RequestData>();
		connectTime = System.currentTimeMillis();
		idleFrequency = vHost.getClientIdleFrequency();

		connectionHolder.setConnectionType(0);

		// Adds indexes 0 through 4, five entries in each list, so the set calls below and later
		// slot lookups stay in range.
		for (int i = 0; i <= 4; i++) {
			this.respAMFObjs.add(null);
			this.reqAMFObjs.add(null);
		}

		// Channels 3 and 4 get objects using the current encoding, which is still 0 here.
		// setObjectEncoding later updates them.
		this.respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		this.respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	/**
	 * Moves the client to another vhost and refreshes the idle frequency from it. Other state
	 * taken from the old vhost is left as is.
	 */
	public void reparentClient(IVHost vHost) {
		this.vHost = vHost;
		this.idleFrequency = vHost.getClientIdleFrequency();
	}

	@NoMBean
	public void init(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		((ApplicationInstance) appInstance).initClient(this);
		return;
	}

	public int getClientId() {
		return clientId;
	}

	/**
	 * Waits for the worker to stop running. It polls every 100 ms, and after more than 100 polls
	 * (about 10 seconds) it logs the worker thread's stack, interrupts it and stops waiting.
	 */
	private final void stopClientWorker() {
		if (clientWorker == null)
			return;

		synchronized (clientWorker) {
			boolean running = clientWorker.isRunning();
			Thread clientWorkerThread = clientWorker.getThread();

			// The worker is marked running but has no thread yet, so it is only queued in the
			// pool. Clearing the flag is enough and no wait is needed.
			if (running && clientWorkerThread == null) {
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.getChars(13 - -23, "") + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}

		int count = 0;
		while (clientWorker.isRunning()) {
			try {
				Thread.currentThread().sleep(100);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.copyValueOf("", 44 - -28) + e.toString());
			}

			count++;
			// Checked after the 101st sleep, so the wait is bounded at roughly 10.1 seconds.
			if (count > 100) {
				Thread clientWorkerThread = clientWorker.getThread();
				if (clientWorkerThread != null) {
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.copyValueOf("", 53 * 55) + getClientId());

					StackTraceElement[] stackTrace = clientWorkerThread.getStackTrace();
					if (stackTrace != null) {
						for (int i = 0; i < stackTrace.length; i++) {
							WMSLoggerFactory.getLogger(Client.class).debug(Base64.copyValueOf("", 45 - 33) + stackTrace[i].getClassName() + "" + stackTrace[i].getMethodName() + Base64.copyValueOf("", 817 / 236) + stackTrace[i].getLineNumber());
						}
					}

					try {
						clientWorkerThread.interrupt();
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(45 * 7, "") + e.toString());
					}

				} else {
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.copyValueOf("", 72 - 30) + getClientId());
				}
				break;
			}
		}
	}

	@NoMBean
	public int getRequestDataSize() {
		int dataSize = 0;
		// Uses the same monitor as addRequestData and getNextRequestData, so the size matches the
		// queue at a single point in time.
		synchronized (clientWorker) {
			dataSize = requestDataList.size();
		}
		return dataSize;
	}

	@NoMBean
	public void addRequestData(ByteBuffer byteBuffer, int audioRange, int videoRange, List chunks) {

		// Adding the data and testing the running flag share one monitor. setRunning(true) happens
		// before execute, so a second caller in the same window sees the flag and does not submit
		// a second worker.
		synchronized (clientWorker) {
			requestDataList.add(new RequestData(byteBuffer, audioRange, videoRange, chunks));
			if (!clientWorker.isRunning()) {
				ThreadPool threadPool = vHost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}

	}

	@NoMBean
	public RequestData getNextRequestData() {
		RequestData requestData = null;
		synchronized (clientWorker) {
			// Takes requests first in, first out and returns null when the queue is empty.
			if (requestDataList.size() > 0) {
				requestData = requestDataList.remove(0);
			}
		}
		return requestData;
	}

	@NoMBean
	public List getRespAMFObjs() {
		return respAMFObjs;
	}

	@NoMBean
	public int getRespAFMIndex(IMediaStream stream) {
		int index = -1;
		try {
			Integer i = streamRespAMFIndexes.get(stream);
			if (i != null)
				index = i.intValue();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.copyValueOf("", 15 - 31) + e.toString());
		}
		return index;
	}

	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream) {
		AMFObj amfObj = null;
		try {
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				amfObj = respAMFObjs.get(index + 1);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(-51 - -54, "") + e.toString());
		}
		return amfObj;
	}

	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream) {
		AMFObj amfObj = null;
		try {
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				amfObj = respAMFObjs.get(index + 2);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(13 - 62, "") + e.toString());
		}
		return amfObj;
	}

	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream) {
		AMFObj amfObj = null;
		try {
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				amfObj = respAMFObjs.get(index + 0);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.copyValueOf("", 1371 / 227) + e.toString());
		}
		return amfObj;
	}

	public String getFlashVer() {
		return flashVer;
	}

	public void setFlashVer(String flashVer) {
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake() {
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake) {
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions() {
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions) {
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData() {
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData) {
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte() {
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte) {
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex() {
		return responseIndex;
	}

	@NoMBean
	public int incResponseIndex() {
		int retVal = responseIndex;
		responseIndex++;
		return retVal;
	}

	@NoMBean
	public void resetResponseIndex() {
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex) {
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType() {
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType) {
		this.lastRequestType = lastRequestType;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter inc) {
		IOPerformanceCounter now = this.totalIOPerformance.clone();
		inc.addDifference(now, lastTotalIOPerformance);
		lastTotalIOPerformance = now;
		return this.totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter inc) {
		IOPerformanceCounter now = this.totalIOPerformance.clone();
		inc.addDifference(now, lastTotalIOPerformanceAlt);
		lastTotalIOPerformanceAlt = now;
		return this.totalIOPerformance;
	}

	public long getTotalInBytes() {
		return this.totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter() {
		return this.totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter() {
		return this.mediaIOPerformance;
	}

	@NoMBean
	public long incrementTotalInBytes(long inc) {
		return this.totalIOPerformance.incrementMessagesIn(inc);
	}

	@NoMBean
	public long incrementTotalOutBytes(long inc) {
		return this.totalIOPerformance.incrementMessagesOut(inc);
	}

	@NoMBean
	public long incrementMediaOutBytes(long inc, long normalizedInc) {
		return this.mediaIOPerformance.incrementMessagesOut(inc, normalizedInc);
	}

	@NoMBean
	public long incrementMediaLossBytes(long inc, long normalizedInc) {
		return this.mediaIOPerformance.incrementMessagesLoss(inc, normalizedInc);
	}

	@NoMBean
	public long incrementTotalLossBytes(long inc, long normalizedInc) {
		return this.totalIOPerformance.incrementMessagesLoss(inc, normalizedInc);
	}

	@NoMBean
	public long incrementMediaInBytes(long inc) {
		return this.mediaIOPerformance.incrementMessagesIn(inc);
	}

	@NoMBean
	public long getNextConfirmBytesReceived() {
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived) {
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	@NoMBean
	public long incrementNextConfirmBytesReceived() {
		nextConfirmBytesReceived += (long) CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	@NoMBean
	public IApplication getApplication() {
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;

	}

	/**
	 * Gives a stream a triple of response slots. If the stream already has one it returns at once,
	 * so repeated adds keep the same slots.
	 */
	private final void allocateStreamSlots(IMediaStream stream) {
		if (this.streamRespAMFIndexes.containsKey(stream))
			return;

		int index = 0;
		boolean slotFound = false;

		// Scans triple bases 5, 8, 11 and so on for a freed triple. With size 5 nothing is scanned
		// and index stays 5. With size 8 and slot 5 in use, index ends at 8, which equals the old
		// size, so the appended triple lands at 8.
		for (index = 5; index <= respAMFObjs.size() - 3; index = index + 3) {
			if (respAMFObjs.get(index) == null) {
				slotFound = true;
				break;
			}
		}

		// No free triple was found, so three entries are appended. This keeps the list at 5 plus a
		// multiple of 3, which the scan above relies on.
		if (!slotFound) {
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}

		// Records the base before the three channel objects are created with the current encoding.
		streamRespAMFIndexes.put(stream, new Integer(index));
		respAMFObjs.set(index, new AMFObj(index, objectEncoding));
		respAMFObjs.set(index + 1, new AMFObj(index + 1, objectEncoding));
		respAMFObjs.set(index + 2, new AMFObj(index + 2, objectEncoding));

		return;

	}

	/**
	 * Nulls the stream's triple so allocateStreamSlots can reuse that base; the list never
	 * shrinks.
	 */
	private final void releaseStreamSlots(IMediaStream stream) {
		try {
			int index = getRespAFMIndex(stream);
			if (index >= 0) {
				respAMFObjs.set(index, null);
				respAMFObjs.set(index + 1, null);
				respAMFObjs.set(index + 2, null);
			}

			streamRespAMFIndexes.remove(stream);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(35 * 27, "") + e.toString());
		}
		return;

	}

	@NoMBean
	public void addPlayStreams(IMediaStream stream) {
		synchronized (playStreams) {
			playStreams.add(stream);
			allocateStreamSlots(stream);
		}
		return;
	}

	@NoMBean
	public void getStreamSendDirectMessages() {
		synchronized (publishStreams) {
			if (publishStreams.size() > 0) {
				for (IMediaStream publishStream : publishStreams) {
					((MediaStream) publishStream).processSendDirectMessages();
				}
			}
		}
	}

	@NoMBean
	public int getPlayResponse() {
		int responses = 0;
		synchronized (playStreams) {
			if (playStreams.size() > 0) {
				IMediaStreamPlay playNext = null;
				for (IMediaStream playStream : playStreams) {
					playNext = playStream.getPlayer();
					boolean sendResult = false;
					if (playNext != null)
						sendResult = playNext.play();

					if (sendResult)
						respStreams.addStreamResponse(playStream);

				}
			}
		}
		return responses;
	}

	@NoMBean
	public void removePlayStreams(IMediaStream stream) {
		try {
			synchronized (playStreams) {
				int index = playStreams.indexOf(stream);
				if (index >= 0)
					playStreams.remove(index);
				releaseStreamSlots(stream);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(33 + 3, "") + e.toString());
		}

		return;
	}

	@NoMBean
	public List getPlayStreams() {
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream) {
		publishStreams.add(stream);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream stream) {
		try {
			publishStreams.remove(stream);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.copyValueOf("", 79 + 97) + e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams() {
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams() {
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams) {
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions() {
		return partialFunctions;
	}

	@NoMBean
	public void setPartialFunctions(Map partialFunctions) {
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions() {
		this.partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer dataSrc, RequestFunction function) {
		this.partialFunctions.put(dataSrc, function);
	}

	/**
	 * Shuts the stream down while holding its stream lock, then clears the reference so later
	 * calls find nothing to shut down.
	 */
	private final void shutdownRtpStream() {
		RTPStream stream = getRTPStream();
		if (stream != null) {
			synchronized (stream.getStreamLock()) {
				stream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}

	/**
	 * Teardown order: stop the worker so no more requests are processed, then release media caster
	 * subscriptions and the RTP stream, close open streams, log, detach shared objects, notify the
	 * application instance, and finally drop the session.
	 */
	public void shutdownClientInternal() {
		stopClientWorker();
		fcUnSubscribeAll();
		shutdownRtpStream();
		removeOpenStreams();
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(289 / 62, ""), "", 200, getClientId() + "");
		removeSharedObjects();
		if (appInstance != null) {
			appInstance.shutdownClient(this);
		}
		this.connected = false;

		respFunctions.clear();

		// Write listeners are removed while the session reference is still available, just before
		// it is cleared.
		if (ioSession != null) {
			WriteListenerFilter.clearWriteListeners(ioSession);
		}
		ioSession = null;
	}

	/**
	 * Does not tear anything down directly. It queues a ResponseFunction with an empty byte
	 * payload onto respFunctions, so it is handled in order with the other pending responses.
	 */
	public void shutdownClient() {
		byte data[] = {};
		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(data);
		getRespFunctions().add(resp);
	}

	@NoMBean
	public void touch() {
		synchronized (touchLock) {
			lastTouchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch() {
		long retVal = 0;
		synchronized (touchLock) {
			retVal = lastTouchTime;
		}
		return retVal;
	}

	@NoMBean
	public void setIsConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}

	public void doneSendData() {
		synchronized (sendLock) {
			sendInProgress = false;
		}
	}

	public boolean canSendData() {
		// Test-and-set: only one caller gets true until doneSendData clears the flag.
		boolean retVal = false;
		synchronized (sendLock) {
			if (!sendInProgress) {
				sendInProgress = true;
				retVal = true;
			}
		}
		return retVal;
	}

	@NoMBean
	public byte[] getLeftOverData() {
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing() {
		return leftOverMissing;
	}

	@NoMBean
	public void setLeftOverData(byte[] data, int start, int len) {
		setLeftOverData(data, start, len, 0);
	}

	@NoMBean
	public void setLeftOverData(byte[] data, int start, int len, int missing) {
		leftOverData = new byte[len];
		leftOverMissing = missing;
		System.arraycopy(data, start, leftOverData, 0, len);
	}

	@NoMBean
	public void clearLeftOverData() {
		leftOverData = null;
		leftOverMissing = 0;
	}

	@NoMBean
	public boolean isLeftOverData() {
		return leftOverData != null;
	}

	@NoMBean
	public List getReqAMFObjs() {
		return reqAMFObjs;
	}

	public int getReceiveChunkSize() {
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize) {
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize() {
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize) {
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
	public WMSProperties getProperties() {
		return properties;
	}

	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public boolean isAcceptConnection() {
		return acceptConnection;
	}

	@NoMBean
	public void setAcceptConnection(boolean acceptConnection) {
		this.acceptConnection = acceptConnection;
	}

	@NoMBean
	public void acceptConnection() {
		acceptConnection((AMFData) null);
	}

	@NoMBean
	public void acceptConnection(String jsonData) {
		acceptConnection(new AMFDataItem(jsonData));
	}

	@NoMBean
	public void acceptConnection(AMFData data) {
		this.acceptConnection = true;
		this.acceptConnectionObj = data;
	}

	@NoMBean
	public void rejectConnection() {
		rejectConnection(null, (AMFData) null);
	}

	@NoMBean
	public void rejectConnection(String jsonData) {
		rejectConnection(null, new AMFDataItem(jsonData));
	}

	@NoMBean
	public void rejectConnection(AMFData netConnectionCloseObj) {
		rejectConnection(null, netConnectionCloseObj);
	}

	@NoMBean
	public void rejectConnection(String description, String jsonData) {
		rejectConnection(description, new AMFDataItem(jsonData));
	}

	@NoMBean
	public void rejectConnection(String description, AMFData netConnectionCloseObj) {
		this.acceptConnection = false;
		if (netConnectionCloseObj != null)
			this.acceptConnectionObj = netConnectionCloseObj;
		if (description != null)
			this.acceptConnectionDescription = description;
	}

	@NoMBean
	public void redirectConnection(String url) {
		redirectConnection(url, null, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String url, String description) {
		redirectConnection(url, description, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String url, String description, String jsonData) {
		redirectConnection(url, description, new AMFDataItem(jsonData));
	}

	@NoMBean
	public void redirectConnection(String url, String description, AMFData netConnectionCloseObj) {
		this.acceptConnection = false;
		if (netConnectionCloseObj != null)
			this.acceptConnectionObj = netConnectionCloseObj;
		if (description != null)
			this.acceptConnectionDescription = description;

		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();

		acceptConnectionExObj.put(Base64.copyValueOf("", -14 - 48), new AMFDataItem(url));
		acceptConnectionExObj.put(FileChunk.getChars(92 - 74, ""), new AMFDataItem(302));
		acceptConnectionExIsRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect() {
		return acceptConnectionExIsRedirect;
	}

	@NoMBean
	public IVHost getVHost() {
		return vHost;
	}

	public int getLastStreamId() {
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId) {
		this.lastStreamId = lastStreamId;
	}

	@NoMBean
	public void call(String functionName, IModuleCallResult callResult, Object... params) {
		callInternal(functionName, callResult, AMFUtils.convertParams(params));
	}

	public void call(String functionName) {
		callInternal(functionName, (IModuleCallResult) null, (AMFData[]) null);
	}

	@NoMBean
	public void callInternal(String functionName, IModuleCallResult callResult, AMFData results[]) {
		double index = 0;
		if (callResult != null)
			index = this.callResults.add(callResult);

		ResponseFunction call = new ResponseFunction(this);
		call.createDefaultMessage(functionName, index);
		call.setRetAMFNumber(4);
		call.setSrc(0);
		call.setTimecode(0);
		if (results != null) {
			for (int i = 0; i < results.length; i++)
				call.addBody(results[i]);
		}

		getRespFunctions().add(call);
	}

	@NoMBean
	public ClientCallResults getCallResults() {
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream) {
		synchronized (registeredStreams) {
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream) {
		synchronized (registeredStreams) {
			registeredStreams.remove(stream);
		}
	}

	/**
	 * Closes one stream if it is open, while holding the stream's monitor. It returns early for
	 * null or for a stream with no container. Play streams are removed by name from the
	 * application instance. Publish streams first queue any pending record-stop and publish-stop
	 * status messages. Each flag is cleared after its message, so a second close sends nothing.
	 */
	public void closeOpenStream(IMediaStream stream) {
		if (stream == null)
			return;

		MediaStreamMap streamsContainer = stream.getStreams();
		if (streamsContainer == null)
			return;

		synchronized (stream) {
			if (stream.isOpen()) {
				stream.close();
				if (stream.isPlay()) {
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);

				} else {

					Object stCode = null;
					double clientId = getClientId();

					ResponseFunctions responses = getRespFunctions();

					if (stream.isSendRecordStopLogEvent()) {
						ResponseFunction audioResp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						audioResp.createDefaultMessage(FileChunk.getChars(121 + 13, ""), 0);
						audioResp.setSrc(stream.getSrc());
						AMFDataObj props = new AMFDataObj();
						props.put(Base64.copyValueOf("", 94 - 39), new AMFDataItem(FileChunk.getChars(49 + 93, "")));
						props.put(Base64.copyValueOf("", 17 * 61), new AMFDataItem(FileChunk.getChars(9 + 13, "")));
						props.put(FileChunk.getChars(296 / 74, ""), new AMFDataItem(FileChunk.getChars(295 / 81, "") + stream.getName() + ""));
						props.put(FileChunk.getChars(54 - 26, ""), new AMFDataItem(clientId));

						audioResp.addBody(props);
						responses.add(audioResp);

						stream.setSendRecordStopLogEvent(false);
					}

					if (stream.isSendPublishStopLogEvent()) {
						ResponseFunction audioResp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						audioResp.createDefaultMessage(FileChunk.getChars(56 - -27, ""), 0);
						audioResp.setSrc(stream.getSrc());
						AMFDataObj props = new AMFDataObj();
						props.put(Base64.copyValueOf("", -9 - 13), new AMFDataItem(FileChunk.getChars(61 - -18, "")));
						props.put(FileChunk.getChars(34 + 95, ""), new AMFDataItem(FileChunk.getChars(11 - 14, "")));
						props.put(FileChunk.getChars(1622 / 252, ""), new AMFDataItem(stream.getName() + Base64.copyValueOf("", 57 + 16)));
						props.put(Base64.copyValueOf("", 85 + 89), new AMFDataItem(clientId));

						audioResp.addBody(props);
						responses.add(audioResp);
						streamsContainer.notifyPlayUnpublish(stream);
						stream.setSendPublishStopLogEvent(false);
					}

					// Publishing is ended for every non-play stream, whether or not a status
					// message was sent.
					stream.publish();
					stream.stopPublishing();

				}

				// Second phase: play streams log and send their stop once, guarded by the
				// play-stop flag. Publish streams free their name in the container and log record
				// and unpublish events before listeners are notified.
				if (stream.isPlay()) {
					if (stream.isSendPlayStopLogEvent()) {
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(1312 / 201, ""), "", 200, stream.getName());
						stream.setSendPlayStopLogEvent(false);

						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}
				} else {
					streamsContainer.clearStreamName(stream.getName(), stream);

					if (stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 72 - 61), "", 200, stream.getName());
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(35 * 57, ""), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());

				}

			}
		}
	}

	@NoMBean
	public void removeOpenStreams() {
		List<IMediaStream> list = new ArrayList<IMediaStream>();
		synchronized (registeredStreams) {
			list.addAll(registeredStreams);
		}
		for (IMediaStream stream : list) {
			if (stream == null)
				continue;
			closeOpenStream(stream);
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}

	}

	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject) {
		synchronized (sharedObjects) {
			if (!sharedObjects.contains(sharedObject)) {
				sharedObjects.add(sharedObject);
			}
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject) {
		synchronized (sharedObjects) {
			if (sharedObjects.contains(sharedObject)) {
				sharedObjects.remove(sharedObject);
			}
		}
	}

	/**
	 * Snapshots the list before calling removeClient, so the sharedObjects monitor is not held
	 * during those calls.
	 */
	private final void removeSharedObjects() {
		List<ISharedObject> list = new ArrayList<ISharedObject>();
		synchronized (sharedObjects) {
			list.addAll(sharedObjects);
		}
		for (ISharedObject sharedObject : list)
			sharedObject.removeClient(this);
	}

	@NoMBean
	public void getSharedObjectUpdates() {
		synchronized (sharedObjects) {
			for (SharedObject sharedObject : (List<SharedObject>) (List) sharedObjects) {
				sharedObject.getClientUpdates(this);
			}
		}
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings() {
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings() {
		this.fastPlaySettings = null;
	}

	@NoMBean
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(13 * 59, ""), new Double(elapsedTime.getTime() / (double) 1000));
		return;
	}

	@NoMBean
	public void clearLoggingValues() {
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", -45 - 14));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(11 * 41, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-24 - -63, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(5 - 60, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(29 - -64, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 49 * 59));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 11 * 21));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 1662 / 248));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(70 + 3, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 1397 / 227));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", -50 - -13));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", -52 - 38));
		return;
	}

	@NoMBean
	public void updateLoggingValues() {

		if (appInstance != null) {
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(51 * 29, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(701 / 116, ""), appInstance.getName());
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(49 - 40, ""), getVHost().getName());

		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 35 - -37), getIp());
		if (protocol == 3) {
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(9 * 55, ""), ssl ? Base64.copyValueOf("", 15 + 97) : (encrypted ? FileChunk.getChars(57 * 7, "") : FileChunk.getChars(625 / 95, "")));
		} else {
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(61 * 45, ""), ssl ? Base64.copyValueOf("", 7 * 23) : (encrypted ? FileChunk.getChars(1130 / 176, "") : FileChunk.getChars(72 + 29, "")));
		}

		String uri = getUri();
		String query = getQueryStr();
		if (query.length() > 0)
			uri = uri + "" + query;

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", FileChunk.getChars(59 + 125, ""));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(228 / 35, ""), uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 32 + 47), getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(116 / 38, ""), query);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1418 / 204, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(25 + 105, ""), getFlashVer());

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(13 * 19, ""), new Integer(getClientId()));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-46 - 43, ""), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 27 * 63), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(59 * 59, ""), new Long(this.totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 40 + 97), new Long(this.totalIOPerformance.getMessagesInBytes()));

		return;
	}

	@NoMBean
	public void setThreadContext() {
		if (Thread.currentThread() instanceof VHostWorkerThread) {
			VHostWorkerThread clientWorker = (VHostWorkerThread) Thread.currentThread();
			clientWorker.setClient(this);
		}
		return;
	}

	@NoMBean
	public int ping(IModulePingResult pingResult) {
		long pingMillis = System.currentTimeMillis() - connectTime;
		int index = (int) (pingMillis % 4294967296L & 0xFFFFFFFFL);
		while (pingResults.exists(index)) {
			pingMillis++;
			index = (int) (pingMillis % 4294967296L & 0xFFFFFFFFL);
		}
		ResponseFunction call = new ResponseFunction(this);

		byte data[] = {};
		call.addBytes(data);
		getRespFunctions().add(call);
		pingResults.add(pingMillis, index, pingResult);
		return index;
	}

	@NoMBean
	public void handlePingResult(int index, boolean result) {
		pingResults.handleResult(this, index, result);
	}

	@NoMBean
	public void checkPingTimeout() {
		long messageBytesWaiting = ioSession == null ? 0 : ioSession.getScheduledWriteBytes();
		if (messageBytesWaiting == 0) {
			long pingMs = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, pingMs);
		}
	}

	public long getLastValidateTime() {
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime) {
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection() {
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection) {
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient() {
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient) {
		// Setting the flag to true also runs doIdle at once, so the idle path sees the shutdown
		// without waiting for the next idle tick.
		this.shutdownClient = shutdownClient;
		if (shutdownClient) {
			doIdle();
		}
	}

	public long getConnectTime() {
		return connectTime;
	}

	public long getPingRoundTripTime() {
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime) {
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int index) {
		callResults.setResultIndex(index);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}

	public String getDateStarted() {
		return elapsedTime.getDateString();
	}

	public String getTimeRunning() {
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds() {
		return elapsedTime.getTimeSeconds();
	}

	public File getStreamFile(String streamName) {
		return getStreamFile(streamName, Base64.copyValueOf("", 57 - -42), false);
	}

	public File getStreamFile(String streamName, String suffix) {
		return getStreamFile(streamName, suffix, false);
	}

	/**
	 * Builds the file path under the instance's storage directory. With createSubDirs, each parent
	 * directory level is created in turn, and the method returns null as soon as a level resolves
	 * outside the storage directory. Failures to create a directory are ignored, and the final
	 * file path is checked the same way.
	 */
	public File getStreamFile(String streamName, String suffix, boolean createSubDirs) {
		File streamFile = null;
		streamName = streamName.replace("", "");
		String streamPaths[] = streamName.split(Base64.copyValueOf("", 100 - 50));
		File storageDir = new File(getAppInstance().getStreamStoragePath());
		if (createSubDirs && streamPaths.length > 1) {
			String currStreamPath = getAppInstance().getStreamStoragePath();
			for (int i = 0; i < streamPaths.length - 1; i++) {
				currStreamPath += File.separatorChar + streamPaths[i];
				File parentSubDir = new File(currStreamPath);
				if (!isInsideFolder(storageDir, parentSubDir))
					return null;
				if (!parentSubDir.exists()) {
					try {
						parentSubDir.mkdir();
					} catch (Exception e) {
					}
				}
			}
		}
		String streamFilePath = getAppInstance().getStreamStoragePath() + File.separatorChar + streamName + "" + suffix;
		streamFile = new File(streamFilePath);
		if (!isInsideFolder(storageDir, streamFile))
			return null;
		return streamFile;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. Adding the trailing
	 * separator keeps a sibling such as base+"2" from matching base. The base itself counts as
	 * inside, and an IOException counts as outside.
	 */
	private static boolean isInsideFolder(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public int getBufferTime() {
		return bufferTime;
	}

	public void setBufferTime(int bufferTime) {
		this.bufferTime = bufferTime;
	}

	@NoMBean
	public AMFObj getResponseAMFObj(int index) {
		return this.respAMFObjs.get(index);
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort() {
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort) {
		this.serverHostPort = serverHostPort;
	}

	public boolean isSecure() {
		return ssl || encrypted;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isImmediateIdle() {
		synchronized (immediateIdleLock) {
			return immediateIdle;
		}
	}

	public void setImmediateIdle(boolean immediateIdle) {
		synchronized (immediateIdleLock) {
			this.immediateIdle = immediateIdle;
		}
	}

	@NoMBean
	public boolean clearImmediateIdle() {
		boolean retVal = false;
		synchronized (immediateIdleLock) {
			retVal = immediateIdle;
			immediateIdle = false;
		}
		return retVal;
	}

	@NoMBean
	public IoSession getIoSession() {
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}

	@NoMBean
	public void doIdle() {
		IoSession _ioSession = this.ioSession;
		if (_ioSession != null) {
			touch();
			boolean idleInternal = true;

			RtmpSessionInfo info = (RtmpSessionInfo) _ioSession.getAttribute(FileChunk.getChars(217 / 41, ""));
			if (info != null) {
				synchronized (_ioSession) {
					if (info.getInHandler() > 0) {
						idleInternal = false;
						info.addMessageQueue(null);
					}
				}
			}

			if (idleInternal) {
				// Delivers the idle event through the Apache MINA filter chain as a both-idle
				// event.
				_ioSession.getFilterChain().fireSessionIdle(_ioSession, IdleStatus.BOTH_IDLE);
			}
			((BaseIoSession) _ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}

	public int getIdleFrequency() {
		return this.idleFrequency;
	}

	public void setIdleFrequency(int newIdleFrequency) {
		this.idleFrequency = newIdleFrequency;
	}

	public String getSharedObjectReadAccess() {
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess() {
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess() {
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess() {
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener() {
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj objValue) {
		this.acceptConnectionAttributes.put(key, objValue);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, String strValue) {
		this.acceptConnectionAttributes.put(key, new AMFDataItem(strValue));
	}

	public Map getAcceptConnectionAttributes() {
		return this.acceptConnectionAttributes;
	}

	public long getTimebase() {
		return timebase;
	}

	public void setTimebase(long timebase) {
		this.timebase = timebase;
	}

	public void incWaitingForIOCount() {
		synchronized (waitingLock) {
			waitingForIOCount++;
			waitingSince = -1;
		}
	}

	public void decWaitingForIOCount() {
		synchronized (waitingLock) {
			waitingForIOCount--;
			waitingSince = -1;
		}
	}

	/**
	 * The first call that sees waits outstanding starts the timer. Later calls warn once the wait
	 * passes 60 seconds; for example, a call 61000 ms after the timer started logs 61000. The
	 * warning is logged outside the lock.
	 */
	public boolean isWaitingForIO() {
		boolean warn = false;
		long ms = -1;
		boolean waiting;
		synchronized (waitingLock) {
			if (waitingForIOCount > 0) {
				long now = System.currentTimeMillis();
				if (waitingSince < 0) {
					waitingSince = now;
				} else if ((now - waitingSince) > (60 * 1000)) {
					warn = true;
					ms = now - waitingSince;
				}
			}
			waiting = (waitingForIOCount != 0);
		}

		if (warn) {
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.copyValueOf("", -57 - -10) + clientId + FileChunk.getChars(684 / 222, "") + ms);
		}
		return waiting;
	}

	public String getRepeaterOriginUrl() {
		// Prefers the client's own origin url and falls back to the application instance's.
		String originUrl = repeaterOriginUrl;
		if (originUrl == null && appInstance != null)
			originUrl = appInstance.getRepeaterOriginUrl();
		return originUrl;
	}

	public void setRepeaterOriginUrl(String originUrl) {
		this.repeaterOriginUrl = originUrl;
	}

	/**
	 * Resolution order is application instance, then vhost, then 12000 ms. The limit getters below
	 * follow the same order.
	 */
	public int getPingTimeout() {
		if (appInstance != null)
			return appInstance.getPingTimeout();
		if (vHost != null)
			return vHost.getPingTimeout();
		return 12 * 1000;
	}

	public int getValidationFrequency() {
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		if (vHost != null)
			return vHost.getValidationFrequency();
		return VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes() {
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		if (vHost != null)
			return vHost.getMaximumPendingWriteBytes();
		return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes() {
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		if (vHost != null)
			return vHost.getMaximumPendingReadBytes();
		return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime() {
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		if (vHost != null)
			return vHost.getMaximumSetBufferTime();
		return MAXIMUMSETBUFFERTIME;
	}

	/**
	 * Cached tri-state result of comparing the referrer with a fixed string; it is computed once.
	 */
	public boolean isLiveRepeater() {
		if (liveRepeaterCache == 0) {
			liveRepeaterCache = referrer.equals(Base64.copyValueOf("", 26 - 62)) ? 1 : -1;
		}
		return liveRepeaterCache > 0;
	}

	/**
	 * Caches the comparison result. A result of 0 (versions equal) is stored as 1, so equal
	 * versions count as capable. The two checks below work the same way.
	 */
	public boolean isFlashVersionH264Capable() {
		if (flashVersionH264Cache == 0) {
			int mustHave[] = {};
			flashVersionH264Cache = testFlashVersion(mustHave);
			if (flashVersionH264Cache == 0)
				flashVersionH264Cache = 1;
		}
		return flashVersionH264Cache > 0;
	}

	public boolean isFlashVersion90115() {
		if (flashVersion90115Cache == 0) {
			int mustHave[] = {};
			flashVersion90115Cache = testFlashVersion(mustHave);
			if (flashVersion90115Cache == 0)
				flashVersion90115Cache = 1;
		}
		return flashVersion90115Cache > 0;
	}

	public boolean isFlashVersion10() {
		if (flashVersion10Cache == 0) {
			int mustHave[] = {};
			flashVersion10Cache = testFlashVersion(mustHave);
			if (flashVersion10Cache == 0)
				flashVersion10Cache = 1;
		}
		return flashVersion10Cache > 0;
	}

	/**
	 * If the version string equals one fixed value, false is returned without caching, so that
	 * case is tested again on each call. Otherwise the cache becomes 1 when the string starts with
	 * either of two prefixes and -1 when it does not.
	 */
	public boolean isFlashMediaLiveEncoder() {
		if (flashMediaLiveEncoderCache == 0) {
			String flashVer = getFlashVer();
			if (flashVer != null) {
				if (flashVer.equals(Base64.copyValueOf("", 1156 / 248))) {
					return false;
				}
				flashMediaLiveEncoderCache = flashVer.startsWith(Base64.copyValueOf("", -7 - 27)) || flashVer.startsWith(FileChunk.getChars(9 * 37, "")) ? 1 : -1;
			}
		}
		return flashMediaLiveEncoderCache > 0;
	}

	/**
	 * Takes the second space-separated token of the version string and splits it into parts. Parts
	 * are compared in order with mustHave, and the first difference returns -1 (lower) or 1
	 * (higher). The result is 0 when all compared parts match, and -1 when there is no second
	 * token. Parts that are not numbers are skipped.
	 */
	public int testFlashVersion(int mustHave[]) {
		int retval = -1;
		String flashVer = getFlashVer();
		if (flashVer != null) {
			flashVer = flashVer.trim();
			if (flashVer.length() > 0) {
				String lameTokens[] = flashVer.split(" ");
				if (lameTokens.length >= 2) {
					flashVer = lameTokens[1].trim();
					if (flashVer.length() > 0) {
						String tokens[] = flashVer.split(Base64.copyValueOf("", 557 / 113));
						retval = 0;

						for (int i = 0; i < Math.min(mustHave.length, tokens.length); i++) {
							try {
								int clientFlashVersion = Integer.parseInt(tokens[i]);

								if (clientFlashVersion < mustHave[i])
									return -1;
								else if (clientFlashVersion > mustHave[i])
									return 1;
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}

		return retval;
	}

	public boolean isObjectEncodingAMF3() {
		// Any non-zero encoding is treated as AMF3 and zero as AMF0.
		return objectEncoding != 0;
	}

	public boolean isObjectEncodingAMF0() {
		return objectEncoding == 0;
	}

	/**
	 * Pushes the new encoding to the default object and every allocated slot; slots allocated
	 * later take it from the field.
	 */
	public void setObjectEncoding(int objectEncoding) {
		this.objectEncoding = objectEncoding;
		defaultAMFObj.setObjectEncoding(objectEncoding);
		for (AMFObj amfObj : respAMFObjs) {
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
		return;
	}

	public int getObjectEncoding() {
		return objectEncoding;
	}

	public RTPStream getRTPStream() {
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream stream) {
		rtpStream.set(stream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn() {
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn) {
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut() {
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut) {
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId() {
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId) {
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj() {
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj) {
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj() {
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj) {
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription() {
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription) {
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime() {
		return elapsedTime;
	}

	public int getLiveRepeaterCapabilities() {
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities) {
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String name) {
		fcSubscribe(name, null);
	}

	/**
	 * Resolves the stream type, falling back to a default when getStreamType is null, and looks up
	 * its definition. When no caster name is given, it is read from the definition's properties
	 * and then overridden by the instance's stream properties. The definition also decides whether
	 * the name is mapped through the media caster.
	 */
	public void fcSubscribe(String name, String mediaCasterName) {
		String streamType = Base64.copyValueOf("", 26 + 42);
		String vstreamType = getStreamType();
		if (vstreamType != null)
			streamType = vstreamType;

		boolean useMediaCaster = false;
		// Requires appInstance to be set; a null instance throws here.
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null) {
			if (mediaCasterName == null) {
				mediaCasterName = streamDef.getProperties().getPropertyStr(FileChunk.getChars(11 + 28, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.copyValueOf("", 6 + 71), mediaCasterName);
			}
			useMediaCaster = streamDef.getProperties().getPropertyBoolean(Base64.copyValueOf("", 335 / 96), useMediaCaster);
		}

		fcSubscribe(name, mediaCasterName, useMediaCaster);
	}

	/**
	 * Acquires the media caster stream item under the map's write lock, then records it under
	 * fcSubscribeLock. The write lock is released before fcSubscribeLock is taken, so the two are
	 * never held together. Nothing is recorded when the caster is unknown or the acquire fails.
	 */
	public void fcSubscribe(String name, String mediaCasterName, boolean mapToMediaCasterName) {
		if (mapToMediaCasterName) {
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, name);
		}

		MediaCasterStreamItem item = null;

		if (mediaCasterName != null) {
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();

			lock.writeLock().lock();
			try {
				MediaCasterItem mediaCasterItem = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem != null) {
					item = mediaCasterStreams.acquire(name, mediaCasterItem);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(79 + 124, "") + e.toString());
			} finally {
				lock.writeLock().unlock();
			}
		}

		if (item != null) {
			synchronized (fcSubscribeLock) {
				if (fcSubscribeMap == null)
					fcSubscribeMap = new HashMap<String, FCSubscribeHolder>();

				FCSubscribeHolder holder = fcSubscribeMap.get(name);
				if (holder == null) {
					holder = new FCSubscribeHolder();
					holder.key = name;
					holder.mediaCasterName = mediaCasterName;
					fcSubscribeMap.put(holder.key, holder);
				}
				holder.refCount++;
				holder.items.add(item);
			}
		}
	}

	/**
	 * Detaches all items under fcSubscribeLock, then releases them under the media caster write
	 * lock after fcSubscribeLock is let go. This keeps the same lock order as fcSubscribe.
	 */
	public void fcUnSubscribeAll() {
		List<MediaCasterStreamItem> itemList = new ArrayList<MediaCasterStreamItem>();
		synchronized (fcSubscribeLock) {
			if (fcSubscribeMap != null) {
				for (FCSubscribeHolder holder : fcSubscribeMap.values()) {
					itemList.addAll(holder.items);
					holder.items.clear();
				}
				fcSubscribeMap.clear();
			}
		}

		if (itemList.size() > 0) {
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();
			try {
				for (MediaCasterStreamItem item : itemList) {
					item.release();
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.copyValueOf("", 21 - -15) + e.toString());
				e.printStackTrace();
			} finally {
				lock.writeLock().unlock();
			}
		}

	}

	/**
	 * Resolves the stream type and media caster flag the same way as fcSubscribe, but without a
	 * caster name.
	 */
	public void fcUnSubscribe(String name) {
		String streamType = Base64.copyValueOf("", 106 + 59);
		String vstreamType = getStreamType();
		if (vstreamType != null)
			streamType = vstreamType;

		boolean useMediaCaster = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null) {
			useMediaCaster = streamDef.getProperties().getPropertyBoolean(FileChunk.getChars(37 - 23, ""), useMediaCaster);
		}
		fcUnSubscribe(name, useMediaCaster);
	}

	/**
	 * Decrements the name's count and takes its oldest item under fcSubscribeLock, then releases
	 * that one item under the media caster write lock. A name with no holder or no items releases
	 * nothing.
	 */
	public void fcUnSubscribe(String name, boolean mapToMediaCasterName) {
		if (mapToMediaCasterName) {
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, name);
		}

		MediaCasterStreamItem item = null;
		synchronized (fcSubscribeLock) {
			if (fcSubscribeMap != null) {
				FCSubscribeHolder holder = fcSubscribeMap.get(name);
				if (holder != null) {
					holder.refCount--;
					if (holder.items.size() > 0) {
						item = holder.items.remove(0);
					}
				}
			}
		}

		if (item != null) {
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();

			lock.writeLock().lock();
			try {
				item.release();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(29 * 55, "") + e.toString());
			} finally {
				lock.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache() {
		return streamCache;
	}

	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections) {
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Pre-increment, so from 0 the first call returns 1.
	 */
	public long incAndGetLastReqChunkCounter() {
		lastReqChunkCounter = lastReqChunkCounter + 1;
		return lastReqChunkCounter;
	}

	public long getLastReqChunkCounter() {
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter) {
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock() {
		return requestLock;
	}

	/**
	 * Created on first call, so the returned map is never null.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending() {
		if (this.requestPending == null)
			this.requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return this.requestPending;
	}

	public long getRequestRTMPTSequence() {
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long seq) {
		this.requestRTMPTSequence = seq;
	}

}
