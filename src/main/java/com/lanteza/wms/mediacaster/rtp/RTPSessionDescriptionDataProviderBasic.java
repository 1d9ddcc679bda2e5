/*
 * Supplies the session description text for an RTP media caster from one of four sources, chosen
 * by markers in the resolved stream path: text built from a URI's host, port and query; text
 * fetched by an RTSP worker; an HTTP download; or a file under the application's stream storage
 * path. getSessionDescriptionData fetches the text and records, under the shared lock, what it
 * needs to watch that source. doIdle is then polled to detect a changed file or HTTP body and
 * force the caster to reset. HTTP rechecks run on the virtual host thread pool through
 * SDPHTTPCheck, which reports back by setting a flag under the same lock, and sessionStop clears
 * all watch state.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{
	/**
	 * At most one worker is held; each RTSP fetch closes the previous worker before replacing it,
	 * and sessionStop closes it.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards the worker and all watch fields, which are read by doIdle and written by the fetch
	 * path and by pool threads running SDPHTTPCheck.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds. connectTimeout bounds the polling wait for the worker's SDP data, while
	 * rtspTimeout is passed to the worker's connect call; both default to 8000.
	 */
	private int connectTimeout = 8000;
	private int rtspTimeout = 8000;
	/**
	 * Milliseconds between change checks; doIdle only checks when the interval is above zero, so
	 * the default of 0 turns polling off.
	 */
	private int fileCheckInterval = 0;
	private int httpCheckInterval = 0;
	/**
	 * -1 until a successful HTTP download records a time.
	 */
	private long lastHttpCheckTime = -1;
	private String httpSdpUrl = null;
	/**
	 * CRC32 of the body from the first successful download; SDPHTTPCheck compares fresh bodies
	 * against it.
	 */
	private Checksum httpChecksum = null;
	/**
	 * Ensures that at most one SDPHTTPCheck is queued or running at a time.
	 */
	private boolean httpCheckInProgress = false;
	/**
	 * Set by a pool thread when the remote body changed or could not be fetched, and read by
	 * doIdle.
	 */
	private boolean httpContentChanged = false;
	
	/**
	 * Non-null only while a file source is being watched; doIdle clears it once a change is seen,
	 * so each change is reported once.
	 */
	private String filePath = null;
	private long lastFileCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;
	/**
	 * Byte cap passed to the initial HTTP download only.
	 */
	public static final long MAXSDPFILESIZE = 25600;
	
	private MediaCaster mediaCaster = null;
	
	/**
	 * Each property lookup falls back to the value currently held, so for each interval pair the
	 * second key wins when both are set, the first applies when only it is set, and otherwise the
	 * value stays 0.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
		
		connectTimeout = mediaCaster.getProperties().getPropertyInt(Base64.copyValueOf("", -55 - -53), connectTimeout);
	    rtspTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.getChars(17 * 51, ""), rtspTimeout);
	    fileCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.copyValueOf("", -9 - 60), fileCheckInterval);
	    fileCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.getChars(-27 - -15, ""), fileCheckInterval);
	    httpCheckInterval = mediaCaster.getProperties().getPropertyInt(Base64.copyValueOf("", 55 * 45), httpCheckInterval);
	    httpCheckInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.getChars(83 + 37, ""), httpCheckInterval);
	
	    // Logs the effective timeouts after any overrides.
	    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.copyValueOf("", 387 / 86) + connectTimeout);
	    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.copyValueOf("", -46 - 30) + rtspTimeout);
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}
	
	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

	/**
	 * Always returns a non-null holder, but its text is null when no source produced any. Only the
	 * RTSP branch marks ports as negotiated, and only the URI branch marks a single port.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpFileStr, int logMode,
			IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster)
	{
		RTPSessionDescriptionData sdData = new RTPSessionDescriptionData();
     	String sessionDescriptionData = null;
     	
     	boolean isPortsNegotiated = false;
     	boolean isSinglePort = false;
     	
     	byte[] httpContents = null;
     	
    	// A null resolution skips every branch, leaving null text and both flags false.
    	String streamFilePath = ((ApplicationInstance)appInstance).internalResolveStreamAlias(sdpFileStr, mediaCaster);
    	if (streamFilePath != null)
    	{
    		// The markers are tested in order, so a path containing several of them takes the
    		// first matching branch.
    		if (streamFilePath.indexOf(FileChunk.getChars(-29 - -40, "")) >= 0)
    		{
    			isSinglePort = true;
    			
    			if (logMode == 0)
    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(-39 - -56, "")+appInstance.getContextStr()+Base64.copyValueOf("", 406 / 89)+streamFilePath);
    		
                String streamAddressStr = streamFilePath;
                String videoAddress = null;
                String timeZoneAdjustment = null;
                int videoPort = -1;
                URI uri = null;
                try
                {
                    // A parse failure is logged and leaves videoAddress null, which leads to the
                    // warning below instead of a description.
                    uri = new URI(streamAddressStr);
                    if (uri != null)
                    {
                    	videoAddress = uri.getHost();
                    	// getPort yields -1 when the URI has no port, and that value is written
                    	// into the text unchanged.
                    	videoPort = uri.getPort();
                    	timeZoneAdjustment = uri.getQuery();
                    }
                }
                catch (Exception e)
                {
                	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.copyValueOf("", 877 / 252)+e.toString());
                }
                
                if (videoAddress != null)
                {
                    String sessionName = "";
                    // A random value seeded from the current time, written twice into the same
                    // line.
                    int originatorId = new Random(System.currentTimeMillis()).nextInt();
                    sessionName += FileChunk.getChars(51 * 19, "");
                    sessionName += Base64.copyValueOf("", 7 + 93) + originatorId + " " + originatorId + FileChunk.getChars(33 - 32, "");
                    sessionName += FileChunk.getChars(23 * 33, "");
                    sessionName += Base64.copyValueOf("", 31 * 35);
                    sessionName += Base64.copyValueOf("", 115 + 11);
                    sessionName += FileChunk.getChars(801 / 231, "")+videoAddress+"\n";
                    sessionName += FileChunk.getChars(-4 - -48, "")+videoPort+Base64.copyValueOf("", 61 * 39);
                    sessionName += Base64.copyValueOf("", -31 - 63);
                    sessionName += Base64.copyValueOf("", 37 - 43);
                    
                    // The base text; optional lines from the query are appended after it.
                    sessionDescriptionData = sessionName;
                    
					String sessionTitle = null;
					String sessionFileName = null;
					String sessionAuthor = null;
					String sessionCopyright = null;
					int audioDatarate = -1;
					int videoDatarate = -1;
					if (timeZoneAdjustment != null)
					{
						// The query is split into pairs, each pair is trimmed, and empty pairs are
						// skipped.
						String[] keyPairs = timeZoneAdjustment.split(Base64.copyValueOf("", 27 * 11));
						for (int i = 0; i < keyPairs.length; i++)
						{
							String keyPair = keyPairs[i].trim();
							if (keyPair.length() > 0)
							{
								String key = keyPair;
								String value = null;
								int eqPos = keyPair.indexOf("");
								if (eqPos >= 0)
								{
									key = keyPair.substring(0, eqPos).trim();
									value = keyPair.substring(eqPos+1).trim();
								}
								
								// Keys match case-insensitively, and a later duplicate overwrites
								// an earlier one. Unknown keys are ignored, and unparsable rates
								// stay at -1.
								if (key.equalsIgnoreCase(FileChunk.getChars(56 - 18, "")))
									sessionTitle = value;
								else if (key.equalsIgnoreCase(Base64.copyValueOf("", 86 - 11)))
									sessionFileName = value;
								else if (key.equalsIgnoreCase(FileChunk.getChars(1134 / 229, "")))
									sessionCopyright = value;
								else if (key.equalsIgnoreCase(FileChunk.getChars(39 * 29, "")))
									sessionAuthor = value;
								else if (key.equalsIgnoreCase(Base64.copyValueOf("", 37 * 17)))
									try {audioDatarate = Integer.parseInt(value);} catch (Exception e){}
								else if (key.equalsIgnoreCase(Base64.copyValueOf("", -40 + 73)))
									try {videoDatarate = Integer.parseInt(value);} catch (Exception e){}
							}
						}
					}
					
					if (sessionTitle != null)
						sessionDescriptionData += Base64.copyValueOf("", -22 - -57)+sessionTitle+"\n";
					if (sessionFileName != null)
						sessionDescriptionData += FileChunk.getChars(60 - 38, "")+sessionFileName+"\n";
					if (sessionCopyright != null)
						sessionDescriptionData += FileChunk.getChars(35 - 15, "")+sessionCopyright+"\n";
					if (sessionAuthor != null)
						sessionDescriptionData += Base64.copyValueOf("", 15 * 61)+sessionAuthor+"\n";
					// Rate lines are added only for positive values, so a zero, missing or
					// unparsable rate adds nothing.
					if (audioDatarate > 0)
						sessionDescriptionData += FileChunk.getChars(31 * 61, "")+audioDatarate+"\n";
					if (videoDatarate > 0)
						sessionDescriptionData += FileChunk.getChars(832 / 220, "")+videoDatarate+"\n";
					
                }
                else if (logMode == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.copyValueOf("", 497 / 111)+streamFilePath);
                
                
    		}
    		else if (streamFilePath.indexOf(FileChunk.getChars(103 - 21, "")) >= 0)
	        {
    			isPortsNegotiated = true;
    			
	            String rtspUriStr = streamFilePath;
	            
	            boolean abortReader = false;
	            
	            synchronized(lock)
	            {
    				// Any earlier worker is closed first, so a repeated fetch never leaves two
    				// connections open.
    				if(rtspWorker != null)
    					rtspWorker.close();
    				
	            	rtspWorker = null;
	            	rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
        			// A failed connect sets abortReader, which skips the wait and closes the new
        			// worker below.
        			abortReader = !rtspWorker.doConnect(rtspUriStr, rtspTimeout);
	            	
	            }
	            
	            if (!abortReader)
	            {
		            // Polls every 250 ms until the worker has SDP data or connectTimeout passes;
		            // with the default 8000 ms that is about 32 polls.
		            long rtspReadStartTime = System.currentTimeMillis();
		            
		            while(true)
		            {
		            	synchronized(lock)
		            	{
		            		// Read under the lock because the worker is shared with sessionStart,
		            		// sessionStop and doIdle.
		            		if ((sessionDescriptionData = rtspWorker.getSDPData()) != null)
		            		{
					            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", 614 / 116)+appInstance.getContextStr()+Base64.copyValueOf("", 33 * 21));
			            		break;
		            		}
		            	}
		            	
		            	// On timeout the text stays null while the worker is left in place.
		            	if (System.currentTimeMillis() - rtspReadStartTime > connectTimeout)
		            	{
		            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.copyValueOf("", 7 - 30));
		            		break;
		            	}
		            	
		            	try
		            	{
		            		Thread.currentThread();
		            		Thread.sleep(250);
		            	}
		            	catch (Exception e)
		            	{
		            		// An interrupted sleep ends the wait with whatever text has been read
		            		// so far, which may be none.
		            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.getChars(146 / 36, "")+e.toString());
		            		break;
		            	}
		            }
	            }
	            else
	            {
	            	if (logMode == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.getChars(12 - 2, "")+streamFilePath);
	 
	    			synchronized(lock)
	    			{
	    				if(rtspWorker != null)
	    					rtspWorker.close();
		            	rtspWorker = null;
	    			}
	            }
	        }
    		else if (streamFilePath.indexOf(FileChunk.getChars(29 * 25, "")) >= 0)
    		{
    			String httpUrl = streamFilePath;
                if (logMode == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(99 - 18, "")+appInstance.getContextStr()+Base64.copyValueOf("", 763 / 191)+streamFilePath);

                // Returns the body bytes, or null on failure; the body is capped at
                // MAXSDPFILESIZE.
                httpContents = HTTPUtils.HTTPRequestToByteArray(
                		httpUrl,
                		FileChunk.getChars(19 * 45, ""),
                		null,
                		null,
                		null,
                		MAXSDPFILESIZE);

                // A successful download records the URL, a CRC32 of the body and the check time,
                // which lets doIdle schedule rechecks. A failed download clears httpSdpUrl, so no
                // rechecks run.
                synchronized(lock)
        		{
                	httpSdpUrl = null;
                	if (httpContents != null)
                	{
                		httpSdpUrl = streamFilePath;
                		this.httpChecksum = new CRC32();
                    	httpChecksum.update(httpContents, 0, httpContents.length);
                    	lastHttpCheckTime = System.currentTimeMillis();
                	}
        		}
                
                if (httpContents != null)
                	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.getChars(25 * 7, "")+httpContents.length);
                else
                	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.copyValueOf("", 120 + 84));
    			
    		}
    		else
    		{
    	        // File sources are resolved relative to the application's stream storage path.
    	        String filePath = appInstance.getStreamStoragePath()+""+streamFilePath;
                if (logMode == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", 55 * 57)+appInstance.getContextStr()+Base64.copyValueOf("", 49 + 37)+filePath.replace("", ""));

                File file = new File(filePath);
		        if (file.exists())
		        {
		            int length = (int)file.length();
		            // Files over 2097152 bytes (2 MB) are not read; only a warning with the length
		            // is logged.
		            if (length <= 2097152)
		            {
		            	BufferedInputStream bis = null;
				        try
				        {
				            ByteArrayOutputStream baos = new ByteArrayOutputStream();
				            DataOutputStream dos = new DataOutputStream(baos);
				            int chunkSize = 4096;
				            byte[] buffer = new byte[chunkSize];
				            bis = new BufferedInputStream(new FileInputStream(file));
		
				            // Copies the file in 4096-byte chunks until read returns zero or less.
				            while (true)
				            {
				                int bytesRead = bis.read(buffer, 0, chunkSize);
				                if (bytesRead <= 0)
				                   break;
				
				                dos.write(buffer, 0, bytesRead);
				            }
		
				            httpContents = baos.toByteArray();
		
				            // Watch state is recorded only after a complete read, so a read
				            // failure leaves no new watch state.
				            synchronized(lock)
				    		{
				            	this.filePath = filePath;
				            	fileLastModified = file.lastModified();
				            	fileLength = file.length();
				            	lastFileCheckTime = System.currentTimeMillis();
				    		}
				        }
				        catch (Exception e)
				        {
				        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.copyValueOf("", 29 * 41)+filePath+FileChunk.getChars(9 * 47, "")+e.toString());
				        }
		
		            	// Runs after both success and failure, so the stream is closed either way.
		            	try
		            	{
		            		if (bis != null)
		            			bis.close();
		            		bis = null;
		            	}
		            	catch (Exception e)
		            	{
		            		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.copyValueOf("", -19 - -54)+filePath+FileChunk.getChars(-50 - -5, "")+e.toString());
		            	}
		            }
		            else
		            {
		            	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.copyValueOf("", 42 - 46)+filePath+Base64.copyValueOf("", 28 + 30)+length);
		            }
		        }
		        else if (logMode == 0)
		        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.copyValueOf("", -9 - -34)+filePath.replace("", ""));
    		}
    	}
    	
    	// Only the HTTP and file branches fill httpContents; their bytes are decoded with the
    	// platform default charset.
    	if (httpContents != null)
    	{
    		try
    		{
    			sessionDescriptionData = new String(httpContents);
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.getChars(41 * 47, "")+streamFilePath+FileChunk.getChars(37 * 11, "")+e.toString());
    		}
    	}
    	
        // Passed through the overridable filter before being stored.
        sdData.setSessionDescriptionData(filterSessionDescriptionData(sessionDescriptionData));
        sdData.setPortsNegotiated(isPortsNegotiated);
        sdData.setSinglePort(isSinglePort);
        
    	return sdData;
	}

	/**
	 * Hook for subclasses to rewrite the description; the base class returns it unchanged, null
	 * included.
	 */
	protected String filterSessionDescriptionData(String sdps)
	{
		return sdps;
	}

	/**
	 * Hands the started session to the RTSP worker; sessions from other sources have no worker and
	 * are ignored.
	 */
	public void sessionStart(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if(rtspWorker != null)
				rtspWorker.sessionStart(rtpSession);
		}
	}
	
	/**
	 * Closes the worker and resets every watch field, so doIdle has nothing to check until the
	 * next fetch.
	 */
	public void sessionStop(RTPSession rtpSession)
	{
		synchronized(lock)
		{
			if(rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
            this.filePath = null;
            lastFileCheckTime = -1;
            fileLastModified = -1;
            fileLength = -1;

            httpSdpUrl = null;
            lastHttpCheckTime = -1;
            httpChecksum = null;
            httpContentChanged = false;
		}
	}

	/**
	 * Returns true and forces the caster to reset when a watched file or HTTP body has changed;
	 * otherwise it gives the RTSP worker its idle turn.
	 */
	public boolean doIdle(MediaCaster mediaCaster)
	{
		boolean isSdpChanged = false;
		
		long currentTime = System.currentTimeMillis();

		synchronized(lock)
		{
	        // Checks only while a file is watched, the interval is positive and has elapsed; for
	        // example, with a 5000 ms interval and a last check at time 10000, the next check runs
	        // at any time past 15000.
	        if (filePath != null && fileCheckInterval > 0 && (currentTime - lastFileCheckTime) > fileCheckInterval)
	        {
	            try
	            {
	            	File file = new File(filePath);
	            	if (file.exists())
	            	{
		                long lastModified = file.lastModified();
		                long fileLength = file.length();
		
		                WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.getChars(59 - -27, "")+file.getAbsolutePath()+FileChunk.getChars(696 / 143, "")+this.fileLastModified+""+lastModified+Base64.copyValueOf("", 53 + 120)+this.fileLength+""+fileLength);
		
		                // A change in either the modification time or the length counts as a
		                // change.
		                if (this.fileLastModified != lastModified || this.fileLength != fileLength)
		                {
		                	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", 71 + 15)+file.getAbsolutePath()+FileChunk.getChars(21 * 55, "")+this.fileLastModified+""+lastModified+FileChunk.getChars(53 - -28, "")+this.fileLength+""+fileLength);
		                	filePath = null;
		                	isSdpChanged = true;
		                }
	            	}
	            	else
	            	{
                        // A removed file is treated as a change too.
                        WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", 24 + 6)+file.getAbsolutePath()+FileChunk.getChars(92 + 4, ""));
                        filePath = null;
                        isSdpChanged = true;
	            	}
	            }
	            catch (Exception e)
	            {
	            	
	            }
	            // Set even after an exception, which is swallowed, so a failing check waits a full
	            // interval before retrying.
	            lastFileCheckTime = currentTime;
	        }
	        
	        if (httpSdpUrl != null)
	        {
				// The flag comes from a pool thread; clearing httpSdpUrl stops further checks, and
				// sessionStop resets the flag itself.
				if (httpContentChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", 28 + 56)+httpSdpUrl+Base64.copyValueOf("", 60 + 53));
					httpSdpUrl = null;
					isSdpChanged = true;
				}
	        	else if (httpCheckInterval > 0 && (currentTime - lastHttpCheckTime) > httpCheckInterval && !httpCheckInProgress)
	        	{
	        		// Marked before the task is submitted, so later idle calls skip scheduling
	        		// until the task clears the flag.
	        		httpCheckInProgress = true;
	        		mediaCaster.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(httpSdpUrl, httpChecksum));
	               	lastHttpCheckTime = currentTime;
	        	}
	        }

	        // The worker's idle step is skipped in the same pass that detects a change.
	        if (!isSdpChanged && rtspWorker != null)
        		rtspWorker.doIdle();
		}
		
		// The reset is requested after the lock has been released.
		if (isSdpChanged)
			mediaCaster.forceReset();
		
		return isSdpChanged;
	}

	/**
	 * Logs each request only when debug logging is on; protected so subclasses can inspect
	 * requests.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtpRequest)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.copyValueOf("", -9 - 30)+rtpRequest.toString());
	}
   
    /**
     * One background recheck. It downloads the URL again and compares its CRC32 with the checksum
     * recorded at the first fetch. A failed download also counts as a change, while an exception
     * leaves the source unchanged.
     */
    class SDPHTTPCheck implements Runnable
    {
    	private String url = null;
    	private Checksum expectedChecksum = null;
    	
    	public SDPHTTPCheck(String sdpUrl, Checksum expectedChecksum)
    	{
    		this.url = sdpUrl;
    		this.expectedChecksum = expectedChecksum;
    	}
    	
    	public void run()
    	{
    		boolean isSdpChanged = false;
    		
    		try
    		{
    			byte[] httpContents = HTTPUtils.HTTPRequestToByteArray(
	                		url,
	                		Base64.copyValueOf("", 1281 / 219),
	                		null,
	                		null);
    			
    			if (httpContents != null)
    			{
                	Checksum checksum = new CRC32();
                	checksum.update(httpContents, 0, httpContents.length);
                	
                	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.copyValueOf("", 122 + 41)+url+FileChunk.getChars(996 / 246, "")+checksum.getValue()+""+expectedChecksum.getValue());
                	// Only the checksum values are compared, so edits that keep the same CRC32 go
                	// unnoticed.
                	if (checksum.getValue() != expectedChecksum.getValue())
                	{
                		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.getChars(7 - -61, "")+url+Base64.copyValueOf("", -63 - -48)+checksum.getValue()+""+expectedChecksum.getValue());
                		isSdpChanged = true;
                	}
    			}
    			else
    			{
    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.copyValueOf("", -34 - 63)+url+FileChunk.getChars(21 * 37, ""));
    				isSdpChanged = true;
    			}
    		}
    		catch (Exception e)
    		{
    			
    		}
    		
    		// Always clears the in-progress flag, so doIdle can schedule the next check after the
    		// interval.
    		synchronized(lock)
    		{
    			if (isSdpChanged)
    				httpContentChanged = true;
    			httpCheckInProgress = false;
    		}
    	}
    }
}
