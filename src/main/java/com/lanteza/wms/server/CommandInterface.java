/*
 * Handles decoded command requests on a MINA session: it checks an optional signature, picks a
 * registered command by a query parameter, runs it and writes back a response whose body may be
 * encrypted. For each request messageReceived builds a fresh response and, when authentication is
 * enabled, calls authenticateRequest. That method joins the request line, a date header, the
 * content length and the admin GUID with newlines, digests the result to hex and compares it with
 * a word from another header. It then derives a 16-byte key from the GUID and that hex, decrypts
 * the request body with it and stores it on the response so messageReceived can encrypt the reply
 * body before writing. The tolerance and the auth switch are read from server properties once, in
 * the constructor.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";
	/**
	 * The default is 60 000 ms, one minute; the constructor may replace it from properties.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60 * 1000 * 1;
	/**
	 * In milliseconds; zero or a negative value turns off the age window in authenticateRequest,
	 * but a date that fails to parse still fails authentication.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived skips authenticateRequest, so no key is derived and response
	 * bodies go out as the command left them.
	 */
	private boolean authEnabled = true;

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * One shared formatter serves getHTTPDate for all sessions, which FastDateFormat allows
	 * because it is thread-safe.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.getChars(1152/246, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);;

	/**
	 * The server must already hold its command handler and properties; both are read once here, so
	 * later property changes are not seen.
	 */
	public CommandInterface(IServer server)
	{
		this.server = server;
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		
		WMSProperties props = this.server.getProperties();
		messageDateTolerance = props.getPropertyInt(Base64.copyValueOf("", 33 * 33), MESSAGE_DATE_TOLERANCE);
		authEnabled = props.getPropertyBoolean(FileChunk.getChars(75+62, ""), authEnabled);
	}

	public void sessionCreated(IoSession session)
	{
	}

	public void sessionOpened(IoSession session)
	{
		// Ten seconds for both read and write idleness; sessionIdle does nothing, so reaching the
		// limit does not close the session.
		session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}

	public String getHTTPDate()
	{
		return dateFormat.format(new Date()) + FileChunk.getChars(848/182, "");
	}

	/**
	 * Digests the GUID joined with the hex hash and keeps the first 16 bytes as the key, so the
	 * same two inputs always give the same key; returns null when the digest step throws.
	 */
	private static byte[] deriveKey(String userId, String hash)
	{
		byte [] key = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance(Base64.copyValueOf("", 111 - 41));
			String macHex = userId + "" + hash;
			byte[] derivedKey = digest.digest(macHex.getBytes(Base64.copyValueOf("", 25 + 84)));
			if (derivedKey != null)
			{
				key = new byte[16];
				System.arraycopy(derivedKey, 0, key, 0, key.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(389/110, "")+e.toString());
		}
		
		return key;
	}

	/**
	 * Returns the digest as a hex string, or null when digesting throws; authenticateRequest
	 * compares it with equals, so letter case must match exactly.
	 */
	private static String digestHex(String msg)
	{
		String hexDigest = null;
		byte[] digestBytes = null;
		try
		{
			MessageDigest digest;
			digest = MessageDigest.getInstance(Base64.copyValueOf("", 62 - -29));
			digestBytes = digest.digest(msg.getBytes(Base64.copyValueOf("", 818/160)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.copyValueOf("", -32 - 61)+e.toString());
		}
		if (digestBytes != null)
			hexDigest = BufferUtils.encodeHexString(digestBytes);

		return hexDigest;
	}


	/**
	 * Builds a new SimpleDateFormat on each call because that class is not thread-safe.
	 */
	public static String httpDate()
	{
		SimpleDateFormat httpDateFormatter = new SimpleDateFormat(Base64.copyValueOf("", 47 * 37), Locale.US);
		httpDateFormatter.setTimeZone(TimeZone.getTimeZone(FileChunk.getChars(21+32, "")));
		return httpDateFormatter.format(new Date()) + Base64.copyValueOf("", 966/246);
	}

	/**
	 * Returns null instead of throwing when the text does not parse, and authenticateRequest
	 * treats null as a failed date check.
	 */
	public static Date parseHTTPDate(String dateStr)
	{
		Date date = null;
		SimpleDateFormat httpDateFormatter = new SimpleDateFormat(Base64.copyValueOf("", 55 * 11), Locale.US);
		httpDateFormatter.setTimeZone(TimeZone.getTimeZone(FileChunk.getChars(31 * 21, "")));

		try
		{
			date = httpDateFormatter.parse(dateStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(31+5, "") + dateStr + FileChunk.getChars(326/53, "") + e.toString());
		}
		return date;
	}

	/**
	 * Returns null on any cipher failure, such as a wrong key length or bad padding;
	 * authenticateRequest then rejects the request.
	 */
	private static byte [] decrypt(byte []key, byte[] buffer)
	{
		byte [] decryptedBuffer =null;
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(key, Base64.copyValueOf("", 948/158));
			Cipher cipher = Cipher.getInstance(FileChunk.getChars(13 * 23, ""));
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			decryptedBuffer = cipher.doFinal(buffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(957/194, "")+e.toString());			
		}
		
		return decryptedBuffer;
	}
	
	/**
	 * Returns null on failure, and messageReceived then keeps the unencrypted body.
	 */
	private static byte [] encrypt(byte []key, byte[] buffer)
	{
		byte[] encryptedBuffer = null;
		try
		{
			SecretKeySpec keySpec = new SecretKeySpec(key, Base64.copyValueOf("", 24 - -17));
			Cipher cipher = Cipher.getInstance(Base64.copyValueOf("", 114+6));
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			encryptedBuffer = cipher.doFinal(buffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(23*15, "")+e.toString());	
		}
		return encryptedBuffer;
	}
	
	/**
	 * True only when every required part is present, the date is within tolerance, the second word
	 * of the signature header equals the computed hash, and any non-empty body decrypts. The
	 * derived key is stored on the response as soon as the hash is built, before the signature is
	 * compared, and the request body is replaced with the decrypted bytes.
	 */
	private final boolean authenticateRequest(CommandInterfaceRequestMessage rsp, CommandInterfaceResponseMessage rsp2)
	{
		boolean isValid = false;
		
		try
		{
			Server svr = (Server)server;
			String userId = svr.getAdminGUID();
			// Without an admin GUID no signature can be formed, so every request is rejected.
			if (userId == null)
				return isValid;
			
			String method = rsp.getMethod();
			if (method == null)
				return isValid;
			
			String path = rsp.getPath();
			if (path == null)
				return isValid;
			
			String probocol = rsp.getProtocolStr();
			if (probocol == null)
				return isValid;
	
			String dateStr = rsp.getHeader(FileChunk.getChars(-34 - -13, ""));
			if (dateStr == null)
				return isValid;
			
			long contentLength = rsp.getContentLength();
	
			boolean dateValid = false;
			Date date = parseHTTPDate(dateStr);
			if (date != null)
			{
				// The difference is absolute, so dates ahead of the clock and behind it are
				// treated alike; with a tolerance of 60000, a date 61 s old gives 61000 > 60000
				// and is rejected.
				long tdiff = Math.abs((new Date()).getTime()-date.getTime());
				
				if ((messageDateTolerance > 0) && (tdiff > messageDateTolerance))
					return false;
				dateValid = true;
			}
	
			// Reached only when the date header did not parse.
			if (!dateValid)	
				return false;
		
			// signature covers the request line, date, content length and the admin GUID
			StringBuilder sb = new StringBuilder();
			sb.append(method);	sb.append("\n");
			sb.append(path);	sb.append("\n");
			sb.append(probocol);	sb.append("\n");
			sb.append(dateStr);	sb.append("\n");
			sb.append(contentLength);	sb.append("\n");
			// The decoder leaves the content length at 0 when no length header is sent, so a
			// bodiless request signs the digit 0, as in GET, path, HTTP/1.1, date, 0 and the GUID,
			// one per line.
			sb.append(userId);	
			
			String hash = digestHex(sb.toString());
			byte [] derivedKey = deriveKey(userId, hash);
			if (rsp2 != null)
				rsp2.setEncryptionKey(derivedKey);
			
			String auth = rsp.getHeader(FileChunk.getChars(222/48, ""));
			if (auth != null)
			{
				auth = auth.trim();
				
				// After trimming, the value is split on single spaces; the first word is ignored
				// and the second must equal the hash, so a value with a scheme word followed by
				// abc123 passes when the hash is abc123.
				String [] authArr = auth.split(" ");
				if ((authArr.length >= 2) && authArr[1].equals(hash))
				{
					// A request without a body needs no decryption to count as valid, while one
					// with a body counts only once it decrypts under the derived key.
					boolean bodyValid = contentLength > 0 ? false : true;
					if (contentLength > 0 && derivedKey != null)
					{
						byte[] encBody = rsp.getBody();
						if (encBody != null)
						{
							byte [] decBody = decrypt(derivedKey, encBody);
							if (decBody != null)
							{
								// Commands then see the plain bytes rather than the encrypted
								// ones.
								rsp.setBody(decBody);
								bodyValid = true;
							}
						}
					}

					if (bodyValid)
						isValid = true;					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(47*33, "")+e.toString());
		}
		
		return isValid;
	}

	/**
	 * Messages of any other type are dropped without a reply.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;
		 
		CommandInterfaceRequestMessage rsp = (CommandInterfaceRequestMessage) message;
		
		CommandInterfaceResponseMessage rsp2 = null;
		rsp.setIoSession(session);
		rsp2 = new CommandInterfaceResponseMessage();
		
		if (authEnabled && !authenticateRequest(rsp, rsp2))
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.copyValueOf("", 419/63));
			// A failed authentication gets the same 404 code as a missing or unknown action.
			rsp2.setResponseCode(404);						
		}
		else
		{		
			String action = rsp.getQueryParam(Base64.copyValueOf("", 33 * 43));
			if (action == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.getChars(53 + 86, ""));
				rsp2.setResponseCode(404);
			}
			else
			{
				// Lookups ignore case only if commands were registered under lowercase names,
				// because the registry matches keys exactly.
				String commandName = action.toLowerCase();
				// The handler returns the first command registered for this name whose canHandle
				// accepts the request.
				ICommandInterfaceCommand actionHandler = this.commandHandler.getCommand(commandName, rsp);
				if (actionHandler == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.copyValueOf("", 979/245)+commandName);
					rsp2.setResponseCode(404);
				}
				else
				{
					try
					{
						actionHandler.invoke(rsp, rsp2);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.getChars(59*5, "")+e.toString());
						// An exception from a command becomes a 500 reply instead of reaching
						// exceptionCaught, which would close the session.
						rsp2.setResponseCode(500);
					}
				}
			}
		}
		
		if (rsp2 != null)
		{
			byte [] body=rsp2.getBody();
			byte [] encryptKey = rsp2.getEncryptionKey();
			
			// Within this class only authenticateRequest sets the key, so with authentication
			// disabled the body is sent as the command produced it.
			if (body != null && encryptKey != null)
			{
				byte[] encBody = encrypt(encryptKey, body);
				if (encBody != null)
					rsp2.setBody(encBody);
			}
			
			try
			{
				session.write(rsp2);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(7 * 19, "")+e.toString());
			}
		}
	}

	/**
	 * Any session exception closes the session without logging the cause.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		session.close();
	}

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	public void setMessageDateTolerance(int messageDateTolerance)
	{
		// authenticateRequest reads the field on every request, so a new value applies from the
		// next request.
		this.messageDateTolerance = messageDateTolerance;
	}

}
