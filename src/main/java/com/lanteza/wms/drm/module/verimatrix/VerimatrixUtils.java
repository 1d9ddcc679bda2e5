/*
 * Talks to a key server over HTTP. Each vermatrix method builds a URL from a scheme prefix picked
 * by useSSL, then the host and port, then per-call path values. It sends that URL through
 * httpRequest with a 1 MiB response cap and copies the status code into a VerimatrixKeyResponse;
 * the key request also copies the body and a location. httpRequest opens the connection,
 * optionally writes a body, reads the reply into memory and returns an HTTPInternalResponse.
 * Exceptions are logged rather than thrown, so callers must check the returned code.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * Global flag, read on every request, that logs the URL and status code at info level.
	 */
	public static boolean debugLog = false;
	/**
	 * When set, key-file requests keep only the fact that a location header exists and rebuild the
	 * base from the caller's host and port.
	 */
	public static boolean useBackdoorURL = false;
	
	/**
	 * Writes to standard output, not the logger; a key whose value list is null is printed without
	 * values.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for (String key : headers.keySet())
		{
			System.out.println(FileChunk.getChars(26 + 23, "") + key);

			List<String> values = headers.get(key);
			if (values == null)
				continue;

			for (String value : values)
				System.out.println(Base64.copyValueOf("", 410 / 104) + value);
		}
	}

	/**
	 * Keeps only the status code. A failure inside httpRequest leaves that code at 0, so 0 means
	 * no reply was obtained.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String host, int port, int connectionTimeout, boolean useSSL)
	{
		VerimatrixKeyResponse vmResponse = new VerimatrixKeyResponse();
		
		try
		{
			String url = ((useSSL) ? FileChunk.getChars(-37 - -7, "") : Base64.copyValueOf("", -32 - -63)) + host + "" + port + "";
			// 1048576 is 1024 * 1024, about 1 MiB. No headers and no body are sent.
			HTTPInternalResponse response = httpRequest(url, FileChunk.getChars(513 / 115, ""), connectionTimeout, null, null, 1048576L);
			
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.getChars(7 + 46, "") + url + FileChunk.getChars(33 * 47, "") + response.statusCode);
			}
			
			vmResponse.code = response.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(4 + 73, "") + e.toString());
		}
		
		return vmResponse;
	}
	
	/**
	 * Uses customerId and keyFile as path values and returns only the status code.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String host, int port, int connectionTimeout, boolean useSSL, long customerId, String keyFile)
	{
		VerimatrixKeyResponse vmResponse = new VerimatrixKeyResponse();
		
		try
		{
			String url = ((useSSL) ? FileChunk.getChars(286 / 45, "") : FileChunk.getChars(38 + 98, "")) + host + "" + port + FileChunk.getChars(47 - -43, "") + customerId + FileChunk.getChars(35 * 23, "") + keyFile ; 
			HTTPInternalResponse response = httpRequest(url, Base64.copyValueOf("", 953 / 231), connectionTimeout, null, null, 1048576L);
			
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.getChars(-32 - 5, "") + url + Base64.copyValueOf("", 57 * 53) + response.statusCode);
			}
			
			vmResponse.code = response.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(44 - -47, "") + e.toString());
		}
		
		return vmResponse;
	}

	// Retrieves an existing .key file from Verimatrix
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String host, int port, int connectionTimeout, boolean useSSL, long customerId, String keyFile, long keyFileDate)
	{
		VerimatrixKeyResponse vmResponse = new VerimatrixKeyResponse();
		
		try
		{
			// keyFileDate is always appended here, even when it is 0, unlike the create call.
			String url = ((useSSL) ? Base64.copyValueOf("", 375 / 76) : Base64.copyValueOf("", 1202 / 191)) + host + "" + port + Base64.copyValueOf("", 19 * 39) + customerId + Base64.copyValueOf("", 39 * 37) + keyFile + FileChunk.getChars(1343 / 212, "") + keyFileDate;
			HTTPInternalResponse response = httpRequest(url, Base64.copyValueOf("", 73 + 8), connectionTimeout, null, null, 1048576L);
			
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.copyValueOf("", 21 * 31) + url + Base64.copyValueOf("", 52 - 42) + response.statusCode);
			}
			
			vmResponse.code = response.statusCode;
			// The body is null when reading was skipped, and it is cut off near the 1 MiB cap for
			// larger replies.
			vmResponse.key = response.responseBody;
			
			// Three header names are tried in order and the first one present wins. The HashMap
			// lookup is exact, so letter case must match.
			List<String> locations = response.headers.get(FileChunk.getChars(656 / 144, ""));
			if (locations == null)
				locations = response.headers.get(FileChunk.getChars(9 * 29, ""));
			if (locations == null)
				locations = response.headers.get(FileChunk.getChars(-51 - 40, ""));
			
			if (locations != null && locations.size() > 0)
			{
				// Only the first value of a repeated header is used.
				vmResponse.locationBase = locations.get(0);
				if (useBackdoorURL)
					vmResponse.locationBase = ((useSSL) ? FileChunk.getChars(9 * 41, "") : FileChunk.getChars(11 * 27, "")) + host + "" + port + FileChunk.getChars(118 + 86, "");
				// Appends the same customerId, keyFile and keyFileDate values to whichever base
				// was chosen.
				vmResponse.location = vmResponse.locationBase + FileChunk.getChars(43 * 37, "") + customerId + FileChunk.getChars(574 / 101, "") + keyFile + Base64.copyValueOf("", 732 / 142) + keyFileDate;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(13 * 57, "") + e.toString());
		}
		
		return vmResponse;
	}

	// Creates a new .key file in Verimatrix
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String host, int port, int connectionTimeout, boolean useSSL, long customerId, String keyFile, long keyFileDate)
	{
		VerimatrixKeyResponse vmResponse = new VerimatrixKeyResponse();
		
		try
		{
			// The date segment is added only for a positive keyFileDate; 0 or a negative value
			// omits it.
			String url = ((useSSL) ? FileChunk.getChars(-22 - 28, "") : Base64.copyValueOf("", -38 + 59)) + host + "" + port + FileChunk.getChars(533 / 120, "") + customerId + Base64.copyValueOf("", 1369 / 222) + keyFile  + ((keyFileDate > 0) ? (Base64.copyValueOf("", -35 - -25) + keyFileDate) : ""); 

			// Passing a non-null empty body opens the output stream and writes zero bytes, unlike
			// the other calls, which pass null.
			HTTPInternalResponse response = httpRequest(url, Base64.copyValueOf("", 82 - 50), connectionTimeout, "", null, 1048576L);
			
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.copyValueOf("", 34 - 2) + url + FileChunk.getChars(35 * 41, "") + response.statusCode);
			}
			
			vmResponse.code = response.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.copyValueOf("", 37 + 57) + e.toString());
		}
		
		return vmResponse;
	}
	
	/**
	 * Returns statusCode 0, a null body and empty headers when no connection is made.
	 * maxResponseSize of 0 or less removes the read cap.
	 */
	public static HTTPInternalResponse httpRequest(String urlString, String methodString, int connectionTimeout, String body, Map<String, String> headers, long maxResponseSize)
	{
		
		HTTPInternalResponse vmResponse = new HTTPInternalResponse();
		
		try
		{
			URL url = null;
			URLConnection connection = null;
			HttpURLConnection httpConnection = null;
			Map<String, List<String>> reponseHeaders = null;
	
			url = new URL(urlString);
			connection = url.openConnection();
			
			// These early returns produce the empty default response, and no request is sent.
			if (connection == null)
				return vmResponse;
			
			if (connection instanceof HttpURLConnection)
			{
				httpConnection = (HttpURLConnection) connection;
			}
			else
			{
				return vmResponse;
			}
			
			httpConnection.setRequestMethod(methodString);
			// The same value, in milliseconds, limits both the connect and each single read; 0
			// waits without limit.
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(connectionTimeout);
			connection.setDoInput(true);
			// Output is enabled on every request, even when body is null.
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			
			if (headers != null)
			{
				for (String headerName : headers.keySet())
					connection.setRequestProperty(headerName, headers.get(headerName));
			}
			
			boolean bDataSent = true;
			DataOutputStream dos = null;
			// If writing the body fails, bDataSent turns false and the reply body is not read, but
			// the status code is still queried below.
			if (body != null)
			{
				try
				{
					byte bRequest[] = body.getBytes(FileChunk.getChars(-33 + 58, ""));
					dos = new DataOutputStream(connection.getOutputStream());
					dos.write(bRequest);
					dos.flush();
					dos.close();
					dos = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(-28 - -41, "") + e.toString());
					bDataSent = false;
				}
			}
			
			ByteArrayOutputStream baos = null;
			DataInputStream in = null;
			if (bDataSent)
			{
				try
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					in = new DataInputStream(connection.getInputStream());
					// Reads in 64 KiB chunks and sleeps 1 ms after each chunk.
					byte[] buf = new byte[65536];
					long totalBytes = 0;
					while (true)
					{
						int bytesRead = in.read(buf, 0, buf.length);
						if (bytesRead == -1)
							break;
						totalBytes += bytesRead;
						dos.write(buf, 0, bytesRead);
						Thread.sleep(1);
						// The cap is checked after each write, so the body can exceed it by less
						// than one chunk. With a cap of 1048576 and full 65536-byte reads, the
						// loop stops after 16 reads exactly at the cap. If the total is 1030000
						// and a read returns 40000, 1070000 bytes are kept.
						if (maxResponseSize > 0 && totalBytes >= maxResponseSize)
							break;
					}
				}
				catch (Exception e)
				{
					// Bytes copied before the failure are still returned, because baos stays
					// non-null.
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.copyValueOf("", -49 - -10) + e.toString());
				}
			}
			
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(49 * 53, "") + e.toString());
				}
			}
			in = null;
			
			// The status is fetched after the body. If no connection was made, this call can
			// throw, and the outer catch leaves statusCode at 0.
			vmResponse.statusCode = httpConnection.getResponseCode();
			reponseHeaders = httpConnection.getHeaderFields();
			if (reponseHeaders != null)
				vmResponse.headers.putAll(reponseHeaders);

			if (baos != null)
				vmResponse.responseBody = baos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.copyValueOf("", 23 + 91) + e.toString());
		}
		
		return vmResponse;
	}

	/**
	 * Defaults tell callers how far a request got: status 0 means no status was read, and a null
	 * body means the body was never read. headers is never null.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte responseBody[] = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
}
