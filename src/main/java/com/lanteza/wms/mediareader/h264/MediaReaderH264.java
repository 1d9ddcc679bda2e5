/*
 * Streams a QuickTime-style media file to a client: video described by avcC configuration, audio
 * described by esds data, and timed data tracks. open parses the index through one reader into a
 * QTMediaContainer, builds an H264Cursor that walks the chosen tracks' samples in one merged
 * order, and builds a single serialized metadata packet; seek, rewind and setStreamPosition only
 * move that cursor. The write methods step the cursor under a shared lock and fetch each sample's
 * bytes from read-ahead requests that run on the virtual host's I/O scheduler through a second
 * reader. They send codec configuration first whenever a sample's description changes, then either
 * frame the bytes as chunks on an OutputStream or wrap them in AMFPacket objects. Callers must run
 * setMediaReaderItem, init and open before seeking or writing; close resets the cached state.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

/**
 * Implements the streaming engine's reader interface and also IQTDataDataToAMF. The constructor
 * installs this instance as the handler that read-ahead requests use to turn data-track samples
 * into AMF bytes, so a subclass that overrides dataDataToAMF changes how text samples reach the
 * client.
 */
public class MediaReaderH264
  implements IMediaReader, IQTDataDataToAMF
{
  /**
   * Supplies the file extension during init, so setMediaReaderItem has to run before init or init
   * fails when it reads the extension.
   */
  protected MediaReaderItem mediaReaderItem = null;
  protected IMediaStream stream = null;
  /**
   * Monitor that guards cursor movement in every write loop. init replaces it with the stream
   * object whenever a stream is given, so the write loops then lock the stream object itself.
   */
  protected Object lock = new Object();

  protected String mediaReaderType = FileChunk.getChars(53 * 15, "");
  protected String mediaReaderExt = Base64.copyValueOf("", 38-(-22));
  protected String basePath = "";
  protected String mediaName = "";
  protected String mediaExtension = FileChunk.getChars(531 / 124, "");
  protected QTMediaContainer container = null;
  protected H264Cursor cursor = null;
  /**
   * Visiting order for the main cursor. It is passed to H264Cursor only in open, so a value set
   * through setCursorType takes effect at the next open.
   */
  protected int cursorType = H264Cursor.CURSORTYPE_TIMEORDER;
  /**
   * Separate cursor used only to plan read-ahead requests. tiggerNextReadAhead creates it lazily
   * and repositions it on every call, so planning never moves the main cursor.
   */
  protected H264Cursor cursorReadAhead = null;
  /**
   * Request currently being consumed; getReadAheadPacket searches it before any other request.
   */
  protected H264ReadAheadRequest currReadAhead = null;
  /**
   * Request already submitted for the samples after currReadAhead. It becomes currReadAhead once
   * the current request no longer holds the sample being asked for.
   */
  protected H264ReadAheadRequest nextReadAhead = null;
  /**
   * When true, spent requests are parked in readAheadCache and are cleared and reused instead of
   * being allocated again.
   */
  protected boolean cacheReadAhead = false;
  protected Object readAheadLock = new Object();
  /**
   * Pool of spent requests. It is filled only when cacheReadAhead is set and is drained from the
   * front by tiggerNextReadAhead.
   */
  protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();

  /**
   * Byte budget per read-ahead request. Samples are added while the running total is at most this
   * value and the check comes after each addition, so one request can overshoot by up to one
   * sample.
   */
  protected int readAheadSize = 65536;
  /**
   * Passed to every request as its trigger. getReadAheadPacket starts the next request as soon as
   * it hands out a packet flagged isAfterTrigger. The default is half of 65536, which is 32768.
   */
  protected int readAheadTrigger = readAheadSize / 2;

  /**
   * Buffer size for index parsing. When bufferSeekIO is on, open passes this size, and half of it,
   * to the scheduled wrapper.
   */
  protected int indexBufferSize = 16384;
  /**
   * Chooses which width and height readMetadata writes under the first pair of size keys: the
   * display size when true, the frame size otherwise.
   */
  protected boolean useDisplaySize = true;

  /**
   * Reader for sample bytes. Read-ahead requests use it, and so does the metadata scan, which
   * locks on it around each seek and read pair.
   */
  protected IRandomAccessReader videoFileStream = null;
  /**
   * Reader used for index parsing. open closes it and sets it to null when the parse context
   * reports no remaining index references, so it can be null after a successful open.
   */
  protected IRandomAccessReader metaFileStream = null;

  /**
   * ByteBuffers holding the serialized metadata. readMetadata puts exactly one entry in it; it is
   * null when the file is not open.
   */
  protected List metaData = null;
  /**
   * Duration in milliseconds. The value -1 means unknown, which makes getDuration parse the file
   * again.
   */
  protected long duration = -1L;
  protected long length = 0L;
  /**
   * Per-track sample counts taken from the cursor; each is -1 until open succeeds. writePackets
   * uses videoSampleCount to recognize the last video sample.
   */
  protected long videoSampleCount = -1L;
  protected long audioSampleCount = -1L;
  protected long dataSampleCount = -1L;
  /**
   * Scratch buffer for chunk headers. checkWorkBuffer grows it, and every write path shares it.
   */
  protected byte[] chunkWorkBuffer = null;
  /**
   * Per-sample values shared by the write loops: slot 0 holds the packet type, slot 1 the body
   * size (written by directOutput), slot 2 the timecode and slot 3 the first payload byte.
   */
  protected int[] chunkHeaderValues = null;
  protected boolean doSendVideoTrakInfo = false;
  protected boolean doSendAudioTrakInfo = false;
  /**
   * Set by startPlayback and consumed by writeGeneratedKeyFrame, which clears it, so the enhanced
   * seek commands go out at most once per playback start.
   */
  protected boolean doSendEnhanceSeek = false;
  /**
   * Stops repeated failures of open from logging the same warning again. It is reset once both
   * readers open.
   */
  protected boolean errorReported = false;
  /**
   * First payload byte of each audio packet; audioExtraSize is the number of prefix bytes each
   * audio packet carries. readMetadata may switch these to 47 and 1. The default 175 is the same
   * byte as -81, the byte the audio configuration packet starts with.
   */
  protected int audioType = 175;
  protected int audioExtraSize = 2;
  protected String randomAccessReaderClass = Base64.copyValueOf("", 417/66);
  protected String randomAccessReadOptimizerClass = Base64.copyValueOf("", 596/111);
  protected IApplicationInstance appInstance = null;
  /**
   * With videoCodec 7, writePackets sends header-only key frames even to streams that do not
   * receive video. audioCodec 10 is the only value for which the AMF packet path sends audio
   * configuration.
   */
  protected int videoCodec = 7;
  protected int audioCodec = 10;
  protected boolean openAudioTrack = true;
  protected boolean openVideoTrack = true;
  /**
   * Selects which video, audio and data track of each kind the cursor reads. These are read in
   * open, so changes apply at the next open.
   */
  protected int trackIndexVideo = 0;
  protected int trackIndexAudio = 0;
  protected int trackIndexData = 0;
  protected String trackDataCharSet = FileChunk.getChars(55 * 53, "");
  /**
   * Sample number of the data sample whose properties readMetadata merged into the metadata. The
   * write loops skip that sample so it is not delivered twice. It is -1 when none was found.
   */
  protected long onMetadataSample = -1L;
  /**
   * When true, open parses the index through a ScheduledRandomAccessReaderWrapper around the meta
   * reader and closes that wrapper once parsing ends.
   */
  protected boolean bufferSeekIO = false;

  /**
   * Handler given to new read-ahead requests for turning data-track samples into AMF; the
   * constructor sets it to this reader.
   */
  protected IQTDataDataToAMF dataDataToAMFHandler = null;
  /**
   * PlayReady key infos keyed by the hex form of their key id. A later key with the same id
   * replaces the earlier one.
   */
  protected Map<String, PlayReadyKeyInfo> playReadyDecryptorKeys = new HashMap<String, PlayReadyKeyInfo>();

  public MediaReaderH264()
  {
    // The five-slot header array is allocated once and reused for every sample, so the write loops
    // allocate nothing for headers.
    this.chunkHeaderValues = new int[5];
    this.dataDataToAMFHandler = this;
  }

  /**
   * Reads the tuning properties. Each property falls back to the field's current value when it is
   * absent, so calling this before init keeps every default that is not configured.
   */
  public void setProperties(WMSProperties properties)
  {
    this.readAheadSize = properties.getPropertyInt(FileChunk.getChars(32-36, ""), this.readAheadSize);
    // The trigger is reset to half of the new read-ahead size before its own property is read. For
    // example, a configured size of 131072 with no trigger property gives 65536.
    this.readAheadTrigger = (this.readAheadSize / 2);
    this.readAheadTrigger = properties.getPropertyInt(FileChunk.getChars(-11-46, ""), this.readAheadTrigger);
    this.indexBufferSize = properties.getPropertyInt(FileChunk.getChars(67-2, ""), this.indexBufferSize);

    this.cacheReadAhead = properties.getPropertyBoolean(FileChunk.getChars(374 / 79, ""), this.cacheReadAhead);

    this.randomAccessReaderClass = properties.getPropertyStr(Base64.copyValueOf("", 63 * 21), this.randomAccessReaderClass);
    this.randomAccessReadOptimizerClass = properties.getPropertyStr(FileChunk.getChars(5 * 63, ""), this.randomAccessReadOptimizerClass);
    this.useDisplaySize = properties.getPropertyBoolean(Base64.copyValueOf("", 27 * 41), this.useDisplaySize);
    this.bufferSeekIO = properties.getPropertyBoolean(FileChunk.getChars(12-27, ""), this.bufferSeekIO);
    // bufferSeekIO is read under two keys. When both are present the second key wins; when only
    // the first is present its value carries through.
    this.bufferSeekIO = properties.getPropertyBoolean(Base64.copyValueOf("", 40-61), this.bufferSeekIO);

    if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
    {
      WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.copyValueOf("", 38-(-35))+this.readAheadSize);
      WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(30-2, "")+this.readAheadTrigger);
      WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(33 * 11, "")+this.indexBufferSize);
      WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(929 / 142, "")+this.randomAccessReaderClass);
      WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.copyValueOf("", 59 * 59)+this.randomAccessReadOptimizerClass);
    }
  }

  public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
  {
    this.mediaReaderItem = mediaReaderItem;
  }

  /**
   * Stores the context and creates two separate readers for the same file: metaFileStream for
   * index parsing and videoFileStream for sample data. It does not open them; open does that.
   */
  public void init(IApplicationInstance appInstance, IMediaStream stream, String uri, String basePath, String mediaName)
  {
    this.appInstance = appInstance;
    this.stream = stream;
    // With no stream, the private lock object stays in place.
    this.lock = (stream == null ? this.lock : stream);
    // The lowercased type is stored in both the type field and the extension field.
    this.mediaReaderExt = (this.mediaReaderType = this.mediaReaderType.toLowerCase());

    this.basePath = basePath;
    this.mediaName = mediaName;
    this.mediaExtension = this.mediaReaderItem.getFileExtension();

    // The index reader is created first, then the sample reader; both use the same reader class,
    // path, name and extension.
    this.metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);
    this.videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, basePath, mediaName, this.mediaExtension, stream);

    appInstance.notifyMediaReaderInit(this, stream);
  }

  /**
   * Opens both readers and parses the container. Every failure path leaves container null, which
   * isOpen and every write method treat as not open. On success the order matters: notify open,
   * build the cursor, record the sample counts, read the metadata (which needs the cursor), then
   * notify that metadata was extracted.
   */
  public void open(String uri, String extension)
  {
    synchronized (this.lock)
    {
      // A reader that is already open means an earlier open succeeded, so everything is closed and
      // parsed again from scratch.
      if (this.metaFileStream.isOpen())
        close();
      try {
        this.metaFileStream.open();
        this.videoFileStream.open();
        this.errorReported = false;
      } catch (Exception e) {
        // Only the first failure in a run of failures is logged; errorReported stays set until
        // both readers open.
        if (!this.errorReported)
          WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.copyValueOf("", 97+3) + e.toString(), null, FileChunk.getChars(55-(-42), ""), "", Integer.valueOf(404), this.mediaName);
        this.errorReported = true;
      }

      // If the readers failed to open, parsing is skipped and container keeps whatever close left,
      // which is null.
      if ((this.metaFileStream != null) && (this.metaFileStream.isOpen()))
      {
        IRandomAccessReader ra = null;
        try {
          this.length = this.metaFileStream.length();
          QTParseContext context = new QTParseContext();
          // Unlike init, this path needs a non-null stream, because the client id comes from it.
          context.setClientId(this.stream.getClientId());
          context.setIndexBufferSize(this.indexBufferSize);
          context.setParseAudioTrack(this.openAudioTrack);
          context.setParseVideoTrack(this.openVideoTrack);
          context.setIndexFilePtr(this.metaFileStream);
          ra = this.metaFileStream;
          // The optional wrapper buffers index reads on the stream's scheduler; it is opened here
          // and closed right after parsing.
          if (this.bufferSeekIO)
          {
            ra = new ScheduledRandomAccessReaderWrapper(this.stream, this.metaFileStream, this.indexBufferSize, this.indexBufferSize / 2);
            ra.open();
          }
          // Parsing reads the whole length reported by the reader; the parse context keeps the
          // meta reader as its index file pointer.
          this.container = QTUtils.parseQTMediaContainer(ra, ra.length(), context);
          if (this.bufferSeekIO)
          {
            ra.close();
            ra = null;
          }
          if (this.container != null) {
            this.appInstance.notifyMediaReaderOpen(this, this.stream);
            QTAtomtrak videoTrack = this.container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
            QTAtomtrak audioTrack = this.container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
            QTAtomtrak dataTrack = this.container.getMoovAtom().getDataTrack(this.trackIndexData);
            // Any of the three tracks may be missing and arrive as null, which the cursor and
            // readMetadata both allow for.
            this.cursor = new H264Cursor(videoTrack, audioTrack, dataTrack, this.cursorType);
            if (this.cursor != null) {
              this.videoSampleCount = this.cursor.getVideoSampleCount();
              this.audioSampleCount = this.cursor.getAudioSampleCount();
              this.dataSampleCount = this.cursor.getDataSampleCount();
            }
            readMetadata();
            this.appInstance.notifyMediaReaderExtractMetaData(this, this.stream);
            // When the parsed index keeps no references to the meta reader, that reader is closed
            // and dropped.
            if (context.getIndexRefCount() <= 0) {
              this.metaFileStream.close();
              this.metaFileStream = null;
            }
          }

          // A parse that returns no container is treated as a failure and logged with 500.
          if (this.container == null) {
            if (!this.errorReported)
              WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.copyValueOf("", 44-39), null, FileChunk.getChars(49 * 45, ""), "", Integer.valueOf(500), this.mediaName);
            this.errorReported = true;
          }
        }
        catch (Exception e) {
          if (!this.errorReported) {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.copyValueOf("", 36-58)+e.toString(), null, Base64.copyValueOf("", 79+69), "", Integer.valueOf(404), this.mediaName);
          }
          this.errorReported = true;
          // Any exception during parsing or metadata building leaves the reader closed as far as
          // isOpen is concerned.
          this.container = null;
        }
      }
    }
  }

  public boolean isOpen()
  {
    return this.container != null;
  }

  /**
   * Clears container first, so isOpen reports false even if closing a reader throws. An exception
   * while closing one reader skips the remaining closes, but the state resets and the close
   * notification still run.
   */
  public void close()
  {
    this.container = null;
    try {
      if (this.videoFileStream != null)
        this.videoFileStream.close();
      if (this.metaFileStream != null)
        this.metaFileStream.close();
      if (this.cursor != null)
        this.cursor.close();
    }
    catch (Exception e) {
      WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.copyValueOf("", 109+52)+e.toString());
    }

    this.metaData = null;
    this.duration = -1L;
    this.videoSampleCount = -1L;
    this.dataSampleCount = -1L;
    this.audioSampleCount = -1L;
    this.cursor = null;
    this.length = 0L;
    this.onMetadataSample = -1L;
    this.appInstance.notifyMediaReaderClose(this, this.stream);
  }

  /**
   * Builds one AMF list containing a name string and a mixed array. The array merges any
   * properties found in the data track's opening samples, a description of every track, and values
   * from the selected audio and video sample tables. The list is serialized into metaData. The
   * method also sets duration and may switch the audio prefix settings.
   */
  protected void readMetadata()
  {
    if (this.container == null) {
      this.metaData = null;
      return;
    }

    this.metaData = new ArrayList();
    AMFDataMixedArray metaObj = new AMFDataMixedArray();
    QTAtommoov moovAtom = this.container.getMoovAtom();
    QTAtomtrak videoTrack = moovAtom.getVideoTrack(this.trackIndexVideo);
    QTAtomstbl videoStbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
    QTAtomtrak audioTrack = moovAtom.getAudioTrack(this.trackIndexAudio);
    QTAtomstbl audioStbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();

    if (this.cursor != null)
    {
      // The scan for an embedded properties packet runs only when the data track has samples.
      if (this.cursor.getDataSampleCount()>0L)
      {
        // look for an onMetaData packet at the start of the data track
        IMediaReaderStreamPosition savePos = getStreamPosition();
        // Looks at no more than 10 samples. It stops at the first sample whose time is above zero,
        // at the end of the file, or once a properties packet is found. The saved position is
        // restored afterwards, so the scan does not move playback.
        for (int i=0; i<10; i++)
        {
          int curType = this.cursor.getCurrentType();
          if (this.cursor.getTimeMillis() > 0L) {
            break;
          }
          // Types 15 and 18 are the data packet types.
          if ((curType == 18) || (curType == 15))
          {
            try
            {
              long fileOffset = this.cursor.getFileLoc();
              long dataSize = this.cursor.getSize();
              if (dataSize > 0L)
              {
                byte[] packetData = new byte[(int)dataSize];
                int len;
                // The seek and the read must form one unit, so they are done together while
                // holding the reader's monitor.
                synchronized (this.videoFileStream)
                {
                  this.videoFileStream.seek(fileOffset);
                  len = this.videoFileStream.read(packetData, 0, (int)dataSize);
                }

                // A short read leaves the sample unparsed and the scan moves on.
                if (len == dataSize)
                {
                  AMFDataList list = new AMFDataList(packetData);
                  if ((list != null) && (list.size() > 1) && (list.get(0).getType() == 2))
                  {
                    // A leading string equal to one fixed value is removed, so the name check
                    // below looks at the next string.
                    if (list.getString(0).equals(FileChunk.getChars(-63-31, ""))) {
                      list.remove(0);
                    }
                    if ((list.size() > 1) && (list.get(0).getType() == 2) && (list.getString(0).equalsIgnoreCase(Base64.copyValueOf("", -20-(-17))))) {
                      int dataType = list.get(1).getType();
                      // AMF type 3 is read as an AMFDataObj and type 8 as an AMFDataMixedArray.
                      // Both are copied key by key into metaObj, and a key copied later replaces
                      // an earlier one.
                      if ((dataType == 3) || (dataType == 8))
                      {
                        if (dataType == 3) {
                          AMFDataObj props = (AMFDataObj)list.get(1);
                          for (String key : (List<String>)(List)props.getKeys())
                            metaObj.put(key, props.get(key));
                        }
                        else if (dataType == 8) {
                          AMFDataMixedArray props = (AMFDataMixedArray)list.get(1);
                          for (String key : (List<String>)(List)props.getKeys()) {
                            metaObj.put(key, props.get(key));
                          }
                        }
                        // Recording the sample both ends the scan and lets the write loops skip
                        // this sample.
                        this.onMetadataSample = this.cursor.getSample();
                      }
                    }
                  }
                }
              }
            }
            catch (Exception e)
            {
            }
          }
          if (this.onMetadataSample >= 0L) {
            break;
          }
          this.cursor.moveNextSample();
          if (this.cursor.isAtEnd()) {
            break;
          }
        }

        // Puts the cursor back at the audio, video and data positions it had before the scan.
        setStreamPosition(savePos);
      }
    }

    // One entry per trak, holding its timescale, its duration, its language and a list of its
    // sample description types.
    AMFDataArray tracks = new AMFDataArray();
    int trakCount = moovAtom.getTrakCount();
    for (int i = 0; i < trakCount; i++)
    {
      QTAtomtrak trakCur = moovAtom.getTrak(i);
      if (trakCur != null) {
        AMFDataObj track = new AMFDataObj();
        track.put(FileChunk.getChars(9 * 29, ""), new AMFDataItem(trakCur.getMdiaAtom().getTimescale()));
        track.put(Base64.copyValueOf("", 27 * 41), new AMFDataItem(trakCur.getMdiaAtom().getDuration()));
        String lang = trakCur.getLanguageStr();
        // An empty language string is replaced by a fixed default.
        if (lang.length()<=0)
          lang = Base64.copyValueOf("", 22+72);
        track.put(Base64.copyValueOf("", 55 * 25), new AMFDataItem(lang));

        AMFDataArray dataArrayTracks = new AMFDataArray();
        List<String> trakTypes = trakCur.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
        for (String type : trakTypes)
        {
          AMFDataObj data = new AMFDataObj();

          data.put(FileChunk.getChars(-46-(-7), ""), new AMFDataItem(type));
          // For one particular description type, the text sample entry adds its display flags,
          // justification, background, text box, style properties and font table.
          if (type.equals(Base64.copyValueOf("", 103+48))) {
            QTTX3GData tx3g = trakCur.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
            if (tx3g != null) {
              AMFDataObj tx3gProps = new AMFDataObj();
              data.put(Base64.copyValueOf("", 21 * 15), tx3gProps);
              AMFDataObj tx3gTextBox = new AMFDataObj();
              data.put(Base64.copyValueOf("", 57 * 57), tx3gTextBox);
              data.put(Base64.copyValueOf("", 63 * 17), new AMFDataItem(tx3g.displayFlags));
              data.put(FileChunk.getChars(1468 / 226, ""), new AMFDataItem(tx3g.justificationHoriz));
              data.put(FileChunk.getChars(124-94, ""), new AMFDataItem(tx3g.justificationVert));
              data.put(FileChunk.getChars(57 * 9, ""), new AMFDataItem(tx3g.backgroundColor));

              // The text box values go out in array order 0, 3, 1, 2, each under its own key.
              tx3gTextBox.put(Base64.copyValueOf("", -53-11), new AMFDataItem(tx3g.textBox[0]));
              tx3gTextBox.put(Base64.copyValueOf("", 20+51), new AMFDataItem(tx3g.textBox[3]));
              tx3gTextBox.put(Base64.copyValueOf("", -60-37), new AMFDataItem(tx3g.textBox[1]));
              tx3gTextBox.put(Base64.copyValueOf("", 64+23), new AMFDataItem(tx3g.textBox[2]));

              tx3gProps.put(FileChunk.getChars(109-6, ""), new AMFDataItem(tx3g.startChar));
              tx3gProps.put(Base64.copyValueOf("", 105-35), new AMFDataItem(tx3g.endChar));
              tx3gProps.put(FileChunk.getChars(96-73, ""), new AMFDataItem(tx3g.fontId));
              tx3gProps.put(Base64.copyValueOf("", 45 * 15), new AMFDataItem(tx3g.faceStyleFlags));
              tx3gProps.put(Base64.copyValueOf("", 108+38), new AMFDataItem(tx3g.fontSize));
              tx3gProps.put(Base64.copyValueOf("", 4-(-35)), new AMFDataItem(tx3g.textColor));

              // Fonts are keyed by the decimal string of their font id.
              if (tx3g.fonts.size()>0) {
                AMFDataObj tx3gFonts = new AMFDataObj();
                data.put(FileChunk.getChars(5 * 51, ""), tx3gFonts);
                for (Integer ix : tx3g.fonts.keySet()) {
                  QTTX3GFont font = tx3g.fonts.get(ix);
                  tx3gFonts.put(font.fontId+"", new AMFDataItem(font.fontName));
                }
              }
            }
          }
          dataArrayTracks.add(data);
        }
        track.put(FileChunk.getChars(782 / 154, ""), dataArrayTracks);

        tracks.add(track);
      }
    }

    metaObj.put(FileChunk.getChars(19 * 43, ""), tracks);

    if (audioStbl != null) {
      // The channel count comes from the audio sample table, and the rate from the audio track's
      // timescale.
      metaObj.put(FileChunk.getChars(943 / 168, ""), new AMFDataItem(audioStbl.getAudioChannels()));
      metaObj.put(Base64.copyValueOf("", 942 / 194), new AMFDataItem(audioTrack.getMdiaAtom().getTimescale()));
    }
    if (videoStbl != null) {
      long timescale = videoTrack.getMdiaAtom().getTimescale();
      double frameRate = 0.0D;
      // The rate is the video timescale divided by the value at row 0, column 1 of the
      // time-to-sample table; for example 90000 / 3003 gives about 29.97. Without that table the
      // value stays 0.0.
      if (videoStbl.getTimeToSample()!=null)
        frameRate = (double)timescale / (long)videoStbl.getTimeToSample().get(0, 1);
      metaObj.put(Base64.copyValueOf("", 17 * 21), new AMFDataItem(frameRate));
    }

    metaObj.put(Base64.copyValueOf("", 1110 / 239), new AMFDataItem(2.0D));

    if (videoStbl != null) {
      // Level and profile are written only when the video sample table has avcC data.
      AVCCData extraData = videoStbl.getAVCCData();
      if (extraData != null) {
        metaObj.put(Base64.copyValueOf("", 5-(-53)), new AMFDataItem(extraData.getAvcLevel()));
        metaObj.put(FileChunk.getChars(828 / 222, ""), new AMFDataItem(extraData.getAvcProfile()));
      }
    }
    if (audioStbl != null) {
      // The first description type of each sample table is recorded under its own key.
      metaObj.put(FileChunk.getChars(-30+92, ""), new AMFDataItem(audioStbl.getDataTypes().get(0)));
    }
    if (videoStbl != null) {
      metaObj.put(FileChunk.getChars(2-(-56), ""), new AMFDataItem(videoStbl.getDataTypes().get(0)));
    }

    if (videoStbl != null) {
      if (this.useDisplaySize) {
        metaObj.put(Base64.copyValueOf("", 96+1), new AMFDataItem(videoStbl.getDisplayWidth()));
        metaObj.put(FileChunk.getChars(193 / 33, ""), new AMFDataItem(videoStbl.getDisplayHeight()));
      }
      else {
        metaObj.put(Base64.copyValueOf("", 41 * 55), new AMFDataItem(videoStbl.getFrameWidth()));
        metaObj.put(Base64.copyValueOf("", -39-(-27)), new AMFDataItem(videoStbl.getFrameHeight()));
      }
      // Frame size and display size are always written under their own keys as well, whatever
      // useDisplaySize says.
      metaObj.put(Base64.copyValueOf("", 843 / 151), new AMFDataItem(videoStbl.getFrameWidth()));
      metaObj.put(Base64.copyValueOf("", 121-17), new AMFDataItem(videoStbl.getFrameHeight()));

      metaObj.put(Base64.copyValueOf("", 85+10), new AMFDataItem(videoStbl.getDisplayWidth()));
      metaObj.put(Base64.copyValueOf("", 11-15), new AMFDataItem(videoStbl.getDisplayHeight()));

      // A second rate taken from the sample table is added only when it is positive.
      double frameRate = videoStbl.getFrameRate();
      if (frameRate > 0.0D) {
        metaObj.put(FileChunk.getChars(124-99, ""), new AMFDataItem(frameRate));
      }
    }
    // The offset of the moov atom plus 8.
    metaObj.put(FileChunk.getChars(61 * 5, ""), new AMFDataItem(this.container.getMoovAtom().getOffset() + 8L));

    double audioDuration = 0.0D;
    if (audioTrack != null) {
      long timescale = audioTrack.getMdiaAtom().getTimescale();
      long trakDuration = audioTrack.getMdiaAtom().getDuration();
      audioDuration = (double)trakDuration / timescale;
      WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(5 * 3, "")+audioDuration+""+timescale+""+trakDuration);
    }
    double videoDuration = 0.0D;
    if (videoTrack != null) {
      long timescale = videoTrack.getMdiaAtom().getTimescale();
      long trakDuration = videoTrack.getMdiaAtom().getDuration();
      videoDuration = (double)trakDuration / timescale;
      WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(174 / 44, "")+videoDuration+""+timescale+""+trakDuration);
    }
    WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(39 * 31, "")+Math.max(audioDuration, videoDuration));
    // The longer of the two tracks sets the duration. For example, audio 441000 / 44100 = 10.0 s
    // and video 900900 / 90000 = 10.01 s give 10.01 s, which is stored as 10010 ms.
    double duration = Math.max(audioDuration, videoDuration);

    this.duration = Math.round(duration * 1000.0D);
    metaObj.put(FileChunk.getChars(925 / 209, ""), new AMFDataItem(duration));

    AMFDataList list = new AMFDataList();
    list.add(new AMFDataItem(Base64.copyValueOf("", 340/64)));
    list.add(metaObj);

    byte[] metaData = list.serialize();
    this.metaData.add(ByteBuffer.wrap(metaData));

    // When the audio description types include one fixed type, or include a second fixed type
    // while no esds configuration exists, audio packets switch to the one-byte prefix 47 and
    // audioCodec 2. That stops the AMF packet path from sending audio configuration.
    if (audioStbl != null) {
      List trakTypes = audioStbl.getDataTypes();
      byte[] audioConfig = getAudioCodecConfig(0L);
      if ((trakTypes.contains(Base64.copyValueOf("", 39*37))) || ((trakTypes.contains(FileChunk.getChars(330 / 55, ""))) && (audioConfig == null)))
      {
        this.audioType = 47;
        this.audioExtraSize = 1;
        this.audioCodec = 2;
      }
    }
  }

  /**
   * Returns the cached value when open has set it. Otherwise it opens a fresh reader, parses the
   * container and takes the longer of the audio and video durations, without touching this
   * reader's state. Any exception yields 0, and the temporary reader is closed whenever it was
   * created.
   */
  public long getDuration()
  {
    if (this.duration >= 0L)
      return this.duration;
    double duration = 0.0D;
    IRandomAccessReader ra = null;
    try {
      ra = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);
      ra.open();
      QTParseContext context = new QTParseContext();
      context.setClientId(this.stream.getClientId());
      context.setIndexFilePtr(ra);
      QTMediaContainer container = QTUtils.parseQTMediaContainer(ra, ra.length(), context);
      QTAtomtrak videoTrack = container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
      QTAtomtrak audioTrack = container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
      double audioDuration = 0.0D;
      if (audioTrack != null) {
        long timescale = audioTrack.getMdiaAtom().getTimescale();
        long trakDuration = audioTrack.getMdiaAtom().getDuration();
        audioDuration = (double)trakDuration / timescale;
        WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(25 * 9, "")+audioDuration+""+timescale+""+trakDuration);
      }
      double videoDuration = 0.0D;
      if (videoTrack != null) {
        long timescale = videoTrack.getMdiaAtom().getTimescale();
        long trakDuration = videoTrack.getMdiaAtom().getDuration();
        videoDuration = (double)trakDuration / timescale;
        WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.getChars(26+123, "")+videoDuration+""+timescale+""+trakDuration);
      }
      duration = Math.max(audioDuration, videoDuration);
    }
    catch (Exception e) {
    }
    if (ra != null)
      try
      {
        ra.close();
      }
      catch (Exception e) {
      }
    ra = null;

    return Math.round(duration * 1000.0D);
  }

  /**
   * With no container this returns an empty position. Otherwise a data track that has run out is
   * recorded as -1, which setStreamPosition turns back into the at-end state.
   */
  public IMediaReaderStreamPosition getStreamPosition()
  {
    if (this.container == null)
      return new H264StreamPosition();
    return new H264StreamPosition(this.cursor.getAudioSample(), this.cursor.getVideoSample(), this.cursor.isAtDataEnd() ? -1L : this.cursor.getDataSample());
  }

  /**
   * The position must be an H264StreamPosition. A negative audio or video sample leaves that track
   * where it is, while a negative data sample marks the data track as finished, which matches what
   * getStreamPosition records.
   */
  public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
  {
    if (this.container == null) {
      return;
    }
    H264StreamPosition pos = (H264StreamPosition)streamPosition;
    long audioSampleDesc = pos.getAudioSample();
    long videoSampleDesc = pos.getVideoSample();
    long dataSampleDesc = pos.getDataSample();

    if (audioSampleDesc >= 0L)
      this.cursor.setAudioSample(audioSampleDesc);
    if (videoSampleDesc >= 0L)
      this.cursor.setVideoSample(videoSampleDesc);
    if (dataSampleDesc >= 0L)
      this.cursor.setDataSample(dataSampleDesc);
    else
      this.cursor.setDataAtEnd();
  }

  public long getLength()
  {
    // Length of the sample reader; 0 once that reader is gone.
    return this.videoFileStream != null ? this.videoFileStream.length() : 0L;
  }

  public String getMediaExtension()
  {
    return this.mediaExtension;
  }

  public List getMetadata()
  {
    return this.metaData;
  }

  public String getPath()
  {
    return this.basePath;
  }

  /**
   * Moves all three tracks back to sample 0; it does nothing when the file is not open.
   */
  public void rewind()
  {
    if (this.container == null)
      return;
    this.cursor.setAudioSample(0L);
    this.cursor.setVideoSample(0L);
    this.cursor.setDataSample(0L);
  }

  public PlaylistSeekResult seek(long timecode, int seekMode)
  {
    // Negative targets are clamped to the start.
    if (timecode <= 0L)
      timecode = 0L;
    return internalSeek(timecode, seekMode);
  }

  /**
   * Maps a millisecond target to sample positions. It produces two results: a key-frame-aligned
   * position stored as the video stream position, and an exact position for each track whose
   * earliest time becomes the result timecode. Any track that is found has its at-end flag cleared
   * so playback can resume from there.
   */
  protected PlaylistSeekResult internalSeek(long timecode, int seekMode)
  {
    PlaylistSeekResult results = new PlaylistSeekResult(timecode);
    if (this.container == null)
      return results;
    long audioSampleValid = -1L;
    long videoKeySample = -1L;
    long dataSampleValid = -1L;
    if (this.cursor.containsAudio()) {
      long audioTimecode = this.cursor.audioTimeMillisToTimecode(timecode);
      // The audio sample covering the target, through the track's own timecode units.
      audioSampleValid = this.cursor.audioTimecodeToSample(audioTimecode);
    }
    if (this.cursor.containsData()) {
      long dataTimecode = this.cursor.dataTimeMillisToTimecode(timecode);
      dataSampleValid = this.cursor.dataTimecodeToSample(dataTimecode);
      // Steps forward at most 10 times to the first data sample at or after the target. For
      // example, with a target of 5000 ms and samples at 4800 and 5200 ms, it moves one step. If
      // the next sample does not exist, the data position becomes -1.
      if (dataSampleValid >= 0L)
        for (int i=0;i<10; i++) {
          long sampleTimecode = this.cursor.dataSampleToTimecode(dataSampleValid);
          long timeMillis = this.cursor.dataTimecodeToTimeMillis(sampleTimecode);
          if (timeMillis >= timecode) {
            break;
          }
          if (!this.cursor.getDataSampleValid(dataSampleValid+1L)) {
            dataSampleValid = -1L;
            break;
          }
          dataSampleValid += 1L;
        }
    }
    long videoSampleDiff = -1L;
    if (this.cursor.containsVideo()) {
      long videoTimecode = this.cursor.videoTimeMillisToTimecode(timecode);
      videoSampleDiff = this.cursor.videoTimecodeToSample(videoTimecode);

      // seekMode 1, 2 and 3 are passed straight to the key frame search; any other mode leaves
      // videoKeySample at -1, so no key-aligned position is produced.
      switch (seekMode)
      {
      case 1:
        videoKeySample = this.cursor.videoFindKeySample(videoSampleDiff, 1);
        break;
      case 2:
        videoKeySample = this.cursor.videoFindKeySample(videoSampleDiff, 2);
        break;
      case 3:
        videoKeySample = this.cursor.videoFindKeySample(videoSampleDiff, 3);
      }
    }

    // Aligns audio and data to the key frame's time, so resuming from this position starts every
    // track together at a decodable frame.
    if (videoKeySample >= 0L) {
      long videoKeyValidTC = this.cursor.videoSampleToTimecode(videoKeySample);
      long videoTimeMillisValid = this.cursor.videoTimecodeToTimeMillis(videoKeyValidTC);

      long keyAudioTimecode = this.cursor.audioTimeMillisToTimecode(videoTimeMillisValid);
      long keyAudioSample = this.cursor.audioTimecodeToSample(keyAudioTimecode);

      long keyDataTimecode = this.cursor.dataTimeMillisToTimecode(videoTimeMillisValid);
      long keyDataSample = this.cursor.dataTimecodeToSample(keyDataTimecode);
      if (keyDataSample >= 0L)
        for (int i=0;i<10; i++) {
          long sampleTimecode = this.cursor.dataSampleToTimecode(keyDataSample);
          long timeMillis = this.cursor.dataTimecodeToTimeMillis(sampleTimecode);
          if (timeMillis >= videoTimeMillisValid) {
            break;
          }
          if (!this.cursor.getDataSampleValid(keyDataSample + 1L)) {
            keyDataSample = -1L;
            break;
          }
          keyDataSample += 1L;
        }
      long audioKeyValidTC = this.cursor.audioSampleToTimecode(keyAudioSample);
      long audioTimeMillisValid = this.cursor.audioTimecodeToTimeMillis(audioKeyValidTC);
      // If the chosen audio sample starts before the key frame, the next sample is used when it
      // exists. For example, with the key frame at 4000 ms and audio at 3990 ms, audio moves up by
      // one sample.
      if ((audioTimeMillisValid < videoTimeMillisValid) && 
        (this.cursor.getAudioSampleValid(keyAudioSample + 1L))) {
        keyAudioSample += 1L;
        audioKeyValidTC = this.cursor.audioSampleToTimecode(keyAudioSample);
      }

      results.setVideoStreamPos(new H264StreamPosition(keyAudioSample, videoKeySample, keyDataSample));
      // When audio exists, the reported time is the earlier of the aligned audio time and the key
      // frame time.
      if (audioSampleValid >= 0L)
        results.setResultVideoTimecode(Math.min(this.cursor.audioTimecodeToTimeMillis(audioKeyValidTC), videoTimeMillisValid));
      else {
        results.setResultVideoTimecode(videoTimeMillisValid);
      }
      this.cursor.resetVideoAtEnd();
    } else {
      // With no key frame found, the video stream position is all -1.
      results.setVideoStreamPos(new H264StreamPosition(-1L, -1L, -1L));
    }

    long searchResult = 0L;
    // The exact-position result is the earlier of the audio and video times when both exist,
    // otherwise the time of whichever track exists; with neither it stays 0.
    if ((audioSampleValid >= 0L) && (videoSampleDiff >= 0L)) {
      long audioKeyValidTC = this.cursor.audioSampleToTimecode(audioSampleValid);
      long audioTimeMillisValid = this.cursor.audioTimecodeToTimeMillis(audioKeyValidTC);
      long videoKeyValidTC = this.cursor.videoSampleToTimecode(videoSampleDiff);
      long videoTimeMillisValid = this.cursor.videoTimecodeToTimeMillis(videoKeyValidTC);
      searchResult = Math.min(audioTimeMillisValid, videoTimeMillisValid);
      this.cursor.resetAudioAtEnd();
      this.cursor.resetVideoAtEnd();
    } else if (videoSampleDiff >= 0L) {
      long videoKeyValidTC = this.cursor.videoSampleToTimecode(videoSampleDiff);
      long videoTimeMillisValid = this.cursor.videoTimecodeToTimeMillis(videoKeyValidTC);
      searchResult = videoTimeMillisValid;
      this.cursor.resetVideoAtEnd();
    } else if (audioSampleValid >= 0L) {
      long audioKeyValidTC = this.cursor.audioSampleToTimecode(audioSampleValid);
      long audioTimeMillisValid = this.cursor.audioTimecodeToTimeMillis(audioKeyValidTC);
      searchResult = audioTimeMillisValid;
      this.cursor.resetAudioAtEnd();
    }

    if (dataSampleValid >= 0L) {
      this.cursor.resetDataAtEnd();
    }
    results.setResults(new H264StreamPosition(audioSampleValid, videoSampleDiff, dataSampleValid), searchResult, 8, 1);
    results.setResultTimecode(searchResult);
    results.setSearchTimecode(timecode);
    return results;
  }

  /**
   * Grows the shared buffer but never shrinks it: asking for 4096 and then 128 keeps 4096 bytes.
   * directOutput writes header bytes up to index 11, so callers rely on chunk sizes of at least
   * 12.
   */
  protected void checkWorkBuffer(int chunkSize) {
    boolean doNew = false;
    if (this.chunkWorkBuffer == null)
      doNew = true;
    else if (this.chunkWorkBuffer.length < chunkSize)
      doNew = true;
    if (doNew)
      this.chunkWorkBuffer = new byte[chunkSize];
  }

  /**
   * Marks that the next generated key frame write should send the enhanced seek commands.
   */
  public void startPlayback()
  {
    this.doSendVideoTrakInfo = true;
    this.doSendAudioTrakInfo = true;
    this.doSendEnhanceSeek = true;
  }

  /**
   * Needs a connected client. The capability check is the client's testFlashVersion result being
   * non-negative.
   */
  protected boolean isEnhancedSeekCapable(IMediaStream stream)
  {
    IClient client = stream.getClient();
    if (client != null) {
      int checkVersion = client.testFlashVersion(new int[] {  });
      return checkVersion >= 0;
    }
    return false;
  }

  /**
   * Prefers the description index recorded in the read-ahead packet and falls back to the cursor.
   * The lookup can block while it waits for a read-ahead request and can start a new one.
   */
  protected long getSampleDesc(H264Cursor cursorParam, long sampleId, int packetType)
  {
    long sampleDesc = 0L;
    H264ReadAheadPacket packet = getReadAheadPacket(packetType, sampleId);
    if (packet != null)
      sampleDesc = packet.getSampleDesc();
    else {
      sampleDesc = cursorParam.getSampleDesc();
    }
    return sampleDesc;
  }

  /**
   * Writes only video samples, for example a key frame after a seek, to a stream that receives
   * video. Other sample types are stepped over. For an enhanced-seek-capable client, the first
   * time this runs after startPlayback it wraps the frames in a start command and an end command.
   * Returns the bytes written and stores the same total in the result.
   */
  public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] trackWriteTotals, FastPlaySettings fps, boolean relativeTimestamps)
  {
    if (this.container == null)
      return 0;
    int totalSize = 0;
    int pktCount = 0;
    boolean sendEnhanceSeek = this.doSendEnhanceSeek;
    this.doSendEnhanceSeek = false;
    // The sample that playback will resume from; -1 when the cursor holds no seek start position.
    long seekSampleId = cursor.getSeekStartStreamPos() == null ? -1L : ((H264StreamPosition)cursor.getSeekStartStreamPos()).getVideoSample();
    int seekType = cursor.getSeekTarget();

    // The forced video timecode is consumed here and cleared on the playlist cursor.
    long lastVideoTimecode = cursor.getForceVideoTC();
    cursor.setForceVideoTC(-1L);

    boolean enhancedSeekCapable = isEnhancedSeekCapable(stream);

    int chunkSize = cursor.getWriteControl().getChunkSize();
    checkWorkBuffer(chunkSize);
    // Reads go forward for this path.
    this.videoFileStream.setDirecton(1);

    // the enhanced seek start command goes out just before the first video packet
    boolean firstVideoPacket = true;

    while (true)
    {
      synchronized (this.lock)
      {
        if (cursor.isBreakLoop())
          break;
        if (this.cursor.isAtEnd()) {
          result.setHitEnd(true);
          break;
        }
        // Header values are rebuilt from the cursor for each sample.
        this.chunkHeaderValues[2] = ((int)this.cursor.getTimeMillis());
        this.chunkHeaderValues[0] = this.cursor.getCurrentType();
        this.chunkHeaderValues[3] = getFirstByte(this.cursor);
        long sampleId = this.cursor.getSample();
        long sampleDesc = getSampleDesc(this.cursor, sampleId, this.chunkHeaderValues[0]);
        switch (this.chunkHeaderValues[0])
        {
        case 9:
          if (stream.isReceiveVideo())
          {
            boolean absVideoTimestampMode = cursor.isSendAbsVideoTC();
            // In absolute mode the frame is stamped with the forced timecode plus the start
            // offset, for example 12000 + 500 = 12500; otherwise it carries a zero delta.
            if (absVideoTimestampMode) {
              this.chunkHeaderValues[2] = ((int)(lastVideoTimecode + cursor.getStartTCOffset()));
              cursor.setSendAbsVideoTC(false);
            }
            else
            {
              this.chunkHeaderValues[2] = 0;
            }

            cursor.setLastVideoTC(lastVideoTimecode);
            cursor.incVideoPacketCount();

            if (relativeTimestamps)
              this.chunkHeaderValues[2] = 0;
            if (firstVideoPacket) {
              if ((enhancedSeekCapable) && (sendEnhanceSeek))
              {
                // The start command carries the first frame's timestamp and header mode, so it
                // takes the frame's place in the timeline.
                totalSize += writeEnhancedCmd(87, 0, this.chunkHeaderValues[2], absVideoTimestampMode, stream, outStream, videoObj, trackWriteTotals, chunkSize);
              }

              firstVideoPacket = false;
            }

            // A change of description means new avcC data. Configuration is sent only when the
            // playlist cursor reports that the bytes differ from what it already holds; after a
            // configuration is sent, the frame follows with a zero timestamp and without forcing a
            // full header.
            if (sampleDesc != cursor.getVideoSampleDesc()) {
              byte[] extraData = getVideoCodecConfig(sampleDesc);
              if (!cursor.compareAndSetVideoCodecConfig(extraData))
              {
                int size = sendVideoTrakData(this.chunkHeaderValues[2], absVideoTimestampMode, stream, outStream, videoObj, cursor, writeControl, result, trackWriteTotals, relativeTimestamps, extraData);
                if (size > 0) {
                  absVideoTimestampMode = false;
                  this.chunkHeaderValues[2] = 0;
                }
              }
              cursor.setVideoSampleDesc(sampleDesc);
            }
            int outSize = directOutput(this.chunkHeaderValues, sampleId, absVideoTimestampMode, stream.getSrc(), outStream, videoObj, this.chunkWorkBuffer, chunkSize, this.cursor, false);

            totalSize += outSize;

            result.incVideoPackets();
            result.setLastTC(lastVideoTimecode);
            // Slots 2 and 3 of the totals hold video bytes and video packet count.
            trackWriteTotals[2] += outSize;
            trackWriteTotals[3] += 1L;
            pktCount++;
          }
          break;
        default:
          break;
        }

        this.cursor.moveNextSample();

        // Outside seek target 4, the loop ends after the first written frame. With target 4 it
        // keeps going until the cursor's video index reaches the seek sample, so from key frame
        // 100 to seek sample 120 it writes frames 100 through 119. A seek sample of -1 stops after
        // the first iteration.
        if (seekType != 4)
        {
          if (pktCount > 0)
            break;
        }
        else if (this.cursor.getVideoSample() >= seekSampleId) {
          break;
        }
      }
    }
    // The end command is sent only if at least one frame went out.
    if ((!firstVideoPacket) && 
      (enhancedSeekCapable) && (sendEnhanceSeek)) {
      totalSize += writeEnhancedCmd(87, 1, 0, false, stream, outStream, videoObj, trackWriteTotals, chunkSize);
    }

    result.setTotalSize(totalSize);
    return totalSize;
  }

  /**
   * First payload byte for the cursor's current sample: 23 for video key frames and 39 for other
   * video frames, the configured audio byte for audio, and 0 for data and unknown types.
   */
  public byte getFirstByte(H264Cursor cursor)
  {
    byte firstByte = 0;
    switch (cursor.getCurrentType())
    {
    case 9:
      firstByte = 39;
      if (cursor.isKeyFrame())
        firstByte = 23;
      break;
    case 8:
      firstByte = (byte)this.audioType;
      break;
    case 15:
    case 18:
      firstByte = 0;
    }

    return firstByte;
  }

  /**
   * Sends a two-byte video-type message made of the command and the value. If the output stream
   * supports write control, the message is bracketed by open and close control calls, with mode 1
   * when the value is 0 and mode 2 otherwise. Without a client nothing is sent and 0 is returned.
   */
  protected int writeEnhancedCmd(int cmd, int v, int timecode, boolean headerChanged, IMediaStream stream, OutputStream outStream, AMFObj videoObj, long[] trackWriteTotals, int chunkSize)
  {
    int totalSize = 0;
    if (stream.getClient() != null)
    {
      IFasterByteArrayWriteControl fasterByteArrayWrite = null;
      if ((outStream instanceof IFasterByteArrayWriteControl)) {
        fasterByteArrayWrite = (IFasterByteArrayWriteControl)outStream;
      }
      try
      {
        if (fasterByteArrayWrite != null) {
          fasterByteArrayWrite.writeControl(stream.getSrc(), true, v == 0 ? 1 : 2, null);
        }

        int[] chv = new int[5];
        chv[1] = 0;
        chv[2] = timecode;
        chv[0] = 9;
        // The value is masked to its low byte, so only values 0 to 255 go out unchanged.
        byte[] buf = new byte[2];
        buf[0] = ((byte)cmd);
        buf[1] = ((byte)(0xFF & v));
        chv[1] = 2;

        int m = directOutputBuf(chv, headerChanged, stream.getSrc(), outStream, videoObj, this.chunkWorkBuffer, chunkSize, buf);

        totalSize += m;

        trackWriteTotals[2] += m;
        trackWriteTotals[3] += 1L;

        if (fasterByteArrayWrite != null)
          fasterByteArrayWrite.writeControl(stream.getSrc(), false, v == 0 ? 1 : 2, null);
      }
      catch (Exception e)
      {
        WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(67-48, "")+e.toString()); }
    }
    return totalSize;
  }

  /**
   * Only video (type 9) does anything. It writes a five-byte payload of 23, 2, 0, 0, 0 with the
   * given timecode and adds it to the video totals; every other type returns 0. Needs an open
   * container.
   */
  public int sendZeroLengthPacket(int packetType, int timecode, boolean headerChanged, IMediaStream stream, OutputStream outStream, AMFObj videoObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] trackWriteTotals, boolean relativeTimestamps)
  {
    int totalSize = 0;
    switch (packetType)
    {
    case 9:
      byte[] avccData = null;
      QTAtommoov moov = this.container.getMoovAtom();
      if (moov != null) {
        QTAtomtrak track = moov.getVideoTrack(this.trackIndexVideo);
        if (track != null) {
          QTAtommdia mdia = track.getMdiaAtom();
          if (mdia != null) {
            QTAtomminf minf = mdia.getMinfAtom();
            if (minf != null) {
              QTAtomstbl stbl = minf.getStblAtom();
              if (stbl != null) {
                long sampleDesc = cursor.getVideoSampleDesc();
                if (sampleDesc < 0L) {
                  sampleDesc = 0L;
                }
                AVCCData extraData = stbl.getAVCCData((int)sampleDesc);
                if (extraData != null)
                  avccData = extraData.getAvccBytes();
              }
            }
          }
        }
      }
      // Uses the same shared work buffer as the other writers, sized to the playlist's chunk size.
      int chunkSize = cursor.getWriteControl().getChunkSize();
      checkWorkBuffer(chunkSize);
      int[] chv = new int[5];

      byte[] vpktData = new byte[5];
      chv[1] = 0;
      chv[2] = timecode;
      chv[0] = 9;

      vpktData[0] = 23;
      vpktData[1] = 2;
      vpktData[2] = 0;
      vpktData[3] = 0;
      vpktData[4] = 0;
      chv[1] = vpktData.length;

      int m = directOutputBuf(chv, headerChanged, stream.getSrc(), outStream, videoObj, this.chunkWorkBuffer, chunkSize, vpktData);

      totalSize += m;

      trackWriteTotals[2] += m;
      trackWriteTotals[3] += 1L;
    }

    return totalSize;
  }

  /**
   * Walks moov, trak, mdia, minf and stbl to return the avcC bytes for one description index of
   * the selected video track. It returns null when any level is missing and needs an open
   * container.
   */
  protected byte[] getVideoCodecConfig(long sampleDesc)
  {
    byte[] avccData = null;
    QTAtommoov moov = null;
    QTAtomtrak track = null;
    AVCCData avcc = null;
    moov = this.container.getMoovAtom();
    if (moov != null) {
      track = moov.getVideoTrack(this.trackIndexVideo);
      if (track != null) {
        QTAtommdia mdia = track.getMdiaAtom();
        if (mdia != null) {
          QTAtomminf minf = mdia.getMinfAtom();
          if (minf != null) {
            QTAtomstbl stbl = minf.getStblAtom();
            if (stbl != null) {
              avcc = stbl.getAVCCData((int)sampleDesc);
              if (avcc != null)
                avccData = avcc.getAvccBytes();
            }
          }
        }
      }
    }
    avcc = null;
    track = null;
    moov = null;
    return avccData;
  }

  /**
   * Writes the avcC configuration as one video packet with a five-byte prefix whose second byte is
   * 0, while frame packets use 1. It always writes with timestamp 0 and without forcing a full
   * header, whatever the arguments say. With null avcC data it writes nothing and returns 0, which
   * callers treat as no configuration sent.
   */
  public int sendVideoTrakData(int timecode, boolean headerChanged, IMediaStream stream, OutputStream outStream, AMFObj videoObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] trackWriteTotals, boolean relativeTimestamps, byte[] avccData)
  {
    int totalSize = 0;
    boolean send2ndPkt = false;
    int chunkSize = cursor.getWriteControl().getChunkSize();
    checkWorkBuffer(chunkSize);

    byte[] vpktData = new byte[5 + (avccData == null ? 0 : avccData.length)];
    int[] chv = new int[5];
    chv[1] = 0;
    chv[2] = timecode;
    chv[0] = 9;
    if (avccData != null)
    {
      vpktData[0] = 23;
      vpktData[1] = 0;
      vpktData[2] = 0;
      vpktData[3] = 0;
      vpktData[4] = 0;
      System.arraycopy(avccData, 0, vpktData, 5, avccData.length);
      chv[1] = vpktData.length;
      chv[2] = 0;

      headerChanged = false;
      for (int i = 0; i < (send2ndPkt ? 2 : 1); i++)
      {
        int m = directOutputBuf(chv, headerChanged, stream.getSrc(), outStream, videoObj, this.chunkWorkBuffer, chunkSize, vpktData);

        totalSize += m;

        trackWriteTotals[2] += m;
        trackWriteTotals[3] += 1L;
      }
    }

    return totalSize;
  }

  /**
   * Same walk as getVideoCodecConfig over the selected audio track, returning the esds specific
   * data or null.
   */
  protected byte[] getAudioCodecConfig(long sampleDesc)
  {
    byte[] esdsData = null;
    QTAtommoov moov = null;
    QTAtomtrak track = null;
    ESDSData esds = null;
    moov = this.container.getMoovAtom();
    if (moov != null) {
      track = moov.getAudioTrack(this.trackIndexAudio);
      if (track != null) {
        QTAtommdia mdia = track.getMdiaAtom();
        if (mdia != null) {
          QTAtomminf minf = mdia.getMinfAtom();
          if (minf != null) {
            QTAtomstbl stbl = minf.getStblAtom();
            if (stbl != null) {
              esds = stbl.getESDSData((int)sampleDesc);
              if (esds != null)
                esdsData = esds.specData;
            }
          }
        }
      }
    }
    esds = null;
    track = null;
    moov = null;

    return esdsData;
  }

  /**
   * Writes the esds data as one audio packet with the prefix -81, 0. Unlike the video version it
   * keeps the caller's timecode and header mode, and it adds to audio totals slots 0 and 1. Null
   * data writes nothing.
   */
  public int sendAudioTrakData(int timecode, boolean headerChanged, IMediaStream stream, OutputStream outStream, AMFObj audioObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] trackWriteTotals, boolean relativeTimestamps, byte[] esdsData)
  {
    int totalSize = 0;
    if (esdsData != null) {
      int chunkSize = cursor.getWriteControl().getChunkSize();
      checkWorkBuffer(chunkSize);

      int[] chv = new int[5];
      chv[1] = 0;
      chv[2] = timecode;
      chv[0] = 8;

      byte[] apktData = new byte[2 + esdsData.length];
      apktData[0] = -81;
      apktData[1] = 0;
      System.arraycopy(esdsData, 0, apktData, 2, esdsData.length);
      chv[1] = apktData.length;

      int m = directOutputBuf(chv, headerChanged, stream.getSrc(), outStream, audioObj, this.chunkWorkBuffer, chunkSize, apktData);

      totalSize += m;

      trackWriteTotals[0] += m;
      trackWriteTotals[1] += 1L;
    }

    return totalSize;
  }

  /**
   * Without fast play settings, or with a negative direction, the normal forward writer is used;
   * any other direction goes to writePacketsFastPlay. Returns 0 when the file is not open.
   */
  public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] trackWriteTotals, FastPlaySettings fps, boolean relativeTimestamps)
  {
    if (this.container == null) {
      return 0;
    }
    int totalSize = 0;
    if (fps != null) {
      if (fps.getDirection() < 0) {
        totalSize = writePackets(stream, outStream, audioObj, videoObj, dataObj, cursor, writeControl, result, trackWriteTotals, relativeTimestamps);
      }
      else
      {
        totalSize = writePacketsFastPlay(stream, outStream, audioObj, videoObj, dataObj, cursor, writeControl, result, trackWriteTotals, fps, relativeTimestamps);
      }
    }
    else
    {
      totalSize = writePackets(stream, outStream, audioObj, videoObj, dataObj, cursor, writeControl, result, trackWriteTotals, relativeTimestamps);
    }

    return totalSize;
  }

  /**
   * Main forward writer. Each pass of the loop takes the lock, reads one sample and writes it to
   * the stream (or drops it), then advances the cursor. Each track keeps its own last timestamp on
   * the playlist cursor: the first packet of a track after a reset is absolute (time plus start
   * offset), and later packets carry the delta from that track's previous packet.
   */
  public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] trackWriteTotals, boolean relativeTimestamps)
  {
    int totalSize = 0;
    boolean videoSent = false;
    int pktCount = 0;

    // A maximum timecode of 0 selects batch mode, which is ended by the stop rule at the bottom of
    // the loop.
    long maxTimecode = writeControl.getMaxTC();

    this.videoFileStream.setDirecton(1);

    int chunkSize = cursor.getWriteControl().getChunkSize();
    checkWorkBuffer(chunkSize);

    while (true)
    {
      synchronized (this.lock)
      {
        if (cursor.isBreakLoop())
          break;
        if (this.cursor.isAtEnd()) {
          result.setHitEnd(true);
          break;
        }
        this.chunkHeaderValues[2] = ((int)this.cursor.getTimeMillis());
        this.chunkHeaderValues[0] = this.cursor.getCurrentType();
        this.chunkHeaderValues[3] = getFirstByte(this.cursor);
        long sampleId = this.cursor.getSample();
        long sampleDesc = getSampleDesc(this.cursor, sampleId, this.chunkHeaderValues[0]);
        // The timecode is treated as unsigned for comparisons, so a header value that went
        // negative as an int is not read as an early time.
        long compareTC = this.chunkHeaderValues[2] & 0xFFFFFFFFL;

        // A sample at or beyond the maximum ends the call before it is written, and the cursor
        // stays on it for the next call.
        if ((maxTimecode > 0L) && (compareTC >= maxTimecode))
          break;

        switch (this.chunkHeaderValues[0]) {
        case 9:
          // Video is processed when the stream receives video, or when the codec is 7; in that
          // case header-only key frames are sent to streams without video.
          if ((stream.isReceiveVideo()) || (this.videoCodec == 7))
          {
            if (cursor.isWaitForKeyFrame())
            {
              // While waiting for a key frame, non-key frames are dropped and the cursor still
              // moves on.
              if (FLVUtils.getFrameType(this.chunkHeaderValues[3]) != 1)
                break;
              cursor.setWaitForKeyFrame(false);
            }
            boolean absVideoTimestampMode = cursor.isSendAbsVideoTC();
            if (cursor.isSendAbsVideoTC())
            {
              // A forced timecode replaces the sample's own time, both for the header and for the
              // delta base stored below.
              long currentTC = cursor.getForceVideoTC();
              if (currentTC >= 0L)
              {
                this.chunkHeaderValues[2] = ((int)(currentTC + cursor.getStartTCOffset()));
                compareTC = currentTC;
              }
              else {
                this.chunkHeaderValues[2] = ((int)(this.chunkHeaderValues[2] + cursor.getStartTCOffset()));
              }
              // A negative absolute stamp drops the frame and leaves absolute mode set, so the
              // next frame tries again.
              if (this.chunkHeaderValues[2] < 0)
                break;
              cursor.setForceVideoTC(-1L);
              cursor.setSendAbsVideoTC(false);
            }
            else {
              // For example, a last video time of 1000 and a sample at 1033 give a delta of 33. A
              // sample earlier than the last sent one gives a negative value and is dropped by the
              // check below, without updating the base.
              long delta = compareTC - cursor.getLastVideoTC();
              this.chunkHeaderValues[2] = ((int)(delta & 0xFFFFFFFFL));
            }

            // The write control may filter frames by their first byte; filtered frames are counted
            // in totals slots 6 and 7.
            boolean doVideoSend = writeControl.testVideoFrame(this.chunkHeaderValues[3]);
            if ((this.chunkHeaderValues[2] >= 0) && (doVideoSend)) {
              if (relativeTimestamps)
                this.chunkHeaderValues[2] = 0;
              if (sampleDesc != cursor.getVideoSampleDesc()) {
                byte[] extraData = getVideoCodecConfig(sampleDesc);
                if (!cursor.compareAndSetVideoCodecConfig(extraData))
                {
                  int configSize = sendVideoTrakData(this.chunkHeaderValues[2], absVideoTimestampMode, stream, outStream, videoObj, cursor, writeControl, result, trackWriteTotals, relativeTimestamps, extraData);

                  if (configSize > 0) {
                    absVideoTimestampMode = false;
                    this.chunkHeaderValues[2] = 0;
                  }

                  totalSize += configSize;
                }
                cursor.setVideoSampleDesc(sampleDesc);
              }
              cursor.setLastVideoTC(compareTC);
              cursor.incVideoPacketCount();

              // In the codec 7 case without video, the frame body is left out and only the
              // five-byte prefix is sent.
              boolean generatedKeyFrame = ((!stream.isReceiveVideo()) && (this.videoCodec == 7));

              int size2 = directOutput(this.chunkHeaderValues, sampleId, absVideoTimestampMode, stream.getSrc(), outStream, videoObj, this.chunkWorkBuffer, chunkSize, this.cursor, generatedKeyFrame);

              totalSize += size2;

              result.incVideoPackets();

              // For example, with 300 video samples the repeat happens after sample 299.
              if (this.videoSampleCount > 0L)
              {
                // the last video sample is sent once more without a body
                if (sampleId == this.videoSampleCount - 1L)
                {
                  totalSize += directOutput(this.chunkHeaderValues, sampleId, absVideoTimestampMode, stream.getSrc(), outStream, videoObj, this.chunkWorkBuffer, chunkSize, this.cursor, true);
                  result.incVideoPackets();
                }
              }
              videoSent = true;
              trackWriteTotals[2] += size2;
              trackWriteTotals[3] += 1L;
            } else if (!doVideoSend) {
              trackWriteTotals[6] += this.chunkHeaderValues[1];
              trackWriteTotals[7] += 1L;
            }
          }
          break;
        case 15:
        case 18:
          // The data sample already merged into the metadata is not sent again.
          if ((this.onMetadataSample < 0L) || (sampleId != this.onMetadataSample))
          {
            boolean absDataTimestampMode = cursor.isSendAbsBroadcastTC();
            if (cursor.isSendAbsBroadcastTC())
            {
              // Data uses the same absolute-then-delta scheme, based on the last broadcast time.
              this.chunkHeaderValues[2] = ((int)(this.chunkHeaderValues[2] + cursor.getStartTCOffset()));
              if (this.chunkHeaderValues[2] < 0)
                break;
              cursor.setSendAbsBroadcastTC(false);
            }
            else {
              long delta = compareTC - cursor.getLastBroadcastTC();
              this.chunkHeaderValues[2] = ((int)(delta & 0xFFFFFFFFL));
            }

            cursor.setLastBroadcastTC(compareTC);
            cursor.incDataPacketCount();

            if (relativeTimestamps)
              this.chunkHeaderValues[2] = 0;
            int size2 = directOutput(this.chunkHeaderValues, sampleId, absDataTimestampMode, stream.getSrc(), outStream, dataObj, this.chunkWorkBuffer, chunkSize, this.cursor, false);

            totalSize += size2;
            trackWriteTotals[4] += size2;
            trackWriteTotals[5] += 1L;
          }
          break;
        case 8:
          // Audio is skipped when the stream does not receive it or when the write control skips
          // or filters audio.
          if ((stream.isReceiveAudio()) && (!writeControl.isSkipAudio()) && (!writeControl.isAudioFilter()))
          {
            boolean absAudioTimestampMode = cursor.isSendAbsAudioTC();
            if (cursor.isSendAbsAudioTC())
            {
              this.chunkHeaderValues[2] = ((int)(this.chunkHeaderValues[2] + cursor.getStartTCOffset()));
              if (this.chunkHeaderValues[2] < 0)
                break;
              cursor.setSendAbsAudioTC(false);
            }
            else {
              long delta = compareTC - cursor.getLastAudioTC();
              this.chunkHeaderValues[2] = ((int)(delta & 0xFFFFFFFFL));
            }
            if (this.chunkHeaderValues[2] >= 0) {
              if (relativeTimestamps)
                this.chunkHeaderValues[2] = 0;

              // New esds data is sent only when the playlist cursor reports that it differs; if it
              // was sent, the frame follows with a zero delta and without forcing a full header.
              if (sampleDesc != cursor.getAudioSampleDesc()) {
                byte[] extraData = getAudioCodecConfig(sampleDesc);
                if ((!cursor.compareAndSetAudioCodecConfig(extraData)) && (sendAudioTrakData(this.chunkHeaderValues[2], absAudioTimestampMode, stream, outStream, audioObj, cursor, writeControl, result, trackWriteTotals, relativeTimestamps, extraData) > 0)) {
                  absAudioTimestampMode = false;
                  this.chunkHeaderValues[2] = 0;
                }
                cursor.setAudioSampleDesc(sampleDesc);
              }

              cursor.setLastAudioTC(compareTC);
              cursor.incAudioPacketCount();

              int size2 = directOutput(this.chunkHeaderValues, sampleId, absAudioTimestampMode, stream.getSrc(), outStream, audioObj, this.chunkWorkBuffer, chunkSize, this.cursor, false);

              totalSize += size2;

              result.incAudioPackets();
              trackWriteTotals[0] += size2;
              trackWriteTotals[1] += 1L;
            }
          }
          break;
        default:
          break;
        }

        // pktCount counts samples visited, including dropped ones.
        result.setLastTC(compareTC);
        pktCount++;

        this.cursor.moveNextSample();

        // In batch mode the call ends after any video frame is sent or after 21 samples; otherwise
        // it ends once a sample at or past the maximum has been handled.
        if (maxTimecode == 0L) {
          if ((videoSent) || (pktCount > 20))
            break;
        } else if (compareTC >= maxTimecode) {
          break;
        }
      }
    }

    result.setTotalSize(totalSize);
    return totalSize;
  }

  /**
   * Fast play writer. Only key frames are sent, and their timestamps are compressed by the speed
   * multiplier relative to the fast play start time. Data samples are stamped from the cursor's
   * timecode adjustment. The cursor moves backward when the direction is negative.
   */
  public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] trackWriteTotals, FastPlaySettings fps, boolean relativeTimestamps)
  {
    int totalSize = 0;
    boolean videoSent = false;
    double fpsMult = fps.getMultiplier();
    int fpsDir = fps.getDirection();
    long fpsStartTC = fps.getStartTC();

    // The sample reader is told the play direction, and in reverse the cursor is told that D and P
    // frames are not allowed.
    this.videoFileStream.setDirecton(fpsDir);
    if (fpsDir < 0) {
      cursor.setVideoCanDFrame(false);
      cursor.setVideoCanPFrame(false);
    }

    int chunkSize = cursor.getWriteControl().getChunkSize();
    checkWorkBuffer(chunkSize);

    long maxTimecode = writeControl.getMaxTC();

    while (true)
    {
      synchronized (this.lock)
      {
        if (cursor.isBreakLoop())
          break;
        if (this.cursor.isAtEnd()) {
          result.setHitEnd(true);
          break;
        }
        this.chunkHeaderValues[2] = ((int)this.cursor.getTimeMillis());
        this.chunkHeaderValues[0] = this.cursor.getCurrentType();
        this.chunkHeaderValues[3] = getFirstByte(this.cursor);
        long sampleId = this.cursor.getSample();
        long sampleDesc = getSampleDesc(this.cursor, sampleId, this.chunkHeaderValues[0]);
        long compareTC = this.chunkHeaderValues[2] & 0xFFFFFFFFL;

        if ((maxTimecode > 0L) && (compareTC >= maxTimecode))
          break;

        switch (this.chunkHeaderValues[0]) {
        case 9:
          int frameType = FLVUtils.getFrameType(this.chunkHeaderValues[3]);
          if (cursor.isWaitForKeyFrame())
          {
            if (frameType != 1)
              break;
            cursor.setWaitForKeyFrame(false);
          }

          boolean sendPacket = true;
          boolean absVideoTimestampMode = cursor.isSendAbsVideoTC();
          if (absVideoTimestampMode)
          {
            long currentTC = cursor.getForceVideoTC();
            if (currentTC >= 0L)
            {
              this.chunkHeaderValues[2] = ((int)(currentTC + cursor.getStartTCOffset()));
              compareTC = currentTC;
            }
            else
            {
              this.chunkHeaderValues[2] = ((int)(this.chunkHeaderValues[2] + cursor.getStartTCOffset()));
            }
            // A negative absolute stamp skips the frame and keeps absolute mode set for the next
            // frame.
            if (this.chunkHeaderValues[2] < 0)
              break;
            cursor.setForceVideoTC(-1L);
            cursor.setSendAbsVideoTC(false);
            // The first frame fixes the base for the scaled timeline.
            cursor.setLastVideoFastTC(compareTC);
          } else {
            long videoTimecodeDiff = cursor.getLastVideoFastTC() - fpsStartTC;
            // Scaled elapsed time minus what has already been emitted. For example, with start
            // 10000, multiplier 4, sample 18000 and last fast time 10500: round(8000 / 4) = 2000,
            // minus 500, gives 1500, and the last fast time becomes 12000.
            long delta = Math.round(Math.abs(fpsStartTC - compareTC) / fpsMult) - videoTimecodeDiff;
            // only key frames are sent during fast play
            sendPacket = frameType == 1;

            if (sendPacket) {
              this.chunkHeaderValues[2] = ((int)(delta & 0xFFFFFFFFL));
              cursor.incLastVideoFastTC(delta);
            }
          }

          if (sendPacket) {
            if (relativeTimestamps)
              this.chunkHeaderValues[2] = 0;
            if (sampleDesc != cursor.getVideoSampleDesc()) {
              byte[] extraData = getVideoCodecConfig(sampleDesc);
              if ((!cursor.compareAndSetVideoCodecConfig(extraData)) && (sendVideoTrakData(this.chunkHeaderValues[2], absVideoTimestampMode, stream, outStream, videoObj, cursor, writeControl, result, trackWriteTotals, relativeTimestamps, extraData) > 0))
              {
                absVideoTimestampMode = false;
                this.chunkHeaderValues[2] = 0;
              }
              cursor.setVideoSampleDesc(sampleDesc);
            }
            cursor.setLastVideoTC(compareTC);
            cursor.incVideoPacketCount();

            int size2 = directOutput(this.chunkHeaderValues, sampleId, absVideoTimestampMode, stream.getSrc(), outStream, videoObj, this.chunkWorkBuffer, chunkSize, this.cursor, false);

            totalSize += size2;
            videoSent = true;
            trackWriteTotals[2] += size2;
            trackWriteTotals[3] += 1L;
            result.incVideoPackets();

            boolean isKeyFrame = frameType == 1;

            // Moving forward, a frame that is sent allows P frames again, and a sent key frame
            // also allows D frames.
            if (fpsDir > 0)
            {
              cursor.setVideoCanPFrame(true);
              if (isKeyFrame)
                cursor.setVideoCanDFrame(true);
            }
          }
          else
          {
            // Moving forward, a frame that was not sent clears the P frame flag, and a key frame
            // that was not sent also clears the D frame flag; in reverse nothing changes.
            if (fpsDir <= 0)
              break;
            cursor.setVideoCanPFrame(false);
            if (frameType == 1)
              cursor.setVideoCanDFrame(false);
          }
          break;
        case 15:
        case 18:
          if ((this.onMetadataSample < 0L) || (sampleId != this.onMetadataSample))
          {
            boolean doSend = true;
            // Data samples before the start offset are dropped; the others get the cursor's
            // adjusted timecode and always go out with a full header.
            long realSoundTC = (this.chunkHeaderValues[2] & 0xFFFFFFFFL) + cursor.getStartTCOffset();
            if (realSoundTC < 0L)
              break;
            this.chunkHeaderValues[2] = ((int)(cursor.calcTCAdj(realSoundTC) & 0xFFFFFFFFL));

            if (relativeTimestamps)
              this.chunkHeaderValues[2] = 0;
            int size2 = directOutput(this.chunkHeaderValues, sampleId, doSend, stream.getSrc(), outStream, dataObj, this.chunkWorkBuffer, chunkSize, this.cursor, false);

            totalSize += size2;

            cursor.setLastBroadcastTC(compareTC);
            cursor.incDataPacketCount();

            trackWriteTotals[4] += size2;
            trackWriteTotals[5] += 1L;
          }
          break;
        default:
          break;
        }

        result.setLastTC(compareTC);

        if (fpsDir < 0)
          this.cursor.movePrevSample();
        else
          this.cursor.moveNextSample();
        // The call ends only after at least one video frame has been sent and either batch mode is
        // on or the adjusted timecode has reached the maximum.
        if ((videoSent) && (
          (maxTimecode == 0L) || (cursor.calcTCAdj(compareTC) >= maxTimecode)))
          break;
      }
    }
    result.setTotalSize(totalSize);
    return totalSize;
  }

  /**
   * Writes one sample as a chunked message. It first writes a header of 8 or 12 bytes (12 when the
   * stream id has to be sent), then an optional extended timestamp, then the body split into
   * pieces of at most chunkSize bytes, each piece after the first preceded by a continuation
   * header. The body is a type-specific prefix followed by the read-ahead bytes. Returns the byte
   * count it tracks; exceptions are logged and end the message early.
   */
  protected int directOutput(int[] chv, long sampleId, boolean headerChanged, int src, OutputStream outStream, AMFObj amfObj, byte[] buf, int chunkSize, H264Cursor cursor, boolean generatedKeyFrame)
  {
    int curxsz = 0;
    try
    {
      long timecode = chv[2] & 0xFFFFFFFFL;
      int packetType = chv[0];
      int endOfHeaderBufferIndex = 0;

      byte[] oqBuffer = null;
      int oqBufferIx = 0;
      int oqBufferSize = 0;
      int oqBufferExtendedSize = 0;

      // Without a read-ahead packet, the body is just the prefix.
      H264ReadAheadPacket pkt = getReadAheadPacket(packetType, sampleId);
      if (pkt != null)
      {
        oqBuffer = pkt.getBuffer();
        oqBufferIx = pkt.getBufferOffet();
        oqBufferSize = (int)pkt.getSize();
        // A data packet whose first byte is 0 is sent as type 15.
        if ((oqBufferSize > 0) && 
          ((packetType == 18) || (packetType == 15)) && 
          (oqBuffer[oqBufferIx] == 0)) {
          packetType = 15;
        }

        endOfHeaderBufferIndex = oqBufferSize;
      }

      // A generated key frame keeps its five-byte prefix but has no sample bytes.
      if (generatedKeyFrame) {
        endOfHeaderBufferIndex = 0;
      }
      chv[1] = endOfHeaderBufferIndex;

      // Prefix sizes are audioExtraSize for audio, 5 for video and 0 for data. For example, a
      // 1000-byte video sample becomes a 1005-byte message.
      if (packetType == 8)
        oqBufferExtendedSize = this.audioExtraSize;
      else if (packetType == 9) {
        oqBufferExtendedSize = 5;
      }
      int headerAndDataSize = endOfHeaderBufferIndex + oqBufferExtendedSize;

      int amfObjId = amfObj.getId();
      // A full header is forced when the message object is new, when the caller asks for one, or
      // when the stream id changed since the last message on this object.
      boolean isNewHeader = amfObj.isNew() | headerChanged;
      amfObj.setNew(false);

      int ofs = 0;
      ofs++;
      buf[0] = ((byte)(0xFF & amfObjId));
      // Header layout in buf: byte 0 is the chunk id, bytes 1 to 3 the timecode, bytes 4 to 6 the
      // size, byte 7 the type, and bytes 8 to 11 the stream id, low byte first.
      if ((isNewHeader) || (amfObj.getSrc() != src)) {
        buf[8] = ((byte)(0xFF & src));
        buf[9] = ((byte)(0xFF & src >> 8));
        buf[10] = ((byte)(0xFF & src >> 16));
        buf[11] = ((byte)(0xFF & src >> 24));
        amfObj.setSrc(src);
        ofs += 4;
        isNewHeader = true;
      }

      // The size is stored in 24 bits, high byte first, so a body must stay under 16 MB.
      buf[4] = ((byte)(0xFF & headerAndDataSize >> 16));
      buf[5] = ((byte)(0xFF & headerAndDataSize >> 8));
      buf[6] = ((byte)(0xFF & headerAndDataSize));
      buf[7] = ((byte)packetType);

      amfObj.setSize(headerAndDataSize);
      amfObj.setType(packetType);
      ofs += 4;

      boolean useExtTimecode = false;
      // Timecodes of 0xFFFFFF and above are replaced by the all-ones marker, and the full 32-bit
      // value follows the header in 4 bytes.
      if (timecode >= 16777215L)
      {
        buf[1] = -1;
        buf[2] = -1;
        buf[3] = -1;
        useExtTimecode = true;
      } else {
        buf[1] = ((byte)(int)(0xFFL & timecode >> 16));
        buf[2] = ((byte)(int)(0xFFL & timecode >> 8));
        buf[3] = ((byte)(int)(0xFFL & timecode));
      }
      amfObj.setTimecode(timecode);
      ofs += 3;

      if (AMFObj.AMFDEBUGHEADERSIZE) {
        String eMsg = Base64.copyValueOf("", 41 * 37)+ofs;
        if (ofs <= 4)
          WMSLoggerFactory.getLogger(null).error(eMsg);
        else {
          WMSLoggerFactory.getLogger(null).info(eMsg);
        }
      }
      // Chunk ids of 64 and above use a longer basic header: id minus 64 in one byte, or in two
      // bytes (low byte first) when that value exceeds 255. For example, id 400 gives 336, which
      // is written as 0x50 then 0x01. The top two bits of the first byte encode the header length.
      if (amfObjId >= 64)
      {
        int extChunkId = amfObjId - 64;
        int extChunkIdSize = extChunkId > 255 ? 3 : 2;
        byte[] extChunkIdBuf = new byte[extChunkIdSize];
        switch (ofs)
        {
        case 1:
          extChunkIdBuf[0] = (byte)(192 + (extChunkIdSize - 2));
          break;
        case 4:
          extChunkIdBuf[0] = (byte)(128 + (extChunkIdSize - 2));
          break;
        case 8:
          extChunkIdBuf[0] = (byte)(64 + (extChunkIdSize - 2));
          break;
        case 12:
          extChunkIdBuf[0] = (byte)(0 + (extChunkIdSize - 2));
          break;
        }

        extChunkIdBuf[1] = ((byte)(0xFF & extChunkId));
        if (extChunkIdSize == 3) {
          extChunkIdBuf[2] = ((byte)(0xFF & extChunkId >> 8));
        }
        outStream.write(extChunkIdBuf, 0, extChunkIdSize);
        outStream.write(buf, 1, ofs - 1);
        curxsz += ofs + 1;
      } else {
        // For small ids the header length goes into the top two bits of the id byte: 0x40 for 8
        // bytes and nothing for 12.
        switch (ofs)
        {
        case 1:
          buf[0] |= -64;
          break;
        case 4:
          buf[0] |= -128;
          break;
        case 8:
          buf[0] |= 64;
          break;
        }

        outStream.write(buf, 0, ofs);
        curxsz += ofs;
      }

      if (useExtTimecode)
      {
        buf[0] = ((byte)(int)(0xFFL & timecode >> 24));
        buf[1] = ((byte)(int)(0xFFL & timecode >> 16));
        buf[2] = ((byte)(int)(0xFFL & timecode >> 8));
        buf[3] = ((byte)(int)(0xFFL & timecode));
        outStream.write(buf, 0, 4);
        curxsz = 4;
      }

      boolean isFirst = true;
      // The message is split into chunks. For example, 1005 bytes with a chunk size of 128 go out
      // as 8 pieces: seven of 128 bytes and a last one of 109.
      if (headerAndDataSize > 0)
      {
        int outQty = headerAndDataSize;
        int w = 0;
        do {
          // every chunk after the first gets a continuation header
          if (w > 0) {
            if (amfObjId >= 64) {
              int extChunkId = amfObjId - 64;
              int act = extChunkId > 255 ? 3 : 2;
              buf[0] = ((byte)(192 + (act - 2)));
              buf[1] = ((byte)(0xFF & extChunkId));
              if (act == 3)
                buf[2] = ((byte)(0xFF & extChunkId >> 8));
              outStream.write(buf, 0, act);
              curxsz += act;
            } else {
              buf[0] = ((byte)(0xFF & amfObjId | 0xC0));
              outStream.write(buf, 0, 1);
              curxsz++;
            }
            if (useExtTimecode)
            {
              buf[0] = ((byte)(int)(0xFFL & timecode >> 24));
              buf[1] = ((byte)(int)(0xFFL & timecode >> 16));
              buf[2] = ((byte)(int)(0xFFL & timecode >> 8));
              buf[3] = ((byte)(int)(0xFFL & timecode));
              outStream.write(buf, 0, 4);

              curxsz = 4;
            }

          }

          int bytesLeftToSend = chunkSize;
          if (bytesLeftToSend > outQty - w)
            bytesLeftToSend = outQty - w;
          try
          {
            // The prefix counts against the first chunk, so that chunk carries chunkSize minus the
            // prefix length in sample bytes. For video the prefix is the frame byte, the value 1
            // and a 24-bit composition time offset from the cursor.
            if ((oqBufferExtendedSize > 0) && (isFirst))
            {
              buf[0] = getFirstByte(cursor);
              buf[1] = 1;
              if ((oqBufferExtendedSize >= 5) && (cursor.getCurrentType() == 9)) {
                int ctsMillis = cursor.getCTTSMillis();
                buf[2] = ((byte)(ctsMillis >> 16 & 0xFF));
                buf[3] = ((byte)(ctsMillis >> 8 & 0xFF));
                buf[4] = ((byte)(ctsMillis & 0xFF));
              }

              outStream.write(buf, 0, oqBufferExtendedSize);
            }

            if (oqBuffer != null) {
              int writeLength = bytesLeftToSend;
              if (isFirst)
                writeLength -= oqBufferExtendedSize;
              outStream.write(oqBuffer, oqBufferIx, writeLength);
              oqBufferIx += writeLength;
            }

            isFirst = false;
          }
          catch (Exception e)
          {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.copyValueOf("", 47-6)+e.toString());
            e.printStackTrace();
          }
          curxsz += bytesLeftToSend;
          w += bytesLeftToSend;
        } while (w != outQty);
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.copyValueOf("", 469 / 98)+e.toString());
      e.printStackTrace();
    }

    return curxsz;
  }

  /**
   * Same chunk framing as directOutput, but the body comes from the caller's array and its length
   * from slot 1 of the header values, with no prefix added. Used for configuration, command and
   * end packets, each of which arrives as one complete array.
   */
  protected int directOutputBuf(int[] chv, boolean headerChanged, int src, OutputStream outStream, AMFObj videoObj, byte[] buf, int chunkSize, byte[] oqBuffer)
  {
    int curxsz = 0;
    try
    {
      long timecode = chv[2] & 0xFFFFFFFFL;
      int endOfHeaderBufferIndex = chv[1];
      int packetType = chv[0];

      int amfObjId = videoObj.getId();
      boolean isNewHeader = videoObj.isNew() | headerChanged;
      videoObj.setNew(false);

      int ofs = 0;
      ofs++;
      buf[0] = ((byte)(0xFF & amfObjId));
      if ((isNewHeader) || (videoObj.getSrc() != src)) {
        buf[8] = ((byte)(0xFF & src));
        buf[9] = ((byte)(0xFF & src >> 8));
        buf[10] = ((byte)(0xFF & src >> 16));
        buf[11] = ((byte)(0xFF & src >> 24));
        videoObj.setSrc(src);
        ofs += 4;
        isNewHeader = true;
      }

      buf[4] = ((byte)(0xFF & endOfHeaderBufferIndex >> 16));
      buf[5] = ((byte)(0xFF & endOfHeaderBufferIndex >> 8));
      buf[6] = ((byte)(0xFF & endOfHeaderBufferIndex));
      buf[7] = ((byte)packetType);

      videoObj.setSize(endOfHeaderBufferIndex);
      videoObj.setType(packetType);
      ofs += 4;
      // The timecode is always written, so every header produced here is at least 8 bytes long.
      boolean isChanged = true;

      boolean useExtTimecode = false;
      if ((isChanged) || (videoObj.getTimecode() != timecode))
      {
        if (timecode >= 16777215L)
        {
          buf[1] = -1;
          buf[2] = -1;
          buf[3] = -1;
          useExtTimecode = true;
        } else {
          buf[1] = ((byte)(int)(0xFFL & timecode >> 16));
          buf[2] = ((byte)(int)(0xFFL & timecode >> 8));
          buf[3] = ((byte)(int)(0xFFL & timecode));
        }
        videoObj.setTimecode(timecode);
        ofs += 3;
      }

      if (AMFObj.AMFDEBUGHEADERSIZE) {
        String eMsg = FileChunk.getChars(51-(-36), "")+ofs;
        if (ofs <= 4)
          WMSLoggerFactory.getLogger(null).error(eMsg);
        else {
          WMSLoggerFactory.getLogger(null).info(eMsg);
        }
      }
      if (amfObjId >= 64)
      {
        int extChunkId = amfObjId - 64;
        int extChunkIdSize = extChunkId > 255 ? 3 : 2;
        byte[] extChunkIdBuf = new byte[extChunkIdSize];
        switch (ofs)
        {
        case 1:
          extChunkIdBuf[0] = (byte)(192 + (extChunkIdSize - 2));
          break;
        case 4:
          extChunkIdBuf[0] = (byte)(128 + (extChunkIdSize - 2));
          break;
        case 8:
          extChunkIdBuf[0] = (byte)(64 + (extChunkIdSize - 2));
          break;
        case 12:
          extChunkIdBuf[0] = (byte)(0 + (extChunkIdSize - 2));
          break;
        }

        extChunkIdBuf[1] = ((byte)(0xFF & extChunkId));
        if (extChunkIdSize == 3) {
          extChunkIdBuf[2] = ((byte)(0xFF & extChunkId >> 8));
        }
        outStream.write(extChunkIdBuf, 0, extChunkIdSize);
        outStream.write(buf, 1, ofs - 1);
        curxsz += ofs + 1;
      } else {
        switch (ofs)
        {
        case 1:
          buf[0] |= -64;
          break;
        case 4:
          buf[0] |= -128;
          break;
        case 8:
          buf[0] |= 64;
          break;
        }

        outStream.write(buf, 0, ofs);
        curxsz += ofs;
      }

      if (useExtTimecode)
      {
        buf[0] = ((byte)(int)(0xFFL & timecode >> 24));
        buf[1] = ((byte)(int)(0xFFL & timecode >> 16));
        buf[2] = ((byte)(int)(0xFFL & timecode >> 8));
        buf[3] = ((byte)(int)(0xFFL & timecode));
        outStream.write(buf, 0, 4);
        curxsz = 4;
      }

      if (endOfHeaderBufferIndex > 0)
      {
        int outQty = endOfHeaderBufferIndex;
        int w = 0;
        do {
          // every chunk after the first gets a continuation header
          if (w > 0) {
            if (amfObjId >= 64) {
              int extChunkId = amfObjId - 64;
              int act = extChunkId > 255 ? 3 : 2;
              buf[0] = ((byte)(192 + (act - 2)));
              buf[1] = ((byte)(0xFF & extChunkId));
              if (act == 3)
                buf[2] = ((byte)(0xFF & extChunkId >> 8));
              outStream.write(buf, 0, act);
              curxsz += act;
            } else {
              buf[0] = ((byte)(0xFF & amfObjId | 0xC0));
              outStream.write(buf, 0, 1);
              curxsz++;
            }
            if (useExtTimecode)
            {
              buf[0] = ((byte)(int)(0xFFL & timecode >> 24));
              buf[1] = ((byte)(int)(0xFFL & timecode >> 16));
              buf[2] = ((byte)(int)(0xFFL & timecode >> 8));
              buf[3] = ((byte)(int)(0xFFL & timecode));
              outStream.write(buf, 0, 4);

              curxsz = 4;
            }

          }

          int bytesLeftToSend = chunkSize;
          if (bytesLeftToSend > outQty - w)
            bytesLeftToSend = outQty - w;
          try
          {
            outStream.write(oqBuffer, w, bytesLeftToSend);
          } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(1438 / 229, "")+e.toString());
          }
          curxsz += bytesLeftToSend;
          w += bytesLeftToSend;
        } while (w != outQty);
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.copyValueOf("", 35+124)+e.toString());
      e.printStackTrace();
    }

    return curxsz;
  }

  /**
   * Diagnostic walk over every sample with a separate cursor of type 1. It logs samples whose size
   * is zero or less or at least the limit, then logs the number of steps taken. Needs an open
   * container.
   */
  public void debugPackets(int limit)
  {
    WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
    QTAtomtrak videoTrack = this.container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
    QTAtomtrak audioTrack = this.container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
    QTAtomtrak dataTrack = this.container.getMoovAtom().getDataTrack(this.trackIndexData);
    H264Cursor debugCursor = new H264Cursor(videoTrack, audioTrack, dataTrack, 1);
    int sampleIx = 0;
    while (true) {
      int size = (int)debugCursor.getSize();
      debugCursor.getTimeMillis();
      if ((size <= 0) || (size >= limit))
        logger.info(Base64.copyValueOf("", 49+51)+size+""+limit);
      debugCursor.moveNextSample();
      if (debugCursor.isAtEnd())
        break;
      sampleIx++;
    }

    logger.info(Base64.copyValueOf("", 598/170)+sampleIx);
  }

  /**
   * Plans the next read-ahead request. It positions the planning cursor after the previous
   * request, or at the main cursor when there is none, collects consecutive samples until the byte
   * budget is passed or the file ends, records where the next request must start, and submits the
   * request to the I/O scheduler. Returns null at the end of the file.
   */
  protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest prevReq)
  {
    H264ReadAheadRequest readAheadRequest = null;

    QTAtomtrak videoTrack = this.container.getMoovAtom().getVideoTrack(this.trackIndexVideo);
    QTAtomtrak audioTrack = this.container.getMoovAtom().getAudioTrack(this.trackIndexAudio);
    QTAtomtrak dataTrack = this.container.getMoovAtom().getDataTrack(this.trackIndexData);
    if (this.cursorReadAhead == null)
    {
      this.cursorReadAhead = new H264Cursor(videoTrack, audioTrack, dataTrack);
    }

    if (prevReq != null) {
      this.cursorReadAhead.setCurrentPosition(prevReq.getCursorPosition());
    }
    else {
      this.cursorReadAhead.setCurrentPosition(this.cursor.getCurrentPosition());
    }

    if (!this.cursorReadAhead.isAtEnd())
    {
      // A pooled request is cleared and reused; the data track and handler set when it was first
      // created stay with it.
      if (this.readAheadCache.size() > 0)
      {
        readAheadRequest = this.readAheadCache.remove(0);
        readAheadRequest.clear();
      } else {
        readAheadRequest = new H264ReadAheadRequest();
        readAheadRequest.setDataTrack(dataTrack);
        readAheadRequest.setDataDataToAMFHandler(this.dataDataToAMFHandler);
      }
      readAheadRequest.setFileStream(this.videoFileStream);
      readAheadRequest.setReadAheadTrigger(this.readAheadTrigger);

      long readAheadSize = 0L;
      // At least one sample is always added. With a budget of 65536 and samples of 40000 and 30000
      // bytes, both are added (70000 bytes in total) before the loop stops.
      do {
        long size = this.cursorReadAhead.getSize();
        int packetType = this.cursorReadAhead.getCurrentType();
        long sampleId = this.cursorReadAhead.getSample();
        long sampleDesc = this.cursorReadAhead.getSampleDesc();
        readAheadRequest.addPacket(packetType, sampleId, this.cursorReadAhead.getFileLoc(), size, sampleDesc);

        readAheadSize += size;
        this.cursorReadAhead.moveNextSample();
      }
      while ((readAheadSize <= this.readAheadSize) && (!this.cursorReadAhead.isAtEnd()));

      if (readAheadRequest != null) {
        readAheadRequest.setCursorPosition(this.cursorReadAhead.getCurrentPosition());
        // Requests are submitted only when a stream gives access to the scheduler; otherwise the
        // request is returned without being submitted.
        if (this.stream != null)
          this.stream.getStreams().getVHost().getIOScheduler().executeRaw(readAheadRequest);
      }
    }

    return readAheadRequest;
  }

  /**
   * Finds a sample's bytes for a given type and sample id. It looks in the current request, then
   * in the already queued next request, and finally plans a fresh request from the main cursor's
   * position, blocking on each request until its reads complete. Requests that do not hold the
   * sample are parked in the pool or dropped. Returns null if even the fresh request does not hold
   * it.
   */
  protected H264ReadAheadPacket getReadAheadPacket(int packetType, long sampleId)
  {
    H264ReadAheadPacket readAheadPacket = null;
    synchronized (this.readAheadLock)
    {
      do
      {
        if (this.currReadAhead != null) {
          // Blocks until the request's reads have finished, so its buffer can be used.
          this.currReadAhead.waitForComplete();
          readAheadPacket = this.currReadAhead.getReadAheadPacket(packetType, sampleId);
          if (readAheadPacket != null)
            break;
          if (this.cacheReadAhead) {
            this.readAheadCache.add(this.currReadAhead);
          }
          this.currReadAhead = null;
        }

        this.currReadAhead = this.nextReadAhead;
        this.nextReadAhead = null;
        if (this.currReadAhead != null) {
          this.currReadAhead.waitForComplete();
          readAheadPacket = this.currReadAhead.getReadAheadPacket(packetType, sampleId);
          if (readAheadPacket != null)
            break;
          if (this.cacheReadAhead) {
            this.readAheadCache.add(this.currReadAhead);
          }
          this.currReadAhead = null;
        }

        // A fresh request starts at the main cursor, so after a seek this is the first request
        // that holds the wanted sample.
        this.currReadAhead = tiggerNextReadAhead(null);
        if (this.currReadAhead != null) {
          this.currReadAhead.waitForComplete();
          readAheadPacket = this.currReadAhead.getReadAheadPacket(packetType, sampleId);
          if (readAheadPacket == null)
          {
            if (this.cacheReadAhead) {
              this.readAheadCache.add(this.currReadAhead);
            }
            this.currReadAhead = null;
          }
        }
      }
      while (false);

      // once a packet past the trigger point is read, the next read-ahead is started
      if ((readAheadPacket != null) && (this.nextReadAhead == null) && (readAheadPacket.isAfterTrigger))
        this.nextReadAhead = tiggerNextReadAhead(this.currReadAhead);
    }

    return readAheadPacket;
  }

  /**
   * Same walk as the stream writer, but each sample becomes an AMFPacket stamped with its absolute
   * timecode and added to the list instead of being framed. There are no delta timestamps and no
   * prefix rewriting here. Configuration packets come before the frames that need them.
   */
  public int writePackets(List<AMFPacket> responseList, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults result, long[] trackWriteTotals, FastPlaySettings fps)
  {
    int totalSize = 0;
    boolean lastWasVideo = false;
    int pktCount = 0;

    long maxTimecode = writeControl.getMaxTC();

    this.videoFileStream.setDirecton(1);

    while (true)
    {
      synchronized (this.lock)
      {
        // Also ends quietly once close has cleared the cursor.
        if ((cursor.isBreakLoop()) || (this.cursor == null))
          break;
        if (this.cursor.isAtEnd()) {
          result.setHitEnd(true);
          break;
        }
        this.chunkHeaderValues[2] = ((int)this.cursor.getTimeMillis());
        this.chunkHeaderValues[0] = this.cursor.getCurrentType();
        this.chunkHeaderValues[3] = getFirstByte(this.cursor);
        long sampleId = this.cursor.getSample();
        long sampleDesc = getSampleDesc(this.cursor, sampleId, this.chunkHeaderValues[0]);
        long compareTC = this.chunkHeaderValues[2] & 0xFFFFFFFFL;

        if ((maxTimecode > 0L) && (compareTC >= maxTimecode))
          break;

        switch (this.chunkHeaderValues[0]) {
        case 9:
          if (this.stream.isReceiveVideo())
          {
            if (cursor.isWaitForKeyFrame())
            {
              if (FLVUtils.getFrameType(this.chunkHeaderValues[3]) != 1)
                break;
              cursor.setWaitForKeyFrame(false);
            }
            boolean doVideoSend = writeControl.testVideoFrame(this.chunkHeaderValues[3]);

            if (doVideoSend)
            {
              if (sampleDesc != cursor.getVideoSampleDesc())
              {
                byte[] extraData = getVideoCodecConfig(sampleDesc);
                if (!cursor.compareAndSetVideoCodecConfig(extraData))
                {
                  AMFPacket packet = createVideoConfigPacket(this.chunkHeaderValues[2], extraData);

                  if (packet != null) {
                    packet.setAbsTimecode(compareTC);
                    responseList.add(packet);
                    pktCount++;
                    totalSize += packet.getSize();
                    result.incVideoPackets();

                    trackWriteTotals[2] += packet.getSize();
                    trackWriteTotals[3] += 1L;

                    // The new description is recorded only when its configuration packet was
                    // actually created.
                    cursor.setVideoSampleDesc(sampleDesc);
                  }
                }
              }

              cursor.setLastVideoTC(compareTC);
              cursor.incVideoPacketCount();

              AMFPacket packet = getFramePacket(this.chunkHeaderValues, sampleId);

              if (packet != null) {
                packet.setAbsTimecode(compareTC);
                responseList.add(packet);
                pktCount++;
                totalSize += packet.getSize();

                result.incVideoPackets();

                trackWriteTotals[2] += packet.getSize();
                trackWriteTotals[3] += 1L;
                lastWasVideo = true;
              }

            }
            else if (!doVideoSend) {
              trackWriteTotals[6] += this.chunkHeaderValues[1];
              trackWriteTotals[7] += 1L;
            }

          }

          break;
        case 15:
        case 18:
          if ((this.onMetadataSample < 0L) || (sampleId != this.onMetadataSample))
          {
            cursor.incDataPacketCount();

            AMFPacket packet = getFramePacket(this.chunkHeaderValues, sampleId);

            if (packet != null) {
              packet.setAbsTimecode(compareTC);
              responseList.add(packet);
              pktCount++;
              totalSize += packet.getSize();

              result.incDataPackets();
              lastWasVideo = false;

              trackWriteTotals[4] += packet.getSize();
              trackWriteTotals[5] += 1L;
            }

          }

          break;
        case 8:
          if ((this.stream.isReceiveAudio()) && (!writeControl.isSkipAudio()) && (!writeControl.isAudioFilter()))
          {
            cursor.setLastAudioTC(compareTC);
            cursor.incAudioPacketCount();

            // Audio configuration is sent only for audioCodec 10, so the switch readMetadata makes
            // turns it off.
            if (this.audioCodec == 10)
            {
              if (sampleDesc != cursor.getAudioSampleDesc())
              {
                byte[] extraData = getAudioCodecConfig(sampleDesc);
                if (!cursor.compareAndSetAudioCodecConfig(extraData))
                {
                  AMFPacket packet = createAudioConfigPacket(this.chunkHeaderValues[2], extraData);

                  if (packet != null) {
                    packet.setAbsTimecode(compareTC);
                    responseList.add(packet);
                    pktCount++;
                    totalSize += packet.getSize();

                    trackWriteTotals[0] += packet.getSize();
                    trackWriteTotals[1] += 1L;

                    cursor.setAudioSampleDesc(sampleDesc);
                  }
                }
              }

            }

            AMFPacket packet = getFramePacket(this.chunkHeaderValues, sampleId);

            if (packet != null) {
              packet.setAbsTimecode(compareTC);
              responseList.add(packet);
              pktCount++;
              totalSize += packet.getSize();

              result.incAudioPackets();
              lastWasVideo = false;

              trackWriteTotals[0] += packet.getSize();
              trackWriteTotals[1] += 1L;
            }

          }

          break;
        default:
          break;
        }

        result.setLastTC(compareTC);

        this.cursor.moveNextSample();

        // Here pktCount counts packets added to the list, so batch mode ends after a video frame
        // or after more than 20 packets.
        if (maxTimecode == 0L) {
          if ((lastWasVideo) || (pktCount > 20))
            break;
        } else if (compareTC >= maxTimecode) {
          break;
        }
      }
    }

    result.setTotalSize(totalSize);
    return totalSize;
  }

  /**
   * Builds a video packet holding a five-byte prefix (23 followed by four zero bytes) and then the
   * avcC bytes; returns null without data.
   */
  private final AMFPacket createVideoConfigPacket(int timecode, byte[] extraData)
  {
    AMFPacket packet = null;
    if (extraData != null) {
      packet = new AMFPacket(9, 0, 5 + extraData.length);
      byte[] packetBuffer = packet.getData();
      packetBuffer[0] = 23;
      packetBuffer[1] = 0;
      packetBuffer[2] = 0;
      packetBuffer[3] = 0;
      packetBuffer[4] = 0;
      packet.addDataEx(extraData, 0, 5, extraData.length);
    }

    return packet;
  }

  /**
   * Builds an audio packet holding the prefix -81, 0 and then the esds bytes; returns null without
   * data.
   */
  private final AMFPacket createAudioConfigPacket(int timecode, byte[] extraData)
  {
    AMFPacket packet = null;
    if (extraData != null) {
      packet = new AMFPacket(8, 0, 2 + extraData.length);
      byte[] packetBuffer = packet.getData();
      packetBuffer[0] = -81;
      packetBuffer[1] = 0;
      packet.addDataEx(extraData, 0, 2, extraData.length);
    }

    return packet;
  }

  /**
   * Wraps one read-ahead sample in an AMFPacket with the same prefix rules as directOutput: 5
   * bytes for video, audioExtraSize for audio and none for data. It reads the first byte from the
   * shared header values and the composition offset from the main cursor, so it must be called for
   * the sample the main cursor is on. Returns null when there are no bytes.
   */
  protected AMFPacket getFramePacket(int[] chv, long sampleId)
  {
    AMFPacket packet = null;
    try
    {
      int packetType = chv[0];

      int oqBufferSize = 0;

      H264ReadAheadPacket pkt = getReadAheadPacket(packetType, sampleId);
      if (pkt != null)
      {
        oqBufferSize = (int)pkt.getSize();
      }
      if (oqBufferSize > 0)
      {
        int oqBufferExtendedSize = 5;
        if (packetType == 8)
          oqBufferExtendedSize = this.audioExtraSize;
        else if ((packetType == 18) || (packetType == 15)) {
          oqBufferExtendedSize = 0;
        }
        packet = new AMFPacket(chv[0], 0, oqBufferSize + oqBufferExtendedSize);
        byte[] packetBuffer = packet.getData();

        packetBuffer[0] = ((byte)this.chunkHeaderValues[3]);
        if (oqBufferExtendedSize > 1)
          packetBuffer[1] = 1;
        if (oqBufferExtendedSize == 5) {
          int ctsMillis = this.cursor.getCTTSMillis();
          packetBuffer[2] = ((byte)(ctsMillis >> 16 & 0xFF));
          packetBuffer[3] = ((byte)(ctsMillis >> 8 & 0xFF));
          packetBuffer[4] = ((byte)(ctsMillis & 0xFF));
        }

        byte[] oqBuffer = null;
        int oqBufferIx = 0;

        if (pkt != null) {
          oqBuffer = pkt.getBuffer();
          oqBufferIx = pkt.boffset;
        }

        packet.addDataEx(oqBuffer, oqBufferIx, oqBufferExtendedSize, oqBufferSize);
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.getChars(48-(-54), "")+e.toString());
      e.printStackTrace();
    }

    return packet;
  }

  public int getTrackIndexVideo()
  {
    return this.trackIndexVideo; }

  public void setTrackIndexVideo(int trackIndexVideo) {
    this.trackIndexVideo = trackIndexVideo;
  }

  public int getTrackIndexAudio() {
    return this.trackIndexAudio; }

  public void setTrackIndexAudio(int trackIndexAudio) {
    this.trackIndexAudio = trackIndexAudio;
  }

  public int getTrackIndexData() {
    return this.trackIndexData; }

  public void setTrackIndexData(int trackIndexData) {
    this.trackIndexData = trackIndexData;
  }

  /**
   * The track counts return 0, the language lookups an empty string, the id, width and height
   * lookups -1 and the atom lookups null while the file is not open.
   */
  public int getTrackCountVideo() {
    int count = 0;
    if (this.container != null)
      count = this.container.getMoovAtom().getVideoTrackCount();
    return count;
  }

  public int getTrackCountAudio() {
    int count = 0;
    if (this.container != null)
      count = this.container.getMoovAtom().getAudioTrackCount();
    return count;
  }

  public int getTrackCountData() {
    int count = 0;
    if (this.container != null)
      count = this.container.getMoovAtom().getDataTrackCount();
    return count;
  }

  public String getTrackLanguageAudio(int trackIndex) {
    String lang = "";
    if (this.container != null)
      lang = this.container.getMoovAtom().getAudioTrackLanguage(trackIndex);
    return lang;
  }

  public String getTrackLanguageData(int trackIndex) {
    String lang = "";
    if (this.container != null)
      lang = this.container.getMoovAtom().getDataTrackLanguage(trackIndex);
    return lang;
  }

  public long getTrackDataTrackId(int trackIndex)
  {
    long trackId = -1L;
    if (this.container != null) {
      QTAtomtrak track = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
      if (track != null)
        trackId = track.getTkhdAtom().getTrackId();
    }
    return trackId;
  }

  public long getTrackAudioTrackId(int trackIndex) {
    long trackId = -1L;
    if (this.container != null) {
      QTAtomtrak track = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
      if (track != null)
        trackId = track.getTkhdAtom().getTrackId();
    }
    return trackId;
  }

  public QTAtomtrak getTrackDataAtom(int trackIndex)
  {
    QTAtomtrak track = null;
    if (this.container != null) {
      track = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
    }
    return track;
  }
  public QTAtomtrak getTrackAudioAtom(int trackIndex) {
    QTAtomtrak track = null;
    if (this.container != null) {
      track = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
    }
    return track;
  }
  public QTAtomtrak getTrackVideoAtom(int trackIndex) {
    QTAtomtrak track = null;
    if (this.container != null) {
      track = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
    }
    return track;
  }
  public long getTrackVideoTrackId(int trackIndex) {
    long trackId = -1L;
    if (this.container != null) {
      QTAtomtrak track = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
      if (track != null)
        trackId = track.getTkhdAtom().getTrackId();
    }
    return trackId;
  }

  public long getTrackVideoWidth(int trackIndex) {
    long trackWidth = -1L;
    if (this.container != null) {
      QTAtomtrak track = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
      if (track != null)
        trackWidth = track.getTkhdAtom().getTrackWidth();
    }
    return trackWidth;
  }
  public long getTrackVideoHeight(int trackIndex) {
    long trackHeight = -1L;
    if (this.container != null) {
      QTAtomtrak track = this.container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
      if (track != null)
        trackHeight = track.getTkhdAtom().getTrackHeight();
    }
    return trackHeight;
  }

  public String getTrackDataCharSet() {
    return this.trackDataCharSet; }

  public void setTrackDataCharSet(String trackDataCharSet) {
    this.trackDataCharSet = trackDataCharSet;
  }

  /**
   * Turns a text data sample into a serialized AMF list of a name string and an object holding
   * track index, language and, when present, the text. Tracks that are not text tracks give null.
   */
  public byte[] dataDataToAMF(QTAtomtrak dataTrack, byte[] buffer, int bufferOffset, int bufferSize)
  {
    byte[] amfDataBuffer = null;
    AMFDataList list = null;
    QTAtomstbl stbl = dataTrack == null ? null : dataTrack.getMdiaAtom().getMinfAtom().getStblAtom();
    if ((stbl != null) && (stbl.getDataTrackType() == QTAtomstbl.DATATRACKTYPE_TEXT)) {
      list = new AMFDataList();
      AMFDataObj hiddenPacket = new AMFDataObj();
      list.add(new AMFDataItem(FileChunk.getChars(88+67, "")));
      list.add(hiddenPacket);

      String trackLang = dataTrack.getLanguageStr();

      hiddenPacket.put(FileChunk.getChars(57-6, ""), new AMFDataItem(""));
      hiddenPacket.put(Base64.copyValueOf("", 82+11), new AMFDataItem(dataTrack.getTrackIndex()));
      hiddenPacket.put(Base64.copyValueOf("", 41 * 31), new AMFDataItem(trackLang));
      if (bufferSize >= 2)
      {
        // the sample starts with a 2 byte text length
        int textOffset = 0;
        int textLen = BufferUtils.byteArrayToInt(buffer, bufferOffset, 2);
        textOffset += 2;
        // The text must fit within the sample after the two length bytes: a 4-byte sample claiming
        // 5 bytes of text gets no text entry.
        if ((textLen > 0) && (textLen <= bufferSize - textOffset))
        {
          String sampleText = "";
          try
          {
            // A charset that cannot be used leaves the text as an empty string instead of failing
            // the sample.
            sampleText = new String(buffer, bufferOffset + textOffset, textLen, this.trackDataCharSet);
          }
          catch (Exception e)
          {
          }
          hiddenPacket.put(Base64.copyValueOf("", 21 * 63), new AMFDataItem(sampleText));
        }
      }
    }

    if (list != null)
      amfDataBuffer = list.serialize(0);
    return amfDataBuffer;
  }

  public int getCursorType() {
    return this.cursorType; }

  public void setCursorType(int cursorType) {
    this.cursorType = cursorType;
  }

  /**
   * Stores the key under the hex string of its key id, or under a fixed default when there is no
   * id.
   */
  public void addPlayReadyDecryptorKey(PlayReadyKeyInfo playReadyKeyInfo)
  {
    String keyIdStr = FileChunk.getChars(41 * 25, "");
    byte[] keyId = playReadyKeyInfo.getKeyId();
    if (keyId != null) {
      keyIdStr = BufferUtils.encodeHexString(keyId);
    }
    this.playReadyDecryptorKeys.put(keyIdStr, playReadyKeyInfo);
  }

  /**
   * Reads PlayReady sample info for the audio track at the given index through the meta reader,
   * starting at offset 0.
   */
  public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
  {
    PlayReadySampleInfo playReadySampleInfo = null;
    QTAtommoov moov = this.container.getMoovAtom();
    if (moov != null) {
      QTAtomtrak audioTrak = moov.getAudioTrack(trackIndex);
      if (audioTrak != null) {
        playReadySampleInfo = audioTrak.getPlayReadySampleInfo(this.metaFileStream, 0L);
      }
    }
    return playReadySampleInfo;
  }

  public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
  {
    PlayReadySampleInfo playReadySampleInfo = null;
    QTAtommoov moov = this.container.getMoovAtom();
    if (moov != null) {
      QTAtomtrak videoTrak = moov.getVideoTrack(trackIndex);
      if (videoTrak != null) {
        playReadySampleInfo = videoTrak.getPlayReadySampleInfo(this.metaFileStream, 0L);
      }
    }
    return playReadySampleInfo;
  }

  /**
   * Returns the container-level PlayReady info taken from the moov atom.
   */
  public PlayReadyMediaInfo getPlayReadyInfo()
  {
    PlayReadyMediaInfo playReadyMediaInfo = null;
    if (this.container.getMoovAtom() != null) {
      playReadyMediaInfo = this.container.getMoovAtom().getPlayReadyInfo();
    }
    return playReadyMediaInfo;
  }
}
