/*
 * Streams DVR repeater items from a packetizer's DVR store to a client, framed as RTMP-style
 * chunked messages. init caches the stream's packetizer and repeater names and reads DVR settings.
 * Each call to the five-argument play polls the packetizer, collects items from the next expected
 * sequence number and hands them to sendRepeaterItems, which serializes each item with the shared
 * secret and frames it through packetOutput. The fields nextSequence, lastPacketizerId and
 * lastSendTime carry state between polls, so a packetizer restart is detected by an id change and
 * a heartbeat item is requested after a quiet period. A repeater stream lock may be taken on the
 * first play and is released in close.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Live player whose polling play overload writes repeater items straight to the output stream; the
 * other play overloads do no work and return 0 or true.
 */
public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
	/**
	 * Enables info logging; overridden from the DVR properties in init.
	 */
	private boolean debug = false;
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence number to request on the next poll. It is -1 after a packetizer change, and
	 * otherwise the last sent item's sequence plus one.
	 */
	private long nextSequence = -1;
	/**
	 * Scratch buffer for building chunk headers, reused across packets and grown by
	 * checkWorkBuffer.
	 */
	private byte packetOutputHdrBuf[] = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer seen on the previous poll. It starts at -1, so the first successful
	 * poll always takes the reset path.
	 */
	private int lastPacketizerId = -1;
	/**
	 * Holds the repeater stream lock from the first play until close.
	 */
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();

	private boolean hasLiveStreamPacketizer = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Makes sure the lock attempt happens on one call only.
	 */
	private boolean firstPlay = true;
	/**
	 * These two flags make each warning log once; a later successful poll re-arms both.
	 */
	private boolean missingPacketizerWarn = true;
	private boolean encryptionErrorWarn = true;
	/**
	 * Milliseconds of silence before a heartbeat is requested; 4000 by default, and 0 or less
	 * disables heartbeats.
	 */
	private int heartBeatInterval = 1000 * 4;
	/**
	 * Stays -1 until the first batch is sent, so no heartbeat is requested before any item has
	 * gone out.
	 */
	private long lastSendTime = -1;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		// Base class state is set up first; the fields below are read from the same stream and
		// map.
		super.init(stream, streamMap);
		this.stream = stream;
		this.packetizerName = this.stream.getLiveStreamPacketizer();
		this.repeaterName = this.stream.getLiveStreamRepeater();
		this.appInstance = streamMap.getAppInstance();
		// Both settings are read from the DVR properties, passing the current field values as
		// defaults.
		WMSProperties appProps = appInstance.getDvrProperties();
		this.heartBeatInterval = appProps.getPropertyInt(Base64.copyValueOf("", 55 * 29), this.heartBeatInterval);
		this.debug = appProps.getPropertyBoolean(Base64.copyValueOf("", 74 - 43), this.debug);

		// Decides later whether the first play takes the repeater stream lock.
		this.hasLiveStreamPacketizer = appInstance.containsLiveStreamPacketizer(this.repeaterName);

		if (debug)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-15 - 3, ""),
				FileChunk.getChars(11 - 53, ""), getContextStr(), this.packetizerName, this.repeaterName, this.hasLiveStreamPacketizer));
	}
	
	@Override
	public void close()
	{
		// Releases the lock taken on the first play before the base class closes.
		this.streamLock.unlockRepeaterStreams(this.appInstance);
		super.close();
	}	
		
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean doAlloc = false;
		// Reallocates only when the buffer is missing or too small, so it never shrinks. For
		// example, sizes 4096 then 128 keep the 4096-byte buffer.
		if (this.packetOutputHdrBuf == null)
			doAlloc = true;
		else if (this.packetOutputHdrBuf.length < sendChunkSize)
			doAlloc = true;
		if (doAlloc)
			this.packetOutputHdrBuf = new byte[sendChunkSize];
	}

	/**
	 * Not used for repeater output; always reports 0 bytes.
	 */
	public int play	(IMediaStream stream, OutputStream outStream, AMFObj rtmpH, AMFObj rtmpB, AMFObj rtmpI, long timecodes[])
	{
		return 0;
	}
	
	@SuppressWarnings("static-access")
	public int play	(OutputStream outStream, AMFObj amfObj, AMFObj amfObjC1, AMFObj amfObjC2, long timecodes[])
	{
		// Returns the bytes counted by sendRepeaterItems, or 0 when nothing was sent or an
		// exception was logged.
		int bytesWritten = 0;
		
		///////////////////////////////////////////////////////////////////////////
		// Check to see if we have a packetizer attached
		// explicitly
		
		if (firstPlay)
		{
			if (debug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.copyValueOf("", 103 - 63),
						Base64.copyValueOf("", 64 + 75), getContextStr(), this.hasLiveStreamPacketizer));

			// The lock uses the media caster name mapped from the stream name plus the packetizer
			// and repeater names.
			if (this.hasLiveStreamPacketizer)
			{
				String streamName = stream.getName();
				String mediaCasterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				
				String enabledRepeaterProperty = Base64.copyValueOf("", 63 * 19);
				this.streamLock.lockRepeaterStreams(mediaCasterStreamName, appInstance, this.packetizerName, this.repeaterName, enabledRepeaterProperty);
			}
			
			// Cleared whether or not the lock was taken, so locking is never retried.
			this.firstPlay = false;
		}
		
		// Re-read on every call so buffer sizing and chunk splitting follow the client's current
		// send chunk size; the client must be a Client for this cast.
		this.sendChunkSize = ((Client)this.stream.getClient()).getSendChunkSize();
		checkWorkBuffer(this.sendChunkSize);
		

		///////////////////////////////////////////////////////////////////////////
		// Get the packetizer and read the latest stream items
		try
		{
			String streamName = stream.getName();
			ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(streamName, this.packetizerName, true);
			// Without a packetizer nothing is sent this call.
			if (packetizer == null)
			{
				if (this.missingPacketizerWarn)
				{
					this.missingPacketizerWarn = false;
				}
			}

			else if (packetizer instanceof DvrStreamManagerBase)
			{
				IDvrStreamManager dvrManager = (IDvrStreamManager)packetizer;
				IDvrStreamStore store = dvrManager.getDefaultStreamingStore();
				// A missing or unplayable store sends nothing and warns once.
				if (store == null || store.canPlay() == false)
				{
					if (this.missingPacketizerWarn)
					{
						// Identifies the stream in the log by joining the application, instance
						// and stream names.
						String fqn = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 10 + 17), FileChunk.getChars(-16 - 18, ""), fqn, store));						
						this.missingPacketizerWarn = false;
					}
				}
				else
				{
					// At this point, we have a packetizer and a playable store
					
					String secret = dvrManager.getEncryptionRepeaterSharedSecret();
					// Items are serialized with the secret, so an encrypted store with no secret
					// sends nothing and logs an error once.
					if (StringUtils.isEmpty(secret) && store.hasEncryption())
					{
						// No shared secret is set, but the store is encrypted: log once
						if (this.encryptionErrorWarn)
						{
							String fqn = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.copyValueOf("", 45 * 15), Base64.copyValueOf("", 56 - -35), fqn, FileChunk.getChars(113 + 103, "")));
							this.encryptionErrorWarn = false;
						}
					}
					else
					{
						// At this point, we have a packetizer and typically the Repeater is enabled
						this.missingPacketizerWarn = true;
						this.encryptionErrorWarn = true;	// reset warn flag
						
						////////////////////////////////////////////////////////
						// Get the repeater items we need
						List<DvrRepeaterHolder>	items = new ArrayList<DvrRepeaterHolder>();
						int packetizerId = packetizer.getLiveStreamPacketizerId();
						// A changed id, including the first poll when the field is still -1, means
						// the source restarted. The sequence resets, a reset message goes first,
						// then the initial items follow.
						if (this.lastPacketizerId != packetizerId)
						{
							if (debug)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(57 * 55, ""), Base64.copyValueOf("", 43 - -35), stream.getContextStr(), this.lastPacketizerId, packetizerId));
							// signal client of reset
							this.nextSequence = -1;
							String reason = Base64.copyValueOf("", 57 * 41);
							// The reason differs between a first poll (previous id not positive)
							// and a real restart (previous id above 0).
							if (this.lastPacketizerId > 0)
								reason = FileChunk.getChars(-7 - 9, "");
							items.add(DvrRepeaterHolder.createRepeaterMessage(reason));

							dvrManager.getInitialRepeaterItems(items);
						}
						else
						{
							// Same packetizer: fetch only items from nextSequence onward.
							dvrManager.getRepeaterItemsDvr(items, this.nextSequence);
						}
						
						this.lastPacketizerId = packetizerId;
						
						// A heartbeat is added only when nothing new arrived, at least one batch
						// was already sent, more than heartBeatInterval ms have passed and the
						// manager is active. For example, with an interval of 4000 and a last send
						// at t=10000, a poll at t=14000 adds nothing and one at t=14001 adds a
						// heartbeat.
						if (this.heartBeatInterval > 0 && items.size() == 0)
						{
							if (this.lastSendTime > 0 && ((System.currentTimeMillis() - this.lastSendTime) > this.heartBeatInterval))
							{
								if (dvrManager.isActive())
								{
									dvrManager.addRepeaterHeartBeatItem();
									// Fetches again so the newly added heartbeat item lands in
									// this batch.
									dvrManager.getRepeaterItemsDvr(items, this.nextSequence);
								}
							}							
						}
						
						////////////////////////////////////////////////////////
						// Send the repeater items
						int itemsSize = items.size();
						if (itemsSize > 0)
						{
							bytesWritten += sendRepeaterItems(items, secret, outStream, amfObj, amfObjC1, amfObjC2, timecodes);
							
							// Next poll continues after the last item of this batch. For example,
							// items 40 to 42 give 43.
							this.nextSequence = items.get(itemsSize - 1).getSequence() + 1;
							this.lastSendTime = System.currentTimeMillis();
						}
					}
				}
				
			}
		}
		catch (Exception ex)
		{
			// Any failure is logged with its stack trace and the call still returns the bytes
			// counted so far.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(11 + 29, "")+ex.toString());
			ex.printStackTrace();
		}
		
		return bytesWritten;
	}

	public boolean play(IMediaStream stream)
	{
		// Always reports success; output happens in the polling overload.
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/////////////////////////////////////////////////////////
	private final int sendRepeaterItems(List<DvrRepeaterHolder>	items, String secret,
			OutputStream outStream, AMFObj amfObj, AMFObj amfObjC1, AMFObj amfObjC2, long timecodes[])
	{
		int bytesWritten = 0;
		
		try
		{
			// Each item is serialized with the shared secret and null results are skipped. Every
			// item is framed on the amfObjC1 channel object using the shared header buffer and
			// current chunk size.
			for (DvrRepeaterHolder msg : items)
			{
				DvrRepeaterHolderSerialized dhs = msg.serialize(secret);
				if (dhs == null)
					continue;
				
				packetOutput(outStream, 
						dhs.getHeader(), dhs.getHoffset(), dhs.getHlen(), 
						dhs.getData(), dhs.getDoffset(), dhs.getDlen(), 
						dhs.getTimecode(), dhs.getType(), amfObjC1, this.packetOutputHdrBuf, this.sendChunkSize);
			}
		}
		catch (Exception ex)
		{
			// An exception ends the rest of this batch; it is logged and the method returns.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 61 * 43)+ex.toString());
		}
		
		return bytesWritten;
	}

	/**
	 * Writes one message in RTMP chunk form: a basic header with the chunk stream id, a message
	 * header, then the header bytes followed by the data bytes, split into chunkSize pieces.
	 * amfObj keeps per-channel state (absolute timecode, source, size, type, new flag) that this
	 * call reads and updates.
	 */
	@SuppressWarnings("unused")
	public int packetOutput(OutputStream outStream, 
			byte[] header, int hOffset, int hLen,
			byte[] data, int dOffset, int dLen, 
			long timecode, int type, AMFObj amfObj, byte[] outputBuf, int chunkSize) 
	{
		int bytesWritten = 0;
		
        try
        {
            int chunkID = amfObj.getId();
            int src = 1;
            int totalSize = hLen + dLen;
            boolean isNew = amfObj.isNew();
            long fastTimes = 0;
            boolean forceFullHeader = false;
            boolean extendedTimecode = false;
            boolean sendStripped = false;
            // Because this is always true, a timecode is written on every message.
            boolean forceTCSend = true;

            IFasterByteArrayWriteReference fasterOutputStream = null;
            // When the stream supports the faster interface, writes go through it, and header
            // bytes are copied into exact-size arrays first.
            if (outStream instanceof IFasterByteArrayWriteReference)
            	fasterOutputStream = (IFasterByteArrayWriteReference)outStream;

            
            // calculate timecode
            if (!isNew)
            	isNew = timecode < amfObj.getAbsTimecode();	// stream reset
            if (isNew)
            	fastTimes = timecode;
            else
            	fastTimes = timecode - amfObj.getAbsTimecode();
          
            // Stored so the next message can send a delta.
            amfObj.setAbsTimecodeLong(timecode);
            forceFullHeader = isNew;
            amfObj.setNew(false);
            
            // build header and send
            int hdrSize = 1;
            
            // Chunk stream id (1,2,3)
            outputBuf[0] = (byte)(0xFF & chunkID);

            // Source (4 bytes)
            if (forceFullHeader || (amfObj.getSrc() != src))
            {
                outputBuf[8] = (byte)(0xFF & src);
                outputBuf[9] = (byte)(0xFF & (src >> 8));
                outputBuf[10] = (byte)(0xFF & (src >> 16));
                outputBuf[11] = (byte)(0xFF & (src >> 24));
                amfObj.setSrc(src);
                hdrSize = hdrSize + 4;
                forceFullHeader = true;
            }
    
            // Size (3), Type (1): always sent
            {
            	// Size (3 bytes, big endian)
                outputBuf[4] = (byte)(0xFF & (totalSize >> 16));
                outputBuf[5] = (byte)(0xFF & (totalSize >> 8));
                outputBuf[6] = (byte)(0xFF & (totalSize));

                // Type (1 byte)
                outputBuf[7] = (byte)type;

                amfObj.setSize(totalSize);
                amfObj.setType(type);
                hdrSize = hdrSize + 4;
            }
            
            // Timecode (3)
            if (forceTCSend || 
                (amfObj.getTimecode() != fastTimes) || 
                amfObj.isLastSentAbsTimecode())
            {
                // Only the low 24 bits are sent, so 0x1000005 goes out as 5; the value 0xFFFFFF
                // itself is replaced by 0.
                long big = fastTimes & 0xFFFFFF;		// 24 bit max value
                if (big == 0xFFFFFF)					// if equal to max 24 bit value
                    big = 0;							// send zero instead
    
                outputBuf[1] = (byte)(0xFF & (big >> 16));
                outputBuf[2] = (byte)(0xFF & (big >> 8));
                outputBuf[3] = (byte)(0xFF & (big));
    
                // A new stream records 0 as its last timecode; otherwise the delta is recorded.
                amfObj.setTimecode((isNew && !sendStripped) ? 0 : fastTimes);
                // With size/type and timecode always added, hdrSize ends as 8, or 12 when the
                // source was written.
                hdrSize = hdrSize + 3;
                forceFullHeader = true;
            }
    
            if (AMFObj.AMFDEBUGHEADERSIZE)
            {
                String logMsg = FileChunk.getChars(11 * 55, "")+hdrSize;
                if (hdrSize <= 4)
                	WMSLoggerFactory.getLogger(null).error(logMsg);
                else
                	WMSLoggerFactory.getLogger(null).info(logMsg);
            }
    
            // The next call reads this flag to decide whether a timecode must be resent.
            amfObj.setLastSentAbsTimecode(isNew);
            
            // Ids 64 and up use a two-byte basic header holding id minus 64, or three bytes (low
            // byte first) when that exceeds 255. The top two bits carry the header type. For
            // example, id 320 with an 8-byte header gives 0x41, 0x00, 0x01.
            if (chunkID >= 64)
            {
            	int cid = chunkID - 64;
            	int multibyte = 2;
            	if (cid > 255)
            		multibyte = 3;
            	
            	byte headerBytes[] = new byte[multibyte];
            	switch (hdrSize)
            	{
            		case 1:
            			headerBytes[0] = (byte)(0xC0 + (multibyte - 2));
            			break;
            			
            		case 4:
            			headerBytes[0] = (byte)(0x80 + (multibyte - 2));
            			break;
            			
            		case 8:
            			headerBytes[0] = (byte)(0x40 + (multibyte - 2));
            			break;

            		case 12:
            			headerBytes[0] = (byte)(0x00 + (multibyte - 2));
            			break;
            	}
            	
            	headerBytes[1] = (byte)(0xFF & (cid));	
            	if (multibyte == 3)
            		headerBytes[2] = (byte)(0xFF & (cid >> 8));

            	if (fasterOutputStream != null)
            	{
                	fasterOutputStream.write(headerBytes, 0, headerBytes.length, true);

                	// The message header, without buffer byte 0, follows the extended basic
                	// header.
                	byte outbytes[] = new byte[hdrSize - 1];
                    System.arraycopy(outputBuf, 1, outbytes, 0, outbytes.length);
                    fasterOutputStream.write(outbytes, 0, outbytes.length, true);
            	}
            	else
            	{
            		outStream.write(headerBytes, 0, multibyte);
            		outStream.write(outputBuf, 1, hdrSize - 1);
            	}
            	
            	// Counts the basic header bytes plus the message header bytes.
            	bytesWritten += hdrSize + multibyte - 1;
            }
            else
            {
            	// Ids below 64 keep the one-byte basic header; a 12-byte header keeps the top bits
            	// at 00, so it needs no case.
            	switch (hdrSize)
            	{
            		case 1:
            			outputBuf[0] |= 0xC0;
            			break;
            			
            		case 4:
            			outputBuf[0] |= 0x80;
            			break;
            			
            		case 8:
            			outputBuf[0] |= 0x40;
            			break;
            	}
            	
            	if (fasterOutputStream != null)
            	{
            		byte outbytes[] = new byte[hdrSize];
                    System.arraycopy(outputBuf, 0, outbytes, 0, outbytes.length);
                	fasterOutputStream.write(outbytes, 0, outbytes.length, true);
            	}
            	else
            		outStream.write(outputBuf, 0, hdrSize);

            	bytesWritten += hdrSize;
            }
    

            if (extendedTimecode)
            {
                outputBuf[0] = (byte)(0xFF & (fastTimes >> 24));
                outputBuf[1] = (byte)(0xFF & (fastTimes >> 16));
                outputBuf[2] = (byte)(0xFF & (fastTimes >> 8));
                outputBuf[3] = (byte)(0xFF & (fastTimes));
    	    	
            	if (fasterOutputStream != null)
            	{
            		byte outbytes[] = new byte[4];
                    System.arraycopy(outputBuf, 0, outbytes, 0, outbytes.length);
                	fasterOutputStream.write(outbytes, 0, outbytes.length, true);
            	}
            	else
            		outStream.write(outputBuf, 0, 4);

                bytesWritten = 4;
            }
    	    
            // write body
            boolean sendOnlyHeader = false;
            // A zero total size sends only the header.
            if (totalSize <= 0)
            	sendOnlyHeader = true;
            
            if (!sendOnlyHeader)
            {
                int hPos = 0;
                int dPos = 0;
                int partialChunk = 0;
                
                int rtmpChunkSize = chunkSize;
                
                int totalSendSize = hLen + dLen;

                // The first pass writes payload right after the message header; each later pass
                // starts with a type-3 (0xC0) continuation header. For example, hLen 11, dLen 300
                // and chunk 128 give passes of 11+117, then 128, then 55. chunkSize must be
                // positive for the loop to advance.
                do
                {
                    if ((hPos + dPos) > 0)
                    {
                        if (chunkID >= 64)
                        {
                            int cid = chunkID - 64;
                        	int multibyte = 2;
                        	if (cid > 255)
                        		multibyte = 3;
                        	
                            outputBuf[0] = (byte)(0xC0 + (multibyte - 2));
                            outputBuf[1] = (byte)(0xFF & (cid));	
                            if (multibyte == 3)
                            	outputBuf[2] = (byte)(0xFF & (cid >> 8));

                        	if (fasterOutputStream != null)
                        	{
                        		byte outbytes[] = new byte[multibyte];
                                System.arraycopy(outputBuf, 0, outbytes, 0, outbytes.length);
                            	fasterOutputStream.write(outbytes, 0, outbytes.length, true);
                        	}
                        	else
                        		outStream.write(outputBuf, 0, multibyte);
                            bytesWritten += multibyte;
                        }
                        else
                        {
                            outputBuf[0] = (byte)(0xFF & chunkID);
                            outputBuf[0] |= 0xC0;
                        	if (fasterOutputStream != null)
                        	{
                        		byte outbytes[] = new byte[1];
                                System.arraycopy(outputBuf, 0, outbytes, 0, outbytes.length);
                            	fasterOutputStream.write(outbytes, 0, outbytes.length, true);
                        	}
                        	else
                        		outStream.write(outputBuf, 0, 1);
                            bytesWritten++;
                        }
                    	
                    	
                        if (extendedTimecode)
                        {
                            outputBuf[0] = (byte)(0xFF & (fastTimes >> 24));
                            outputBuf[1] = (byte)(0xFF & (fastTimes >> 16));
                            outputBuf[2] = (byte)(0xFF & (fastTimes >> 8));
                            outputBuf[3] = (byte)(0xFF & (fastTimes));
                        	if (fasterOutputStream != null)
                        	{
                        		byte outbytes[] = new byte[4];
                                System.arraycopy(outputBuf, 0, outbytes, 0, outbytes.length);
                            	fasterOutputStream.write(outbytes, 0, outbytes.length, true);
                        	}
                        	else
                        		outStream.write(outputBuf, 0, 4);
                            
                            bytesWritten = 4;
                        }
                    }

                    int writeSize = rtmpChunkSize;
                    // Clamps the last piece to what remains.
                    if (writeSize > (totalSendSize - (hPos + dPos)))
                    	writeSize = totalSendSize - (hPos + dPos);

                    if (writeSize > 0)
                    {
                        // Header bytes are drained before any data bytes.
                        if (hPos < hLen)
                        {
                        	int hWriteSize = writeSize;
                        	if (hWriteSize > hLen - hPos)
                        		hWriteSize = hLen - hPos;
                        	if (fasterOutputStream != null)
                        		fasterOutputStream.write(header, hOffset + hPos, hWriteSize, true);
                        	else
                        		outStream.write(header, hOffset + hPos, hWriteSize);
                        	hPos = hPos + hWriteSize;
                        	bytesWritten = bytesWritten + hWriteSize;
                        	writeSize = writeSize - hWriteSize;
                        }

                        // Whatever space is left in this chunk is filled from data.
                        if ((writeSize > 0) && dPos < dLen)
                        {
                        	int dWriteSize = writeSize;
                        	if (dWriteSize > dLen - dPos)
                        		dWriteSize = dLen - dPos;
                        	if (fasterOutputStream != null)
                        		fasterOutputStream.write(data, dOffset + dPos, dWriteSize, true);
                        	else
                        		outStream.write(data, dOffset + dPos, dWriteSize);
                            dPos = dPos + dWriteSize;
                            bytesWritten = bytesWritten + dWriteSize;
                            writeSize = writeSize - dWriteSize;
                        }
                    }
                    
                } while (((hPos + dPos) < totalSendSize));
            }
        }
        catch (Exception ex)
        {
			// Errors are logged with a stack trace, and the bytes counted so far are returned.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-41 - -19, "")+ex.toString());
			ex.printStackTrace();
        }

        
        return bytesWritten;
	}
	
	public String getContextStr()
	{
		String contextStr;
		// Builds a log prefix from the application and instance names; a fixed string is used
		// while no app instance is set, such as before init.
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+"";
		else
			contextStr = Base64.copyValueOf("", 39 - 53);
		// The stream name is appended once the stream is known.
		if (stream != null)
			contextStr += stream.getName();
		
		return contextStr;
	}	
}
