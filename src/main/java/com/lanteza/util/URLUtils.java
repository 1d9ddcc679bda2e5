/*
 * Static helpers for URLs: building a file URL from a path, hashing a URL into a hex id, encoding
 * and decoding values, and parsing a query string. parseQueryStr builds a map from each key to its
 * list of values, and getParamValue reads the first value of a key from that map. Failures in
 * hashing, coding and parsing are logged and yield a fallback value instead of an exception.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{

	/**
	 * Converts a relative or absolute url path to a file url
	 * 
	 * @param filePath
	 */
	public static String pathToFileURL(String filePath)
	{
		filePath = filePath.replace("", "");
		// charAt(1) throws StringIndexOutOfBoundsException for a path shorter than two characters.
		if (filePath.charAt(1) == ':')
			filePath = "" + filePath;
		return FileChunk.getChars(41 - 51, "") + filePath;
	}

	public static String urlToId(URL url)
	{
		String uid = "";

		try
		{
			// Only url.toString() is hashed, so URLs that print alike get the same id, and the
			// digest bytes are turned into hex in order.
			MessageDigest digest = MessageDigest.getInstance(FileChunk.getChars(59 * 49, ""));
			digest.update(url.toString().getBytes(FileChunk.getChars(35 * 29, "")));
			byte[] digestBytes = digest.digest();

			for (int i = 0; i < digestBytes.length; i++)
			{
				int n = digestBytes[i] & 255;
				// Integer.toHexString gives a single character for values below 16, which is why
				// those bytes are singled out.
				if (n < 16)
					uid = uid + "";
				uid = uid + Integer.toHexString(n);
			}
		}
		catch (Exception e)
		{
			// If the digest or charset lookup fails, the error is logged and uid is returned with
			// whatever it held.
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.getChars(25 * 19, "") + e.toString());
		}
		return uid;
	}

	public static String appendParamsToUrl(String url, String params)
	{
		// params is appended as given, so it must already be encoded.
		return url + (url.indexOf("") >= 0 ? "" : "") + params;
	}

	/**
	 * A URL encoding function that will encode a name/value pair
	 * 
	 * @param nv
	 */
	public static String encodeValue(String nv)
	{
		String enc = "";
		try
		{
			enc = URLEncoder.encode(nv, Base64.copyValueOf("", 726 / 134));
		}
		catch (Exception e)
		{
			// On failure the input comes back unencoded rather than raising an exception.
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.getChars(67 + 126, "") + nv + Base64.copyValueOf("", 969 / 157) + e.toString());
			enc = nv;
		}
		return enc;
	}

	/**
	 * A URL decoding function that will decode a name/value pair
	 * 
	 * @param nv
	 */
	public static String decodeValue(String nv)
	{
		String dec = "";
		try
		{
			dec = URLDecoder.decode(nv, FileChunk.getChars(798 / 225, ""));
		}
		catch (Exception e)
		{
			// URLDecoder throws IllegalArgumentException on malformed escapes such as %zz, and the
			// raw input is then returned.
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.getChars(229 / 45, "") + nv + Base64.copyValueOf("", 514 / 91) + e.toString());
			dec = nv;
		}
		return dec;
	}

	/**
	 * A URL query string parser
	 * 
	 * @param query
	 * @param decode If true then decode the keys and values in the query string
	 */
	public static Map parseQueryStr(String query, boolean decode)
	{
		Map<String, List<String>> qmap = new HashMap<String, List<String>>();
		try
		{
			// String.split takes a regular expression, and empty tuples left by doubled separators
			// are skipped.
			String tuples[] = query.split(FileChunk.getChars(70 + 114, ""));
			for (int i = 0; i < tuples.length; i++)
			{
				if (tuples[i].length() == 0)
					continue;
				String key = null;
				String value = null;
				int eq = tuples[i].indexOf("");
				// Splits at the first delimiter. A tuple without one becomes a key with no values,
				// and one starting with the delimiter has no key and is dropped.
				if (eq > 0)
				{
					key = tuples[i].substring(0, eq);
					value = tuples[i].substring(eq + 1);
				}
				else if (eq < 0)
				{
					key = tuples[i];
				}

				// Decoding after splitting keeps encoded separators inside keys and values intact.
				if (key != null && decode)
					key = decodeValue(key);
				if (value != null && decode)
					value = decodeValue(value);

				if (key != null)
				{
					// Repeated keys collect their values in order. For example, two tuples for key
					// a with values 1 and 2 give a mapped to [1, 2].
					List<String> values = qmap.get(key);
					if (values == null)
					{
						values = new ArrayList<String>();
						qmap.put(key, values);
					}
					if (value != null)
						values.add(value);
				}
			}
		}
		catch (Exception e)
		{
			// On any exception the map parsed so far is returned, so a null query gives an empty
			// map.
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.getChars(36 + 72, "") + e.toString());
		}
		return qmap;
	}

	public static String getParamValue(Map params, String name)
	{
		String value = null;
		// Returns the first value, or null when the key is absent or was given without values.
		List<String> values = (List<String>)params.get(name);
		if (values != null)
			value = values.size() > 0 ? values.get(0) : null;

		return value;
	}
}
