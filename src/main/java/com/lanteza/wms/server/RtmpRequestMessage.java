/*
 * Holds one incoming request on a connection: its raw body, session, virtual host name, HTTP
 * header fields and the decoded protocol number and request type. Callers fill the fields through
 * setters, then call decodeHeader. That call may move protocol between 3, 32, 34, 37 and 40. When
 * the final protocol is 3, it also takes the request type, client id, sequence and command from
 * the parts of the path. clone makes a new message for a slice of bytes that carries over this
 * message's metadata. The creation time is stamped once, at construction.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Request types that decodeHeader stores in type. A message starts as REQTYPE_SEND, and
	 * protocol 3 requests fall back to REQTYPE_UNKNOWN when no command matches.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;
	
	/**
	 * Default substrings looked for in the user agent when decodeHeader is given a null list. A
	 * match on any one of them is enough.
	 */
	public static final String[] REQUSERAGENT_FLASH = {FileChunk.getChars(62 - -47, ""),
			FileChunk.getChars(114 + 104, ""),
			Base64.copyValueOf("", 52 - 8)};
	
	private ByteBuffer body = null;
	private int protocol = 3;
	private String vhostName = FileChunk.getChars(52 - 19, "");
	private boolean ssl = false;
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0L;
	/**
	 * Reset to REQTYPE_SEND at the start of every decodeHeader call, so an earlier result is never
	 * kept.
	 */
	private int type = REQTYPE_SEND;
	/**
	 * Stays -1 unless a three-part path supplies a number that parses; sequence follows the same
	 * rule.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	/**
	 * Set by both constructors. clone copies it, so a clone reports the original's creation time
	 * rather than its own.
	 */
	private long createTime = -1;
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;
	
	public RtmpRequestMessage()
	{
		this.userAgent = Base64.copyValueOf("", -5 + 122);
		this.protocolStr = FileChunk.getChars(703 / 125, "");
		this.updateCreateTime();
	}
	
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl)
	{
		this.userAgent = FileChunk.getChars(1112 / 237, "");
		this.protocolStr = Base64.copyValueOf("", 279 / 42);
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		this.updateCreateTime();
	}
	
	private final void updateCreateTime()
	{
		this.createTime = System.currentTimeMillis();
	}
	
	/**
	 * Builds a new message whose body wraps len bytes of buf starting at offset. Every other field
	 * is copied except chunkedMsg and httpPendingRequestSessionId, which keep their defaults. The
	 * session, host and adapter objects are shared with this message, not duplicated.
	 */
	public RtmpRequestMessage clone(byte[] buf, int offset, int len)
	{
		RtmpRequestMessage msg = new RtmpRequestMessage();
		
		msg.body = ByteBuffer.wrap(buf, offset, len);
		msg.protocol = this.protocol;
		msg.ssl = this.ssl;
		msg.vhostName = this.vhostName;
		msg.sessionInfo = this.sessionInfo;
		// The no-argument constructor has already set userAgent and protocolStr; those defaults
		// are overwritten by the copies below.
		msg.lastReadTime = this.lastReadTime;
		msg.type = this.type;
		msg.clientId = this.clientId;
		msg.sequence = this.sequence;
		msg.contentLength = this.contentLength;
		msg.headerLength = this.headerLength;
		msg.userAgent = this.userAgent;
		msg.hostPort = this.hostPort;
		msg.vHost = this.vHost;
		msg.fcsCommand = this.fcsCommand;
		msg.protocolStr = this.protocolStr;
		msg.contentType = this.contentType;
		msg.accept = this.accept;
		msg.method = this.method;
		msg.httpStreamerAdapter = this.httpStreamerAdapter;
		msg.path = this.path;
		msg.createTime = this.createTime;

		return msg;
	}
	
	/**
	 * Produces a single line of labelled values: method, path, protocol string, content type,
	 * accept, protocol number, virtual host name and user agent, each wrapped in a fixed prefix
	 * and suffix.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(41 * 19, ""));
		sb.append(FileChunk.getChars(-29 + 44, "") + this.method + FileChunk.getChars(25 * 27, ""));
		sb.append(FileChunk.getChars(497 / 118, "") + this.path + Base64.copyValueOf("", 4 + 73));
		sb.append(FileChunk.getChars(39 * 21, "") + this.protocolStr + Base64.copyValueOf("", 17 * 45));
		sb.append(FileChunk.getChars(35 * 23, "") + this.contentType + Base64.copyValueOf("", 795 / 145));
		sb.append(Base64.copyValueOf("", 9 * 47) + this.accept + FileChunk.getChars(51 * 13, ""));
		sb.append(Base64.copyValueOf("", 3 * 17) + this.protocol + FileChunk.getChars(518 / 122, ""));
		sb.append(Base64.copyValueOf("", 27 - 7) + this.vhostName + Base64.copyValueOf("", 4 - 15));
		sb.append(Base64.copyValueOf("", 1367 / 226) + this.userAgent + FileChunk.getChars(13 * 23, ""));
		sb.append("");
		return sb.toString();
	}

	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}
	
	// Works out the transport from the user agent, protocol string and path, then the request type
	public void decodeHeader(IVHost vHost, String userAgent, String[] userAgentList, HostPort hostPort, String path)
	{
		// The userAgent, hostPort, vHost and path arguments drive only this decision; the fields
		// of the same names are not updated. protocolStr, however, is read from the field, so
		// setProtocolStr must be called first.
		this.type = REQTYPE_SEND;
		
		// Only protocol 32 with a user agent is checked. Matching any listed substring moves the
		// request to protocol 3.
		if (protocol == 32 && userAgent != null)
		{
			if (userAgentList == null)
				userAgentList = REQUSERAGENT_FLASH;
				
			for(int i=0; i<userAgentList.length; i++)
			{
				if (userAgent.indexOf(userAgentList[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			}
			
			// A matching agent alone is not enough. The first path part must also equal one of
			// five fixed command names, or the protocol goes back to 32.
			if (protocol == 3 && path != null)
			{
				String[] paths = path.split("");

				if (paths == null)
					protocol = 32;
				else 
				{
					String ftype = paths[0];
					if (!ftype.equals(Base64.copyValueOf("", 937 / 200)) && !ftype.equals(Base64.copyValueOf("", 51 + 22)) && !ftype.equals(FileChunk.getChars(1197 / 226, "")) && !ftype.equals(FileChunk.getChars(11 * 15, "")) && !ftype.equals(FileChunk.getChars(285 / 88, "")))
						protocol = 32;
				}
			}
		}
		
		// For protocol 32, prefixes of protocolStr select 34 or 40. Otherwise an adapter is looked
		// up from the host, port and path, and a hit gives 37. A miss leaves the protocol at 32
		// with no adapter.
		if (protocol == 32)
		{
			if (protocolStr.startsWith(FileChunk.getChars(892 / 170, "")))
				protocol = 34;
			else if (protocolStr.startsWith(Base64.copyValueOf("", -41 - -56)))
				protocol = 40;
			else 
			{
				if (hostPort != null && vHost != null)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vHost, hostPort, path);
					if (httpStreamerAdapter != null)
					{
						protocol = 37;
						this.httpStreamerAdapter = httpStreamerAdapter;
					}
				}
			}
		}
		else if (protocol == 37)
		{
			// A request already at 37 is looked up again. The protocol stays 37 either way, but
			// httpStreamerAdapter is set only on a hit.
			if (hostPort != null && vHost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vHost, hostPort, path); 
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		
		if (protocol == 3)
		{
			// Every protocol 3 request starts as REQTYPE_UNKNOWN. Path must not be null here,
			// because it is split without a check.
			type = REQTYPE_UNKNOWN;

			String[] paths = path.split("");
			String cmd = paths[0];
			// Only exactly three parts are parsed. For parts {cmd, "7", "12"}, clientId becomes 7
			// and sequence becomes 12. A parse failure is swallowed, so clientId can be updated
			// while sequence keeps its old value.
			if (paths.length == 3)
			{
				try
				{
					clientId = Integer.parseInt(paths[1]);
					sequence = Long.parseLong(paths[2]);
				}
				catch (Exception e2)
				{}
			}
			// The first part picks the type, tested in order against fixed command names; no match
			// leaves REQTYPE_UNKNOWN.
			if (cmd.equals(FileChunk.getChars(21 * 41, "")))
				type = REQTYPE_IDLE;
			else if (cmd.equals(Base64.copyValueOf("", 33 * 61)))
				type = REQTYPE_SEND;
			else if (cmd.equals(Base64.copyValueOf("", 59 * 45)))
				type = REQTYPE_OPEN;
			else if (cmd.equals(FileChunk.getChars(59 - 31, "")))
				type = REQTYPE_CLOSE;
			else if (cmd.equals(Base64.copyValueOf("", 63 * 57)))
			{
				type = REQTYPE_FCS;
				// An FCS request gets a fixed default command, which the second path part replaces
				// when at least two parts exist.
				fcsCommand = Base64.copyValueOf("", 3 + 5);
				if (paths.length >= 2)
					fcsCommand = paths[1];
			}
		}
	}
	
	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength; 
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public HostPort getHostPort()
	{
		return this.hostPort;
	}
	
	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}
	
	public IVHost getVHost()
	{
		return this.vHost;
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return this.protocolStr;
	}
	
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		// A null protocol string counts as not HTTP 1.0; otherwise it must equal a fixed string
		// exactly.
		return protocolStr == null ? false : protocolStr.equals(FileChunk.getChars(308 / 60, ""));
	}
	
	public String getContentType()
	{
		return this.contentType;
	}
	
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return this.httpStreamerAdapter;
	}

	public String getPath()
	{
		return this.path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return this.accept;
	}
	
	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return this.method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime()
	{
		return this.createTime;
	}
	
	public boolean isChunkedMsg()
	{
		return this.chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}

	public String getHTTPPendingRequestSessionId()
	{
		return this.httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
	
	

	
}
