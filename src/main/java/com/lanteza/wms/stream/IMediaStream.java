/*
 * Contract for one media stream in a MediaStreamMap, used for both playing and publishing. A
 * stream is set up through init with its map, a numeric id and properties. It keeps a timecode and
 * a packet size for each of audio, video and data, and hands playback to an attached
 * IMediaStreamPlay. The send methods write status and control messages, mostly to a given
 * OutputStream, and return an int. The notifyAction methods pass play, pause, seek, publish,
 * metadata and codec events on. The stream also links to packetizers, transcoders, DVR recorders,
 * and RTP and HTTP streamer sessions.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

public interface IMediaStream
{
	public void init(MediaStreamMap p, int streamId, WMSProperties streamProps);

	public int getBufferTime();

	public void setBufferTime(int newTime);

	public boolean isPlaying();

	public void setIsPlaying(boolean _isPlaying);

	public int getAudioSize();

	public int getVideoSize();

	public int getDataSize();

	/**
	 * Audio, video and data each have their own start call, size getter and setter, missing-count
	 * getter and add call, and the add call takes a byte range as array, offset and length.
	 */
	public void startAudioPacket();

	public void startVideoPacket();

	public void startDataPacket();

	public void setAudioSize(int a);

	public void setVideoSize(int a);

	public void setDataSize(int a);

	public int getSrc();

	public void setSrc(int src);

	public String getName();

	public void setName(String sname);

	/**
	 * switchName, stopName and the long setName share one parameter list: stream name, default
	 * name, extension, query string, start and length as doubles, and a transition code.
	 * IMediaStreamPlay declares the same three methods.
	 */
	public void switchName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition);

	public void stopName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition);

	public void setName(String sname, String defaultStreamName, String ext, String queryStr, double play_start, double play_len, int transition);

	public void shutdown();

	/**
	 * Each track keeps its timecode as a long. Besides the plain one-argument setter, each track
	 * has a two-argument setter that adds a boolean replace flag.
	 */
	public long getAudioTC();

	public void setAudioTC(long a);

	public void setAudioTC(long a, boolean replace);

	public int getDataType();

	public void setDataType(int dataType);

	public long getDataTC();

	public void setDataTC(long dataTC, boolean replace);

	public void setDataTC(long dataTC);

	public long getVideoTC();

	public void setVideoTC(long a, boolean replace);

	public void setVideoTC(long a);

	public boolean isRecord();

	public void setRecord(boolean val);

	public boolean isPlay();

	public void setPlay(boolean val);

	public IClient getClient();

	public int getClientId();

	public void setClient(IClient client);

	public MediaStreamMap getStreams();

	/**
	 * The send methods return an int and most write into a given OutputStream. The overloads
	 * without one, such as sendStreamNotFound(String) and sendPlayStop(long, String), take the
	 * same values without the stream.
	 */
	public int sendPlayReset(OutputStream os, String name);

	public byte[] getBurstStartStop(boolean burstStart);

	public int sendControlBytes(int type, OutputStream os);

	public int sendStreamNotFound(String name);

	public int sendStreamNotFound(OutputStream os, String name);

	public int sendPlayStop(long tcPos, String name);

	public int sendPlayStop(OutputStream os, long tcPos, String name);

	/**
	 * Seek, start and unpause messages also take a List<Integer> sequence, and sendPlayStart has
	 * an overload with a stopBeforeStart flag.
	 */
	public int sendPlaySeek(OutputStream os, long seekTime, long tcPos, String name, List<Integer> sequence);

	public int sendPlayStart(OutputStream os, String name, boolean isSMIL, long tcPos, List<Integer> sequence);

	public int sendPlayStart(OutputStream os, String name, boolean isSMIL, boolean stopBeforeStart, long tcPos, List<Integer> sequence);

	public int sendLivePlayStart(OutputStream os, String name, long tcPos, long seekPos);

	public int sendVODPlaySwitch(OutputStream os, String name, long tcPos);

	public int sendLivePlaySwitch(OutputStream os, String name, long tcPos);

	public int sendLivePlaySeek(OutputStream os, String name, long tcPos);

	/**
	 * Besides the timecode, play status takes an int type code and a file size and
	 * seconds-from-start as doubles.
	 */
	public int sendPlayStatus(OutputStream os, long tcPos, int pType, double fileSize, double secsFromStart);

	public int sendPauseNotify(long tcPos, String name);

	public int sendPauseNotify(OutputStream os, long tcPos, String name);

	public int sendUnpauseNotify(OutputStream os, long tcPos, String name, List<Integer> sequence);

	public boolean isAppend();

	public void setAppend(boolean isAppend);

	/**
	 * Playback is handed to the IMediaStreamPlay set here, whose own init takes the parent stream
	 * and a stream map.
	 */
	public void setPlayer(IMediaStreamPlay player);

	public IMediaStreamPlay getPlayer();

	public int getAudioMissing();

	public int getVideoMissing();

	public int getDataMissing();

	public void addVideoData(byte[] data, int offset, int length);

	public void addAudioData(byte[] data, int offset, int length);

	public void addDataData(byte[] data, int offset, int length);

	public WMSProperties getProperties();

	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastKeyFrame();

	public AMFPacket getLastPacket();

	public String getStreamType();

	public void setStreamType(String streamType);

	public void close();

	public boolean isOpen();

	public void setOpen(boolean open);

	public FastPlaySettings getFastPlaySettings();

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings);

	public boolean isReceiveAudio();

	public void setReceiveAudio(boolean receiveAudio);

	public boolean isReceiveVideo();

	public void setReceiveVideo(boolean receiveVideo);

	public int getReceiveVideoFPS();

	public void setReceiveVideoFPS(int receiveVideoFPS);

	public INetConnection getNetConnection();

	public void setNetConnection(INetConnection netConnection);

	/**
	 * registerCallback maps a method name to an IMediaStreamCallback and unregisterCallback takes
	 * only the name. onStatus and onPlayStatus have their own registration calls, and
	 * handleCallback receives a RequestFunction.
	 */
	public void handleCallback(RequestFunction request);

	public void unregisterCallback(String method);

	public void registerCallback(String method, IMediaStreamCallback callback);

	public void registerOnStatus(IMediaStreamCallback callback);

	public void registerOnPlayStatus(IMediaStreamCallback callback);

	/**
	 * Lets a caller check for SEI listeners before calling notifyVideoH264Packet with a packet and
	 * its H264SEIMessages.
	 */
	public boolean isVideoH264SEIListenerEmpty();

	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages messages);

	/**
	 * Each notifyAction call matches a callback in IMediaStreamActionNotify or its subinterfaces:
	 * play, pause, raw pause, seek, publish, unpublish, metadata, video and audio codec info, and
	 * stop.
	 */
	public void notifyActionPlay(String streamName, double offset, double length, int reset);

	public void notifyActionPause(boolean isPause, long location);

	public void notifyActionPauseRaw(boolean isPause, long location);

	public void notifyActionSeek(double offset);

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend);

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend);

	public void notifyActionOnMetaData(AMFPacket metaDataPacket);

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void notifyActionStop();

	public IOPerformanceCounter getMediaIOPerformance();

	public long incrementMediaInBytes(long size);

	public void startPublishing();

	public void stopPublishing();

	/**
	 * Resolves the File used for writing and for reading; IMediaStreamFileMapper splits read and
	 * write the same way.
	 */
	public File getStreamFileForWrite();

	public File getStreamFileForRead();

	public File getStreamFileForRead(String mediaPath, String mediaName, String ext);

	public AMFObj getRespAMFAudioObj();

	public AMFObj getRespAMFDataObj();

	public String getQueryStr();

	public void setQueryStr(String qs);

	public void updateLoggingDuration();

	public void clearLoggingValues();

	public void updateLoggingValues();

	public String getExt();

	public void setExt(String ext);

	/**
	 * Separate flags for logging stop events after play, after record and after publish.
	 */
	public boolean isSendPlayStopLogEvent();

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent);

	public boolean isSendRecordStopLogEvent();

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent);

	public boolean isSendPublishStopLogEvent();

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent);

	public void publish();

	public void trim();

	/**
	 * Returns an array of boolean access flags for the given client and stream name.
	 */
	public boolean[] getAccess(IClient client, String name);

	public IMediaStreamMetaDataProvider getMetaDataProvider();

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaProvider);

	public void setHeaderSize(int headerSize);

	public AMFPacket getAudioCodecConfigPacket(long video1DtscTC);

	public AMFPacket getVideoCodecConfigPacket(long video1DtscTC);

	public RTPStream getRTPStream();

	public void setRTPStream(RTPStream stream);

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public void flush();

	/**
	 * Packetizer and transcoder lists are held as strings. A single packetizer is fetched by name
	 * and a single transcoder by uuid.
	 */
	public String getLiveStreamPacketizerList();

	public void setLiveStreamPacketizerList(String streamPacketizerList);

	public String getLiveStreamTranscoderList();

	public void setLiveStreamTranscoderList(String streamTranscoderList);

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName);

	public ElapsedTimer getElapsedTime();

	public String getLiveStreamPacketizer();

	public void setLiveStreamPacketizer(String name);

	public String getLiveStreamRepeater();

	public void setLiveStreamRepeater(String name);

	public void initLiveStreamRepeating(String streamPacketizer, String streamRepeater);

	public int getPublishVideoCodecId();

	public void setPublishVideoCodecId(int value);

	public int getPublishAudioCodecId();

	public void setPublishAudioCodecId(int value);

	/**
	 * Takes which tracks are expected, video and audio, and reports readiness for them.
	 */
	public boolean isPublishStreamReady(boolean hasVideo, boolean hasAudio);

	public String getContextStr();

	public boolean isMediaCasterPlay();

	public void setMediaCasterPlay(boolean isMediaCasterPlay);

	public boolean isMergeOnMetadata();

	public void setMergeOnMetadata(boolean mergeOnMetadata);

	/**
	 * DVR recorders are listed as a string and are stored and fetched by name, the same way
	 * transcoders are by uuid.
	 */
	public String getDvrRecorderList();

	public void setDvrRecorderList(String streamDvrRecorderList);

	public ILiveStreamDvrRecorder getDvrRecorder(String dvrName);

	public void putDvrRecorder(String dvrName, ILiveStreamDvrRecorder dvrRecorder);

	public ILiveStreamTranscoder getLiveStreamTranscoder(String uuid);

	public void putLiveStreamTranscoder(String uuid, ILiveStreamTranscoder transcoder);

	public boolean isTranscodeResult();

	public void setTranscodeResult(boolean isTranscodeResult);

}
