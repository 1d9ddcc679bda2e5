/*
 * Builds an outgoing response: status code, protocol string, header map, a body stream, and flags
 * that control whether header and body are sent plus a forced content length. The header map is
 * created on first use with a default set, unless initHeadersHTTP or initHeadersMinimal ran first.
 * The body stream is created lazily, taken from the named virtual host when one exists. Listeners
 * are kept in a locked list and told when writing starts and stops.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";

	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;

	/**
	 * Null until the first header access; whichever init method runs first decides the starting
	 * headers.
	 */
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	/**
	 * The default of 200 does not count as set; only setResponseCode marks responseCodeSet.
	 */
	private int responseCode = HTTP_STATUS_SUCCESS;
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = Base64.copyValueOf("", 43 + 107);
	private boolean addCRLF = false;
	/**
	 * A negative value means no forced length; the encoder uses this value only when it is 0 or
	 * more.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	/**
	 * Estimates the header bytes without writing them. It counts the protocol string plus a space,
	 * the code digits plus a space, the status text plus 2, each key plus 2 and each non-null
	 * value plus 2. A length line is counted only when a body stream exists, and 4 more bytes are
	 * added at the end. A 6-character key with an 8-character value adds 8 + 10 = 18.
	 */
	public int getHeaderSize()
	{
		int size = 0;
		
		// First line
		size += this.protocolStr.length() + 1;
		size += String.valueOf(this.responseCode).length() + 1;
		size += HTTPUtils.statusCodeToStr(this.responseCode).length() + 2;
		
		if (headers != null)
		{
			Set<String> keys = headers.keySet();
			Iterator<String> it = keys.iterator();
			while(it.hasNext())
			{
				String key = it.next();
				if (key == null)
					continue;

				size += key.length() + 2;
				String val = headers.get(key);
				if (val == null)
					continue;

				size += val.length() + 2;
			}
		}

		if (sendBody)
		{
			if (bodyStream != null)
				size += Base64.copyValueOf("", 571 / 110).length() + String.valueOf(bodyStream.size()).length() + 2;
		}

		size += 4;
		
		return size;
	}
	
	public void addResponseListener(IResponseListener listener)
	{
		synchronized(this.responseListeners)
		{
			this.responseListeners.add(listener);
		}
	}
	
	public void removeResponseListener(IResponseListener listener)
	{
		synchronized(this.responseListeners)
		{
			this.responseListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are copied under the lock and called outside it. A listener can therefore add or
	 * remove listeners while being called without breaking the iteration.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> responseListeners = null;
		
		synchronized(this.responseListeners)
		{
			responseListeners = new ArrayList<IResponseListener>(this.responseListeners);
		}
		
		Iterator<IResponseListener> it = responseListeners.iterator();
		while(it.hasNext())
		{
			IResponseListener l = it.next();
			l.onResponseWriteStart(this);
		}
	}

	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> responseListeners = null;
		
		synchronized(this.responseListeners)
		{
			responseListeners = new ArrayList<IResponseListener>(this.responseListeners);
		}

		Iterator<IResponseListener> it = responseListeners.iterator();
		while(it.hasNext())
		{
			IResponseListener l = it.next();
			l.onResponseWriteStop(this);
		}
	}
	
	
	/**
	 * Does nothing once the map exists. To use the HTTP or minimal sets, call their init method
	 * before any setHeader, removeHeader, getHeaders or setContentType.
	 */
	private final void initDefaultHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			// Default headers use fixed names with values no-cache, Keep-Alive, a fixed server
			// identification and application/x-fcs.
			headers.put(FileChunk.getChars(614 / 142, ""), "no-cache");
			headers.put(FileChunk.getChars(-36 + 123, ""), "Keep-Alive");
			headers.put(FileChunk.getChars(600 / 101, ""), "FlashCom/3.5.7");
			headers.put(FileChunk.getChars(63 * 31, ""), "application/x-fcs");
		}
	}

	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.copyValueOf("", 5 * 57), "no-cache");
			headers.put(FileChunk.getChars(1606 / 241, ""), "Keep-Alive");
			headers.put(Base64.copyValueOf("", 21 * 11), "FlashCom/3.5.7");
			// Same as the defaults, except the last fixed header gets text/html.
			headers.put(FileChunk.getChars(7 - 38, ""), "text/html");
		}
	}

	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			// Only the fixed server identification header is added.
			headers.put(Base64.copyValueOf("", 62 - 17), "FlashCom/3.5.7");
		}
	}
	
	/**
	 * On first call, the stream comes from the named virtual host. If no host by that name is
	 * found, a new stream with a 10240-byte initial size is created.
	 */
	private final IFasterByteArrayOutputStream ensureBodyStream()
	{
		if (bodyStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
			if (vhost == null)
				bodyStream = new FasterByteArrayOutputStream(10240);
			else
				bodyStream = vhost.getOutputStream();
		}
		
		return bodyStream;
	}
	
	public void setHeader(String name, String value)
	{
		initDefaultHeaders();
		headers.put(name, value);
	}
	
	public void removeHeader(String name)
	{
		initDefaultHeaders();
		headers.remove(name);
	}

	public Map<String, String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}

	public void setContentType(String contentType)
	{
		initDefaultHeaders();
		// Writes the content type under a fixed header name, replacing any earlier value.
		headers.put(FileChunk.getChars(37 - -42, ""), contentType);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return this.responseCode;
	}
	
	/**
	 * Failures are only printed; a null array throws inside the try and is swallowed.
	 */
	public void appendBody(byte[] s)
	{
		try
		{
			ensureBodyStream();
			this.bodyStream.write(s, 0, s.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public OutputStream getOutputStream()
	{
		return ensureBodyStream();
	}

	public void appendBody(String s)
	{
		try
		{
			ensureBodyStream();
			// Converts with the platform default charset.
			byte[] b = s.getBytes();
			this.bodyStream.write(b, 0, b.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public ByteBuffer getBody()
	{ 
		return bodyStream == null ? null : bodyStream.toByteBuffer();
	}
	
	public List<ByteBuffer> getBodyList()
	{
		// Without a body stream, a new empty list is returned each time.
		return bodyStream == null ? new ArrayList<ByteBuffer>() : bodyStream.getBuffers();
	}

	public List<ByteBuffer> getBeforeBlocks()
	{
		// Returns null unless a body stream exists and supports dynamic streaming.
		if (bodyStream != null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
			return ((IFasterByteArrayDynamicStreaming)bodyStream).getBeforeBlocks();
		
		return null;
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		if (bodyStream != null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
			return ((IFasterByteArrayDynamicStreaming)bodyStream).getAfterBlocks();

		return null;
	}

	public void clearBody()
	{
		// The stream is reset and then dropped. The next append obtains a new stream, and getBody
		// returns null until then.
		if (bodyStream != null)
			bodyStream.reset();
		
		bodyStream = null;
	}

	public int getBodyLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}
	
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public boolean isResponseValid()
	{
		// True once a body stream exists or a response code was set explicitly.
		return bodyStream != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			// Logs both lengths as an error, then dumps the body bytes at info level when a stream
			// exists.
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.copyValueOf("", 35 - -1) + getContentLength() + "" + getBodyLength());
			if (bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.copyValueOf("", 11 + 14) + DebugUtils.formatBytes(bodyStream.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return this.protocolStr;
	}
	
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		// A null protocol string counts as not HTTP 1.0; otherwise it must equal a fixed string.
		return protocolStr == null ? false : protocolStr.equals(FileChunk.getChars(10 - 21, ""));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return this.forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return this.sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
	
}
