/*
 * Reads whole HTTP resources over the connection managed by HTTPByteReader. readDirect writes a
 * GET request into msgBuf and sends it, reconnecting and retrying up to maxRetries times until a
 * 2xx response arrives. It closes the connection after maxUsesBeforeReconnect calls. sendRequest
 * writes the request, then reads into a growing buffer and parses the header once enough has
 * arrived. It stops when the full response is in the buffer.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private static final Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port) {
		super(host, port);
	}
	
	protected void getGetCommand(String reqPath)
	{
		// msgBuf is reused for every request, so it is cleared before the request line and headers
		// are appended.
		msgBuf.setLength(0);
		msgBuf.append(Base64.copyValueOf("",664/166)+getRequestPath(reqPath, host,port)+FileChunk.getChars(110/33,"")+Base64.copyValueOf("",-18+75));
		msgBuf.append(Base64.copyValueOf("",81-21)+host+""+port+Base64.copyValueOf("",127-37));
		if (userAgent != null)
			msgBuf.append(Base64.copyValueOf("",78/13)+userAgent+FileChunk.getChars(598/100,""));
		msgBuf.append(Base64.copyValueOf("",112-23));
		msgBuf.append(Base64.copyValueOf("",29*57));
		msgBuf.append(Base64.copyValueOf("",-53-(-27)));
	}
	
	public HTTPByteReaderResult readDirect(String reqPath)
	{
		HTTPByteReaderResult result = null;
		
		this.reqPath = reqPath;

		getGetCommand(reqPath);
		
		// The request bytes are built once and resent unchanged on each retry.
		byte[] reqBa = msgBuf.toString().getBytes();

		for (int i=0; i<maxRetries; i++)
		{
			debugPrefix=FileChunk.getChars(-1-(-45),"")+i+Base64.copyValueOf("",15+63);
			if (!isOpen())
				reconnect();
			if (isOpen())
			{
				SendResult sendResult = sendRequest(reqBa, 0,false);
				// Only a 2xx response with a buffer counts. Anything else leaves result null, and
				// the next attempt reconnects if the socket was closed.
				if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
				{
					result = new HTTPByteReaderResult();
					result.buffer = sendResult.buffer;
					result.contentLength = sendResult.contentLength;
					result.headerLength = sendResult.headerLength;
				}
				if (result != null)
					break;
			}
		}
		// Counted once per call, whether or not the read succeeded; at the limit the counter
		// resets and the connection is closed.
		uses++;
		
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		
		return result;
	}
	
	public SendResult sendRequest(byte[] request,int offset, boolean isVerbose)
	{
		if (socket == null)
			return null;
		OutputStream outputStream=null;
		InputStream inputStream=null;
		try {
			outputStream = socket.getOutputStream();
			inputStream = socket.getInputStream();
		} catch (Exception e) {
			return null;
		}
		
	
		if (outputStream == null || inputStream == null)
			return null;
			
		SendResult result = new SendResult();
		
		// The offset only enlarges the initial buffer; reading always starts at index 0.
		result.buffer = new byte[4096+offset];
		try {
			outputStream.write(request);
			int offs = 0;
			int len = 0;
			long expectedLength = -1;
			
			
			do
			{
				len = result.buffer.length-offs;
				// A full buffer grows by 1024 bytes. Once the expected length is known, it grows
				// to at least double but no more than that length, so 4096 bytes with an expected
				// length of 20000 becomes 8192.
				if (len <= 0)
				{
					long newLength = result.buffer.length+1024;
					if (expectedLength >= 0)
						newLength = Math.min(Math.max(newLength, (long)result.buffer.length*2), expectedLength);
					byte newba[] = new byte[(int)newLength];
					System.arraycopy(result.buffer, 0, newba, 0, result.buffer.length);
					result.buffer = newba;
					len = result.buffer.length-offs;
				}
		
				int bytesRead = inputStream.read(result.buffer,offs, len);

				// End of stream before the response is complete counts as a failure, and the
				// socket is closed below.
				if (bytesRead == -1)
				{
					result = null;
					break;
				}
					
				offs += bytesRead;

				if (!result.gotHeader)
				{
					parseHeader(result,result.buffer,0,offs,isVerbose);
					
					if (result.gotHeader)
					{
						// A negative body length is rejected, as is one that together with the
						// bytes already read would exceed an int-sized array.
						if (result.contentLength < 0 || result.contentLength > Integer.MAX_VALUE - offs)
						{
							result = null;
							break;
						}
						// Upper bound for the buffer: all bytes read so far plus the declared body
						// length.
						expectedLength = offs + result.contentLength;

						// keep everything read so far, the header may have arrived over several reads
						byte newba[] = new byte[(int)Math.min(expectedLength, (long)result.buffer.length)];

						System.arraycopy(result.buffer, 0, newba, 0, offs);

						result.buffer = newba;
						len = result.buffer.length-offs;
					}
				}
				

				// Stops once offs reaches the result's size(), or right after the header when
				// verbose.
				if (result.gotHeader && (offs >= result.size() || isVerbose))
					break;
				
			} while (true);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("",37*17)+getConextPath()+Base64.copyValueOf("",33*17)+e.toString());
			result = null;
		}
		// A failed read always closes the socket; a successful one closes it unless the response
		// allows keep-alive.
		if (result == null)
			close();
		else if (!result.keepAlive)
			close();
		
		return result;
	}
}
