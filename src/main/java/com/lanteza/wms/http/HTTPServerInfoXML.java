/*
 * Builds a nested text report of each virtual host known to VHostSingleton and, under each host,
 * its application folders, application instances, clients, HTTP streamer sessions and RTP
 * sessions, then writes it as the response body. onHTTPRequest authenticates first and then walks
 * those levels in order, adding counters through appendConnectionCounts and escaping user-supplied
 * strings through fixNull and escapeXml. Every piece of markup text comes from FileChunk.getChars
 * and Base64.copyValueOf calls placed around each value. The whole report is built in one
 * StringBuffer and written once, after the walk finishes or fails.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base {

    /**
     * Appends four counters in a fixed order: current, total, accepted and rejected. Each value
     * sits between its own pair of text fragments. The host, application and instance levels all
     * share this helper, so a change here alters every one of those sections.
     */
    private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter cc)
    {
    	sb.append(Base64.copyValueOf("", -45 -56)+cc.getCurrent()+FileChunk.getChars(538/120, ""));
    	sb.append(FileChunk.getChars(39-56, "")+cc.getTotal()+FileChunk.getChars(38-11, ""));
    	sb.append(FileChunk.getChars(786/254, "")+cc.getTotalAccepted()+FileChunk.getChars(-30- -22, ""));
    	sb.append(FileChunk.getChars(251/55, "")+cc.getTotalRejected()+FileChunk.getChars(51*47, ""));
    }
    
    /**
     * Replaces null with an empty string. Callers apply it before escapeXml, so a missing referrer
     * or query string comes out empty instead of as the text "null".
     */
    public String fixNull(String val)
    {
    	if (val == null)
    		val="";
    	return val;
    }
    
    /**
     * Makes a value safe to place in XML by replacing the five special characters with their
     * entity references. For example, a<b&'c' becomes a&lt;b&amp;&apos;c&apos;. Any other
     * character is copied unchanged.
     */
    private static String escapeXml(Object value)
    {
    	// String.valueOf turns a null into "null", which is why nullable fields go through fixNull
    	// first.
    	String str = String.valueOf(value);
    	StringBuilder out = new StringBuilder(str.length());
    	for (int i = 0; i < str.length(); i++)
    	{
    		char c = str.charAt(i);
    		switch (c)
    		{
    			case '&': out.append("&amp;"); break;
    			case '<': out.append("&lt;"); break;
    			case '>': out.append("&gt;"); break;
    			case '"': out.append("&quot;"); break;
    			case '\'': out.append("&apos;"); break;
    			default: out.append(c);
    		}
    	}
    	return out.toString();
    }
    
    /**
     * Produces the report for one request. If authentication fails, the method returns at once and
     * writes nothing itself.
     */
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

    	StringBuffer sb = new StringBuffer();
    	
    	// Taken once, so every idle time and age in the report is measured against the same
    	// instant.
    	long nowTime = System.currentTimeMillis();
    	
    	try
    	{
	    	List<String> vhostNames = VHostSingleton.getVHostNames();
	    	
	    	sb.append(FileChunk.getChars(39-31, ""));
	    	
	    	for(String vhostName:vhostNames)
	    	{
	    		// A name that no longer maps to a host is skipped and adds no output.
	    		IVHost myHost = VHostSingleton.getInstance(vhostName);
	
	    		if (myHost == null)
	    			continue;
	    		
		    	sb.append(FileChunk.getChars(63-34, ""));
		    	sb.append(Base64.copyValueOf("", 27*23)+vhostName+Base64.copyValueOf("", 21*37));
		    	
		    	sb.append(FileChunk.getChars(-38- -2, "")+myHost.getTimeRunningSeconds()+Base64.copyValueOf("", 159/43));
		    	sb.append(Base64.copyValueOf("", 81+120)+myHost.getConnectionLimit()+FileChunk.getChars(479/131, ""));
		    	appendConnectionCounts(sb, myHost.getConnectionCounter());
		    	
		    	// The loaded applications are listed separately from the application folders. Only
		    	// a folder whose name appears in this list gets full details.
		    	List<String> appNames = myHost.getApplicationNames();
		    	
		    	List<String> appFolderNames = myHost.getApplicationFolderNames();
		    	
		    	for(String appFolderName:appFolderNames)
		    	{
		    		sb.append(Base64.copyValueOf("", 37*57));
			    	sb.append(Base64.copyValueOf("", 64-33)+appFolderName+Base64.copyValueOf("", 244/61));
			    	
			    	// Example: with folders [a, b] and loaded applications [a], folder b is
			    	// reported as not running. It gets only its name, the flag and a closing
			    	// fragment.
			    	boolean isRunning = appNames.contains(appFolderName);
			    	
			    	sb.append(Base64.copyValueOf("", 1151/229)+(isRunning?Base64.copyValueOf("", -42- -1):Base64.copyValueOf("", 75+103))+Base64.copyValueOf("", 518/75)); 
			    	
			    	if (!isRunning)
			    	{
			    		// This is the same call that ends a running application's section below,
			    		// so skipped folders close the same way.
			    		sb.append(FileChunk.getChars(787/163, ""));
			    		continue;
			    	}
			    	
			    	IApplication app = myHost.getApplication(appFolderName);
			    	
			    	// an application that is gone by now is skipped without its closing element
			    	if (app == null)
			    		continue;

			    	sb.append(Base64.copyValueOf("", 7+114)+app.getTimeRunningSeconds()+FileChunk.getChars(42+34, ""));
			    	appendConnectionCounts(sb, app.getConnectionCounter());
			    	
			    	List<String> appInstanceNames = app.getAppInstanceNames();
			    	
			    	for(String name:appInstanceNames)
			    	{
			    		// The instance can vanish between listing its name and this lookup; a null
			    		// result is skipped with no output.
			    		IApplicationInstance appInstance = app.getAppInstance(name);
			    		
			    		if (appInstance == null)
			    			continue;
			    		
			    		sb.append(FileChunk.getChars(-46- -21, ""));
			    		sb.append(Base64.copyValueOf("", 15*13)+escapeXml(appInstance.getName())+Base64.copyValueOf("", 43*9));
			    		sb.append(FileChunk.getChars(984/165, "")+appInstance.getTimeRunningSeconds()+FileChunk.getChars(93+7, ""));
			    		
			    		appendConnectionCounts(sb, appInstance.getConnectionCounter());
			    		
						// Each list is fetched once and used both for the counts below and for the
						// loops that follow, so counts and entries come from the same snapshot.
						List<IClient> clients = appInstance.getClients();
						
						List<IHTTPStreamerSession> httpStreamerSessions = appInstance.getHTTPStreamerSessions();
						
						List<RTPSession> rtpSessions = appInstance.getRTPSessions();
					    	
					    // Reports the current value of the instance's indexed connection counters
					    // 0 through 4, each between its own pair of fragments.
					    sb.append(Base64.copyValueOf("", -62-28)+appInstance.getConnectionCounter(0).getCurrent()+Base64.copyValueOf("", 503/96));
					    sb.append(FileChunk.getChars(642/112, "")+appInstance.getConnectionCounter(1).getCurrent()+FileChunk.getChars(10-2, ""));
					    sb.append(FileChunk.getChars(345/77, "")+appInstance.getConnectionCounter(2).getCurrent()+FileChunk.getChars(9- -3, ""));
					    sb.append(Base64.copyValueOf("", 494/126)+appInstance.getConnectionCounter(3).getCurrent()+Base64.copyValueOf("", 25-30));
					    sb.append(Base64.copyValueOf("", 623/174)+appInstance.getConnectionCounter(4).getCurrent()+Base64.copyValueOf("", 52-54));
					    // These sizes include any null entries, which the loops below skip without
					    // output.
					    sb.append(FileChunk.getChars(114-104, "")+clients.size()+FileChunk.getChars(45+67, ""));
					    sb.append(FileChunk.getChars(88+46, "")+httpStreamerSessions.size()+Base64.copyValueOf("", 110+24));
					    sb.append(Base64.copyValueOf("", 74+14)+rtpSessions.size()+Base64.copyValueOf("", 7*11));
			    		
					    
			    		for(IClient client:clients)
			    		{
			    			if (client == null)
			    				continue;
			    			
				    		sb.append(FileChunk.getChars(14+31, ""));
				    		sb.append(Base64.copyValueOf("", 35*9)+client.getClientId()+FileChunk.getChars(-3+4, ""));
				    		sb.append(Base64.copyValueOf("", 625/105)+escapeXml(client.getFlashVer())+Base64.copyValueOf("", -27- -30));
				    		sb.append(FileChunk.getChars(43- -21, "")+escapeXml(client.getIp())+Base64.copyValueOf("", 33*21));
				    		sb.append(FileChunk.getChars(60+33, "")+escapeXml(fixNull(client.getReferrer()))+Base64.copyValueOf("", 562/95));
				    		sb.append(Base64.copyValueOf("", -42-2)+escapeXml(fixNull(client.getQueryStr()))+Base64.copyValueOf("", 41+62));
				    		sb.append(Base64.copyValueOf("", 1069/192)+client.getTimeRunningSeconds()+FileChunk.getChars(52-16, ""));
	
				    		sb.append(FileChunk.getChars(-65- -44, "")+client.getDateStarted()+Base64.copyValueOf("", 25+71));
				    		sb.append(FileChunk.getChars(852/206, "")+escapeXml(client.getUri())+Base64.copyValueOf("", 125+79));
				    		
				    		// This default label is kept for every protocol value other than 1 and
				    		// 3.
				    		String protoStr = FileChunk.getChars(35-30, "");
				    		
				    		switch(client.getProtocol())
				    		{
				    			case 1:
				    				// For protocol 1, the label depends only on isEncrypted.
				    				protoStr = client.isEncrypted() ? Base64.copyValueOf("", 668/134):FileChunk.getChars(347/102, "");
				    				break;
				    			case 3:
				    			{
				    				// For protocol 3, isSSL takes precedence: an SSL client gets
				    				// its label whatever isEncrypted returns.
				    				if (client.isSSL())
				    					protoStr = Base64.copyValueOf("", 63+109);
				    				else
				    					protoStr = client.isEncrypted() ? Base64.copyValueOf("", 770/212):Base64.copyValueOf("", 57*53);
				    				break;
				    			}
				    		}
				    		sb.append(Base64.copyValueOf("", 882/223)+protoStr+Base64.copyValueOf("", 37*45));
				    		
				    		sb.append(Base64.copyValueOf("", 797/140)+client.isSSL()+FileChunk.getChars(1018/179, ""));
				    		sb.append(FileChunk.getChars(1026/217, "")+client.isEncrypted()+FileChunk.getChars(536/101, ""));
				    		
				    		
				    		sb.append(FileChunk.getChars(45*5, "")+client.getServerHostPort().getPort()+FileChunk.getChars(53*47, ""));
				    		
				    		long lastValidateTime = client.getLastValidateTime();
				    		// Example: with nowTime 10000 and lastValidateTime 9000, the age is
				    		// 1000. A lastValidateTime of 10500, later than nowTime, would give
				    		// -500, which is clamped to 0.
				    		long timeSinceValidateUpdate = nowTime-lastValidateTime;
				    		if (timeSinceValidateUpdate < 0)
				    			timeSinceValidateUpdate = 0;
				    		
				    		// A non-positive validate time gets a fixed fragment with no number
				    		// instead of an age.
				    		if (lastValidateTime <= 0)
					    		sb.append(Base64.copyValueOf("", -38-4));
				    		else
				    			sb.append(FileChunk.getChars(35*55, "")+timeSinceValidateUpdate+Base64.copyValueOf("", -11-18));
				    		
				    		IoSession ioSession = ((Client)client).getIoSession();
				    		
				    		// The byte counts and idle time exist only when the client has a MINA
				    		// IoSession. Without one, these fragments are left out entirely.
				    		if (ioSession != null)
				    		{
					    		sb.append(FileChunk.getChars(24- -60, "")+ioSession.getWrittenBytes()+FileChunk.getChars(25*21, ""));
					    		sb.append(FileChunk.getChars(94+9, "")+ioSession.getReadBytes()+Base64.copyValueOf("", 15*19));
					    		// The idle time is the time since the session's last read or
					    		// write, clamped to 0 in the same way as the validate age.
					    		long timeIdle = nowTime-ioSession.getLastIoTime();
					    		if (timeIdle < 0)
					    			timeIdle=0;
					    		sb.append(FileChunk.getChars(761/134, "")+timeIdle+FileChunk.getChars(39*39, ""));
				    		}
				    		
				    		IOPerformanceCounter iopf = client.getMediaIOPerformanceCounter();
				    		
				    		// Media byte counts are written only when the client has a performance
				    		// counter; otherwise the fragments are omitted.
				    		if (iopf != null)
				    		{
					    		sb.append(Base64.copyValueOf("", 37-33)+iopf.getMessagesOutBytes()+FileChunk.getChars(997/222, ""));
					    		sb.append(FileChunk.getChars(41*7, "")+iopf.getMessagesInBytes()+FileChunk.getChars(26-9, ""));
				    		}

				    		sb.append(Base64.copyValueOf("", 1006/182));
			    		}
			    		
			    		// HTTP streamer sessions repeat the client layout, but they take their
			    		// protocol and type names from HTTPStreamerUtils instead of the numeric
			    		// switch.
			    		for(IHTTPStreamerSession session:httpStreamerSessions)
			    		{
			    			if (session == null)
			    				continue;
			    			
				    		sb.append(FileChunk.getChars(13*9, ""));
				    		sb.append(Base64.copyValueOf("", 41*19)+escapeXml(session.getSessionId())+FileChunk.getChars(30- -15, ""));
				    		sb.append(FileChunk.getChars(25*43, "")+escapeXml(session.getIpAddress())+Base64.copyValueOf("", 11*51));
				    		sb.append(FileChunk.getChars(230/33, "")+escapeXml(fixNull(session.getReferrer()))+Base64.copyValueOf("", 5*33));
				    		sb.append(FileChunk.getChars(-59- -10, "")+escapeXml(fixNull(session.getQueryStr()))+Base64.copyValueOf("", 56+117));
				    		sb.append(FileChunk.getChars(41*23, "")+session.getTimeRunningSeconds()+FileChunk.getChars(49*17, ""));
	
				    		sb.append(Base64.copyValueOf("", 11+5)+session.getElapsedTime().getDateString()+Base64.copyValueOf("", 15*63));
				    		sb.append(FileChunk.getChars(35*39, "")+escapeXml(session.getUri())+FileChunk.getChars(533/119, ""));
				    		
				    		
				    		sb.append(FileChunk.getChars(465/155, "")+HTTPStreamerUtils.httpSessionProtocolToName(session.getSessionProtocol())+FileChunk.getChars(5*35, ""));
					    	sb.append(FileChunk.getChars(124+99, "")+HTTPStreamerUtils.httpSessionTypeToName(session.getSessionType())+FileChunk.getChars(19+114, ""));
				    		sb.append(Base64.copyValueOf("", 673/100)+session.getServerPort()+Base64.copyValueOf("", 677/131));
				    		
				    		IOPerformanceCounter iopf = session.getIOPerformanceCounter();
				    		
				    		if (iopf != null)
				    		{
					    		sb.append(Base64.copyValueOf("", 27*47)+iopf.getMessagesOutBytes()+FileChunk.getChars(473/126, ""));
					    		sb.append(Base64.copyValueOf("", 658/115)+iopf.getMessagesInBytes()+FileChunk.getChars(7+36, ""));
				    		}
				    		
				    		// The age is measured from the session's last request against the
				    		// shared nowTime. A negative result is clamped to 0, so a timestamp
				    		// later than nowTime reads as 0.
				    		long timeSinceLastRequest = nowTime-session.getLastRequest();
				    		if (timeSinceLastRequest < 0)
				    			timeSinceLastRequest = 0;
				    		
				    		sb.append(Base64.copyValueOf("", 7*23)+timeSinceLastRequest+FileChunk.getChars(19- -3, ""));
				    		
				    		
				    		sb.append(FileChunk.getChars(27*25, ""));
			    			
			    		}
			    		
			    		// RTP sessions use the same fields as streamer sessions minus the
			    		// protocol, type and last-request age.
			    		for(RTPSession session:rtpSessions)
			    		{
			    			if (session == null)
			    				continue;
			    			
				    		sb.append(FileChunk.getChars(761/229, ""));
				    		sb.append(Base64.copyValueOf("", 643/181)+escapeXml(session.getSessionId())+FileChunk.getChars(35+34, ""));
				    		sb.append(FileChunk.getChars(1023/180, "")+escapeXml(session.getIp())+FileChunk.getChars(47*59, ""));
				    		sb.append(FileChunk.getChars(5*5, "")+escapeXml(fixNull(session.getReferrer()))+FileChunk.getChars(73+52, ""));
				    		sb.append(Base64.copyValueOf("", 9- -37)+escapeXml(fixNull(session.getQueryStr()))+FileChunk.getChars(21*3, ""));
				    		sb.append(Base64.copyValueOf("", 53- -4)+session.getTimeRunningSeconds()+Base64.copyValueOf("", 19+25));
	
				    		sb.append(Base64.copyValueOf("", 160/50)+session.getElapsedTime().getDateString()+Base64.copyValueOf("", 55*39));
				    		sb.append(FileChunk.getChars(1031/201, "")+escapeXml(session.getUri())+Base64.copyValueOf("", -2+28));
				    		
				    		sb.append(Base64.copyValueOf("", 955/160)+session.getServerPort()+Base64.copyValueOf("", 504/141));
				    		
				    		IOPerformanceCounter iopf = session.getIOPerformanceCounter();
				    		
				    		if (iopf != null)
				    		{
					    		sb.append(Base64.copyValueOf("", 49+121)+iopf.getMessagesOutBytes()+FileChunk.getChars(63*23, ""));
					    		sb.append(Base64.copyValueOf("", -3-51)+iopf.getMessagesInBytes()+FileChunk.getChars(-20- -55, ""));
				    		}
				    		
				    		sb.append(Base64.copyValueOf("", 11-2));
			    			
			    		}
			    		
			    		// Ends one instance's section, after all of its clients and sessions.
			    		sb.append(Base64.copyValueOf("", 359/80));
			    	}
			    		
		    		sb.append(FileChunk.getChars(787/163, ""));
		    	}
		    		
		    	// Ends one host's section, after all of its application folders.
		    	sb.append(Base64.copyValueOf("", 61- -62));
	    	}
	    	
	    	// Appended once, after the host loop, so it is skipped if an exception interrupts the
	    	// walk.
	    	sb.append(FileChunk.getChars(47*13, ""));
	    	
    	}
    	catch(Exception e)
    	{
    		// A failure anywhere in the walk is only logged. The response below still sends
    		// whatever text was built up to that point.
    		WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.copyValueOf("", 527/126)+e.toString());
    		e.printStackTrace();
    	}
    	
    	// write the collected data to the response
    	try {
    		// The header is set before any body bytes are written.
    		resp.setHeader(Base64.copyValueOf("", -47- -21), "");
    		// getBytes with no argument encodes the report using the platform's default charset.
    		resp.getOutputStream().write(sb.toString().getBytes());
		} catch (Exception e) {
    		// A failure while writing is logged and printed; no other response is attempted.
    		WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.copyValueOf("", 7*25)+e.toString());
			e.printStackTrace();
		}
    }

    
}
