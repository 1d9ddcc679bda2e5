/*
 * Fetches one key per call. keyRequest encodes the credentials, posts them, and answers any
 * non-2xx status with a warning and null. Otherwise it reads the whole body and fills an
 * EZDRMKeyResponse line by line. Exceptions are logged and return what was built so far, which is
 * null when they happen before parsing, and the connection is disconnected in finally on every
 * path.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Key requests to the EZDRM key service: an HTTP POST of the user name and password (form encoded) to the
 * service URL; the service answers 200 with one "name=value" line a value (contentKey and keyChecksum in BASE64,
 * keyId in HEX, licenseURL), any other status when it refuses.
 */
public class EZDRMUtils
{
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int timeout)
	{
		EZDRMKeyResponse resp = null;
		HttpURLConnection httpc = null;
		try
		{
			// Both values are URL encoded in UTF-8, so an & or = in a password cannot break the
			// form fields.
			byte[] requestData = ("username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8");

			httpc = (HttpURLConnection)new URL(serviceUrl).openConnection();
			httpc.setRequestMethod("POST");
			// The same timeout, in milliseconds, bounds both connecting and each read.
			httpc.setConnectTimeout(timeout);
			httpc.setReadTimeout(timeout);
			httpc.setDoOutput(true);
			httpc.setUseCaches(false);
			httpc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			OutputStream out = httpc.getOutputStream();
			out.write(requestData);
			out.close();

			int statusCode = httpc.getResponseCode();
			if (statusCode < 200 || statusCode >= 300)
			{
				WMSLoggerFactory.getLogger(EZDRMUtils.class).warn("EZDRMUtils.keyRequest: " + serviceUrl + " refused the key request: " + statusCode);
				return null;
			}

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = httpc.getInputStream();
			byte[] buf = new byte[4096];
			int bytesRead;
			while ((bytesRead = in.read(buf)) != -1)
				body.write(buf, 0, bytesRead);
			in.close();

			resp = new EZDRMKeyResponse();
			for (String line : body.toString("UTF-8").split("\n"))
			{
				// Only the first = splits, so a BASE64 value ending in == keeps its padding. Lines
				// without = and unknown names are skipped, and a repeated name overwrites the
				// earlier value.
				int pos = line.indexOf('=');
				if (pos < 0)
					continue;
				String name = line.substring(0, pos).trim();
				String value = line.substring(pos + 1).trim();
				if (name.equals("contentKey"))
					resp.contentKey = value;
				else if (name.equals("keyId"))
					resp.keyId = value;
				else if (name.equals("keyChecksum"))
					resp.keyChecksum = value;
				else if (name.equals("licenseURL"))
					resp.licenseURL = value;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error("EZDRMUtils.keyRequest: " + serviceUrl + ": " + e.toString());
		}
		finally
		{
			if (httpc != null)
				httpc.disconnect();
		}
		return resp;
	}
}
