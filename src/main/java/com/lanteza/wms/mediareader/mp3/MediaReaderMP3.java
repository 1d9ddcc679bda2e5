/*
 * Reads an MP3 file for a media stream. It opens the file through a read-ahead wrapper and decodes
 * the first frame header to get the sample rate, channel count, frame count and duration. It
 * collects ID3 tags and embedded pictures into AMF metadata, then hands out frames either as RTMP
 * audio chunks written to an output stream or as AMFPacket objects. The expected call order is
 * setProperties, setMediaReaderItem, init, then open. seek and setStreamPosition move the read
 * position, and each writePackets call continues from currentSample and the cursor's last audio
 * timecode. readMetadata fills the header-derived fields and close clears them; work on this
 * shared state runs under lock, which init replaces with the stream object.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

public class MediaReaderMP3 implements IMediaReader
{	
	/**
	 * Number of bytes (10240) read from the interpolated offset after a seek to look for a frame
	 * header; seek shrinks it near the end of the file.
	 */
	public static final int SYNCBLOCKSIZE = 10 * 1024;

	/**
	 * The underlying reader; fileReader wraps it with read-ahead, and the Bitstream reads through
	 * that wrapper, so playback positioning goes through fileReader.
	 */
	protected IRandomAccessReader fileStream = null;
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	/**
	 * Set after the first logged open or metadata error so that later failures are not logged
	 * again; open clears it.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Monitor for state shared with the stream; init replaces it with the stream object itself
	 * when a stream is given.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = FileChunk.getChars(49 * 21, "");
	protected String mediaReaderExt = FileChunk.getChars(27 * 63, "");
	/**
	 * Receives the four header bytes of the current frame, which are written right after the
	 * one-byte packet header.
	 */
	protected byte syncHeader[];
	/**
	 * One-byte audio tag header placed before every frame; readMetadata recomputes it from
	 * channels and frequency.
	 */
	protected byte packetHeader[];
	/**
	 * Twelve bytes, enough for the largest chunk header: byte 0 basic header, bytes 1-3 timestamp,
	 * 4-6 message length, 7 message type, 8-11 stream id.
	 */
	protected byte workBuffer[];
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;

	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * -1 means not computed, and getDuration then derives it from the file; a value of 0 or below
	 * after readMetadata makes writePackets report end at once.
	 */
	protected long duration = -1;
	protected long length = 0;

	protected int channels = 0;
	protected int layers = 3;
	protected List metaData = null;
	/**
	 * When true, writePackets sends no audio and reports end immediately, so only the metadata is
	 * served.
	 */
	protected boolean justID3Tags = false;

	protected boolean readID3Tags = true;
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.copyValueOf("", -57 - 20);

	/**
	 * Sample index of the next frame to send; it advances by samplesPerFrame for each frame sent
	 * and is set through setStreamPosition.
	 */
	protected long currentSample = 0;
	/**
	 * Limits the non-positive frame size error to one log entry for the life of the reader.
	 */
	protected boolean bitrateErrorSent = false;
	
	protected int readAheadSize = 16384;
	protected int readAheadTrigger = readAheadSize / 2;
	
	protected String randomAccessReaderClass = Base64.copyValueOf("", -45 - -42);
	
	protected IApplicationInstance appInstance = null;

    /**
     * For constant-bitrate files, readMetadata and getDuration re-estimate the frame count from
     * measured frame sizes over calculateMoreAccurateFrameWindow frames.
     */
    protected boolean calculateMoreAccurateFrameSize = false;
    protected int calculateMoreAccurateFrameWindow = 100;
    
    protected boolean isVBR = false;
    protected long saveLastAudioPos = 0;
    protected int saveLastAudioSize = 0;
	protected Header h = null;
	/**
	 * Keyed by picture type, so a later picture of the same type replaces an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<>();
    
	public MediaReaderMP3()
	{
		syncHeader = new byte[4];
		packetHeader = new byte[1];
		workBuffer = new byte[12];
		
		// 0x2F is the value readMetadata also produces for stereo at 32 kHz or more (0x22 + 1 =
		// 0x23, then | 0x0C), so the reader has a usable header before metadata is read.
		packetHeader[0] = 0x2F;
	}
	
	/**
	 * Set properties object with name-value settings
	 */
	public void setProperties(WMSProperties properties)
	{
		// Must run before init, because init builds the reader and its read-ahead wrapper from
		// randomAccessReaderClass, readAheadSize and readAheadTrigger.
		justID3Tags = properties.getPropertyBoolean(FileChunk.getChars(-40 - -26, ""), false);
		readID3Tags = properties.getPropertyBoolean(Base64.copyValueOf("", -46 - -58), readID3Tags);
		readAttachedPictures = properties.getPropertyBoolean(FileChunk.getChars(93 - 84, ""), readAttachedPictures);
		readAheadSize =  properties.getPropertyInt(Base64.copyValueOf("", 49 * 59), readAheadSize);
		// The trigger default is recomputed from the configured size before the trigger property
		// is read, so a size of 32768 gives 16384 unless the trigger is set explicitly.
		readAheadTrigger = readAheadSize/2;
		readAheadTrigger =  properties.getPropertyInt(FileChunk.getChars(-16 - -37, ""), readAheadTrigger);
		randomAccessReaderClass =  properties.getPropertyStr(FileChunk.getChars(51 - 33, ""), randomAccessReaderClass);
		calculateMoreAccurateFrameSize =  properties.getPropertyBoolean(Base64.copyValueOf("", 1153 / 230), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow =  properties.getPropertyInt(FileChunk.getChars(34 - -5, ""), calculateMoreAccurateFrameWindow);
		
		if(WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 434 / 109) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(-58 + 82, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 51 * 23) + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(41 * 59, "") + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(1676 / 247, "") + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(-40 - -9, "") + randomAccessReaderClass);
		}
	}
	

	/**
	 * Set the media reader item that was used to start this reader.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		// Must be set before init, which takes the file extension from this item.
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Perform any one-time initialization.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String name, String basePath, String mediaName)
	{
		// Must be called before open, isOpen, getPath or seek, which all use fileStream created
		// here.
		this.appInstance = appInstance;
		this.stream = stream;
		// Locking on the stream makes this reader's critical sections mutually exclusive with
		// other code that synchronizes on the same stream.
		lock = (stream != null ? stream : lock);
		
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Open the media resource.
	 */
	public void open(String fileName, String mode)
	{
		// Opening an already open reader closes it first, which also resets the header-derived
		// values before readMetadata fills them again.
		synchronized (lock)
		{
			if(fileStream.isOpen())
				close();
			
			try
			{
				// Order matters: the underlying reader opens first, then the wrapper over it, then
				// the Bitstream built over the wrapper.
				fileStream.open();
				fileReader.open();
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);
				// readMetadata throws when no positive duration can be derived; the catch below
				// logs that, so open itself never throws.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch(Exception e)
			{
				if(!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(21 * 47, "") + e.toString());

				errorReported = true;
			}
		}
	}

	/**
	 * Close the media resource.
	 */
	public void close()
	{
		try
		{
			synchronized (lock)
			{
				// The Bitstream is closed and set to null so that writePackets sees null and
				// reports end.
				if(bitstream != null)
					bitstream.close();

				bitstream = null;
				
				try
				{
					if(fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.copyValueOf("", 569 / 184));
						fileReader.close();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 55 * 23) + e.toString());
				}
	
				try
				{
					if(fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(17 + 106, ""));
						fileStream.close();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 29 + 108) + e.toString());
				}
				
				// duration returns to -1 so that getDuration re-derives it from the file;
				// channels, layers, isVBR and currentSample keep their previous values.
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
			
			// The close notification is sent outside the lock.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", -18 - -6) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns true if the media resource is open.
	 */
	public boolean isOpen()
	{
		// Returns false until init has created fileStream.
		if(fileStream != null)
			return fileStream.isOpen();
			
		return false;
	}
	
	/**
	 * Derives the stream facts from the first decoded frame, optionally refines the frame count,
	 * and appends a serialized AMF entry with duration, sample rate and data rate to metaData. It
	 * then sets packetHeader and throws when duration is still 0 or below.
	 */
	protected void readMetadata()
		throws Exception
	{
		try
		{
			length = fileStream.length();
			Header h = bitstream.readFrame();
			if(h != null)
			{				
				frequency = h.frequency();
				bitrate = h.bitrate();
				samplesPerFrame = h.samples_per_frame();
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				// Audio bytes are the file length minus the leading header region and the trailing
				// tag bytes.
				streamSize = length - headerOffset - tailOffset;
				isVBR = h.vbr();
				maxFrames = h.max_number_of_frames((int)streamSize);
				// Worked example: 1152 samples per frame, 10000 frames and 44100 Hz give
				// 11,520,000,000 / 44100 = 261224.49, rounded to 261224 ms.
				if (frequency > 0)
					duration = Math.round((1000.0*samplesPerFrame*maxFrames)/frequency);
				else
					duration = 0;
				
				// Mode 3 gives one channel and modes 0 to 2 give two; any other value leaves
				// channels unchanged.
				switch (h.mode())
				{
				case 0:
					channels = 2;
					break;
				case 1:
					channels = 2;
					break;
				case 2:
					channels = 2;
					break;
				case 3:
					channels = 1;
					break;
				}
				
				layers = h.layer();

				// ID3 parsing resets metaData, so it must run before the duration entry is
				// appended below.
				if (readID3Tags)
					decodeID3V2Tags();
	
				bitstream.closeFrame();			
			}
		}
		catch(Exception e)
		{
			if(!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 29 * 7) + e.toString());

			errorReported = true;
		}

        // Only for constant bitrate: rereads from the start and measures how far the file pointer
        // moves for each frame.
        if (calculateMoreAccurateFrameSize && !isVBR )
        {
	        try 
	        {
	            bitstream.rewind();
	
	            long framePos = -1;
	            int frameSize = 0;
	            int frameCount = 0;
	            while (true)
	            {
	                // The first pass only records the position; after that each pass adds the
	                // previous frame's byte span. The loop stops after window + 1 spans (101 by
	                // default) or at end of stream.
	                if(framePos > 0)
	                {
	                    frameSize += (int)(fileReader.getFilePointer()-framePos);
	                    frameCount++;
	                    if(frameCount > calculateMoreAccurateFrameWindow)
	                        break;
	                }
	                framePos = fileReader.getFilePointer();
	                if (bitstream.readFrame() == null)
	                    break;
	                bitstream.closeFrame();
	            }
	
	            if( frameCount > 0)
	            {
	                // Example: 101 spans totalling 42218 bytes average 418, and a streamSize of
	                // 4,180,000 / 418 gives 10000 frames.
	                double avgFrameSize = (double)frameSize/(double)frameCount;
	                if(avgFrameSize > 0)
	                {
	                    maxFrames = (int)Math.round((double)streamSize/avgFrameSize);
	                    if (frequency > 0)
	                        duration = Math.round((1000.0*samplesPerFrame*maxFrames)/frequency);
	                }
	            }
	        } 
	        catch (Exception e) 
	        {
				if(!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(2 - 23, "") + e.toString());

				errorReported = true;
	        }
        }
		
		// Only a positive duration produces this entry; the list is created here if ID3 parsing
		// left it null.
		if (duration > 0)
		{
			if (metaData == null)
				metaData = new ArrayList();
			
			AMFDataObj amfdataObj = new AMFDataObj();
			double durationSec = duration / 1000.0;
			amfdataObj.put(Base64.copyValueOf("", 21 * 43), new AMFDataItem(durationSec));
			amfdataObj.put(Base64.copyValueOf("", 16 + 16), new AMFDataItem(FileChunk.getChars(7 * 41, "")));
			
			if (frequency > 0)
				amfdataObj.put(Base64.copyValueOf("", 63 * 43), new AMFDataItem(frequency));
			
			// Data rate in KB per second with integer division: 4,180,000 bytes over 261224 ms
			// gives 4,180,000,000 / 267,493,376 = 15.
			if (streamSize > 0 && duration > 0)
				amfdataObj.put(FileChunk.getChars(646 / 116, ""), new AMFDataItem((streamSize * 1000) / (duration * 1024)));

			// The list holds a name item followed by the object, and its serialized bytes are
			// wrapped and appended after any ID3 entry.
			AMFDataList metaList = new AMFDataList();
			metaList.add(new AMFDataItem(FileChunk.getChars(448 / 108, "")));
			metaList.add(amfdataObj);

			byte data[] = metaList.serialize();
			metaData.add(ByteBuffer.wrap(data));
		}
		
		try
		{
			// build the audio packet header from channels and frequency
			bitstream.rewind();
			
			// The base 0x22 plus channels - 1 sets the low bit for stereo, and the rate bits
			// encode the sample-rate band: stereo at 44100 Hz gives 0x23 | 0x0C = 0x2F, mono at
			// 22050 Hz gives 0x22 | 0x08 = 0x2A, and below 11025 Hz no rate bits are set.
			packetHeader[0] = 0x22;
			packetHeader[0] += channels - 1;
			if (frequency >= 32000)
				packetHeader[0] |= 0x0C;
			else if (frequency >= 22050)
				packetHeader[0] |= 0x08;
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;
			
			// For a client that passes isConfigDecodeCapable, the header is fixed at 0x2E, or 0x2F
			// with two or more channels, whatever the sample rate.
			if(isConfigDecodeCapable(stream))
			{
				packetHeader[0] = 0x2E;				
				if (channels >= 2)
					packetHeader[0] |= 0x01;
			}
		}
		catch(Exception e)
		{
			if(!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 79 - 52) + e.toString());

			errorReported = true;
		}

		// Thrown after all metadata work has finished, so open's catch logs it.
		if (duration <= 0)
			throw new Exception(Base64.copyValueOf("", 264 / 41) + mediaName);		
	}

    /**
     * Returns false without a stream or client; otherwise returns true when the client's
     * testFlashVersion result is not negative.
     */
    protected boolean isConfigDecodeCapable(IMediaStream stream)
    {
    	if(stream != null)
    	{
			IClient client = stream.getClient();
			if(client != null)
				return client.testFlashVersion(new int[] {}) >= 0;
    	}
    	
    	return false;
    }
    
	/**
	 * Opens a second reader only to get the file path, and parses tags from that path as a
	 * java.io.File. It collects ID3v2 frames and then ID3v1 fields into one AMF object, and
	 * replaces metaData with a list holding that object's packet when at least one value was
	 * stored. Failures on single frames are logged and skipped, and the second reader is closed at
	 * the end.
	 */
	protected void decodeID3V2Tags()
    {
		IRandomAccessReader metaFileStream = null;
		
		try
		{			
			metaFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			metaFileStream.open();
			int iID3Tags = 0;
			AMFDataObj amfdataObj = new AMFDataObj();
			MP3File mp3File = new MP3File(new java.io.File(metaFileStream.getPath()), false);
			if (mp3File != null)
			{
				// The virtual host's tag map translates frame ids to output keys; without a
				// stream, an empty map leaves every value under its raw id.
				Map mp3TagMap = (stream != null?stream.getStreams().getVHost().getMp3TagMap():new HashMap());

				if (mp3File.hasID3v2Tag())
				{
					Iterator i = mp3File.getID3v2Tag().iterator();

					while (i.hasNext())
					{
						String sValue = Base64.copyValueOf("", 29 * 53);
						String sKey = FileChunk.getChars(627 / 169, "");
						try
						{
							AbstractID3v2Frame frame = (AbstractID3v2Frame) i.next();
							AbstractMP3FragmentBody frameBody = frame.getBody();
							if (frameBody != null)
							{
								sKey = frame.getIdentifier();
								String sMask = sKey;
								// Map lookups use only the first four characters of the
								// identifier, while unmapped values are stored under the full
								// identifier.
								if (sMask.length() > 4)
									sMask = sMask.substring(0, 4);
								sValue = frameBody.getBriefDescription();
								if (sValue != null && frameBody != null)
								{
									// Picture fields are read by name from the frame body. Any
									// failure leaves the defaults (encoding 0, type 0x10, no MIME
									// type or description), and the picture is kept only if its
									// data was read.
									if(readAttachedPictures && sMask.equals(FileChunk.getChars(1118 / 227, "")))
									{
										int textEncoding = 0;
										int pictureType = 0x10;
										String mimeType = null;
										String description = null;
										byte pictureData[] = null;
										
										try
										{
											Long textEncodingTemp = (Long)frameBody.getObject(Base64.copyValueOf("", 6 - 3));
											if(textEncodingTemp != null)
												textEncoding = textEncodingTemp.intValue();
											Long pictureTypeTemp = (Long)frameBody.getObject(FileChunk.getChars(377 / 67, ""));
											if(pictureTypeTemp != null)
												pictureType = pictureTypeTemp.intValue();

											mimeType = (String)frameBody.getObject(Base64.copyValueOf("", 3 * 3));
											description = (String)frameBody.getObject(Base64.copyValueOf("", 1198 / 248));
											pictureData = (byte[])frameBody.getObject(Base64.copyValueOf("", 77 - 18));
										}
										catch (Exception eEncodingTypeID)
										{}										
										
										if(pictureData != null)
										{
											ID3V2FrameAttachedPicture attachedPicture = new ID3V2FrameAttachedPicture();
											attachedPicture.setTextEncoding(textEncoding);
											attachedPicture.setPictureType(pictureType);
											attachedPicture.setPictureData(pictureData);
											
											if(mimeType != null)
												attachedPicture.setMimeType(mimeType);

											if(description != null)
												attachedPicture.setDescription(description);
											
											attachedPictures.put(new Integer(pictureType), attachedPicture);
										}
									}
									
									// When the map entry has no replacement key, the raw
									// identifier is used, the same as when the frame is not in the
									// map.
									Map mp3FrameTagInfo = (Map)mp3TagMap.get(sMask);
									if(mp3FrameTagInfo != null)
									{
										String sMetaKey = (String)mp3FrameTagInfo.get(Base64.copyValueOf("", 24 - -17));
										if(sMetaKey != null)
											amfdataObj.put(sMetaKey, new AMFDataItem(sValue));
										else
											amfdataObj.put(sKey, new AMFDataItem(sValue));
									}
									else
										amfdataObj.put(sKey, new AMFDataItem(sValue));
									
									// Counts every stored value, including ones that overwrite an
									// earlier value with the same key.
									iID3Tags++;
								}
							}
						}
						catch (UnsupportedOperationException eRead)
						{
							// A frame whose body cannot be read is logged at debug level, and the
							// loop moves on to the next frame.
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 55 * 35) + sKey + FileChunk.getChars(63 * 27, "") + sValue + FileChunk.getChars(180 / 32, "") + eRead.toString());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(1468 / 236, "") + sKey + FileChunk.getChars(86 - 32, "") + sValue + FileChunk.getChars(21 + 23, "") + e.toString());
						}
					}
				}
				// Each ID3v1 field has its own try block, so one failing field does not stop the
				// rest. A field is stored only when it is not empty, and under the mapped key when
				// the map has an entry for that field's key.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v1 = mp3File.getID3v1Tag();
					try
					{
						if (id3v1.getSongTitle() != null && id3v1.getSongTitle().length() > 0)
						{
							String key = FileChunk.getChars(992 / 244, "");
							String value = id3v1.getSongTitle();
							Map mp3FrameTagInfo = (Map)mp3TagMap.get(key);
							if(mp3FrameTagInfo != null)
								amfdataObj.put((String)mp3FrameTagInfo.get(Base64.copyValueOf("", -44 - -37)), new AMFDataItem(value));
							else
								amfdataObj.put(key, new AMFDataItem(value));
							iID3Tags++;
						}
					}					
					catch (UnsupportedOperationException eRead)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", -29 - -3) + eRead.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(59 * 5, "") + e.toString());
					}
					try
					{
						if (id3v1.getLeadArtist() != null && id3v1.getLeadArtist().length() > 0)
						{
							String key = FileChunk.getChars(25 * 7, "");
							String value = id3v1.getLeadArtist();
							Map mp3FrameTagInfo = (Map)mp3TagMap.get(key);
							if(mp3FrameTagInfo != null)
								amfdataObj.put((String)mp3FrameTagInfo.get(FileChunk.getChars(487 / 95, "")), new AMFDataItem(value));
							else
								amfdataObj.put(key, new AMFDataItem(value));
							iID3Tags++;
						}
					}					
					catch (UnsupportedOperationException eRead)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(111 - 64, "") + eRead.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(30 - 9, "") + e.toString());
					}
					try
					{
						if (id3v1.getAlbumTitle() != null && id3v1.getAlbumTitle().length() > 0)
						{
							String key = FileChunk.getChars(56 - -14, "");
							String value = id3v1.getAlbumTitle();
							Map mp3FrameTagInfo = (Map)mp3TagMap.get(key);
							if(mp3FrameTagInfo != null)
								amfdataObj.put((String)mp3FrameTagInfo.get(Base64.copyValueOf("", 21 * 9)), new AMFDataItem(value));
							else
								amfdataObj.put(key, new AMFDataItem(value));
							iID3Tags++;
						}
					}					
					catch (UnsupportedOperationException eRead)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(25 * 13, "") + eRead.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(28 - -31, "") + e.toString());
					}
					try
					{
						if (id3v1.getYearReleased() != null && id3v1.getYearReleased().length() > 0)
						{
							String key = Base64.copyValueOf("", 1497 / 220);
							String value = id3v1.getYearReleased();
							Map mp3FrameTagInfo = (Map)mp3TagMap.get(key);
							if(mp3FrameTagInfo != null)
								amfdataObj.put((String)mp3FrameTagInfo.get(Base64.copyValueOf("", -6 - 55)), new AMFDataItem(value));
							else
								amfdataObj.put(key, new AMFDataItem(value));
							iID3Tags++;
						}
					}					
					catch (UnsupportedOperationException eRead)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 170 / 53) + eRead.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 66 - 43) + e.toString());
					}
					try
					{
						if (id3v1.getSongComment() != null && id3v1.getSongComment().length() > 0)
						{
							String key = FileChunk.getChars(122 + 115, "");
							String value = id3v1.getSongComment();
							Map mp3FrameTagInfo = (Map)mp3TagMap.get(key);
							if(mp3FrameTagInfo != null)
								amfdataObj.put((String)mp3FrameTagInfo.get(FileChunk.getChars(316 / 101, "")), new AMFDataItem(value));
							else
								amfdataObj.put(key, new AMFDataItem(value));
							iID3Tags++;
						}
					}					
					catch (UnsupportedOperationException eRead)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 10 + 90) + eRead.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 153 / 42) + e.toString());
					}
					try
					{
						if (id3v1.getSongGenre() != null && id3v1.getSongGenre().length() > 0)
						{
							String key = FileChunk.getChars(982 / 177, "");
							String value = id3v1.getSongGenre();
							Map mp3FrameTagInfo = (Map)mp3TagMap.get(key);
							if(mp3FrameTagInfo != null)
								amfdataObj.put((String)mp3FrameTagInfo.get(FileChunk.getChars(220 / 55, "")), new AMFDataItem(value));
							else
								amfdataObj.put(key, new AMFDataItem(value));
							iID3Tags++;
						}
					}					
					catch (UnsupportedOperationException eRead)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.copyValueOf("", 32 - 63) + eRead.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 41 * 57) + e.toString());
					}
					try
					{
						if (id3v1.getTrackNumberOnAlbum() != null && id3v1.getTrackNumberOnAlbum().length() > 0)
						{
							String key = FileChunk.getChars(-62 - -55, "");
							String value = id3v1.getTrackNumberOnAlbum();
							Map mp3FrameTagInfo = (Map)mp3TagMap.get(key);
							if(mp3FrameTagInfo != null)
								amfdataObj.put((String)mp3FrameTagInfo.get(FileChunk.getChars(54 - 61, "")), new AMFDataItem(value));
							else
								amfdataObj.put(key, new AMFDataItem(value));
							iID3Tags++;
						}
					}
					catch (UnsupportedOperationException eRead)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.getChars(19 * 61, "") + eRead.toString());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 30 + 116) + e.toString());
					}
				}
			}

			// The logger is kept only when debug is enabled, so the per-key logging loop below
			// runs only then.
			WMSLogger logger = (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled()?WMSLoggerFactory.getLogger(MediaReaderMP3.class):null);
			
			// Clearing here drops any list from an earlier open; when no tags were stored,
			// metaData stays null until readMetadata adds the duration entry.
			metaData = null;
			if (iID3Tags > 0)
			{
				if (metaData == null)
					metaData = new ArrayList();

				AMFDataItem amfDataItem;
				if(logger != null)
				{
					for(int i = 0; i < iID3Tags; i++)
					{
						String key = amfdataObj.getKey(i);				
						amfDataItem = (AMFDataItem)amfdataObj.get(key);
						logger.debug(FileChunk.getChars(276 / 84, "") + key + "" + amfDataItem.toString());
					}
				}

				AMFDataList metaList = new AMFDataList();
				metaList.add(new AMFDataItem(Base64.copyValueOf("", 37 - 33)));
				metaList.add(amfdataObj);

				byte data[] = metaList.serialize();
				metaData.add(ByteBuffer.wrap(data));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(57 - -7, "") + e.toString());
			e.printStackTrace();
		}
		
		// The secondary reader is closed even after the catch above has run.
		try
		{
			if(metaFileStream != null)
				metaFileStream.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", -33 - -55) + e.toString());
		}
		
    }
	
	/**
	 * Return any metadata that the media resource has.
	 */
	public List getMetadata()
	{
		// May be null when neither tags nor a positive duration were found; otherwise the ID3
		// entry, if any, comes before the duration entry.
		return metaData;
	}

	/**
	 * Rewind the media resource.
	 */
	public void rewind()
	{
		// Does nothing before open or after close, when bitstream is null.
		if(bitstream == null)
			return;

		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Milliseconds with truncating division, e.g. 1152 samples at 44100 Hz give 26 ms. It divides
	 * by frequency; the callers here reach it only once duration is above 0, which readMetadata
	 * sets only with a positive frequency.
	 */
	protected long sample2TC(long samples)
	{
		return (samples * 1000) / frequency;
	}

	/**
	 * The same conversion for a 90 kHz clock: 1152 samples at 44100 Hz give 103,680,000 / 44100 =
	 * 2351.
	 */
	protected long sample290(long samples)
	{
		return (samples * 90000) / frequency;
	}

	/**
	 * Inverse of sample2TC: 1000 ms at 44100 Hz gives 44100 samples.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc * frequency) / 1000;
	}

	public void touchClient()
	{
		if(stream != null)
		{
			IClient client = stream.getClient();
			if(client != null)
				client.touch();
		}
	}
	
	/**
	 * Perform a seek to the new time code.
	 */
	public PlaylistSeekResult seek(long seektotc, int flags)
	{
		// Maps the time to a byte offset by linear interpolation over the audio bytes, then scans
		// a block from there for the first frame header so that playback starts on a frame
		// boundary. Returns null only when the file does not exist; otherwise it falls back to the
		// start of audio when no position is found.
		PlaylistSeekResult seekResult = null;

		// Negative times are clamped to 0, and times past the duration are clamped to the duration
		// below.
		if (seektotc <= 0)
			seektotc = 0;

		if(!fileStream.exists())
			return null;
			
		if (duration > 0)
		{
			if (seektotc > duration)
				seektotc = duration;

			long pos = -1;
			long sample = 0;

			IRandomAccessReader seekFileStream = null;
			if(seektotc <= 0)
			{
				pos = headerOffset;
				sample = 0;
			}
			else
			{
				// Example: headerOffset 1000, streamSize 4,000,000, duration 261224 and a target
				// of 65306 ms give 4,000,000 * 65306 / 261224 = 1,000,000, so seekPos is
				// 1,001,000.
				long seekPos = headerOffset + (streamSize * seektotc) / duration;

				if(seekPos >= (streamSize + headerOffset))
				{
					pos = streamSize + headerOffset;
					sample = (maxFrames * samplesPerFrame);
				}
				else
				{
					try
					{
						seekFileStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						seekFileStream.open();

						int syncBlockSize = SYNCBLOCKSIZE;
						// Near the end of the file the block shrinks to the bytes that remain, and
						// the start first moves back by one average frame (streamSize / maxFrames,
						// or 256 when maxFrames is 0) so that a header can still be found.
						if ((seekPos + syncBlockSize) > seekFileStream.length())
						{
							long avgFrameSize = 256;
							if(maxFrames > 0)
								avgFrameSize = streamSize / maxFrames;
							if(avgFrameSize > 0 && avgFrameSize < seekPos)
								seekPos -= avgFrameSize;
							syncBlockSize = (int)(seekFileStream.length() - seekPos);
						}
						
						seekFileStream.seek(seekPos);
						byte buffer[] = new byte[syncBlockSize];
						
						// The client is touched before and after each blocking read and scan step.
						touchClient();
						seekFileStream.read(buffer, 0, buffer.length);
						touchClient();
						
						int firstFrame = MP3Utils.decodeFirstChunkMP3(buffer, 0, buffer.length, bitrate);
						touchClient();
						if(firstFrame >= 0)
						{
							pos = seekPos + firstFrame;
							// The sample is interpolated the same way as the byte offset: 10000 *
							// 1152 * 65306 / 261224 = 2,880,000 samples, which sample2TC reports
							// as 65306 ms.
							sample = (maxFrames * samplesPerFrame * seektotc) / duration;
						}
						else if( ((seektotc*100.0)/duration) > 95)
						{
							// When no header is found, seeks beyond 95% of the duration go to the
							// end of the audio; for example, 250000 of 261224 ms is 95.7%.
							pos = headerOffset + streamSize;
							sample = (maxFrames * samplesPerFrame);
						}
					}
					catch(Exception ignore)
					{}
				}
			
			}
			
			try
			{
				if(seekFileStream != null)
					seekFileStream.close();
			}
			catch(Exception e)
			{}
			
			seekFileStream = null;
			
			// pos is still -1 when the scan threw, or found no header below 95%, and then the
			// start-of-audio result below is used.
			if(pos >= 0)
			{
				seekResult = new PlaylistSeekResult(0);
				seekResult.setResults(new MP3StreamPosition(pos, sample), sample2TC(sample), 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}
		
		// Fallback when the duration is unknown or no position was found: the start of audio at
		// sample 0.
		if(seekResult == null)
		{
			seekResult = new PlaylistSeekResult(0);
			seekResult.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}
		
		return seekResult;
	}

	public IMediaReaderStreamPosition getStreamPosition()
	{
		// Records the underlying reader's file pointer, not the read-ahead wrapper's; if reading
		// it fails, the position carries only the sample.
		MP3StreamPosition streamPos = new MP3StreamPosition();
		try
		{
			streamPos.setSample(currentSample);
			if(fileStream != null)
				streamPos.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(-35 - 23, "") + e.toString());
		}
		
		return streamPos;
	}

	public void setStreamPosition(IMediaReaderStreamPosition pos)
	{
		// The cast is outside the try, so a position of another type throws instead of being
		// logged. The seek goes through the wrapper that the Bitstream reads from.
		MP3StreamPosition mp3Pos = (MP3StreamPosition)pos;
		try
		{
			if(fileReader != null)
				fileReader.seek(mp3Pos.getFilePos());
			currentSample = mp3Pos.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(23 * 29, "") + e.toString());
		}
	}

	/**
	 * Not supported by this reader; always returns 0.
	 */
	public int rewriteLastPacket(int index, long timecode, boolean forceSend, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, long[] enqbytes, FastPlaySettings fps)
	{
		return 0;
	}

	public void startPlayback()
	{
	}

	/**
	 * Not supported by this reader; always returns 0.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj amfObj, AMFObj amfPktPayload, AMFObj outHdr, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] enqbytes, FastPlaySettings fps, boolean filler)
	{
		return 0;
	}

	/**
	 * Write mp3 frames as RTMP chunks to the output stream and return the number of bytes written.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj amfObj, AMFObj amfPktPayload, AMFObj outHdr, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] enqbytes, FastPlaySettings fps, boolean dropAlignMode)
	{
		// Reads frames until end of stream, a cursor break, a non-positive frame size or the time
		// limit. Each frame is written as one RTMP audio message of framesize + 5 bytes, split
		// into chunks of the cursor's chunk size. Bytes written are returned and added to
		// enqbytes[0], and enqbytes[1] counts the frames.
		int writeCount = 0;

		if (justID3Tags)
		{
			results.setHitEnd(true);
			return writeCount;
		}

		// Covers failed or missing metadata, and also ensures that frequency is positive for
		// sample2TC below.
		if (duration <= 0)
		{
			results.setHitEnd(true);
			return writeCount;
		}
		
		synchronized (lock)
		{
			if(bitstream == null)
			{
				results.setHitEnd(true);
				return writeCount;
			}
		}
		
		Header h = null;
		int iFrameCount = 0;
		long maxTC = control.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
		// A local copy of the sample index; currentSample is updated after each frame so that a
		// later call or getStreamPosition continues from there.
		long sample = currentSample;

		try
		{
			while ((h = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if(cursor.isBreakLoop())
						break;
	
					boolean sendAbsOut = cursor.isSendAbsAudioTC();
					
					if (bitstream.framesize > 0)
					{
						// Message body: 1 tag header byte, 4 sync bytes, then the frame body.
						int msgSize = bitstream.framesize + 5;
						int chunkType = 8;
						int streamId = this.stream.getSrc();
						int chunkId = amfObj.getId();
						long timecode = 0;
						
						AMFObj pktHdr = amfObj;
						// A header that was never used, or a request for an absolute timestamp,
						// forces the full 12-byte form.
						boolean useLongForm = (sendAbsOut | pktHdr.isNew());
						pktHdr.setNew(false);

						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							// Absolute time is the sample position in ms plus the cursor's start
							// offset. A negative result drops this frame without advancing sample,
							// and because the flag is already cleared, the next frame is sent with
							// a relative time.
							timecode = sample2TC(sample) + cursor.getStartTCOffset();
							if(timecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
						{
							// The delta is taken from the absolute sample time, so rounding does
							// not accumulate: with 1152-sample frames at 44100 Hz, positions of
							// 26, 52, 78 and 104 ms give deltas of 26 each.
							timecode = sample2TC(sample) - lastAudioTC;
						}

						// The cursor and results receive the frame's time before the header is
						// built, so drop-align mode zeroes only the delta written to the wire.
						lastAudioTC += timecode;
						sample += samplesPerFrame;
						cursor.setLastAudioTC(lastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastAudioTC);
						// update sample count
						currentSample = sample;
						
						results.setLastTC(lastAudioTC);
						results.incAudioPackets();
						
						iFrameCount++;
						// Counts the basic header byte; it grows by 4 for the stream id, 4 for
						// length and type, and 3 for the timestamp, so here it ends at 8 or 12.
						int headersize = 1;

						// reset timecode
						if(dropAlignMode)
							timecode = 0;
						
						// Byte 0 holds the chunk id; the format bits are added once the final
						// header size is known.
						workBuffer[0] = (byte) (chunkId & 0xff);

						// The stream id is stored little-endian in bytes 8 to 11; it is written on
						// first use, for absolute timestamps, or when the header's last source
						// differs.
						if (useLongForm || (pktHdr.getSrc() != streamId))
						{
							headersize += 4;
							useLongForm = true;
							workBuffer[8] = (byte) (streamId & 0xff);
							workBuffer[9] = (byte) (0xff & (streamId >> 8));
							workBuffer[10] = (byte) (0xff & (streamId >> 16));
							workBuffer[11] = (byte) (0xff & (streamId >> 24));
							pktHdr.setSrc(streamId);
						}

						// the size header is always written
						if (!useLongForm && (pktHdr.getSize() == msgSize))
						{
						}
						// The message length is 24 bits big-endian, followed by type 8. For
						// example, a 413-byte body gives 418 = 0x0001A2, written as 00 01 A2.
						headersize += 4;
						workBuffer[4] = (byte) (0xff & (msgSize >> 16));
						workBuffer[5] = (byte) (0xff & (msgSize >> 8));
						workBuffer[6] = (byte) (0xff & msgSize);
						workBuffer[7] = (byte) (chunkType);
						pktHdr.setSize(msgSize);
						pktHdr.setType(chunkType);
						
						boolean writeTimecode = true;
						boolean writeExtendedTimecode = false;
						if (writeTimecode || (pktHdr.getTimecode() != timecode))
						{
							headersize += 3;
							writeTimecode = true;
							// Timecodes of 0xFFFFFF or more put 0xFFFFFF in the 3-byte field and
							// write the full value in 4 bytes after the header.
							if (timecode >= 0xffffff)
							{
								writeExtendedTimecode = true;
								workBuffer[1] = (byte) 0xff;
								workBuffer[2] = (byte) 0xff;
								workBuffer[3] = (byte) 0xff;
							}
							else
							{
								workBuffer[1] = (byte) (timecode >> 16 & 0xff);
								workBuffer[2] = (byte) (timecode >> 8 & 0xff);
								workBuffer[3] = (byte) (timecode & 0xff);
							}
							pktHdr.setTimecode(timecode);
						}

						if (AMFObj.AMFDEBUGHEADERSIZE)
						{
							String msg = Base64.copyValueOf("", 13 * 17) + headersize;
							if (headersize <= 4)
								WMSLoggerFactory.getLogger(null).error(msg);
							else
								WMSLoggerFactory.getLogger(null).info(msg);
						}

						// Chunk ids of 64 and above use a 2-byte basic header: the format bits,
						// then id - 64. workBuffer[0] is skipped and the rest is written from byte
						// 1, so headersize + 1 bytes go out.
						if (chunkId >= 64)
						{
							byte b2[] = new byte[2];
							switch (headersize)
							{
							case 1:
								b2[0] = (byte) 0xc0;
								break;
							case 4:
								b2[0] = (byte) 0x80;
								break;
							case 8:
								b2[0] = (byte) 0x40;
								break;
							case 12:
								b2[0] = (byte) 0x0;
								break;
							}
							b2[1] = (byte) ((chunkId - 64) & 0xff);
	
							out.write(b2, 0, 2);
							writeCount += headersize + 1;
							byte b3[] = workBuffer;
							out.write(b3, 1, headersize - 1);
						}
						else
						{
							// Ids below 64 fit in one byte: format bits 0x40 for an 8-byte header,
							// 0x80 for 4, 0xC0 for 1, and none for 12.
							switch (headersize)
							{
							case 1:
								workBuffer[0] |= 0xc0;
								break;
							case 4:
								workBuffer[0] |= 0x80;
								break;
							case 8:
								workBuffer[0] |= 0x40;
								break;
							}
							byte b3[] = workBuffer;
							out.write(b3, 0, headersize);
							writeCount += headersize;
						}
						
						if (writeExtendedTimecode)
						{
							workBuffer[0] = (byte) (timecode >> 24 & 0xff);
							workBuffer[1] = (byte) (timecode >> 16 & 0xff);
							workBuffer[2] = (byte) (timecode >> 8 & 0xff);
							workBuffer[3] = (byte) (timecode & 0xff);

							out.write(workBuffer, 0, 4);
							writeCount += 4;
						}						
						
						// The tag header byte and the 4 sync bytes open the message payload and
						// count toward the first chunk's size.
						h.getSyncHeader(syncHeader);
						byte b2[] = packetHeader;
						out.write(b2, 0, 1);
						writeCount++;
	
						byte b[] = syncHeader;
						out.write(b, 0, 4);
						writeCount += 4;
	
						// Counts the frames sent.
						enqbytes[1] += 1;
	
						if (msgSize > 0)
						{
							int frameSize = bitstream.framesize;
							int bytesWritten = 0;
							// the first chunk already carries the 5 header bytes
							int remaining = 5;
							// The first pass writes chunkSize - 5 body bytes. Each later pass
							// first writes a continuation basic header (format 0xC0), repeats the
							// extended timestamp when one is in use, then writes up to a full
							// chunk. With chunk size 128 and a 413-byte body, the passes write
							// 123, 128, 128 and 34 bytes.
							do
							{
								if (remaining == 0)
								{
									if (chunkId >= 64)
									{
										workBuffer[0] = (byte) 0xc0;
										workBuffer[1] = (byte) ((chunkId - 64) & 0xff);
										out.write(workBuffer, 0, 2);
										writeCount += 2;
									}
									else
									{
										workBuffer[0] = (byte) (0xc0 | (chunkId & 0xff));
										out.write(workBuffer, 0, 1);
										writeCount++;
									}
									
									if (writeExtendedTimecode)
									{
										workBuffer[0] = (byte) (timecode >> 24 & 0xff);
										workBuffer[1] = (byte) (timecode >> 16 & 0xff);
										workBuffer[2] = (byte) (timecode >> 8 & 0xff);
										workBuffer[3] = (byte) (timecode & 0xff);

										out.write(workBuffer, 0, 4);
										writeCount += 4;
									}									
								}
								
								int writeLen = cursor.getWriteControl().getChunkSize() - remaining;
								if (writeLen > (frameSize - bytesWritten))
									writeLen = (frameSize - bytesWritten);
	
								try
								{
									out.write(bitstream.frame_bytes, bytesWritten, writeLen);
									writeCount += writeLen;
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(13 * 63, "") + bytesWritten + "" + writeLen + Base64.copyValueOf("", 12 - 6) + e.toString());
								}

								bytesWritten += writeLen;
	
								remaining = 0;
							}
							while (bytesWritten != frameSize);
						}
						// The frame must be closed before the next readFrame.
						bitstream.closeFrame();

						// maxTC 0 means one frame per call; otherwise the loop stops once the sent
						// time reaches maxTC.
						if (maxTC == 0)
						{
							if (iFrameCount > 0)
								break;
						}
						else if(lastAudioTC >= maxTC)
							break;
					}
					else
					{
						// A non-positive frame size ends the batch without marking end, since h is
						// not null.
						if (bitrateErrorSent == false)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(471 / 75, "") + bitstream.framesize + Base64.copyValueOf("", 15 * 17));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}
			
			// Only end of stream marks end; a break or an exception leaves the flag unset.
			if(h == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(31 - -18, "") + e.toString());
			e.printStackTrace();
		}

		results.setTotalSize(writeCount);
		enqbytes[0] += writeCount;
		return writeCount;
	}

	/**
	 * Return the duration of the mp3.
	 */
	public long getDuration()
	{
		// Returns the cached duration when it has been computed (0 or more). Otherwise it opens a
		// separate reader and Bitstream and derives the duration from the first frame with the
		// same formula as readMetadata, returning 0 on failure; no fields are changed.
		long duration = 0;
		if(this.duration >= 0)
			duration = this.duration;
		else
		{
			int frequency = 0;
			int samplesPerFrame = 0;
			long streamSize = 0;
			long calcDuration = 0;
			long maxFrames = 0;
			long headerOffset = 0;
			long tailOffset = 0;
			
			boolean isVBR=false;

			Bitstream bitstream = null;
			IRandomAccessReader readerFromURI = null;
			try
			{			
				readerFromURI = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
				readerFromURI.open();
				bitstream = new Bitstream(readerFromURI);

				Header h = bitstream.readFrame();
				if(h != null)
				{				
					frequency = h.frequency();
					samplesPerFrame = h.samples_per_frame();
					headerOffset = bitstream.header_pos();
					tailOffset = bitstream.tail_size();
					streamSize = readerFromURI.length() - headerOffset - tailOffset;
					isVBR=h.vbr();
					maxFrames=h.max_number_of_frames((int)streamSize);
					
					if (frequency > 0)
						calcDuration = Math.round((1000.0*samplesPerFrame*maxFrames)/frequency);
					else
						calcDuration = 0;
					bitstream.closeFrame();
				}
				bitstream.close();
				readerFromURI.close();
				duration = calcDuration;
			}
			catch(Exception ignore)
			{}
			

	        // Any exception in this refinement is swallowed, leaving the first estimate.
	        if (calculateMoreAccurateFrameSize && !isVBR ) 
	        {
		        try 
		        {
		            bitstream.rewind();
		
		            long framePos = -1;
		            int frameSize = 0;
		            int frameCount = 0;
		            while (true)
		            {
		                if(framePos > 0)
		                {
		                    frameSize += (int)(readerFromURI.getFilePointer()-framePos);
		                    frameCount++;
		                    if(frameCount > calculateMoreAccurateFrameWindow)
		                        break;
		                }
		                framePos = readerFromURI.getFilePointer();
		                if (bitstream.readFrame() == null)
		                    break;
		                bitstream.closeFrame();
		            }
		
		            if( frameCount > 0)
		            {
		                double avgFrameSize = (double)frameSize/(double)frameCount;
		                if(avgFrameSize > 0)
		                {
		                    maxFrames = (int)Math.round((double)streamSize/avgFrameSize);
		                    if (frequency > 0)
		                        calcDuration = Math.round((1000.0*samplesPerFrame*maxFrames)/frequency);
		                    duration = calcDuration;
		                }
		            }
		        } 
		        catch (Exception e) 
		        {
		        }
	        }
			
			try
			{
				if(readerFromURI != null)
					readerFromURI.close();
			}
			catch(Exception e)
			{}
			
			readerFromURI = null;
		}
		
		return duration;
	}

	/**
	 * Returns 0 before init.
	 */
	public long getLength()
	{
		if(fileStream != null)
			return fileStream.length();
		return 0;
	}

	public String getPath()
	{
		// Requires init to have created fileStream.
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public int sendZeroLengthPacket(int index, int video, boolean dropPrevDataMode, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl pil, PlaylistReaderWriteResults results, long[] enqbytes, boolean filler)
	{
		// Nothing to send; always returns 0.
		return 0;
	}

	
	/**
	 * Same frame loop and timing as the stream version, but each frame becomes an AMFPacket
	 * stamped with its absolute time lastAudioTC and appended to packets. The return value and
	 * enqbytes[0] sum the packet sizes.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] enqbytes, FastPlaySettings fps)
	{
		int writeCount = 0;

		if (justID3Tags)
		{
			results.setHitEnd(true);
			return writeCount;
		}

		if (duration <= 0)
		{
			results.setHitEnd(true);
			return writeCount;
		}
		
		synchronized (lock)
		{
			if(bitstream == null)
			{
				results.setHitEnd(true);
				return writeCount;
			}
		}
		
		Header h = null;
		int iFrameCount = 0;
		long maxTC = control.getMaxTC();
		long lastAudioTC = cursor.getLastAudioTC();
		long sample = currentSample;

		try
		{
			while ((h = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if(cursor.isBreakLoop())
						break;
					
					if (bitstream.framesize > 0)
					{
						long timecode = 0;

						if (cursor.isSendAbsAudioTC())
						{
							cursor.setSendAbsAudioTC(false);
							timecode = sample2TC(sample) + cursor.getStartTCOffset();
							if(timecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
							timecode = sample2TC(sample) - lastAudioTC;

						lastAudioTC += timecode;
						sample += samplesPerFrame;
						cursor.setLastAudioTC(lastAudioTC);
						cursor.incAudioPacketCount();
						cursor.setLastTC(lastAudioTC);
						// update sample count
						currentSample = sample;
						
						results.setLastTC(lastAudioTC);
						results.incAudioPackets();
						
						iFrameCount++;

						// create new packet
						AMFPacket packet = createPacket(h);
						packet.setAbsTimecode(lastAudioTC);
						packets.add(packet);
						int packetSize = packet.getSize();
						writeCount += packetSize;
						enqbytes[1] += 1;
												
						bitstream.closeFrame();

						if (maxTC == 0)
						{
							if (iFrameCount > 0)
								break;
						}
						else if(lastAudioTC >= maxTC)
							break;
					}
					else
					{
						if (bitrateErrorSent == false)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 22 - 29) + bitstream.framesize + FileChunk.getChars(23 + 11, ""));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}
			
			if(h == null)
				results.setHitEnd(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 116 - 24) + e.toString());
			e.printStackTrace();
		}

		results.setTotalSize(writeCount);
		enqbytes[0] += writeCount;
		return writeCount;
	}

	protected AMFPacket createPacket(Header h)
	{
		// Type 8 packet of framesize + 5 bytes: byte 0 is packetHeader, bytes 1 to 4 the sync
		// header, and the frame body starts at byte 5, the same payload the chunked writer sends.
		// Errors are logged and the partly filled packet is still returned.
		AMFPacket packet = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
		try
		{
			packet.getData()[0] = packetHeader[0];
			h.getSyncHeader(syncHeader);
			packet.addDataEx(syncHeader, 0, 1, 4);
			packet.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.copyValueOf("", 731 / 162) + e.toString());
			e.printStackTrace();				
		}
		return packet;
	}	
}
