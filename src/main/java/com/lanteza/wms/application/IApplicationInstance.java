/*
 * Declares the contract of one running instance of an application. It covers its name, owning
 * application and virtual host, and its clients, streams and shared objects. It also covers
 * sessions for RTP, HTTP streaming and publishing, a long run of configuration getters and
 * setters, and property sets per component. Finally, it has listener registration and notify hooks
 * for the lifecycle of readers, packetizers, transcoders and DVR recorders. There is no code here,
 * so behaviour, defaults and thread rules all belong to the implementing class. Most members come
 * in get and set pairs or in add and remove pairs.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import java.io.File;
import java.util.List;
import java.util.Map;

public interface IApplicationInstance
{
	/**
	 * Ends a single client, while shutdown below takes two flags for the instance as a whole.
	 */
	public void shutdownClient(IClient client);

	public void shutdown(boolean shuttingDown, boolean async);

	public IApplication getApplication();

	public String getName();

	public MediaStreamMap getStreams();

	public IVHost getVHost();

	public String getStreamStoragePath();

	public String getStreamKeyPath();

	public WMSProperties getProperties();

	public String getStreamType();

	public void setStreamType(String streamType);

	public boolean isAcceptConnection();

	public void setAcceptConnection(boolean acceptConnection);

	/**
	 * Hands out the lock object itself. Nothing in the interface says when it must be held around
	 * getClients or the client counts.
	 */
	public WMSReadWriteLock getClientsLockObj();

	public int getClientCount();

	public int getClientCountTotal();

	public List<IClient> getClients();

	public ISharedObjects getSharedObjects(boolean persistent);

	/**
	 * Notify hooks are grouped by component. Packetizers get create, destroy and init. Transcoders
	 * get create and init. Media readers get create, init, open, extract-metadata and close. Each
	 * hook takes the stream or stream name it concerns.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public void notifyMediaReaderCreate(IMediaReader mediaReader);

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);

	/**
	 * Listener registration mostly comes as add and remove pairs. The media writer listener has
	 * only an add here, and both shared object calls also take the persistent flag.
	 */
	public void addMediaCasterListener(IMediaCasterNotify listener);

	public void removeMediaCasterListener(IMediaCasterNotify listener);

	public void addClientListener(IClientNotify listener);

	public void removeClientListener(IClientNotify listener);

	public void addMediaWriterListener(IMediaWriterActionNotify listener);

	public void addModuleListener(IModuleNotify listener);

	public void removeModuleListener(IModuleNotify listener);

	public void addMediaStreamListener(IMediaStreamNotify listener);

	public void removeMediaStreamListener(IMediaStreamNotify listener);

	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent);

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent);

	/**
	 * Both the I/O and connection counters come overall and per int index; the interface doesn't
	 * fix what the index means.
	 */
	public IOPerformanceCounter getIOPerformanceCounter();

	public IOPerformanceCounter getIOPerformanceCounter(int counterIndex);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public double getTimeRunningSeconds();

	/**
	 * The remove takes only the stream, not the resolved name used to add it.
	 */
	public void addPlayStreamByName(IMediaStream ms, String resolvedName);

	public void removePlayStreamByName(IMediaStream ms);

	public Map<String, Integer> getPlayStreamCountsByName();

	public MediaCasterStreamMap getMediaCasterStreams();

	public ModuleFunctions getModFunctions();

	public ModuleList getModuleList();

	/**
	 * Timeouts and limits are plain ints, and the interface names no units.
	 */
	public int getApplicationTimeout();

	public void setApplicationTimeout(int applicationTimeout);

	public int getPingTimeout();

	public void setPingTimeout(int pingTimeout);

	public int getValidationFrequency();

	public void setValidationFrequency(int validationFrequency);

	public int getMaximumPendingWriteBytes();

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	public int getMaximumPendingReadBytes();

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	public int getMaximumSetBufferTime();

	public void setMaximumSetBufferTime(int maximumSetBufferTime);

	public String getRepeaterOriginUrl();

	public void setRepeaterOriginUrl(String originUrl);

	public String getRepeaterQueryString();

	public void setRepeaterQueryString(String repeaterQueryString);

	/**
	 * parseAllowDomains takes one string while getAllowDomains returns an array, so the split
	 * happens in the implementation, with a separator not fixed here.
	 */
	public String[] getAllowDomains();

	public void parseAllowDomains(String sallowDomains);

	public int getClientIdleFrequency();

	public void setClientIdleFrequency(int clientIdleFrequency);

	public String getStreamStorageDir();

	public void setStreamStorageDir(String streamStorageDir);

	public String getStreamKeyDir();

	public void setStreamKeyDir(String streamKeyDir);

	public String getRsoStorageDir();

	public void setRsoStorageDir(String rsoStorageDir);

	public String getStreamVideoSampleAccess();

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public String getStreamAudioSampleAccess();

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public String getStreamReadAccess();

	public void setStreamReadAccess(String streamReadAccess);

	public String getStreamWriteAccess();

	public void setStreamWriteAccess(String streamWriteAccess);

	public String getSharedObjectReadAccess();

	public void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public String getSharedObjectWriteAccess();

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);

	public String getRTPPublishAuthenticationMethod();

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod);

	public String getRTPPlayAuthenticationMethod();

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod);

	public int getRTPMaxRTCPWaitTime();

	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime);

	public int getRTPAVSyncMethod();

	public void setRTPAVSyncMethod(int rtpAVSyncMethod);

	/**
	 * RTP sessions have add, register-for-play and remove calls, with counts overall and by name.
	 */
	public List<RTPSession> getRTPSessions();

	public Map<String, Integer> getRTPSessionCountsByName();

	public int getRTPSessionCount();

	public void addRTPSession(RTPSession rtpSession);

	public void registerPlayRTPSession(RTPSession rtpSession);

	public void removeRTPSession(RTPSession rtpSession);

	public List<IHTTPStreamerSession> getHTTPStreamerSessions();

	/**
	 * Counts by name are taken per int session protocol, while getHTTPStreamerSessionCount takes
	 * no protocol.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int sessionProtocol);

	public int getHTTPStreamerSessionCount();

	public void addHTTPStreamerSession(IHTTPStreamerSession httpSession);

	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);

	/**
	 * Publishers are only counted, added and removed; no list of them is exposed.
	 */
	public int getPublisherCount();

	public void addPublisher(Publisher publisher);

	public void removePublisher(Publisher publisher);

	/**
	 * One WMSProperties set per component kind, separate from getProperties for the instance
	 * itself.
	 */
	public WMSProperties getStreamProperties();

	public WMSProperties getMediaCasterProperties();

	public WMSProperties getMediaReaderProperties();

	public WMSProperties getMediaWriterProperties();

	public WMSProperties getRTPProperties();

	public WMSProperties getLiveStreamPacketizerProperties();

	public WMSProperties getTranscoderProperties();

	public WMSProperties getHTTPStreamerProperties();

	public WMSProperties getDvrProperties();

	public int getMaxStorageDirDepth();

	public void setMaxStorageDirDepth(int maxStorageDirDepth);

	public IMediaStreamFileMapper getStreamFileMapper();

	/**
	 * Component lists are held as strings, and only the HTTP streamer and packetizer lists have
	 * contains checks.
	 */
	public String getLiveStreamPacketizerList();

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public String getLiveStreamTranscoderList();

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	public String getHTTPStreamerList();

	public void setHTTPStreamerList(String httpStreamerList);

	public boolean containsHTTPStreamer(String httpStreamerName);

	public boolean containsLiveStreamPacketizer(String liveStreamPacketizerName);

	/**
	 * The flag chooses whether a context missing for that name is created on request.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean createAppContextIfMissing);

	/**
	 * Follows the shape of DatagramPortRange: an added start and end, an all-ports option like
	 * createAllPorts, and a per-port check like isValid.
	 */
	public void addRTPIncomingDatagramPortRange(int startPort, int endPort);

	public void addRTPIncomingDatagramPortAll();

	public boolean isRTPIncomingDatagramPortValid(int port);

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl();

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl();

	/**
	 * Starting takes the stream name, extension and encoder name and reports success as a boolean;
	 * stopping takes only the name.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String encoderName);

	public void stopMediaCasterStream(String streamName);

	public String getContextStr();

	public int getRTPIdleFrequency();

	public void setRTPIdleFrequency(int rtpIdleFrequency);

	public IMediaCasterValidateMediaCaster getMediaCasterValidator();

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator);

	/**
	 * touch, getLastTouchTime and getApplicationInstanceTouchTimeout form a set, and how the
	 * timeout is applied lies with the implementation.
	 */
	public void touch();

	public long getLastTouchTime();

	public int getApplicationInstanceTouchTimeout();

	/**
	 * RTSP settings include an int session timeout and an int pending-write limit. They also
	 * include string bind, connection and origin addresses, with the connection and origin
	 * addresses each paired with an address type.
	 */
	public int getRTSPSessionTimeout();

	public void setRTSPSessionTimeout(int rtspSessionTimeout);

	public int getRTSPMaximumPendingWriteBytes();

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes);

	public String getRTSPBindIpAddress();

	public void setRTSPBindIpAddress(String rtspBindIpAddress);

	public String getRTSPConnectionIpAddress();

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress);

	public String getRTSPConnectionAddressType();

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType);

	public String getRTSPOriginIpAddress();

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress);

	public String getRTSPOriginAddressType();

	public void setRTSPOriginAddressType(String rtspOriginAddressType);

	/**
	 * DVR has an application context, a recorder control, a recorder list string, and create,
	 * destroy and init hooks, the same hook set as the packetizer.
	 */
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext();

	public DvrApplicationContext getDvrApplicationContext();

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl();

	public String getDvrRecorderList();

	public void setDvrRecorderList(String dvrRecorderList);

	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder);

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	/**
	 * Maps a stream extension to an int content type; the interface doesn't define the codes.
	 */
	public int getMediaReaderContentType(String streamExt);

	public int getMediacasterRTPRTSPRTPTransportMode();

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRtpTransportMode);

	/**
	 * Takes a boolean array, like IApplication.getProtocolUsage, and returns nothing.
	 */
	public void getProtocolUsage(boolean connectionUsed[]);

	public boolean isDebugAppTimeout();

	/**
	 * Takes the stream and the File it concerns.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file);

	public List<IMediaStream> getPlayStreamsByName(String resolvedName);
}
