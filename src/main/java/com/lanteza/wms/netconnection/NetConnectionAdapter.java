/*
 * Services one RTMP connection per incoming packet, keeping its progress on the connection object
 * between calls. In handshake state 0 it writes the server's opening handshake block and moves to
 * state 1. In state 1 it gathers body bytes across calls, saving partial input as leftover data
 * until at least 3073 bytes are present. It then writes a generated handshake reply, moves to
 * state 2 and fires the handshake callback. After that, each body is parsed into requests, ping
 * and idle checks run, and queued response functions and any publisher output go to the response
 * stream.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{

	public static void service(INetConnection conn, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			int handshake = conn.getHandshake();
			if (handshake == 0)	// first handshake step
			{
				OutputStream out = response.getOutputStream();
				// 1537 is one version byte plus 1536 handshake bytes, so the copied client
				// handshake must fit in 1536 bytes or arraycopy throws.
				byte handshakeBuffer[] = new byte[1537];
				handshakeBuffer[0] = 3;
		        System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, handshakeBuffer, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
		        out.write(handshakeBuffer);
		        conn.setHandshake(1);
		        // Any request body is left unread in this state.
		        return;
			}
			
			int contentLen = request.getContentLength();
			int contentOffset = request.getHeaderLength();
			ByteBuffer contentData = request.getBody();			
			
			((NetConnection)conn).incrementTotalInBytes(contentLen);
			
			if (handshake == 1)	// second handshake step
			{
				if (contentLen == 0)
					return;	// need more data for handshake step
				// The result includes bytes saved by earlier calls; for example, 2000 saved bytes
				// plus 1200 new ones gives 3200, which passes the 3073 check.
				byte data[] = readBody(conn, contentData, contentOffset, contentLen);
				if (data.length < 3073)
				{
					conn.setLeftOverData(data, 0, data.length);
					return;	// need more data for handshake step
				}
				OutputStream out = response.getOutputStream();
				out.write(RequestConnectHandshake.generateClientHandshake(data, 1));
				conn.setHandshake(2);
				// readBody has already consumed and released the body, so it must not be parsed
				// again as messages below.
				contentLen = 0;
				INetConnectionCallResult onResult = conn.getHandshakeResult();
				if (onResult != null)
					onResult.onResult(conn, null, null);	// connection up
			}
			
			
			if (contentLen > 0)
			{
				conn.setLastValidateTime(System.currentTimeMillis());
				List outRequests = new ArrayList();
				NetConnectionProcessData.processNextRequest(conn, contentData, contentOffset, contentLen, outRequests);				
				// Requests handed back by the parser are only counted in an error log.
				if (outRequests.size() > 0)
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.copyValueOf("",47-57) + outRequests.size());
								
				conn.packetComplete();
				conn.checkPingTimeout();
				conn.checkLastIdlePing();
								
				long bytesRecv = conn.getTotalInBytes();
				// Once the received total passes the threshold, the threshold is advanced and a
				// response function is queued, so the output step below sends it in this same
				// call.
				if (bytesRecv > conn.getNextConfirmBytesReceived())
				{
					conn.incrementNextConfirmBytesReceived();
					byte[] bytes = new byte[] {};
					ResponseFunction wmsMsgResult = new ResponseFunction(conn);
					wmsMsgResult.addBytes(bytes);
					conn.getRespFunctions().add(wmsMsgResult);
				}
				conn.setLastValidateTime(System.currentTimeMillis());
			}
			
			int bytesSend = 0;

			OutputStream out = response.getOutputStream();
			ResponseFunctions respFunctions = conn.getRespFunctions();
			// Pending functions are written in pieces no larger than the send chunk size, and the
			// returned byte count feeds the out-byte total.
			if (respFunctions.isPending())
				bytesSend += respFunctions.output(out, conn.getSendChunkSize());
			
			INetConnectionPublisher publishHandler = conn.getPublishHandler();
			if (publishHandler != null)
			{
				long ret[] = new long[8];
				publishHandler.play(conn, out, ret);
			}
			
			((NetConnection)conn).incrementTotalOutBytes(bytesSend);
		}
		catch(Exception e)
		{
			// Every exception from the steps above is logged and swallowed, so the caller always
			// sees a normal return.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(FileChunk.getChars(186/35,"") + e.toString());
			e.printStackTrace();			
		}

	}
		
	/**
	 * Takes and clears the connection's leftover bytes, then appends len body bytes read from
	 * offset; the buffer is released, so callers must not touch it afterwards.
	 */
	private static byte[] readBody(INetConnection conn, ByteBuffer buffer, int offset, int len)
	{
		byte[] leftover = null;
		leftover = conn.getLeftOverData();
		conn.clearLeftOverData();			
		byte[] data = null;
		if (leftover != null)
		{
			data = new byte[leftover.length+len];
			System.arraycopy(leftover, 0, data, 0, leftover.length);
			buffer.position(offset);
			buffer.get(data, leftover.length, len);
		}
		else
		{
			data = new byte[len];
			buffer.position(offset);
			buffer.get(data);
		}
		
		buffer.release();
		
		return data;
	}		
	
}
