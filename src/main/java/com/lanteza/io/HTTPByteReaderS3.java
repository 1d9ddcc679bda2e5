/*
 * Builds raw HTTP GET and HEAD request text for the inherited reader, optionally signing each
 * request with an HMAC over the method, date and resource path. Construction picks a property
 * source (application instance, then virtual host, then server) and reads the endpoint switch and
 * the access key pair from it in configure. When both keys are present, initAuth builds the Mac
 * that getGetCommand and getHeadCommand later use through signRequest. Both command builders
 * overwrite the shared msgBuf, so only the most recently built request is held there.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	/**
	 * Empty values are stored as null, and when either key is missing both are cleared, so signing
	 * is either fully set up or absent.
	 */
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private SecretKeySpec signingKey = null;
	/**
	 * Stays null when no key pair is configured or the Mac cannot be obtained, and a null value
	 * makes both command builders omit the authorization line.
	 */
	private Mac mac = null;
	private boolean useS3Endpoint = true;
	
	private String streamPath = null;
	private boolean debugEnabled = false;
	private IVHost vHost = null;
	private IApplicationInstance appInstance = null;
	
	public HTTPByteReaderS3(String httpStreamPath, int chunkSize)
	{
		super(httpStreamPath, chunkSize);
		configure(httpStreamPath, chunkSize);
	}
	
	public HTTPByteReaderS3(String httpStreamPath, int chunkSize, IApplicationInstance appInstance)
	{
		super(httpStreamPath, chunkSize);
		// Assigned before configure runs so that configure reads this instance's properties rather
		// than the server's.
		this.appInstance = appInstance;
		configure(httpStreamPath, chunkSize);
	}
	
	public HTTPByteReaderS3(String httpStreamPath, int chunkSize, IVHost vHost)
	{
		super(httpStreamPath, chunkSize);
		this.vHost = vHost;
		configure(httpStreamPath, chunkSize);
	}
	
	/**
	 * Runs once per constructor, so later calls to setVHost or setAppInstance do not re-read any
	 * properties.
	 */
	private void configure(String httpStreamPath, int chunkSize)
	{
		WMSProperties props = null;
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vHost != null)
			props = vHost.getProperties();
		else
			props = Server.getInstance().getProperties();
		
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
		
		useS3Endpoint = props.getPropertyBoolean(Base64.copyValueOf("", 19 * 59), useS3Endpoint);

		streamPath = httpStreamPath;
		// When the path is longer than the threshold string, a fixed-length suffix plus one more
		// character is cut from its end, and the remainder becomes the prefix used in signing and
		// in the non-endpoint resource.
		if (streamPath.length() > Base64.copyValueOf("", 76 - 46).length())
		{
			streamPath = streamPath.substring(0, streamPath.length() - (FileChunk.getChars(11 * 13, "").length() + 1));
		}
		
		if (!useS3Endpoint)
		{
			this.host = FileChunk.getChars(4 - -59, "");
			this.proxyHost = Base64.copyValueOf("", 23 - 24);
		}
		
		awsSecretAccessKey = props.getPropertyStr(Base64.copyValueOf("", -6 - 3), null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
		{
			awsSecretAccessKey = null;
		}
		
		awsAccessKeyId = props.getPropertyStr(FileChunk.getChars(1511 / 221, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
		{
			awsAccessKeyId = null;
		}
		
		// A lone key is discarded so that initAuth never runs with only half a credential.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
		
		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(FileChunk.getChars(43 * 47, "") + e.toString());
			}
		}
		
	}
	
	/**
	 * Builds the Mac from the current secret key; call it again after setAWSSecretAccessKey for
	 * signing to use the new value.
	 */
	public void initAuth()
	{
		signingKey = new SecretKeySpec(awsSecretAccessKey.getBytes(), FileChunk.getChars(42 + 119, "")); 

		try
		{
			mac = Mac.getInstance(Base64.copyValueOf("", 124 + 10));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(FileChunk.getChars(21 * 13, ""), e);
		}
		try
		{
			mac.init(signingKey);
		}
		catch (InvalidKeyException e)
		{
			throw new RuntimeException(FileChunk.getChars(15 * 43, ""), e);
		}
	}

	@Override
	protected void getGetCommand(String chunkUrl, long start, int length)
	{
		String method = Base64.copyValueOf("", 6 - 21);
		String dateStamp = httpDate();
		String contentMD5 = "";
		String authStr = null;
		if (mac != null)
		{
			// The string to sign always uses streamPath plus chunkUrl, whichever form the request
			// line uses.
			String stringToSign = method + FileChunk.getChars(34 - -39, "") + dateStamp + "\n" + "" + streamPath + chunkUrl;
			String signature = signRequest(awsSecretAccessKey, stringToSign);
			authStr = FileChunk.getChars(-33 - -50, "") + awsAccessKeyId + "" + signature;
		}
		
		String urlResource = chunkUrl;
		// Without the S3 endpoint, the request line carries the full path because the host was
		// replaced in configure.
		if (!useS3Endpoint)
			urlResource = "" + streamPath + chunkUrl;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.getChars(14 - 12, "") + host + Base64.copyValueOf("", 303 / 100) + urlResource);

		long startOffset = start;
	    // The range end is inclusive, for example start 1000 and length 500 give bytes 1000
	    // through 1499.
	    long endOffset = (start + length) - 1;
		
		// The buffer is cleared first so that a previous request's lines are not resent.
		msgBuf.setLength(0);
		msgBuf.append(method + " " + urlResource + Base64.copyValueOf("", 39 - -12) + FileChunk.getChars(1519 / 249, ""));	
		msgBuf.append(Base64.copyValueOf("", 1125 / 251) + dateStamp + FileChunk.getChars(13 - -41, ""));
		msgBuf.append(Base64.copyValueOf("", 371 / 113) + host + FileChunk.getChars(63 * 25, ""));
		msgBuf.append(Base64.copyValueOf("", 102 - 71) + contentMD5 + FileChunk.getChars(92 + 63, ""));
		msgBuf.append(FileChunk.getChars(127 - 45, "") + startOffset + "" + endOffset + Base64.copyValueOf("", 106 + 25));
		msgBuf.append(Base64.copyValueOf("", 227 / 55));
		msgBuf.append(FileChunk.getChars(-44 - 16, ""));	
		// The authorization line is added only when a Mac exists, giving an unsigned request
		// otherwise.
		if (authStr != null)
		{
			msgBuf.append(authStr + FileChunk.getChars(39 - -12, ""));
		}
		msgBuf.append(Base64.copyValueOf("", -6 - -16));
    }
	
	@Override
	protected void getHeadCommand(String chunkUrl)
	{
		String method = FileChunk.getChars(54 - -64, "");
		String dateStamp = httpDate();
		String contentMD5 = "";
		String authStr = null;
		if (mac != null)
		{
			String stringToSign = method + FileChunk.getChars(35 - -41, "")
				+ dateStamp + "\n" + "" + streamPath + chunkUrl;
			
			String signature = signRequest(awsSecretAccessKey, stringToSign);
			authStr = FileChunk.getChars(36 - -19, "") + awsAccessKeyId + "" + signature;
		}
			
		String urlResource = chunkUrl;
		if (!useS3Endpoint)
			urlResource = "" + streamPath + chunkUrl;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.getChars(732 / 188, "") + host + FileChunk.getChars(42 + 23, "") + urlResource);
		
		msgBuf.setLength(0);
		msgBuf.append(method + " " + urlResource + Base64.copyValueOf("", 37 * 33) + FileChunk.getChars(61 * 15, ""));
		msgBuf.append(Base64.copyValueOf("", 57 * 21) + dateStamp + FileChunk.getChars(1186 / 203, ""));
		msgBuf.append(FileChunk.getChars(634 / 98, "") + host + Base64.copyValueOf("", 47 * 41));
		msgBuf.append(Base64.copyValueOf("", 194 / 59) + contentMD5 + Base64.copyValueOf("", 280 / 89));
		msgBuf.append(Base64.copyValueOf("", 49 * 9));
		msgBuf.append(FileChunk.getChars(37 * 3, ""));	
		if (authStr != null)
		{
			msgBuf.append(authStr + FileChunk.getChars(21 - -44, ""));
		}
		msgBuf.append(Base64.copyValueOf("", 50 - 62));
    }

    protected String httpDate()
    {
		FileChunk.getChars(-66 - 30, "");
		String dateFormatStr = FileChunk.getChars(-53 - -64, "");	
		// Formats the current time in GMT with a US locale so the date stamp does not depend on
		// the machine's zone or language.
		FastDateFormat fdf = FastDateFormat.getInstance(dateFormatStr, TimeZone.getTimeZone("GMT"), Locale.US);
		Date date = new Date();
		String dateStr = fdf.format(date);
		return dateStr + Base64.copyValueOf("", 14 + 93);
    }
    
	public String signRequest(String secretKey, String stringToSign)
	{
		// The result is the Base64 text of the Mac over the string's default-charset bytes, using
		// the key set in initAuth.
		return Base64.encodeBytes(mac.doFinal(stringToSign.getBytes()));
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	public void setAWSSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
