package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MediaStream implements IMediaStream
{
	public static final String BASE_STREAM_EXT			= "";

	public static final String MP3_STREAM_EXT			= "";
	public static final String ID3_STREAM_EXT			= "";
	public static final String MP4_STREAM_EXT			= "";
	public static final String SMIL_STREAM_EXT			= "";

	/**
	 * Selectors understood by sendControlBytes; any other value makes it send nothing and return
	 * 0.
	 */
	public static final int SEND_CONTROL0			= 0;
	public static final int SEND_CONTROL1			= 1;
	public static final int SEND_CONTROL3			= 3;
	public static final int SEND_CONTROL4			= 4;

	public static final String STREAM_DEFAULTNAME		= "";

	/**
	 * Stream id inside the parent map, set by init and stamped as the source on every reply and
	 * request built here.
	 */
	protected int src = 0; // the source id of this stream

	// stream name
	protected String name = "";

	/**
	 * Expected byte length of the packet currently being received for each media type; paired with
	 * audioBytes, videoBytes and dataBytes to work out how much is still missing.
	 */
	protected int audioSize = 0; // size of the current audio packet
	protected int videoSize = 0; // size of the current video packet
	protected int dataSize = 0;

	/**
	 * Running timecodes per media type; the setters with replace false add to them, and the larger
	 * of audio and video becomes the timecode of data dispatched by sendInternal and
	 * processSendDirectMessages.
	 */
	protected long audioTC = 0; // timecode of audio packets
	protected long videoTC = 0; // timecode of video packets
	protected long dataTC = 0;

	/**
	 * Message type applied to data packets; processSendDirectMessages overwrites it with 15 or 18
	 * for each queued message, depending on whether that message carries an encoding.
	 */
	protected int dataType = 18;

	// the parent
	protected MediaStreamMap parent = null;

	// the client
	protected IClient client = null;

	protected INetConnection netConnection = null;

	// record flag
	protected boolean isRecord = false;

	// append flag
	protected boolean isAppend = false;

	// play flag
	protected boolean isPlay = false;

	protected boolean isClustered = false;

	/**
	 * Start and length of the requested play range, stored by setName; the one- and two-argument
	 * setName overloads pass -2.0 and -1.0.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;

	protected String ext = Base64.copyValueOf("", -58 - -48);

	protected int playTransition = 0;

	/**
	 * Starts true and is changed only through setIsPlaying.
	 */
	protected boolean isPlaying = true;
	protected boolean isOpen = false;

	/**
	 * Buffer time that setBufferTime also passes on to the player.
	 */
	protected int bufferTime = 0;
	
	/**
	 * Delegate that receives name changes, buffer time, close, shutdown, logging and repeating
	 * setup; each forwarding call checks it for null first.
	 */
	protected IMediaStreamPlay player = null;

	/**
	 * Filled by init from the given stream properties and the application instance's stream
	 * properties.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected String streamType = Base64.copyValueOf("", 49 * 29);
	
	/**
	 * When null, createFastPlayObj reports normal play; otherwise its multiplier, start timecode
	 * plus offset and direction go into every play-start reply.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	
	/**
	 * The receive flags and receiveVideoFPS are guarded by this object's own monitor, not by lock.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	
	/**
	 * Maps an invoke method name to its IMediaStreamCallback; handleCallback looks up the first
	 * string of each message here. No lock is taken around it.
	 */
	protected Map callbacks = new HashMap();

	/**
	 * Each listener set is locked on itself while changed or copied, and the notify methods call
	 * listeners on that copy outside the lock.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();

	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();

	// IO performance counter
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Bytes of the current packet counted so far; each is reset to 0 when it reaches the matching
	 * size.
	 */
	protected int audioBytes = 0; // number of audio bytes of the current packet received so far
	protected int videoBytes = 0; // number of video bytes of the current packet received so far
	protected int dataBytes = 0;

	/**
	 * updateLoggingValues calls length() on this, so it is expected never to be null.
	 */
	protected String queryStr = "";

	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	protected int headerSize = 0;

	protected RTPStream rtpStream = null;

	protected IHTTPStreamerSession httpStreamerSession = null;

	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Invokes queued by sendDirectInternal; it is null whenever nothing is pending, which
	 * isSendDirectMessages relies on. Guarded by sendDirectLock.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();

	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	/**
	 * The transcoder and DVR maps stay null until the first put and are each guarded by their own
	 * lock object.
	 */
	protected Object transcoderLock = new Object();
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	
	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;	
	protected long tss = 0;

	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	/**
	 * Player used by initDvrRepeating, kept apart from player.
	 */
	protected IMediaStreamPlay dvrPlayer = null;
	
	/**
	 * Monitor for the name, packet sizes, byte counts, timecodes and the record, play and append
	 * flags.
	 */
	protected Object lock = new Object();
	
	public MediaStream()
	{
	}

	/**
	 * Hook run at the end of close; empty here so subclasses can override it.
	 */
	protected void reset()
	{
	}

	/**
	 * Binds the stream to its map and id, then copies the given stream properties and, when the
	 * map has an application instance, that instance's stream properties into properties, in that
	 * order. Last it reads the append flag from properties, with the current flag as the default.
	 */
	public void init(MediaStreamMap p, int streamId, WMSProperties streamProps)
	{
		parent = p;

		src = streamId;

		WMSProperties.cloneProperties(streamProps, properties);

		IApplicationInstance appInstance = p.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);
		
		this.isAppend = properties.getPropertyBoolean(Base64.copyValueOf("", 782 / 185), this.isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the new time and passes it to the attached player, if there is one; nothing else
	 * changes.
	 */
	public void setBufferTime(int newTime)
	{
		int oldTime = bufferTime;
		bufferTime = newTime;

		if (player != null)
		{
			player.setBufferTime(newTime);
		}
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean _isPlaying)
	{
		isPlaying = _isPlaying;
	}

	/**
	 * Size getters and setters go through lock so that they stay consistent with the byte counting
	 * in addAudioData, addVideoData and addDataData.
	 */
	public int getAudioSize()
	{
		int retVal;
		synchronized (lock)
		{
			retVal = audioSize;
		}
		return retVal;
	}

	public int getVideoSize()
	{
		int retVal;
		synchronized (lock)
		{
			retVal = videoSize;
		}
		return retVal;
	}

	public int getDataSize()
	{
		int retVal;
		synchronized (lock)
		{
			retVal = dataSize;
		}
		return retVal;
	}

	/**
	 * Packet-start hooks, empty here; processSendDirectMessages calls startDataPacket before it
	 * counts each queued message.
	 */
	public void startAudioPacket()
	{

	}

	public void startVideoPacket()
	{

	}

	public void startDataPacket()
	{

	}
	
	public void setAudioSize(int a)
	{
		synchronized (lock)
		{
			audioSize = a;
		}
	}

	public void setVideoSize(int a)
	{
		synchronized (lock)
		{
			videoSize = a;
		}
	}

	public void setDataSize(int a)
	{
		synchronized (lock)
		{
			dataSize = a;
		}
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		String retVal;
		synchronized (lock)
		{
			retVal = name;
		}
		return retVal;
	}

	/**
	 * Delegates to the full setName with no default name, a fixed extension and query string, play
	 * start -2.0, length -1.0 and transition 1.
	 */
	public void setName(String sname)
	{
		setName(sname, null, FileChunk.getChars(-40 - 34, ""), "", -2.0, -1.0, 1);
	}

	/**
	 * As above, but keeps the caller's extension.
	 */
	public void setName(String sname, String streamExt)
	{
		setName(sname, null, streamExt, "", -2.0, -1.0, 1);
	}

	/**
	 * Changes only the name, under lock; unlike setName it neither registers the name with the
	 * parent map nor tells the player.
	 */
	public void setJustName(String sname)
	{
		synchronized (lock)
		{
			name = sname;
		}
	}

	/**
	 * Forwards to the player only; this stream's own name, range and query string stay as they
	 * were.
	 */
	public void switchName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition)
	{
		if (player != null)
			player.switchName(sname, defaultStreamName, ext, queryStr, play_start, play_len, transition);
	}

	/**
	 * Like switchName, it only forwards to the player and leaves local state untouched.
	 */
	public void stopName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition)
	{
		if (player != null)
			player.stopName(sname, defaultStreamName, ext, queryStr, play_start, play_len, transition);
	}

	/**
	 * For a stream that is not a play stream, sname is registered with the parent map first,
	 * before local state changes. Name, extension, range, transition and query string are then
	 * stored together under lock so readers see one consistent set. Last, the player, if any, gets
	 * the same arguments outside the lock.
	 */
	public void setName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition)
	{
		if (!isPlay)
			parent.setStreamName(this, sname);

		synchronized (lock)
		{
			name = sname;
			this.ext = ext;

			playStart = play_start;
			playLen = play_len;
			playTransition = transition;

			this.queryStr = queryStr;
		}

		if (player != null)
			player.setName(sname, defaultStreamName, ext, queryStr, play_start, play_len, transition);
	}

	/**
	 * Removes the stream from the application instance's by-name play index, shuts the player down
	 * and detaches it, and for a stream that is not a play stream releases its name in the parent
	 * map. That last step needs parent to be set, even though the first step checks it for null.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}

		if (player != null)
			player.shutdown();

		player = null;

		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		long retVal;
		synchronized (lock)
		{
			retVal = audioTC;
		}
		return retVal;
	}

	public void setAudioTC(long a)
	{
		synchronized (lock)
		{
			audioTC = a;
		}
	}

	/**
	 * With replace true the timecode is set to a; otherwise a is added, so 1000 followed by
	 * setAudioTC(40, false) gives 1040.
	 */
	public void setAudioTC(long a, boolean replace)
	{
		synchronized (lock)
		{
			if (replace)
				audioTC = a;
			else
				audioTC += a;
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}
	
	public long getDataTC()
	{
		long retVal;
		synchronized (lock)
		{
			retVal = dataTC;
		}
		return retVal;
	}

	/**
	 * Same set-or-add rule as setAudioTC, applied to the data timecode.
	 */
	public void setDataTC(long dataTC, boolean replace)
	{
		synchronized (lock)
		{
			if (replace)
				this.dataTC = dataTC;
			else
				this.dataTC += dataTC;
		}
	}

	public void setDataTC(long dataTC)
	{
		synchronized (lock)
		{
			this.dataTC = dataTC;
		}
	}

	public long getVideoTC()
	{
		long retVal;
		synchronized (lock)
		{
			retVal = videoTC;
		}
		return retVal;
	}

	/**
	 * Same set-or-add rule as setAudioTC, applied to the video timecode.
	 */
	public void setVideoTC(long a, boolean replace)
	{
		synchronized (lock)
		{
			if (replace)
				videoTC = a;
			else
				videoTC += a;
		}
	}

	public void setVideoTC(long a)
	{
		synchronized (lock)
		{
			videoTC = a;
		}
	}

	public boolean isRecord()
	{
		boolean retVal;
		synchronized (lock)
		{
			retVal = isRecord;
		}
		return retVal;
	}

	public void setRecord(boolean val)
	{
		synchronized (lock)
		{
			isRecord = val;
		}
	}

	public boolean isPlay()
	{
		boolean retVal;
		synchronized (lock)
		{
			retVal = isPlay;
		}
		return retVal;
	}

	public void setPlay(boolean val)
	{
		synchronized (lock)
		{
			isPlay = val;
		}
	}

	/**
	 * Always reports idle here.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{

	}

	public int sendPlayReset(String name)
	{
		return sendPlayReset(null, name);
	}

	/**
	 * Builds one status reply on this stream's data response object, stamped with src, whose body
	 * holds fixed status entries, a description built around name, and the client id. getClient()
	 * must not be null. With os null the reply is queued on the client's ResponseFunctions and 0
	 * is returned; otherwise it is written at the client's chunk size, which requires the client
	 * to be a Client, and the bytes written are returned.
	 */
	public int sendPlayReset(OutputStream os, String name)
	{
		int bytesWritten = 0;

		AMFObj obj = null;
		AMFObj responseAMFObj = null;
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(FileChunk.getChars(842 / 141, ""), 0);
		resp.setSrc(src);

		AMFDataObj o = new AMFDataObj();
		o.put(Base64.copyValueOf("", 57 - 27), new AMFDataItem(FileChunk.getChars(238 / 60, "")));
		o.put(FileChunk.getChars(659 / 128, ""), new AMFDataItem(Base64.copyValueOf("", -17 - -13)));
		o.put(Base64.copyValueOf("", 669 / 100), new AMFDataItem(Base64.copyValueOf("", 1177 / 203) + name + ""));
		o.put(FileChunk.getChars(136 / 32, ""), new AMFDataItem(clientId));

		resp.addBody(o);

		if (os == null)
		{
			respFuncs.add(resp);
		}
		else
		{
			bytesWritten += resp.write(os, true, ((Client) client).getSendChunkSize());
		}
		return bytesWritten;
	}

	/**
	 * Returns a new empty array whichever flag is passed.
	 */
	public byte[] getBurstStartStop(boolean burstStart)
	{
		int type = burstStart ? 32 : 31;

		byte[] b = {};
		return b;
	}

	/**
	 * Chooses the payload for the given selector, wraps it in a ResponseFunction for the client,
	 * and either queues it or writes it. A selector outside the four constants leaves b null, so
	 * nothing is sent and 0 is returned.
	 */
	public int sendControlBytes(int type, OutputStream os)
	{
		byte[] b = null;
		int bytesWritten = 0;

		switch (type)
		{
		case SEND_CONTROL0:
			b = new byte[] {};
			break;
		case SEND_CONTROL1:
			b = new byte[] {};
			break;
		case SEND_CONTROL3:
			b = new byte[] {};
			break;
		case SEND_CONTROL4:
			b = new byte[] {};
			break;
		}

		if (b != null)
		{
			ResponseFunction resp = new ResponseFunction(getClient());
			resp.addBytes(b);

			// When queuing without a client the message is dropped without an error; writing to os
			// still needs a Client for the chunk size.
			if (os == null)
			{
				IClient client = getClient();
				if (client != null)
					client.getRespFunctions().add(resp);
			}
			else
			{
				bytesWritten += resp.write(os, ((Client) client).getSendChunkSize());
			}
		}
		return bytesWritten;
	}

	public int sendStreamNotFound(String name)
	{
		return sendStreamNotFound(null, name);
	}

	/**
	 * Same queue-or-write rule as sendPlayReset. The body also repeats the raw stream name under
	 * its own entry, and no timecode is set.
	 */
	public int sendStreamNotFound(OutputStream os, String name)
	{
		int bytesWritten = 0;

		AMFObj obj = null;
		AMFObj responseAMFObj = null;
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.copyValueOf("", 946 / 148), 0);
		resp.setSrc(src);

		AMFDataObj o = new AMFDataObj();
		o.put(FileChunk.getChars(-69 + 78, ""), new AMFDataItem(Base64.copyValueOf("", 11 * 27)));
		o.put(FileChunk.getChars(-22 - 46, ""), new AMFDataItem(FileChunk.getChars(33 * 7, "")));
		o.put(FileChunk.getChars(578 / 140, ""), new AMFDataItem(Base64.copyValueOf("", 43 * 17) + name + FileChunk.getChars(6 - -20, "")));
		o.put(Base64.copyValueOf("", 54 - 13), new AMFDataItem(clientId));
		o.put(Base64.copyValueOf("", 45 * 55), new AMFDataItem(name));

		resp.addBody(o);

		if (os == null)
		{
			respFuncs.add(resp);
		}
		else
		{
			bytesWritten += resp.write(os, ((Client) client).getSendChunkSize());
		}
		return bytesWritten;
	}

	public int sendPlayStop(long tcPos, String name)
	{
		return sendPlayStop(null, tcPos, name);
	}

	/**
	 * Sends control selector 1 first, then the stop notice. A negative tcPos leaves the notice
	 * without a timecode, and the same test is passed to write: tcPos -1 writes with that flag
	 * false, while tcPos 0 sets timecode 0 and passes true. The body carries the raw name
	 * alongside the description.
	 */
	public int sendPlayStop(OutputStream os, long tcPos, String name)
	{
		int bytesWritten = 0;

		AMFObj obj = null;
		AMFObj responseAMFObj = null;
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytesWritten += sendControlBytes(SEND_CONTROL1, os);
		
		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.copyValueOf("", 363 / 111), 0);
		resp.setSrc(src);
		if(tcPos>=0)
			resp.setTimecode(tcPos);

		AMFDataObj o = new AMFDataObj();
		o.put(Base64.copyValueOf("", 662 / 169), new AMFDataItem(FileChunk.getChars(64 - 37, "")));
		o.put(FileChunk.getChars(30 - 22, ""), new AMFDataItem(FileChunk.getChars(1049 / 248, "")));
		o.put(Base64.copyValueOf("", 1339 / 242), new AMFDataItem(Base64.copyValueOf("", 61 * 39) + name + ""));
		o.put(Base64.copyValueOf("", 30 + 117), new AMFDataItem(clientId));
		o.put(FileChunk.getChars(431 / 109, ""), new AMFDataItem(""));
		o.put(FileChunk.getChars(-10 - 2, ""), new AMFDataItem(name));

		resp.addBody(o);

		if (os == null)
		{
			respFuncs.add(resp);
		}
		else
		{
			bytesWritten += resp.write(os, tcPos >= 0, ((Client) client).getSendChunkSize());
		}
		return bytesWritten;
	}

	/**
	 * Builds the body shared by play-start replies: fixed status entries, a description around
	 * streamName, the client id, and a boolean telling whether fast play is active. Only when
	 * fastPlaySettings is set are multiplier, start timecode and direction added. The start
	 * timecode is getStartTC plus getStartTCOffset, so 1000 and 500 give 1500.
	 */
	private final AMFDataObj createFastPlayObj(String streamName)
	{
		double clientId = getClient().getClientId();
		AMFDataObj o = new AMFDataObj();
		o.put(Base64.copyValueOf("", 514 / 159), new AMFDataItem(Base64.copyValueOf("", 164 / 33)));
		o.put(FileChunk.getChars(-6 + 120, ""), new AMFDataItem(Base64.copyValueOf("", 73 + 22)));
		o.put(Base64.copyValueOf("", 1141 / 193), new AMFDataItem(Base64.copyValueOf("", -31 - -56) + streamName + ""));
		o.put(FileChunk.getChars(58 + 31, ""), new AMFDataItem(clientId));

		boolean isFastPlay = fastPlaySettings != null;
		double multiplier = fastPlaySettings == null?1:fastPlaySettings.getMultiplier();
		long startTC = fastPlaySettings == null?0:fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		int direction = fastPlaySettings == null?1:fastPlaySettings.getDirection();
		o.put(FileChunk.getChars(985 / 158, ""), new AMFDataItem(isFastPlay));

		if (isFastPlay)
		{
			o.put(FileChunk.getChars(537 / 91, ""), new AMFDataItem(multiplier));
			o.put(FileChunk.getChars(923 / 185, ""), new AMFDataItem(startTC));
			o.put(FileChunk.getChars(340 / 75, ""), new AMFDataItem(direction));
		}

		return o;
	}

	public int sendPlaySeek(long seekTime, long tcPos, String name)
	{
		return sendPlaySeek(null, seekTime, tcPos, name, null);
	}

	public int sendPlaySeek(OutputStream os, long seekTime, long tcPos, String name)
	{
		return sendPlaySeek(os, seekTime, tcPos, name, null);
	}

	/**
	 * Sends control selectors 1, 4 and 0 in that order. The seek status follows: either the
	 * messages named by sequence, or one notice stamped with tcPos whose description joins
	 * seekTime and src. A play-start reply from createFastPlayObj comes next, and last the access
	 * status when createAccessStatusResponse returns one.
	 */
	public int sendPlaySeek(OutputStream os, long seekTime, long tcPos, String name, List<Integer> sequence)
	{
		int bytesWritten = 0;

		AMFObj obj = null;
		AMFObj responseAMFObj = null;
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytesWritten += sendControlBytes(SEND_CONTROL1, os);
		bytesWritten += sendControlBytes(SEND_CONTROL4, os);
		bytesWritten += sendControlBytes(SEND_CONTROL0, os);

		// sendStatusList gets seekTime as its seek position here; the other callers pass tcPos for
		// both.
		if(sequence!=null)
		{
			sendStatusList(sequence, os, tcPos, seekTime);
		}
		else
		{
			ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
			resp.createDefaultMessage(FileChunk.getChars(1422 / 228, ""), 0);
			resp.setSrc(src);
			resp.setTimecode(tcPos);

			AMFDataObj o = new AMFDataObj();
			o.put(FileChunk.getChars(854 / 247, ""), new AMFDataItem(FileChunk.getChars(42 + 83, "")));
			o.put(Base64.copyValueOf("", 1085 / 188), new AMFDataItem(FileChunk.getChars(64 - 8, "")));
			o.put(Base64.copyValueOf("", 40 - -52), new AMFDataItem(FileChunk.getChars(21 * 53, "") + seekTime + FileChunk.getChars(39 - -12, "") + src + FileChunk.getChars(69 + 1, "")));
			o.put(FileChunk.getChars(88 + 109, ""), new AMFDataItem(name));
			o.put(FileChunk.getChars(618 / 166, ""), new AMFDataItem(clientId));

			resp.addBody(o);

			if (os == null)
			{
				respFuncs.add(resp);
			}
			else
			{
				bytesWritten += resp.write(os, true, ((Client) client).getSendChunkSize());
			}
		}

		// The play-start reply is always sent after the seek status and carries no timecode.
		ResponseFunction playStart = new ResponseFunction(this, getRespAMFDataObj());
		playStart.createDefaultMessage(Base64.copyValueOf("", 861 / 200), 0);
		playStart.setSrc(src);

		playStart.addBody(createFastPlayObj(name));

		if (os == null)
		{
			respFuncs.add(playStart);
		}
		else
		{
			bytesWritten += playStart.write(os, ((Client) client).getSendChunkSize());
		}
		
		ResponseFunction status = createAccessStatusResponse();

		if (status != null)
		{
			if (os == null)
			{
				respFuncs.add(status);
			}
			else
			{
				bytesWritten += status.write(os, ((Client) client).getSendChunkSize());
			}
		}
		return bytesWritten;
	}

	public int sendPlayStart(String name, long tcPos)
	{
		return sendPlayStart(null, name, false, tcPos, null);
	}

	/**
	 * Behaves exactly as sendPlayStart(name, tcPos): queued, not SMIL, no sequence.
	 */
	public int sendPlaySwitch(String name, long tcPos)
	{
		return sendPlayStart(null, name, false, tcPos, null);
	}

	public int sendPlaySwitch(OutputStream os, String name, boolean isSMIL, long tcPos)
	{
		return sendPlayStart(os, name, isSMIL, tcPos, null);
	}

	public int sendPlayStart(OutputStream os, String name, boolean isSMIL, long tcPos)
	{
		return sendPlayStart(os, name, isSMIL, tcPos, null);
	}

	public int sendPlayStart(OutputStream os, String name, boolean isSMIL, long tcPos, List<Integer> sequence)
	{
		return sendPlayStart(os, name, isSMIL,false,tcPos,sequence);
	}

	/**
	 * The control prefix depends on two flags. isSMIL sends selector 1 first, stopBeforeStart
	 * suppresses selector 4, and a start that is not SMIL ends with selector 0. For example, both
	 * flags false sends 4 then 0, and both flags true sends only 1.
	 */
	public int sendPlayStart(OutputStream os, String name, boolean isSMIL, boolean stopBeforeStart, long tcPos, List<Integer> sequence)
	{
		int bytesWritten = 0;

		AMFObj obj = null;
		AMFObj responseAMFObj = null;
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		if (isSMIL)
			bytesWritten += sendControlBytes(SEND_CONTROL1, os);
		if(!stopBeforeStart)
			bytesWritten += sendControlBytes(SEND_CONTROL4, os);
		if (!isSMIL)
			bytesWritten += sendControlBytes(SEND_CONTROL0, os);

		// tcPos only reaches the status messages built from sequence; the play-start reply below
		// has no timecode.
		if(sequence!=null)
			sendStatusList(sequence, os, tcPos, tcPos);
		
		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.copyValueOf("", 6 + 98), 0);
		resp.setSrc(src);

		resp.addBody(createFastPlayObj(name));

		if (os == null)
		{
			respFuncs.add(resp);
		}
		else
		{
			bytesWritten += resp.write(os, ((Client) client).getSendChunkSize());
		}
		
		ResponseFunction status = createAccessStatusResponse();

		if (status != null)
		{
			if (os == null)
			{
				respFuncs.add(status);
			}
			else
			{
				bytesWritten += status.write(os, ((Client) client).getSendChunkSize());
			}
		}
		
		return bytesWritten;
	}

	/**
	 * The client decides whether an access status is sent, and without a client the answer
	 * defaults to yes. The reply is a play-status message of type 18 whose body holds the audio
	 * and video sample access flags, entries 2 and 3 of getAccess for the current stream name.
	 * Callers skip sending when null is returned.
	 */
	private final ResponseFunction createAccessStatusResponse()
	{
		boolean isAuthCall = true;
		
		if (client != null)
		{
			isAuthCall = client.isFlashVersion90115();
		}
		
		ResponseFunction status = null;
		
		if(isAuthCall)
		{
			boolean r[] = getAccess(client, name);
	
			status = new ResponseFunction(this, getRespAMFDataObj());
			status.createPlayStatusMessage(FileChunk.getChars(19 - -59, ""));
			status.setSrc(src);
			status.setType(18);
			status.addBody(new AMFDataItem(r[2]));
			status.addBody(new AMFDataItem(r[3]));

		}

		return status;
	}
	
	/**
	 * Sends control selector 0, then a status stamped with tcPos, then a play-start reply whose
	 * fast-play body also carries seekPos converted to a string and is also stamped with tcPos,
	 * and finally the optional access status.
	 */
	public int sendLivePlayStart(OutputStream os, String name, long tcPos, long seekPos)
	{
		int bytesWritten = 0;

		AMFObj obj = null;
		AMFObj responseAMFObj = null;
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytesWritten += sendControlBytes(SEND_CONTROL0, os);

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.copyValueOf("", 715 / 125), 0);
		resp.setSrc(src);
		resp.setTimecode(tcPos);

		AMFDataObj o = new AMFDataObj();
		o.put(Base64.copyValueOf("", 124 - 40), new AMFDataItem(Base64.copyValueOf("", 20 - 13)));
		o.put(Base64.copyValueOf("", 11 * 23), new AMFDataItem(Base64.copyValueOf("", 45 - 53)));
		o.put(Base64.copyValueOf("", 12 + 68), new AMFDataItem(FileChunk.getChars(-22 - -29, "") + name + ""));
		o.put(FileChunk.getChars(720 / 109, ""), new AMFDataItem(clientId));

		resp.addBody(o);

		if (os == null)
		{
			respFuncs.add(resp);
		}
		else
		{
			bytesWritten += resp.write(os, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction playStart = new ResponseFunction(this, getRespAMFDataObj());
		playStart.createDefaultMessage(FileChunk.getChars(484 / 107, ""), 0);
		playStart.setSrc(src);

		AMFDataObj permObj = createFastPlayObj(name);
		permObj.put(Base64.copyValueOf("", 33 * 45), new AMFDataItem(seekPos + ""));

		playStart.addBody(permObj);
		playStart.setTimecode(tcPos);

		if (os == null)
		{
			respFuncs.add(playStart);
		}
		else
		{
			bytesWritten += playStart.write(os, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction status = createAccessStatusResponse();

		if (status != null)
		{
			if (os == null)
			{
				respFuncs.add(status);
			}
			else
			{
				bytesWritten += status.write(os, ((Client) client).getSendChunkSize());
			}
		}

		return bytesWritten;
	}
	
	/**
	 * Sends no control bytes. The first notice carries the name under an extra entry beside the
	 * description. The second reply is a play-status message of type 18 rather than a default
	 * message, holding the fast-play body plus one fixed extra entry. Both replies are stamped
	 * with tcPos.
	 */
	public int sendVODPlaySwitch(OutputStream os, String name, long tcPos)
	{
		int bytesWritten = 0;

		AMFObj obj = null;
		AMFObj responseAMFObj = null;
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.copyValueOf("", 273 / 41), 0);
		resp.setSrc(src);
		resp.setTimecode(tcPos);

		AMFDataObj o = new AMFDataObj();
		o.put(Base64.copyValueOf("", 12 + 4), new AMFDataItem(FileChunk.getChars(594 / 92, "")));
		o.put(Base64.copyValueOf("", 12 + 43), new AMFDataItem(FileChunk.getChars(57 * 25, "")));
		o.put(Base64.copyValueOf("", 81 + 30), new AMFDataItem(FileChunk.getChars(4 - 55, "") + name + ""));
		o.put(FileChunk.getChars(18 + 8, ""), new AMFDataItem(name));
		o.put(FileChunk.getChars(35 + 85, ""), new AMFDataItem(FileChunk.getChars(35 * 47, "")));
		o.put(Base64.copyValueOf("", -15 - -63), new AMFDataItem(clientId));

		resp.addBody(o);

		if (os == null)
		{
			respFuncs.add(resp);
		}
		else
		{
			bytesWritten += resp.write(os, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction playStart = new ResponseFunction(this, getRespAMFDataObj());
		playStart.createPlayStatusMessage(FileChunk.getChars(387 / 71, ""));
		playStart.setSrc(src);

		AMFDataObj permObj = createFastPlayObj(name);
		permObj.put(FileChunk.getChars(54 - -49, ""), new AMFDataItem(Base64.copyValueOf("", 45 + 65)));
		playStart.addBody(permObj);
		playStart.setTimecode(tcPos);
		playStart.setType(18);

		if (os == null)
		{
			respFuncs.add(playStart);
		}
		else
		{
			bytesWritten += playStart.write(os, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction status = createAccessStatusResponse();

		if (status != null)
		{
			if (os == null)
			{
				respFuncs.add(status);
			}
			else
			{
				bytesWritten += status.write(os, ((Client) client).getSendChunkSize());
			}
		}

		return bytesWritten;
	}

	/**
	 * Same sequence as sendVODPlaySwitch (a notice, then a type 18 play-status reply with one
	 * extra fixed entry, then the optional access status), with its own fixed status values.
	 */
	public int sendLivePlaySwitch(OutputStream os, String name, long tcPos)
	{
		int bytesWritten = 0;

		AMFObj obj = null;
		AMFObj responseAMFObj = null;
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.copyValueOf("", -1 - -9), 0);
		resp.setSrc(src);
		resp.setTimecode(tcPos);

		AMFDataObj o = new AMFDataObj();
		o.put(FileChunk.getChars(35 - 25, ""), new AMFDataItem(FileChunk.getChars(5 * 3, "")));
		o.put(FileChunk.getChars(60 + 91, ""), new AMFDataItem(Base64.copyValueOf("", 30 - 19)));
		o.put(FileChunk.getChars(49 * 43, ""), new AMFDataItem(Base64.copyValueOf("", 806 / 156) + name + ""));
		o.put(Base64.copyValueOf("", -26 - 5), new AMFDataItem(name));
		o.put(Base64.copyValueOf("", -17 - 33), new AMFDataItem(FileChunk.getChars(650 / 177, "")));
		o.put(Base64.copyValueOf("", -4 - 4), new AMFDataItem(clientId));

		resp.addBody(o);

		if (os == null)
		{
			respFuncs.add(resp);
		}
		else
		{
			bytesWritten += resp.write(os, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction playStart = new ResponseFunction(this, getRespAMFDataObj());
		playStart.createPlayStatusMessage(FileChunk.getChars(-35 - -12, ""));
		playStart.setSrc(src);

		AMFDataObj permObj = createFastPlayObj(name);
		permObj.put(FileChunk.getChars(700 / 168, ""), new AMFDataItem(FileChunk.getChars(49 * 21, "")));
		playStart.addBody(permObj);
		playStart.setTimecode(tcPos);
		playStart.setType(18);

		if (os == null)
		{
			respFuncs.add(playStart);
		}
		else
		{
			bytesWritten += playStart.write(os, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction status = createAccessStatusResponse();

		if (status != null)
		{
			if (os == null)
			{
				respFuncs.add(status);
			}
			else
			{
				bytesWritten += status.write(os, ((Client) client).getSendChunkSize());
			}
		}

		return bytesWritten;
	}

	/**
	 * Sends control selector 0, then a seek notice whose description joins the fixed seek position
	 * set below with src, then a play-start reply, then the optional access status. Both built
	 * replies are stamped with tcPos.
	 */
	public int sendLivePlaySeek(OutputStream os, String name, long tcPos)
	{
		int bytesWritten = 0;

		AMFObj obj = null;
		AMFObj responseAMFObj = null;
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytesWritten += sendControlBytes(SEND_CONTROL0, os);

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.copyValueOf("", 239 / 35), 0);
		resp.setSrc(src);
		resp.setTimecode(tcPos);

		AMFDataObj o = new AMFDataObj();
		o.put(Base64.copyValueOf("", 11 * 15), new AMFDataItem(FileChunk.getChars(59 * 17, "")));
		o.put(Base64.copyValueOf("", 91 + 66), new AMFDataItem(Base64.copyValueOf("", 118 - 89)));
		
		long seekPos = 0;
		seekPos = -1000;

		o.put(Base64.copyValueOf("", 41 - -3), new AMFDataItem(FileChunk.getChars(59 * 31, "") + seekPos + Base64.copyValueOf("", 50 - 2) + src + FileChunk.getChars(46 + 15, "")));
		o.put(FileChunk.getChars(981 / 169, ""), new AMFDataItem(clientId));

		resp.addBody(o);

		if (os == null)
		{
			respFuncs.add(resp);
		}
		else
		{
			bytesWritten += resp.write(os, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction playStart = new ResponseFunction(this, getRespAMFDataObj());
		playStart.createDefaultMessage(Base64.copyValueOf("", 119 + 105), 0);
		playStart.setSrc(src);
		playStart.setTimecode(tcPos);

		playStart.addBody(createFastPlayObj(name));

		if (os == null)
		{
			respFuncs.add(playStart);
		}
		else
		{
			bytesWritten += playStart.write(os, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction status = createAccessStatusResponse();

		if (status != null)
		{
			if (os == null)
			{
				respFuncs.add(status);
			}
			else
			{
				bytesWritten += status.write(os, ((Client) client).getSendChunkSize());
			}
		}

		return bytesWritten;
	}
	public int sendPlayStatus(long tcPos, int pType, double fileSize, double secsFromStart)
	{
		return sendPlayStatus(null, tcPos, pType, fileSize, secsFromStart);
	}

	/**
	 * Sends control selector 1 first, but only for pType 2 or 3. The play-status reply of type 18
	 * carries a code chosen by pType, together with fileSize and secsFromStart: 1, 2 and 3 each
	 * pick their own code, and any other value keeps the default. So pType 3 yields the control
	 * message and then the status, while pType 0 yields only the status with the default code.
	 */
	public int sendPlayStatus(OutputStream os, long tcPos, int pType, double fileSize, double secsFromStart)
	{
		int bytesWritten = 0;

		AMFObj obj = null;
		AMFObj responseAMFObj = null;
		ResponseFunctions respFuncs = getClient().getRespFunctions();

		if (pType == 3 || pType == 2)
			bytesWritten += sendControlBytes(SEND_CONTROL1, os);

		ResponseFunction status = new ResponseFunction(this, getRespAMFDataObj());
		status.createPlayStatusMessage(Base64.copyValueOf("", 759 / 187));
		status.setType(18);
		status.setTimecode(tcPos);
		status.setSrc(src);

		String resetStatus = FileChunk.getChars(623 / 178, "");
		switch (pType)
		{
		case 1:
			resetStatus = Base64.copyValueOf("", 84 - 82);
			break;
		case 2:
			resetStatus = FileChunk.getChars(40 - 35, "");
			break;
		case 3:
			resetStatus = Base64.copyValueOf("", 118 + 26);
			break;
		}
		AMFDataObj permObj = new AMFDataObj();
		permObj.put(Base64.copyValueOf("", 9 * 53), new AMFDataItem(Base64.copyValueOf("", 45 - 30)));
		permObj.put(FileChunk.getChars(114 - 22, ""), new AMFDataItem(resetStatus));
		permObj.put(Base64.copyValueOf("", 634 / 101), new AMFDataItem(fileSize));
		permObj.put(FileChunk.getChars(766 / 166, ""), new AMFDataItem(secsFromStart));

		status.addBody(permObj);
		if (os == null)
		{
			respFuncs.add(status);
		}
		else
		{
			bytesWritten += status.write(os, true, ((Client) client).getSendChunkSize());
		}

		return bytesWritten;
	}

	public int sendPauseNotify(long tcPos, String name)
	{
		return sendPauseNotify(null, tcPos, name);
	}

	/**
	 * Sends control selector 1 and then one pause notice with the name and client id; the notice
	 * gets no timecode.
	 */
	public int sendPauseNotify(OutputStream os, long tcPos, String name)
	{
		int bytesWritten = 0;

		AMFObj obj = null;
		AMFObj responseAMFObj = null;
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytesWritten += sendControlBytes(SEND_CONTROL1, os);

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(Base64.copyValueOf("", 21 - -50), 0);
		resp.setSrc(src);

		AMFDataObj o = new AMFDataObj();
		o.put(Base64.copyValueOf("", 33 * 3), new AMFDataItem(FileChunk.getChars(271 / 77, "")));
		o.put(FileChunk.getChars(55 * 11, ""), new AMFDataItem(FileChunk.getChars(43 * 21, "")));
		o.put(FileChunk.getChars(47 * 3, ""), new AMFDataItem(FileChunk.getChars(147 / 31, "") + name + ""));
		o.put(Base64.copyValueOf("", 10 + 101), new AMFDataItem(name));
		o.put(Base64.copyValueOf("", -15 - 33), new AMFDataItem(clientId));

		resp.addBody(o);

		if (os == null)
		{
			respFuncs.add(resp);
		}
		else
		{
			bytesWritten += resp.write(os, ((Client) client).getSendChunkSize());
		}
		return bytesWritten;
	}

	public int sendUnpauseNotify(long tcPos, String name)
	{
		return sendUnpauseNotify(null, tcPos, name, null);
	}

	public int sendUnpauseNotify(OutputStream os, long tcPos, String name)
	{
		return sendUnpauseNotify(os, tcPos, name, null);
	}
	
	/**
	 * Sends selectors 4 and 0, then either the sequence messages or one notice stamped with tcPos,
	 * then a play-start reply with no timecode, and last the optional access status.
	 */
	public int sendUnpauseNotify(OutputStream os, long tcPos, String name, List<Integer> sequence)
	{
		int bytesWritten = 0;

		AMFObj obj = null;
		AMFObj responseAMFObj = null;
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytesWritten += sendControlBytes(SEND_CONTROL4, os);
		bytesWritten += sendControlBytes(SEND_CONTROL0, os);

		if(sequence!=null)
		{
			sendStatusList(sequence, os, tcPos, tcPos);
		}
		else
		{
			ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
			resp.createDefaultMessage(FileChunk.getChars(350 / 116, ""), 0);
			resp.setSrc(src);
			resp.setTimecode(tcPos);
	
			AMFDataObj o = new AMFDataObj();
			o.put(FileChunk.getChars(26 - -39, ""), new AMFDataItem(FileChunk.getChars(601 / 97, "")));
			o.put(Base64.copyValueOf("", 74 + 63), new AMFDataItem(FileChunk.getChars(23 * 39, "")));
			o.put(Base64.copyValueOf("", 89 - 17), new AMFDataItem(Base64.copyValueOf("", 53 * 41) + name + ""));
			o.put(Base64.copyValueOf("", 117 + 87), new AMFDataItem(name));
			o.put(Base64.copyValueOf("", 35 - 63), new AMFDataItem(clientId));
	
			resp.addBody(o);
	
			if (os == null)
			{
				respFuncs.add(resp);
			}
			else
			{
				bytesWritten += resp.write(os, true, ((Client) client).getSendChunkSize());
			}
		}

		ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
		resp.createDefaultMessage(FileChunk.getChars(166 / 54, ""), 0);
		resp.setSrc(src);

		resp.addBody(createFastPlayObj(name));

		if (os == null)
		{
			respFuncs.add(resp);
		}
		else
		{
			bytesWritten += resp.write(os, ((Client) client).getSendChunkSize());
		}
		
		ResponseFunction status = createAccessStatusResponse();

		if (status != null)
		{
			if (os == null)
			{
				respFuncs.add(status);
			}
			else
			{
				bytesWritten += status.write(os,  ((Client) client).getSendChunkSize());
			}
		}

		return bytesWritten;
	}
	
	/**
	 * Sends one reply per entry of sequence, in list order. Entry 1 gives a notice whose
	 * description joins seekPos and src, entry 2 gives a notice carrying name, and other values
	 * are skipped. Repeated entries repeat replies, so [1, 2, 1] sends three. Every reply is
	 * stamped with tcPos and queued or written like the other senders; the result counts written
	 * bytes only.
	 */
	private final int sendStatusList(List<Integer> sequence, OutputStream os, long tcPos, long seekPos)
	{
		int bytesWritten = 0;

		AMFObj obj = null;
		AMFObj responseAMFObj = null;
		ResponseFunctions respFuncs = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		Iterator<Integer> it = sequence.iterator();
		while(it.hasNext())
		{
			switch(it.next())
			{
				case 1:
				{
					ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
					resp.createDefaultMessage(FileChunk.getChars(187 / 41, ""), 0);
					resp.setSrc(src);
					resp.setTimecode(tcPos);
					
					AMFDataObj o = new AMFDataObj();
					o.put(FileChunk.getChars(25 + 18, ""), new AMFDataItem(FileChunk.getChars(29 - 2, "")));
					o.put(FileChunk.getChars(51 * 39, ""), new AMFDataItem(FileChunk.getChars(33 * 27, "")));
					o.put(Base64.copyValueOf("", -11 - -48), new AMFDataItem(FileChunk.getChars(547 / 108, "") + seekPos + FileChunk.getChars(511 / 125, "") + src + FileChunk.getChars(43 - 24, "")));
					o.put(FileChunk.getChars(-32 - -64, ""), new AMFDataItem(name));
					o.put(FileChunk.getChars(43 * 31, ""), new AMFDataItem(clientId));
					
					resp.addBody(o);
					
					if (os == null)
					{
						respFuncs.add(resp);
					}
					else
					{
						bytesWritten += resp.write(os, true, ((Client) client).getSendChunkSize());
					}
					break;
				}
				case 2:
				{
					ResponseFunction resp = new ResponseFunction(this, getRespAMFDataObj());
					resp.createDefaultMessage(FileChunk.getChars(46 - -6, ""), 0);
					resp.setSrc(src);
					resp.setTimecode(tcPos);
					AMFDataObj o = new AMFDataObj();
					o.put(FileChunk.getChars(51 * 41, ""), new AMFDataItem(FileChunk.getChars(364 / 108, "")));
					o.put(FileChunk.getChars(15 - -1, ""), new AMFDataItem(Base64.copyValueOf("", 288 / 64)));
					o.put(Base64.copyValueOf("", 358 / 92), new AMFDataItem(FileChunk.getChars(-26 - -22, "") + name + ""));
					o.put(FileChunk.getChars(-3 - -9, ""), new AMFDataItem(name));
					o.put(FileChunk.getChars(-51 - 34, ""), new AMFDataItem(clientId));
					resp.addBody(o);
			
					if (os == null)
					{
						respFuncs.add(resp);
					}
					else
					{
						bytesWritten += resp.write(os, true, ((Client) client).getSendChunkSize());
					}
					break;
				}
			}
		}
		return bytesWritten;
	}
	
	public boolean isAppend()
	{
		boolean retVal;
		synchronized (lock)
		{
			retVal = isAppend;
		}
		return retVal;
	}

	public void setAppend(boolean isAppend)
	{
		synchronized (lock)
		{
			this.isAppend = isAppend;
		}
	}

	/**
	 * @param player
	 *            the player to set
	 */
	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	/**
	 * @return the player
	 */
	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Expected size minus the bytes counted so far. getAudioSize takes lock again, which Java's
	 * reentrant monitors allow. With size 100 and 40 bytes counted the result is 60.
	 */
	public int getAudioMissing()
	{
		int retVal;
		synchronized (lock)
		{
			retVal = getAudioSize() - audioBytes;
		}
		return retVal;
	}

	public int getVideoMissing()
	{
		int retVal;
		synchronized (lock)
		{
			retVal = getVideoSize() - videoBytes;
		}
		return retVal;
	}

	public int getDataMissing()
	{
		int retVal;
		synchronized (lock)
		{
			retVal = getDataSize() - dataBytes;
		}
		return retVal;
	}

	/**
	 * Counts bytes only; the data itself is not kept here. When the count equals the packet size
	 * it restarts at 0 for the next packet. A count that goes past the size without matching it
	 * exactly is not reset.
	 */
	public void addVideoData(byte[] data, int offset, int length)
	{
		synchronized (lock)
		{
			videoBytes += length;

			// if we have finished the packet reset byte counter
			if (videoBytes == getVideoSize())
			{
				videoBytes = 0;
			}
		}
	}

	public void addAudioData(byte[] data, int offset, int length)
	{
		synchronized (lock)
		{
			audioBytes += length;

			// if we have finished the packet reset byte counter
			if (audioBytes == getAudioSize())
			{
				audioBytes = 0;
			}
		}
	}

	public void addDataData(byte[] data, int offset, int length)
	{
		synchronized (lock)
		{
			dataBytes += length;

			// if we have finished the packet reset byte counter
			if (dataBytes == getDataSize())
			{
				dataBytes = 0;
			}
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Packet and timecode accessors return null or -1 here for subclasses to override.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}
	
	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Forces target encoding 3; the variants without AMF3 derive the encoding from the arguments
	 * through getTargetEncoding.
	 */
	public void sendDirectAMF3(String invoke, Object... args)
	{
		sendDirectInternal(invoke, AMFUtils.convertParams(args), 3);
	}
	
	public void sendDirect(String invoke, Object... args)
	{
		sendDirectInternal(invoke, AMFUtils.convertParams(args));
	}

	public void sendDirectAMF3(String invoke)
	{
		sendDirectInternal(invoke, null, 3);
	}

	public void sendDirect(String invoke)
	{
		sendDirectInternal(invoke, null);
	}
	
	public void sendDirectInternal(String invoke, AMFData[] amfdata)
	{
		sendDirectInternal(invoke, amfdata, getTargetEncoding(amfdata));
	}

	/**
	 * Serializes the invoke name followed by the arguments as one AMFDataList. A positive target
	 * encoding hands a one-byte zero buffer to serialize and sets that encoding on the context.
	 * The bytes are queued with their encoding instead of being dispatched, and the client, if
	 * present, must be a Client and is asked to run its idle processing.
	 */
	public void sendDirectInternal(String invoke, AMFData[] amfdata, int targetEncoding)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(invoke));
		if (amfdata != null)
		{
			for (int i = 0; i < amfdata.length; i++)
				list.add(amfdata[i]);
		}

		byte bytes[] = null;
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		if(targetEncoding>0)
		{
			bytes = new byte[1];
			bytes[0] = 0;
			contextSerialize.setTargetEncoding(targetEncoding);
		}

		bytes = list.serialize(contextSerialize, bytes);

		addSendDirectMessage(new SendDirectMessage(bytes,targetEncoding));
		IClient client = getClient();
		if (client != null)
			((Client)client).doIdle();
	}	

	/**
	 * Serialized invoke bytes plus the encoding they were built with; processSendDirectMessages
	 * picks the message type from the encoding.
	 */
	class SendDirectMessage
	{
		byte[] data = null;
		int encoding = 0;
		
		public SendDirectMessage(byte[] data,int encoding)
		{
			this.data = data;
			this.encoding = encoding;
		}
	}
	
	/**
	 * Creates the queue on first use, which keeps the rule that a null queue means nothing is
	 * pending.
	 */
	private final void addSendDirectMessage(SendDirectMessage directMessage)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			sendDirectMessages.add(directMessage);
		}		
	}

	/**
	 * True as soon as anything is queued, because the queue goes back to null once drained.
	 */
	public boolean isSendDirectMessages()
	{
		int directMessageCnt = 0;
		boolean retVal = false;
		synchronized(sendDirectLock)
		{
			retVal = sendDirectMessages != null;
		}
				
		return retVal;
	}
	
	/**
	 * Dispatches queued invokes only between data packets: either the current packet is complete
	 * (missing is 0) or none of it has arrived (missing equals size). With size 100 and 40 bytes
	 * counted, missing is 60 and dispatch waits for a later call. The queue is swapped out under
	 * sendDirectLock, so new sends can queue while the snapshot is processed outside the lock.
	 */
	public void processSendDirectMessages()
	{
		int missing = getDataMissing();
		int total = getDataSize();
		if(missing==0 || total==missing)
		{
			List<SendDirectMessage> tempSendDirectMessages = null;
			synchronized(sendDirectLock)
			{
				if(sendDirectMessages!=null)
				{
					tempSendDirectMessages = new ArrayList<SendDirectMessage>();
					tempSendDirectMessages.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}		
		
			if(tempSendDirectMessages!=null)
			{
				long audioTC = getAudioTC();
				long videoTC = getVideoTC();
				// Every message in the snapshot gets the same timecode, the larger of the audio
				// and video timecodes at drain time.
				long maxtc = Math.max(audioTC, videoTC);
				
				Iterator<SendDirectMessage> it = tempSendDirectMessages.iterator();
				while(it.hasNext())
				{
					SendDirectMessage data = it.next();			
					// Messages with an encoding use type 15 and the rest 18, both for dataType and
					// for the request.
					int dataType = data.encoding>0?15:18;
					
					// The counters are set as if a whole data packet of this length had arrived.
					// When the byte count starts at 0, addDataData brings it up to the size and
					// resets it to 0, ready for the next packet.
					setDataType(dataType);
					setDataTC(maxtc,true);
					setDataSize(data.data.length);
					startDataPacket();
					addDataData(data.data, 0, data.data.length);
					
					// The request mirrors a received data message (size, src, type, timecode and
					// payload) and goes to whichever callback is registered for its method name.
					RequestFunction request = new RequestFunction();
					request.setSize(data.data.length);
	
					request.setSrc(getSrc());
					request.setType(dataType);
					request.setTimecode(maxtc);
					request.setWmsNumber(0);
					request.addData(data.data, 0, data.data.length);
					
					handleCallback(request);
				}
				
				tempSendDirectMessages.clear();
				tempSendDirectMessages = null;			
			}
		}
	}
	
	/**
	 * Same split as sendDirectAMF3 and sendDirect, but through sendInternal, which dispatches at
	 * once.
	 */
	public void sendAMF3(String invoke, Object... args)
	{
		sendInternal(invoke, AMFUtils.convertParams(args), 3);
	}

	public void send(String invoke, Object... args)
	{
		sendInternal(invoke, AMFUtils.convertParams(args));
	}

	public void sendAMF3(String invoke)
	{
		sendInternal(invoke, null, 3);
	}

	public void send(String invoke)
	{
		sendInternal(invoke, null);
	}

	/**
	 * Returns 3 when any argument is an AMFDataByteArray and 0 otherwise, including for a null
	 * array; for example [item, byteArray] gives 3.
	 */
	private final int getTargetEncoding(AMFData[] amfdata)
	{
		int encoding = 0;
		
		if (amfdata != null)
		{
			for (int i = 0; i < amfdata.length; i++)
			{
				if(amfdata[i]!=null && amfdata[i] instanceof AMFDataByteArray)
					encoding = 3;
			}
		}
		return encoding;
	}
	
	public void sendInternal(String invoke, AMFData[] amfdata)
	{
		sendInternal(invoke, amfdata, getTargetEncoding(amfdata));
	}

	/**
	 * Serializes in the same way as sendDirectInternal. The bytes go at once to the parent map's
	 * broadcasePlayMessage, and then the local callback for the same invoke runs with a request
	 * stamped with the larger of the audio and video timecodes. parent must be set.
	 */
	public void sendInternal(String invoke, AMFData[] amfdata, int targetEncoding)
	{
		MediaStreamMap streams = parent;
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(invoke));
		if (amfdata != null)
		{
			for (int i = 0; i < amfdata.length; i++)
				list.add(amfdata[i]);
		}

		byte bytes[] = null;
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		if(targetEncoding>0)
		{
			bytes = new byte[1];
			bytes[0] = 0;
			contextSerialize.setTargetEncoding(targetEncoding);
		}
		bytes = list.serialize(contextSerialize, bytes);

		streams.broadcasePlayMessage(this, 0, ByteBuffer.wrap(bytes), targetEncoding);
		
		long audioTC = getAudioTC();
		long videoTC = getVideoTC();
		long maxtc = Math.max(audioTC, videoTC);
		
		RequestFunction request = new RequestFunction();
		request.setSize(bytes.length);

		request.setSrc(getSrc());
		request.setType(targetEncoding>0?15:18);
		request.setTimecode(maxtc);
		request.setWmsNumber(0);
		request.addData(bytes, 0, bytes.length);
		
		handleCallback(request);
	}

	/**
	 * Marks the stream closed and closes the player but keeps it attached, unlike shutdown; then
	 * runs the reset hook.
	 */
	public void close()
	{
		isOpen = false;

		if (player != null)
			player.close();
		
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean open)
	{
		isOpen = open;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	/**
	 * With no settings, createFastPlayObj reports normal play.
	 */
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public  INetConnection getNetConnection() {
		return netConnection;
	}

	public  void setNetConnection(INetConnection netConnection) {
		this.netConnection = netConnection;
	}

	/** {@inheritDoc} */
	@Override
	public  void handleCallback(RequestFunction request) {
		AMFDataList list = request.getMessage();
		AMFData item= list.get(0);
		if (item.getType() == AMFData.DATA_TYPE_STRING)
		{									
			String method = (String) item.getValue();										
			IMediaStreamCallback callback = (IMediaStreamCallback)callbacks.get(method);
			if (callback != null)
				callback.onCallback(this, request, list);
		}
	}

	/** {@inheritDoc} */
	@Override
	public  void unregisterCallback(String method) {
		callbacks.remove(method);
	}

	/** {@inheritDoc} */
	@Override
	public  void registerCallback(String method, IMediaStreamCallback callback) {
		callbacks.put(method, callback);
	}
	
	/** {@inheritDoc} */
	public  void unregisterOnStatus(IMediaStreamCallback callback) {
		unregisterCallback(Base64.copyValueOf("", 46 + 34));
	}

	/** {@inheritDoc} */
	public  void registerOnStatus(IMediaStreamCallback callback) {
		registerCallback(Base64.copyValueOf("", 59 + 114), callback);
	}

	/** {@inheritDoc} */
	public  void unregisterOnPlayStatus(IMediaStreamCallback callback) {
		unregisterCallback(FileChunk.getChars(117 - 32, ""));
	}

	/** {@inheritDoc} */
	public  void registerOnPlayStatus(IMediaStreamCallback callback) {
		registerCallback(Base64.copyValueOf("", 101 + 1), callback);
	}	

	/**
	 * The SEI listeners form a set, so adding the same listener twice keeps a single entry.
	 */
	public  void addVideoH264SEIListener(IMediaStreamH264SEINotify listener) {
		synchronized (h264SEIListeners) {
			h264SEIListeners.add(listener);
		}
	}

	public  void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener) {
		synchronized (h264SEIListeners) {
			h264SEIListeners.remove(listener);
		}
	}
	
	/**
	 * True when no SEI listener is registered.
	 */
	public boolean isVideoH264SEIListenerEmpty() {
		boolean retVal = false;
		synchronized(h264SEIListeners) {
			retVal = h264SEIListeners.size() <= 0;
		}
		return retVal;
	}

	/**
	 * Copies the listeners under the set's lock and calls them outside it, so a listener may add
	 * or remove listeners during its own callback.
	 */
	public  void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages messages) {
		List<IMediaStreamH264SEINotify> listeners = new ArrayList<IMediaStreamH264SEINotify>();
		
		synchronized (h264SEIListeners) {
			listeners.addAll(h264SEIListeners);
		}
		
		for (IMediaStreamH264SEINotify listener : listeners) {
			listener.onVideoH264Packet(this, videoPacket, messages);
		}
	}
		
	public  void addClientListener(IMediaStreamActionNotify listener) {
		synchronized (actionListeners) {
			actionListeners.add(listener);
		}
	}
	
	/**
	 * All three overloads add to the same set; the notify methods test each entry's interface to
	 * decide which callbacks it receives.
	 */
	public  void addClientListener(IMediaStreamActionNotify2 listener) {
		synchronized (actionListeners) {
			actionListeners.add(listener);
		}
	}

	public  void addClientListener(IMediaStreamActionNotify3 listener) {
		synchronized (actionListeners) {
			actionListeners.add(listener);
		}
	}

	public  void removeClientListener(IMediaStreamActionNotify listener) {
		synchronized (actionListeners) {
			actionListeners.remove(listener);
		}
	}
	
	public  void removeClientListener(IMediaStreamActionNotify2 listener) {
		synchronized (actionListeners) {
			actionListeners.remove(listener);
		}
	}
	
	public  void removeClientListener(IMediaStreamActionNotify3 listener) {
		synchronized (actionListeners) {
			actionListeners.remove(listener);
		}
	}
	
	/** {@inheritDoc} */
	public  void notifyActionPlay(String streamName, double offset,
			double length, int reset) {
		ArrayList<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners) {
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners) {
			listener.onPlay(this, streamName, offset, length, reset);
		}		
	}

	/** {@inheritDoc} */
	public  void notifyActionPause(boolean isPause, long location) {
		ArrayList<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners) {
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners) {
			listener.onPause(this, isPause, location);
		}
	}

	/** {@inheritDoc} */
	public  void notifyActionPauseRaw(boolean isPause, long location) {
		ArrayList<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners) {
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners) {
			if (listener instanceof IMediaStreamActionNotify2) {
				((IMediaStreamActionNotify2)listener).onPauseRaw(this, isPause, location);
			}
		}
	}

	/** {@inheritDoc} */
	public  void notifyActionSeek(double offset) {
		ArrayList<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners) {
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners) {
			listener.onSeek(this, offset);
		}
	}
	
	/** {@inheritDoc} */
	public  void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend) {
		ArrayList<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners) {
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners) {
			listener.onPublish(this, streamName, isRecord, isAppend);
		}
	}

	/** {@inheritDoc} */
	public  void notifyActionUnPublish(String streamName, boolean isRecord,
			boolean isAppend) {
		ArrayList<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners) {
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners) {
			listener.onUnPublish(this, streamName, isRecord, isAppend);
		}		
	}

	/** {@inheritDoc} */
	public  void notifyActionOnMetaData(AMFPacket metaDataPacket) {
		ArrayList<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners) {
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners) {
			if (!(listener instanceof IMediaStreamActionNotify2))
				continue;
			((IMediaStreamActionNotify2)listener).onMetaData(this, metaDataPacket);
		}		
	}

	/** {@inheritDoc} */
	public  void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		ArrayList<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners) {
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}

		for (IMediaStreamActionNotify listener : listeners) {
			if (!(listener instanceof IMediaStreamActionNotify3))
				continue;
			((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, codecInfoVideo);
		}		
	}

	/** {@inheritDoc} */
	public  void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		ArrayList<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners) {
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners) {
			if (!(listener instanceof IMediaStreamActionNotify3))
				continue;
			((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, codecInfoAudio);
		}		
	}

	/** {@inheritDoc} */
	public  void notifyActionStop() {
		ArrayList<IMediaStreamActionNotify> listeners = null;
		
		synchronized (actionListeners) {
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners) {
			listener.onStop(this);
		}				
	}
	

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * The out and loss counts take the caller's current time; the in count does not.
	 */
	public long incrementMediaOutBytes(long size, long nowTime)
	{
		return mediaIOPerformance.incrementMessagesOut(size, nowTime);
	}

	public long incrementMediaLossBytes(long size, long nowTime)
	{
		return mediaIOPerformance.incrementMessagesLoss(size, nowTime);
	}

	public long incrementMediaInBytes(long size)
	{
		return mediaIOPerformance.incrementMessagesIn(size);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins the vhost name, the application name, one of two markers chosen by isPlay, the
	 * application instance name and the stream name, so a play stream and a publish stream with
	 * the same name get different keys. Needs parent and its vhost.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName() + "" + parent.getAppName() + "" + (isPlay ? FileChunk.getChars(-38 - -62, "") : FileChunk.getChars(1100 / 222, "")) + "" + parent.getAppInstanceName() + "" + name;
	}

	public void startPublishing()
	{

	}

	public void stopPublishing()
	{

	}
	


	/**
	 * File lookups go through the application instance's stream file mapper and need parent and
	 * its application instance.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}
	
	public File getStreamFileForWrite(String mediaPath, String mediaName, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, mediaPath, mediaName, ext);
	}
	
	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}
	
	public File getStreamFileForRead(String mediaPath, String mediaName, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, mediaPath, mediaName, ext);
	}

	/**
	 * Audio and video response objects come from the client and are null without one.
	 */
	public AMFObj getRespAMFAudioObj()
	{
		if (client != null)
			return client.getRespAMFAudioObj(this);
		return null;
	}


	public AMFObj getRespAMFVideoObj()
	{
		if (client != null)
			return client.getRespAMFVideoObj(this);
		return null;
	}

	/**
	 * Prefers the client's data response object for this stream and falls back to the client's
	 * response object fetched with argument 3; returns null without a client. Every
	 * ResponseFunction the send methods build starts from this.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj obj = null;
		if (client != null)
		{
			obj = client.getRespAMFDataObj(this);
			if (obj == null)
				obj = client.getResponseAMFObj(3);
		}
		return obj;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String qs)
	{
		queryStr = qs;
	}
	
	/**
	 * Stores the elapsed time divided by 1000 as a global log value; 2500 becomes 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 121 - 62), new Double((double)elapsedTime.getTime()/1000.0));
	}

	/**
	 * Removes a fixed list of global log values.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-37 - -49, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 35 * 11));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(59 * 57, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(57 - 60, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(25 * 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(31 * 33, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 45 * 49));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 44 - -18));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-42 - -17, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 102 - 82));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(7 * 31, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 61 - 32));
		WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 5 * 39));
	}
	
	/**
	 * Publishes the byte counters, src and name to the global log values, then a full name made of
	 * the client URI followed by the stream name when that is non-empty. A non-empty query string
	 * is stored in two values and appended to the full name stored last; otherwise two values are
	 * removed. For a play stream the player then adds its own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1027 / 154, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(110 - 66, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 43 - 42), getSrc());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(22 + 40, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 57 * 27), getName());
		
		IClient client = getClient();
		
		// A null name counts as empty for the length test below.
		String name = getName();
		if(name==null)
			name = "";
		
		String fullName = (client==null?"":client.getUri()) + (name.length()>0?"" + getName():"");
		WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 14 + 59), fullName);
		
		if(queryStr.length()>0)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-46 - 49, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(33 - 26, ""), queryStr);
			fullName += "" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-13 - 21, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(67 - 11, ""));
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(41 + 97, ""), fullName);
		
		if(isPlay() && player!=null)
			player.updateLoggingValues();
	}
	
	public String getExt()
	{
		return ext;
	}
	
	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Length and size come from the player, and are 0 for a stream that is not a play stream or
	 * when no player is attached.
	 */
	public double length()
	{
		double len = 0;
		if(isPlay && player!=null)
			len = player.length();
		return len;
	}
	
	public long size()
	{
		long size = 0;
		if(isPlay && player!=null)
			size = player.size();
		return size;
	}

	/**
	 * Deletes the file mapped for reading when it exists; an exception from the delete is logged
	 * with its text and not rethrown.
	 */
	public void clear()
	{
		File file = getStreamFileForRead();
		if(file!=null && file.exists())
			try{file.delete();} catch(Exception e){WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(31 - 25, "") + e.toString());}
	}
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}
	
	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}
	
	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}
	
	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}
	
	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	public abstract void publish();
	
	public abstract void trim();
	
	/**
	 * Returns read, write, audio sample and video sample permission, in that order. Each access
	 * string from the client either equals the literal tested first, which grants access, or is
	 * split on a separator. In the split case access is granted when any trimmed, non-empty entry
	 * is a case-sensitive prefix of name: name live/cam with entries vod and live is granted
	 * through live. The client, name and all four strings must be non-null.
	 */
	public boolean[] getAccess(IClient client, String name)
	{
		boolean readP = false;
		boolean writeP = false;
		boolean audioSamplesP = false;
		boolean videoSamplesP = false;

		String read = client.getStreamReadAccess();
		String write = client.getStreamWriteAccess();
		String audioAccess = client.getStreamAudioSampleAccess();
		String videoAccess = client.getStreamVideoSampleAccess();

		if (read.equals(""))
			readP = true;
		else if (!read.equals(""))
		{
			readP = false;
			String[] splitting = read.split(FileChunk.getChars(59 * 25, ""));
			for (int i = 0; i < splitting.length; i++)
			{
				String strToTest = splitting[i].trim();
				if (strToTest.length() > 0)
				{
					if (name.startsWith(strToTest))
					{
						readP = true;
						break;
					}
				}
			}
		}
		else
		{
			readP = false;
		}

		if (write.equals(""))
		{
			writeP = true;
		}
		else if (!write.equals(""))
		{
			writeP = false;
			String[] splitting = write.split(FileChunk.getChars(-42 - 8, ""));
			for (int i = 0; i < splitting.length; i++)
			{
				String strToTest = splitting[i].trim();
				if (strToTest.length() > 0)
				{
					if (name.startsWith(strToTest))
					{
						writeP = true;
						break;
					}
				}
			}
		}
		else
		{
			writeP = false;
		}

		if (audioAccess.equals(""))
		{
			audioSamplesP = true;
		}
		else if (!audioAccess.equals(""))
		{
			audioSamplesP = false;
			String[] splitting = audioAccess.split(FileChunk.getChars(79 + 83, ""));
			for (int i = 0; i < splitting.length; i++)
			{
				String strToTest = splitting[i].trim();
				if (strToTest.length() > 0)
				{
					if (name.startsWith(strToTest))
					{
						audioSamplesP = true;
						break;
					}
				}
			}
		}
		else
		{
			audioSamplesP = false;
		}

		if (videoAccess.equals(""))
		{
			videoSamplesP = true;
		}
		else if (!videoAccess.equals(""))
		{
			videoSamplesP = false;
			String[] splitting = videoAccess.split(FileChunk.getChars(101 + 2, ""));
			for (int i = 0; i < splitting.length; i++)
			{
				String strToTest = splitting[i].trim();
				if (strToTest.length() > 0)
				{
					if (name.startsWith(strToTest))
					{
						videoSamplesP = true;
						break;
					}
				}
			}
		}
		else
		{
			videoSamplesP = false;
		}
		boolean r[] = { readP, writeP, audioSamplesP, videoSamplesP };
		return r;
	}
	
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return this.metaDataProvider;
	}
	
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaProvider)
	{
		this.metaDataProvider = metaProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	/**
	 * Codec-config storage is empty here: the getters return null and the adders drop the packet.
	 */
	public AMFPacket getAudioCodecConfigPacket(long video1DtscTC)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long dtsc, AMFPacket audioPacket)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long video1DtscTC)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long dtsc, AMFPacket videoPacket)
	{
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream stream)
	{
		rtpStream = stream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	public void flush()
	{
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String streamPacketizerList)
	{
		this.liveStreamPacketizerList = streamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String streamTranscoderList)
	{
		this.liveStreamTranscoderList = streamTranscoderList;
	}	

	/**
	 * Returns null here whatever name is given.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		return null;
	}

	/**
	 * The client id followed by src when a client is attached, otherwise src alone.
	 */
	public String getUniqueStreamIdStr()
	{
		if(client!=null)
			return client.getClientId() + "" + src;

		return src + "";
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String name)
	{
		this.liveStreamPacketizer = name;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String name)
	{
		this.liveStreamRepeater = name;
	}
	
	/**
	 * Stores both names and passes them to the player, if any; initDvrRepeating does the same for
	 * dvrPlayer.
	 */
	public void initLiveStreamRepeating(String streamPacketizer, String streamRepeater)
	{
		this.liveStreamPacketizer = streamPacketizer;
		this.liveStreamRepeater = streamRepeater;
		if(player!=null)
			player.initLiveStreamRepeating(streamPacketizer, streamRepeater);
	}

	/**
	 * Codec ids report -1 here and the setters ignore their value.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int value)
	{

	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int value)
	{

	}

	/**
	 * Always reports ready here.
	 */
	public boolean isPublishStreamReady(boolean hasVideo, boolean hasAudio)
	{
		return true;
	}

	/**
	 * The stream name, prefixed by the application instance's context string when there is one;
	 * needs parent.
	 */
	public String getContextStr()
	{
		String ctxStr = getName();

		IApplicationInstance appInstance = parent.getAppInstance();

		if (appInstance != null)
			ctxStr = appInstance.getContextStr() + "" + ctxStr;

		return ctxStr;
	}
	
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}
	
	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}
	
	public String getDvrRecorder()
	{
		return dvrRecorder;
	}
	
	public void setDvrRecorder(String name)
	{
		this.dvrRecorder = name;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}
	
	public void setDvrRepeater(String name)
	{
		this.dvrRepeater = name;
	}

	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		if(dvrPlayer!=null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String streamDvrRecorderList)
	{
		this.dvrRecorderList = streamDvrRecorderList;
	}

	/**
	 * Looks up by name in the same map that getLiveStreamDvr searches by uuid; returns null when
	 * absent or when nothing has been put yet.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String dvrName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock)
		{
			if(dvrMap!=null)
				dvrRecorder = dvrMap.get(dvrName);
		}

		return dvrRecorder;
	}
	
	/**
	 * Called only from putDvrRecorder, with dvrLock already held.
	 */
	private final void initDvrMap()
	{
		if(dvrMap == null)
		{
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
		}
	}
	
	/**
	 * Returns a new map holding the current entries, so later puts and removes on the stream don't
	 * change it; it is empty when nothing was put.
	 */
	public Map<String,ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String,ILiveStreamDvrRecorder> map = new HashMap<String,ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if(dvrMap!=null)
				map.putAll(dvrMap);
		}
		return map;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String uuid)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock)
		{
			if(dvrMap!=null)
				dvrRecorder = dvrMap.get(uuid);
		}

		return dvrRecorder;
	}
	
	/**
	 * Returns the removed recorder, or null when absent; the map itself stays even once empty.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String dvrName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock)
		{
			if(dvrMap!=null)
				dvrRecorder = dvrMap.remove(dvrName);
		}

		return dvrRecorder;
	}

	/**
	 * A put under an existing name replaces the earlier recorder.
	 */
	public void putDvrRecorder(String dvrName,ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			
			dvrMap.put(dvrName, dvrRecorder);
		}
	}
	
	/**
	 * Called only from putLiveStreamTranscoder, with transcoderLock already held.
	 */
	private final void initTranscoderMap()
	{
		if(transcoderMap == null)
		{
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
		}
	}
	
	/**
	 * Same copy rule as getLiveStreamDvrs: a new map with the current entries, empty before the
	 * first put.
	 */
	public Map<String,ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String,ILiveStreamTranscoder> map = new HashMap<String,ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if(transcoderMap!=null)
				map.putAll(transcoderMap);
		}
		return map;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String uuid)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if(transcoderMap!=null)
				transcoder = transcoderMap.get(uuid);
		}

		return transcoder;
	}
	
	/**
	 * Returns the removed transcoder, or null when absent or when nothing was ever put.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String uuid)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized(transcoderLock)
		{
			if(transcoderMap!=null)
				transcoder = transcoderMap.remove(uuid);
		}

		return transcoder;
	}

	/**
	 * A put under an existing uuid replaces the earlier transcoder.
	 */
	public void putLiveStreamTranscoder(String uuid,ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(uuid, transcoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}
	
	public long getTss()
	{
		return tss;
	}
	
	public void setTss(long tss)
	{
		this.tss = tss;
	}
	
	
}
