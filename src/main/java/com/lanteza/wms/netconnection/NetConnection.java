/*
 * Holds the state of one outgoing connection: connect opens the session through the vhost's
 * NetConnectionConnection, and every outgoing message is built as a ResponseFunction and queued in
 * respFunctions. Calls that pass a result handler take their transaction number from callResults,
 * and pings are written as raw control bytes whose ids are tracked in pingResults. Each registered
 * stream gets a block of three chunk-stream slots in respAMFObjs, and that list, its index map and
 * the stream list are all guarded by the registeredStreams monitor. Byte counters and the
 * receive-confirm threshold are kept here for the code that reads and writes the session.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

// the server's own outgoing RTMP connection to another server
public class NetConnection implements INetConnection
{
	/**
	 * Step by which nextConfirmBytesReceived grows, and also its first value.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	public static final int DEFAULT_CHUNKSIZE = 128;
	/**
	 * Milliseconds between keepalive pings in checkLastIdlePing.
	 */
	public static final int IDLE_PING_INTERVAL = 30000;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	private int clientId = -1;
	private IoSession session = null;
	/**
	 * Also the zero point of ping ids, because ping counts milliseconds from this time.
	 */
	private long connectTime = System.currentTimeMillis();
	/**
	 * checkLastIdlePing sends no ping while this value is below 2.
	 */
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	/**
	 * This default applies only when there is no app instance or no vhost; otherwise the
	 * constructor uses the vhost's client idle frequency.
	 */
	private int idleFrequency = 250;
	private String streamType = null;
	/**
	 * This encoding is handed to every AMFObj that this class creates.
	 */
	private int objectEncoding = 0;
	private int liveRepeaterCapabilities = 0;
	private IMediaStream targetStream = null;

	private byte[] leftOverData = null;
	private int receiveChunkSize = DEFAULT_CHUNKSIZE;
	private int sendChunkSize = DEFAULT_CHUNKSIZE;
	/**
	 * Indexed by chunk stream id. Slots 0 to 4 exist from construction, and null marks an unused
	 * slot.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps each registered stream to the first of its three slots in respAMFObjs.
	 */
	private Map<IMediaStream, Integer> streamRespAMFIndexes = new HashMap<IMediaStream, Integer>();
	/**
	 * Its monitor also guards respAMFObjs and streamRespAMFIndexes.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Hands out the transaction numbers of outgoing calls that carry a result handler.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Snapshot of totalIOPerformance taken at the last addIOPerformance call; the next difference
	 * is measured from it.
	 */
	private IOPerformanceCounter lastTotalIOPerformance = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	private long lastValidateTime = System.currentTimeMillis();
	private boolean validatingConnection = false;
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = -1;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		if (appInstance != null && appInstance.getVHost() != null)
			this.idleFrequency = appInstance.getVHost().getClientIdleFrequency();

		// chunk streams 2 (control), 3 (commands) and 4 are there from the start
		for (int i = 0; i <= 4; i++)
		{
			// Five nulls make indexes 0 to 4 valid, so the set calls below can fill slots 3 and 4.
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		// Slot 3 carries the connection-level commands, which use setRetAMFNumber(3).
		// getRespAMFDataObj also falls back to it for a stream that is not registered.
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	// opens the TCP connection; the handshake goes on in the session handler and ends in handshakeResult
	public void connect(String hostname, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
		this.handshake = 0;
		this.connectTime = System.currentTimeMillis();
		// appInstance must be non-null, and its vhost must be a VHost, or this line throws.
		NetConnectionConnection connection = ((VHost) appInstance.getVHost()).getNetConnectionConnection();
		// The returned session is the one that close, doIdle and checkPingTimeout act on.
		this.session = connection.connect(this, hostname, port, connectTimeout);
	}

	public IoSession getSession()
	{
		return session;
	}

	public void close()
	{
		// session is read once into a local, so the null check and the close call act on the same
		// object.
		IoSession s = session;
		if (s != null)
			s.close();
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	// three chunk streams per stream: data, audio, video
	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			// The stream is added before the duplicate check. A second registration of the same
			// stream therefore adds another list entry but keeps its existing slots.
			registeredStreams.add(stream);
			if (streamRespAMFIndexes.containsKey(stream))
				return;
			int index;
			// Searches for the first free block at 5, 8, 11 and so on, stopping at a null data
			// slot or past the end of the list; the while loop then grows the list to fit.
			// Example: at size 5 the loop does not run, index is 5, and the list grows to 8. If
			// slot 5 is taken, index becomes 8 and the list grows to 11.
			for (index = 5; index <= respAMFObjs.size() - 3; index += 3)
			{
				if (respAMFObjs.get(index) == null)
					break;
			}
			while (respAMFObjs.size() < index + 3)
				respAMFObjs.add(null);
			streamRespAMFIndexes.put(stream, new Integer(index));
			for (int i = 0; i < 3; i++)
				respAMFObjs.set(index + i, new AMFObj(index + i, objectEncoding));
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			// Slots are set to null rather than removed, so later indexes stay put and
			// registerStream can reuse the freed block.
			registeredStreams.remove(stream);
			Integer index = streamRespAMFIndexes.remove(stream);
			if (index != null)
			{
				for (int i = 0; i < 3; i++)
					respAMFObjs.set(index.intValue() + i, null);
			}
		}
	}

	private final AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			// Returns the first slot of the stream's block, or slot 3 for a stream that is not
			// registered.
			Integer index = streamRespAMFIndexes.get(stream);
			if (index != null)
				return respAMFObjs.get(index.intValue());
		}
		return respAMFObjs.get(3);
	}

	public AMFObj getResponseAMFObj(int index)
	{
		synchronized (registeredStreams)
		{
			// An out-of-range index returns null instead of throwing, and a freed slot also
			// returns null.
			if (index < 0 || index >= respAMFObjs.size())
				return null;
			return respAMFObjs.get(index);
		}
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int start, int len)
	{
		// The range is copied, so the caller may reuse its buffer; len 0 gives an empty array, not
		// null.
		leftOverData = new byte[len];
		System.arraycopy(data, start, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	// a whole incoming message was taken apart: the target stream may pass its packet on
	public void packetComplete()
	{
		// Only a MediaStream target is notified; any other IMediaStream, or null, is ignored.
		IMediaStream stream = targetStream;
		if (stream instanceof MediaStream)
			((MediaStream) stream).packetComplete();
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	public long incrementTotalInBytes(int inc)
	{
		return totalIOPerformance.incrementMessagesIn(inc);
	}

	public long incrementTotalOutBytes(int inc)
	{
		return totalIOPerformance.incrementMessagesOut(inc);
	}

	public long incrementMediaInBytes(int inc)
	{
		return mediaIOPerformance.incrementMessagesIn(inc);
	}

	// adds what came and went since the last call
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter inc)
	{
		// The snapshot is handed to addDifference with the previous snapshot and then becomes the
		// new base, so each call measures from the last one. The method returns the live total
		// counter, not the snapshot.
		IOPerformanceCounter now = totalIOPerformance.clone();
		inc.addDifference(now, lastTotalIOPerformance);
		lastTotalIOPerformance = now;
		return totalIOPerformance;
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public long incrementNextConfirmBytesReceived()
	{
		// The thresholds run 625500, 1251000, 1876500 and so on.
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public Map<Integer, RequestFunction> getPartialFunctions()
	{
		return partialFunctions;
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void addPartialFunction(Integer wmsNumber, RequestFunction function)
	{
		partialFunctions.put(wmsNumber, function);
	}

	public List<AMFObj> getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	// a call of the other server on the connection itself: answered when it waits for a result
	public void handleCallback(RequestFunction function)
	{
		AMFDataList message = function.getMessage();
		// The name must be at index 0 and the transaction id at index 1; shorter messages are
		// dropped unanswered.
		if (message == null || message.size() < 2)
			return;
		WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: " + message.getString(0));
		double transactionId = message.get(1).getType() == AMFData.DATA_TYPE_NUMBER ? message.getDouble(1) : 0;
		// A non-number id counts as 0, and only a positive id gets a _result echoing it on chunk
		// stream 3, source 0, timecode 0.
		if (transactionId > 0)
		{
			ResponseFunction result = new ResponseFunction(this);
			result.createDefaultMessage("_result", transactionId);
			result.setRetAMFNumber(3);
			result.setSrc(0);
			result.setTimecode(0);
			respFunctions.add(result);
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	// runs the session handler's idle work now
	public void doIdle()
	{
		IoSession s = session;
		if (s == null)
			return;
		// Fires the idle event through the filter chain on the calling thread and raises MINA's
		// both-idle count. The cast requires the session to be a BaseIoSession.
		s.getFilterChain().fireSessionIdle(s, IdleStatus.BOTH_IDLE);
		((BaseIoSession) s).increaseIdleCount(IdleStatus.BOTH_IDLE);
	}

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj params)
	{
		// Without a handler the transaction number is 0; with one, callResults.add supplies the
		// number under which the reply is matched.
		double index = (callResult != null) ? callResults.add(callResult) : 0;
		ResponseFunction call = new ResponseFunction(this);
		call.createConnectMessage("connect", index);
		// The caller's params object becomes the body that follows the connect header.
		call.addBody(params);
		call.setRetAMFNumber(3);
		call.setSrc(0);
		call.setTimecode(0);
		respFunctions.add(call);
	}

	public void call(String functionName, INetConnectionCallResult callResult, Object... params)
	{
		double index = (callResult != null) ? callResults.add(callResult) : 0;
		ResponseFunction call = new ResponseFunction(this);
		call.createDefaultMessage(functionName, index);
		call.setRetAMFNumber(3);
		call.setSrc(0);
		call.setTimecode(0);
		// Params are converted by AMFUtils.convertParams and appended in order after the name and
		// transaction number.
		addParams(call, params);
		respFunctions.add(call);
	}

	// a call on a stream goes on the stream's data chunk stream with the stream id
	public void call(String functionName, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		double index = (callResult != null) ? callResults.add(callResult) : 0;
		// Built on the stream's own AMFObj instead of setRetAMFNumber(3), and addressed by the
		// stream's source id. The stream must therefore be non-null.
		ResponseFunction call = new ResponseFunction(this, getRespAMFDataObj(stream));
		call.createDefaultMessage(functionName, index);
		call.setSrc(stream.getSrc());
		call.setTimecode(0);
		addParams(call, params);
		respFunctions.add(call);
	}

	private final void addParams(ResponseFunction call, Object[] params)
	{
		AMFData[] amfParams = AMFUtils.convertParams(params);
		// A null conversion adds no body.
		if (amfParams == null)
			return;
		for (int i = 0; i < amfParams.length; i++)
			call.addBody(amfParams[i]);
	}

	// RTMP user control ping request (event 6) with the ping id as its time value
	public int ping(INetConnectionPingResult pingResult)
	{
		// A ping id is the number of milliseconds since connectTime, cut to 32 bits. If that id is
		// still pending, the time is stepped by 1 ms until the id is free. Example: a tracked ping
		// at 1500 ms followed by another ping in the same millisecond gives 1500 and then 1501.
		long pingMillis = System.currentTimeMillis() - connectTime;
		int index = (int) (pingMillis & 0xFFFFFFFFL);
		while (pingResults.exists(index))
		{
			pingMillis++;
			index = (int) (pingMillis & 0xFFFFFFFFL);
		}
		writePing(index);
		// With a null handler the id is only returned and not tracked. The full long time is
		// stored alongside the id.
		if (pingResult != null)
			pingResults.add(pingMillis, index, pingResult);
		return index;
	}

	private final void writePing(int index)
	{
		// The 18 bytes are a 12-byte full chunk header (fmt 0, chunk stream 2) followed by a
		// 6-byte body. Bytes left at zero give timestamp 0 and message stream 0, and the body
		// starts at byte 12 with the 2-byte event type.
		byte[] ping = new byte[18];
		ping[0] = 0x02;  // chunk stream 2, full header
		ping[6] = 6;     // body size
		ping[7] = 4;     // user control message
		ping[13] = 6;    // ping request
		// The id is written high byte first; for example, 1500 (0x5DC) gives 00 00 05 DC.
		ping[14] = (byte) ((index >> 24) & 0xFF);
		ping[15] = (byte) ((index >> 16) & 0xFF);
		ping[16] = (byte) ((index >> 8) & 0xFF);
		ping[17] = (byte) (index & 0xFF);
		ResponseFunction call = new ResponseFunction(this);
		// Queued as raw bytes, bypassing AMF encoding.
		call.addBytes(ping);
		respFunctions.add(call);
	}

	public void handlePingResult(int pingId, boolean result)
	{
		pingResults.handleResult(this, pingId, result);
	}

	public void checkPingTimeout()
	{
		IoSession s = session;
		// Timeouts are checked only while no bytes wait in the session, so a ping stuck behind
		// queued writes is not timed out. With no session, the check runs.
		long bytesWaiting = (s == null) ? 0 : s.getScheduledWriteBytes();
		if (bytesWaiting == 0)
			pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	// keeps a quiet connection alive with a ping now and then
	public void checkLastIdlePing()
	{
		// No pings are sent before the handshake reaches 2.
		if (handshake < 2)
			return;
		long now = System.currentTimeMillis();
		// lastIdlePingTime starts at 0, so the first call after the handshake pings at once.
		if (now - lastIdlePingTime >= IDLE_PING_INTERVAL)
		{
			lastIdlePingTime = now;
			ping(null);
		}
	}
}
