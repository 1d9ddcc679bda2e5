/*
 * Receives a live stream's audio, video and data messages chunk by chunk, assembles each into an
 * AMFPacket, and publishes the packets in batches to a shared list that players read. Each
 * completed packet is stamped with a timecode and sequence number and, if it carries a codec
 * config, recorded in a timecode-keyed map. It then goes to the packetizer, transcoder and DVR
 * runners through newPacket and waits in pendingPackets or the packet sorter until checkFlush
 * decides to publish. flushPackets copies the current list, appends the waiting packets, trims it
 * to the latency window and swaps it in, so readers of getPlayPackets keep a stable snapshot.
 * Runner calls are queued in delayedCalls until the stream has a name and then replayed in order;
 * resetTimecodes and close clear the timing and codec state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver
  implements IMediaStreamMetaDataProvider, ILiveReceiver
{
  /**
   * Set by init and dereferenced by almost every other method, so init must run before any packet
   * arrives.
   */
  private IMediaStream stream = null;

  /**
   * Completed packets waiting for the next flush when the sorter is off. The add methods append to
   * it outside flushLock, and flushPackets drains it.
   */
  private List pendingPackets = new ArrayList();
  /**
   * Newest key frame queued since the last flush. flushPackets copies it into lastKeyFramePacket
   * and clears it, so readers only get key frames that have been flushed.
   */
  private AMFPacket lastKeyFrame = null;
  /**
   * Packets under assembly, one per media type. They are null between packets: an ensure method
   * creates one on the first chunk, and the add method sets it back to null once it is complete.
   */
  private AMFPacket videoPacket = null;
  private AMFPacket audioPacket = null;
  private AMFPacket dataPacket = null;
  /**
   * Shared counter raised once for each accepted audio, video or data packet, giving a single
   * arrival order across the three types. addVideoData and addAudioData also compare it with
   * maxTimecodeSeq.
   */
  private long seqCounter = 0L;
  /**
   * Sequence numbers for packets released by the sorter. They are assigned at flush time,
   * separately from seqCounter.
   */
  private long packetSeq = 0L;

  /**
   * Width, in milliseconds, of the window trim keeps. With 8000, if the newest packet is at 20000,
   * packets before 12000 are dropped from the front.
   */
  private int maxLiveLatency = 8000;
  /**
   * Multiplied by the latency to cap the list during a stalled trim: 200 × 8000 / 1000 allows 1600
   * packets. Zero or less turns the cap off.
   */
  private int maximumPacketsPerSecond = 200;
  /**
   * Source id passed into every AMFPacket this receiver creates.
   */
  private int src = 0;
  /**
   * Millisecond offsets added to incoming audio and video timecodes before any other use, so
   * config map keys and flush checks all see the shifted values.
   */
  private int audioTimecodeOffset = 0; private int videoTimecodeOffset = 0;
  /**
   * Last timecode received for each type, with -1 meaning none yet. The first packet of a type
   * therefore gets a delta of 0.
   */
  private long lastAudioTC = -1L; private long lastVideoTC = -1L; private long lastDataTC = -1L;
  /**
   * Copied from the lastFlush values each time getPlayPackets is called.
   */
  private long lastSentAudioTC = -1L; private long lastSentVideoTC = -1L; private long lastSentDataTC = -1L;
  /**
   * Snapshot of the last received timecodes, taken at each flush.
   */
  private long lastFlushAudioTC = -1L; private long lastFlushVideoTC = -1L; private long lastFlushDataTC = -1L;

  /**
   * Taken from the vhost in init; it runs ThreadedNotify when useThreadedNotify is on.
   */
  private ThreadPool threadPool = null;
  private boolean useThreadedNotify = false;

  /**
   * When on, packets go to the sorter instead of pendingPackets, and flushPackets takes only those
   * the sorter releases after packetSorterDelay milliseconds.
   */
  private boolean usePacketSorter = false;
  private int packetSorterDelay = 250;
  private LiveReceiverPacketSorter packetSorter = null;

  /**
   * Milliseconds of stream time or wall time that must pass between unforced flushes.
   */
  private int flushInterval = 50;

  /**
   * Highest timecode passed to an unforced checkFlush, and its value at the last flush. -1 means
   * not yet seeded.
   */
  private long maxSeenTimecode = -1L; private long lastFlushTimecode = -1L;
  /**
   * Wall-clock time of the latest unforced check and of the last flush it triggered.
   */
  private long lastCheckTime = -1L; private long lastFlushRTTime = -1L;

  private boolean debugEnabled = false;

  /**
   * Stream timecode and wall time taken at the first flush. flushPackets measures drift against
   * this pair.
   */
  private long timecodeBaseTC = -1L; private long timecodeBaseMillis = -1L;

  private long lastFlushTime = -1L; private long lastQueueNotifyTime = -1L;

  private boolean timecodeDebugEnabled = false;
  /**
   * Drift computed at each flush: wall time elapsed since the base minus stream time elapsed. A
   * positive value means stream time is falling behind real time.
   */
  private long timecodeOffset = 0L;

  /**
   * Count of consecutive trims that removed nothing from the front. At three, trim runs a harder
   * pass.
   */
  private int trimStalls = 0;

  private boolean hasTrimmed = false;

  /**
   * Atomic because other threads read it through getMaxTimecode. The paired sequence number lets
   * the maximum fall back after a timecode jump backwards.
   */
  private AtomicLong maxTimecode = new AtomicLong(-1L);
  private AtomicLong maxTimecodeSeq = new AtomicLong(-1L);
  /**
   * Snapshot that readers get from getPlayPackets. This class replaces the whole list at each
   * flush rather than changing a published one, so a reader iterating an old list is not
   * disturbed.
   */
  private AtomicReference<List> packetList = new AtomicReference(new ArrayList());
  private AtomicReference<List> retiredPacketList = new AtomicReference(new ArrayList());
  /**
   * Newest flushed key frame, returned by getLastKeyFrame.
   */
  private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference(null);
  /**
   * Latest merged metadata packet. It is the base for the next merge and is handed out by
   * onStreamStart.
   */
  private AtomicReference<AMFPacket> metadataPacket = new AtomicReference(null);

  /**
   * Set by a two-byte video marker with second byte 0, which stops video timecodes being sent. A
   * marker with second byte 1 sets timecodeResume, which clears the suppression.
   */
  private boolean timecodeSuppressed = false;
  private boolean timecodeResume = false;

  /**
   * Audio config packets keyed by timecode, read by getAudioCodecConfigPacket. A null value marks
   * a switch to a codec without config. Code that touches it, or audioCodecId, synchronizes on the
   * map itself.
   */
  private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap();
  /**
   * The count mirrors the map size so trim can test it without the lock. The notify flags make
   * codecs without a config report their codec info once.
   */
  private int audioCodecConfigCount = 0; private boolean notifyAudioConfig = true; private boolean notifyVideoConfig = true;
  private AtomicReference<AMFPacket> lastAudioConfigPacket = new AtomicReference(null);

  /**
   * Video twin of audioCodecConfigs, with the same locking and null-marker rules.
   * getNALUnitSizeLength and the parameter-set rebuild read it.
   */
  private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap();
  private int videoCodecConfigCount = 0;
  private AtomicReference<AMFPacket> lastVideoConfigPacket = new AtomicReference(null);

  /**
   * Built lazily by initPacketizers; a runner stays null when nothing is configured for it. The
   * needs flags make each init run at most once.
   */
  private LiveStreamPacketizerRunner packetizerRunner = null;
  private LiveStreamTranscoderRunner transcoderRunner = null;
  private LiveStreamDvrRunner dvrRunner = null;
  private boolean needsPacketizerInit = true; private boolean needsDvrInit = true; private boolean needsTranscoderInit = true;

  /**
   * Runner calls held back while mayDelay is true. Once mayDelay turns false it never turns true
   * again.
   */
  private List<PacketizerDelayHolder> delayedCalls = new ArrayList();
  private boolean mayDelay = true;

  /**
   * Last codec ids seen on incoming packets, -1 until the first one arrives.
   */
  private int videoCodecId = -1;
  private int audioCodecId = -1;
  private boolean logAbsTimecodes = false;

  private ThreadedNotify threadedNotify = null;

  /**
   * Options read in init that repair H.264 frames in addVideoData.
   */
  private boolean fixFrameType = false;
  private boolean fixNalStartcodes = false;
  private int fixNalMode = 3;
  private boolean rebuildParamSets = false;

  /**
   * The license is registered on the first packet of any type. licenseLock makes sure only one
   * thread does it, and an invalid holder makes every later chunk be dropped.
   */
  private LicenseHolder licenseHolder = null;
  private boolean licenseCheckPending = true;
  private Object licenseLock = new Object();

  /**
   * Serialises checkFlush and flushPackets across the threads that feed audio, video and data.
   */
  private Object flushLock = new Object();

  private PacketTimecodeDebug timecodeDebug = null;

  /**
   * passOnMetaData keeps a wrapped metadata packet in the queue; rewriteMetadata replaces the
   * packet's payload with the merged result.
   */
  private boolean passOnMetaData = false;
  private boolean rewriteMetadata = false;

  /**
   * Binds the receiver to its stream and reads tuning values from the stream's properties. A
   * missing property leaves the field's initial value in place; with no properties at all, every
   * default holds and no sorter is created.
   */
  public void init(IMediaStream stream)
  {
    this.stream = stream;
    this.threadedNotify = new ThreadedNotify(this.stream);
    this.threadPool = this.stream.getStreams().getVHost().getThreadPool();

    // Cached once, so changing the log level later does not affect this receiver.
    this.debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

    WMSProperties props = this.stream.getProperties();

    if (props != null) {
      this.useThreadedNotify = props.getPropertyBoolean(Base64.copyValueOf("", 17 + 3), this.useThreadedNotify);
      this.flushInterval = props.getPropertyInt(Base64.copyValueOf("", 35 * 37), this.flushInterval);
      this.timecodeDebugEnabled = props.getPropertyBoolean(FileChunk.getChars(53 + 44, ""), this.timecodeDebugEnabled);
      this.usePacketSorter = props.getPropertyBoolean(FileChunk.getChars(3 * 53, ""), this.usePacketSorter);
      this.packetSorterDelay = props.getPropertyInt(FileChunk.getChars(-40 - 53, ""), this.packetSorterDelay);
      this.audioTimecodeOffset = props.getPropertyInt(Base64.copyValueOf("", 3 + 86), this.audioTimecodeOffset);
      this.videoTimecodeOffset = props.getPropertyInt(FileChunk.getChars(33 - 24, ""), this.videoTimecodeOffset);
      this.logAbsTimecodes = props.getPropertyBoolean(FileChunk.getChars(-11 - -4, ""), this.logAbsTimecodes);
      this.fixFrameType = props.getPropertyBoolean(Base64.copyValueOf("", 21 * 53), this.fixFrameType);
      this.fixNalStartcodes = props.getPropertyBoolean(Base64.copyValueOf("", 18 - -58), this.fixNalStartcodes);
      this.fixNalMode = props.getPropertyInt(Base64.copyValueOf("", 263 / 68), this.fixNalMode);
      this.rebuildParamSets = props.getPropertyBoolean(FileChunk.getChars(33 * 39, ""), this.rebuildParamSets);
      this.passOnMetaData = props.getPropertyBoolean(Base64.copyValueOf("", 3 + 60), this.passOnMetaData);
      this.rewriteMetadata = props.getPropertyBoolean(FileChunk.getChars(5 * 23, ""), this.rewriteMetadata);

      // Per-packet timecode logging is turned on by its own property, or by debug logging together
      // with timecodeDebugEnabled.
      if ((props.getPropertyBoolean(FileChunk.getChars(72 - 50, ""), false)) || ((this.debugEnabled) && (this.timecodeDebugEnabled))) {
        this.timecodeDebug = new PacketTimecodeDebug();
      }
      if (this.audioTimecodeOffset != 0) {
        WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.getChars(35 * 7, "") + this.stream.getSrc() + Base64.copyValueOf("", 1 - -13) + this.audioTimecodeOffset);
      }
      if (this.videoTimecodeOffset != 0) {
        WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.copyValueOf("", -25 - -39) + this.stream.getSrc() + Base64.copyValueOf("", 100 + 32) + this.videoTimecodeOffset);
      }
      // Only here and in resetTimecodes is a sorter created, so usePacketSorter must be settled
      // before packets arrive.
      if (this.usePacketSorter) {
        this.packetSorter = new LiveReceiverPacketSorter();
        WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.getChars(6 + 51, "") + this.stream.getSrc() + Base64.copyValueOf("", 51 * 33) + this.packetSorterDelay);
      }
    }

    if (this.debugEnabled) {
      WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.getChars(127 + 84, "") + this.stream.getContextStr() + FileChunk.getChars(27 * 23, "") + this.useThreadedNotify);
      WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.copyValueOf("", 51 - 29) + this.stream.getContextStr() + Base64.copyValueOf("", -35 - 2) + this.flushInterval);
      WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.copyValueOf("", 51 * 41) + this.stream.getContextStr() + Base64.copyValueOf("", 105 - 14) + this.timecodeDebugEnabled);
    }
  }

  /**
   * Runs each runner setup once. Each flag is cleared even when the setup creates no runner, so a
   * stream with nothing configured never retries.
   */
  protected void initPacketizers()
  {
    if (this.needsPacketizerInit) {
      initPacketizerRunner();
      this.needsPacketizerInit = false;
    }

    if (this.needsDvrInit) {
      initDvrRunner();
      this.needsDvrInit = false;
    }

    if (this.needsTranscoderInit) {
      initTranscoders();
      this.needsTranscoderInit = false;
    }
  }

  private final void addDelayed(PacketizerDelayHolder p)
  {
    this.delayedCalls.add(p);
  }

  /**
   * Replays the held calls in arrival order. Types 1 to 5 are metadata, packet, timecode reset,
   * close and shutdown, as built by the callers. An exception in one call is logged and the
   * remaining calls still run; the list is emptied afterwards.
   */
  private final void runDelayed()
  {
    if (this.delayedCalls.size() > 0) {
      for (PacketizerDelayHolder p : this.delayedCalls) {
        try {
          switch (p.type) {
          case 1:
            if (this.transcoderRunner != null)
              this.transcoderRunner.handleOnMetadata(p.packet, p.timecode, p.merged);
            break;
          case 2:
            if (this.packetizerRunner != null)
              this.packetizerRunner.handlePacket(p.packet);
            if (this.transcoderRunner != null)
              this.transcoderRunner.handlePacket(p.packet);
            if (this.dvrRunner != null)
              this.dvrRunner.handlePacket(p.packet);
            break;
          case 3:
            if (this.packetizerRunner != null)
              this.packetizerRunner.resetTimecodes();
            if (this.transcoderRunner != null)
              this.transcoderRunner.resetTimecodes();
            if (this.dvrRunner != null)
              this.dvrRunner.resetTimecodes();
            break;
          case 4:
            if (this.transcoderRunner != null)
              this.transcoderRunner.close();
            break;
          case 5:
            if (this.transcoderRunner != null)
              this.transcoderRunner.shutdown();
            break;
          }
        } catch (Exception e) {
          WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -1 - -22) + this.stream.getContextStr() + "" + p.type + Base64.copyValueOf("", 43 * 29) + e.toString());
        }
      }

      this.delayedCalls.clear();
    }
  }

  /**
   * While mayDelay is set, calls are queued until the stream has a non-empty name or more than 100
   * calls are waiting. The backlog is then replayed before this call so order is kept. With an
   * empty name, calls 1 to 101 are queued, and call 102 sees 101 waiting, logs a warning and
   * releases them.
   */
  protected void newOnMetadata(AMFPacket packet, long newTimecode, boolean merged)
  {
    boolean canProcess = true;

    if (this.mayDelay) {
      if ((this.stream.getName().length() > 0) || (this.delayedCalls.size() > 100)) {
        if (this.delayedCalls.size() > 100) {
          WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 285 / 91) + this.stream.getContextStr() + FileChunk.getChars(55 * 51, ""));
        }

        if (this.delayedCalls.size() > 0) {
          initPacketizers();
          runDelayed();
        }

        this.mayDelay = false;
        canProcess = true;
      } else {
        addDelayed(new PacketizerDelayHolder(1, packet, newTimecode, merged));
        canProcess = false;
      }
    }

    // The runners are set up before the first direct call; after that, initPacketizers only checks
    // its flags.
    if (canProcess) {
      initPacketizers();
      if (this.transcoderRunner != null)
        this.transcoderRunner.handleOnMetadata(packet, newTimecode, merged);
    }
  }

  /**
   * Same delay rule as newOnMetadata. The packet reaches the packetizer, then the transcoder, then
   * the DVR runner, each only if it exists.
   */
  protected void newPacket(AMFPacket packet)
  {
    boolean canProcess = true;

    if (this.mayDelay) {
      if ((this.stream.getName().length() > 0) || (this.delayedCalls.size() > 100)) {
        if (this.delayedCalls.size() > 100) {
          WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 39 * 3) + this.stream.getContextStr() + FileChunk.getChars(105 + 1, ""));
        }

        if (this.delayedCalls.size() > 0) {
          initPacketizers();
          runDelayed();
        }

        this.mayDelay = false;
        canProcess = true;
      } else {
        addDelayed(new PacketizerDelayHolder(2, packet));
        canProcess = false;
      }
    }

    if (canProcess) {
      initPacketizers();
      if (this.packetizerRunner != null)
        this.packetizerRunner.handlePacket(packet);
      if (this.transcoderRunner != null)
        this.transcoderRunner.handlePacket(packet);
      if (this.dvrRunner != null)
        this.dvrRunner.handlePacket(packet);
    }
  }

  /**
   * Same delay rule. The timecode reset is forwarded to all three runners.
   */
  protected void resetTimecodePacketizer()
  {
    boolean canProcess = true;

    if (this.mayDelay) {
      if ((this.stream.getName().length() > 0) || (this.delayedCalls.size() > 100)) {
        if (this.delayedCalls.size() > 100) {
          WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 235 / 67) + this.stream.getContextStr() + FileChunk.getChars(51 + 20, ""));
        }

        if (this.delayedCalls.size() > 0) {
          initPacketizers();
          runDelayed();
        }

        this.mayDelay = false;
        canProcess = true;
      } else {
        addDelayed(new PacketizerDelayHolder(3));
        canProcess = false;
      }
    }

    if (canProcess) {
      initPacketizers();

      if (this.packetizerRunner != null) {
        this.packetizerRunner.resetTimecodes();
      }
      if (this.transcoderRunner != null) {
        this.transcoderRunner.resetTimecodes();
      }
      if (this.dvrRunner != null)
        this.dvrRunner.resetTimecodes();
    }
  }

  /**
   * The forced flush runs first so packets already queued reach packetList before the state is
   * wiped; the list is then replaced with an empty one. Unlike close, seqCounter and packetSeq
   * keep counting.
   */
  public void resetTimecodes() {
    WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(103 - 57, "") + this.stream.getContextStr() + Base64.copyValueOf("", 27 * 55));

    checkFlush(0L, true);

    this.pendingPackets.clear();
    this.packetSorter = new LiveReceiverPacketSorter();
    this.lastKeyFrame = null;
    this.maxSeenTimecode = -1L; this.lastFlushTimecode = -1L;
    this.lastCheckTime = -1L; this.lastFlushRTTime = -1L;
    this.lastFlushTime = -1L; this.lastQueueNotifyTime = -1L;
    this.lastAudioTC = -1L; this.lastVideoTC = -1L; this.lastDataTC = -1L;
    this.lastSentAudioTC = -1L; this.lastSentVideoTC = -1L; this.lastSentDataTC = -1L;
    this.lastFlushAudioTC = -1L; this.lastFlushVideoTC = -1L; this.lastFlushDataTC = -1L;
    this.timecodeOffset = 0L;
    this.maxTimecode.set(-1L);
    this.maxTimecodeSeq.set(-1L);
    this.trimStalls = 0;
    this.hasTrimmed = false;
    this.timecodeSuppressed = false;
    this.timecodeResume = false;
    this.videoCodecId = -1;
    this.audioCodecId = -1;
    this.timecodeBaseMillis = -1L;
    this.timecodeBaseTC = -1L;
    this.packetList.set(new ArrayList());
    this.lastKeyFramePacket.set(null);
    this.metadataPacket.set(null);
    // Clearing the config maps means codec lookups return null until new config packets arrive.
    this.videoCodecConfigs.clear();
    this.videoCodecConfigCount = 0;
    this.lastVideoConfigPacket.set(null);
    this.audioCodecConfigs.clear();
    this.audioCodecConfigCount = 0;
    this.lastAudioConfigPacket.set(null);
    this.notifyAudioConfig = true;
    this.notifyVideoConfig = true;

    if (this.timecodeDebug != null) {
      this.timecodeDebug = new PacketTimecodeDebug();
    }
    // Runners are reset last, after local state is clean. The call may be held back by the delay
    // rule.
    resetTimecodePacketizer();
  }

  /**
   * Returns how many bytes the packet under assembly still lacks, or the caller's count unchanged
   * when no packet is in progress.
   */
  public int getVideoMissing(int count) {
    if (this.videoPacket != null) {
      count = this.videoPacket.getMissing();
    }
    return count;
  }

  public int getDataMissing(int count) {
    if (this.dataPacket != null) {
      count = this.dataPacket.getMissing();
    }
    return count;
  }

  public int getAudioMissing(int count) {
    if (this.audioPacket != null) {
      count = this.audioPacket.getMissing();
    }
    return count;
  }

  /**
   * packetSize sizes the buffer of a new packet. Type 8 is the FLV audio tag type and 9 the video
   * tag type; data packets take the stream's data type.
   */
  private final void ensureAudioPacket(int packetSize) {
    if (this.audioPacket == null) {
      this.audioPacket = new AMFPacket(8, this.src, packetSize);
    }
  }

  private final void ensureVideoPacket(int packetSize) {
    if (this.videoPacket == null) {
      this.videoPacket = new AMFPacket(9, this.src, packetSize);
    }
  }

  private final void ensureDataPacket(int packetSize) {
    if (this.dataPacket == null) {
      this.dataPacket = new AMFPacket(this.stream.getDataType(), this.src, packetSize);
    }
  }

  /**
   * Drops a half-built packet with a warning, so the next chunks start a fresh packet rather than
   * joining the old bytes.
   */
  public void startVideoPacket()
  {
    if (this.videoPacket != null) {
      WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 440 / 66) + this.stream.getContextStr() + FileChunk.getChars(19 + 24, ""));
      this.videoPacket = null;
    }
  }

  /**
   * Appends one chunk to the video packet under assembly. Only when addData returns 0, which the
   * code treats as complete, does the packet get parsed, repaired, stored as config, timed and
   * queued. A rejected license makes it drop every chunk.
   */
  public void addVideoData(byte[] buffer, int off, int len, int packetSize, long newTimecode)
  {
    boolean firstPacket = false;
    synchronized (this.licenseLock) {
      if (this.licenseCheckPending) {
        firstPacket = true;
        this.licenseCheckPending = false;
      }
    }

    // First packet only: for a transcode result, a hash is built over the stream extension, the
    // name and a hex form of a stored value. If it equals the stream's getTss value, license
    // template 8 is used instead of 0.
    if (firstPacket) {
      IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
      int template = 0;
      if (this.stream.isTranscodeResult()) {
        byte[] binSInfo = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
        byte[] sa = (this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(binSInfo) + Base64.copyValueOf("", 5 + 15)).getBytes();
        int hash = 2147483647;
        for (int i = 0; i < sa.length; i++)
          hash = hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ sa[i];
        if ((hash & 0x7FFFFFFF) == ((MediaStream)this.stream).getTss())
          template = 8;
      }
      this.licenseHolder = this.stream.getStreams().addLicense(this.stream, template);

      if ((this.licenseHolder != null) && (!this.licenseHolder.isValid())) {
        WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.copyValueOf("", 7 + 41), appInstance.getContextStr() + "" + this.stream.getName()));
      }

    }

    if ((this.licenseHolder != null) && (!this.licenseHolder.isValid())) {
      return;
    }
    ensureVideoPacket(packetSize);
    // Whatever happens in the try block, videoPacket is reset to null afterwards, so a packet that
    // throws is dropped and does not block the next one.
    if (this.videoPacket.addData(buffer, off, len) == 0) {
      try {
        // The offset is applied once here; config map keys, maxTimecode and flush checks all use
        // the shifted value.
        long timecode = newTimecode + this.videoTimecodeOffset;

        int codecId = -1;
        int firstByte = 0;
        int secondByte = 0;
        boolean isSpecial = false; boolean isSEKConfig = false; boolean isEOS = false; boolean isEOSConfig = false; boolean isConfig = false;
        boolean sendTimecode = true;

        // In an FLV video tag the low nibble of the first byte is the codec id and the high nibble
        // the frame type. The second byte is the packet kind for the codecs handled below.
        if (packetSize >= 1) {
          firstByte = this.videoPacket.getFirstByte();
          codecId = firstByte & 0xF;
        }

        if (packetSize >= 2) {
          secondByte = this.videoPacket.getSecondByte();
        }

        // Two-byte marker packets: second byte 0 starts suppression, 1 schedules resume. Both
        // markers, and every video packet between them, skip the sending block. Example: marker 0,
        // frames, marker 1 leaves only the frames after marker 1 queued.
        if ((packetSize == 2) && ((firstByte & 0x50) == 80) && ((secondByte == 0) || (secondByte == 1)))
        {
          isSpecial = true;
          isSEKConfig = secondByte == 0;
          isEOS = secondByte == 1;
          if (isSEKConfig) {
            this.timecodeSuppressed = true;
            this.timecodeResume = false;
          } else if (isEOS) {
            this.timecodeResume = true;
          }
        }

        if (this.timecodeSuppressed) {
          sendTimecode = false;
        }
        // Suppression is lifted only after sendTimecode has been decided, so the end marker itself
        // is still held back.
        if (this.timecodeResume) {
          this.timecodeSuppressed = false;
        }
        if (codecId != -1) {
          synchronized (this.videoCodecConfigs) {
            this.videoCodecId = codecId;
          }
        }
        if ((packetSize >= 2) && (codecId != -1))
        {
          // Codec id 7 is H.264 in FLV. Its data starts at byte 5, after the packet type and a
          // 3-byte composition time.
          if (codecId == 7) {
            // Taken from the config in effect at this timecode; 4 when none is known.
            int nalUnitSizeLength = getNALUnitSizeLength(timecode);

            // Packet kind 1 carries NAL units. Config packets and markers skip the repairs below.
            if ((!isSpecial) && (secondByte == 1) && (packetSize > 13))
            {
              byte[] frameData = this.videoPacket.getData();

              int curSize = 5;
              int nalUnitSize = BufferUtils.byteArrayToInt(frameData, curSize, nalUnitSizeLength);
              curSize += nalUnitSizeLength;

              // a single NAL unit holding Annex B start codes is converted to length-prefixed NAL units
              if ((nalUnitSize == packetSize - curSize) && (frameData[(curSize + 0)] == 0) && (frameData[(curSize + 1)] == 0) && (frameData[(curSize + 2)] == 0) && (frameData[(curSize + 3)] == 1))
              {
                // The outer length field is dropped, so each 4-byte start code then serves as the
                // slot for a 4-byte length. Example: with start codes at 5 and 15 in a 26-byte
                // array, 6 is written at 5 (15-5-4) and 7 at 15 (26-15-4).
                byte[] newFrameData = new byte[packetSize - nalUnitSizeLength];
                System.arraycopy(frameData, 0, newFrameData, 0, 5);
                System.arraycopy(frameData, 5 + nalUnitSizeLength, newFrameData, 5, packetSize - (5 + nalUnitSizeLength));
                this.videoPacket.setDataBuffer(newFrameData);
                int lastStartcode = 5; for (int i = 5 + 4; i < newFrameData.length - 4; i++) {
                  if ((newFrameData[(i + 0)] == 0) && (newFrameData[(i + 1)] == 0) && (newFrameData[(i + 2)] == 0) && (newFrameData[(i + 3)] == 1))
                  {
                    nalUnitSize = i - lastStartcode - 4;
                    BufferUtils.intToByteArray(nalUnitSize, newFrameData, lastStartcode, 4);
                    lastStartcode = i;
                  }
                }
                nalUnitSize = newFrameData.length - lastStartcode - 4;
                BufferUtils.intToByteArray(nalUnitSize, newFrameData, lastStartcode, 4);
              }

              // Sizes are re-read after each step because any of them may have replaced the
              // packet's buffer.
              int newPacketSize = this.videoPacket.getSize();
              // Only for 4-byte lengths. If the helper throws, the error is logged and the
              // unrepaired data stays.
              if ((nalUnitSizeLength == 4) && (this.fixNalStartcodes) && (newPacketSize > 5)) {
                try {
                  byte[] fixedFrameData = H264Utils.fixH264VideoNALLenStartcodeMix(this.videoPacket.getData(), 5, this.videoPacket.getSize() - 5, this.fixNalMode);
                  this.videoPacket.setDataBuffer(fixedFrameData);
                } catch (Exception e) {
                  WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(35 * 59, "") + e.toString());
                }
                newPacketSize = this.videoPacket.getSize();
              }

              // When the header's frame type and the type derived from the NAL units are both in 1
              // to 3 and differ, the header nibble is replaced. Example: a header 0x27 over
              // key-frame data becomes 0x17. firstByte is updated too, so the rebuild below sees
              // the corrected type.
              if ((this.fixFrameType) && (newPacketSize > 5)) {
                int intFrameType = -1;
                try {
                  intFrameType = H264Utils.extractFrameType(this.videoPacket.getData(), 5, this.videoPacket.getSize() - 5, nalUnitSizeLength);
                } catch (Exception e) {
                  WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 608 / 170) + e.toString());
                }

                int origFrameType = FLVUtils.getFrameType(firstByte);
                if ((origFrameType != intFrameType) && (origFrameType >= 1) && (origFrameType <= 3) && (intFrameType >= 1) && (intFrameType <= 3))
                {
                  byte[] typeData = this.videoPacket.getData();
                  firstByte = typeData[0] = (byte)((typeData[0] & 0xF) | intFrameType << 4);
                }
              }

              // Splits the frame into length-prefixed NAL units and notes where an access unit
              // delimiter (type 9), SPS (7) and PPS (8) appear. Missing units are then inserted
              // and the frame rebuilt.
              if ((this.rebuildParamSets) && (newPacketSize > 5))
              {
                int frameType = FLVUtils.getFrameType(firstByte);
                frameData = this.videoPacket.getData();

                int indxAUD = -1; int indxSPS = -1; int indxPPS = -1;
                List<TmpNalPtr> tmpNALUs = new ArrayList<TmpNalPtr>();
                int i = 5;

                // Stops once fewer than a length field plus a header byte remain. Each entry spans
                // its length field and body.
                while (i + nalUnitSizeLength + 1 <= newPacketSize) {
                  nalUnitSize = BufferUtils.byteArrayToInt(frameData, i, nalUnitSizeLength);
                  byte nalUnitType = (byte)(frameData[(i + nalUnitSizeLength)] & 0x1F);
                  if (nalUnitType == 9) {
                    indxAUD = i;
                  } else if (nalUnitType == 7) {
                    indxSPS = i;
                  } else if (nalUnitType == 8) {
                    indxPPS = i;
                  }
                  tmpNALUs.add(new TmpNalPtr(frameData, i, nalUnitSize + nalUnitSizeLength));
                  i += nalUnitSizeLength + nalUnitSize;
                }

                boolean rebuild = false;

                // insert an access unit delimiter when the frame has none
                if (indxAUD < 0) {
                  // The delimiter's length field holds 2 in its last byte. Then come type 9 and
                  // one payload byte: 0x10 for key frames, 0x50 for frame type 3 and 0x30
                  // otherwise. In H.264 terms these are primary_pic_type 0, 2 and 1 followed by
                  // the stop bit.
                  byte[] arr = new byte[nalUnitSizeLength + 2];
                  arr[(nalUnitSizeLength - 1)] = 2;
                  arr[(nalUnitSizeLength + 0)] = 9;

                  arr[(nalUnitSizeLength + 1)] = 48;
                  if (frameType == 1) {
                    arr[(nalUnitSizeLength + 1)] = 16;
                  } else if (frameType == 3) {
                    arr[(nalUnitSizeLength + 1)] = 80;
                  }

                  // The delimiter goes first, ahead of every other unit.
                  tmpNALUs.add(0, new TmpNalPtr(arr, 0, arr.length));
                  rebuild = true;
                }

                // key frames without parameter sets get them from the codec config
                if ((frameType == 1) && ((indxSPS < 0) || (indxPPS < 0))) {
                  AMFPacket videoCodecFormatPacket = getVideoCodecConfigPacket(timecode);
                  if (videoCodecFormatPacket != null) {
                    byte[] fb = videoCodecFormatPacket.getData();
                    if (fb != null) {
                      int fbSize = videoCodecFormatPacket.getSize();
                      if (fbSize > 5) {
                        // Splits the stored AVC config into its SPS and PPS list; only the first
                        // PPS is used. The inserted units go at positions 1 and 2 of the unit
                        // list.
                        H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(fb, 5, fbSize - 5);
                        if ((codecConfigParts.sps != null) && (codecConfigParts.ppss != null)) {
                          if (indxSPS < 0) {
                            byte[] fsps = codecConfigParts.sps;
                            byte[] sps = new byte[fsps.length + nalUnitSizeLength];
                            BufferUtils.intToByteArray(fsps.length, sps, 0, nalUnitSizeLength);
                            sps[nalUnitSizeLength] = 7;
                            System.arraycopy(fsps, 0, sps, nalUnitSizeLength, fsps.length);
                            tmpNALUs.add(1, new TmpNalPtr(sps, 0, sps.length));
                            rebuild = true;
                          }
                          if (indxPPS < 0) {
                            byte[] fpps = codecConfigParts.ppss.get(0);
                            byte[] pps = new byte[fpps.length + nalUnitSizeLength];
                            BufferUtils.intToByteArray(fpps.length, pps, 0, nalUnitSizeLength);
                            pps[nalUnitSizeLength] = 8;
                            System.arraycopy(fpps, 0, pps, nalUnitSizeLength, fpps.length);
                            tmpNALUs.add(2, new TmpNalPtr(pps, 0, pps.length));
                            rebuild = true;
                          }
                        }
                      }
                    }
                  }
                }
                // The new buffer is sized as the 5-byte header plus every entry, set on the
                // packet, then filled in place. frameData still points at the old array, so the
                // header and the original units copy from there.
                if (rebuild) {
                  int newSize = 5;
                  for (TmpNalPtr nalPtr : tmpNALUs) {
                    newSize += nalPtr.length;
                  }

                  byte[] finalFrameData = new byte[newSize];
                  this.videoPacket.setDataBuffer(finalFrameData);
                  newPacketSize = this.videoPacket.getSize();

                  int pos = 0;
                  System.arraycopy(frameData, 0, finalFrameData, pos, 5);
                  pos += 5;
                  for (TmpNalPtr nalPtr : tmpNALUs) {
                    System.arraycopy(nalPtr.data, nalPtr.offset, finalFrameData, pos, nalPtr.length);
                    pos += nalPtr.length;
                  }

                }

              }

              // SEI messages are only parsed when listeners exist. A listener may change them, and
              // the changed messages are written back into the packet.
              if (!this.stream.isVideoH264SEIListenerEmpty()) {
                H264SEIMessages sei = H264SEIMessages.extractSEIMessages(this.videoPacket, nalUnitSizeLength);
                if (sei != null) {
                  this.stream.notifyVideoH264Packet(this.videoPacket, sei);
                  if (sei.isModified()) {
                    sei.injectSEIMessages(this.videoPacket, nalUnitSizeLength);
                  }
                }
              }
            }

            // Packet kind 0 is the codec config. It is stored under its timecode and also still
            // queued like any other packet.
            if ((!isSpecial) && (secondByte == 0)) {
              isConfig = true;
              synchronized (this.videoCodecConfigs) {
                this.videoCodecConfigs.put(new Long(timecode), this.videoPacket);
                this.lastVideoConfigPacket.set(this.videoPacket);
                this.videoCodecConfigCount = this.videoCodecConfigs.size();
              }
              notifyCodecInfoVideo(codecId, this.videoPacket);
            }
          } else if (codecId == 11) {
            if ((!isSpecial) && (secondByte == 0)) {
              isConfig = true;
              synchronized (this.videoCodecConfigs) {
                this.videoCodecConfigs.put(new Long(timecode), this.videoPacket);
                this.lastVideoConfigPacket.set(this.videoPacket);
                this.videoCodecConfigCount = this.videoCodecConfigs.size();
              }

              notifyCodecInfoVideo(codecId, this.videoPacket);
            }
          } else if (codecId == 8) {
            if ((!isSpecial) && (secondByte == 0)) {
              isConfig = true;
              synchronized (this.videoCodecConfigs) {
                this.videoCodecConfigs.put(new Long(timecode), this.videoPacket);
                this.lastVideoConfigPacket.set(this.videoPacket);
                this.videoCodecConfigCount = this.videoCodecConfigs.size();
              }

              notifyCodecInfoVideo(codecId, this.videoPacket);
            }
          } else if (codecId == 10) {
            if ((!isSpecial) && (secondByte == 0)) {
              isConfig = true;
              synchronized (this.videoCodecConfigs) {
                this.videoCodecConfigs.put(new Long(timecode), this.videoPacket);
                this.lastVideoConfigPacket.set(this.videoPacket);
                this.videoCodecConfigCount = this.videoCodecConfigs.size();
              }

              notifyCodecInfoVideo(codecId, this.videoPacket);
            }
          } else {
            if (this.lastVideoConfigPacket.get() != null)
            {
              synchronized (this.videoCodecConfigs) {
                this.videoCodecConfigs.put(new Long(timecode), null);
                this.lastVideoConfigPacket.set(null);
                this.videoCodecConfigCount = this.videoCodecConfigs.size();
              }
            }
            if (this.notifyVideoConfig) {
              notifyCodecInfoVideo(codecId, this.videoPacket);
              this.notifyVideoConfig = false;
            }
          }
        }

        // The delta is taken before lastVideoTC moves, so the first video packet gets 0.
        long deltaTimecode = this.lastVideoTC == -1L ? 0L : timecode - this.lastVideoTC;

        if (sendTimecode) {
          this.seqCounter += 1L;
          this.lastVideoTC = timecode;

          // The maximum rises with any larger timecode, or is overwritten when more than 10
          // packets passed since it last changed. Example: 50000 set at seq 100, then timecodes
          // restart near 0; the packet at seq 111 replaces it.
          if ((this.seqCounter - this.maxTimecodeSeq.get() > 10L) || (timecode > this.maxTimecode.get()))
          {
            this.maxTimecode.set(timecode);
            this.maxTimecodeSeq.set(this.seqCounter);
          }

          this.videoPacket.setTimecodes(deltaTimecode, timecode);

          // The first 30 video packets each reset the baseline, so the 30th becomes the reference.
          // Later packets log expected wall time minus actual. Example: baseline tc 0 at 1000 ms,
          // packet tc 2000 arriving at 2950 ms logs 50.
          if (this.timecodeDebug != null) {
            long packetTimeMillis = System.currentTimeMillis();

            if (this.timecodeDebug.videoCount < 30) {
              this.timecodeDebug.videoStartMillis = packetTimeMillis;
              this.timecodeDebug.videoStartTC = timecode;
              this.timecodeDebug.videoCount += 1;
            } else {
              String firstByteHex = StringUtils.intToHexStr(this.videoPacket.getFirstByte() & 0xFF, 2);
              String sizeStr = StringUtils.intToStr(packetSize, 5);
              long diff = this.timecodeDebug.videoStartMillis + (timecode - this.timecodeDebug.videoStartTC) - packetTimeMillis;
              String diffStr = diff + "";
              if (diff > 0L) {
                diffStr = " " + diff;
              }
              String str = Base64.copyValueOf("", 55 * 31) + this.stream.getContextStr() + Base64.copyValueOf("", 25 - 23) + firstByteHex + FileChunk.getChars(63 + 45, "") + sizeStr + FileChunk.getChars(48 - 2, "") + timecode + "" + deltaTimecode + FileChunk.getChars(80 + 59, "") + packetTimeMillis + "" + diffStr;
              if (this.debugEnabled)
                WMSLoggerFactory.getLogger(null).debug(str);
              else {
                WMSLoggerFactory.getLogger(null).info(str);
              }
            }
          }
          // Sorter packets get their sequence number at flush; direct packets take seqCounter now.
          if (this.usePacketSorter) {
            this.packetSorter.addVideo(this.videoPacket, System.currentTimeMillis());
          } else {
            this.videoPacket.setSeq(this.seqCounter);
            this.pendingPackets.add(this.videoPacket);
          }

          if (FLVUtils.isVideoKeyFrame(this.videoPacket)) {
            this.lastKeyFrame = this.videoPacket;
            if (this.logAbsTimecodes) {
              long absTimecode = this.videoPacket.getAbsTimecode();
              long absTT = absTimecode;
              // For H.264 the logged time adds the composition offset read from bytes 2 to 4.
              if ((codecId == 7) && (packetSize >= 5)) {
                int compositionTime = (int)BufferUtils.byteArrayToLong(this.videoPacket.getData(), 2, 3);
                absTimecode += compositionTime;
              }
              WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 33 * 45) + this.stream.getContextStr() + Base64.copyValueOf("", 66 + 65) + absTT + FileChunk.getChars(27 * 59, "") + absTimecode);
            }
          }

          // Runners see the packet before the flush check, so they get it even when it waits in
          // the queue.
          newPacket(this.videoPacket);
          checkFlush(timecode, false);
        }
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 97 + 40) + this.stream.getContextStr() + Base64.copyValueOf("", 1426 / 213) + e.toString());
      }
      this.videoPacket = null;
    }
  }

  /**
   * Tests only the low nibble, which holds the codec id in a video first byte.
   */
  public boolean isH264(int codecId)
  {
    return (codecId & 0xF) == 7;
  }

  /**
   * Builds codec info for an audio codec and passes it to stream listeners. AAC decodes the config
   * after the 2-byte header. Id 9 is read as a WebM track. MP3 parses the 4-byte frame header
   * after the 1-byte header; mode 3, single channel, gives 1 channel and every other mode 2. Other
   * codecs report only the id. If decoding fails, no listener is called.
   */
  public void notifyCodecInfoAudio(int codecId, AMFPacket packet)
  {
    MediaCodecInfoAudio mediaCodecInfoAudio = null;

    if (codecId == 10) {
      try {
        byte[] fb = packet.getData();
        AACFrame aacFrame = AACUtils.decodeAACCodecConfig(fb, 2);
        if (aacFrame != null) {
          byte[] codecConfig = new byte[fb.length - 2];
          System.arraycopy(fb, 2, codecConfig, 0, codecConfig.length);
          mediaCodecInfoAudio = new MediaCodecInfoAudio();
          mediaCodecInfoAudio.setCodecId(codecId);
          mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
          mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
          mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
          mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
          mediaCodecInfoAudio.setCodecConfig(codecConfig);
        }
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(279 / 66, "") + this.stream.getContextStr() + FileChunk.getChars(37 - -10, "") + e.toString());
      }
    } else if (codecId == 9) {
      try {
        byte[] fb = packet.getData();
        mediaCodecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(fb, 2, fb.length - 2);
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-35 - 48, "") + this.stream.getContextStr() + Base64.copyValueOf("", 419 / 108) + e.toString());
      }
    } else if (codecId == 2) {
      try {
        byte[] fb = packet.getData();
        if (fb.length > 1 + 4) {
          byte[] header = new byte[4];
          MP3HeaderData mp3HeaderData = new MP3HeaderData();
          System.arraycopy(fb, 1, header, 0, 4);
          int intHeader = MP3BufferedDecoder.syncHeader((byte)0, header, mp3HeaderData);
          if (intHeader != 0) {
            MP3BufferedDecoder.decodeHeader(intHeader, 0, mp3HeaderData);
            int audioChannels = 2;
            switch (mp3HeaderData.h_mode) {
            case 0:
              audioChannels = 2;
              break;
            case 1:
              audioChannels = 2;
              break;
            case 2:
              audioChannels = 2;
              break;
            case 3:
              audioChannels = 1;
            }

            mediaCodecInfoAudio = new MediaCodecInfoAudio();
            mediaCodecInfoAudio.setCodecId(codecId);
            mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
            mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
            mediaCodecInfoAudio.setAudioChannels(audioChannels);
            mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
          }
        }
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 114 + 23) + this.stream.getContextStr() + Base64.copyValueOf("", 48 - 61) + e.toString());
      }
    }
    else {
      mediaCodecInfoAudio = new MediaCodecInfoAudio();
      mediaCodecInfoAudio.setCodecId(codecId);
    }

    if (mediaCodecInfoAudio != null)
      try {
        this.stream.notifyActionOnCodecInfoAudio(mediaCodecInfoAudio);
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 11 - 62) + this.stream.getContextStr() + FileChunk.getChars(61 * 21, "") + e.toString());
      }
  }

  /**
   * Video counterpart: for H.264, MPEG-2, MPEG-4 and WebM the bytes after the 5-byte header are
   * decoded, and the width, height, profile, level and frame rate found are passed on. Unknown
   * codecs report only the id. Decoding errors are logged and leave nothing to notify.
   */
  public void notifyCodecInfoVideo(int codecId, AMFPacket packet)
  {
    MediaCodecInfoVideo mediaCodecInfoVideo = null;

    if (codecId == 7) {
      try {
        byte[] fb = packet.getData();
        H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(fb, 5);

        if (h264CodecConfigInfo != null) {
          mediaCodecInfoVideo = new MediaCodecInfoVideo();
          byte[] codecConfig = new byte[fb.length - 5];
          System.arraycopy(fb, 5, codecConfig, 0, codecConfig.length);
          mediaCodecInfoVideo.setCodecId(codecId);
          mediaCodecInfoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
          mediaCodecInfoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);
          mediaCodecInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
          mediaCodecInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
          mediaCodecInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
          mediaCodecInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
          mediaCodecInfoVideo.setFrameRate(h264CodecConfigInfo.frameRate);
          mediaCodecInfoVideo.setCodecConfig(codecConfig);
        }
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(21 - 13, "") + this.stream.getContextStr() + Base64.copyValueOf("", 11 * 3) + e.toString());
      }
    } else if (codecId == 8) {
      try {
        byte[] fb = packet.getData();
        mediaCodecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(fb, 5, fb.length - 5);
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -14 - -32) + this.stream.getContextStr() + Base64.copyValueOf("", 1325 / 208) + e.toString());
      }
    } else if (codecId == 11) {
      try {
        byte[] fb = packet.getData();
        MPEG2CodecConfigInfo mPEG2CPCC = MPEG2Utils.decodeConfigBytes(fb, 5, fb.length - 5);

        if (mPEG2CPCC != null) {
          mediaCodecInfoVideo = new MediaCodecInfoVideo();
          byte[] codecConfig = new byte[fb.length - 5];
          System.arraycopy(fb, 5, codecConfig, 0, codecConfig.length);
          mediaCodecInfoVideo.setCodecId(codecId);
          mediaCodecInfoVideo.setVideoLevel(mPEG2CPCC.level);
          mediaCodecInfoVideo.setVideoProfile(mPEG2CPCC.profile);
          mediaCodecInfoVideo.setVideoWidth(mPEG2CPCC.frameWidth);
          mediaCodecInfoVideo.setVideoHeight(mPEG2CPCC.frameHeight);
          mediaCodecInfoVideo.setDisplayWidth(mPEG2CPCC.displayWidth);
          mediaCodecInfoVideo.setDisplayHeight(mPEG2CPCC.displayHeight);
          mediaCodecInfoVideo.setFrameRate(mPEG2CPCC.frameRate);
          mediaCodecInfoVideo.setCodecConfig(codecConfig);
        }
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 33 + 24) + this.stream.getContextStr() + Base64.copyValueOf("", 99 - 83) + e.toString());
      }
    } else if (codecId == 10) {
      try {
        byte[] fb = packet.getData();
        MPEG4CodecConfigInfo mPEG4CPCC = MPEG4Utils.decodeConfigBytes(fb, 5, fb.length - 5);
        if (mPEG4CPCC != null) {
          mediaCodecInfoVideo = new MediaCodecInfoVideo();
          byte[] codecConfig = new byte[fb.length - 5];
          System.arraycopy(fb, 5, codecConfig, 0, codecConfig.length);
          mediaCodecInfoVideo.setCodecId(codecId);
          mediaCodecInfoVideo.setVideoLevel(mPEG4CPCC.level);
          mediaCodecInfoVideo.setVideoProfile(mPEG4CPCC.profile);
          mediaCodecInfoVideo.setVideoWidth(mPEG4CPCC.frameWidth);
          mediaCodecInfoVideo.setVideoHeight(mPEG4CPCC.frameHeight);
          mediaCodecInfoVideo.setDisplayWidth(mPEG4CPCC.displayWidth);
          mediaCodecInfoVideo.setDisplayHeight(mPEG4CPCC.displayHeight);
          mediaCodecInfoVideo.setFrameRate(mPEG4CPCC.frameRate);
          mediaCodecInfoVideo.setCodecConfig(codecConfig);
        }
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(124 - 27, "") + this.stream.getContextStr() + Base64.copyValueOf("", -53 - 55) + e.toString());
      }
    }
    else {
      mediaCodecInfoVideo = new MediaCodecInfoVideo();
      mediaCodecInfoVideo.setCodecId(codecId);
    }

    if (mediaCodecInfoVideo != null)
      try {
        this.stream.notifyActionOnCodecInfoVideo(mediaCodecInfoVideo);
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1049 / 165, "") + this.stream.getContextStr() + Base64.copyValueOf("", 1076 / 169) + e.toString());
      }
  }

  /**
   * Drops a half-built data packet with a warning so the next chunk starts clean.
   */
  public void startDataPacket()
  {
    if (this.dataPacket != null) {
      WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 40 - -37) + this.stream.getContextStr() + FileChunk.getChars(19 * 5, ""));
      this.dataPacket = null;
    }
  }

  /**
   * Assembles a data message. When a complete message is an object or mixed-array event, it is
   * merged with the previous metadata, published as a new type 18 packet and optionally written
   * back. Data packets take their timecode unshifted and force a flush.
   */
  public void addDataData(byte[] buffer, int off, int len, int packetSize, long newTimecode)
  {
    boolean firstPacket = false;
    synchronized (this.licenseLock) {
      if (this.licenseCheckPending) {
        firstPacket = true;
        this.licenseCheckPending = false;
      }
    }

    if (firstPacket) {
      IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
      int template = 0;
      if (this.stream.isTranscodeResult()) {
        byte[] binSInfo = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
        byte[] sa = (this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(binSInfo) + FileChunk.getChars(17 * 43, "")).getBytes();
        int hash = 2147483647;
        for (int i = 0; i < sa.length; i++)
          hash = hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ sa[i];
        if ((hash & 0x7FFFFFFF) == ((MediaStream)this.stream).getTss())
          template = 8;
      }
      this.licenseHolder = this.stream.getStreams().addLicense(this.stream, template);

      if ((this.licenseHolder != null) && (!this.licenseHolder.isValid())) {
        WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.getChars(-15 - -33, ""), appInstance.getContextStr() + "" + this.stream.getName()));
      }

    }

    if ((this.licenseHolder != null) && (!this.licenseHolder.isValid())) {
      return;
    }
    ensureDataPacket(packetSize);
    if (this.dataPacket.addData(buffer, off, len) == 0) {
      boolean metadataMerged = false;
      boolean queuePacket = true;
      try
      {
        // A leading zero byte is skipped before AMF parsing. Lists with fewer than two items, or
        // without a string first, pass through unparsed.
        byte[] localBuf = this.dataPacket.getData();
        if ((localBuf != null) && (localBuf.length > 0)) {
          int pos = 0;
          if (localBuf[0] == 0) {
            pos++;
          }
          AMFDataList dataList = new AMFDataList(localBuf, pos, localBuf.length - pos);
          if ((dataList.size() > 1) && (dataList.get(0).getType() == AMFData.DATA_TYPE_STRING)) {
            String eventName = dataList.getString(0);

            boolean mergeOnMetadata = this.stream.isMergeOnMetadata();

            // A matching wrapper event is stripped from the list and forces a merge. The wrapped
            // packet is dropped from the queue unless passOnMetaData is set.
            if (eventName.equals(Base64.copyValueOf("", 98 + 100))) {
              if (!this.passOnMetaData) {
                queuePacket = false;
              }
              metadataMerged = true;
              mergeOnMetadata = true;
              dataList.remove(0);
            }

            // The event name is compared case-insensitively, and only object or mixed-array
            // payloads are merged.
            if ((dataList.size() > 1) && (dataList.get(0).getType() == AMFData.DATA_TYPE_STRING) && (dataList.getString(0).equalsIgnoreCase(FileChunk.getChars(32 - 29, "")))) {
              int type = dataList.get(1).getType();
              if ((type == AMFData.DATA_TYPE_OBJECT) || (type == AMFData.DATA_TYPE_MIXED_ARRAY)) {
                AMFDataObj metaObj = new AMFDataObj();
                // Keys from the previous metadata are copied first and the new keys are laid over
                // them, so new values win. Example: previous {width:640, height:360} and new
                // {width:1280} give {width:1280, height:360}. If the previous packet cannot be
                // parsed, only the new keys are used.
                if (mergeOnMetadata) {
                  AMFPacket lastMetadataPacket = this.metadataPacket.get();
                  AMFDataList lastDataList = null;
                  if (lastMetadataPacket != null)
                    try {
                      lastDataList = new AMFDataList(lastMetadataPacket.getData());
                    } catch (Exception e) {
                    }
                  if ((lastDataList != null) && (lastDataList.size() > 1)) {
                    int lType = lastDataList.get(1).getType();

                    if (lType == AMFData.DATA_TYPE_OBJECT) {
                      AMFDataObj amfDataObj = (AMFDataObj)lastDataList.get(1);
                      for (String key : amfDataObj.getKeys()) {
                        metaObj.put(key, amfDataObj.get(key));
                      }
                    } else if (lType == AMFData.DATA_TYPE_MIXED_ARRAY) {
                      AMFDataMixedArray amfDataArray = (AMFDataMixedArray)lastDataList.get(1);
                      for (String key : amfDataArray.getKeys()) {
                        metaObj.put(key, amfDataArray.get(key));
                      }
                    }

                  }

                }

                if (type == AMFData.DATA_TYPE_OBJECT) {
                  AMFDataObj amfDataObj = (AMFDataObj)dataList.get(1);
                  for (String key : amfDataObj.getKeys()) {
                    metaObj.put(key, amfDataObj.get(key));
                  }
                } else if (type == AMFData.DATA_TYPE_MIXED_ARRAY) {
                  AMFDataMixedArray amfDataArray = (AMFDataMixedArray)dataList.get(1);
                  for (String key : amfDataArray.getKeys()) {
                    metaObj.put(key, amfDataArray.get(key));
                  }
                }

                AMFDataList mergedDataList = new AMFDataList();
                mergedDataList.add(new AMFDataItem(FileChunk.getChars(247 / 38, "")));
                mergedDataList.add(metaObj);
                byte[] mergedBuf = mergedDataList.serialize();

                // The merged packet is type 18 with source 0. Stream listeners are notified before
                // the runners. It is stored last, so the next merge builds on it.
                AMFPacket metadataPacket = new AMFPacket(18, 0, mergedBuf.length);
                metadataPacket.addData(mergedBuf, 0, mergedBuf.length);

                this.stream.notifyActionOnMetaData(metadataPacket);

                newOnMetadata(metadataPacket, newTimecode, metadataMerged);
                this.metadataPacket.set(metadataPacket);

                // Rewriting also forces the packet to be queued, even when the wrapper check above
                // had dropped it.
                if (this.rewriteMetadata) {
                  this.dataPacket.setDataBuffer(mergedBuf);
                  queuePacket = true;
                }
              }
            }
          }
        }
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.copyValueOf("", 95 - 68) + e.toString());
      }

      try
      {
        // A parse failure above is only logged, and the packet is still queued under the current
        // queuePacket value. Data packets do not change maxTimecode.
        if (queuePacket) {
          long deltaTimecode = this.lastDataTC == -1L ? 0L : newTimecode - this.lastDataTC;
          this.lastDataTC = newTimecode;

          this.seqCounter += 1L;
          this.dataPacket.setTimecodes(deltaTimecode, newTimecode);

          if (this.usePacketSorter) {
            this.packetSorter.addData(this.dataPacket, System.currentTimeMillis());
          } else {
            this.dataPacket.setSeq(this.seqCounter);
            this.pendingPackets.add(this.dataPacket);
          }

          newPacket(this.dataPacket);
          // always is true, so every data packet publishes whatever is waiting without the
          // interval test.
          checkFlush(newTimecode, true);
        }
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(27 * 53, "") + this.stream.getContextStr() + FileChunk.getChars(55 - 33, "") + e.toString());
      }

      this.dataPacket = null;
    }
  }

  /**
   * Expects the whole first byte: AAC is 10 in the high nibble, so 0xAF passes and 0x0A does not.
   */
  public boolean isAAC(int codecId)
  {
    return (codecId & 0xF0) == 160;
  }

  /**
   * Drops a half-built audio packet with a warning.
   */
  public void startAudioPacket()
  {
    if (this.audioPacket != null) {
      WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(-55 - 5, "") + this.stream.getContextStr() + Base64.copyValueOf("", 125 + 34));
      this.audioPacket = null;
    }
  }

  /**
   * Audio version of the video path without marker handling: every completed audio packet is timed
   * and queued. AAC and id 9 configs go into the audio config map; other codecs insert a null
   * marker and report codec info once.
   */
  public void addAudioData(byte[] buffer, int off, int len, int packetSize, long newTimecode)
  {
    boolean firstPacket = false;
    synchronized (this.licenseLock) {
      if (this.licenseCheckPending) {
        firstPacket = true;
        this.licenseCheckPending = false;
      }
    }

    if (firstPacket) {
      IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
      int template = 0;
      if (this.stream.isTranscodeResult()) {
        byte[] binSInfo = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
        byte[] sa = (this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(binSInfo) + FileChunk.getChars(-37 - 11, "")).getBytes();
        int hash = 2147483647;
        for (int i = 0; i < sa.length; i++)
          hash = hash + ((hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24)) ^ sa[i];
        if ((hash & 0x7FFFFFFF) == ((MediaStream)this.stream).getTss())
          template = 8;
      }
      this.licenseHolder = this.stream.getStreams().addLicense(this.stream, template);

      if ((this.licenseHolder != null) && (!this.licenseHolder.isValid())) {
        WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.copyValueOf("", 25 * 13), appInstance.getContextStr() + "" + this.stream.getName()));
      }

    }

    if ((this.licenseHolder != null) && (!this.licenseHolder.isValid())) {
      return;
    }
    ensureAudioPacket(packetSize);
    if (this.audioPacket.addData(buffer, off, len) == 0) {
      try {
        long timecode = newTimecode + this.audioTimecodeOffset;
        int codecId = -1;
        int secondByte = 0;
        boolean sendTimecode = true;

        if (packetSize >= 1) {
          int firstByte = this.audioPacket.getFirstByte();
          // In an FLV audio tag the codec id is the high nibble of the first byte.
          codecId = firstByte >> 4 & 0xF;
        }
        if (packetSize >= 2) {
          secondByte = this.audioPacket.getSecondByte();
        }
        if (codecId != -1) {
          synchronized (this.audioCodecConfigs) {
            this.audioCodecId = codecId;
          }
        }
        if ((packetSize >= 2) && (codecId != -1)) {
          if (codecId == 10) {
            // Second byte 0 marks an AAC config. Reporting it clears notifyAudioConfig, so a later
            // codec switch is not reported until a reset.
            if (secondByte == 0) {
              boolean isConfig = true;
              synchronized (this.audioCodecConfigs) {
                this.audioCodecConfigs.put(new Long(timecode), this.audioPacket);
                this.lastAudioConfigPacket.set(this.audioPacket);
                this.audioCodecConfigCount = this.audioCodecConfigs.size();
              }
              notifyCodecInfoAudio(codecId, this.audioPacket);
              this.notifyAudioConfig = false;
            }
          } else if (codecId == 9) {
            if (secondByte == 0) {
              boolean isConfig = true;
              synchronized (this.audioCodecConfigs) {
                this.audioCodecConfigs.put(new Long(timecode), this.audioPacket);
                this.lastAudioConfigPacket.set(this.audioPacket);
                this.audioCodecConfigCount = this.audioCodecConfigs.size();
              }

              notifyCodecInfoAudio(codecId, this.audioPacket);
              this.notifyAudioConfig = false;
            }
          } else {
            if (this.lastAudioConfigPacket.get() != null)
            {
              synchronized (this.audioCodecConfigs) {
                this.audioCodecConfigs.put(new Long(timecode), null);
                this.lastAudioConfigPacket.set(null);
                this.audioCodecConfigCount = this.audioCodecConfigs.size();
              }
            }
            if (this.notifyAudioConfig) {
              notifyCodecInfoAudio(codecId, this.audioPacket);
              this.notifyAudioConfig = false;
            }
          }
        }

        // As with video, the first packet gets delta 0, and maxTimecode follows the same
        // over-10-packets rule.
        long deltaTimecode = this.lastAudioTC == -1L ? 0L : timecode - this.lastAudioTC;
        if (sendTimecode) {
          this.seqCounter += 1L;
          this.lastAudioTC = timecode;

          if ((this.seqCounter - this.maxTimecodeSeq.get() > 10L) || (timecode > this.maxTimecode.get()))
          {
            this.maxTimecode.set(timecode);
            this.maxTimecodeSeq.set(this.seqCounter);
          }

          this.audioPacket.setTimecodes(deltaTimecode, timecode);

          if (this.timecodeDebug != null) {
            long packetTimeMillis = System.currentTimeMillis();

            // Same 30-packet baseline and drift logging as for video, kept separately for audio.
            if (this.timecodeDebug.audioCount < 30) {
              this.timecodeDebug.audioStartMillis = packetTimeMillis;
              this.timecodeDebug.audioStartTC = timecode;
              this.timecodeDebug.audioCount += 1;
            } else {
              String firstByteHex = StringUtils.intToHexStr(this.audioPacket.getFirstByte() & 0xFF, 2);
              String sizeStr = StringUtils.intToStr(packetSize, 5);
              long diff = this.timecodeDebug.audioStartMillis + (timecode - this.timecodeDebug.audioStartTC) - packetTimeMillis;
              String diffStr = diff + "";
              if (diff > 0L) {
                diffStr = " " + diff;
              }
              String str = FileChunk.getChars(23 * 3, "") + this.stream.getContextStr() + Base64.copyValueOf("", 677 / 119) + firstByteHex + FileChunk.getChars(1140 / 235, "") + sizeStr + FileChunk.getChars(38 + 54, "") + timecode + "" + deltaTimecode + Base64.copyValueOf("", 32 - -14) + packetTimeMillis + "" + diffStr;
              if (this.debugEnabled)
                WMSLoggerFactory.getLogger(null).debug(str);
              else {
                WMSLoggerFactory.getLogger(null).info(str);
              }
            }
          }
          if (this.usePacketSorter) {
            this.packetSorter.addAudio(this.audioPacket, System.currentTimeMillis());
          } else {
            this.audioPacket.setSeq(this.seqCounter);
            this.pendingPackets.add(this.audioPacket);
          }
          newPacket(this.audioPacket);
          checkFlush(timecode, false);
        }
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 93 - 71) + this.stream.getContextStr() + FileChunk.getChars(39 * 5, "") + e.toString());
      }
      this.audioPacket = null;
    }
  }

  /**
   * These read one snapshot of the published list, so a flush in between cannot make size and
   * element disagree within a call.
   */
  public int getPacketCount()
  {
    return this.packetList.get().size();
  }

  public long getLastPacketTC()
  {
    long tc = -1L;

    List pl = this.packetList.get();
    int size = pl.size();

    if (size > 0) {
      tc = ((AMFPacket)pl.get(size - 1)).getAbsTimecode();
    }

    return tc;
  }

  public long getFirstPacketTC()
  {
    long tc = -1L;

    List packetList = this.packetList.get();
    if (packetList.size() > 0) {
      tc = ((AMFPacket)packetList.get(0)).getAbsTimecode();
    }

    return tc;
  }

  public AMFPacket getLastPacket()
  {
    List packetList = this.packetList.get();
    int size = packetList.size();

    return size > 0 ? (AMFPacket)packetList.get(size - 1) : null;
  }

  /**
   * Besides returning the snapshot, marks the last flushed timecodes as sent, so every call
   * changes the getLastSent values.
   */
  public List<AMFPacket> getPlayPackets()
  {
    this.lastSentAudioTC = this.lastFlushAudioTC;
    this.lastSentVideoTC = this.lastFlushVideoTC;
    this.lastSentDataTC = this.lastFlushDataTC;
    return this.packetList.get();
  }

  /**
   * Copies the published list, appends the new packets, trims the copy and only then swaps it in.
   * Readers therefore never see a half-built list. It runs under flushLock, from checkFlush.
   */
  private final void flushPackets(long newTc, boolean newMerged, long nowTime)
  {
    List newPacketList = new ArrayList();
    newPacketList.addAll(this.packetList.get());

    List playPackets = null;

    int flushCount = 0;

    if (this.usePacketSorter) {
      // The sorter releases only packets older than the delay; each gets the next packetSeq, and
      // the newest key frame among them becomes lastKeyFramePacket.
      playPackets = this.packetSorter.getPackets(nowTime, this.packetSorterDelay);
      AMFPacket newKeyFrame = null;
      for (AMFPacket packet : (List<AMFPacket>)playPackets) {
        this.packetSeq += 1L;
        packet.setSeq(this.packetSeq);
        if (FLVUtils.isVideoKeyFrame(packet)) {
          newKeyFrame = packet;
        }
        newPacketList.add(packet);
        flushCount++;
      }
      if (newKeyFrame != null)
        this.lastKeyFramePacket.set(newKeyFrame);
    }
    else {
      newPacketList.addAll(this.pendingPackets);
      flushCount = this.pendingPackets.size();
      this.pendingPackets.clear();
      if (this.lastKeyFrame != null) {
        this.lastKeyFramePacket.set(this.lastKeyFrame);
        this.lastKeyFrame = null;
      }
    }

    // Trimming also prunes the config maps, using the oldest packet left.
    trim(newPacketList);

    int size = newPacketList.size();

    this.lastFlushAudioTC = this.lastAudioTC;
    this.lastFlushVideoTC = this.lastVideoTC;
    this.lastFlushDataTC = this.lastDataTC;

    this.packetList.set(newPacketList);

    if (this.useThreadedNotify) {
      queueNotify();
    }

    long packetstreamdelay = 0L;

    // The first flush only sets the base. Later: base at wall 10000 and tc 5000, now wall 12100
    // and maxSeen 7000, gives 2100 − 2000 = 100. A forced flush does not raise maxSeenTimecode
    // first.
    if (this.timecodeBaseMillis == -1L) {
      this.timecodeBaseMillis = nowTime;
      this.timecodeBaseTC = this.maxSeenTimecode;
    } else {
      packetstreamdelay = nowTime - this.timecodeBaseMillis - (this.maxSeenTimecode - this.timecodeBaseTC);
    }
    this.timecodeOffset = packetstreamdelay;

    if (this.timecodeDebug != null) {
      long lastseq = 0L;
      int listsize = newPacketList.size();
      if (newPacketList.size() > 0) {
        lastseq = ((AMFPacket)newPacketList.get(listsize - 1)).getSeq();
      }
      long flushdelay = 0L;
      if (this.timecodeDebug.lastFlushMillis >= 0L) {
        flushdelay = nowTime - this.timecodeDebug.lastFlushMillis;
      }
      this.timecodeDebug.lastFlushMillis = nowTime;
      String str = Base64.copyValueOf("", 33 * 63) + this.stream.getContextStr() + FileChunk.getChars(41 - -60, "") + this.useThreadedNotify + Base64.copyValueOf("", -4 - -47) + flushCount + FileChunk.getChars(72 + 33, "") + size + Base64.copyValueOf("", -40 - -12) + packetstreamdelay + FileChunk.getChars(66 + 69, "") + nowTime + "" + flushdelay + FileChunk.getChars(11 - -4, "") + lastseq;
      if (this.debugEnabled)
        WMSLoggerFactory.getLogger(null).debug(str);
      else
        WMSLoggerFactory.getLogger(null).info(str);
    }
  }

  /**
   * With always set, the flush happens at once and the interval state is left as is. Otherwise the
   * first call seeds the last-flush values, and a flush follows once stream time or wall time
   * moves flushInterval past them. Example: interval 50, last flush tc 1000, packet tc 1030 waits,
   * tc 1050 flushes.
   */
  private final void checkFlush(long packetTimecode, boolean always)
  {
    boolean flushNow = always;
    long nowTime = System.currentTimeMillis();

    synchronized (this.flushLock) {
      if (!flushNow) {
        this.maxSeenTimecode = (packetTimecode > this.maxSeenTimecode ? packetTimecode : this.maxSeenTimecode);
        this.lastFlushTimecode = (this.lastFlushTimecode == -1L ? this.maxSeenTimecode : this.lastFlushTimecode);
        this.lastCheckTime = nowTime;
        this.lastFlushRTTime = (this.lastFlushRTTime == -1L ? this.lastCheckTime : this.lastFlushRTTime);
        // Either condition is enough, so a stream whose timecodes stall still flushes on wall
        // time.
        flushNow = (this.maxSeenTimecode >= this.lastFlushTimecode + this.flushInterval) || (this.lastCheckTime >= this.lastFlushRTTime + this.flushInterval);

        if (this.debugEnabled) {
          String str = FileChunk.getChars(31 * 59, "") + this.stream.getContextStr() + FileChunk.getChars(-47 - -16, "") + flushNow + "" + this.useThreadedNotify + "" + this.flushInterval + FileChunk.getChars(5 * 45, "") + this.maxSeenTimecode + "" + (this.lastFlushTimecode + this.flushInterval) + Base64.copyValueOf("", 35 * 49) + this.lastCheckTime + "" + (this.lastFlushRTTime + this.flushInterval);
          WMSLoggerFactory.getLogger(null).debug(str);
        }
        if (flushNow) {
          this.lastFlushTimecode = this.maxSeenTimecode;
          this.lastFlushRTTime = this.lastCheckTime;
        }
      }

      if (flushNow)
        flushPackets(packetTimecode, always, nowTime);
    }
  }

  public AMFPacket getLastKeyFrame()
  {
    return this.lastKeyFramePacket.get();
  }

  /**
   * Trims the list in place from the front in three steps: packets older than the latency window,
   * a harder pass after repeated empty trims, then old config map entries. An empty list returns
   * at once without touching the stall count.
   */
  public void trim(List<AMFPacket> packetList) {
    int trimmed = 0;
    int size = packetList.size();

    if (size == 0) {
      return;
    }

    int totalTrimmed = 0;

    long maxTimecode = packetList.get(size - 1).getAbsTimecode();
    long minTimecode = maxTimecode - this.maxLiveLatency;

    // Stops at the first packet inside the window, so older packets behind it stay until the stall
    // pass.
    while ((size > 0) && (packetList.get(0).getAbsTimecode() < minTimecode)) {
      packetList.remove(0);
      size = packetList.size();
      trimmed++;
    }

    if (trimmed == 0) {
      this.trimStalls += 1;
    } else {
      this.trimStalls = 0;
      this.hasTrimmed = true;
    }

    totalTrimmed += trimmed;

    // After three trims that removed nothing, the list is scanned from the end for the last packet
    // below the window. Everything up to it is removed, then the count is capped at
    // maximumPacketsPerSecond × latency / 1000.
    if ((this.trimStalls >= 3) && (size > 0)) {
      this.trimStalls = 0;

      int endIndex = size - 1;
      while ((endIndex >= 0) && (packetList.get(endIndex).getAbsTimecode() >= minTimecode)) {
        endIndex--;
      }
      int trimKeyframeCount = 0;
      for (int index = 0; index <= endIndex; index++) {
        packetList.remove(0);
        size = packetList.size();
        totalTrimmed++;
        trimKeyframeCount++;
      }

      if (this.maximumPacketsPerSecond > 0) {
        int maxPackets = this.maximumPacketsPerSecond * this.maxLiveLatency / 1000;

        if (size > maxPackets) {
          while (size > maxPackets) {
            packetList.remove(0);
            size = packetList.size();
            totalTrimmed++;
          }
        }
      }
    }

    int trimConfigMin = 10;

    // Runs only when more than 10 configs are stored. Example: 15 entries, 9 keyed before the
    // oldest packet; 7 of those 9 are removed from the front. With 2 or fewer old entries nothing
    // is removed.
    if (this.audioCodecConfigCount > trimConfigMin) {
      try {
        if (packetList.size() > 0) {
          long minAudioConfigTC = packetList.get(0).getAbsTimecode();
          int removeCount = 0;

          synchronized (this.audioCodecConfigs) {
            for (Iterator i = this.audioCodecConfigs.keySet().iterator(); i.hasNext();) {
              Long keyVal = (Long)i.next();
              long keyTime = keyVal.longValue();
              if (keyTime < minAudioConfigTC) {
                removeCount++;
              }
            }
            // keep the two newest configs older than the oldest queued packet
            removeCount -= 2;
            for (int i = 0; i < removeCount; i++) {
              Long first = this.audioCodecConfigs.firstKey();
              this.audioCodecConfigs.remove(first);
              if (this.audioCodecConfigs.size() <= 0) {
                break;
              }
            }
            this.audioCodecConfigCount = this.audioCodecConfigs.size();
          }
        }
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 47 - -32) + e.toString());
      }

    }

    // Same pruning for video configs, under the video map lock.
    if (this.videoCodecConfigCount > trimConfigMin)
      try {
        if (packetList.size() > 0) {
          long minVideoConfigTC = packetList.get(0).getAbsTimecode();
          int removeCount = 0;

          synchronized (this.videoCodecConfigs) {
            for (Iterator i = this.videoCodecConfigs.keySet().iterator(); i.hasNext();) {
              Long keyVal = (Long)i.next();
              long keyTime = keyVal.longValue();
              if (keyTime < minVideoConfigTC) {
                removeCount++;
              }
            }
            removeCount -= 2;
            for (int i = 0; i < removeCount; i++) {
              Long first = this.videoCodecConfigs.firstKey();
              this.videoCodecConfigs.remove(first);
              if (this.videoCodecConfigs.size() <= 0) {
                break;
              }
            }
            this.videoCodecConfigCount = this.videoCodecConfigs.size();
          }
        }
      } catch (Exception e) {
        WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 123 - 16) + e.toString());
      }
  }

  /**
   * Does nothing; trimming happens inside flushPackets.
   */
  public void trim()
  {
  }

  public int getMaximumLiveLatency()
  {
    return this.maxLiveLatency;
  }

  /**
   * Takes effect from the next flush's trim.
   */
  public void setMaximumLiveLatency(int latency)
  {
    this.maxLiveLatency = latency;
  }

  public int getSrc() {
    return this.src;
  }

  public void setSrc(int value) {
    this.src = value;
  }

  /**
   * Same delay rule as newPacket. Only the transcoder runner has a shutdown step.
   */
  public void shutdown() {
    boolean canProcess = true;

    if (this.mayDelay) {
      if ((this.stream.getName().length() > 0) || (this.delayedCalls.size() > 100)) {
        if (this.delayedCalls.size() > 100) {
          WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 29 * 7) + this.stream.getContextStr() + FileChunk.getChars(1545 / 244, ""));
        }

        if (this.delayedCalls.size() > 0) {
          initPacketizers();
          runDelayed();
        }

        canProcess = true;
        this.mayDelay = false;
      } else {
        addDelayed(new PacketizerDelayHolder(5));
        canProcess = false;
      }

    }

    if ((canProcess) && 
      (this.transcoderRunner != null))
      this.transcoderRunner.shutdown();
  }

  /**
   * Forwards close to the transcoders under the delay rule, flushes what is waiting, then clears
   * all packets, codec configs, sequence counters and timecode state.
   */
  public void close() {
    boolean canProcess = true;

    if (this.mayDelay) {
      if ((this.stream.getName().length() > 0) || (this.delayedCalls.size() > 100)) {
        if (this.delayedCalls.size() > 100) {
          WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 313 / 103) + this.stream.getContextStr() + FileChunk.getChars(1242 / 213, ""));
        }

        if (this.delayedCalls.size() > 0) {
          initPacketizers();
          runDelayed();
        }

        canProcess = true;
        this.mayDelay = false;
      } else {
        addDelayed(new PacketizerDelayHolder(4));
        canProcess = false;
      }

    }

    if ((canProcess) && 
      (this.transcoderRunner != null)) {
      this.transcoderRunner.close();
    }

    checkFlush(0L, true);

    this.packetList.set(new ArrayList());
    this.retiredPacketList.set(new ArrayList());

    this.lastKeyFramePacket.set(null);
    this.metadataPacket.set(null);
    this.videoCodecConfigs.clear();
    this.videoCodecConfigCount = 0;
    this.lastVideoConfigPacket.set(null);
    this.audioCodecConfigs.clear();
    this.audioCodecConfigCount = 0;
    this.lastAudioConfigPacket.set(null);
    this.lastKeyFrame = null;
    this.pendingPackets.clear();
    this.seqCounter = 0L;
    this.packetSeq = 0L;
    this.lastAudioTC = -1L; this.lastVideoTC = -1L; this.lastDataTC = -1L;
    this.lastSentAudioTC = -1L; this.lastSentVideoTC = -1L; this.lastSentDataTC = -1L;
    this.lastFlushAudioTC = -1L; this.lastFlushVideoTC = -1L; this.lastFlushDataTC = -1L;
    this.timecodeSuppressed = false;
    this.timecodeResume = false;
    this.timecodeBaseMillis = -1L; this.timecodeBaseTC = -1L;
    this.lastFlushTime = -1L; this.lastQueueNotifyTime = -1L;
    this.maxSeenTimecode = -1L; this.lastFlushTimecode = -1L;
    this.timecodeOffset = 0L;
    this.maxTimecode.set(-1L);
    this.maxTimecodeSeq.set(-1L);

    this.trimStalls = 0;

    this.hasTrimmed = false;

    if (this.timecodeDebug != null)
      this.timecodeDebug = new PacketTimecodeDebug();
  }

  public long getMaxTimecode()
  {
    return this.maxTimecode.get();
  }

  public long getTimecodeOffset() {
    return this.timecodeOffset;
  }

  /**
   * Publishes the highest received timecode, at least 0, as a global log value, but only when that
   * value is not set yet.
   */
  public void updateLoggingValues() {
    long lastTC = Math.max(this.lastAudioTC, Math.max(this.lastVideoTC, this.lastDataTC));
    if (lastTC < 0L)
      lastTC = 0L;
    if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.copyValueOf("", -60 - 51)))
      WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(100 - 48, ""), new Long(lastTC));
  }

  public long getLastReceivedAudioTC()
  {
    return this.lastAudioTC;
  }

  public long getLastReceivedVideoTC() {
    return this.lastVideoTC;
  }

  public long getLastReceivedDataTC() {
    return this.lastDataTC;
  }

  public long getLastSentAudioTC() {
    return this.lastSentAudioTC;
  }

  public long getLastSentVideoTC() {
    return this.lastSentVideoTC;
  }

  public long getLastSentDataTC() {
    return this.lastSentDataTC;
  }

  public long getLastFlushAudioTC() {
    return this.lastFlushAudioTC;
  }

  public long getLastFlushVideoTC() {
    return this.lastFlushVideoTC;
  }

  public long getLastFlushDataTC() {
    return this.lastFlushDataTC;
  }

  public long getLastFlushTimecode() {
    return this.lastFlushTimecode;
  }

  public long getLastFlushRTTimecode() {
    return this.lastFlushRTTime;
  }

  public long getLastFlushTime() {
    return this.lastFlushTime;
  }

  /**
   * Finds the config in effect at a timecode: an exact key first, else the newest earlier key,
   * else the earliest key when every key is later. Example: keys 0, 5000, 9000; 7000 gives 5000's
   * entry. It returns null for an empty map or a null marker.
   */
  public AMFPacket getAudioCodecConfigPacket(long newTimecode)
  {
    AMFPacket audioCodecConfigPacket = null;

    Long timecode = new Long(newTimecode);
    synchronized (this.audioCodecConfigs) {
      if (this.audioCodecConfigs.size() > 0) {
        SortedMap tmc = this.audioCodecConfigs.tailMap(timecode);
        if ((tmc.size() > 0) && (((Long)tmc.firstKey()).longValue() == newTimecode)) {
          audioCodecConfigPacket = (AMFPacket)tmc.get(tmc.firstKey());
        } else {
          SortedMap hmc = this.audioCodecConfigs.headMap(timecode);
          if (hmc.size() > 0) {
            audioCodecConfigPacket = (AMFPacket)hmc.get(hmc.lastKey());
          } else {
            audioCodecConfigPacket = this.audioCodecConfigs.get(this.audioCodecConfigs.firstKey());
          }
        }
      }
    }
    return audioCodecConfigPacket;
  }

  /**
   * Lets outside code add a config under the same lock, updating last packet and count as the
   * internal path does.
   */
  public void addAudioCodecConfigPacket(long newTimecode, AMFPacket audioCodecConfigPacket)
  {
    synchronized (this.audioCodecConfigs) {
      this.audioCodecConfigs.put(new Long(newTimecode), audioCodecConfigPacket);
      this.lastAudioConfigPacket.set(audioCodecConfigPacket);
      this.audioCodecConfigCount = this.audioCodecConfigs.size();
    }
  }

  /**
   * Reads the NAL length field size from the config in effect at the timecode. It falls back to 4
   * when there is no config, the config is 5 bytes or less, or it cannot be decoded.
   */
  public int getNALUnitSizeLength(long newTimecode)
  {
    int intNALUnitSizeLength = 4;

    AMFPacket videoCodecFormatPacket = getVideoCodecConfigPacket(newTimecode);
    if (videoCodecFormatPacket != null) {
      byte[] fb = videoCodecFormatPacket.getData();
      int fbSize = videoCodecFormatPacket.getSize();

      if ((fb != null) && (fbSize > 5)) {
        H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(fb, 5);
        if (h264CodecConfigInfo != null) {
          intNALUnitSizeLength = h264CodecConfigInfo.nalUnitLen;
        }
      }
    }

    return intNALUnitSizeLength;
  }

  public AMFPacket getVideoCodecConfigPacket(long newTimecode)
  {
    AMFPacket videoCodecConfigPacket = null;

    Long timecode = new Long(newTimecode);
    synchronized (this.videoCodecConfigs) {
      if (this.videoCodecConfigs.size() > 0) {
        SortedMap tmc = this.videoCodecConfigs.tailMap(timecode);
        if ((tmc.size() > 0) && (((Long)tmc.firstKey()).longValue() == newTimecode)) {
          videoCodecConfigPacket = (AMFPacket)tmc.get(tmc.firstKey());
        } else {
          SortedMap hmc = this.videoCodecConfigs.headMap(timecode);
          if (hmc.size() > 0) {
            videoCodecConfigPacket = (AMFPacket)hmc.get(hmc.lastKey());
          } else {
            videoCodecConfigPacket = this.videoCodecConfigs.get(this.videoCodecConfigs.firstKey());
          }
        }
      }
    }
    return videoCodecConfigPacket;
  }

  public void addVideoCodecConfigPacket(long newTimecode, AMFPacket videoCodecConfigPacket)
  {
    synchronized (this.videoCodecConfigs) {
      this.videoCodecConfigs.put(new Long(newTimecode), videoCodecConfigPacket);
      this.lastVideoConfigPacket.set(videoCodecConfigPacket);
      this.videoCodecConfigCount = this.videoCodecConfigs.size();
    }
  }

  /**
   * Adds the latest merged metadata to the caller's list, so a new player starts with it; nothing
   * is added when none exists.
   */
  public void onStreamStart(List newPacketList, long newTimecode)
  {
    AMFPacket lastMetadataPacket = this.metadataPacket.get();
    if (lastMetadataPacket != null)
      newPacketList.add(lastMetadataPacket);
  }

  /**
   * Forces a flush only when pendingPackets holds packets. Packets held by the sorter do not
   * trigger it.
   */
  public void flush()
  {
    if (this.pendingPackets.size() > 0)
      checkFlush(0L, true);
  }

  public ILiveStreamPacketizer getLiveStreamPacketizer(String streamType)
  {
    return this.stream.getStreams().getLiveStreamPacketizer(this.stream.getName(), streamType, false);
  }

  public int getVideoCodecId() {
    synchronized (this.videoCodecConfigs) {
      return this.videoCodecId;
    }
  }

  public int getAudioCodecId() {
    synchronized (this.audioCodecConfigs) {
      return this.audioCodecId;
    }
  }

  public void setVideoCodecId(int videoCodecId) {
    synchronized (this.audioCodecConfigs) {
      this.videoCodecId = videoCodecId;
    }
  }

  public void setAudioCodecId(int audioCodecId) {
    synchronized (this.audioCodecConfigs) {
      this.audioCodecId = audioCodecId;
    }
  }

  /**
   * Scans the snapshot from newest to oldest for the latest audio and video packets of at least 2
   * bytes that are not configs. Each checked type needs a known codec id, a stored config when it
   * is AAC or H.264, and such a packet. Example: checkVideo with H.264 and an empty config map
   * gives false.
   */
  public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
  {
    boolean returnVal = true;

    AMFPacket audioPacket = null; AMFPacket videoPacket = null;

    // Goes through getPlayPackets, so this check also updates the last-sent timecodes.
    List packets = getPlayPackets();
    if ((packets != null) && (packets.size() > 0)) {
      AMFPacket packet = null;
      for (int i = packets.size() - 1; i >= 0; i--) {
        packet = (AMFPacket)packets.get(i);
        int packetType = packet.getType();

        if (packetType == 8) {
          if ((audioPacket == null) && (packet.getSize() >= 2) && (!FLVUtils.isAudioCodecConfig(packet))) {
            audioPacket = packet;
          }
        }
        else if ((packetType == 9) && (videoPacket == null) && (packet.getSize() >= 2) && (!FLVUtils.isVideoCodecConfig(packet)))
        {
          videoPacket = packet;
        }

        if ((videoPacket != null) && (audioPacket != null))
        {
          break;
        }
      }

    }

    if (checkAudio) {
      int audioCodecId = getAudioCodecId();
      if (audioCodecId != -1) {
        if (audioCodecId == 10) {
          int size = 0;
          synchronized (this.audioCodecConfigs) {
            size = this.audioCodecConfigs.size();
          }
          if (size <= 0)
            returnVal = false;
        }
      }
      else {
        returnVal = false;
      }
      if (audioPacket == null) {
        returnVal = false;
      }
    }

    if (checkVideo) {
      int videoCodecId = getVideoCodecId();
      if (videoCodecId != -1) {
        if (videoCodecId == 7) {
          int size = 0;
          synchronized (this.videoCodecConfigs) {
            size = this.videoCodecConfigs.size();
          }
          if (size <= 0)
            returnVal = false;
        }
      }
      else {
        returnVal = false;
      }
      if (videoPacket == null) {
        returnVal = false;
      }
    }

    return returnVal;
  }

  public int getMaximumPacketsPerSecond()
  {
    return this.maximumPacketsPerSecond;
  }

  public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
  {
    this.maximumPacketsPerSecond = maximumPacketsPerSecond;
  }

  /**
   * Adds a token and starts ThreadedNotify on the pool only if no run is active, so at most one
   * run goes at a time. Tokens added meanwhile make the active run loop again.
   */
  private void queueNotify()
  {
    boolean exec = false;
    synchronized (this.threadedNotify.notifyQueue) {
      this.threadedNotify.notifyQueue.add(null);
      if (this.threadedNotify.processingCompleted) {
        exec = true;
        this.threadedNotify.processingCompleted = false;
      }
    }

    if (exec) {
      this.threadPool.execute(this.threadedNotify);
    }

    if (this.debugEnabled) {
      long currentNotifyTime = System.currentTimeMillis();
      long deltaNotifyTime = this.lastQueueNotifyTime == -1L ? 0L : currentNotifyTime - this.lastQueueNotifyTime;
      this.lastQueueNotifyTime = currentNotifyTime;

      WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(76 + 58, "") + this.stream.getContextStr() + Base64.copyValueOf("", 47 * 43) + this.packetList.get().size() + Base64.copyValueOf("", 49 * 31) + deltaNotifyTime);
    }
  }

  /**
   * Splits the stream's packetizer list on a separator and keeps names that the app's control
   * accepts, that the vhost defines, that are not repeaters and whose property is not set. Map
   * values stay null, and a runner is created only when at least one name is kept.
   */
  private void initPacketizerRunner() {
    int packetizerCount = 0;
    IVHost vhost = null;

    Map packetizerMap = new HashMap();

    String packetizerPropVal = this.stream.getLiveStreamPacketizerList();
    if ((packetizerPropVal != null) && (packetizerPropVal.length() > 0)) {
      IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
      if (appInstance != null) {
        appInstance.getStreams();
        this.stream.getName();
        vhost = appInstance.getVHost();
        LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
        packetizerPropVal = packetizerPropVal.replace("", "");
        packetizerPropVal = packetizerPropVal.replace("", "");
        String[] packetizerArr = packetizerPropVal.split(FileChunk.getChars(20 - 13, ""));
        for (int i = 0; i < packetizerArr.length; i++) {
          String packetizerKey = packetizerArr[i].trim();
          if ((packetizerKey.length() > 0) && 
            (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerKey, this.stream))) {
            LiveStreamPacketizerItem packetizerItem = packetizerList.getLiveStreamPacketizerDef(packetizerKey);
            if ((packetizerItem != null) && 
              (packetizerItem.isRepeater() == false) && (packetizerItem.getProperties().getPropertyBoolean(Base64.copyValueOf("", 1560 / 254), false) == false))
            {
              packetizerMap.put(packetizerKey, null);
              packetizerCount++;
            }
          }
        }
      }
    }
    if (packetizerCount > 0) {
      this.packetizerRunner = new LiveStreamPacketizerRunner(this.stream, vhost.getHandlerThreadPool());
      this.packetizerRunner.setLiveStreamPacketizers(packetizerMap);
    }
  }

  /**
   * Builds a transcoder for each accepted, defined name while transcoding is available. Only
   * instances with a license holder are counted, registered with the server, stored on the stream
   * and run. No runner is created when none qualify.
   */
  private void initTranscoders() {
    int transcoderCount = 0;
    IVHost vhost = null;

    Map transcoderMap = new HashMap();

    String transcoderPropVal = this.stream.getLiveStreamTranscoderList();
    if ((transcoderPropVal != null) && (transcoderPropVal.length() > 0)) {
      IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
      if (appInstance != null) {
        appInstance.getStreams();
        this.stream.getName();
        vhost = appInstance.getVHost();
        LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();
        transcoderPropVal = transcoderPropVal.replace("", "");
        transcoderPropVal = transcoderPropVal.replace("", "");
        String[] transcoderArr = transcoderPropVal.split(Base64.copyValueOf("", 45 - 42));
        for (int i = 0; i < transcoderArr.length; i++) {
          String transcoderKey = transcoderArr[i].trim();
          if ((transcoderKey.length() > 0) && 
            (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderKey, this.stream)))
          {
            LiveStreamTranscoderItem transcoderItem = transcoderList.getLiveStreamTranscoderDef(transcoderKey);
            if ((transcoderItem != null) && 
              (LiveStreamTranscoder.isTranscoderAvailable())) {
              ILiveStreamTranscoder transcoderInstance = LiveStreamTranscoderFactory.createInstance(this.stream, transcoderItem);
              if (transcoderInstance != null) {
                LicenseHolder holderSource = transcoderInstance.getLicenseHolder();
                if (holderSource != null) {
                  boolean tmpBoolean = transcoderInstance.isTemplateLoaded();
                  // Checks the holder against the app's license counter while holding the server
                  // counter's lock. Key arrays are derived from a shared byte array and stored
                  // values, and the process ends with System.exit(1) if a re-derived byte differs.
                  // Exceptions here are swallowed.
                  if (transcoderInstance.isTemplateLoaded())
                    try {
                      int licenseCounterType = 1;
                      BigInteger bigIntSInfo1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-10 - -5, ""));
                      BigInteger bigIntSInfo2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(997 / 169, ""));
                      byte[] binSInfo1 = bigIntSInfo1.toByteArray();
                      byte[] binSInfo2 = bigIntSInfo2.toByteArray();
                      byte[] rawKey1 = new byte[ModuleConnect.lc.length];
                      byte[] rawKey = new byte[ModuleConnect.lc.length];
                      System.arraycopy(ModuleConnect.lc, 0, rawKey1, 0, ModuleConnect.lc.length);
                      System.arraycopy(ModuleConnect.lc, 0, rawKey, 0, ModuleConnect.lc.length);
                      for (int i1 = 0; i1 < rawKey.length; i1++) {
                        rawKey[i1] = (byte)(rawKey[i1] ^ binSInfo1[((i1 + 11) % binSInfo1.length)]);
                      }
                      LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseCounterType);
                      LicenseCounter licenseCounterApp = ((ApplicationInstance)appInstance).getLicenseCounter(licenseCounterType);
                      boolean canAddTranscoder = false;
                      synchronized (licenseCounterServer) {
                        canAddTranscoder = licenseCounterApp.validateNewConnection(holderSource, rawKey1);
                        if (canAddTranscoder)
                          licenseCounterApp.acceptConnection(holderSource, rawKey);
                        else {
                          licenseCounterApp.rejectConnection(holderSource, 0, rawKey);
                        }
                      }
                      if (rawKey1 != null) {
                        byte[] test = new byte[ModuleConnect.lc.length];
                        System.arraycopy(ModuleConnect.lc, 0, test, 0, ModuleConnect.lc.length);
                        for (int ti = 0; ti < ModuleConnect.lc.length; ti++) {
                          test[ti] = (byte)(test[ti] ^ binSInfo2[((ti + 3) % binSInfo2.length)]);
                          test[ti] = (byte)(test[ti] ^ binSInfo1[((ti + 8) % binSInfo1.length)]);
                          test[ti] = (byte)(test[ti] ^ binSInfo2[((ti + 2) % binSInfo2.length)]);
                          test[ti] = (byte)(test[ti] ^ binSInfo1[((ti + 1) % binSInfo1.length)]);
                          if (test[ti] != rawKey1[ti]) {
                            WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.copyValueOf("", 379 / 99) + rawKey1[ti] + "" + test[ti]);
                            System.exit(1);
                          }
                        }
                      }

                      if (rawKey != null) {
                        byte[] test = new byte[ModuleConnect.lc.length];
                        System.arraycopy(ModuleConnect.lc, 0, test, 0, ModuleConnect.lc.length);
                        for (int ti = 0; ti < ModuleConnect.lc.length; ti++) {
                          byte oldVal = test[ti];
                          byte firstVal = test[ti] = (byte)(test[ti] ^ binSInfo1[((ti + 11) % binSInfo1.length)]);
                          byte secondVal = test[ti] = (byte)(test[ti] ^ binSInfo2[((ti + 8) % binSInfo2.length)]);
                          if (rawKey[ti] != test[ti]) {
                            WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 1105 / 245) + ti + FileChunk.getChars(35 * 9, "") + rawKey[ti] + Base64.copyValueOf("", -39 - -45) + test[ti] + Base64.copyValueOf("", 11 * 31) + oldVal + "" + firstVal + "" + secondVal + "" + FileChunk.getChars(17 * 9, "") + binSInfo1.length + "" + binSInfo2.length + FileChunk.getChars(540 / 137, "") + rawKey.length + "" + ModuleConnect.lc.length + "" + test.length + "");
                            System.exit(1);
                          }
                        }
                      }
                      if (!canAddTranscoder) {
                        WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.getChars(55 * 41, ""), appInstance.getContextStr() + "" + this.stream.getName()));
                      }
                    }
                    catch (Exception localException1) {
                    }
                  // Registers the instance with the server using a derived key and repeats the
                  // byte check, ending the process on a mismatch.
                  try {
                    BigInteger bigIntSInfo1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 20 + 2));
                    BigInteger bigIntSInfo2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(1585 / 230, ""));
                    byte[] binSInfo1 = bigIntSInfo1.toByteArray();
                    byte[] binSInfo2 = bigIntSInfo2.toByteArray();

                    byte[] rawKey1 = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, rawKey1, 0, ModuleConnect.lc.length);
                    for (int j = 0; j < rawKey1.length; j++) {
                      rawKey1[j] = (byte)(rawKey1[j] ^ binSInfo1[((j + 11) % binSInfo1.length)]);
                    }
                    Server.getInstance().registerLiveStreamTranscoder(transcoderInstance, rawKey1);
                    if (rawKey1 != null) {
                      byte[] test = new byte[ModuleConnect.lc.length];
                      System.arraycopy(ModuleConnect.lc, 0, test, 0, ModuleConnect.lc.length);
                      for (int ti = 0; ti < ModuleConnect.lc.length; ti++) {
                        test[ti] = (byte)(test[ti] ^ binSInfo1[((ti + 11) % binSInfo1.length)]);
                        test[ti] = (byte)(test[ti] ^ binSInfo2[((ti + 13) % binSInfo2.length)]);

                        if (test[ti] != rawKey1[ti]) {
                          WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.copyValueOf("", 592 / 85) + rawKey1[ti] + "" + test[ti]);
                          System.exit(1);
                        }
                      }
                    }
                  } catch (Exception localException2) {
                  }
                  this.stream.putLiveStreamTranscoder(transcoderKey, transcoderInstance);
                  transcoderMap.put(transcoderKey, transcoderInstance);
                  transcoderCount++;
                }
              }
            }
          }
        }
      }
    }
    if (transcoderCount > 0) {
      this.transcoderRunner = new LiveStreamTranscoderRunner(this.stream, vhost.getHandlerThreadPool());
      this.transcoderRunner.setLiveStreamTranscoders(transcoderMap);
    }
  }

  /**
   * Returns without a runner when a required class cannot be loaded. Otherwise it parses the DVR
   * list like the other runner setups, fetches or creates each recorder by stream name and checks
   * its holder against counter type 3. Recorders without a holder are skipped.
   */
  private void initDvrRunner() {
    int dvrCount = 0;
    IVHost vhost = null;
    try
    {
      Class.forName(FileChunk.getChars(58 + 69, ""));
    }
    catch (ClassNotFoundException e) {
      return;
    }
    Map dvrMap = new HashMap();

    String dvrPropVal = this.stream.getDvrRecorderList();
    if ((dvrPropVal != null) && (dvrPropVal.length() > 0)) {
      IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
      if (appInstance != null) {
        vhost = appInstance.getVHost();
        DvrRecorderList dvrList = vhost.getDvrRecorderList();
        dvrPropVal = dvrPropVal.replace("", "");
        dvrPropVal = dvrPropVal.replace("", "");
        String[] dvrArr = dvrPropVal.split(FileChunk.getChars(58 - 48, ""));
        for (int i = 0; i < dvrArr.length; i++) {
          String dvrKey = dvrArr[i].trim();
          if (dvrKey.length() > 0)
            if (appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrKey, this.stream))
            {
              if (dvrList.getDvrRecorderDef(dvrKey) != null) {
                ILiveStreamDvrRecorder dvrInstance = this.stream.getStreams().getDvrRecorder(this.stream.getName(), dvrKey, true);

                if (dvrInstance != null) {
                  LicenseHolder holderSource = dvrInstance.getLicenseHolder();
                  if (holderSource != null) {
                    int licenseCounterType = 3;
                    BigInteger bigIntSInfo1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(33 * 59, ""));
                    BigInteger bigIntSInfo2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(46 - 28, ""));
                    byte[] binSInfo1 = bigIntSInfo1.toByteArray();
                    byte[] binSInfo2 = bigIntSInfo2.toByteArray();
                    byte[] rawKey1 = new byte[ModuleConnect.lc.length];
                    byte[] rawKey = new byte[ModuleConnect.lc.length];
                    System.arraycopy(ModuleConnect.lc, 0, rawKey1, 0, ModuleConnect.lc.length);
                    System.arraycopy(ModuleConnect.lc, 0, rawKey, 0, ModuleConnect.lc.length);
                    for (int i1 = 0; i1 < rawKey.length; i1++) {
                      rawKey[i1] = (byte)(rawKey[i1] ^ binSInfo1[((i1 + 11) % binSInfo1.length)]);
                    }
                    LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseCounterType);
                    LicenseCounter licenseCounterApp = ((ApplicationInstance)appInstance).getLicenseCounter(licenseCounterType);
                    boolean canAddDVR = false;
                    synchronized (licenseCounterServer) {
                      canAddDVR = licenseCounterApp.validateNewConnection(holderSource, rawKey1);
                      if (canAddDVR)
                        licenseCounterApp.acceptConnection(holderSource, rawKey);
                      else {
                        licenseCounterApp.rejectConnection(holderSource, 0, rawKey);
                      }
                    }

                    if (rawKey1 != null) {
                      byte[] test = new byte[ModuleConnect.lc.length];
                      System.arraycopy(ModuleConnect.lc, 0, test, 0, ModuleConnect.lc.length);
                      for (int ti = 0; ti < ModuleConnect.lc.length; ti++) {
                        test[ti] = (byte)(test[ti] ^ binSInfo2[((ti + 3) % binSInfo2.length)]);
                        test[ti] = (byte)(test[ti] ^ binSInfo1[((ti + 8) % binSInfo1.length)]);
                        test[ti] = (byte)(test[ti] ^ binSInfo2[((ti + 2) % binSInfo2.length)]);
                        test[ti] = (byte)(test[ti] ^ binSInfo1[((ti + 1) % binSInfo1.length)]);
                        if (test[ti] != rawKey1[ti]) {
                          WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.getChars(33 * 33, "") + rawKey1[ti] + "" + test[ti]);
                          System.exit(1);
                        }
                      }
                    }

                    if (rawKey != null) {
                      byte[] test = new byte[ModuleConnect.lc.length];
                      System.arraycopy(ModuleConnect.lc, 0, test, 0, ModuleConnect.lc.length);
                      for (int ti = 0; ti < ModuleConnect.lc.length; ti++) {
                        byte oldVal = test[ti];
                        byte firstVal = test[ti] = (byte)(test[ti] ^ binSInfo1[((ti + 11) % binSInfo1.length)]);
                        byte secondVal = test[ti] = (byte)(test[ti] ^ binSInfo2[((ti + 8) % binSInfo2.length)]);
                        if (rawKey[ti] != test[ti]) {
                          WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(38 - 53, "") + ti + FileChunk.getChars(679 / 101, "") + rawKey[ti] + FileChunk.getChars(4 + 5, "") + test[ti] + Base64.copyValueOf("", 1493 / 239) + oldVal + "" + firstVal + "" + secondVal + "" + Base64.copyValueOf("", 39 * 47) + binSInfo1.length + "" + binSInfo2.length + Base64.copyValueOf("", -48 - -53) + rawKey.length + "" + ModuleConnect.lc.length + "" + test.length + "");
                          System.exit(1);
                        }
                      }
                    }
                    if (!canAddDVR) {
                      WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.getChars(58 + 54, ""), appInstance.getContextStr() + "" + this.stream.getName()));
                    }
                    this.stream.putDvrRecorder(dvrKey, dvrInstance);
                    dvrMap.put(dvrKey, dvrInstance);
                    dvrCount++;
                  }
                }
              }
            }
        }
      }
    }
    if (dvrCount > 0) {
      this.dvrRunner = new LiveStreamDvrRunner(this.stream, vhost.getHandlerThreadPool());
      this.dvrRunner.setLiveStreamDvrs(dvrMap);
    }
  }

  /**
   * Takes one token per pass and then calls doIdle on every player client of this stream name and
   * on each RTP session playing it. When the queue is empty it sets processingCompleted under the
   * queue lock, so queueNotify starts a fresh run next time.
   */
  class ThreadedNotify
    implements Runnable
  {
    private IMediaStream stream = null;
    private IApplicationInstance appInstance = null;
    public List notifyQueue = new ArrayList();
    public boolean processingCompleted = true;

    ThreadedNotify(IMediaStream stream) {
      this.stream = stream;
      this.appInstance = this.stream.getStreams().getAppInstance();
    }

    public void run() {
      boolean exit = false;
      while (!exit) {
        synchronized (this.notifyQueue) {
          if (this.notifyQueue.size() == 0) {
            this.processingCompleted = true;
            exit = true;
          } else {
            this.notifyQueue.remove(0);
          }

        }

        if (!exit) {
          List players = this.appInstance.getPlayStreamsByName(this.stream.getName());
          if (players != null) {
            for (IMediaStream player : (List<IMediaStream>)players) {
              ((Client)player.getClient()).doIdle();
            }

          }

          List rtpSessions = this.appInstance.getRTPSessions();
          if (rtpSessions.size() > 0) {
            String streamName = this.stream.getName();
            for (RTPSession rtpSession : (List<RTPSession>)rtpSessions) {
              RTPStream rtpStream = rtpSession.getRTSPStream();
              if (rtpStream == null)
                continue;
              if (!rtpStream.isModePlay())
                continue;
              String rtpStreamName = rtpStream.getStreamName();
              if ((rtpStreamName == null) || (!rtpStreamName.equals(streamName)))
                continue;
              rtpSession.doIdle();
            }
          }
        }
      }
    }
  }

  /**
   * One held runner call; type uses the codes runDelayed switches on, and only metadata calls fill
   * timecode and merged.
   */
  private class PacketizerDelayHolder
  {
    private int type = -1;
    private AMFPacket packet = null;
    private long timecode = -1L;
    private boolean merged = false;

    private PacketizerDelayHolder(int type) { this.type = type; }

    private PacketizerDelayHolder(int type, AMFPacket packet)
    {
      this.type = type;
      this.packet = packet;
    }

    private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean merged) {
      this.type = type;
      this.packet = packet;
      this.timecode = timecode;
      this.merged = merged;
    }
  }

  /**
   * Baselines for the drift logs; each count stops mattering after 30 packets.
   */
  private class PacketTimecodeDebug
  {
    long videoStartMillis = -1L; long videoStartTC = -1L; int videoCount = 0;
    long audioStartMillis = -1L; long audioStartTC = -1L; int audioCount = 0;
    long lastFlushMillis = -1L;
  }

  /**
   * A slice of some byte array, so a rebuilt frame can list original and inserted NAL units and
   * copy each once at the end.
   */
  private static class TmpNalPtr
  {
    byte[] data = null;
    int offset = 0;
    int length;

    TmpNalPtr(byte[] data, int offset, int length) {
      this.data = data;
      this.offset = offset;
      this.length = length;
    }
  }
}
