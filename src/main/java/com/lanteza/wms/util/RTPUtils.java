/*
 * Static RTP helpers with no shared state of their own, acting on the server's RTP model objects.
 * One part rewrites SDP for a push destination and parses RTSP range headers. Another part starts
 * a pull session: it creates and registers an RTPSession, then runs DESCRIBE, SETUP and PLAY on an
 * RTPStream and registers an idle handler with the vhost, which stopRTPPull later unregisters
 * before shutting the session down. Other parts parse SDP text into an RTPStream with its tracks,
 * load depacketizer definitions from an XML file into the context's list (loadConfigFile parses,
 * then calls loadDePacketizers), and write AAC or H.264 codec configuration packets into a media
 * stream.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTPUtils
{
	/**
	 * Returns a copy of the SDP rewritten for the destination. Lines with one prefix are dropped.
	 * Each line with a second prefix gets the destination port, and a freshly built replacement
	 * line is emitted right after it. Blank lines are skipped, and every surviving line is trimmed
	 * and re-terminated.
	 */
	static public String updateSDPDestination(RTPDestination dest, String sdp)
	{
		// Starts as the input, so a null SDP returns null, and any exception below returns the
		// original text unchanged.
		String newSDP = sdp;
		
		try
		{
			if(sdp != null)
			{
				String lines[] = sdp.split(FileChunk.getChars(-25 - -12, ""));
				StringBuffer newSDPBuffer = new StringBuffer();
				boolean parseLine = true;
				
				// For a single-stream destination, non-audio lines take the stream port, not the
				// video port. Audio lines always take the audio port.
				int srcStreamPort = dest.isStream() ? dest.getStreamPort() : dest.getVideoPort();
				int srcAudioPort = dest.getAudioPort();
				
				boolean isMulticast = dest.isMulticast();
				
				// Holds the line built for the most recent matching line until that line has been
				// appended. It is reset to null after use, so each replacement is written exactly
				// once.
				String replaceConn = null;
				for(int i=0; i<lines.length; i++)
				{
					String sdpline = lines[i].trim();
					if (sdpline.length() <= 0)
						continue;
					
					parseLine = true;
					
					// These lines are removed. The per-media replacement built below stands in
					// their place.
					if(sdpline.startsWith(Base64.copyValueOf("", 80 + 60))) 
					{
						parseLine = false;
					}
					else if(sdpline.startsWith(FileChunk.getChars(53 * 17, "")))
					{
						boolean isAudio = sdpline.startsWith(Base64.copyValueOf("", 65 + 93));
						
						int portIndex = isAudio ? srcAudioPort : srcStreamPort;
						// Replaces the three characters starting at the match with " port ". For
						// example, with port 5000, the characters at trimIndex..trimIndex+2 become
						// " 5000 ". If there is no match, the line is kept as is.
						int trimIndex = sdpline.indexOf(Base64.copyValueOf("", 112 + 53));
						if(trimIndex >= 0)
							sdpline = sdpline.substring(0, trimIndex) + " " + portIndex + " " + sdpline.substring(trimIndex+3);
						
						// The replacement uses the audio host for audio lines and the video host
						// otherwise. The TTL is appended only for multicast destinations.
						if(isAudio)
						{
							replaceConn = FileChunk.getChars(-55 - -11, "") + dest.getHostType() + " " + dest.getAudioHost() + (isMulticast ? (""+dest.getTTL()) : "");
						}
						else
						{
							replaceConn = FileChunk.getChars(19 * 5, "") + dest.getHostType() + " " + dest.getVideoHost() + (isMulticast ? (""+dest.getTTL()) : "");
						}
					}
			
					if(parseLine)
					{
						newSDPBuffer.append(sdpline + FileChunk.getChars(20 - 7, ""));
						
						// Emitting the replacement right after its own line keeps it inside the
						// same media section.
						if(replaceConn != null)
						{
							newSDPBuffer.append(replaceConn + Base64.copyValueOf("", 59 * 59));
							replaceConn = null;
						}
					}

				}
				
				newSDP = newSDPBuffer.toString();
			}
		}
	    catch(Exception e)
	    {
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", 57 - 4)+e.toString());
	    }
		
		return newSDP;
	}

	/**
	 * Parses a range header into {start, end} in seconds. Each value stays -1 when it is absent or
	 * fails to parse, and a null input yields {-1, -1}.
	 */
	static public double[] decodeRangeHeader(String rangeStr)
	{
		double[] startEndTime = { -1, -1 };
		if(rangeStr != null)
		{
			if(rangeStr.startsWith(FileChunk.getChars(218 / 70, "")))
			{
				// Drops the first four characters (the matched prefix) before splitting the start
				// and end values.
				rangeStr = rangeStr.substring(4).trim();
				int trimidx = rangeStr.indexOf("");
				String startTimeStr = rangeStr;
				String endTimeStr = null;
				if(trimidx >= 0)
				{
					endTimeStr = rangeStr.substring(trimidx+1).trim();
					startTimeStr = rangeStr.substring(0,trimidx).trim();
					if(endTimeStr.length() <= 0)
						endTimeStr = null;
				}
				
				// When the start value begins with this prefix, neither value is parsed, and both
				// stay -1.
				if(!startTimeStr.startsWith(Base64.copyValueOf("", 96 - 49)))
				{
					try{startEndTime[0] = Double.parseDouble(startTimeStr);}catch(Exception e){}
					if(endTimeStr != null)
						try{startEndTime[1] = Double.parseDouble(endTimeStr);}catch(Exception e){}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.copyValueOf("", 90 - 4)+rangeStr);
			}
			
		}
		
		return startEndTime;
	}
	
	/**
	 * Tears down a session created by startRTPPull. A null argument or any failure inside is
	 * caught and logged rather than thrown.
	 */
	static public void stopRTPPull(RTPPushPublishSession rtpPushPublishSession)
	{
		try
		{
			RTPSession rtpSession = rtpPushPublishSession.getRTPSession();
			if(rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if(appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();
					
		    		// The idle handler is unregistered before shutdown so the vhost's idle workers
		    		// stop driving a session that is being closed.
		    		RTPIdleHandler rtpIdleHandler = rtpSession.getIdleHandler();
		    		if(rtpIdleHandler != null)
		    			vhost.getIdleWorkers().unregisterIdleClient(rtpIdleHandler);
					
					RTPRequestStatus rtpStatus = new RTPRequestStatus();
		    		if(rtpSession != null)
		    			rtpSession.shutdown(rtpStatus);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.getChars(706 / 225, "")+e.toString());
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Separate audio and video ports collapse to a single port here. The video port is passed as
	 * -1 and becomes the stream port when isStreamOnly is true.
	 */
	static public RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStreamOnly, String destHost, int portNum, boolean wrappedRTP) 
	{   
		return startRTPPull(appInstance, streamName, isStreamOnly, destHost, portNum, -1, wrappedRTP);
	}
	    
	/**
	 * Same as above, with wrapped RTP enabled by default.
	 */
	static public RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStreamOnly, String destHost, int portNum) 
	{   
		return startRTPPull(appInstance, streamName, isStreamOnly, destHost, portNum, -1, true);    
	}
	    
	/**
	 * Same as the full overload, with wrapped RTP enabled by default.
	 */
	static public RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStreamOnly, String destHost, int audioPort, int videoPort) 
	{   
		return startRTPPull(appInstance, streamName, isStreamOnly, destHost, audioPort, videoPort, true);    
	}
	    
	/**
	 * In stream-only mode, audioPort is stored as the destination's stream port and videoPort is
	 * ignored.
	 */
	static public RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isStreamOnly, String destHost, int audioPort, int videoPort, boolean wrappedRTP)
	{
		RTPDestination dest = new RTPDestination();
		dest.setHost(destHost);
		if(isStreamOnly)
			dest.setStreamPort(audioPort);
		else
		{
			dest.setAudioPort(audioPort);
			dest.setVideoPort(videoPort);
		}
		dest.setRTPWrapped(wrappedRTP);
		
		return startRTPPull(appInstance, streamName, dest);
	}
	
	/**
	 * Pulls a published stream out to a destination by driving an RTSP-style exchange locally:
	 * DESCRIBE, SETUP on each track, then PLAY. It returns a push session wrapping the RTPSession
	 * and the SDP whenever the session object was created. That includes the cases where the
	 * stream could not be found or a later step threw.
	 */
	static public RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination dest) 
	{   
		RTPPushPublishSession rtpPushPublishSession = null;
		RTPSession rtpSession = null;
		String sdp = null;
		
		int destStreamPort = dest.getStreamPort();
		int destVideoPort = dest.getVideoPort();
		int destAudioPort = dest.getAudioPort();
		String host = dest.getHost();
		String audioHost = dest.getAudioHost();
		String videoHost = dest.getVideoHost();
		// A single-stream destination asks DESCRIBE for track id 1. Otherwise -1 is passed.
		int destTrackId = dest.isStream() ? 1 : -1;
		boolean wrappedRTP = dest.isRTPWrapped();
		boolean isMulticast = dest.isMulticast();
		int ttl = dest.getTTL();
		
		// Fills the hosts in from each other: the main host falls back to the video host, then the
		// audio host, and each per-media host falls back to the main host.
		if(host == null)
			host = videoHost;
		if(host == null)
			host = audioHost;
		if(audioHost == null)
			audioHost = host;
		if(videoHost == null)
			videoHost = host;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			
			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			
			// The session is registered with the context before any DESCRIBE work. A failure later
			// leaves it registered, and it is still returned to the caller.
			String sessionId = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpSession);
			
			// Builds a stream id from the application name, instance name and requested stream
			// name joined together.
			String tmpSessionId = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			RTPStream stream = new RTPStream(rtpContext, tmpSessionId);
			stream.setRTSP(true);
			stream.setMode(1);
			
			stream.setOutHost(host);
			
			rtpSession.addRTSPStream(stream);
			rtpSession.setAppInstance(appInstance);
			stream.setAppName(appInstance.getApplication().getName());
			stream.setAppInstanceName(appInstance.getName());
			
			// Splits the requested name into base name and extension. The base name is used for
			// both stream lookup and logging.
			String streamExt[] = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(247 / 38, ""));
		    String streamName_ = streamExt[0];
		    String streamExt_ = streamExt[1];
			
			stream.setStreamName(streamName_);
			stream.setStreamNameLogging(streamName_);
			stream.setStreamExt(streamExt_);
			
			// Only the source address is checked for incoming RTCP, not the SSRC.
			stream.setCheckSSRC(false);
			stream.setCheckIpAddr(true);

			rtpSessions.notifySessionCreate(appInstance, rtpSession);
			
			RTPRequestStatus rtpStatus = new RTPRequestStatus();
			
			// DESCRIBE
			rtpSession.setDescribe(true);
			// The SDP produced here is what ends up in the returned push session. If no stream
			// existed yet, createStream is tried once before SETUP.
			sdp = stream.describe(rtpSession, destTrackId, rtpStatus);
			
			if(!stream.streamExists())
				stream.createStream(rtpStatus);
			
			if(stream.streamExists())
			{
				// SETUP
				RTPTrack streamTrack = stream.getStreamTrack();
				// The transport string depends on whether a single stream track exists and on
				// whether the destination is multicast.
				String proto = (streamTrack != null ? FileChunk.getChars(15 * 57, "") : Base64.copyValueOf("", 19 * 17)) + "" + (isMulticast ? Base64.copyValueOf("", 551 / 123) : Base64.copyValueOf("", 55 * 21)) + "";
				if(streamTrack != null)
				{
					// Each SETUP sends the RTP port followed by port+1 for RTCP. For example,
					// stream port 6000 gives RTCP port 6000+1 = 6001.
					streamTrack.setup(rtpStatus, proto + FileChunk.getChars(1090 / 163, "") + destStreamPort + "" + (destStreamPort+1));
					streamTrack.setRTPWrapped(wrappedRTP);
					
					if(isMulticast)
					{
						streamTrack.setOutHost(host);
						streamTrack.setRTPTTL(ttl);
						streamTrack.setRTCPTTL(ttl);
					}
				}
				else
				{
					// Used only when there is no single stream track. Video and audio are then set
					// up separately, each with its own port pair and its own multicast host.
					if((streamTrack = stream.getVideoTrack()) != null)
					{
						streamTrack.setup(rtpStatus, proto + FileChunk.getChars(16 + 79, "") + destVideoPort + "" + (destVideoPort+1));
						streamTrack.setRTPWrapped(wrappedRTP);
						
						if(isMulticast)
						{
							streamTrack.setOutHost(videoHost);
							streamTrack.setRTPTTL(ttl);
							streamTrack.setRTCPTTL(ttl);
						}
					}
					if((streamTrack = stream.getAudioTrack()) != null)
					{
						streamTrack.setup(rtpStatus, proto + FileChunk.getChars(51 * 13, "") + destAudioPort + "" + (destAudioPort+1));
						streamTrack.setRTPWrapped(wrappedRTP);
						
						if(isMulticast)
						{
							streamTrack.setOutHost(audioHost);
							streamTrack.setRTPTTL(ttl);
							streamTrack.setRTCPTTL(ttl);
						}
					}
				}
				
				// Every track is played before the stream itself.
				for(String trackName : stream.getTrackNames())
				{
					// PLAY
					stream.getTrack(trackName).play(rtpStatus, false);
				}
				stream.play(rtpStatus);
				
				stream.getMetadataPacket();
				
				// Registering the idle handler last means only sessions with an existing, playing
				// stream are driven by the idle workers, and stopRTPPull looks for this handler.
				RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtpSession);
				rtpSession.setIdleHandler(rtpIdleHandler);
				vhost.getIdleWorkers().registerIdleClient(rtpIdleHandler);
			}
		    
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.getChars(37 * 17, "")+e.toString());
			
			e.printStackTrace();
		}
		
		if(rtpSession != null)
		{
			rtpPushPublishSession = new RTPPushPublishSession();
		    rtpPushPublishSession.setRTPSession(rtpSession);
		    rtpPushPublishSession.setSDPData(sdp);
		}
	    return rtpPushPublishSession;
	}

	/**
	 * Writes one codec configuration packet into the track's media stream. The frame type is given
	 * by the caller and goes into the first header byte. If the stream is null, nothing is
	 * written, and exceptions are logged rather than thrown.
	 */
	static public void writeCodecConfig(RTPTrack rtpTrack, int frameType, long ts, byte[] codecConfig)
	{
		try
		{
			byte[] compositionTime = null;
			byte[] header = null;
			if(rtpTrack.isAudio())
			{
				// aac header
				header = new byte[2];
				// Places the frame type in the upper nibble with 0xf below. For example, frameType
				// 10 gives (10<<4)|0xf = 0xAF, the same byte the other overload hard-codes.
				header[0] = (byte)(((frameType) << 4) | 0xf); // framer type in upper 4 bits
				header[1] = 0;  //AACPacketType (0), nalu (1)
			}
			else
			{
				// h264 header
				header = new byte[5];
				// Places 1 in the upper nibble and the frame type in the lower. For example,
				// frameType 7 gives 0x17, the byte the other overload hard-codes.
				header[0] = (byte) (frameType | 1<<4);                          // I-frame/P-frame & AVC codec id
				header[1] = 0;                                                  // AVC packet type
				compositionTime = new byte[3];                              // composition time
				compositionTime[0] = compositionTime[1] = compositionTime[2] = 0;
				System.arraycopy(compositionTime, 0, header, 2, compositionTime.length);
			}
			
			// The size must be set before startAudioPacket or startVideoPacket. It covers the
			// header and the configuration bytes, for example 5 + 40 = 45 for a 40-byte H.264
			// configuration.
			int packetSize = codecConfig.length+header.length;
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			// Header bytes are added before the configuration bytes, so the packet contents match
			// the size declared above.
			if(stream != null)
			{
				if(rtpTrack.isAudio())
				{
					stream.setAudioTC(ts, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					stream.addAudioData(codecConfig, 0, codecConfig.length);
				}
				else
				{
					stream.setVideoTC(ts, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					stream.addVideoData(header, 0, header.length);
					stream.addVideoData(codecConfig, 0, codecConfig.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.getChars(37 * 11, "")+e.toString());
			
			e.printStackTrace();
		}
		
	}

	/**
	 * Same as the overload above, but with the first header byte fixed: 0xAF for audio and 0x17
	 * for video.
	 */
	static public void writeCodecConfig(RTPTrack rtpTrack, long timeCode, byte[] codecConfig)
	{
		try
		{
			byte[] compositionTime = null;
			byte[] header = null;
			if(rtpTrack.isAudio())
			{
				// aac header
				header = new byte[2];
				header[0] = (byte)0xaf;  // aac & AAC soundType (stereo/mono) & AAC soundSize
				header[1] = 0;  //AACPacketType (0), nalu (1)
			}
			else
			{
				// h264 header
				header = new byte[5];
				header[0] = 0x17;                          // I-frame & AVC codec id
				header[1] = 0;                                                  // AVC packet type
				compositionTime = new byte[3];                              // composition time
				compositionTime[0] = compositionTime[1] = compositionTime[2] = 0;
				System.arraycopy(compositionTime, 0, header, 2, compositionTime.length);
			}
			
			int packetSize = codecConfig.length+header.length;
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			if(stream != null)
			{
				if(rtpTrack.isAudio())
				{
					stream.setAudioTC(timeCode, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					stream.addAudioData(header, 0, header.length);
					stream.addAudioData(codecConfig, 0, codecConfig.length);
				}
				else
				{
					stream.setVideoTC(timeCode, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					stream.addVideoData(header, 0, header.length);
					stream.addVideoData(codecConfig, 0, codecConfig.length);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.copyValueOf("", 810 / 215)+e.toString());
			
			e.printStackTrace();
		}
		
	}
	
    /**
     * Reads depacketizer entries from the configuration root into the context's depacketizer list.
     * Each entry needs both a name node and a class node. The whole loop sits in one try block, so
     * an exception on any entry, including a non-element node failing the Element cast, stops the
     * remaining entries from loading.
     */
    static private void loadDePacketizers(RTPContext context, Element root)
    {
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// Three compiled expressions: the first selects the entries, and the other two select
			// property groups inside each entry.
			String expStr = FileChunk.getChars(4 - -52, "");
			XPathExpression propExpr1 = xpath.compile(expStr);
			XPathExpression propExpr2 = xpath.compile(Base64.copyValueOf("", -57 - -63));
			XPathExpression propExpr3 = xpath.compile(FileChunk.getChars(441 / 110, ""));
			
			NodeList depacketizers = (NodeList)propExpr1.evaluate(root, XPathConstants.NODESET);
			if(depacketizers != null)
			{
				for (int i = 0; i < depacketizers.getLength(); i++)
				{
					Element sdItem = (Element) depacketizers.item(i);
					
					Node sdNameNode = XMLUtils.getNodeByTagName(sdItem, Base64.copyValueOf("", -23 - 47));
					Node sdClassNode = XMLUtils.getNodeByTagName(sdItem, FileChunk.getChars(401 / 113, ""));
					Node sdDescriptionNode = XMLUtils.getNodeByTagName(sdItem, FileChunk.getChars(72 - 34, ""));
					
					RTPDePacketizerList depacketizerList = context.getDePacketizerList();
					// Entries without a name or class node are skipped silently, and the
					// description is optional.
					if(sdNameNode != null && sdClassNode != null)
					{
						String name = XMLUtils.getNodeValue(sdNameNode);
						String className = XMLUtils.getNodeValue(sdClassNode);
						String description = null;
						if(sdDescriptionNode != null)
							description = XMLUtils.getNodeValue(sdDescriptionNode);
						
						// A duplicate name gets the first free numeric suffix. For example, if "x"
						// and "x1" exist, the new entry becomes "x2".
						if(depacketizerList.exists(name))
						{
							boolean uniqueNameFound = false;
							for(int n=1; !uniqueNameFound; n++)
							{
								String newName = name+""+n+"";
								if(!depacketizerList.exists(newName))
								{
									name = newName;
									uniqueNameFound = true;
								}
							}
						}
						
						RTPDePacketizerItem depacketizerItem = new RTPDePacketizerItem(name, className);
						if(description != null)
							depacketizerItem.setDescription(description);
						WMSProperties props = depacketizerItem.getProperties();

						// The property group from the third expression is loaded before the one
						// from the second, so the second group is applied last to the same
						// properties object.
						NodeList streamTypePropsList = (NodeList)propExpr3.evaluate(sdItem, XPathConstants.NODESET);
						if(streamTypePropsList != null)
							XMLUtils.loadConfigProperies(streamTypePropsList, props);

						NodeList streamPropsList = (NodeList)propExpr2.evaluate(sdItem, XPathConstants.NODESET);
						if(streamPropsList != null)
							XMLUtils.loadConfigProperies(streamPropsList, props);
						
						// The instance is stored on the item even when creation returned null, but
						// only non-null instances are added to the list.
						IRTPDePacketizer depacketizer = RTPDePacketizerFactory.createInstance(context, depacketizerItem);
						depacketizerItem.setInstance(depacketizer);
						if(depacketizer != null)
						{
							depacketizerList.put(name, depacketizerItem);
							if(WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled()) 
							{
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(depacketizerItem.toString());						
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.copyValueOf("", 70 - 60)+expStr+Base64.copyValueOf("", 26 + 90));
			}

		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(29 * 29, "")+e.toString());
			
			e.printStackTrace();
		}
    }
    
	/**
	 * Parses the XML file at configName and loads its depacketizers into the context. Parse or
	 * load failures are logged with the file name and not thrown.
	 */
	static public void loadConfigFile(RTPContext context, String configName)
	{
		try
		{
			// external entities are not resolved
			DocumentBuilderFactory xmlDocBuilderFactory = DocumentBuilderFactory.newInstance();
			xmlDocBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlDocBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlDocBuilderFactory.setExpandEntityReferences(false);
			// Entity expansion and external general and parameter entities are disabled before
			// parsing.
			Document document = xmlDocBuilderFactory.newDocumentBuilder().parse(configName);
			XMLUtils.newXPathFactory().newXPath();
			
			if(document != null)
				loadDePacketizers(context, document.getDocumentElement());
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(13 * 21, "")+configName+FileChunk.getChars(27 - 8, "")+e.toString());
			
			e.printStackTrace();
		}
		
	}

	/**
	 * Parses SDP without an application instance, so no instance properties are applied to the new
	 * stream.
	 */
	static public RTPStream decodeStreamInfo(RTPContext rtpContext, String streamId, String sdpstr)
	{
		return decodeStreamInfo(null, rtpContext, streamId, sdpstr);
	}
	
	/**
	 * Builds an RTPStream from SDP text in a single pass. A line with the track prefix starts a
	 * new RTPTrack. The following lines fill that track, and session-level lines fill the stream.
	 * Each finished track receives the raw lines gathered for it as announce data. After the pass,
	 * default audio info may be added, and the stream extracts its codec configuration from the
	 * track info.
	 */
	static public RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String streamId, String sdpstr)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, streamId);
		if(appInstance != null)
			rtpStream.initProperties(appInstance);

		// Each line is logged only when debug logging is enabled for the RTSP request logger.
		// Nulling the logger here avoids checking that on every line.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if(!logger.isDebugEnabled())
			logger = null;
		
		RTPTrack rtpTrack = null;
		// Collects every trimmed line since the last reset. It is reset only when a previous track
		// is closed, so the first track's announce data also includes all session-level lines
		// before it.
		String announceData = "";
		// A TTL found at session level before any track is applied to every track created
		// afterwards. Only positive values are kept.
		int defaultTTL = -1;
		
		// Normalizes line endings to "\n" before splitting. Empty lines that result are trimmed to
		// "" and matched against the prefixes below like any other line.
		String lines[] = (sdpstr.replace(Base64.copyValueOf("", 27 * 29), "\n")).replace("\r", "\n").split("\n");
		for(int i=0; i<lines.length; i++)
		{
			String sdpline = lines[i].trim();
			
			if(logger != null)
				logger.debug(FileChunk.getChars(643 / 212, "")+sdpline);
			
			if(sdpline.startsWith(Base64.copyValueOf("", 905 / 176)))
			{
				// Closes the previous track before the new one begins. The announce data at this
				// point covers that track's header line and everything up to, but not including,
				// the current line.
				if(rtpTrack != null)
				{
					rtpTrack.setAnnounceData(announceData);
					// A track whose id still equals this constant gets a video- or audio-specific
					// id instead.
					if(rtpTrack.getTrackId().equals(Base64.copyValueOf("", 10 + 82)))
					{
						if(rtpTrack.isVideo())
							rtpTrack.setTrackId(Base64.copyValueOf("", 383 / 68));
						if(rtpTrack.isAudio())
							rtpTrack.setTrackId(FileChunk.getChars(99 + 4, ""));
					}
					rtpStream.addTrack(rtpTrack);
					announceData = "";
				}
				
				String tokens[] = null;
				// Each new track begins with the same constant id, which a later line may replace.
				rtpTrack = new RTPTrack(Base64.copyValueOf("", 41 + 59));
				rtpTrack.setStream(rtpStream);
				// This TTL applies only to tracks created after a session-level line set it, not
				// to tracks already created.
				if(defaultTTL > 0)
				{
					rtpTrack.setRTPTTL(defaultTTL);
					rtpTrack.setRTCPTTL(defaultTTL);
				}
				// Splits the header after its two-character prefix. The first token chooses the
				// track type or disables RTCP, the second gives the incoming port, and the fourth
				// gives the type number.
				tokens = sdpline.substring(2).split(Base64.copyValueOf("", 331 / 87));
		    	String trackAttr = tokens[0].trim().toLowerCase();
				if(trackAttr.startsWith(FileChunk.getChars(29 + 97, "")))
				{
					rtpTrack.setTrackType(8);
				}
				else if(trackAttr.startsWith(Base64.copyValueOf("", 1423 / 231)))
				{
					rtpTrack.setTrackType(9);
				}
				else if(trackAttr.startsWith(Base64.copyValueOf("", 11 - -25)))
				{
					rtpTrack.setRTCP(false);
				}
				
				// inport
				if(tokens.length > 1)
				{
					// A positive port sets RTP to that port and RTCP to the next one, for example
					// 5000 and 5001. A missing or unparsable port leaves both unchanged.
					int inport = -1;
					try{inport = Integer.parseInt(tokens[1].split("")[0]);}catch(Exception e){}
					if(inport > 0)
					{
						rtpTrack.setRTPInPortNum(inport);
						rtpTrack.setRTCPInPortNum(inport+1);
					}
				}

				if(tokens.length > 3)
				{
					int mmapType = -1;
					try{mmapType = Integer.parseInt(tokens[3].trim());}catch(Exception e){}
					if(mmapType >= 0)
						rtpTrack.setMMapType(mmapType);
				}
			}
			else if(sdpline.startsWith(FileChunk.getChars(41 * 59, "")))
			{
				String audioLanguage = null;
				int trimidx = sdpline.indexOf("");
				if(trimidx >= 0)
					audioLanguage = (sdpline.substring(trimidx+1)).trim();
				if(audioLanguage != null)
					rtpStream.setMPEGTSAudioLanguage(audioLanguage); 
			}
			else if(sdpline.startsWith(Base64.copyValueOf("", 41 * 13)))
			{
				// The audio bitrate is stored on the stream only when it parses to a positive
				// number.
				int bitrateVal = -1;
				int trimidx = sdpline.indexOf("");
				if(trimidx >= 0)
				{
					try{bitrateVal = Integer.parseInt((sdpline.substring(trimidx+1)).trim());}
					catch(Exception e){}
				}
				
				if(bitrateVal > 0)
					rtpStream.setMPEGTSAudioBitrate(bitrateVal); 
			}
			else if(sdpline.startsWith(Base64.copyValueOf("", -8 - -20)))
			{
				int bitrateVal = -1;
				int trimidx = sdpline.indexOf("");
				if(trimidx >= 0)
				{
					try{bitrateVal = Integer.parseInt((sdpline.substring(trimidx+1)).trim());}
					catch(Exception e){}
				}
				
				if(bitrateVal > 0)
					rtpStream.setMPEGTSVideoBitrate(bitrateVal); 
			}
			else if(!sdpline.startsWith(Base64.copyValueOf("", 9 * 31))
					&& !sdpline.startsWith(Base64.copyValueOf("", 498 / 124))
					&& !sdpline.startsWith(FileChunk.getChars(38 - -14, "")))
			{
				// Lines with these prefixes fill the current track when one exists and are ignored
				// before the first track. The three prefixes excluded above go to the identifier
				// branch further down.
				if(sdpline.startsWith(FileChunk.getChars(61 * 25, "")))
				{
					if(rtpTrack != null)
					{
						int trimidx = sdpline.indexOf("");
						if(trimidx >= 0)
							sdpline = sdpline.substring(trimidx+1);
						String tokens[] = sdpline.split(" ");
						if(tokens.length > 0)
						{
							// Even when parsing fails, the map type is still set, to -1.
							int mapType = -1;
							try {
								mapType = Integer.parseInt(tokens[0].trim());
							} catch (Exception e) {}
							rtpTrack.setRTPMapType(mapType);
						}
						
						if(tokens.length > 1)
						{
							// The last token is split into up to three fields: sample type,
							// timescale, and, for audio tracks only, channel count. Each is stored
							// both as track info and in the track's typed setter.
							String trackInfo[] = tokens[tokens.length-1].trim().split(FileChunk.getChars(410 / 124, ""));
							if(trackInfo.length > 0)
							{
								rtpTrack.addTrackInfo(FileChunk.getChars(45 * 15, ""), trackInfo[0]);
								
								rtpTrack.setSampleType(trackInfo[0]);
								if (trackInfo[0].startsWith(Base64.copyValueOf("", 59 * 39)))
								{
									rtpTrack.setRTCP(false);
								}
							}
							if(trackInfo.length > 1)
							{
								rtpTrack.addTrackInfo(FileChunk.getChars(289 / 86, ""), trackInfo[1]);
								try
								{
									rtpTrack.setTimescale(Integer.parseInt(trackInfo[1]));
								}
								catch(Exception e){}
							}
							if (rtpTrack.isAudio() && trackInfo.length > 2)
							{
								rtpTrack.addTrackInfo(Base64.copyValueOf("", 41 * 3), trackInfo[2]);
								try
								{
									rtpTrack.setChannelCount(Integer.parseInt(trackInfo[2]));
								}
								catch(Exception e){}
							}
						}
					}
				}
				else if(sdpline.startsWith(FileChunk.getChars(33 * 43, "")))
				{
					if(rtpTrack != null)
					{
						// Splits the text after the first space into separate attributes. Each
						// attribute that has a separator becomes a lower-cased key with a trimmed
						// value in the track info.
						int trimidx = sdpline.indexOf(" ");
						String attrs[] = null;
						if(trimidx >= 0)
						{
							attrs = sdpline.substring(trimidx+1).trim().split(Base64.copyValueOf("", 99 - 8));
							for(int j=0; j<attrs.length; j++)
							{
								String attr = attrs[j].trim();
								if(attr.length() == 0)
									continue;
						    	
								trimidx = attr.indexOf("");
								if(trimidx >= 0)
									rtpTrack.addTrackInfo(attr.substring(0, trimidx).trim().toLowerCase(), attr.substring(trimidx+1).trim());
							}
						}
					}
				}
				else if(sdpline.startsWith(Base64.copyValueOf("", -63 - -20)))
				{
					if(rtpTrack != null)
					{
						// Sets the track id only when a track is open. This overrides the constant
						// given at creation and can stop the default-id swap when the track
						// closes.
						int trimidx = sdpline.indexOf("");
						if(trimidx >= 0)
							rtpTrack.setTrackId(sdpline.substring(trimidx+1));
					}
				}
				else if(sdpline.startsWith(FileChunk.getChars(20 + 81, "")))
				{
					if(rtpTrack != null)
					{
						int trimidx = sdpline.indexOf("");
						if(trimidx >= 0)
						{
							String val = (sdpline.substring(trimidx+1)).trim();
							rtpTrack.addTrackInfo(FileChunk.getChars(47 * 23, ""), val);
						}
					}
				}
				else if(sdpline.startsWith(Base64.copyValueOf("", 70 + 73)))
				{
					if(rtpTrack != null)
					{
						// Only the second field is split into width and height. Both must parse,
						// or neither is set.
						int trimidx = sdpline.indexOf("");
						if(trimidx >= 0)
						{
							String attrs[] = (sdpline.substring(trimidx+1)).trim().split(FileChunk.getChars(81 + 57, ""));
							if(attrs.length >= 2)
							{
								String sizes[] = attrs[1].split(FileChunk.getChars(53 * 13, ""));
								if(sizes.length >= 2)
								{
									try
									{
										rtpTrack.setFrameWidth(Integer.parseInt(sizes[0]));
										rtpTrack.setFrameHeight(Integer.parseInt(sizes[1]));
									}
							    	catch(Exception e){}
								}
							}
						}
					}
				}
				else if(sdpline.startsWith(Base64.copyValueOf("", 654 / 215)))
				{
					// Sets the upper 32 bits of the SSRC and keeps the lower 32. A value beginning
					// with the hex prefix is parsed in base 16 after dropping its first two
					// characters. A failed parse contributes 0, which clears the upper half.
					String recDataStr = null;
					long recData = 0;
					int trimidx = sdpline.indexOf("");
					if(trimidx >= 0)
					{
						int numberBase = 10;
						String attrs[] = (sdpline.substring(trimidx+1)).trim().split(Base64.copyValueOf("", 21 * 7)); 
						if(attrs.length > 0)
						{
							recDataStr = attrs[0];
							if(attrs[0].startsWith(Base64.copyValueOf("", -18 - 36)))
							{
								numberBase = 16;
								recDataStr = attrs[0].substring(2);
							}
							
							try{recData = Long.parseLong(recDataStr, numberBase);}
					    	catch(Exception e){}

							// For example, a current SSRC of 0x1_00000005 with value 2 becomes 0x5
							// + (2<<32) = 0x2_00000005.
							if(rtpTrack != null)
								rtpTrack.setSSRC((rtpTrack.getSSRC()&0xffffffffL)+(recData<<32));
						}
					}
				}
				else if(sdpline.startsWith(Base64.copyValueOf("", 11 * 25)))
				{
					String recDataStr = null;
					long recData = 0;
					int trimidx = sdpline.indexOf("");
					if(trimidx >= 0)
					{
						int numberBase = 10;
						String attrs[] = (sdpline.substring(trimidx+1)).trim().split(Base64.copyValueOf("", 1032 / 218)); 
						if(attrs.length > 0)
						{
							recDataStr = attrs[0];
							if(attrs[0].startsWith(Base64.copyValueOf("", 25 * 29)))
							{
								numberBase = 16;
								recDataStr = attrs[0].substring(2);
							}
							
							try{recData = Long.parseLong(recDataStr, numberBase);}
					    	catch(Exception e){}

							// Keeps the upper 32 bits and adds the parsed value as the lower part.
							// For example, 0x2_00000000 with value 7 becomes 0x2_00000007.
							if(rtpTrack != null)
								rtpTrack.setSSRC((rtpTrack.getSSRC()&0xFFFFFFFF00000000L)+recData);
						}
					}
				}
				else if(sdpline.startsWith(FileChunk.getChars(61 - 11, "")))
				{
					String recDataStr = null;
					long recData = 0;
					int trimidx = sdpline.indexOf("");
					if(trimidx >= 0)
					{
						int numberBase = 10;
						String attrs[] = (sdpline.substring(trimidx+1)).trim().split(FileChunk.getChars(84 + 119, "")); 
						if(attrs.length > 0)
						{
							recDataStr = attrs[0];
							if(attrs[0].startsWith(Base64.copyValueOf("", 41 + 81)))
							{
								numberBase = 16;
								recDataStr = attrs[0].substring(2);
							}
							
							try{recData = Long.parseLong(recDataStr, numberBase);}
					    	catch(Exception e){}

							// This form replaces the whole SSRC with the parsed value.
							if(rtpTrack != null)
								rtpTrack.setSSRC(recData);
						}
					}
				}
				else if(rtpTrack==null && sdpline.startsWith(Base64.copyValueOf("", 51 * 5)))
				{
					// This branch and the next six apply only before the first track. After a
					// track starts, lines with these prefixes fall through to later branches or
					// are ignored.
					String data = (sdpline.substring(2)).trim();
					if(data.length() > 0)
						rtpStream.addStreamInfo(FileChunk.getChars(79 + 83, ""), data);
				}
				else if(rtpTrack==null && sdpline.startsWith(Base64.copyValueOf("", 16 - 54)))
				{
					String data = (sdpline.substring(2)).trim();
					if(data.length() > 0)
					{
						rtpStream.addStreamInfo(FileChunk.getChars(5 * 41, ""), data);
						String tokens[] = data.split(Base64.copyValueOf("", 62 + 101));
						if(tokens.length > 1)
						{
							// The second, third and sixth space-separated tokens give the session
							// id, version and address. A failed number parse stores -1.
							long sessionId = -1;
							try{sessionId = Long.parseLong(tokens[1]);}
							catch(Exception e){}
							rtpStream.setStreamSessionId(sessionId);
						}
						if(tokens.length > 2)
						{
							long sessionVersion = -1;
							try{sessionVersion = Long.parseLong(tokens[2]);}
							catch(Exception e){}
							rtpStream.setStreamSessionVersion(sessionVersion);
						}
						if(tokens.length > 5)
							rtpStream.setStreamSessionIp(tokens[5]);
					}
				}
				else if(rtpTrack==null && sdpline.startsWith(FileChunk.getChars(913 / 143, "")))
				{
					String data = (sdpline.substring(2)).trim();
					if(data.length() > 0)
						rtpStream.addStreamInfo(Base64.copyValueOf("", 43 * 51), data);
				}
				else if(rtpTrack==null && sdpline.startsWith(FileChunk.getChars(442 / 99, "")))
				{
					String data = (sdpline.substring(2)).trim();
					if(data.length() > 0)
						rtpStream.addStreamInfo(Base64.copyValueOf("", 1128 / 173), data);
				}
				else if(rtpTrack==null && sdpline.startsWith(Base64.copyValueOf("", 19 * 31)))
				{
					String data = (sdpline.substring(2)).trim();
					if(data.length() > 0)
						rtpStream.addStreamInfo(Base64.copyValueOf("", -56 + 78), data);
				}
				else if(rtpTrack==null && sdpline.startsWith(FileChunk.getChars(-8 - 35, "")))
				{
					String data = (sdpline.substring(2)).trim();
					if(data.length() > 0)
						rtpStream.addStreamInfo(Base64.copyValueOf("", 428 / 75), data);
				}
				else if(rtpTrack==null && sdpline.startsWith(Base64.copyValueOf("", 86 + 114)))
				{
					String data = (sdpline.substring(2)).trim();
					if(data.length() > 0)
						rtpStream.addStreamInfo(FileChunk.getChars(41 * 53, ""), data);
				}
				else if(sdpline.startsWith(Base64.copyValueOf("", -5 - -6)))
				{
					// The same line kind sets the stream host and default TTL before any track, or
					// the track's host and TTLs once a track is open. Only the track form also
					// records the raw line as track info.
					String data = (sdpline.substring(2)).trim();
					if(rtpTrack==null)
					{
						if(data.length() > 0)
						{
							rtpStream.addStreamInfo(Base64.copyValueOf("", -42 - -47), data);
							String tokens[] = data.split(Base64.copyValueOf("", 40 - 34));
							if(tokens.length >= 3)
							{
								String host = tokens[2].trim();
								String ttl = null;
								int trimidx = host.indexOf("");
								if(trimidx >= 0)
								{
									ttl = host.substring(trimidx+1);
									host = host.substring(0, trimidx);
								}
								if(ttl != null)
								{
									int ttlNum = -1;
									try{ttlNum = Integer.parseInt(ttl);}
									catch(Exception e){}
									
									// Only a positive TTL is kept. Here it becomes the default for
									// tracks created later.
									if(ttlNum > 0)
										defaultTTL = ttlNum;
								}

								rtpStream.setHost(host);
							}
						}
					}
					else
					{
						// At track level, the host and any TTL are applied directly to the current
						// track.
						String tokens[] = data.split(Base64.copyValueOf("", 58 - 62));
						if(tokens.length >= 3)
						{
							String host = tokens[2].trim();
							String ttl = null;
							int trimidx = host.indexOf("");
							if(trimidx >= 0)
							{
								ttl = host.substring(trimidx+1);
								host = host.substring(0, trimidx);
							}
							if(ttl != null)
							{
								int ttlNum = -1;
								try{ttlNum = Integer.parseInt(ttl);}
								catch(Exception e){}
								
								if(ttlNum > 0)
								{
									rtpTrack.setRTPTTL(ttlNum);
									rtpTrack.setRTCPTTL(ttlNum);
								}
							}
							
							rtpTrack.setHost(host);
						}
						if(data.length() > 0)
							rtpTrack.addTrackInfo(FileChunk.getChars(871 / 170, ""), data);
					}
				}
				else if(sdpline.startsWith(FileChunk.getChars(281 / 46, "")))
				{
					if(rtpTrack != null)
					{
						int trimidx = sdpline.indexOf("");
						if(trimidx >= 0)
							sdpline = sdpline.substring(trimidx+1).trim();
						
						try
						{
							// The value is multiplied by 1024 by shifting. For example, 128
							// becomes 131072.
							rtpTrack.setBitrate(Integer.parseInt(sdpline) << 10);
						}
						catch(Exception e){}
					}
				}
				else if(sdpline.startsWith(Base64.copyValueOf("", 90 + 102)))
				{
					String data = (sdpline.substring(2)).trim();
					if(data.length() > 0)
					{
						// The same line goes into stream info before the first track, or into the
						// current track's info after.
						if(rtpTrack==null)
							rtpStream.addStreamInfo(FileChunk.getChars(51 * 61, ""), data);
						else
							rtpTrack.addTrackInfo(FileChunk.getChars(25 * 17, ""), data);
					}
				}
				else if(rtpTrack==null && sdpline.startsWith(Base64.copyValueOf("", -31 - 40)))
				{
					String data = (sdpline.substring(2)).trim();
					if(data.length() > 0)
						rtpStream.addStreamInfo(Base64.copyValueOf("", -18 - -7), data);
				}
				else if(rtpTrack==null && sdpline.startsWith(Base64.copyValueOf("", 796 / 118)))
				{
					String data = (sdpline.substring(2)).trim();
					if(data.length() > 0)
						rtpStream.addStreamInfo(Base64.copyValueOf("", 106 - 43), data);
				}
				else if(rtpTrack==null && sdpline.startsWith(Base64.copyValueOf("", -13 - 52)))
				{
					String data = (sdpline.substring(2)).trim();
					if(data.length() > 0)
						rtpStream.addStreamInfo(FileChunk.getChars(14 + 23, ""), data);
				}
				else if(sdpline.startsWith(FileChunk.getChars(147 / 31, "")))
				{
					if(rtpTrack != null)
					{
						String data = (sdpline.substring(2)).trim();
						
						int trimidx = data.indexOf("");
						String attrs[] = null;
						if(trimidx >= 0)
						{
							// The first attribute decides interleaving. For each later attribute
							// with the right prefix, a channel pair gives the RTP and RTCP channel
							// ids, which are stored as the track's in-port numbers.
							attrs = data.substring(trimidx+1).trim().split(FileChunk.getChars(55 - 23, ""));
							if(attrs[0].endsWith(FileChunk.getChars(-33 - -36, "")))
							{
								rtpTrack.setInterleaved(true);
								
								for(int j=1; j<attrs.length; j++)
								{
							        String attr = attrs[j].trim();
							        
							        if(attr.startsWith(Base64.copyValueOf("", 29 * 17)))
							        {
							        	trimidx = attr.indexOf("");
							        	if(trimidx >= 0)
							        	{
							        		String sdata = attr.substring(trimidx+1);
							        		trimidx = sdata.indexOf("");
							        		if(trimidx > 0)
							        		{
								        		try
								        		{
													int rtpChannelId = Integer.parseInt(sdata.substring(0, trimidx));
													int rtcpChannelId = Integer.parseInt(sdata.substring(trimidx+1));
													rtpTrack.setRTPInPortNum(rtpChannelId);
													rtpTrack.setRTCPInPortNum(rtcpChannelId);
												}
												catch(Exception e){}
							        		}
							        		else
							        		{
								        		try
								        		{
								        			int rtpChannelId = Integer.parseInt(sdata.substring(0, trimidx));
													rtpTrack.setRTPInPortNum(rtpChannelId);
												}
												catch(Exception e){}
							        		}
							        		
							        	}
							        }
							        
								}
							}
						}
					}
				}
				else if(sdpline.startsWith(FileChunk.getChars(19 * 29, "")))
				{
					// Generic attribute: a name and an optional value split at the first
					// separator. A line without a separator stores the whole text as the name with
					// a null value.
					String data = (sdpline.substring(2)).trim();
					if(data.length() != 0)
					{
						String name = null;
						String value = null;
						
						int trimidx = data.indexOf("");
						if(trimidx >= 0)
						{
							name = data.substring(0, trimidx).trim();
							value = data.substring(trimidx+1).trim();
						}
						else
							name = data;

						// Attributes go to the current track when one is open and to the stream's
						// attribute map before the first track.
						if(rtpTrack != null)
							rtpTrack.addTrackInfo(name, value);
						else
							rtpStream.addStreamAttribute(name, value);
					}
				}
			}
			else
			{
				// Identifier lines carry a number after the separator. A value beginning with the
				// hex prefix is parsed in base 16 after dropping two characters. Only non-negative
				// results are stored, as the video PID, audio PID or program id depending on the
				// prefix.
				int idValue = -1;
				int trimidx = sdpline.indexOf("");
				if(trimidx >= 0)
				{
					String data = sdpline.substring(trimidx+1).trim();
					int base = 10;
					if(data.startsWith(FileChunk.getChars(17 * 25, "")))
					{
						base = 16;
						data = data.substring(2);
					}
					try
					{
						idValue = Integer.parseInt(data, base);
					}
					catch(Exception e){}
				}
				
				if(idValue >= 0)
				{
					if(sdpline.startsWith(FileChunk.getChars(-43 + 44, "")))
					{
						rtpStream.setMPEGTSVideoPID(idValue); 
					}
					else if(sdpline.startsWith(FileChunk.getChars(28 - -18, "")))
					{
						rtpStream.setMPEGTSAudioPID(idValue); 
					}
					else if(sdpline.startsWith(Base64.copyValueOf("", -3 - -53)))
					{
						rtpStream.setMPEGTSProgramID(idValue); 
					}
				}
			}
			
			// Every line is appended, including the track header just seen, so it begins the new
			// track's announce data.
			announceData += sdpline+"\n";
		}
		
		// The last track is closed the same way as the earlier ones: announce data, default id
		// swap, then added to the stream.
		if(rtpTrack != null)
		{
			rtpTrack.setAnnounceData(announceData);
			if(rtpTrack.getTrackId().equals(Base64.copyValueOf("", 13 * 5)))
			{
				if(rtpTrack.isVideo())
					rtpTrack.setTrackId(Base64.copyValueOf("", 59 * 43));
				if(rtpTrack.isAudio())
					rtpTrack.setTrackId(FileChunk.getChars(-36 - 53, ""));
			}
			rtpStream.addTrack(rtpTrack);
		}

	    // add default audio track info when the track type is missing
		RTPTrack audioTrack = null;
		// This fallback applies only when the audio track has type 8, map type 0 and no type entry
		// in its track info.
		if((audioTrack = rtpStream.getAudioTrack()) != null)
		{
	         int mMapType = audioTrack.getMMapType();
	         int trackType = audioTrack.getTrackType();
	         String trackInfoType = audioTrack.getTrackInfo(Base64.copyValueOf("", 20 + 112));

	         // if mMap is 0 and the type info is missing, use default sample type,
	         // timescale 8000 and channel count 1
	         if ((trackType == 8) && (mMapType == 0) && (trackInfoType == null))
	         {
	            // Adds the three info keys with empty values, then sets a default sample type,
	            // timescale 8000 and one channel through the typed setters.
	            audioTrack.addTrackInfo(FileChunk.getChars(910 / 183, ""), "");
	            audioTrack.addTrackInfo(Base64.copyValueOf("", 30 - 24), "");
	            audioTrack.addTrackInfo(Base64.copyValueOf("", 558 / 109), "");

	            audioTrack.setSampleType(Base64.copyValueOf("", 33 - 10));
	            audioTrack.setTimescale(8000);
	            audioTrack.setChannelCount(1);
	          }
		}

		rtpStream.extractCodecConfigFromTrackInfo();
																				    
	    return rtpStream;
	}
	
	
	/**
	 * Wraps the configuration record from formatH264CodecConfig in a five-byte header: 0x17
	 * ((1<<4)+7), then 1, then three zero bytes. For example, a 31-byte record gives a 36-byte
	 * packet. The method returns null only if the record is null.
	 */
	static public byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> ppsData, byte[] profileConfig)
	{
		byte[] ret = null;
		byte[] confPkt = formatH264CodecConfig(sps, ppsData, profileConfig);
		if (confPkt != null)
		{
			ret = new byte[5+confPkt.length];
			ret[0] = (byte)((1<<4) + 7); // frametype, AVC
			ret[1] = 1;
			ret[2] = 0;
			ret[3] = 0;
			ret[4] = 0;
			System.arraycopy(confPkt, 0, ret, 5, confPkt.length);
		}

		return ret;
	}
	    
	/**
	 * Builds an H.264 decoder configuration record: version, profile, compatibility and level
	 * bytes, the length-size and SPS-count bytes, one length-prefixed SPS, a PPS count, then each
	 * length-prefixed PPS. A null sps or ppsData throws, since nothing is caught.
	 */
	static public byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsData, byte[] profileConfig)
	{
		byte[] ret = null;
		    
		// For example, a 10-byte SPS and two 4-byte PPS entries give 8 + 10 + 1 + (2+4) + (2+4) =
		// 31 bytes.
		int len = 8 + sps.length + 1;
		for (byte[] pps : ppsData)
			len += 2 + pps.length;
		    
		ret = new byte[len];
		ret[0] = 0x01;

		boolean found = false;
		        
		// setup from profile config data
		if(profileConfig != null && profileConfig.length >= 3)
		{
			// Profile, compatibility and level come from the first three bytes of profileConfig
			// when at least three are given. Otherwise they come from bytes 1 to 3 of the SPS,
			// which must then be at least four bytes long.
			ret[1] = profileConfig[0];
			ret[2] = profileConfig[1];
			ret[3] = profileConfig[2];
			found = true;
		}
		    
		// setup from sps data
		if(!found)
		{
			ret[1] = sps[1];
			ret[2] = sps[2];
			ret[3] = sps[3];
		}
		    
		// 0xFF sets the low two bits to 3, so each NAL unit length field is four bytes. 0xE1
		// declares exactly one SPS.
		ret[4] = (byte)(0xFF);				            // 6 bits reserved (111111) + 2 bits
		ret[5] = (byte)(0xE1);                          // 3 bits reserved (111) + 5 bits sps count
		ret[6] = (byte)((sps.length >> 8) & 0xff);
		ret[7] = (byte)((sps.length & 0xff));
		System.arraycopy(sps, 0, ret, 8, sps.length);
		// Only the low eight bits of the PPS count are stored, so more than 255 entries would be
		// miscounted. Each length is written as two bytes, high byte first.
		ret[8 + sps.length] = (byte)(ppsData.size() & 0xff);
		        
		int offset = 8 + sps.length + 1;
		// Each PPS is written as a two-byte length followed by its bytes, with the offset
		// advancing by 2 + length per entry.
		for(byte[] pps : ppsData)
		{
			ret[offset + 0] = (byte)((pps.length >> 8) & 0xff);
			ret[offset + 1] = (byte)((pps.length & 0xff));
			System.arraycopy(pps, 0, ret, offset + 2, pps.length);
			offset += 2 + pps.length;
		}
		    
		return ret;
	}
}
