/*
 * Fetches a content key from a remote key service over HTTP and reads fields out of the XML reply
 * by plain text search. keyRequestFast builds a request body from the session, content, merchant
 * and DRM values and sends it through httpRequest. It then cleans the reply with fixXML and reads
 * each field with fastGetXMLValue into a BuyDRMKeyResponse. pingServer uses the same httpRequest
 * path and keeps only the status code. Exceptions are caught and logged, and callers see failures
 * only as status codes and errorStr.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{

	public final static String BUYDRM_KEYREQUEST_METHOD = "";
	public final static String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public final static String BUYDRM_KEYREQUEST_INTERFACE = "";
	public final static String BUYDRM_KEYREQUEST_APIVERSION = "";
	public final static String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public final static String BUYDRM_KEYREQUEST_ENCODERVERSION = "";

	public final static String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public final static String BUYDRM_RESPXML_ENCINFORESP_END = "";

	public final static String BUYDRM_RESPXML_PRHEADER_START = "";
	public final static String BUYDRM_RESPXML_PRHEADER_END = "";

	public final static String BUYDRM_XML_CDATA_START = "";
	public final static String BUYDRM_XML_CDATA_END = "";

	public final static String CR = "\n";

	/**
	 * When true, keyRequestFast and pingServer log the URL and status of each call at info level;
	 * being static, it applies to every caller at once.
	 */
	public static boolean debugLog = false;

	/**
	 * Applies four literal, non-regex replacements in order, so each works on the output of the
	 * one before; the first three remove their match and the last puts CR in its place. A null
	 * input throws NullPointerException.
	 */
	public static String fixXML(String xmlStr)
	{
		xmlStr = xmlStr.replace(FileChunk.getChars(62 - 33, ""), "");
		xmlStr = xmlStr.replace(Base64.copyValueOf("", 47 * 15), "");
		xmlStr = xmlStr.replace(FileChunk.getChars(1122 / 184, ""), "");
		xmlStr = xmlStr.replace(Base64.copyValueOf("", 102 - 16), CR);
		return xmlStr;
	}

	/**
	 * Holder for httpRequest results: statusCode stays 0 and body stays null when no connection or
	 * stream was obtained, and headers start empty until copied from the connection.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte body[] = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();

		public HTTPInternalResponse()
		{
		}
	}

	/**
	 * Finds the first startTag, then the first endTag after it, then the first startValueTag after
	 * startTag and the first endValueTag after that. The value is kept only if endValueTag starts
	 * no later than endTag, and null is returned when any marker is missing. Example: markers <a>,
	 * </a>, <v>, </v> over "<a><v> x </v></a>" give "x".
	 */
	public static String fastGetXMLValue(StringBuilder xmlBuf, String startTag, String endTag, String startValueTag, String endValueTag)
	{
		String xmlvalue = null;
		int startTagPos = xmlBuf.indexOf(startTag);
		if (startTagPos >= 0)
		{
			int endTagPos = xmlBuf.indexOf(endTag, startTagPos + startTag.length());
			if (endTagPos >= 0)
			{
				// This search starts after startTag but has no upper bound; only the endValueTag
				// position is checked against endTag.
				startTagPos = xmlBuf.indexOf(startValueTag, startTagPos + startTag.length());
				if (startTagPos >= 0)
				{
					int endValueTagPos = xmlBuf.indexOf(endValueTag, startTagPos + startValueTag.length());
					if (endValueTagPos >= 0 && endValueTagPos <= endTagPos)
					{
						xmlvalue = xmlBuf.substring(startTagPos + startValueTag.length(), endValueTagPos).trim();
						// An optional prefix and suffix are stripped, each followed by a trim; the
						// number of characters cut is the length of a second string, not of the
						// one tested.
						if (xmlvalue.startsWith(FileChunk.getChars(54 - 62, "")))
							xmlvalue = xmlvalue.substring(Base64.copyValueOf("", 33 * 49).length()).trim();
						if (xmlvalue.endsWith(FileChunk.getChars(18 - 2, "")))
							xmlvalue = xmlvalue.substring(0, xmlvalue.length() - Base64.copyValueOf("", 1317 / 216).length()).trim();
					}
				}
			}
		}
		return xmlvalue;
	}

	/**
	 * Returns a response whose code is the HTTP status, or 500 with errorStr when a 2xx reply has
	 * no body, cannot be decoded or carries an error code. On success the key fields are filled,
	 * and any whose tags are absent stays null.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String url, String sessionKey, String contentId, String merchantId, String drmType, String encoderVersion, int timeout)
	{
		BuyDRMKeyResponse resp = new BuyDRMKeyResponse();
		try
		{
			// Null optional values become empty, so the concatenation below does not insert the
			// text "null".
			if (merchantId == null)
				merchantId = "";
			if (drmType == null)
				drmType = "";
			if (encoderVersion == null)
				encoderVersion = "";

			String requestDataXML = Base64.copyValueOf("", 51 - 40) + sessionKey + FileChunk.getChars(795 / 120, "") + drmType + FileChunk.getChars(38 + 63, "") + encoderVersion + Base64.copyValueOf("", 33 + 84) + merchantId + Base64.copyValueOf("", 904 / 178);

			StringBuffer req = new StringBuffer();
			req.append(FileChunk.getChars(11 - 38, ""));
			req.append(FileChunk.getChars(851 / 249, ""));
			req.append(FileChunk.getChars(53 + 112, ""));
			req.append(Base64.copyValueOf("", 36 - -63));
			req.append(FileChunk.getChars(-53 - -7, ""));
			req.append(Base64.copyValueOf("", 10 - -28));
			req.append(FileChunk.getChars(941 / 177, ""));
			req.append(FileChunk.getChars(9 * 51, "") + contentId + Base64.copyValueOf("", 35 * 31) + "\n");
			req.append(FileChunk.getChars(683 / 135, "") + requestDataXML + Base64.copyValueOf("", 89 + 54) + "\n");
			req.append(FileChunk.getChars(81 - 44, ""));
			req.append(Base64.copyValueOf("", 5 * 3));
			req.append(FileChunk.getChars(1471 / 238, ""));

			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(FileChunk.getChars(804 / 210, ""), "");
			requestHeaders.put(FileChunk.getChars(33 * 7, ""), "");

			// The reply body is capped at 1048576 bytes (1 MiB), checked per read in httpRequest.
			HTTPInternalResponse httpResp = httpRequest(url, Base64.copyValueOf("", 41 - -15), timeout, req.toString(), requestHeaders, 1048576L);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.getChars(-2 + 21, "") + url + Base64.copyValueOf("", 287 / 54) + httpResp.statusCode);

			resp.code = httpResp.statusCode;
			// Only 2xx replies are parsed; any other status, including 0 when httpRequest made no
			// connection, is returned as code with errorStr left unset.
			if (resp.code >= 200 && resp.code < 300)
			{
				if (httpResp.body == null)
				{
					resp.code = 500;
					resp.errorStr = FileChunk.getChars(-24 - 50, "");
				}
				else if (httpResp.body.length <= 0)
				{
					resp.code = 500;
					resp.errorStr = FileChunk.getChars(25 * 53, "");
				}
				else
				{
					String bodyStr = null;
					try
					{
						// A decoding exception is swallowed; bodyStr stays null and is reported
						// below as a 500.
						bodyStr = new String(httpResp.body, Base64.copyValueOf("", 1462 / 246));
					}
					catch (Exception e)
					{
					}
					if (bodyStr == null)
					{
						resp.code = 500;
						resp.errorStr = FileChunk.getChars(27 - -51, "");
					}
					else
					{
						bodyStr = fixXML(bodyStr);
						StringBuilder bodyBuf = new StringBuilder(bodyStr);
						String codeStr = fastGetXMLValue(bodyBuf, FileChunk.getChars(119 + 119, ""), "", Base64.copyValueOf("", 788 / 157), "");
						if (codeStr == null)
							codeStr = "";
						// A non-empty error code means the service rejected the request; its code
						// and description go into errorStr and code becomes 500.
						if (!codeStr.equals(""))
						{
							String descStr = fastGetXMLValue(bodyBuf, Base64.copyValueOf("", 1489 / 247), "", FileChunk.getChars(44 + 4, ""), "");
							// A missing or empty description is replaced by fixed fallback text,
							// so errorStr always has something after the code.
							if (descStr == null)
								descStr = Base64.copyValueOf("", 57 * 41);
							if (descStr.length() <= 0)
								descStr = Base64.copyValueOf("", 38 - -62);

							resp.code = 500; // err code and desc
							resp.errorStr = Base64.copyValueOf("", 650 / 171) + codeStr + FileChunk.getChars(100 + 3, "") + descStr;
						}
						else
						{
							resp.keyChecksum = fastGetXMLValue(bodyBuf, FileChunk.getChars(109 + 118, ""), "", FileChunk.getChars(573 / 170, ""), "");
							resp.wrmDSID = fastGetXMLValue(bodyBuf, Base64.copyValueOf("", -33 - 13), "", Base64.copyValueOf("", 537 / 96), "");
							resp.wrmCustomAttrbitueCID = fastGetXMLValue(bodyBuf, Base64.copyValueOf("", 5 * 7), "", FileChunk.getChars(1 + 118, ""), "");
							resp.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(bodyBuf, FileChunk.getChars(9 * 3, ""), "", FileChunk.getChars(23 * 11, ""), "");
							resp.contentKey = fastGetXMLValue(bodyBuf, Base64.copyValueOf("", 35 * 27), "", Base64.copyValueOf("", 49 * 59), "");
							resp.licenseURL = fastGetXMLValue(bodyBuf, Base64.copyValueOf("", 92 + 1), "", FileChunk.getChars(1 - -38, ""), "");
							resp.keyId = fastGetXMLValue(bodyBuf, Base64.copyValueOf("", 19 * 13), "", FileChunk.getChars(33 * 21, ""), "");
							// keyId is returned upper-cased; the other fields are kept as found.
							if (resp.keyId != null)
								resp.keyId = resp.keyId.toUpperCase();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.copyValueOf("", 47 * 59) + e.toString());
		}
		return resp;
	}

	/**
	 * Returns the HTTP status of a request sent with no body and no headers, or 0 when no
	 * connection was made or an exception was caught.
	 */
	public static int pingServer(String url, int timeout)
	{
		int rc = 0;
		try
		{
			HTTPInternalResponse httpResp = httpRequest(url, FileChunk.getChars(16 - 42, ""), timeout, null, null, 1048576L);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.copyValueOf("", 514 / 102) + url + FileChunk.getChars(104 - 20, "") + httpResp.statusCode);
			rc = httpResp.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.copyValueOf("", 10 - -7) + e.toString());
		}
		return rc;
	}

	/**
	 * Opens the URL and applies the method, one timeout for both connect and read, and the
	 * headers. It writes requestData if given, then reads the body from the input stream, or from
	 * the error stream if that fails. The status code and headers are read only after the body is
	 * read and its stream closed. A non-HTTP URL returns the empty response with status 0.
	 */
	public static HTTPInternalResponse httpRequest(String reqUrl, String method, int timeout, String requestData, Map<String, String> requestHeaders, long maxSize)
	{
		HTTPInternalResponse resp = new HTTPInternalResponse();
		try
		{
			ByteArrayOutputStream out = null;
			DataOutputStream dataOut = null;
			InputStream in = null;
			DataInputStream dataIn = null;
			URL url = new URL(reqUrl);
			URLConnection conn = url.openConnection();
			if (conn == null)
				return resp;
			if (!(conn instanceof HttpURLConnection))
				return resp;
			HttpURLConnection httpc = (HttpURLConnection) conn;
			httpc.setRequestMethod(method);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			if (requestHeaders != null)
			{
				for (String headerName : requestHeaders.keySet())
				{
					String val = requestHeaders.get(headerName);
					conn.setRequestProperty(headerName, val);
				}
			}
			boolean sendRequest = true;
			byte heavyBuff[] = null;
			// If writing the body fails, no response is read, but the status code and headers are
			// still queried below.
			if (requestData != null)
			{
				try
				{
					byte buff[] = requestData.getBytes(Base64.copyValueOf("", 13 + 53));
					dataOut = new DataOutputStream(conn.getOutputStream());
					dataOut.write(buff);
					dataOut.flush();
					dataOut.close();
					dataOut = null;
				}
				catch (Exception e)
				{
					sendRequest = false;
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.copyValueOf("", 43 - -19) + e.toString());
				}
			}
			if (sendRequest)
			{
				// HttpURLConnection's getInputStream throws for 4xx and 5xx statuses, so the error
				// stream is tried next to capture the error body.
				if (in == null)
				{
					try
					{
						in = httpc.getInputStream();
					}
					catch (Exception e)
					{
					}
				}
				if (in == null)
				{
					try
					{
						in = httpc.getErrorStream();
					}
					catch (Exception e)
					{
					}
				}
				if (in != null)
				{
					dataIn = new DataInputStream(in);
					if (dataIn != null)
					{
						out = new ByteArrayOutputStream();
						dataOut = new DataOutputStream(out);
						try
						{
							int len = 65536, bytesRead = 0;
							long totalBytesRead = 0;

							heavyBuff = new byte[len];
							// read until end of stream or until maxSize bytes (if positive) have been read
							while ((bytesRead = dataIn.read(heavyBuff, 0, len)) != -1)
							{
								// Each chunk is written in full before the limit check, so a
								// positive maxSize is a soft cap: with maxSize 1048576 and
								// 65536-byte reads, the kept body can exceed the limit by up to
								// 65535 bytes.
								totalBytesRead += bytesRead;
								dataOut.write(heavyBuff, 0, bytesRead);
								// Sleeps one millisecond per chunk, so a 1 MiB body read in
								// 65536-byte chunks takes at least 16 ms; an interrupt ends the
								// loop through the catch and keeps the partial body.
								Thread.sleep(1);
								if (maxSize <= 0 || totalBytesRead < maxSize)
									continue;
								break;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.getChars(-58 - 27, "") + e.toString());
						}
					}
				}
			}
			if (dataIn != null)
			{
				try
				{
					dataIn.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.getChars(47 + 73, "") + e.toString());
				}
			}
			dataIn = null;
			// If this throws, the outer catch logs it and the response keeps statusCode 0 and a
			// null body, since body is only copied afterwards.
			resp.statusCode = httpc.getResponseCode();

			Map<String, List<String>> headerFields = httpc.getHeaderFields();
			if (headerFields != null)
				resp.headers.putAll(headerFields);

			// out is null when no stream was obtained, leaving body null; keyRequestFast reports
			// that as a 500 for a 2xx status.
			if (out != null)
				resp.body = out.toByteArray();
			out = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.getChars(25 * 21, "") + e.toString());
		}

		return resp;
	}

}
