/*
 * Parses one SIP request held in a byte buffer and answers queries about it. The constructor keeps
 * the buffer, offset and length and runs parseMessage once. parseMessage finds the blank line that
 * ends the header block, fills the headers map from it and sets methodType, requestUri,
 * contentLength, contactValue and routeValue. Later getters read the headers map, or slice the
 * body out of the kept buffer using headerEnd. Session and host queries go through the wrapped
 * RtmpRequestMessage. The two static parsers work on any buffer and touch no instance state.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;

	/**
	 * Keys are the lower-cased names of the header lines, plus special keys that the request
	 * line's fields are stored under; values are kept exactly as split, without trimming.
	 */
	private Map<String, String> headers = new HashMap<String, String>();		// all headers parsed from the request
	private String requestUri = "";											// Request-URI
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count from the buffer's offset up to and including the blank line; it stays 0 when no
	 * blank line is found, and getBodyAsString starts reading the body at this position.
	 */
	private int headerEnd = 0;
	private int contentLength = 0;
	private String contactValue = "";
	private String routeValue = "";
	/**
	 * The caller's buffer is kept by reference, not copied, so getBodyAsString reads whatever it
	 * holds at call time.
	 */
	private byte[] rawData = null;
	private int dataOffset = 0;
	private int dataLength = 0;
	private RtmpRequestMessage rtmpRequest = null;
	private boolean deferred = false;
	private boolean lastDeferred = false;

	/**
	 * Parsing runs here, so all getters reflect the buffer contents as they were at construction.
	 */
	public SIPRequestMessage(RtmpRequestMessage request, byte[] data, int offset, int length)
	{
		rtmpRequest = request;
		rawData = data;
		dataOffset = offset;
		dataLength = length;
		parseRequest(data, offset, length);
	}

	public void parseRequest(byte[] data, int offset, int length)
	{
		parseMessage(data, offset, length);
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	/**
	 * The comparison is exact and case-sensitive, so callers must upper-case the name first, as
	 * parseMessage does; a name that matches none of the eleven entries yields METHOD_UNKNOWN (0).
	 */
	public int methodNameToType(String value)
	{
		int ret = METHOD_UNKNOWN;

		if (value.equals(FileChunk.getChars(53 * 57, "")))
			ret = METHOD_INVITE;
		else if (value.equals(Base64.copyValueOf("", 11 * 43)))
			ret = METHOD_ACK;
		else if (value.equals(Base64.copyValueOf("", 114 + 25)))
			ret = METHOD_CANCEL;
		else if (value.equals(FileChunk.getChars(14 - -9, "")))
			ret = METHOD_OPTIONS;
		else if (value.equals(Base64.copyValueOf("", 35 - -11)))
			ret = METHOD_BYE;
		else if (value.equals(Base64.copyValueOf("", 67 + 23)))
			ret = METHOD_REFER;
		else if (value.equals(FileChunk.getChars(930 / 152, "")))
			ret = METHOD_NOTIFY;
		else if (value.equals(FileChunk.getChars(-30 - 18, "")))
			ret = METHOD_MESSAGE;
		else if (value.equals(FileChunk.getChars(613 / 172, "")))
			ret = METHOD_SUBSCRIBE;
		else if (value.equals(FileChunk.getChars(672 / 211, "")))
			ret = METHOD_INFO;
		else if (value.equals(Base64.copyValueOf("", 37 * 55)))
			ret = METHOD_REGISTER;

		return ret;
	}

	/**
	 * Parses headers without a blank-line terminator and returns a fresh map, leaving all instance
	 * state alone. It decodes the whole range, turns line breaks into "\n", and returns an empty
	 * map if decoding throws.
	 */
	public static Map<String, String> fullParseHeader(byte[] data, int offset, int length)
	{
		Map<String, String> parsedHeaders = new HashMap<String, String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String[] lines = null;

		try
		{
			String strData = new String(data, offset, length, Base64.copyValueOf("", 47 * 31));
			// After both replacements every line break is a single "\n", so the split below gives
			// one entry per line, with empty entries where breaks were doubled; those are skipped.
			strData = strData.replace(Base64.copyValueOf("", 586 / 169), "\n").replace("\r", "\n");
			lines = strData.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(39 * 35, "") + e.toString() + "\n" + DebugUtils.formatBytes(data));
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String line = lines[i];
						String[] parts = line.split("" + " " + "");

						parsedHeaders.put(FileChunk.getChars(55 * 31, ""), lines[i]);
						parsedHeaders.put(Base64.copyValueOf("", 1058 / 252), parts[0].toUpperCase());
						// Unlike parseMessage, this tolerates short request lines: fields that are
						// missing become "". The second field loses its first character through
						// substring(1).
						parsedHeaders.put(FileChunk.getChars(35 * 55, ""), (parts.length > 1) ? parts[1].substring(1) : "");
						parsedHeaders.put(FileChunk.getChars(25 - -21, ""), (parts.length > 2) ? parts[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.copyValueOf("", -60 - 61) + lines[i] + FileChunk.getChars(390 / 58, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] parts = null;
						parts = lines[i].split(FileChunk.getChars(524 / 120, ""));
						// Lines that do not give exactly two parts are retried with a second
						// split, and are dropped if they still do not give two.
						if (parts.length != 2)
							parts = lines[i].split("");
						if (parts.length == 2)
							parsedHeaders.put(parts[0].toLowerCase(), parts[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.copyValueOf("", 5 * 27) + lines[i] + Base64.copyValueOf("", 47 * 7) + e.toString());
					}
				}
			}
		}

		return parsedHeaders;
	}

	/**
	 * Returns {headerLen, contentLength}, or null when the range has no CR LF CR LF sequence. Only
	 * the first matching length header is parsed, and the scan stops there.
	 */
	public static int[] quickParseHeader(byte[] data, int offset, int length)
	{
		int headerLen = 0;
		int contentLength = 0;

		// Stopping at length - 3 keeps i + 3 inside the range; for the 6 bytes "A\r\n\r\nB" the
		// match is at i = 1, giving headerLen = 5.
		for (int i = 0; i < length - 3; i++)
		{
			if (data[offset + i] == 0x0d)
			{
				if (data[offset + i] == 0x0d)
				{
					if (data[offset + i + 1] == 0x0a)
					{
						if (data[offset + i + 2] == 0x0d)
						{
							if (data[offset + i + 3] == 0x0a)
							{
								headerLen = i + 4;
								break;
							}
						}
					}
				}
			}
		}

		if (headerLen > 0)
		{
			String[] lines = null;
			byte[] header = new byte[headerLen];
			System.arraycopy(data, offset, header, 0, headerLen);
			try
			{
				String strData = new String(header, FileChunk.getChars(104 - 18, ""));
				strData = strData.replace(FileChunk.getChars(92 + 7, ""), "\n").replace("\r", "\n");
				lines = strData.split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(-56 - -51, "") + e.toString() + "\n" + DebugUtils.formatBytes(header));
			}

			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i].length() == 0)
						continue;

					if (i > 0)
					{
						try
						{
							String[] parts = lines[i].split(Base64.copyValueOf("", 10 - 43));
							if (parts.length != 2)
								parts = lines[i].split("");
							if (parts.length == 2)
							{
								if (parts[0].equalsIgnoreCase(Base64.copyValueOf("", 62 + 96)))
								{
									// If parseInt throws, the error is logged, contentLength stays
									// 0 and the scan moves on to the next line.
									contentLength = Integer.parseInt(parts[1]);
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.copyValueOf("", 79 - 63) + lines[i] + FileChunk.getChars(57 * 7, "") + e.toString());
						}

					}
				}
			}

			int[] result = new int[2];
			result[0] = headerLen;
			result[1] = contentLength;
			return result;
		}

		return null;
	}

	/**
	 * Fills the instance fields; if there is no blank line it returns early, leaving headers empty
	 * and methodType at METHOD_UNKNOWN.
	 */
	private final void parseMessage(byte[] data, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		// These are reset first so that a repeat call through parseRequest does not keep the old
		// values; entries already in the headers map are not cleared.
		headerEnd = 0;
		contentLength = 0;

		for (int i = 0; i < length - 3; i++)
		{
			if (data[offset + i] == 0x0d)
			{
				if (data[offset + i] == 0x0d)
				{
					if (data[offset + i + 1] == 0x0a)
					{
						if (data[offset + i + 2] == 0x0d)
						{
							if (data[offset + i + 3] == 0x0a)
							{
								headerEnd = i + 4;
								break;
							}
						}
					}
				}
			}
		}

		// Without a complete header block nothing is parsed, and getBodyAsString later computes
		// its start from a headerEnd of 0.
		if (headerEnd <= 0)
			return;

		String[] lines = null;
		byte[] header = new byte[headerEnd];
		System.arraycopy(data, offset, header, 0, headerEnd);
		try
		{
			String strData = new String(header, Base64.copyValueOf("", 29 - 14));
			lines = strData.split(Base64.copyValueOf("", 49 * 29));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(43 + 67, "") + e.toString() + "\n" + DebugUtils.formatBytes(header));
		}

		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String line = lines[i];
						String[] parts = line.split("" + " " + "");

						// A request line needs at least three space-separated fields; otherwise it
						// is only logged, and methodType and requestUri keep their defaults.
						if (parts.length >= 3)
						{
							String methodName = parts[0].toUpperCase();

							headers.put(Base64.copyValueOf("", 24 - -17), lines[i]);
							headers.put(FileChunk.getChars(-34 - 56, ""), methodName);
							headers.put(FileChunk.getChars(594 / 103, ""), parts[1]);
							headers.put(Base64.copyValueOf("", 31 * 45), parts[2]);

							methodType = methodNameToType(methodName);

							if (logger != null)
							{
								logger.debug(FileChunk.getChars(31 * 63, "") + lines[i]);
								logger.debug(FileChunk.getChars(74 - 66, "") + methodName);
								logger.debug(Base64.copyValueOf("", -56 - -45) + parts[1]);
								logger.debug(Base64.copyValueOf("", 31 * 57) + parts[2]);
							}

							requestUri = parts[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.copyValueOf("", 3 * 11) + lines[i]);

						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.copyValueOf("", 91 - 8) + lines[i] + FileChunk.getChars(31 * 13, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] parts = lines[i].split(Base64.copyValueOf("", 16 - -1));
						if (parts.length != 2)
							parts = lines[i].split("");
						if (parts.length == 2)
						{
							// The header is stored before the checks below, so a Content-Length
							// value that cannot be parsed stays in the map while the contentLength
							// field keeps its earlier value.
							headers.put(parts[0].toLowerCase(), parts[1]);

							if (logger != null)
								logger.debug(Base64.copyValueOf("", 97 + 81) + parts[0].toLowerCase() + Base64.copyValueOf("", 7 + 21) + parts[1]);

							// Names are matched without regard to case; when a name repeats, the
							// last line wins, both here and in the map.
							if (parts[0].equalsIgnoreCase(FileChunk.getChars(31 + 95, "")))
							{
								contentLength = Integer.parseInt(parts[1]);
							}
							else if (parts[0].equalsIgnoreCase(Base64.copyValueOf("", -51 - 45)))
							{
								contactValue = parts[1];
							}
							else if (parts[0].equalsIgnoreCase(Base64.copyValueOf("", 13 - 39)))
							{
								routeValue = parts[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(32 + 40, "") + lines[i] + FileChunk.getChars(44 - -33, "") + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Reparses the stored header value rather than returning the field set during parsing; it
	 * returns 0 when the header is missing or not an integer.
	 */
	public int getContentLength()
	{
		int bodyLength = 0;
		String val = headers.get(FileChunk.getChars(53 * 61, ""));
		if (val != null)
		{
			try
			{
				bodyLength = Integer.parseInt(val);
			}
			catch (Exception e)
			{
			}
		}

		return bodyLength;
	}

	public String getMethodString()
	{
		// Falls back to a fixed default from Base64.copyValueOf when the request line was not
		// parsed.
		String method = headers.get(Base64.copyValueOf("", 109 / 33));
		return ((method == null) ? Base64.copyValueOf("", 161 / 50) : method);
	}

	public int getCSeq()
	{
		int seq = 0;
		String seqString = headers.get(FileChunk.getChars(59 * 53, ""));
		if (seqString != null)
		{
			// Only the first space-separated token is parsed, so "42 INVITE" gives 42; a missing
			// or non-numeric value gives 0.
			String[] parts = seqString.split("" + " " + "");
			if (parts.length > 0)
			{
				try
				{
					seq = Integer.parseInt(parts[0]);
				}
				catch (Exception e)
				{
				}
			}
		}

		return seq;
	}

	public int getMethod()
	{
		return methodType;
	}

	public String getTrackId()
	{
		String trackId = null;

		String headerValue = headers.get(FileChunk.getChars(4 - -8, ""));
		if (headerValue != null)
		{
			String parts[] = headerValue.split("");
			// The last piece after splitting the header value is taken as the track id; the result
			// is null when the header is absent.
			if (parts.length > 0)
				trackId = parts[parts.length - 1];
		}

		return trackId;
	}

	public String getBodyAsString()
	{
		String body = "";

		// The body is assumed to follow the header block directly. With offset 10 and headerEnd 5,
		// for example, it is copied from index 15 for bodyLength bytes.
		int bodyLength = getContentLength();
		if (bodyLength > 0)
		{
			try
			{
				byte[] bodyData = new byte[bodyLength];
				System.arraycopy(rawData, dataOffset + headerEnd, bodyData, 0, bodyLength);
				body = new String(bodyData, FileChunk.getChars(49 * 37, ""));
			}
			catch (Exception e)
			{
				// A buffer shorter than the declared length makes arraycopy throw; the error is
				// logged and "" is returned.
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(1028 / 241, "") + e.toString());
			}
		}

		return body;
	}

	public String getSessionId()
	{
		String sessionId = null;

		// Returns null when the RTMP request has no session info; the id is read from and written
		// to that shared object, not this message.
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
		if (rtmpSessionInfo != null)
			sessionId = rtmpSessionInfo.getRTSPSessionId();

		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
		if (rtmpSessionInfo != null)
			rtmpSessionInfo.setRTSPSessionId(sessionId);
	}

	// access to the WMS session info struct (client info)
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}

	public String getIp()
	{
		// This does not check for missing session info, unlike getSessionId.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}

	@Override
	public String toString()
	{
		// Four keys are left out of the listing: the first line is written separately, and the
		// others hold request-line fields stored under special keys.
		String SIP_HEADERS_TO_EXCLUDE[] = { FileChunk.getChars(-4 - -23, ""), Base64.copyValueOf("", 13 - -16), FileChunk.getChars(42 + 56, ""), Base64.copyValueOf("", 46 - -7) };
		List<String> headersToExclude = new ArrayList<String>();
		for (int i = 0; i < SIP_HEADERS_TO_EXCLUDE.length; i++)
			headersToExclude.add(SIP_HEADERS_TO_EXCLUDE[i]);

		StringBuffer sb = new StringBuffer();

		sb.append(headers.get(FileChunk.getChars(61 - -56, "")) + "" + "\n" + "");

		// Headers come out in HashMap iteration order, not in the order they appeared on the wire.
		for (String key : headers.keySet())
		{
			if (headersToExclude.contains(key))
				continue;
			sb.append(key + FileChunk.getChars(-48 + 107, "") + headers.get(key) + "" + "\n" + "");
		}

		// getBodyAsString rereads the buffer, so a body that cannot be read appears here as an
		// empty string between the markers.
		if (getContentLength() > 0)
			sb.append(Base64.copyValueOf("", 43 * 15) + getBodyAsString() + Base64.copyValueOf("", 101 + 89));

		return sb.toString();
	}

	/**
	 * The two defer flags are plain state set by callers; nothing in this class reads them.
	 */
	public boolean isLastDefer()
	{
		return lastDeferred;
	}

	public void setLastDefer(boolean lastDeferred)
	{
		this.lastDeferred = lastDeferred;
	}

	public boolean isDefer()
	{
		return deferred;
	}

	public void setDefer(boolean deferred)
	{
		this.deferred = deferred;
	}

}
