/*
 * Parses incoming RTCP compound packets for one track, keeps the clock mapping taken from sender
 * reports, passes SDES items to registered listeners and can answer with a receiver report.
 * handleRTCPPacket walks each sub-packet by its length field. A sender report records NTP
 * milliseconds against the rollover-extended RTP timecode through setTimeSyncValues.
 * isTimeSyncReady and convertTimeSyncTimecode then turn RTP timecodes into stream milliseconds.
 * The first packet binds the track and reads the receiver-report settings. The depacketizer
 * supplies the properties and the handler that fills the report block.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

	class RTCPTests
	{
		long ntpValue = 0;
		long rtpValue = 0;

		public RTCPTests(long ntpValue, long rtpValue)
		{
			this.ntpValue = ntpValue;
			this.rtpValue = rtpValue;
		}
	}

	/**
	 * -1 until a sync point is set; after that, it is the stream time in milliseconds that
	 * timeSyncValue maps to.
	 */
	private long startTimeMs = -1;
	private long timeSyncValue = -1;
	/**
	 * timeSyncValue in milliseconds, computed lazily by convertTimeSyncTimecode; -1 makes the next
	 * conversion recompute it.
	 */
	private long timeOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * Set on the first not-ready call of isTimeSyncReady under sender-report sync, so the maximum
	 * RTCP wait can be timed.
	 */
	private long waitStartTime = -1;
	/**
	 * Smallest timecode ever passed to isTimeSyncReady; RTP-timecode sync anchors to it.
	 */
	private long minTimecode = -1;

    private long lastRtcpTime = -1;
    private long lastRtpTime = -1;
	
	private RTPTrack rtpTrack = null;
	/**
	 * Sized for the 32-bit RTP timestamp field; sender-report timecodes go through it, and its get
	 * value is what is stored and logged.
	 */
	private RolloverLong rtpTimecodeRollover = new RolloverLong(32);
	
	private boolean firstReportLogged = true;
	/**
	 * Decided on the first RTCP packet: on by default, off for a multicast RTP port, and either
	 * way overridable by a property.
	 */
	private boolean sendRTCPRRFlag = false;
	/**
	 * When true, the report-block handler is never asked, so only the 8-byte header goes out.
	 */
	private boolean receiverReportDisabled = false;
	
	private IRTPDePacketizer dePacketizer = null;
	
    private boolean warnNotLogged = true;

    private long ssrc = 0L;

	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
    	this.dePacketizer = dePacketizer;
    	// Random value chosen per handler; four bytes of it go into every receiver report as this
    	// receiver's SSRC.
    	this.ssrc = new Random(System.currentTimeMillis()).nextLong();
	}
	
    /**
     * Builds an RTCP receiver report (type 201) in a 32-byte buffer and sends it from the track's
     * RTCP port to the sender. With no report block, only the 8-byte header is sent, with length
     * 1, meaning (1+1)*4 = 8 bytes. When the block is filled, the header is rewritten with report
     * count 1 and length 7, and (7+1)*4 = 32 bytes are sent.
     */
    private final void sendRTCPReceiverReport(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int bOffset, int bLen, long senderSSRC)
    {
    	try
    	{
			long rtpSSRC = 0L;
			// The incoming packet's SSRC at bytes 4-7 is read only when eight bytes exist, and it
			// is used only in the first-report log line.
			if (bLen >= 8)
			{
				rtpSSRC = BufferUtils.byteArrayToLong(buffer, bOffset+4, 4);
			}			

	    	RTPPort rtcpPort = track.getRTCPPort();
	    	
	    	byte[] responseBuffer = new byte[32];
			responseBuffer[0] = (byte)0x80;
			responseBuffer[1] = (byte)0xc9; // packet type receiver report: 201
			responseBuffer[2] = (byte)0x00;
			responseBuffer[3] = (byte)0x01;
			// our SSRC (8)
			BufferUtils.longToByteArray(ssrc, responseBuffer, 4, 4);
			int responseLen = 8;
	
			// Handle reports from the session handlers
			boolean receiverReportChunkFilled = false;
			do {
				// The block is filled at offset 8 for the sender SSRC taken from a sender report
				// in this packet, or -1 when none was parsed.
				if(!receiverReportDisabled) {
					if (dePacketizer != null) {
						RTPReceiverReportHandler rrh = dePacketizer.getReceiverReportHandler();
						if (rrh != null) {
							receiverReportChunkFilled = rrh.fillInRTCP(responseBuffer, responseLen, senderSSRC);				
						}
					}
				}
			} while(false);
			
			// Change the packet type if need be
			if(receiverReportChunkFilled) {
				responseBuffer[0] = (byte)0x81;
				responseBuffer[1] = (byte)0xc9; // packet type receiver report: 201
				responseBuffer[2] = (byte)0x00;
				responseBuffer[3] = (byte)0x07;
				responseLen += 24;
			}
						
			// Only the first report sent by this handler is logged at info level.
			if (firstReportLogged)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(FileChunk.getChars(-61 - 62, "")+rtpSSRC+""+(rtcpPort==null?0:rtcpPort.getInPort())+""+(socketAddress)+"");
				firstReportLogged = false;
			}
			// Without an RTCP port nothing is sent, but the first-report log has already been
			// written.
			if (rtcpPort != null)
				rtcpPort.sendResponse(responseBuffer, 0, responseLen, socketAddress);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTCPHandler.class).error(FileChunk.getChars(227 / 59, "") + e.toString());
    		e.printStackTrace();
    	}
    }

    public synchronized void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int bOffset, int bLen)
    {
    	long senderSSRC = -1L;
    	
    	// The first packet binds this handler to its track, so later calls read the settings
    	// established here.
    	if (rtpTrack == null)
    	{
    		rtpTrack = track;
    		
    		sendRTCPRRFlag = true;
    		RTPPort rtpPort = rtpTrack.getRTPPort();
    		if (rtpPort != null && rtpPort.isMulticast())
    			sendRTCPRRFlag = false;  // no rtcp rr reports to a multicast port

    		// allow the properties to override the defaults
			if (dePacketizer != null)
			{
				WMSProperties props = dePacketizer.getProperties();
				sendRTCPRRFlag = props.getPropertyBoolean(FileChunk.getChars(17 * 39, ""), sendRTCPRRFlag);
				receiverReportDisabled = props.getPropertyBoolean(FileChunk.getChars(57 + 2, ""), receiverReportDisabled);
			}    		
    	}

		try
		{
			track.getRTPStream().touch();
			int offset = 0;
			
			do
			{
				// Each sub-packet needs a 4-byte header; fewer leftover bytes end the walk.
				if( bLen-offset < 4 )
					break;
				
				int  rc  = buffer[bOffset+offset+0]&0x1f;
			    int type = buffer[bOffset+offset+1]&0xff;
			    int   L  = ((buffer[bOffset+offset+2]&0xff)<<8) + (buffer[bOffset+offset+3]&0xff);
			    
		        // The length field counts 32-bit words minus one, so L = 6 gives (1+6)<<2 = 28
		        // bytes; a sub-packet running past bLen stops all parsing.
		        int bytes = (1+L)<<2;
		        if (bytes > bLen-offset)
		        	break;
		        int chunkOffset = offset;
		        // offset advances before the type is handled, so the continue for a short sender
		        // report moves on to the next sub-packet instead of looping.
		        offset += bytes;
            	
            	synchronized(track.getRTPStream())
            	{
            		if(type == RTCPPACKETTYPE_SR)
            		{
    					// Under 20 bytes there is no room for the NTP and RTP timestamps at bytes
    					// 8-19.
    					if (bytes < 20)
    						continue;
				          
    					// The leading zero byte keeps BigInteger from reading a top-bit-set 64-bit
    					// NTP value as negative.
    					byte[] ntpdata = new byte[9];
    					ntpdata[0] = 0;
    					// NTP value: 8 bytes (Bytes #8-#15)
    					System.arraycopy(buffer, bOffset+chunkOffset+8, ntpdata, 1, 8);
    					senderSSRC = BufferUtils.byteArrayToLong(buffer, bOffset+chunkOffset+8+4, 4);
    					
    					BigInteger ntpvalue = new BigInteger(ntpdata);
    					// Dividing by 2^32 turns the 32.32 fixed-point NTP value into seconds;
    					// seconds 10 with fraction 0x80000000 give 10.5 s, or 10500 ms.
    					long ntpTimeMs = Math.round(new BigDecimal(ntpvalue).divide(new BigDecimal(1L << 32)).doubleValue() * 1000 );
    					 					
    					// RTP timecode: 4 bytes (Bytes #16-#19)
    					long rtpTimecode = BufferUtils.byteArrayToLong(buffer, bOffset+chunkOffset+16, 4);
    				
    					// The extended timecode becomes the sync anchor only when the stream uses
    					// sender-report sync.
    					rtpTimecodeRollover.set(rtpTimecode);
    					
    					// sync via RTCP sender reports
    					if (track.getRTPStream().getAVSyncMethod() == RTPStream.AVSYNCMETHODS_SENDERREPORT)
    						setTimeSyncValues(track, ntpTimeMs, rtpTimecodeRollover.get());
    					
    			        WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.copyValueOf("", 16 + 114)+track.getTrackId()+Base64.copyValueOf("", 942 / 249)+ntpTimeMs+Base64.copyValueOf("", 446 / 76)+rtpTimecodeRollover.get());

    				} // end if RTCP_SR
	       			else if(type == RTCPPACKETTYPE_SDES)
	       			{
    					// The low five bits of the first header byte give how many SSRC chunks
    					// follow.
    					int sdesItemCnt = buffer[bOffset+chunkOffset+0]&0x1f;
    					
    					WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.getChars(31 * 15, "")+sdesItemCnt);
    					
		    			int sdesOffset = 4;
    					for(int sdesItemIndex=0; sdesItemIndex<sdesItemCnt; sdesItemIndex++)
    					{
    						// Stops when the next chunk's SSRC would run past the end of this
    						// sub-packet.
    						if (sdesOffset+4 > bytes)
    							break;
    						long chunkSSRC = BufferUtils.byteArrayToLong(buffer, bOffset+chunkOffset+sdesOffset, 4);
	    					sdesOffset += 4;
	    					Map<String, String> sdesItems = new HashMap<String, String>();
	    					// Counts are per chunk, so a repeated item type gets a numbered key,
	    					// not an overwrite, inside one chunk.
	    					Map<Integer, Integer> sdesItemCounts = new HashMap<Integer, Integer>();
	    					
	    					while(true)
	    					{
    							if (sdesOffset >= bytes)
    								break;
    							int  sdesItemType = BufferUtils.byteArrayToInt(buffer, bOffset+chunkOffset+sdesOffset, 1);
    							sdesOffset++;
	    						// Type 0 ends the chunk, and the offset is rounded up to a 4-byte
	    						// boundary; 13 becomes 16.
	    						if (sdesItemType == 0)
	    						{
	    							// they should be 4 byte aligned after the last sdes item
	    							if (sdesOffset%4 != 0)
	    							{
	    								sdesOffset += 4-(sdesOffset%4);
	    							}
	    							break;
	    						}
		    					
		    					String sdesItemName;

	    						String sdesItemValue = "";
		    					int sdesItemLength = 0;
	    						
	    						
	    						sdesItemName = getSDESItemName(sdesItemType, sdesItemCounts);
	    						// A type with no length byte, or a length running past the
	    						// sub-packet, ends the chunk; items read so far are still
	    						// delivered.
	    						if (sdesOffset >= bytes)
	    							break;
	       						sdesItemLength= BufferUtils.byteArrayToInt(buffer, bOffset+chunkOffset+sdesOffset, 1);
	    						sdesOffset++;
	    						
	    						if (sdesItemLength > bytes-sdesOffset)
	    							break;
	    						
	    						if (sdesItemLength > 0)
	    						{
	    							sdesItemValue = BufferUtils.byteArrayToString(buffer, bOffset+chunkOffset+sdesOffset, sdesItemLength);
	    							sdesOffset += sdesItemLength;
	    						}
	    						
	    						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.copyValueOf("", 572 / 100)+sdesItemName+""+sdesItemValue);
	    						sdesItems.put(sdesItemName, sdesItemValue);
	    						
	    						// The loop goes on while bytes remain in the buffer; the end of
	    						// the sub-packet is checked at the top of the loop.
	    						if (bOffset+chunkOffset+sdesOffset < bOffset+bLen)
	    							continue;

	    						break;
	    					}
	    					
	    					// Listeners are called once per chunk, with that chunk's SSRC, while
	    					// the stream lock is still held.
	    					notifyEventSDES(track, chunkSSRC, sdesItems);
    					}
	       			} // end if SDES
            	} // synchronized(track.getRTPStream())
			}
			while(offset<bLen);
		}
		catch(Exception e)
		{
			// A parse failure is logged, and the receiver report below is still sent.
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.copyValueOf("", 992 / 192)+e.toString());
			e.printStackTrace();
		}
		
		// senderSSRC is still -1 here unless a sender report was parsed from this packet.
		if (isSendRTCPRR() && socketAddress != null)
		{
			sendRTCPReceiverReport(socketAddress, track, buffer, bOffset, bLen, senderSSRC);
		}
    }

    /**
     * Maps item types 1-8 to fixed names and any other type to a prefix plus the type number. The
     * first time a type appears in a chunk it keeps the plain name; the second gets suffix 1 and
     * the third suffix 2, because the stored count starts at 0 and is incremented before use.
     */
    private final String getSDESItemName(int sdesItemType, Map<Integer, Integer> sdesItemCounts)
    {
    	String sdesItemName = Base64.copyValueOf("", 7 * 49);
		switch(sdesItemType)
		{
			case 1:
	    		sdesItemName = FileChunk.getChars(9 + 5, "");
	    		break;
			case 2:
	    		sdesItemName = FileChunk.getChars(-49 - -16, "");
	    		break;
			case 3:
	    		sdesItemName = FileChunk.getChars(27 * 9, "");
	    		break;
			case 4:
	    		sdesItemName = FileChunk.getChars(682 / 226, "");
	    		break;
			case 5:
	    		sdesItemName = FileChunk.getChars(811 / 208, "");
	    		break;
			case 6:
	    		sdesItemName = Base64.copyValueOf("", 127 + 37);
	    		break;
			case 7:
	    		sdesItemName = FileChunk.getChars(734 / 164, "");
	    		break;
			case 8:
	    		sdesItemName = FileChunk.getChars(39 * 3, "");
	    		break;
			default:
	    		sdesItemName = FileChunk.getChars(36 + 18, "")+sdesItemType;
	    		break;
		}
		
		Integer sdesItemKey = new Integer(sdesItemType);
		Integer ic = sdesItemCounts.get(sdesItemKey);
		if (ic != null)
		{
			int c = ic.intValue();
			c++;
			sdesItemName += ""+c+"";
			sdesItemCounts.put(sdesItemKey, c);
		}
		else
		{
			sdesItemCounts.put(sdesItemKey, 0);
		}
    	return sdesItemName;
    }
	
	/**
	 * Anchors the given RTP timecode to the current wall-clock time; clearing timeOffset makes the
	 * next conversion recompute it.
	 */
	public synchronized void setTimeSyncValuesNow(long rtpTimecode)
	{
        startTimeMs = System.currentTimeMillis();
        timeSyncValue = rtpTimecode;
        timeOffset = -1;		
	}

	/**
	 * With all three values at zero, convertTimeSyncTimecode returns just timecode*1000/timescale.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long rtpTimecode)
	{
        startTimeMs = 0;
        timeSyncValue = 0;
        timeOffset = 0;
	}

	/**
	 * Only the first sender report sets the anchor, unless the stream resyncs on every report. The
	 * NTP milliseconds keep only their low 33 bits.
	 */
	public synchronized void setTimeSyncValues(RTPTrack track, long ntpTimeMs, long rtpTimecode)
	{
		// allow the resync on every SR to work
        if (startTimeMs == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
        {
	        startTimeMs = ntpTimeMs & 0x1FFFFFFFFL;
	        timeSyncValue = rtpTimecode;
	        timeOffset = -1;		
        }
	}

	/**
	 * Non-SR sync methods are always ready and set their anchor on the first call: method 2 from
	 * the wall clock, method 3 through setTimeSyncValuesRTPTimecode. Sender-report sync waits for
	 * the first report. Once a positive maximum wait has passed since the first not-ready call,
	 * the stream switches to RTP-timecode sync and the method reports ready.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
        if (minTimecode == -1 || timecode < minTimecode)
        	minTimecode = timecode;
        
        if (track.getRTPStream().isAVSyncNonSR())
        {
        	int avsyncMethod = track.getRTPStream().getAVSyncMethod();
        	if (startTimeMs == -1)
        	{
        		// 2: sync to the current time, 3: sync to the RTP timecode
        		if (avsyncMethod == 2)
        		{
            		this.setTimeSyncValuesNow(timecode);
        		}
        		else if(avsyncMethod == 3)
        		{
        			this.setTimeSyncValuesRTPTimecode(minTimecode);
        		}
        	}
        	return true;
        }
        
		boolean isTimeSyncReady = startTimeMs != -1;
		if(!isTimeSyncReady)
		{
			if (waitStartTime == -1)
				waitStartTime = System.currentTimeMillis();
			else
			{
				int maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
				
				if (maxRTCPWaitTime > 0 && System.currentTimeMillis() - waitStartTime > maxRTCPWaitTime)
				{
					isTimeSyncReady = true;
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.getChars(1076 / 241, ""));
					track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
					this.setTimeSyncValuesRTPTimecode(minTimecode);
				}
			}
		}
		
		return isTimeSyncReady;
	}

	/**
	 * Returns startTimeMs plus the timecode in ms minus the anchor in ms. Example: timescale 8000,
	 * anchor 16000 (2000 ms), startTimeMs 5000 and timecode 24000 give 5000 + 3000 - 2000 = 6000.
	 * A non-positive timescale is replaced by 1000, with a warning logged only once.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, long timescale)
	{
		if(timescale <= 0)
		{
		    if(warnNotLogged)
		    {
		        WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.getChars(49 - 20, "")+timescale);

		        warnNotLogged = false;
		    }

		    timescale = 1000;
		}

		if (timeOffset == -1)
		   timeOffset = Math.round(timeSyncValue * 1000.0 / timescale);

		return startTimeMs + (timecode * 1000L) / timescale - timeOffset; 
	}

   public void addEventListener(IRTCPEventNotify eventHandler)
   {
       synchronized(eventListeners)
       {
           eventListeners.add(eventHandler);
       }
   }

   public void removeEventListener(IRTCPEventNotify eventHandler)
   {
       synchronized(eventListeners)
       {
           eventListeners.remove(eventHandler);
       }
   }


   /**
    * Listeners are copied under the list lock and called outside it, so a listener can add or
    * remove listeners without a ConcurrentModificationException.
    */
   public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> sdesItems)
   {
	   ArrayList<IRTCPEventNotify> tmpEventListeners = null;
	   
       synchronized(eventListeners)
       {
           tmpEventListeners = new ArrayList<IRTCPEventNotify>(eventListeners);
       }

       for(IRTCPEventNotify eventListener:tmpEventListeners)
       {
    	   eventListener.onSDES(track, ssrc, sdesItems);
       }
   }
   
   public boolean isSendRTCPRR()
   {
   	return sendRTCPRRFlag;
   }
   
   public void setSendRTCPRR(boolean sendRTCPRRFlag)
   {
   	this.sendRTCPRRFlag = sendRTCPRRFlag;
   }
}
