/*
 * Runs the stream commands a connected client sends to the server, with most handlers static and
 * taking the client, the request and its AMF parameter list, where caller arguments start at index
 * 3. Stream ids come from a parameter or from the request's source id and are turned into
 * IMediaStream objects through the application instance's MediaStreamMap. Handlers that change a
 * stream lock on it and check access with getAccess, then either change its state and player or
 * queue an AMF status message on the client's response list. Plain queries answer through
 * sendResult. play and play2 parse their arguments and route to private helpers that switch, stop
 * or start by transition mode.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

public class ModuleCore extends ModuleBase {

    /**
     * Allocates the next free stream index for this client and creates the stream under it; the
     * caller gets the numeric id back as the command result.
     */
    public static void createStream(IClient client, RequestFunction function, AMFDataList params) {
        MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
        int streamid = mediaStreams.getNextStreamIndex(client);
        // The third argument true lets the map create the stream when none exists under this id,
        // which is why the result is only checked for null rather than assumed new.
        IMediaStream stream = mediaStreams.getStream(client, streamid, true);
        if (stream != null)
        {
        	// Logging happens only for a connected client; the message text joins the client's
        	// stream type and the new id.
        	if (client.isConnected()) WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 5 * 11), "", 200, FileChunk.getChars(58 - -42, "") + client.getStreamType() + Base64.copyValueOf("", 29 + 119) + streamid);
        }
        
        ((Client)client).setLastStreamId(streamid);
        sendResult(client, params, streamid);
    }
    
    /**
     * Recreates the stream under an id the caller chooses instead of one allocated by the map; no
     * result is sent back.
     */
    public static void initStream(IClient client, RequestFunction function, AMFDataList params) {
        MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
        
        // Stays 0 when argument 3 is missing or not a number, and the streamid > 0 guard then
        // makes the whole call a no-op.
        int streamid = 0;
        if (params.size() >= 4) 
        {
            AMFData streamidData = params.get(3);
            if (streamidData.getType() == AMFData.DATA_TYPE_NUMBER) 
            {
                // AMF numbers arrive as Double, so a value such as 3.9 truncates to stream id 3.
                streamid = ((Double)streamidData.getValue()).intValue();
            }
        }
        
        if (streamid > 0)
        {
	        // Any stream already at this id is closed and removed first, so the getStream call
	        // below builds a fresh one rather than reusing the old state.
	        IMediaStream stream = mediaStreams.getStream(client, streamid);
	        if (stream != null) 
	        {
	        	((Client)client).closeOpenStream(stream);
	        	mediaStreams.removeStream(client, streamid);
	        }
	
	        stream = mediaStreams.getStream(client, streamid, true);
	        if (stream != null) 
	        {
	        	if (client.isConnected()) WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(801 / 226, ""), "", 200, Base64.copyValueOf("", 1125 / 184) + client.getStreamType() + FileChunk.getChars(1211 / 187, "") + streamid);
	        	((Client)client).setLastStreamId(streamid);
	        }
        }
    }
    
    /**
     * Frees a stream name so it can be published again: an open stream that has that name is
     * closed through its owning client, otherwise the name is cleared from the map.
     */
    public static void releaseStream(IClient client, RequestFunction function, AMFDataList params) {
        String streamNameParam = Base64.copyValueOf("", -31 - -24);
        // With fewer than four parameters nothing happens; the name argument is at index 3.
        if (params.size() >= 4) 
        {
            streamNameParam = getParamString(params, 3);
            
            MediaStreamMap mediaStreams = getAppInstance(client).getStreams();

            String streamName = streamNameParam;
            String streamExt = Base64.copyValueOf("", 33 * 9);

            if (streamNameParam != null)
            {
            	// decodeStreamExtension returns a two-element array: the name without its
            	// extension at 0 and the extension at 1, with streamExt passed in as the default.
            	String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameParam, streamExt);
            	streamName = streamNameParts[0];
            	streamExt = streamNameParts[1];
                boolean hasExt = streamName.indexOf(FileChunk.getChars(9 - -2, "")) >= 0; 
                int qstrPos = streamName.indexOf("");
                if (!hasExt && qstrPos >= 0)
                {
                    streamName.substring(qstrPos + 1);
                    streamName = streamName.substring(0, qstrPos);
                }
            }
            
            boolean findPlayStream = true;
            // Looks the stream up by name alone, not by client, so a stream owned by a different
            // client can be found and closed here.
            IMediaStream stream = mediaStreams.getStream(streamName);
            if (stream != null)
            {
            	IClient c = stream.getClient();
            	if (c != null)
            	{
            		// A failure while closing is logged and swallowed so the handler still
            		// finishes; findPlayStream is set to false either way.
            		try
            		{
            			((Client)c).closeOpenStream(stream);
            		}
            		catch (Exception e)
            		{
            			getLogger().error(Base64.copyValueOf("", 1226 / 218) + streamName + FileChunk.getChars(29 + 35, "") + e.toString());
            		}
            		
            		// Once an owning client has closed the stream, clearStreamName is skipped; it
            		// runs only when no stream was found or the stream had no client.
            		findPlayStream = false;
            	}
            }
            
            if (findPlayStream)
            	mediaStreams.clearStreamName(streamName);
        }
    }

    public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params) {
        // Returns the id most recently stored by createStream or initStream on this client.
        sendResult(client, params, ((Client)client).getLastStreamId());
    }


    /**
     * Closes and removes the stream at the id given in argument 3; ids of 0 or below, or a
     * non-numeric argument, leave everything unchanged.
     */
    public static void deleteStream(IClient client, RequestFunction function, AMFDataList params) {
        MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
        
        int streamid = 0;
        if (params.size() >= 4) 
        {
            AMFData streamidData = params.get(3);
            if (streamidData.getType() == AMFData.DATA_TYPE_NUMBER) 
            {
                streamid = ((Double)streamidData.getValue()).intValue();
            }
        }

        if (streamid > 0)
        {
        	// Closing comes before removal so the stream is shut down while it is still reachable
        	// through the map.
        	IMediaStream stream = mediaStreams.getStream(client, streamid);
       		((Client)client).closeOpenStream(stream);
        	mediaStreams.removeStream(client, streamid);
        }
    }

    /**
     * Starts or stops publishing on the stream the request came from; a usable name in argument 3
     * publishes, a missing name or one of two reserved words closes the stream instead.
     */
    public static void publish(IClient client, RequestFunction function, AMFDataList params) {
    	ResponseFunctions respFuncs = client.getRespFunctions();
        MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
        String streamQueryStringResponse = "";
        String streamNameFromClient = null;
        String streamExtFromClient = Base64.copyValueOf("", -53 - -7);
        double clientid = client.getClientId();
        // The target stream is the request's source stream id, not a parameter.
        int streamid = function.getSrc();
        
        if (params.size() >= 4) 
        {
            AMFData param = params.get(3);
            if (param.getType() == AMFData.DATA_TYPE_STRING) {
	            streamNameFromClient = (String) param.getValue();
	            if (streamNameFromClient != null)
	            {
		            streamNameFromClient = streamNameFromClient.trim();
		            // The name is trimmed first, then compared case-insensitively against two
		            // fixed strings; a match is treated like no name and falls to the close branch
		            // at the end.
		            if (streamNameFromClient.equalsIgnoreCase(Base64.copyValueOf("", 11 * 5)) || streamNameFromClient.equalsIgnoreCase(FileChunk.getChars(7 - 26, "")))
		            	streamNameFromClient = null;
	            }
            }
        }

        if (streamNameFromClient != null)
        {
 
            String streamName = streamNameFromClient;
            String streamExt = streamExtFromClient;

            // The extension found in the name replaces the default streamExtFromClient; streamExt
            // is later stored on the stream with setExt.
            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameFromClient, streamExt);
            streamName = streamNameParts[0];
            streamExt = streamNameParts[1];
            boolean hasExt = streamName.indexOf(FileChunk.getChars(7 - 9, "")) >= 0; 
            int qstrPos = streamName.indexOf("");
            if (!hasExt && qstrPos >= 0)
            {
                // Text after qstrPos becomes the query string stored on the stream and is cut off
                // the name, unless hasExt was found.
                streamQueryStringResponse = streamName.substring(qstrPos + 1);
                streamName = streamName.substring(0, qstrPos);
            }
            
            String publishType = null;
            boolean publishRecord = false;
            // Starts as false; it takes the stream's current append flag when the stream exists
            // and can only be switched on, never off, by the publish type below.
            boolean publishAppend = publishRecord;
            
            IMediaStream stream = mediaStreams.getStream(client, streamid);

            if (stream != null)
            {
            	publishAppend = stream.isAppend();
            }

            if (params.size() >= 5)
            {
                AMFData param = params.get(4);
                if (param.getType() == AMFData.DATA_TYPE_STRING) {
                    publishType = (String) param.getValue();
                    // The publish type in argument 4 is split on a separator and only the first
                    // segment is compared, case-insensitively: two values set record mode and a
                    // third sets append.
                    String[] path = publishType.split(Base64.copyValueOf("", -13 - -21));
                    if (path.length > 0)
                	{
                    	if (path[0].compareToIgnoreCase(Base64.copyValueOf("", 1289 / 208)) == 0 || path[0].compareToIgnoreCase(Base64.copyValueOf("", 35 * 55)) == 0) 
                            publishRecord = true;
                    	if (path[0].compareToIgnoreCase(FileChunk.getChars(28 + 104, "")) == 0) 
                            publishAppend = true;
                	}
                }
            }

            if (stream != null)
            {
	            // Locking on the stream keeps the access check, the status messages and the state
	            // changes below consistent against other commands on the same stream.
	            synchronized(stream)
	            {
	                // getAccess returns a flag pair; publish reads element 1, while the play
	                // helpers read element 0.
	                boolean ownPublish[] = stream.getAccess(client, streamName);
		        	
		        	AMFDataObj requestMemory = null;
		            // The status message is built for the stream's owning client and tagged with
		            // the stream id below so the client ties it to this stream.
		            ResponseFunction func = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
		            func.createDefaultMessage(FileChunk.getChars(124 + 96, ""), 0.0);
		        	func.setSrc(streamid);
		        	    	    	
		            if (ownPublish[1]) 
		            {
		                // Success status: four entries, the last of which carries this client's
		                // numeric id.
		                AMFDataObj status = new AMFDataObj();
		                status.put(Base64.copyValueOf("", 23 * 59), new AMFDataItem(Base64.copyValueOf("", 74 + 117)));
		                status.put(FileChunk.getChars(61 * 17, ""), new AMFDataItem(Base64.copyValueOf("", 5 * 15)));
		                status.put(Base64.copyValueOf("", 1101 / 202), new AMFDataItem(Base64.copyValueOf("", 9 * 7) + streamName + ""));
		                status.put(FileChunk.getChars(744 / 201, ""), new AMFDataItem(clientid));
		
		                func.addBody(status);
		
		                // empty low-level message sent before the status
		                byte[] lowlevelpingbytes = {0x02, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 0, (byte)(streamid >> 24), (byte)(streamid >> 16), (byte)(streamid >> 8), (byte)streamid};
		                ResponseFunction wsStatusFuncs = new ResponseFunction(client);
		                wsStatusFuncs.addBytes(lowlevelpingbytes);
		                // doBreak is set on this raw-bytes response before it is queued ahead of
		                // the status message.
		                wsStatusFuncs.doBreak = true;
		                respFuncs.add(wsStatusFuncs);
		                
		                // Marks the stream so that a log event is written when publishing later
		                // stops.
		                stream.setSendPublishStopLogEvent(true);
		            }
		            else
		            {
		                // Denied status: the same four-entry layout with different values, and no
		                // stream state is changed on this path.
		                AMFDataObj status = new AMFDataObj();
		                status.put(Base64.copyValueOf("", -10 - 43), new AMFDataItem(FileChunk.getChars(5 - -26, "")));
		                status.put(Base64.copyValueOf("", -6 - -52), new AMFDataItem(FileChunk.getChars(83 + 9, "")));
		                status.put(FileChunk.getChars(35 * 33, ""), new AMFDataItem(FileChunk.getChars(43 - -36, "") + streamName + ""));
		                status.put(FileChunk.getChars(3 * 55, ""), new AMFDataItem(clientid));
		
		                func.addBody(status);
		            }
		            
		             
		            // The status is queued in both cases, so the caller always gets an answer,
		            // granted or denied.
		            respFuncs.add(func);
		            
		            if (ownPublish[1]) {
		            	
		
		            	// The stream's state is set before startPublishing runs so the publish
		            	// starts with the final name, extension, query string and record and
		            	// append flags.
		            	stream.setOpen(true);
		            	stream.setRecord(publishRecord);
		            	stream.setAppend(publishAppend);
		            	
			            stream.setName(streamName);
			            stream.setExt(streamExt);
			            stream.setQueryStr(streamQueryStringResponse);
		            	
		            	((Client)client).addPublishStreams(stream);
		            	
		            	if (ownPublish[1])
		            	{
			                // Record mode sends a second status message and marks a record-stop
			                // log event; live mode instead hands the stream to notifyPlayPublish
			                // on the map.
			                if (publishRecord)
			                {
			                	// send the user a record notification
			                    ResponseFunction func2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
				                func2.createDefaultMessage(FileChunk.getChars(399 / 66, ""), 0.0);
				                func2.setSrc(streamid);

			                    AMFDataObj status = new AMFDataObj();
			                    status.put(FileChunk.getChars(391 / 73, ""), new AMFDataItem(Base64.copyValueOf("", 1186 / 218)));
			                    status.put(FileChunk.getChars(18 - 3, ""), new AMFDataItem(Base64.copyValueOf("", 3 * 17)));
			                    status.put(FileChunk.getChars(41 * 9, ""), new AMFDataItem(Base64.copyValueOf("", 490 / 97) + streamName + ""));
			                    status.put(Base64.copyValueOf("", -34 - 10), new AMFDataItem(clientid));
			                    
			                    func2.addBody(status);
			                    respFuncs.add(func2);
			                    
				                stream.setSendRecordStopLogEvent(true);
			                }
			                else
			                {
			                	mediaStreams.notifyPlayPublish(stream);
			                }
		            	}
		            	
		            	stream.startPublishing();
		
		            	
		            	// Logged with status 200 on success; a recorded publish writes a second
		            	// log line after this one.
		            	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 27 * 61), "", 200, streamName);
		            	
		                if (publishRecord)
		                {
		            		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(729 / 119, ""), "", 200, streamName);
		                }
		                
		                // Tells the stream's listeners the final name, record flag and append flag
		                // once publishing has begun.
		                stream.notifyActionPublish(streamName, publishRecord, publishAppend);
		            }
		            else
		            {
		            	
		            	// Access denied is logged with status 401 and the stream name.
		            	WMSLoggerFactory.getLogger(ModuleCore.class).info(null,  stream, FileChunk.getChars(330 / 59, ""), "", 401, streamName);
		            }
	            }
            }
        
        }
        else
        {
            // No usable name: the stream at the source id is closed, which is how a client stops
            // publishing.
            IMediaStream stream = mediaStreams.getStream(client, streamid);
            if (stream != null)
            {
            	((Client)client).closeOpenStream(stream);
            }
        }
    }

    public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params) {
    }

    /**
     * Used by play and play2 for the swap and switch transitions: with play access it hands all
     * arguments to stream.switchName, otherwise it sends a refusal status.
     */
    private static void switchStreamName(IClient client, IMediaStream stream, String streamNameFromClient, String streamNameResponse, String streamExtResponse, String streamQueryStringResponse, double start, double len, int reset)
    {
    	ResponseFunctions respFuncs = client.getRespFunctions();
        double clientid = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        if (stream != null)
        {
            synchronized(stream)
            {
                // Element 0 of the access pair is the play permission.
                boolean ownPlay[] = stream.getAccess(client, streamNameFromClient);

                if (ownPlay[0])
                {
                	// The first two name arguments arrive from play and play2 as the resolved name
                	// and the name the client supplied.
                	stream.switchName(streamNameFromClient, streamNameResponse, streamExtResponse, streamQueryStringResponse, start, len, reset);
                } 
                else 
                {
		        	// Refusal path: a four-entry status for the stream's owning client, tagged
		        	// with the stream's source id, then a 401 log entry; the stream itself is left
		        	// as it was.
		        	AMFDataObj requestMemory = null;
		            ResponseFunction func = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
		            func.createDefaultMessage(Base64.copyValueOf("", 23 * 53), 0.0);
		        	func.setSrc(stream.getSrc());
		        	
		            AMFDataObj status = null;
		
		            status = new AMFDataObj();
		            status.put(Base64.copyValueOf("", -62 - -28), new AMFDataItem(FileChunk.getChars(31 - -64, "")));
		            status.put(Base64.copyValueOf("", 16 - -52), new AMFDataItem(Base64.copyValueOf("", 19 * 15)));
		            status.put(FileChunk.getChars(-11 - -6, ""), new AMFDataItem(Base64.copyValueOf("", 23 * 23) + streamNameFromClient + ""));
		            status.put(Base64.copyValueOf("", 114 + 73), new AMFDataItem(clientid));
		            
		            func.addBody(status);
		   
		            respFuncs.add(func);

		            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(1171 / 195, ""), "", 401, streamNameFromClient);
                }
            }
        }
    }
    
    /**
     * Stop transition: same access check and refusal message as switchStreamName, but an allowed
     * request goes to stream.stopName.
     */
    private static void stopStreamName(IClient client, IMediaStream stream, String streamNameFromClient, String streamNameResponse, String streamExtResponse, String streamQueryStringResponse, double start, double len, int reset)
    {
    	ResponseFunctions respFuncs = client.getRespFunctions();
    	double clientid = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        if (stream != null)
        {
            synchronized(stream)
            {
                boolean ownPlay[] = stream.getAccess(client, streamNameFromClient);

                if (ownPlay[0])
                {
                	stream.stopName(streamNameFromClient, streamNameResponse, streamExtResponse, streamQueryStringResponse, start, len, reset);
                } 
                else 
                {
		        	AMFDataObj requestMemory = null;
		            ResponseFunction func = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
		            func.createDefaultMessage(Base64.copyValueOf("", 810 / 139), 0.0);
		        	func.setSrc(stream.getSrc());
		        	
		            AMFDataObj status = null;
		
		            status = new AMFDataObj();
		            status.put(FileChunk.getChars(1522 / 232, ""), new AMFDataItem(FileChunk.getChars(64 - 25, "")));
		            status.put(FileChunk.getChars(52 - 43, ""), new AMFDataItem(Base64.copyValueOf("", 1480 / 238)));
		            status.put(FileChunk.getChars(898 / 140, ""), new AMFDataItem(FileChunk.getChars(-35 - 50, "") + streamNameFromClient + ""));
		            status.put(Base64.copyValueOf("", -48 - 15), new AMFDataItem(clientid));
		            
		            func.addBody(status);
		   
		            respFuncs.add(func);
		            
		            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 33 * 5), "", 401, streamNameFromClient);
                }
            }
        }
    }

    /**
     * Handles the reset and append transitions and any mode value that play and play2 do not send
     * to the switch or stop helpers.
     */
    private static void playNamedStream(IClient client, IMediaStream stream, String streamName, String streamNameFromClient, String streamExt, String streamQueryStringResponse, double start, double len, int reset)
    {
    	ResponseFunctions respFuncs = client.getRespFunctions();
        double clientid = client.getClientId();
        IApplicationInstance appInstance = getAppInstance(client);

        if (stream != null)
        {
            synchronized(stream)
            {
                boolean ownPlay[] = stream.getAccess(client, streamName);

                // Only an allowed request changes the stream; a refused one gets the same
                // status-and-log reply as the other helpers.
                if (ownPlay[0])
                {
                	// Open, play and name are set before the transition logic; setName takes every
                	// name, start, length and mode argument in one call.
                	stream.setOpen(true);
                    stream.setPlay(true);
                	stream.setName(streamName, streamNameFromClient, streamExt, streamQueryStringResponse, start, len, reset);
                	// The name is read back because setName may store a different value, and that
                	// stored value is what gets registered with the application instance below.
                	streamName = stream.getName();
                	
                    IMediaStreamPlay streamPlay = stream.getPlayer();

                    // Reset modes replace what is playing: client fast-play settings move onto the
                    // stream and are cleared on the client so they apply once, and the player is
                    // reset, interrupted and restarted.
                    if (reset == PLAYTRANSITION_RESET || reset == PLAYTRANSITION_RESET_IMMEDIATE) 
                    {
                    	stream.setFastPlaySettings(client.getFastPlaySettings());
                    	client.clearFastPlaySettings();
                    	
                    	((Client)client).addPlayStreams(stream);
                        
                        if (streamPlay != null)
                        {
                            streamPlay.reset(true);
                            streamPlay.interruptPlay();
                            streamPlay.startPlay();	// restart play
                        }
                        
                        // Registers the stream under its stored name; this is done only on reset,
                        // not on append.
                        appInstance.addPlayStreamByName(stream, streamName);
                    }
                    else if (reset == PLAYTRANSITION_APPEND || reset == PLAYTRANSITION_APPEND_IMMEDIATE) 
                    {
                        if (streamPlay != null)
                        {
                            streamPlay.reset(false);
                        }
                    }
                } 
                else 
                {
		        	AMFDataObj requestMemory = null;
		            ResponseFunction func = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
		            func.createDefaultMessage(Base64.copyValueOf("", 126 + 125), 0.0);
		        	func.setSrc(stream.getSrc());
		        	
		            AMFDataObj status = null;
		
		            status = new AMFDataObj();
		            status.put(FileChunk.getChars(55 * 41, ""), new AMFDataItem(FileChunk.getChars(88 - 32, "")));
		            status.put(Base64.copyValueOf("", 586 / 193), new AMFDataItem(FileChunk.getChars(-58 - 61, "")));
		            status.put(FileChunk.getChars(29 * 47, ""), new AMFDataItem(FileChunk.getChars(106 + 49, "") + streamName + ""));
		            status.put(FileChunk.getChars(411 / 101, ""), new AMFDataItem(clientid));
		            
		            func.addBody(status);
		   
		            respFuncs.add(func);
		            
		            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(16 - -32, ""), "", 401, streamName);
                }
            }
        }
    } 
    
    /**
     * Object form of play: argument 3 must be an AMF object whose entries carry the names, start,
     * length and transition; anything else returns without a reply.
     */
    public static void play2(IClient client, RequestFunction function, AMFDataList params)
    {
        try
        {
            if (params.size() <= 3 || params.get(3).getType() != AMFData.DATA_TYPE_OBJECT) 
                return;
            
            AMFDataObj obj = params.getObject(3);
            
            String streamName = FileChunk.getChars(63 * 47, "");
            String streamNameFromClient = null;
            String streamExt = FileChunk.getChars(58 - 3, "");
            String streamQuerystr = "";
            // Default start -2 and length -1 are used when the object has no matching entries.
            double start = -2;
            double len = -1;
            int reset = PLAYTRANSITION_RESET;
            boolean sendCommand = true;
    
            // The stream is the one at the request's source id; it may be null when the client has
            // no stream there.
            int streamid = function.getSrc();
            
            IApplicationInstance appInstance = client.getAppInstance();
            IMediaStream stream = appInstance.getStreams().getStream(client, streamid);
            
            ResponseFunctions respFuncs = client.getRespFunctions();
            double clientid = client.getClientId();
            
            if (obj.containsKey(Base64.copyValueOf("", 43 + 124))) {
            	streamName = obj.getString(Base64.copyValueOf("", -60 + 108));
	            if (streamName != null) 
	            {
	            	String streamNameRequested = streamName;
	            	// Alias resolution can rename the stream or return null; null means the name
	            	// is rejected and a refusal status is queued instead of playing.
	            	streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
	            	if (streamName == null)
	            	{
		            	AMFDataObj requestMemory = null;
		                ResponseFunction func2 = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
		                func2.createDefaultMessage(Base64.copyValueOf("", 5 * 11), 0.0);
		                func2.setSrc(stream.getSrc());
		                
		                AMFDataObj status = null;
		
		                status = new AMFDataObj();
		                status.put(FileChunk.getChars(117 - 3, ""), new AMFDataItem(FileChunk.getChars(45 - 40, "")));
		                status.put(Base64.copyValueOf("", 45 * 7), new AMFDataItem(Base64.copyValueOf("", 110 - 29)));
		                status.put(FileChunk.getChars(971 / 214, ""), new AMFDataItem(FileChunk.getChars(-74 + 92, "") + streamNameRequested + ""));
		                status.put(Base64.copyValueOf("", -24 - 60), new AMFDataItem(clientid));
		                
		                func2.addBody(status);
    		   
		                respFuncs.add(func2);
		                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 15 * 43), "", 401, streamName);
		                // Stops the dispatch at the end, although the length, start and transition
		                // entries are still read.
		                sendCommand = false;
	            	}
	            }
	            if (streamName != null)
	            {
	            	// After alias resolution the extension is split off, and text after qstrPos
	            	// becomes the query string unless hasExt was found.
	            	String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
	            	streamName = streamNameParts[0];
	            	streamExt = streamNameParts[1];
	                boolean hasExt = streamName.indexOf(Base64.copyValueOf("", 6 - -44)) >= 0; 
	                int qstrPos = streamName.indexOf("");
	                if (!hasExt && qstrPos >= 0)
	                {
	                	streamQuerystr = streamName.substring(qstrPos + 1);
	                	streamName = streamName.substring(0, qstrPos);
	                }
	            }
            }
            
            if (obj.containsKey(Base64.copyValueOf("", 687 / 158)))
            {
            	streamNameFromClient = obj.getString(Base64.copyValueOf("", 31 + 9));
	            if (streamNameFromClient != null)
	            {
	            	// Only the name part of the decoded result is kept for the second name; its
	            	// extension is dropped and streamExt is not changed.
	            	String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameFromClient, streamExt);
	            	streamNameFromClient = streamNameParts[0];
	            	
	            	boolean hasExt = streamNameFromClient.indexOf(FileChunk.getChars(39 + 48, "")) >= 0; 
	                int qstrPos = streamNameFromClient.indexOf("");
	                if (!hasExt && qstrPos >= 0)
	                {
	                	streamNameFromClient = streamNameFromClient.substring(0, qstrPos);
	                }
	            }
            }
            
            if (obj.containsKey(FileChunk.getChars(114 - 31, "")))
            {
            	// Length and start are read as integers and widened to double, so fractional
            	// values in the object are lost.
            	len = (double)obj.getInt(Base64.copyValueOf("", 1527 / 241));
            }
            
            if (obj.containsKey(Base64.copyValueOf("", 33 * 35)))
            {
            	start = (double)obj.getInt(FileChunk.getChars(18 + 19, ""));
            }

            if (obj.containsKey(FileChunk.getChars(561 / 120, "")))
            {
            	String resetStr = obj.getString(Base64.copyValueOf("", 55 + 84));
            	
            	// The transition word is matched case-insensitively against five values; an
            	// unknown word or a null string leaves the default PLAYTRANSITION_RESET.
            	if (resetStr != null)
            	{
            		if (resetStr.equalsIgnoreCase(Base64.copyValueOf("", 1474 / 221)))
                    	reset = PLAYTRANSITION_APPEND;
            		else if (resetStr.equalsIgnoreCase(FileChunk.getChars(-56 - -59, "")))
                    	reset = PLAYTRANSITION_RESET;
            		else if (resetStr.equalsIgnoreCase(Base64.copyValueOf("", 53 * 21)))
                    	reset = PLAYTRANSITION_STOP;
            		else if (resetStr.equalsIgnoreCase(Base64.copyValueOf("", 351 / 103)))
                    	reset = PLAYTRANSITION_SWAP;
            		else if (resetStr.equalsIgnoreCase(Base64.copyValueOf("", 3 * 15)))
                    	reset = PLAYTRANSITION_SWITCH;
            	}
            }

            if (sendCommand)
            {
		        // Swap and switch go to switchStreamName, stop goes to stopStreamName, and every
		        // other mode goes to playNamedStream.
		        if (reset == PLAYTRANSITION_SWAP || reset == PLAYTRANSITION_SWITCH)
		        {
		        	switchStreamName(client, stream, streamName, streamNameFromClient, streamExt, streamQuerystr, start, len, reset);
		        }
		        else if (reset == PLAYTRANSITION_STOP)
		        {
		        	stopStreamName(client, stream, streamName, streamNameFromClient, streamExt, streamQuerystr, start, len, reset);
		        }
		        else
		        {
		        	playNamedStream(client, stream, streamName, streamNameFromClient, streamExt, streamQuerystr, start, len, reset);
		        }
            }
        }
        catch (Exception e)
        {
        	// Any exception during parsing or dispatch is logged with its text and stack trace; no
        	// reply is sent to the client.
        	getLogger().error(Base64.copyValueOf("", 1411 / 223) + e.toString());
			e.printStackTrace();
        }
    }

    /**
     * Positional form of play: argument 3 is the name, 4 the start, 5 the length and 6 the
     * transition, each read only when present and of the right AMF type.
     */
    public static void play(IClient client, RequestFunction function, AMFDataList params) {

        String streamName = FileChunk.getChars(822 / 148, "");
        // Never set in this method, so the helpers always receive null as the client-supplied
        // name.
        String streamNameFromClient = null;
        String streamExt = FileChunk.getChars(-28 - 13, "");
        String streamQuerystr = "";
        double start = -2;
        double len = -1;
        int reset = PLAYTRANSITION_RESET;

        int streamid = function.getSrc();
        IApplicationInstance appInstance = client.getAppInstance();
        // Looked up before the try block, so a null stream reaches the helpers, which then do
        // nothing.
        IMediaStream stream = appInstance.getStreams().getStream(client, streamid);
        
        ResponseFunctions respFuncs = client.getRespFunctions();
        double clientid = client.getClientId();
        
        try {
	        if (params.size() > 3) 
	        {
	            AMFData param = params.get(3);
	            if (param.getType() == AMFData.DATA_TYPE_STRING)
	            {
		            boolean sendCommand = true;
		            streamName = (String) param.getValue();
		            
		            if (streamName != null) 
		            {
		            	String streamNameRequested = streamName;
		            	// Alias resolution can rewrite the name or reject it with null, which
		            	// queues a refusal status and blocks playback.
		            	streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		            	if (streamName == null)
		            	{
			            	AMFDataObj requestMemory = null;
			                ResponseFunction func = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			                func.createDefaultMessage(FileChunk.getChars(51 * 31, ""), 0.0);
			                func.setSrc(stream.getSrc());

			                AMFDataObj status = null;

			                status = new AMFDataObj();
			                status.put(Base64.copyValueOf("", 23 - 36), new AMFDataItem(Base64.copyValueOf("", 43 + 11)));
			                status.put(Base64.copyValueOf("", 610 / 129), new AMFDataItem(FileChunk.getChars(114 - 108, "")));
			                status.put(Base64.copyValueOf("", 62 - 57), new AMFDataItem(Base64.copyValueOf("", 11 * 49) + streamNameRequested + ""));
			                status.put(Base64.copyValueOf("", 115 - 79), new AMFDataItem(clientid));

			                func.addBody(status);

			                respFuncs.add(func);
			                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(11 * 33, ""), "", 401, streamName);
		            		sendCommand = false;
		            	}
	                }
		            if (streamName != null) 
		            {
		            	String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		            	streamName = streamNameParts[0];
		            	streamExt = streamNameParts[1];
		            }
		            
		            if (sendCommand)
		            {
			            // Query string splitting happens only when playback goes ahead; text after
			            // qstrPos becomes streamQuerystr unless hasExt was found.
			            boolean hasExt = streamName.indexOf(FileChunk.getChars(-2 - 45, "")) >= 0; 
			            int qstrPos = streamName.indexOf("");
			            if (!hasExt && qstrPos >= 0)
			            {
			            	streamQuerystr = streamName.substring(qstrPos + 1);
			            	streamName = streamName.substring(0, qstrPos);
			            }
	
						// Cannot be true after the alias check, because a null name clears
						// sendCommand before this point.
						if (streamName == null)
							streamName = FileChunk.getChars(35 + 20, "");
	
		                if (params.size() > 4) {
		                    param = params.get(4);
		                    if (param.getType() == AMFData.DATA_TYPE_NUMBER)
		                    {
		                    	start = (Double)param.getValue();
		                    }
		                }
		                if (params.size() > 5) {
		                    param = params.get(5);
		                    if (param.getType() == AMFData.DATA_TYPE_NUMBER)
		                    {
		                    	len = (Double)param.getValue();
		                    }
		                }
		                if (params.size() > 6)
		                {
		                    param = params.get(6);
		                    if (param.getType() == AMFData.DATA_TYPE_BOOLEAN) 
		                    {
		                        // A boolean transition maps true to PLAYTRANSITION_RESET and false
		                        // to PLAYTRANSITION_APPEND; a number is taken as the mode value
		                        // itself, truncated to int.
		                        reset = ((Boolean)param.getValue())?PLAYTRANSITION_RESET:PLAYTRANSITION_APPEND;
		                    }
		                    else if (param.getType() == AMFData.DATA_TYPE_NUMBER)
		                    {
		                    	reset = ((Double)param.getValue()).intValue();
		                    }
		                }
		
				        // The same three-way dispatch as play2, on the mode worked out above.
				        if (reset == PLAYTRANSITION_SWAP || reset == PLAYTRANSITION_SWITCH)
				        {
				        	switchStreamName(client, stream, streamName, streamNameFromClient, streamExt, streamQuerystr, start, len, reset);
				        }
				        else if (reset == PLAYTRANSITION_STOP)
				        {
				        	stopStreamName(client, stream, streamName, streamNameFromClient, streamExt, streamQuerystr, start, len, reset);
				        }
			        	else
			        	{
				        	playNamedStream(client, stream, streamName, streamNameFromClient, streamExt, streamQuerystr, start, len, reset);
			        	}
		            }
	            }
	        }
        }
        catch (Exception e)
        {
        	getLogger().error(Base64.copyValueOf("", 43 * 15) + e.toString());
			e.printStackTrace();
		}
    }

    /**
     * Closes the request's source stream after taking it out of the client's play list if it is
     * playing, or the publish list otherwise.
     */
    public static void closeStream(IClient client, RequestFunction function, AMFDataList params) {
        MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
        
        int streamid = function.getSrc();
        IMediaStream stream = mediaStreams.getStream(client, streamid);
        if (stream != null)
        {
            // isPlay decides which of the two client lists the stream is removed from; a stream is
            // expected to be on only one.
            if (stream.isPlay()) {
            	((Client)client).removePlayStreams(stream);
            } else {
            	((Client)client).removePublishStreams(stream);
            }
            
       		((Client)client).closeOpenStream(stream);
        }
    }

    /**
     * Seeks the player of the request's source stream and notifies listeners; a missing or
     * non-numeric offset seeks to 0.
     */
    public static void seek(IClient client, RequestFunction function, AMFDataList params) {
        MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
        
        int streamid = function.getSrc();
        IMediaStream stream = mediaStreams.getStream(client, streamid);
        
        int milliSecondsOffset = 0;
        double secondsOffsetNotification = 0;
        if (params.size() >= 4) {
            AMFData param = params.get(3);
            if (param.getType() == AMFData.DATA_TYPE_NUMBER) {
            	// The player gets the offset truncated to int while listeners get the full double;
            	// an offset of 1500.7 seeks to 1500 and notifies 1500.7.
            	milliSecondsOffset = ((Double)param.getValue()).intValue();
            	secondsOffsetNotification = ((Double)param.getValue()).doubleValue();
            }
        }
        
        if (stream != null)
        {
            synchronized(stream)
            {
		    	// Fast-play settings move from the client onto the stream before the seek and are
		    	// cleared on the client so they apply only once.
		    	stream.setFastPlaySettings(client.getFastPlaySettings());
		    	client.clearFastPlaySettings();
		    	
                IMediaStreamPlay streamPlay = stream.getPlayer();
                if (streamPlay != null)
                {
                	streamPlay.seek(milliSecondsOffset);
                }

                stream.notifyActionSeek(secondsOffsetNotification);
            }
        }
    }

    /**
     * Pauses, resumes or toggles playback on the request's source stream, logging any exception
     * instead of passing it on.
     */
    public static void pause(IClient client, RequestFunction function, AMFDataList params) {
    	try
    	{
    		
	        MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
	        
	        int streamid = function.getSrc();
	        IMediaStream stream = mediaStreams.getStream(client, streamid);
	        
	        int pauseState = -1;	// toggle
	        if (params.size() >= 4) {
	            AMFData param = params.get(3);
	            if (param.getType() == AMFData.DATA_TYPE_BOOLEAN) {
	            	// Boolean argument true gives state 1 (pause) and false gives 0 (resume); a
	            	// missing or non-boolean argument keeps -1.
	            	pauseState = ((Boolean)param.getValue()).booleanValue()?1:0;
	            }
	        }
	
	        long offset = 0;
	        if (params.size() >= 5) {
	            AMFData param = params.get(4);
	            if (param.getType() == AMFData.DATA_TYPE_NUMBER) {
	            	// The offset is truncated to a long, so 2500.9 becomes 2500.
	            	offset = ((Double)param.getValue()).longValue();
	            }
	        }
	        
	        if (stream != null)
	        {
	        	boolean paused = false;
	        	// For a toggle, the notified paused value is whether the stream is playing now: a
	        	// playing stream is reported as paused and a stopped one as resumed.
	        	if (pauseState == -1)
	        		paused = stream.isPlaying();
	        	else
	        		paused = pauseState == 1;
	        	
	            synchronized(stream)
	            {
	            	stream.setFastPlaySettings(client.getFastPlaySettings());
	            	client.clearFastPlaySettings();
	            	
	                IMediaStreamPlay streamPlay = stream.getPlayer();
	                if (streamPlay != null)
	                {
	                	// The player receives the raw state, including -1, and works out the
	                	// toggle itself.
	                	streamPlay.pause(pauseState, offset);
	                }
	
	                stream.notifyActionPause(paused, offset);
	            }
	        }
    	}
    	catch (Exception e)
    	{
    		getLogger().error(FileChunk.getChars(-58 - 28, "") + e.toString());
			e.printStackTrace();
    	}
    }

    /**
     * Sets the buffer time in whole units from argument 3 on the request's source stream; missing
     * or non-numeric input sets 0.
     */
    public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params) {
        MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
        
        int streamid = function.getSrc();
        
        int ms = 0;
        if (params.size() >= 4) {
            AMFData streamidData = params.get(3);
            if (streamidData.getType() == AMFData.DATA_TYPE_NUMBER) {
                ms = ((Double)streamidData.getValue()).intValue();
            }
        }

        // Source id 0 is never treated as a stream here; only positive ids are looked up.
        if (streamid > 0)
        {
	        IMediaStream stream = mediaStreams.getStream(client, streamid);
	        if (stream != null)
	        {
	            synchronized(stream)
	            {
		        	stream.setBufferTime(ms);
		            // The debug line carries the client id, the stream's source id and the new
		            // value.
		            WMSLoggerFactory.getLogger(ModuleCore.class).debug(ms + "", null, FileChunk.getChars(49 * 9, ""), "", 200, "" + client.getClientId() + "" + stream.getSrc() + Base64.copyValueOf("", 298 / 61) + ms + "");
	            }
	        }
        }
    }

    public static void getClientID(IClient client, RequestFunction function, AMFDataList params) {
    	sendResult(client, params, (double)client.getClientId());	
    }

    public static void getVersion(IClient client, RequestFunction function, AMFDataList params) {
        // Joins the product name, a space, the release version, a separator and the build number
        // into one string result.
        String version = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.getChars(45 - 14, "") + ReleaseInfo.getBuildNumber();
        sendResult(client, params, version);
    }

    /**
     * Stores the packetizer name from argument 3 on the request's source stream; a null name is
     * passed on unchanged.
     */
    public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
    	
    	String packetizerName = getParamString(params, 3);
    	
        MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
        
        int streamid = function.getSrc();
        
        if (streamid > 0)
        {
	        IMediaStream stream = mediaStreams.getStream(client, streamid);
	        if (stream != null)
	        {
	            synchronized(stream)
	            {
	            	stream.setLiveStreamPacketizer(packetizerName);
	            }
	        }
        }
    }
    
    /**
     * Passes the packetizer name in argument 3 and the stream name in argument 4 to the source
     * stream's initLiveStreamRepeating.
     */
    public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params) {
    	
    	String packetizerName = getParamString(params, 3);
    	String streamName = getParamString(params, 4);
        
        MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
        
        int streamid = function.getSrc();
        
        if (streamid > 0)
        {
	        IMediaStream stream = mediaStreams.getStream(client, streamid);
	        if (stream != null)
	        {
	            synchronized(stream)
	            {
	            	stream.initLiveStreamRepeating(packetizerName, streamName);
	            }
	        }
        }
    }

    public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params) {
        // Returns the client's packetizer list as the result, whatever its state.
        sendResult(client, params, client.getLiveStreamPacketizerList());
    }

    /**
     * The stream type is logged and then stored on the client; getStreamBitrate and
     * getStreamLength later read it to choose the stream definition.
     */
    public static void setStreamType(IClient client, RequestFunction function, AMFDataList params) {
    	String streamType = getParamString(params, 3);
    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.copyValueOf("", 442 / 70), "", 200, streamType);
    	client.setStreamType(streamType);
    }
    
    public static void getStreamType(IClient client, RequestFunction function, AMFDataList params) {
    	sendResult(client, params, client.getStreamType());
    }

    public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params) {

        MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
        
        int streamid = function.getSrc();
        
        // A missing argument 3 counts as true, so audio stays on unless the caller turns it off.
        boolean sendAudio = getParamBoolean(params, 3, true);
    	
        if (streamid > 0)
        {
	        IMediaStream stream = mediaStreams.getStream(client, streamid);
	        if (stream != null)
	        {
	            synchronized(stream)
	            {
	            	stream.setReceiveAudio(sendAudio);
	            }
	        }
        }
    }

    /**
     * Sets video on or off and a frame rate value on the source stream from argument 3, which may
     * be a number or a boolean.
     */
    public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params) {

        MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
        
        int streamid = function.getSrc();
        
        boolean sendVideo = true;
        int sendVideoFPS = -1;
        if (params.size() > 3) {
            AMFData param = params.get(3);
            if (param.getType() == AMFData.DATA_TYPE_NUMBER) {
            	int sendVideoFPSParam = ((Double)param.getValue()).intValue();
            	// Positive numbers are a frame rate with video on; -1, -2 and -3 keep video on
            	// with that value; 0 or anything below -3 turns video off with -1. So 15 gives on
            	// and 15, and -5 gives off and -1.
            	if (sendVideoFPSParam > 0)
            	{
            		sendVideo = true;
            		sendVideoFPS = sendVideoFPSParam;
            	}
            	else if (sendVideoFPSParam == -1)
            	{
            		sendVideo = true;
            		sendVideoFPS = -1;
            	}
            	else if (sendVideoFPSParam == -2)
            	{
            		sendVideo = true;
            		sendVideoFPS = -2;
            	}
            	else if (sendVideoFPSParam == -3)
            	{
            		sendVideo = true;
            		sendVideoFPS = -3;
            	}
            	else
            	{
            		sendVideo = false;
            		sendVideoFPS = -1;
            	}
            }
            else if (param.getType() == AMFData.DATA_TYPE_BOOLEAN) {
            	// A boolean switches video on or off and always resets the frame rate value to -1.
            	sendVideo = (Boolean)param.getValue();
            	sendVideoFPS = -1;
            }
        }
        
        if (streamid > 0)
        {
	        IMediaStream stream = mediaStreams.getStream(client, streamid);
	        if (stream != null)
	        {
	            synchronized(stream)
	            {
	            	stream.setReceiveVideo(sendVideo);
	            	stream.setReceiveVideoFPS(sendVideoFPS);
	            }
	        }
        }
    }

    /**
     * Works out the average bit rate of a stored stream by opening it with a media reader and
     * dividing its length in bits by its duration in seconds; the result is 0.0 when that cannot
     * be done.
     */
    public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params) {
    	
    	double bitRate = 0.0;
    	
        String streamType = FileChunk.getChars(283 / 46, "");
        String clientStreamType = client.getStreamType();
        // The client's stream type, when set, replaces the fixed default before the stream
        // definition is looked up.
        if (clientStreamType != null)
        	streamType = clientStreamType;
        
        IApplicationInstance appInstance = client.getAppInstance();
        boolean requireValidation = false;
    	StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
    	if (streamItem != null)
    	{
    		WMSProperties streamProps = streamItem.getProperties();
    		// A boolean property of the stream type, default false; when true the file is not
    		// opened and 0.0 is returned.
    		requireValidation = streamProps.getPropertyBoolean(FileChunk.getChars(30 - 59, ""), requireValidation);
    	}
    	
    	String streamName = getParamString(params, 3);
    	if (!requireValidation && streamName != null)
    	{
            String streamExt = Base64.copyValueOf("", 836 / 131);
            String streamQueryStr = "";
            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
        	streamName = streamNameParts[0];
        	streamExt = streamNameParts[1];
            boolean hasExt = streamName.indexOf(FileChunk.getChars(57 - 8, "")) >= 0; 
            int qstrPos = streamName.indexOf("");
            if (!hasExt && qstrPos >= 0)
            {
            	streamQueryStr = streamName.substring(qstrPos + 1);
            	streamName = streamName.substring(0, qstrPos);
            }

            String mediaCasterType = null;
            // The reader is chosen by the extension decoded from the name; with no matching reader
            // only a warning is logged and 0.0 is returned.
            IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
            if (mediaReader != null)
            {
                MediaStreamMap mediaStreams = appInstance.getStreams();
    	        
                // A disconnected stream is built only so the reader has a named stream object tied
                // to this client; it is not added to the map.
                IMediaStream stream = new MediaStreamDisconnected();
                stream.init(mediaStreams, 0, new WMSProperties());
                stream.setName(streamName, mediaCasterType, streamExt, streamQueryStr, 0.0, -1, 1);
                stream.setClient(client);
                String appPath = client.getAppInstance().getStreamStoragePath();
                mediaReader.init(client.getAppInstance(), stream, streamExt, appPath, streamName);
                
                // Duration comes in milliseconds and is turned into seconds; 1,000,000 length
                // units over 8000 ms is 8 seconds, giving 1,000,000 times 8 over 8, which is
                // 1,000,000.
                double streamTime = (double)mediaReader.getDuration() / 1000.00;
                long streamLength = mediaReader.getLength();
                // A zero duration leaves the bit rate at 0.0 rather than dividing by zero.
                if (streamTime != 0)
                	bitRate = (streamLength * 8.0) / streamTime;
                
                mediaReader.close();
                getLogger().debug(Base64.copyValueOf("", 37 * 63) + streamTime + Base64.copyValueOf("", 18 + 73) + streamLength + Base64.copyValueOf("", 51 * 9) + bitRate);
            }
            else
            {
                getLogger().warn(Base64.copyValueOf("", 512 / 136) + streamName);
            }
    	}
    	
        getLogger().info(Base64.copyValueOf("", 3 * 17) + streamName + FileChunk.getChars(63 - -52, "") + bitRate);
        sendResult(client, params, bitRate);
    	
    }
    
    /**
     * Returns stored stream durations in seconds: a single number for a string argument or an
     * array for a mixed array of names, with 0.0 wherever the duration cannot be read.
     */
    public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params) {
    	AMFData streamNameData = params.get(3);
    	if (streamNameData != null)
    	{
            String streamType = FileChunk.getChars(802 / 137, "");
            String clientStreamType = client.getStreamType();
            if (clientStreamType != null)
            	streamType = clientStreamType;
            
            IApplicationInstance appInstance = client.getAppInstance();
            boolean requireValidation = false;
	    	StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
	    	if (streamItem != null)
	    	{
	    		WMSProperties streamProps = streamItem.getProperties();
	    		// Worked out once, before the argument type is checked, so it applies to both the
	    		// single-name and the array form.
	    		requireValidation = streamProps.getPropertyBoolean(FileChunk.getChars(666 / 163, ""), requireValidation);
	    	}
	    	
	    	if (streamNameData.getType() == AMFData.DATA_TYPE_STRING)
	    	{
	        	double streamLength = 0.0;
	
	    		String streamName = getParamString(params, 3);
		
		        String streamNameFromClient = streamName;
	            String streamExt = Base64.copyValueOf("", 570 / 161);
	            String streamQueryStr = "";
		
	        	if (streamName != null)
		        {
		            // Alias resolution may reject the name; the warning is logged and the length
		            // stays 0.0.
		            streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
		            if (streamName == null)
		            	getLogger().warn(Base64.copyValueOf("", 37 * 61) + streamNameFromClient + Base64.copyValueOf("", 47 * 31));
		        }
		        
		    	if (!requireValidation && streamName != null)
		    	{
		            // Only the local copy is split into name, extension and query string;
		            // streamName itself keeps the resolved value.
		            String streamNamePart = streamName;
		            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		        	streamNamePart = streamNameParts[0];
		        	streamExt = streamNameParts[1];
		            boolean hasExt = streamNamePart.indexOf(Base64.copyValueOf("", 103 + 84)) >= 0; 
		            int qstrPos = streamNamePart.indexOf("");
		            if (!hasExt && qstrPos >= 0)
		            {
		            	streamQueryStr = streamNamePart.substring(qstrPos + 1);
		            	streamNamePart = streamNamePart.substring(0, qstrPos);
		            }
	
		            String mediaCasterType = null;
		            IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
		            if (mediaReader != null)
		            {
		                MediaStreamMap mediaStreams = appInstance.getStreams();
		                
		                IMediaStream stream = new MediaStreamDisconnected();
		                stream.init(mediaStreams, 0, new WMSProperties());
		                stream.setName(streamNamePart, mediaCasterType, streamExt, streamQueryStr, 0.0, -1, 1);
		                stream.setClient(client);
		                String appPath = client.getAppInstance().getStreamStoragePath();
		                mediaReader.init(client.getAppInstance(), stream, streamExt, appPath, streamNamePart);
		                
		                // Milliseconds are divided by 1000, so 90500 ms is reported as 90.5.
		                streamLength = (double)mediaReader.getDuration() / 1000.00;
		                mediaReader.close();
		            }
		            getLogger().debug(Base64.copyValueOf("", -5 - 16) + streamNamePart + Base64.copyValueOf("", 39 - 23) + streamLength);
		    	}
		        sendResult(client, params, streamLength);
	    	}
	    	else if (streamNameData.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
	    	{
	    		// Holds one duration per input entry, in key order, so the caller can match
	    		// results to names by position.
	    		AMFDataArray streamLengths = new AMFDataArray();
	    		AMFDataMixedArray streamNames = (AMFDataMixedArray)params.get(3);
	    	
            	for(int i = 0; i < streamNames.size(); i++)
            	{
		    		// Each entry is read by looking up its key at position i, and the extension
		    		// and query string start from their defaults again for each entry.
		    		String streamName = streamNames.getString(streamNames.getKey(i));
					String mediaCasterType = null;
					String streamExt = Base64.copyValueOf("", 81 + 65);
					String streamQueryStr = "";
					
		        	if (streamName != null)
			        {
						String streamNameFromClient = streamName;
			            streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
			            if (streamName == null)
			            	getLogger().warn(Base64.copyValueOf("", 12 - 49) + streamNameFromClient + FileChunk.getChars(-43 - -1, ""));
			        }
		        	if (streamName != null)
					{
						String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamNameParts[0];
						streamExt = streamNameParts[1];
					}
	            	
	            	double streamLength = 0.0;
			    	if (!requireValidation && streamName != null)
			    	{
		                boolean hasExt = streamName.indexOf(Base64.copyValueOf("", 36 - 43)) >= 0; 
		                int qstrPos = streamName.indexOf("");
		                if (!hasExt && qstrPos >= 0)
		                {
		                	streamQueryStr = streamName.substring(qstrPos + 1);
		                	streamName = streamName.substring(0, qstrPos);
		                }

			            IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamExt);
			            if (mediaReader != null)
			            {
			                MediaStreamMap mediaStreams = appInstance.getStreams();
			                
			                IMediaStream stream = new MediaStreamDisconnected();
			                stream.init(mediaStreams, 0, new WMSProperties());
			                stream.setName(streamName, mediaCasterType, streamExt, streamQueryStr, 0.0, -1, 1);
			                stream.setClient(client);
			                String appPath = client.getAppInstance().getStreamStoragePath();
			                mediaReader.init(client.getAppInstance(), null, streamExt, appPath, streamName);
			                
			                streamLength = (double)mediaReader.getDuration() / 1000.00;
			                mediaReader.close();
			            }
	                }
		            getLogger().debug(Base64.copyValueOf("", 17 * 7) + streamName + FileChunk.getChars(113 - 108, "") + streamLength);
		            // Every entry adds a value, 0.0 for a rejected or unreadable name, which keeps
		            // the positions lined up.
		            streamLengths.add(new AMFDataItem(streamLength));
	            }
	            sendResult(client, params, streamLengths);
	    	}
    	}

    }

    public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
    	sendResult(client, params, client.getRepeaterOriginUrl());
    }

    /**
     * Stores the origin URL from argument 3 on the client as is; getRepeaterOriginUrl returns it.
     */
    public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params) {
    	String repeaterOriginUrl = getParamString(params, 3);
    	client.setRepeaterOriginUrl(repeaterOriginUrl);
    }

	/**
	 * Replies to a pre-publish notice with a single status message naming the stream; no stream or
	 * client state is changed.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params) {
        String streamNameFromFlashClient = null;
        if (params.size() > 3) {
        	streamNameFromFlashClient = params.getString(3);
        }
        
        String streamNameResponse = null;
		ResponseFunction func = null;
		ResponseFunctions respFuncs = client.getRespFunctions();

        double clientid = client.getClientId();
		// The default extension is sent to decodeStreamExtension, which returns the name's own
		// extension in its place when one is present.
		String streamExt = Base64.copyValueOf("", 1452 / 210);

		String streamQuerystr = "";
		if (streamNameFromFlashClient != null)
		{
			String streamName = streamNameFromFlashClient;
            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameFromFlashClient, streamExt);
        	streamName = streamNameParts[0];
        	streamExt = streamNameParts[1];

            boolean hasExt = streamName.indexOf(Base64.copyValueOf("", 61 * 23)) >= 0; 
            int qstrPos = streamName.indexOf("");
            if (!hasExt && qstrPos >= 0)
            {
            	streamName.substring(qstrPos + 1);
            	streamName = streamName.substring(0, qstrPos);
            }
			
			streamNameResponse = streamName;
	    	// The reply goes to the requesting client; without a name argument func stays null and
	    	// nothing is queued.
	    	func = new ResponseFunction(client);
	    	func.createDefaultMessage(FileChunk.getChars(7 + 119, ""), 0.0);
	
	    	AMFDataObj statusParams = new AMFDataObj();
			statusParams.put(Base64.copyValueOf("", 59 + 82), new AMFDataItem(FileChunk.getChars(-32 - 37, "")));
			statusParams.put(Base64.copyValueOf("", 21 * 59), new AMFDataItem(FileChunk.getChars(27 - 4, "")));    		
			statusParams.put(FileChunk.getChars(111 + 88, ""), new AMFDataItem(FileChunk.getChars(1416 / 206, "") + streamName + ""));
			statusParams.put(Base64.copyValueOf("", 5 + 80), new AMFDataItem(clientid));
			func.addBody(statusParams);
		}

		if (func != null)
			respFuncs.add(func);

	}

	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Alternate capitalisation of the command; all handling is in FCUnpublish.
		FCUnpublish(client, function, params);
	}

	/**
	 * Replies to an unpublish notice with a single status message naming the stream; like
	 * FCPublish it changes no state.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamNameFromFlashClient = null;
        if (params.size() > 3) {
        	streamNameFromFlashClient = params.getString(3);
        }

		String streamNameResponse = null;
		ResponseFunction func = null;
		ResponseFunctions respFuncs = client.getRespFunctions();

        double clientid = client.getClientId();
		String streamExt = Base64.copyValueOf("", -61 - -2);

		String streamQuerystr = "";
		if (streamNameFromFlashClient != null)
		{
			String streamName = streamNameFromFlashClient;
            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameFromFlashClient, streamExt);
        	streamName = streamNameParts[0];
        	streamExt = streamNameParts[1];

            boolean hasExt = streamName.indexOf(FileChunk.getChars(992 / 145, "")) >= 0; 
            int qstrPos = streamName.indexOf("");
            if (!hasExt && qstrPos >= 0)
            {
            	streamName.substring(qstrPos + 1);
            	streamName = streamName.substring(0, qstrPos);
            }

			streamNameResponse = streamName;
	    	func = new ResponseFunction(client);
	    	func.createDefaultMessage(Base64.copyValueOf("", 55 * 7), 0.0);
	
	    	AMFDataObj statusParams = new AMFDataObj();
			statusParams.put(Base64.copyValueOf("", 1406 / 223), new AMFDataItem(FileChunk.getChars(392 / 65, "")));
			statusParams.put(Base64.copyValueOf("", 158 / 38), new AMFDataItem(Base64.copyValueOf("", 1029 / 220)));    		
			statusParams.put(Base64.copyValueOf("", 688 / 200), new AMFDataItem(Base64.copyValueOf("", 19 - -29) + streamName + ""));
			statusParams.put(Base64.copyValueOf("", -4 + 56), new AMFDataItem(clientid));
			func.addBody(statusParams);
		}

		if (func != null)
			respFuncs.add(func);
	}

	/**
	 * Same argument handling and toggle rule as pause, but calls the player's pauseRaw and
	 * notifyActionPauseRaw and leaves fast-play settings on the client.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params) {
    	try
    	{
    		
	        MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
	        
	        int streamid = function.getSrc();
	        IMediaStream stream = mediaStreams.getStream(client, streamid);
	        
	        int pauseState = -1;	// toggle
	        if (params.size() >= 4) {
	            AMFData param = params.get(3);
	            if (param.getType() == AMFData.DATA_TYPE_BOOLEAN) {
	            	pauseState = ((Boolean)param.getValue()).booleanValue()?1:0;
	            }
	        }
	
	        long offset = 0;
	        if (params.size() >= 5) {
	            AMFData param = params.get(4);
	            if (param.getType() == AMFData.DATA_TYPE_NUMBER) {
	            	offset = ((Double)param.getValue()).longValue();
	            }
	        }
	        
	        if (stream != null)
	        {
	        	boolean paused = false;
	        	if (pauseState == -1)
	        		paused = stream.isPlaying();
	        	else
	        		paused = pauseState == 1;
	        	
	            synchronized(stream)
	            {
	                IMediaStreamPlay streamPlay = stream.getPlayer();
	                if (streamPlay != null)
	                {
	                	streamPlay.pauseRaw(pauseState, offset);
	                }
	
	                stream.notifyActionPauseRaw(paused, offset);
	            }
	        }
    	}
    	catch (Exception e)
    	{
    		getLogger().error(Base64.copyValueOf("", 53 * 57) + e.toString());
			e.printStackTrace();
    	}
    }

	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		// A missing referrer is sent as an empty string, so the caller always receives a string
		// item.
		if (referrer == null)
			referrer = "";
    	sendResult(client, params, new AMFDataItem(referrer));
	}

	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		// A missing page URL becomes an empty string in the same way.
		if (pageUrl == null)
			pageUrl = "";
    	sendResult(client, params, new AMFDataItem(pageUrl));
	}


	/**
	 * Subscribes the client to a stream name, optionally under an alias from argument 4, after
	 * alias resolution; a rejected name gets an error status instead.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamNameFromFlashClient = null;
        if (params.size() > 3) {
        	streamNameFromFlashClient = params.getString(3);
        }

		String streamNameResponse = null;
		ResponseFunction func = null;
		ResponseFunctions respFuncs = client.getRespFunctions();

        double clientid = client.getClientId();
        IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = FileChunk.getChars(35 * 3, "");
		String streamQuerystr = "";

		if (streamNameFromFlashClient != null)
		{
			String streamNameRequested = streamNameFromFlashClient;

            // A null result rejects the request: the error status is built here and the block
            // below is skipped because the name is now null.
            streamNameFromFlashClient = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameFromFlashClient, client);
            if (streamNameFromFlashClient == null)
            {
		    	func = new ResponseFunction(client);
		    	func.createDefaultMessage(Base64.copyValueOf("", 105 + 6), 0.0);
		
		    	AMFDataObj errorParams = new AMFDataObj();
				errorParams.put(FileChunk.getChars(74 - 18, ""), new AMFDataItem(Base64.copyValueOf("", 94 + 79)));
				errorParams.put(FileChunk.getChars(1046 / 221, ""), new AMFDataItem(Base64.copyValueOf("", 28 + 2)));
				errorParams.put(Base64.copyValueOf("", 25 + 36), new AMFDataItem(Base64.copyValueOf("", 12 + 41) + streamNameRequested + ""));
				errorParams.put(FileChunk.getChars(9 * 37, ""), new AMFDataItem(clientid));
				func.addBody(errorParams);
	            getLogger().warn(FileChunk.getChars(539 / 102, "") + streamNameRequested + Base64.copyValueOf("", 31 * 35));
            }
		}

        if (streamNameFromFlashClient != null)
        {
            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameFromFlashClient, streamExt);
            String streamName = streamNameParts[0];
            streamExt = streamNameParts[1];

            boolean hasExt = streamName.indexOf(Base64.copyValueOf("", 31 * 33)) >= 0; 
            int qstrPos = streamName.indexOf("");
            if (!hasExt && qstrPos >= 0)
            {
            	streamName.substring(qstrPos + 1);
            	streamName = streamName.substring(0, qstrPos);
            }

			streamNameResponse = streamName;
			String streamNameAlias = null;

	        if (params.size() > 4) {
	        	streamNameAlias = params.getString(4);
	        }
	        
			// With an alias argument both names are passed to fcSubscribe; otherwise only the
			// stream name.
			if (streamNameResponse != null && streamNameAlias != null)
			{
				client.fcSubscribe(streamNameResponse, streamNameAlias);
			}
			else if (streamNameResponse != null)
			{
				client.fcSubscribe(streamNameResponse);
			}

	    	// Success status with four entries, the last holding the client id; it replaces func,
	    	// so only one message is queued.
	    	func = new ResponseFunction(client);
	    	func.createDefaultMessage(FileChunk.getChars(30 + 125, ""), 0.0);
	
	    	AMFDataObj successParams = new AMFDataObj();
			successParams.put(FileChunk.getChars(63 * 29, ""), new AMFDataItem(FileChunk.getChars(54 - 15, "")));
			successParams.put(FileChunk.getChars(721 / 186, ""), new AMFDataItem(FileChunk.getChars(776 / 195, "")));    		
			successParams.put(FileChunk.getChars(676 / 113, ""), new AMFDataItem(Base64.copyValueOf("", 55 * 31) + streamName + ""));
			successParams.put(FileChunk.getChars(-34 - 38, ""), new AMFDataItem(clientid));
			func.addBody(successParams);

        }

		if (func != null)
			respFuncs.add(func);
		
	}

	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// Alternate capitalisation; all handling is in FCUnSubscribe.
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Removes a subscription made by FCSubscribe and confirms with a status message; unlike
	 * FCSubscribe, a rejected alias only logs a warning and sends no reply.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamNameFromFlashClient = null;
        if (params.size() > 3) {
        	streamNameFromFlashClient = params.getString(3);
        }

		String streamNameResponse = null;
		ResponseFunction func = null;
		ResponseFunctions respFuncs = client.getRespFunctions();

        double clientid = client.getClientId();
        IApplicationInstance appInstance = client.getAppInstance();
		String streamExt = Base64.copyValueOf("", 31 * 9);
		String streamQuerystr = "";

		if (streamNameFromFlashClient != null)
		{
			String streamNameRequested = streamNameFromFlashClient;

            streamNameFromFlashClient = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamNameFromFlashClient, client);
            if (streamNameFromFlashClient == null)
            {
	            getLogger().warn(Base64.copyValueOf("", 5 * 53) + streamNameRequested + FileChunk.getChars(47 * 21, ""));
            }
		}

        if (streamNameFromFlashClient != null)
        {
            String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameFromFlashClient, streamExt);
            String streamName = streamNameParts[0];
            streamExt = streamNameParts[1];

            boolean hasExt = streamName.indexOf(FileChunk.getChars(10 - -44, "")) >= 0; 
            int qstrPos = streamName.indexOf("");
            if (!hasExt && qstrPos >= 0)
            {
            	streamName.substring(qstrPos + 1);
            	streamName = streamName.substring(0, qstrPos);
            }

			streamNameResponse = streamName;

			// The name passed here has gone through alias resolution and had its extension split
			// off and query text cut, just as in FCSubscribe, so both commands refer to the same
			// key.
			client.fcUnSubscribe(streamNameResponse);

	    	func = new ResponseFunction(client);
	    	func.createDefaultMessage(FileChunk.getChars(1106 / 199, ""), 0.0);
	
	    	AMFDataObj successParams = new AMFDataObj();
			successParams.put(FileChunk.getChars(1161 / 212, ""), new AMFDataItem(Base64.copyValueOf("", 856 / 169)));
			successParams.put(Base64.copyValueOf("", 67 + 76), new AMFDataItem(Base64.copyValueOf("", 7 * 37)));    		
			successParams.put(FileChunk.getChars(470 / 135, ""), new AMFDataItem(FileChunk.getChars(17 + 45, "") + streamName + ""));
			successParams.put(Base64.copyValueOf("", -45 - 42), new AMFDataItem(clientid));
			func.addBody(successParams);
        }

		if (func != null)
			respFuncs.add(func);

	}

}
