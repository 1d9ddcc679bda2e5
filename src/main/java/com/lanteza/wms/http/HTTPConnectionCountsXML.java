/*
 * Builds a text report of live counts and writes it as a single response. After authentication,
 * onHTTPRequest walks the server, then each virtual host, each application and each application
 * instance, and appends connection and byte-rate figures at each level followed by per-stream
 * viewer counts. A compact mode, chosen by a property or by a query parameter, leaves out every
 * level section and emits one self-contained entry per stream that repeats its host, application
 * and instance names. The helpers all append into the same StringBuffer, and MyCounter lets
 * addCount build a per-stream total while returning each part.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class HTTPConnectionCountsXML.
 */
public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	
	/**
	 * Append connection counts.
	 *
	 * @param sb the sb
	 * @param connCt the conn ct
	 */
	private final void appendConnectionCounts(StringBuffer sb, ConnectionCounter connCt)
	{
        // Appends the four figures of one counter, each wrapped in its own prefix and suffix text;
        // the server, host, application and instance levels all reuse this, so their sections
        // share one layout.
        sb.append(FileChunk.getChars(2 + 54, "") + connCt.getCurrent() + Base64.copyValueOf("", 41 * 11));
        sb.append(FileChunk.getChars(81 + 60, "") + connCt.getTotal() + Base64.copyValueOf("", 1608 / 239));
        sb.append(FileChunk.getChars(51 * 35, "") + connCt.getTotalAccepted() + FileChunk.getChars(184 / 58, ""));
        sb.append(Base64.copyValueOf("", 57 - 32) + connCt.getTotalRejected() + FileChunk.getChars(20 - 61, ""));
	}
	
	/**
	 * Append io performance counts.
	 *
	 * @param sb the sb
	 * @param ioCt the io ct
	 */
	private final void appendIoPerformanceCounts(StringBuffer sb, IOPerformanceCounter ioCt)
	{
        // Only the inbound and outbound byte rates of the counter are written here.
        sb.append(FileChunk.getChars(434 / 68, "") + ioCt.getMessagesInBytesRate() + Base64.copyValueOf("", 69 + 23));
        sb.append(FileChunk.getChars(46 + 110, "") + ioCt.getMessagesOutBytesRate() + Base64.copyValueOf("", 425 / 92));
	}
	
	/**
	 * Adds the count.
	 *
	 * @param cnt the cnt
	 * @param mCtr the m ctr
	 * @return the int
	 */
	private final int addCount(Integer cnt, MyCounter mCtr)
	{
		// A stream missing from one of the count maps yields null, which is counted as 0. The
		// value is both added to the running total in mCtr and returned, so a caller can print
		// each part and later the sum; parts 3, null and 2 return 3, 0 and 2 and leave a count of
		// 5.
		int i = cnt == null ? 0 : cnt.intValue();
		mCtr.count = mCtr.count + i;
		return i;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTProvider#onHTTPRequest(com.lanteza.wms.vhost.IVHost, com.lanteza.wms.http.IHTTPRequest, com.lanteza.wms.http.IHTTPResponse)
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, the method returns before this code writes anything.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
        StringBuffer sb = new StringBuffer();
        
        Map<String, String> paramMap = HTTPUtils.splitQueryStr(req.getQueryString());
    	// Compact output is off unless the property is set; the query parameter below can only
    	// switch it on, never off.
    	boolean useCompact = properties.getPropertyBoolean(Base64.copyValueOf("", 21 * 63), false);
    	
    	// Only the presence of the key matters; its value is ignored.
    	if(paramMap.containsKey(Base64.copyValueOf("", 79 + 107)))
    		useCompact = true;
                        
        try
        {
        	// Any host name whose lookup returns null is skipped below.
        	List<String> vhostNames = VHostSingleton.getVHostNames();
        	sb.append(FileChunk.getChars(19 * 29, ""));
        	
        	IServer svr=Server.getInstance();
        	
        	// In compact mode the server-wide section is left out entirely.
        	if(!useCompact)
        	{
        		appendConnectionCounts(sb, svr.getConnectionCounter());
        		appendIoPerformanceCounts(sb, svr.getIoPerformanceCounter());		
        	}
        	
        	for(int v=0;v < vhostNames.size(); v++)
        	{
		        String vhostName = vhostNames.get(v); 
		        IVHost vhost2 = VHostSingleton.getInstance(vhostName);
		        // Null hosts are skipped in both modes, so their applications are never visited.
		        if(vhost2 == null)
		        {
		        	continue;
		        }
		        else if(!useCompact)
		        {
		        	sb.append(FileChunk.getChars(599 / 187, ""));
		        	// Names are URL-encoded with the named charset before they are inserted; an
		        	// encoding exception ends the whole walk in the catch below.
		        	sb.append(FileChunk.getChars(191 / 48, "") + URLEncoder.encode(vhostName, Base64.copyValueOf("", 9 - -16)) + Base64.copyValueOf("", 95 - 72));
		        	sb.append(FileChunk.getChars(577 / 153, "") + vhost2.getTimeRunningSeconds() + Base64.copyValueOf("", -12 - 12));
		            sb.append(FileChunk.getChars(80 + 33, "") + vhost2.getConnectionLimit() + FileChunk.getChars(38 + 66, ""));
		            
			        appendConnectionCounts(sb, vhost2.getConnectionCounter());
			        appendIoPerformanceCounts(sb, vhost2.getIoPerformanceCounter());
		        }
		        
		        // Applications and their instances are walked even in compact mode, because the
		        // per-stream entries come from the instances.
		        List<String> apNames = vhost2.getApplicationNames();
		        for(int a=0;a < apNames.size(); a++)
		        {
			        String apName = apNames.get(a); 
			        IApplication app = vhost2.getApplication(apName);
			        if(app == null)
			        {
			        	continue;
			        }
			        else if(!useCompact)
			        {
			        	sb.append(FileChunk.getChars(22 + 27, ""));
			        	sb.append(FileChunk.getChars(-53 - -51, "") + URLEncoder.encode(apName, FileChunk.getChars(-44 - -48, "")) + Base64.copyValueOf("", -32 - 52));
			        	sb.append(FileChunk.getChars(706 / 150, ""));
			            sb.append(Base64.copyValueOf("", -57 - 39) + app.getTimeRunningSeconds() + Base64.copyValueOf("", 21 * 55));		        
			            appendConnectionCounts(sb, app.getConnectionCounter());
			            appendIoPerformanceCounts(sb, app.getIoPerformanceCounter());		        
			        }
			        
			        List<String> apiNames = app.getAppInstanceNames();
			        for(int ai=0;ai < apiNames.size(); ai++)
			        {
				        String apiName = apiNames.get(ai); 
				        IApplicationInstance appInst = app.getAppInstance(apiName);
				        if(appInst == null)
				        {
				        	continue;
				        }
				        else if(!useCompact)
				        {
				        	sb.append(Base64.copyValueOf("", 66 + 94));
				        	sb.append(FileChunk.getChars(47 * 5, "") + URLEncoder.encode(appInst.getName(), Base64.copyValueOf("", 90 + 68)) + Base64.copyValueOf("", 51 * 39));
				            sb.append(FileChunk.getChars(372 / 99, "") + appInst.getTimeRunningSeconds() + FileChunk.getChars(63 * 33, ""));
				            appendConnectionCounts(sb, appInst.getConnectionCounter());
				            appendIoPerformanceCounts(sb, appInst.getIOPerformanceCounter());
				        }
				        
				        // Five count maps keyed by stream name are read for each instance: play
				        // counts, three HTTP streamer session kinds selected by index 0, 1 and 2,
				        // and RTP sessions.
				        Map<String, Integer> liveStreamCounts = appInst.getPlayStreamCountsByName();
				        Map<String, Integer> httpSessionCounts = appInst.getHTTPStreamerSessionCountsByName(0);
				        Map<String, Integer> cupertinoSessionCounts = appInst.getHTTPStreamerSessionCountsByName(1);
				        Map<String, Integer> sanjoseSessionCounts = appInst.getHTTPStreamerSessionCountsByName(2);
				        Map<String, Integer> rtpSessionCounts = appInst.getRTPSessionCountsByName();

				        List<String> liveStreamNames = appInst.getStreams().getPublishStreamNames();
				        
				        // The names are the union of the published streams and the keys of all
				        // five maps, so a stream with viewers but no publisher, or a publisher
				        // with no viewers, still gets an entry; duplicates collapse, and the
				        // HashSet gives no fixed order.
				        Set<String> streamNames = new HashSet<String>();
				        streamNames.addAll(liveStreamNames);
				        streamNames.addAll(liveStreamCounts.keySet());
				        streamNames.addAll(httpSessionCounts.keySet());
				        streamNames.addAll(cupertinoSessionCounts.keySet());
				        streamNames.addAll(sanjoseSessionCounts.keySet());
				        streamNames.addAll(rtpSessionCounts.keySet());
				        
				        Iterator<String> strmNames = streamNames.iterator();
				        while(strmNames.hasNext())
				        {
				        	// A fresh counter for each stream keeps totals from carrying over
				        	// between streams.
				        	MyCounter mCtrAppStream = new MyCounter();
				        	String strmName = strmNames.next();
					        if(useCompact)
					        {
					        	// Each part goes through addCount before any text is built, so the
					        	// total is complete by the time it is appended; live 3, cupertino
					        	// absent, http 2, sanjose 0 and rtp 1 give parts 3, 0, 2, 0 and 1
					        	// and a total of 6.
					        	int liveStreamCt = addCount(liveStreamCounts.get(strmName), mCtrAppStream);
					        	int cupertinoStreamCt = addCount(cupertinoSessionCounts.get(strmName), mCtrAppStream);
					        	int httpStreamCt = addCount(httpSessionCounts.get(strmName), mCtrAppStream);
					        	int sanjoseStreamCt = addCount(sanjoseSessionCounts.get(strmName), mCtrAppStream);
					        	int rtpStreamCt = addCount(rtpSessionCounts.get(strmName), mCtrAppStream);

					        	sb.append(FileChunk.getChars(-10 - 56, ""));
					        	// Each compact entry carries the host, application, instance and
					        	// stream names, so it stands alone without enclosing sections.
					        	sb.append(Base64.copyValueOf("", 1025 / 160) + URLEncoder.encode(vhostName, FileChunk.getChars(789 / 114, "")) + Base64.copyValueOf("", 27 * 35));
					        	sb.append(FileChunk.getChars(35 * 37, "") + URLEncoder.encode(apName, FileChunk.getChars(-30 - 51, "")) + FileChunk.getChars(102 + 55, ""));
					        	sb.append(Base64.copyValueOf("", 78 + 63) + URLEncoder.encode(apiName, FileChunk.getChars(39 * 53, "")) + FileChunk.getChars(43 * 35, ""));
					        	sb.append(Base64.copyValueOf("", 1614 / 234) + URLEncoder.encode(strmName, FileChunk.getChars(22 - -41, "")) + FileChunk.getChars(33 - -5, ""));
					        	sb.append(FileChunk.getChars(1074 / 245, "") + liveStreamCt + FileChunk.getChars(47 * 13, ""));
					        	sb.append(FileChunk.getChars(13 * 41, "") + cupertinoStreamCt + Base64.copyValueOf("", 37 * 43));
					        	sb.append(Base64.copyValueOf("", 43 + 106) + sanjoseStreamCt + FileChunk.getChars(1256 / 202, ""));
					        	sb.append(FileChunk.getChars(19 * 63, "") + httpStreamCt + FileChunk.getChars(7 * 45, ""));
					        	sb.append(Base64.copyValueOf("", -24 - -57) + rtpStreamCt + FileChunk.getChars(94 + 113, ""));
					        	sb.append(Base64.copyValueOf("", 20 + 66) + mCtrAppStream.count + Base64.copyValueOf("", 43 * 53));
					        	sb.append(FileChunk.getChars(21 * 53, ""));
					        }
					        else
					        {
					        	sb.append(Base64.copyValueOf("", 1376 / 225));
					        	sb.append(FileChunk.getChars(17 * 15, "") + URLEncoder.encode(strmName, Base64.copyValueOf("", 8 - 31)) + Base64.copyValueOf("", 25 * 39));
						            // Here addCount runs inline as each part is appended; the
						            // total appended at the end is correct because Java evaluates
						            // these appends in order before it.
						            sb.append(Base64.copyValueOf("", 384 / 85) + addCount(liveStreamCounts.get(strmName), mCtrAppStream) + FileChunk.getChars(11 * 57, ""));
						            sb.append(Base64.copyValueOf("", 35 * 5) + addCount(cupertinoSessionCounts.get(strmName), mCtrAppStream) + Base64.copyValueOf("", 41 * 61));
						            sb.append(Base64.copyValueOf("", 827 / 241) + addCount(sanjoseSessionCounts.get(strmName), mCtrAppStream) + FileChunk.getChars(39 - 28, ""));
						            sb.append(Base64.copyValueOf("", -57 - 20) + addCount(httpSessionCounts.get(strmName), mCtrAppStream) + Base64.copyValueOf("", -25 - -10));
						            sb.append(FileChunk.getChars(-49 - -17, "") + addCount(rtpSessionCounts.get(strmName), mCtrAppStream) + Base64.copyValueOf("", -20 - 1));
						            sb.append(Base64.copyValueOf("", 75 - 24) + mCtrAppStream.count + FileChunk.getChars(23 + 106, ""));
					            sb.append(Base64.copyValueOf("", 55 - -53));
					        }
				        }
				        
				        // Closing text for the instance, application and host sections is written
				        // only in expanded mode, matching the openings above.
				        if(!useCompact)
				        	sb.append(FileChunk.getChars(65 - 33, ""));
		    		}
			        if(!useCompact)
			        	sb.append(FileChunk.getChars(23 * 55, ""));
		        }
		        if(!useCompact)
		        	sb.append(FileChunk.getChars(43 - 31, ""));
        	}        	
    		// The final closing text is written in both modes.
    		sb.append(FileChunk.getChars(497 / 79, ""));

        }
        catch(Exception e)
        {
        	// A failure while building is logged, and the next block still sends whatever the
        	// buffer holds.
        	WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(-38 - 55, "") + e.toString());
        	e.printStackTrace();
        }

        try
        {
			// One header is set, then the body is written as the buffer encoded with the platform
			// default charset.
			resp.setHeader(Base64.copyValueOf("", -2 - 50), "");
			resp.getOutputStream().write(sb.toString().getBytes());			
		}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(-58 - -14, "") + e.toString());
        	e.printStackTrace();
        }
    }
	
	/**
	 * The Class MyCounter.
	 */
	class MyCounter
	{
		
		/** The count. */
		int count = 0;
	}
}
