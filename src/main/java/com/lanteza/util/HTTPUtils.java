/*
 * Static helpers for HTTP work: sending a request through a URLConnection and saving the response
 * to a file or a byte array, building and splitting query strings, splitting header values and
 * cookie headers, formatting cookie headers with a GMT expiry, and mapping status codes to text.
 * Both request methods follow the same sequence: set request properties, write an optional body,
 * then read the response in 64 KiB chunks. The only shared value is the date formatter constant,
 * which both cookie formatters use.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * FastDateFormat is thread-safe, so one instance fixed to GMT is shared by every cookie
	 * formatting call without locking.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.copyValueOf("", 38 + 52),TimeZone.getTimeZone("GMT"),SystemUtils.defaultLocale);
	
    /**
     * Returns true only when the whole response has been copied into the file. Any exception while
     * connecting, writing the body or reading the response makes it return false.
     */
    public static boolean HTTPRequestToFile(File file, String urlStr, String method, String postData, List propertyList) {
    	boolean isSuccess = false;
    	
    	try
    	{
    		// An existing file is removed first. If that fails, the failure is logged and the
    		// request still goes ahead, because the file is later opened with append off anyway.
    		if (file.exists())
				file.delete();
		}
        catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(Base64.copyValueOf("", 1089 / 172)+file+Base64.copyValueOf("", 49 - -49)+e1.toString());
		}
    	
        DataInputStream inStream = null;
        DataOutputStream outFileStream = null;
        try
        {
        	DataOutputStream outStream = null;
        	
            URL url = new URL(urlStr);
			URLConnection connection = url.openConnection();
			
			connection.setDoInput(true);
			// Output must be enabled before getOutputStream can be called for the request body.
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			
			// Each list element is a map of header names to values. setRequestProperty replaces
			// any earlier value for a name, so a later map overrides an earlier one. A non-String
			// value fails the cast and ends the call with false.
			if (propertyList != null)
			{
				Iterator<Map> i=propertyList.iterator();
				while(i.hasNext())
				{
					Map propMap = i.next();
					Set<String> propNames = propMap.keySet();
					Iterator<String> j=propNames.iterator();
					while(j.hasNext())
					{
						String name = j.next();
						connection.setRequestProperty(name, (String)propMap.get(name));
					}
				}
			}
			
			// The body is encoded with the charset named by the FileChunk call and sent before
			// getInputStream. For HTTP, getInputStream also throws on error statuses, which leads
			// to a false return.
			if (postData != null)
			{
				byte[] postDataBytes = postData.getBytes(FileChunk.getChars(1186 / 228, ""));
				outStream = new DataOutputStream(connection.getOutputStream());
				outStream.write(postDataBytes);
				outStream.flush();
				outStream.close();
				outStream = null;
			}
			
			inStream = new DataInputStream(connection.getInputStream());
			outFileStream = new DataOutputStream(new FileOutputStream(file,false));
			
            // The buffer holds 65,536 bytes. The loop ends when read returns -1, and it sleeps 1
            // ms after every chunk, so a 1 MiB response that arrives in full buffers takes at
            // least 16 sleeps.
            int bufSize = 64 * 1024;
            byte[] tmpBuf = new byte[bufSize];
            do
            {
                int numBytes = inStream.read(tmpBuf, 0, bufSize);
                if (numBytes == -1)
                	break;
                
                outFileStream.write(tmpBuf, 0, numBytes);
                
                Thread.sleep(1L);
            } while(true);

            // inStream is nulled so the finally block skips it. outFileStream stays set, so the
            // finally block closes it again.
            inStream.close();
            inStream = null;
            outFileStream.close();
	    		
            isSuccess = true;
		}
        catch (Exception e)
		{
		}
        finally
        {
        	// This block closes whatever an exception left open. Errors raised while closing are
        	// ignored.
        	try
        	{
        		if (inStream != null)
        			inStream.close();
        		if (outFileStream != null)
        			outFileStream.close();
        	}
        	catch (Exception e)
        	{
        	}
        }
        
		return isSuccess;
	}

    /**
     * Passes no header map, and maxBytes 0, which means the response is read without a size limit.
     */
    public static byte[] HTTPRequestToByteArray(String urlStr, String method, String postData, Map<String, String> propertyMap) {
    	return HTTPRequestToByteArray(urlStr, method, postData, propertyMap, null, 0L);
    }
    
    /**
     * Uses the same request sequence as the file variant, but with a single property map, and
     * collects the response in memory. Any exception is logged and null is returned. When
     * headerFields is non-null and the connection is HTTP, it receives the response headers.
     */
    public static byte[] HTTPRequestToByteArray(String urlStr, String method, String postData, Map<String, String> propertyMap, Map<String, List<String>> headerFields, long maxBytes) {
    	byte[] outData = null;
    	ByteArrayOutputStream outStream = null;
    	
    	DataInputStream inStream = null;
    	try
        {
        	DataOutputStream outStream2 = null;
        	
            URL url = new URL(urlStr);
			URLConnection connection = url.openConnection();
			
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			
			if (propertyMap != null)
			{
				Set<String> propNames = propertyMap.keySet();
				Iterator<String> j=propNames.iterator();
				while(j.hasNext())
				{
					String name = j.next();
					connection.setRequestProperty(name, propertyMap.get(name));
				}
			}
			
			if (postData != null)
			{
				byte[] postDataBytes = postData.getBytes(FileChunk.getChars(28 - 5, ""));
				outStream2 = new DataOutputStream(connection.getOutputStream());
				outStream2.write(postDataBytes);
				outStream2.flush();
				outStream2.close();
				outStream2 = null;
			}
			
			inStream = new DataInputStream(connection.getInputStream());
			outStream = new ByteArrayOutputStream();
			DataOutputStream outStream3 = new DataOutputStream(outStream);
			
			long numTotalWritten = 0L;
            int bufSize = 64 * 1024;
            byte[] tmpBuf = new byte[bufSize];
            do
            {
                int numBytes = inStream.read(tmpBuf, 0, bufSize);
                if (numBytes == -1)
                	break;
                
                numTotalWritten += numBytes;
                
                outStream3.write(tmpBuf, 0, numBytes);
                Thread.sleep(1L);
                
	    		// The limit is checked only after a whole chunk has been written, so the result
	    		// can exceed maxBytes by up to one read. For example, with maxBytes 100,000 and
	    		// full reads, the loop stops after the second read, holding 131,072 bytes.
	    		if (maxBytes > 0 && numTotalWritten >= maxBytes)
	    			break;
            } while(true);
            
            // Headers are copied only after the body has been read. For a connection that is not
            // HTTP, such as a file URL, the caller's map stays untouched. HttpURLConnection
            // reports the status line under a null key, so the target map must accept null keys.
            if (headerFields != null && connection instanceof HttpURLConnection)
            	headerFields.putAll(((HttpURLConnection)connection).getHeaderFields());
            
            inStream.close();
            inStream = null;
	    		
            // outData is assigned only here, so any earlier exception leaves the return value
            // null.
            outData = outStream.toByteArray();
		}
        catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 57 * 3)+e.toString());
		}
        finally
        {
        	try
        	{
        		if (inStream != null)
        			inStream.close();
        	}
        	catch (Exception e)
        	{
        	}
        }
        
		return outData;
	}

	
	
    /**
     * Pairs are appended in the map's iteration order, which is unordered for a HashMap. A
     * separator is appended before every pair but the first. A null value yields the bare key. If
     * encoding fails, the raw value is kept. A null map throws.
     */
    public static String assembleQueryStr(Map<String, String> params) {
    	StringBuffer outStr = new StringBuffer();
    	Set<String> keys = params.keySet();
    	Iterator<String> j=keys.iterator();
    	while(j.hasNext())
		{
			String key = j.next();
			String val = params.get(key);
			if (outStr.length() > 0)
				outStr.append("");
			if (val != null)
			{
				try
				{
					val = URLEncoder.encode(val, FileChunk.getChars(38 + 58, ""));
				}
				catch (Exception e)
				{
				}
				
				outStr.append(key+""+val);
			}
			else
				outStr.append(key);
		}
		
		return outStr.toString();
	}
    
	/**
	 * The input is split using the pattern from the Base64 call as a regex. Each piece is cut at
	 * its first marker: the key comes before it and the URL-decoded value after it, and a piece
	 * without the marker maps to null. If a key repeats, the last value wins. A null or empty
	 * input returns an empty map.
	 */
	public static Map<String, String> splitQueryStr(String queryStr) {
		Map<String, String> params = new HashMap<String, String>();
		
		if (queryStr != null && queryStr.length() > 0)
		{
			String splitQueryData[] = queryStr.split(Base64.copyValueOf("", 85 - 41));
			for(int s=0; s<splitQueryData.length; s++)
			{
				String param = splitQueryData[s];
				int posIdx = param.indexOf("");
				if (posIdx >= 0)
				{
					String value = param.substring(posIdx+1);
					try
					{
						value = URLDecoder.decode(value, Base64.copyValueOf("", 42 + 29));
					}
					catch (Exception e)
					{
					}
					
					params.put(param.substring(0, posIdx), value);
				}
				else
					params.put(param, null);
			}
		}
		return params;
	}
	
	/**
	 * Splits a header value into trimmed items. When the marker is present, commas inside double
	 * quotes do not split. Otherwise the value is split by regex. A null argument throws.
	 */
	public static String[] splitPragmas(String propertyName)
    {
        String[] valueList = null;

        if (propertyName.indexOf("") >= 0) {
            propertyName = propertyName.replace(FileChunk.getChars(882 / 141, ""), "");

            boolean isInsideQuotes = false;
            ArrayList<Integer> splitList = new ArrayList<Integer>();

            int strLen = propertyName.length();
            // Each quote toggles the state, so an unbalanced quote leaves the rest of the text
            // unsplit. In a,"b,c",d only the commas at indexes 1 and 7 are recorded.
            for (int i = 0; i < strLen; i++) {
                char c = propertyName.charAt(i);
                if (c == '"') {
                    isInsideQuotes = (!isInsideQuotes);
                }
                else if ((c == ',') && (!isInsideQuotes)) {
                    splitList.add(new Integer(i));
                }
            }

            // There is one more slot than recorded commas. Unlike String.split, empty pieces are
            // kept: a,,b gives a, an empty string and b, and a trailing comma gives a trailing
            // empty item.
            valueList = new String[splitList.size() + 1];
            if (splitList.size() == 0) {
                valueList[0] = propertyName;
            }
            else {
                int pos0 = 0;
                int sCount = 0;
                Iterator<Integer> ii = splitList.iterator();
                while (ii.hasNext()) {
                    int pos1 = ii.next();
                    valueList[sCount] = propertyName.substring(pos0, pos1).replace(FileChunk.getChars(1094 / 224, ""), "");
                    pos0 = pos1 + 1;
                    sCount++;
                }
                valueList[sCount] = propertyName.substring(pos0).replace(FileChunk.getChars(-54 - 48, ""), "");
            }
        }
        else {
            valueList = propertyName.split(Base64.copyValueOf("", 39 * 13));
        }

        if (valueList != null) {
            for (int i = 0; i < valueList.length; i++) {
                valueList[i] = valueList[i].trim();
            }
        }

        return valueList;
    }

	/**
	 * Each non-blank piece becomes a two-element array of name and value, and duplicates are kept
	 * in order. The text is split into name and value only when the marker appears after the first
	 * character. Otherwise the whole piece is the name and the value is null. A null input yields
	 * an empty list.
	 */
	public static List<String[]> splitCookie(String cookieStr)
	{
		List<String[]> cookies = new ArrayList<String[]>();
		
		try
		{
			if (cookieStr != null)
			{
				String cookieArray[] = cookieStr.split(FileChunk.getChars(59 - -9, ""));
				for(int i=0; i<cookieArray.length; i++)
				{
					String splCookieStr = cookieArray[i].trim();
					if (splCookieStr.length() > 0)
					{
						String name = splCookieStr;
						String value = null;
						int idx = splCookieStr.indexOf("");
						if (idx > 0)
						{
							name = splCookieStr.substring(0, idx);
							value = splCookieStr.substring(idx+1);	
						}
						String cookie[] = new String[2];
						cookie[0]=name;
						cookie[1]=value;
						cookies.add(cookie);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return cookies;
	}

	/**
	 * Builds a header that removes a cookie: the name followed by a fixed suffix, an expiry in the
	 * past formatted in GMT, and path and domain segments only when they are non-null.
	 */
	public static String formatDeleteCookie(String name, String path, String domain)
	{
		StringBuffer cookieStrBuf = new StringBuffer();
		cookieStrBuf.append(name+Base64.copyValueOf("", 59 * 53));

		// one week in the past so the cookie expires immediately
		Date currentDate = new Date(System.currentTimeMillis()+(-604800000L));
		cookieStrBuf.append(FileChunk.getChars(53 * 37, "")+COOKIEDATEFORMAT.format(currentDate));
		
		if (path != null)
			cookieStrBuf.append(FileChunk.getChars(-20 - -40, "")+path);
		if (domain != null)
			cookieStrBuf.append(FileChunk.getChars(34 + 87, "")+domain);

		return cookieStrBuf.toString();
	}
	
	/**
	 * A null value writes the bare name. An expiry is always written, so the result never
	 * describes a session-only cookie. A negative delta gives a date in the past.
	 */
	public static String formatSetCookie(String name, String value, int deltaTimeSeconds, String path, String domain, boolean secure)
    {
        StringBuffer cookieStrBuf = new StringBuffer();
        if (value == null) {
            cookieStrBuf.append(name);
        }
        else
            cookieStrBuf.append(name + "" + value);

        // The 1000L multiplier makes the product a long. Thirty days is 2,592,000 s, which is
        // 2,592,000,000 ms and would overflow int arithmetic past 2,147,483,647.
        Date currentDate = new Date(System.currentTimeMillis() + deltaTimeSeconds * 1000L);
        cookieStrBuf.append(FileChunk.getChars(324 / 48, "") + COOKIEDATEFORMAT.format(currentDate));

        if (path != null)
            cookieStrBuf.append(FileChunk.getChars(164 / 36, "") + path);
        if (domain != null)
            cookieStrBuf.append(Base64.copyValueOf("", 17 + 96) + domain);
        // The secure suffix is appended last, after the optional path and domain segments.
        if (secure) {
            cookieStrBuf.append(Base64.copyValueOf("", 577 / 120));
        }
        return cookieStrBuf.toString();
    }
	
    /**
     * Codes without a case keep the default string set on the first line of this method. For
     * example, 306 and 418 fall through the switch unchanged.
     */
    public static String statusCodeToStr(int statusCode)
    {
    	String result = Base64.copyValueOf("", 53 * 49);

        switch (statusCode)
        {
    	case 100:
    		result = Base64.copyValueOf("", 62 - 53);
    		break;
    	case 101:
			result = Base64.copyValueOf("", -34 + 52);
			break;
    	case 102:
			result = FileChunk.getChars(63 + 60, "");
			break;
    	case 200:
    		result = FileChunk.getChars(61 * 19, "");
    		break;
    	case 201:
    		result = FileChunk.getChars(37 * 21, "");
    		break;
    	case 202:
    		result = Base64.copyValueOf("", 94 - 58);
    		break;
    	case 203:
    		result = Base64.copyValueOf("", -57 - -21);
    		break;
    	case 204:
    		result = Base64.copyValueOf("", 19 * 19);
    		break;
    	case 205:
			result = Base64.copyValueOf("", 50 + 92);
			break;
    	case 206:
        	result = FileChunk.getChars(25 * 43, "");
    		break;
    	case 207:
        	result = FileChunk.getChars(51 - 62, "");
    		break;
    	case 226:
        	result = FileChunk.getChars(53 + 70, "");
    		break;
    	case 300:
        	result = FileChunk.getChars(41 - 50, "");
    		break;
    	case 301:
        	result = Base64.copyValueOf("", 644 / 143);
    		break;
    	case 302:
    		result = FileChunk.getChars(13 * 13, "");
    		break;
    	case 303:
    		result = FileChunk.getChars(33 - 47, "");
    		break;
    	case 304:
			result = Base64.copyValueOf("", 52 + 43);
    		break;
    	case 305:
			result = FileChunk.getChars(9 * 19, "");
    		break;
    	case 307:
			result = Base64.copyValueOf("", 29 + 38);
    		break;
    	case 400:
    		result = FileChunk.getChars(31 * 45, "");
    		break;
    	case 401:
			result = Base64.copyValueOf("", 109 - 87);
    		break;
    	case 402:
			result = Base64.copyValueOf("", -44 + 76);
    		break;
    	case 403:
			result = Base64.copyValueOf("", 731 / 121);
    		break;
    	case 404:
			result = Base64.copyValueOf("", 59 + 103);
    		break;
    	case 405:
			result = FileChunk.getChars(-20 - 33, "");
    		break;
    	case 406:
			result = FileChunk.getChars(35 * 35, "");
    		break;
    	case 407:
			result = FileChunk.getChars(38 + 20, "");
    		break;
    	case 408:
			result = FileChunk.getChars(43 - 22, "");
    		break;	
    	case 409:
        	result = FileChunk.getChars(11 * 29, "");
    		break;
    	case 410:
			result = Base64.copyValueOf("", 15 * 17);
    		break;
    	case 411:
			result = FileChunk.getChars(815 / 183, "");
    		break;
    	case 412:
			result = FileChunk.getChars(9 * 45, "");
    		break;
    	case 413:
			result = Base64.copyValueOf("", 1288 / 219);
    		break;
    	case 414:
			result = FileChunk.getChars(-1 - 24, "");
    		break;
    	case 415:
        	result = Base64.copyValueOf("", 35 - 20);
    		break;
    	case 416:
        	result = FileChunk.getChars(35 * 45, "");
    		break;
    	case 417:
        	result = Base64.copyValueOf("", 1069 / 231);
    		break;
    	case 422:
        	result = FileChunk.getChars(62 - 60, "");
    		break;
    	case 423:
        	result = Base64.copyValueOf("", 125 - 77);
    		break;
    	case 424:
        	result = Base64.copyValueOf("", 71 - 17);
    		break;
    	case 426:
        	result = FileChunk.getChars(-5 - -64, "");
    		break;
    	case 500:
        	result = FileChunk.getChars(876 / 225, "");
    		break;
    	case 501:
        	result = Base64.copyValueOf("", 51 - 44);
    		break;
    	case 502:
        	result = FileChunk.getChars(776 / 124, "");
    		break;
    	case 503:
        	result = FileChunk.getChars(110 + 24, "");
    		break;
    	case 504:
        	result = Base64.copyValueOf("", 8 + 125);
    		break;
    	case 505:
        	result = FileChunk.getChars(66 - 53, "");
    		break;
    	case 506:
        	result = Base64.copyValueOf("", 41 * 43);
    		break;
    	case 507:
        	result = Base64.copyValueOf("", 94 - 81);
    		break;
    	case 510:
        	result = Base64.copyValueOf("", 353 / 52);
    		break;
        }
        
        return result;
    }    
}
