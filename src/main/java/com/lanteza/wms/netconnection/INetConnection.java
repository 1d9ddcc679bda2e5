/*
 * Contract for one network connection of a client to an application instance. It covers the
 * connection's ids, its registered media streams and handshake state, and incoming bytes left over
 * between packets. It also covers send and receive chunk sizes, counts of received bytes, and idle
 * and ping checks. Partial request functions are kept under Integer keys. Outgoing calls and pings
 * report back through callback objects.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

public interface INetConnection
{
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public IApplicationInstance getAppInstance();
	public MediaStreamMap getStreams();
	public String getStreamType();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public int getObjectEncoding();
	public AMFObj getResponseAMFObj(int index);
	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();
	public byte[] getLeftOverData();
	public void setLeftOverData(byte[] data, int start, int len);
	public void clearLeftOverData();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public void packetComplete();
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public long getTotalInBytes();
	public long getNextConfirmBytesReceived();
	public long incrementNextConfirmBytesReceived();
	public ResponseFunctions getRespFunctions();
	public int getSendChunkSize();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public INetConnectionPublisher getPublishHandler();
	public INetConnectionIdle getIdleHandler();
	public int getIdleFrequency();
	public void doIdle();
	public Map<Integer, RequestFunction> getPartialFunctions();
	public void clearPartialFunctions();
	public void addPartialFunction(Integer wmsNumber, RequestFunction function);
	public List<AMFObj> getReqAMFObjs();
	public NetConnectionCallResults getCallResults();
	public void handleCallback(RequestFunction function);
	public void handlePingResult(int pingId, boolean result);
	public int ping(INetConnectionPingResult pingResult);
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj params);
	/**
	 * Parameters are passed as varargs; the next form also takes the media stream the call belongs
	 * to.
	 */
	public void call(String functionName, INetConnectionCallResult callResult, Object... params);
	public void call(String functionName, IMediaStream stream, INetConnectionCallResult callResult, Object... params);
	public void close();
}
