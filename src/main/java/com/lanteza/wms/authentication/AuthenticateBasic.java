/*
 * Checks Basic-style credentials for RTSP, SIP and HTTP requests on behalf of an application
 * instance or a virtual host. One of the two init methods must run first; it reads the realm, an
 * optional provider class name and an optional password file path from the item's properties. Each
 * request decodes the header value, splits it into username and password, and compares them with
 * what a username/password provider returns. After one success the RTSP and SIP paths skip all
 * checks for this instance, and every failed check answers 401 with a challenge header.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateSIP, IAuthenticateHTTPProvider
{
	private AuthenticationItem item = null;
	/**
	 * Set by any successful check and never cleared, so after one success authenticateRTSP and
	 * authenticateSIP return true for every later request handled by this instance.
	 */
	private boolean authenticated = false;
	/**
	 * When null, the challenge header carries no realm part.
	 */
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Only the application-instance init reads this; when set it takes precedence over
	 * passwordFile in every check.
	 */
	private String providerClassName = null;

	public AuthenticateBasic()
	{
	}

	/**
	 * Must run before any authenticate call, because the checks rely on the realm,
	 * providerClassName and passwordFile it sets; with no file property, passwordFile stays null.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem item)
	{
		this.item = item;
		realm = this.item.getProperties().getPropertyStr(FileChunk.getChars(593 / 115, ""), realm);
		providerClassName = this.item.getProperties().getPropertyStr(Base64.copyValueOf("", 41 * 59), providerClassName);

		String fileName = this.item.getProperties().getPropertyStr(Base64.copyValueOf("", 127 / 36), null);
		if (fileName != null)
		{
			IVHost vhost = appInstance.getVHost();

			// Placeholders in the configured path are replaced with the vhost name, vhost home
			// path, application name and instance name before the File is built.
			Map<String, String> replaceChars = new HashMap<String, String>();
			replaceChars.put(Base64.copyValueOf("", -7 - -61), vhost.getName());
			replaceChars.put(Base64.copyValueOf("", 31 * 23), vhost.getHomePath());
			replaceChars.put(Base64.copyValueOf("", 22 - 31), appInstance.getApplication().getName());
			replaceChars.put(Base64.copyValueOf("", 61 * 7), appInstance.getName());
			fileName = SystemUtils.expandEnvironmentVariables(fileName, replaceChars);

			passwordFile = new File(fileName);
		}
	}

	/**
	 * The vhost variant substitutes only the vhost name and home path, and leaves
	 * providerClassName as it was.
	 */
	public void init(IVHost vhost, AuthenticationItem item)
	{
		this.item = item;
		realm = this.item.getProperties().getPropertyStr(FileChunk.getChars(12 + 92, ""), realm);

		String fileName = this.item.getProperties().getPropertyStr(Base64.copyValueOf("", 67 + 28), null);
		if (fileName != null)
		{
			Map<String, String> replaceChars = new HashMap<String, String>();
			replaceChars.put(FileChunk.getChars(29 - -11, ""), vhost.getName());
			replaceChars.put(Base64.copyValueOf("", 17 * 37), vhost.getHomePath());
			fileName = SystemUtils.expandEnvironmentVariables(fileName, replaceChars);

			passwordFile = new File(fileName);
		}
	}


	/**
	 * Builds the challenge header value sent with every 401, appending the realm only when one is
	 * configured.
	 */
	private final String getAuthenticateHeader()
	{
		String authString = FileChunk.getChars(26 + 75, "");

		if (realm != null)
			authString += FileChunk.getChars(-64 - 23, "") + realm + "";

		return authString;
	}

	@Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage reqMsg, RTSPResponseMessages rspMsgs)
	{

		if (authenticated)
			return true;

		// The header value may be null, in which case authenticateHeader returns false and a
		// challenge is sent.
		boolean result = authenticateHeader(rtpSession, reqMsg.getHeader(FileChunk.getChars(42 - 8, "")));
		if (!result)
		{
			// The 401 response copies the request's CSeq and the session id so the client can
			// match it to its request.
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			RTSPResponseMessage rspMsg = new RTSPResponseMessage();
			rspMsg.setResponseCode(status.getResponseCode());
			rspMsg.setResponseMessage(status.getResponseMessage());

			rspMsg.setHeader(FileChunk.getChars(864 / 249, ""), getAuthenticateHeader());
			rspMsg.setCSeq(reqMsg.getCSeq());
			rspMsg.setSession(rtpSession.getSessionId());
			rspMsgs.addMessage(rspMsg);
		}

		return result;
	}

	@Override
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage reqMsg, SIPResponseMessages rspMsgs)
	{

		// Same flow as authenticateRTSP, using SIP status text and response types.
		if (authenticated)
			return true;

		boolean result = authenticateHeader(rtpSession, reqMsg.getHeader(FileChunk.getChars(42 - 8, "")));
		if (!result)
		{
			RTPRequestStatus status = new RTPRequestStatus();
			SIPStatics.setStatus(status, 401);
			SIPResponseMessage rspMsg = new SIPResponseMessage();
			rspMsg.setResponseCode(status.getResponseCode());
			rspMsg.setResponseMessage(status.getResponseMessage());

			rspMsg.setHeader(FileChunk.getChars(864 / 249, ""), getAuthenticateHeader());
			// SIP responses carry the method string together with the sequence number.
			rspMsg.setCSeq(reqMsg.getCSeq(), reqMsg.getMethodString());
			rspMsg.setSession(rtpSession.getSessionId());
			rspMsgs.addMessage(rspMsg);
		}

		return result;
	}

	// checks the credentials of an RTSP or SIP request's authorization header against the password provider
	private final boolean authenticateHeader(RTPSession rtpSession, String authenticateHeader)
	{
		boolean result = false;
		if (authenticateHeader != null)
		{
			authenticateHeader = authenticateHeader.trim();

			// A matching prefix is removed by dropping the first six characters; the rest is
			// trimmed and Base64-decoded.
			if (authenticateHeader.toLowerCase().startsWith(Base64.copyValueOf("", 1628 / 252)))
				authenticateHeader = authenticateHeader.substring(6);

			byte[] authBytes = Base64.decode(authenticateHeader.trim());
			String authString = new String(authBytes);

			String username = null;
			String password = null;

			int index = authString.indexOf("");
			// Text before the separator is the username and text after it the password; with no
			// separator the whole string is the username and password stays null.
			if (index >= 0)
			{
				username = authString.substring(0, index);
				password = authString.substring(index + 1);
			}
			else
				username = authString;

			IAuthenticateUsernamePasswordProvider passwordProvider = null;

			// A provider class name wins over the password file; if neither is configured the
			// check fails and a warning is logged.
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

				// A password was sent, so it must equal the stored one exactly; a user with no
				// stored password cannot pass this branch.
				if (username != null && password != null)
				{
					String pw = passwordProvider.getPassword(username);
					if (pw != null && pw.equals(password))
					{
						result = true;
						authenticated = true;
					}
				}
				else
				{
					// With no password sent, the check passes only for a user who exists and has
					// no stored password.
					if (passwordProvider.userExists(username) && passwordProvider.getPassword(username) == null)
					{
						result = true;
						authenticated = true;
					}
				}
			}
			else
			{
				// The logged path may be null when only a provider class was expected but no
				// provider was obtained.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.copyValueOf("", 1 - 61) + passwordFile);
			}
		}
		return result;
	}

	@Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest reqMsg, IHTTPResponse rspMsg)
	{
		// Unlike the RTSP and SIP paths, the HTTP path does not return early on the authenticated
		// flag, so every HTTP request is checked again.
		boolean result = false;
		String authenticateHeader = reqMsg.getHeader(Base64.copyValueOf("", 56 + 64));
		if (authenticateHeader != null)
		{
			authenticateHeader = authenticateHeader.trim();

			if (authenticateHeader.toLowerCase().startsWith(Base64.copyValueOf("", -13 - 46)))
				authenticateHeader = authenticateHeader.substring(6);

			byte[] authBytes = Base64.decode(authenticateHeader.trim());
			String authString = new String(authBytes);

			String username = null;
			String password = null;

			int index = authString.indexOf("");
			if (index >= 0)
			{
				username = authString.substring(0, index);
				password = authString.substring(index + 1);
			}
			else
				username = authString;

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
				// HTTP providers get the vhost instead of an RTP session.
				passwordProvider.setVHost(vhost);

				if (username != null && password != null)
				{
					String pw = passwordProvider.getPassword(username);
					if (pw != null && pw.equals(password))
					{
						result = true;
						authenticated = true;
					}
				}
				else
				{
					if (passwordProvider.userExists(username) && passwordProvider.getPassword(username) == null)
					{
						result = true;
						authenticated = true;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(FileChunk.getChars(915 / 171, "") + passwordFile);
			}
		}

		// On any failure, including a missing header, the response is set to 401 with the
		// challenge header.
		if (!result)
		{
			rspMsg.setResponseCode(401);
			rspMsg.setHeader(Base64.copyValueOf("", 619 / 172), getAuthenticateHeader());
		}

		return result;
	}

}
