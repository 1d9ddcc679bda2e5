/*
 * Checks Digest-style credentials for RTSP, SIP and HTTP requests, after one of the init methods
 * has loaded the realm, an optional provider class name and an optional password file path. RTSP
 * and SIP requests must answer the nonce held in a single field, which every new challenge
 * overwrites. HTTP requests must answer a nonce kept in a map of sessions keyed by nonce; each
 * HTTP failure adds a new nonce and session to that map. HTTP calls also schedule this object, as
 * a Runnable, on the vhost thread pool at most once per TRIMTIME to drop sessions idle longer than
 * HTTPPROVIDERTIMEOUT.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessage;
import com.lanteza.wms.sip.SIPResponseMessages;
import com.lanteza.wms.sip.SIPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateSIP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Milliseconds an HTTP nonce session may go untouched before a trim pass removes it.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 600000;	// 10 minutes
	/**
	 * Minimum milliseconds between scheduled trim passes.
	 */
	public static final int TRIMTIME = 5000;				// 5 seconds
	public static final String NOUNCEKEY = "";
	
	private AuthenticationItem item = null;
	/**
	 * Set by any successful check and never cleared, so after one success authenticateRTSP and
	 * authenticateSIP return true for every later request handled by this instance.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Nonce from the latest RTSP/SIP challenge; an RTSP or SIP reply is accepted only if it echoes
	 * this exact value.
	 */
	private String nonce = null;
	/**
	 * HTTP nonce sessions; every access is synchronized on the map itself, because trim passes run
	 * on pool threads.
	 */
	private Map<String, HTTPProviderSessions> sessionsByNonce = new HashMap<String, HTTPProviderSessions>();
	/**
	 * Stays -1 until the first HTTP call records a start time.
	 */
	private long lastTrimTime = -1;
	private String providerClassName = null;

	public AuthenticateDigest()
	{
	}

	/**
	 * Must run before any authenticate call; placeholders in the file path are replaced with the
	 * vhost name, vhost home path, application name and instance name.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem item)
	{
		this.item = item;
		realm = this.item.getProperties().getPropertyStr(Base64.copyValueOf("", 574 / 167), realm);	
		providerClassName = this.item.getProperties().getPropertyStr(Base64.copyValueOf("", 1088 / 221), providerClassName);

		String fileName = this.item.getProperties().getPropertyStr(Base64.copyValueOf("", 41 * 33), null);
		if (fileName != null)
		{
			IVHost vhost = appInstance.getVHost();

			Map<String, String> replaceChars = new HashMap<String, String>();
			replaceChars.put(FileChunk.getChars(11 + 62, ""), vhost.getName());
			replaceChars.put(FileChunk.getChars(51 - -31, ""), vhost.getHomePath());
			replaceChars.put(Base64.copyValueOf("", 5 - 56), appInstance.getApplication().getName());
			replaceChars.put(Base64.copyValueOf("", -52 - -4), appInstance.getName());
			fileName = SystemUtils.expandEnvironmentVariables(fileName, replaceChars);

			passwordFile = new File(fileName);
		}
	}

	/**
	 * The vhost variant substitutes only the vhost name and home path and does not read
	 * providerClassName.
	 */
	public void init(IVHost vhost, AuthenticationItem item)
	{
		this.item = item;
		realm = this.item.getProperties().getPropertyStr(FileChunk.getChars(451 / 83, ""), realm);	

		String fileName = this.item.getProperties().getPropertyStr(Base64.copyValueOf("", 90 + 30), null);
		if (fileName != null)
		{
			Map<String, String> replaceChars = new HashMap<String, String>();
			replaceChars.put(Base64.copyValueOf("", 709 / 224), vhost.getName());
			replaceChars.put(FileChunk.getChars(-13 - -56, ""), vhost.getHomePath());
			fileName = SystemUtils.expandEnvironmentVariables(fileName, replaceChars);

			passwordFile = new File(fileName);
		}
	}
	
	/**
	 * Builds the RTSP/SIP challenge header and, as a side effect, replaces the nonce field, so
	 * older challenges stop being accepted.
	 */
	private final String createChallenge(String ipAddress)
	{
		String challengeResponse = Base64.copyValueOf("", 1330 / 240);
	
		String challenge = "";

		if (realm != null)
		{
			if (challenge.length() > 0)
				challenge += Base64.copyValueOf("", 35 + 66);

			challenge += FileChunk.getChars(-47 - 50, "") + realm + "";
		}

		if (challenge.length() > 0)
			challenge += FileChunk.getChars(-66 - -25, "");

		// The nonce is an MD5 hash of the client IP, the current time and a constant, so it
		// differs per client and per call.
		nonce = MD5DigestUtils.generateHash(ipAddress + "" + System.currentTimeMillis() + "" + Base64.copyValueOf("", 423 / 138));
		challenge += Base64.copyValueOf("", 31 * 47) + nonce + "";

		challengeResponse += challenge;

		return challengeResponse;
	}

	private final String stripQuotes(String value)
	{
		return unquote(value, false);
	}

	/**
	 * Removes the first and last characters when the value starts with a quote or keepLeadingQuote
	 * is true; with keepLeadingQuote true they are removed even when they are not quotes.
	 */
	private final String unquote(String value, boolean keepLeadingQuote)
	{
		if (value.length() > 0 && value.charAt(0) != '"' && !keepLeadingQuote)
			return value;

		// A two-character value such as a pair of quotes, or an empty value, yields an empty
		// string; a quoted abc yields abc.
		if (value.length() > 2)
			return value.substring(1, value.length() - 1);

		return new String();
	}

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs)
	{
		if (authenticated)
			return true;

		// The second header value is passed as the method used in the digest computation.
		boolean result = authenticateHeader(rtpSession, reqMsg.getHeader(FileChunk.getChars(368 / 59, "")), reqMsg.getHeader(FileChunk.getChars(47 * 5, "")));
		if (!result)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			RTSPResponseMessage rspMsg = new RTSPResponseMessage();
			rspMsg.setResponseCode(status.getResponseCode());
			rspMsg.setResponseMessage(status.getResponseMessage());

			String ipAddress = reqMsg.getWMSSessionInfo().getIpAddress();
			rspMsg.setHeader(Base64.copyValueOf("", 11 * 49), createChallenge(ipAddress));
			rspMsg.setCSeq(reqMsg.getCSeq());
			rspMsg.setSession(rtpSession.getSessionId());
			rspMsgs.addMessage(rspMsg);
		}

		return result;
	}

	@Override
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage reqMsg, SIPResponseMessages rspMsgs)
	{
		if (authenticated)
			return true;

		// SIP passes the request's method string as the digest method.
		boolean result = authenticateHeader(rtpSession, reqMsg.getHeader(FileChunk.getChars(368 / 59, "")), reqMsg.getMethodString());
		if (!result)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			SIPStatics.setStatus(status, 401);
			SIPResponseMessage rspMsg = new SIPResponseMessage();
			rspMsg.setResponseCode(status.getResponseCode());
			rspMsg.setResponseMessage(status.getResponseMessage());

			String ipAddress = reqMsg.getIp();
			rspMsg.setHeader(Base64.copyValueOf("", 11 * 49), createChallenge(ipAddress));
			rspMsg.setCSeq(reqMsg.getCSeq(), reqMsg.getMethodString());
			rspMsg.setSession(rtpSession.getSessionId());
			rspMsgs.addMessage(rspMsg);
		}

		return result;
	}

	// checks the credentials of an RTSP or SIP request's authorization header against the password provider
	private final boolean authenticateHeader(RTPSession rtpSession, String authenticateHeader, String method)
	{
		boolean result = false;
		if (authenticateHeader != null)
		{
			authenticateHeader = authenticateHeader.trim();

			// A matching prefix is removed by dropping the first seven characters before the rest
			// is split into key=value parts.
			if (authenticateHeader.toLowerCase().startsWith(FileChunk.getChars(57 - -21, "")))
				authenticateHeader = authenticateHeader.substring(7);

			String[] parts = HTTPUtils.splitPragmas(authenticateHeader.trim());
			String username = null;
			String realmStr = null;
			String nonceStr = null;
			String nc = null;
			String cnonce = null;
			String qop = null;
			String uri = null;
			String response = null;

			String token;
			// Empty parts are skipped, keys are compared case-sensitively, and a repeated key
			// overwrites the earlier value.
			for (int i = 0; i < parts.length; i++)
			{
				token = parts[i];
				if (token.length() == 0)
					continue;

				// Only the first '=' splits key from value, so values may themselves contain '='.
				int pos = token.indexOf('=');
				if (pos >= 0)
				{
					String key = token.substring(0, pos).trim();
					String value = token.substring(pos + 1).trim();

					if (Base64.copyValueOf("", 46 + 46).equals(key))
					{
						username = stripQuotes(value);
					}

					if (Base64.copyValueOf("", 12 + 28).equals(key))
					{
						// The realm value is always stripped of its first and last characters.
						realmStr = unquote(value, true);
					}

					if (Base64.copyValueOf("", 770 / 131).equals(key))
					{
						nonceStr = stripQuotes(value);
					}

					if (Base64.copyValueOf("", 3 * 37).equals(key))
					{
						nc = stripQuotes(value);
					}

					if (Base64.copyValueOf("", -41 - -22).equals(key))
					{
						cnonce = stripQuotes(value);
					}

					if (FileChunk.getChars(9 * 21, "").equals(key))
					{
						qop = stripQuotes(value);
					}

					if (FileChunk.getChars(904 / 135, "").equals(key))
					{
						uri = stripQuotes(value);
					}

					if (FileChunk.getChars(60 - -60, "").equals(key))
					{
						response = stripQuotes(value);
					}
				}
				else
					break;
			}


			IAuthenticateUsernamePasswordProvider passwordProvider = null;

			// A provider class name wins over the password file; with neither, the check fails and
			// a warning is logged.
			if (providerClassName != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (passwordProvider != null)
			{
				passwordProvider.setRTPSession(rtpSession);

				// Method, uri and username are all required, and the user must have a stored
				// password.
				if (method != null && uri != null && username != null)
				{
					String pw = passwordProvider.getPassword(username);
					if (pw != null)
					{
						// When the client sent no realm, the configured realm is used in the
						// digest.
						if (realmStr == null)
							realmStr = realm;

						// Fails when no challenge has been issued yet, since the nonce field is
						// still null.
						if (realmStr != null && nonceStr != null && nonce != null && nonceStr.equals(nonce))
						{
							// qop, nc and cnonce may be null when the client omitted them; the
							// result must equal the client's response value.
							String digest = MD5DigestUtils.generateAuth(method, uri, username, pw, realmStr, nonceStr, qop, nc, cnonce);
							if (digest != null && digest.equals(response))
							{
								result = true;
								authenticated = true;
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.getChars(575 / 111, "") + passwordFile);
			}
		}
		return result;
	}

	/**
	 * Returns the new nonce at index 0 and the full HTTP challenge header value at index 1, so the
	 * caller can register a session under the nonce.
	 */
	private final String[] createDigestChallenge()
	{
		String[] result = new String[2];
		result[1] = FileChunk.getChars(90 + 103, "");

		String challenge = "";

		if (realm != null)
		{
			if (challenge.length() > 0)
				challenge += Base64.copyValueOf("", 700 / 158);

			challenge += Base64.copyValueOf("", 47 * 31) + realm + "";
		}

		// The HTTP nonce hashes the realm, the current time and a constant; it is not stored in
		// the nonce field.
		result[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + FileChunk.getChars(1003 / 155, ""));

		if (challenge.length() > 0)
			challenge += Base64.copyValueOf("", 827 / 201);

		challenge += Base64.copyValueOf("", 853 / 180) + result[0] + "";
		challenge += FileChunk.getChars(60 + 40, "");

		challenge += Base64.copyValueOf("", 633 / 172);

		result[1] += challenge;
		return result;
	}

	/**
	 * The first call only records a start time; a later call schedules a trim pass if more than
	 * TRIMTIME ms have passed since the last one.
	 */
	private final void trimSessionsIfDue(IVHost vhost)
	{
		long currentTime =  System.currentTimeMillis(); 
		if (lastTrimTime >= 0)
		{
			long timeSinceLastTrim = currentTime - lastTrimTime;
			if (timeSinceLastTrim > TRIMTIME)
			{
				// The trim runs on the vhost pool rather than on the request thread, and
				// lastTrimTime is updated at once so other calls in the same interval do not
				// schedule another pass.
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = currentTime;
			}
		}
		else
		{
			lastTrimTime = currentTime;
		}
	}

	/**
	 * Trim pass: removes every session whose last touch is older than HTTPPROVIDERTIMEOUT.
	 */
	public void run()
	{
		List<String> list = new ArrayList<String>();
		synchronized (sessionsByNonce)
		{
			// Keys are copied under the lock, and each entry is then rechecked under a short lock,
			// so request threads are not blocked for the whole sweep.
			list.addAll(sessionsByNonce.keySet());
		}
		for (String key : list)
		{
			synchronized (sessionsByNonce)
			{
				HTTPProviderSessions nextSession = sessionsByNonce.get(key);
				// The entry may already be gone if it was removed after the key snapshot was
				// taken.
				if (nextSession == null)
					continue;

				if (nextSession.isTimeout())
					sessionsByNonce.remove(key);
			}
		}
	}

	/**
	 * Unlike the RTSP/SIP paths, the result does not depend on or set the authenticated flag, so
	 * each HTTP request is verified on its own.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;

		// Runs before the header check, so trimming is scheduled on failed requests too.
		trimSessionsIfDue(vhost);
		
		String authenticateHeader = req.getHeader(FileChunk.getChars(27 * 9, ""));
		if (authenticateHeader != null)
		{
			authenticateHeader = authenticateHeader.trim();

			if (authenticateHeader.toLowerCase().startsWith(Base64.copyValueOf("", 9 * 15)))
				authenticateHeader = authenticateHeader.substring(7);

			String[] parts = HTTPUtils.splitPragmas(authenticateHeader.trim());
			String username = null;
			String realmStr = null;
			String nonceStr = null;
			String nc = null;
			String cnonce = null;
			String qop = null;
			String uri = null;
			String response = null;

			String method = req.getHeader(Base64.copyValueOf("", 372 / 76)).toUpperCase();

			String token;
			for (int i = 0; i < parts.length; i++)
			{
				token = parts[i];
				if (token.length() == 0)
					continue;

				int pos = token.indexOf('=');
				if (pos >= 0)
				{
					String key = token.substring(0, pos).trim();
					String value = token.substring(pos + 1).trim();

					if (Base64.copyValueOf("", 17 * 43).equals(key))
					{
						username = stripQuotes(value);
					}

					if (Base64.copyValueOf("", 32 - -15).equals(key))
					{
						realmStr = unquote(value, true);
					}

					if (Base64.copyValueOf("", 47 * 49).equals(key))
					{
						nonceStr = stripQuotes(value);
					}

					if (Base64.copyValueOf("", 89 - 83).equals(key))
					{
						nc = stripQuotes(value);
					}

					if (FileChunk.getChars(41 * 29, "").equals(key))
					{
						cnonce = stripQuotes(value);
					}

					if (Base64.copyValueOf("", 1059 / 199).equals(key))
					{
						qop = stripQuotes(value);
					}

					if (FileChunk.getChars(21 * 13, "").equals(key))
					{
						uri = stripQuotes(value);
					}

					if (FileChunk.getChars(42 - 36, "").equals(key))
					{
						response = stripQuotes(value);
					}
				}
				else
					break;
			}


			IAuthenticateUsernamePasswordProvider passwordProvider = null;

			if (providerClassName != null)
			{
				passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}

			if (passwordProvider != null)
			{
				passwordProvider.setVHost(vhost);

				if (method != null && uri != null && username != null)
				{
					String pw = passwordProvider.getPassword(username);
					if (pw != null)
					{
						if (realmStr == null)
							realmStr = realm;

						// The nonce is checked against the session map rather than the nonce
						// field, so every unexpired HTTP nonce stays valid.
						if (realmStr != null && nonceStr != null)
						{
							HTTPProviderSessions nextSession = null;
							synchronized (sessionsByNonce)
							{
								nextSession = sessionsByNonce.get(nonceStr);
							}

							// the nonce must belong to a known session
							if (nextSession != null)
							{
								// Any use of a known nonce extends its session, even when the
								// digest then does not match.
								nextSession.touch();

								String digest = MD5DigestUtils.generateAuthHTTP(method, uri, username, pw, realmStr, nonceStr, qop, nc, cnonce);
								if (digest != null && digest.equals(response))
								{
									nextSession.setCNonce(cnonce);
									result = true;
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.getChars(1340 / 193, "") + passwordFile);
			}
		}

		// Each failure, including a missing header, answers 401 with a fresh nonce and registers a
		// new session for it.
		if (!result)
		{
			resp.setResponseCode(401);
			
			String[] challengeParts = createDigestChallenge();
			resp.setHeader(FileChunk.getChars(-16 - -43, ""), challengeParts[1]);

			synchronized (sessionsByNonce)
			{
				sessionsByNonce.put(challengeParts[0], new HTTPProviderSessions(challengeParts[0]));
			}
		}

		return result;
	}

	/**
	 * Tracks one issued HTTP nonce, the last time it was used and the client nonce from its last
	 * successful reply.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1;
		String nonce = NOUNCEKEY;
		String cnonce = "";
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}
		
		public void setCNonce(String cnonce)
		{
			this.cnonce = cnonce;
		}

		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}
		
		/**
		 * True once more than HTTPPROVIDERTIMEOUT ms have passed since the last touch; the
		 * constructor's touch starts that clock.
		 */
		public boolean isTimeout()
		{
			long currentTime = System.currentTimeMillis();
			long timeSinceTouch = currentTime - lastTouchTime; 
			return timeSinceTouch > HTTPPROVIDERTIMEOUT;
		}
	}
}
