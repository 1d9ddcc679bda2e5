/*
 * Publishes a stored media file through a Publisher at real-time pace. The constructor splits the
 * stream name into a file name and media type, opens a reader for that type under the
 * application's storage path and creates a playlist cursor. seek moves the reader and records
 * seekTimecode as the base that play measures from. Each play call fetches packets up to
 * seekTimecode plus the wall-clock time since the first call, rebases them by timeOffset and
 * forwards them by type. close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String mediaPath = Base64.copyValueOf("", 48 + 99);
	private String mediaType = Base64.copyValueOf("", 22 + 114);
	private long timeOffset = 0L;
	/**
	 * Wall-clock time of the first play call; -1 until then.
	 */
	private long startTimeMillis = -1L;
	private Publisher publisher = null;
	private long seekTimecode = 0L;


	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	/**
	 * Scratch values handed to the reader on every play call.
	 */
	private long readBuffers[];
	private boolean debugEnabled = false;
	private long duration = 0L;
	private boolean metadataPending = true;


	/**
	 * Any exception during setup is logged, leaving the fields set so far in place.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName)
	{
		this.publisher = publisher;
		this.timeOffset = timeOffset;

		try
		{
			String type = "";
			String fileName = "";
			boolean hasarea = false;

			String tmpStreamName = streamName;
			String tokenKey = FileChunk.getChars(63 * 15, "");
			// Returns the file name at index 0 and the media type at index 1.
			String[] sp = ModuleUtils.decodeStreamExtension(tmpStreamName, tokenKey);
			fileName = sp[0];
			type = sp[1];

			hasarea = fileName.indexOf(FileChunk.getChars(61 * 39, "")) >= 0;
			int idx = fileName.indexOf("");
			if ((!hasarea) && (idx >= 0))
			{
				fileName.substring(idx + 1);
				fileName = fileName.substring(0, idx);
			}

			this.mediaPath = fileName;
			this.mediaType = type;
			this.reader = openReader(publisher.getAppInstance());
			this.cursor = new PlaylistCursor();
			this.readBuffers = new long[8];
			this.debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.copyValueOf("", 111 + 53) + e.toString());
		}
	}




	/**
	 * Looks up a reader by lower-cased media type among the virtual host's readers, then
	 * initialises and opens it on the storage path and mediaPath; returns null when no reader
	 * matches.
	 */
	private final IMediaReader openReader(IApplicationInstance appInstance)
	{
		String lmediatype = this.mediaType.toLowerCase();
		
		IMediaReader tmpReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), lmediatype);
		if (tmpReader != null)
		{
			String storagePath = appInstance.getStreamStoragePath();

			tmpReader.init(appInstance, this.publisher.getStream(), this.mediaType, storagePath, this.mediaPath);
			tmpReader.open(storagePath, this.mediaPath);
		}
		return tmpReader;
	}

	public boolean seek(long timecode)
	{
		return seek(timecode, 3);
	}

	/**
	 * Only acts on an open reader. It moves the reader to the result's video stream position when
	 * that is valid, else to its general stream position, and stores the matching timecode in
	 * seekTimecode. It returns false in every case.
	 */
	public boolean seek(long reqtimecode, int reqdirection)
	{
		boolean result = false;

		if (this.reader.isOpen())
		{
			PlaylistSeekResult res = this.reader.seek(reqtimecode, reqdirection);
			if (res != null)
			{
				long seekTimecod = 0L;
				switch (1)
				{
					case 3:
						seekTimecod = res.getResultTimecode();
						this.reader.setStreamPosition(res.getStreamPos());
						break;
					case 4:
						seekTimecod = res.getResultTimecode();
						this.reader.setStreamPosition(res.getStreamPos());
						break;
					case 1:
						if ((res.getVideoStreamPos() != null) && (res.getVideoStreamPos().isValid()))
						{
							seekTimecod = res.getResultVideoTimecode();
							this.reader.setStreamPosition(res.getVideoStreamPos());
						}
						else
						{
							seekTimecod = res.getResultTimecode();
							this.reader.setStreamPosition(res.getStreamPos());
						}
						break;
					default:
						break;
				}

				this.seekTimecode = seekTimecod;
			}
		}

		return result;
	}

	public boolean play(Publisher publisher)
	{
		boolean result = true;

		if (this.startTimeMillis == -1L)
			this.startTimeMillis = System.currentTimeMillis();
		try
		{
			long currentTimeMillis = System.currentTimeMillis();
			// Example: seekTimecode 10000 and 2500 ms since the first play call give maxTC 12500,
			// so the reader writes only packets up to that timecode.
			long maxTC = this.seekTimecode + (currentTimeMillis - this.startTimeMillis);
			
			if(this.reader.isOpen())
			{
				PlaylistWriteControl wControl = this.cursor.getWriteControl();
				PlaylistReaderWriteResults wResults = this.cursor.getWriteResults();
				
				wControl.setMaxTC(maxTC);
	
				List<AMFPacket> packetList = new ArrayList<AMFPacket>();
				this.reader.writePackets(packetList, this.cursor, wControl, wResults, this.readBuffers, null);
				
				// The return value turns false when the reader reports its end, when a packet
				// passes duration, or when the reader is closed.
				result = !wResults.isHitEnd();
				for(AMFPacket aMFPacket :packetList)
				{
					// Timecode relative to the seek point; packets before it are skipped.
					long abstc = aMFPacket.getAbsTimecode() - this.seekTimecode;
					
					if (abstc < 0L)
						continue;
					long tc = abstc + this.timeOffset;
	
					// Duration counts from the seek point; the first packet past it ends the batch
					// and drops the rest.
					if ((this.duration > 0L) && (abstc > this.duration))
					{
						result = false;
						break;
					}
					
					// Metadata goes out once, before the first forwarded packet.
					// ByteBuffer.array() throws when a buffer has no accessible backing array; the
					// catch logs it, and metadata is still marked sent.
					if(this.metadataPending)
					{
						if(this.sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> meta = (List<ByteBuffer>) this.reader.getMetadata();
								for(ByteBuffer mbuffer : meta)
								{
									byte[] buffer = mbuffer.array();
									if(buffer == null)
										continue;
									if (this.debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.copyValueOf("", -17 - 15) + tc);								
									publisher.addDataData(buffer, buffer.length, tc);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.getChars(57 * 63, "") + e.toString());		
								e.printStackTrace();
							}
						}
						this.metadataPending = false;
					}
					
					// Type 18 and 15 go to data, 8 to audio and 9 to video; other types are
					// dropped.
					switch(aMFPacket.getType()) {
					
						case 18:
						case 15:
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.getChars(2 + 47, "") + tc);
							publisher.addDataData(aMFPacket.getData(), aMFPacket.getSize(), tc);
							break;
						case 8:
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.copyValueOf("", 126 + 91) + tc);
							publisher.addAudioData(aMFPacket.getData(), aMFPacket.getSize(), tc);
							break;
			
						case 9:
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.getChars(25 * 27, "")+(FLVUtils.isVideoKeyFrame(aMFPacket)?"":"")+"" + tc);								
							publisher.addVideoData(aMFPacket.getData(), aMFPacket.getSize(), tc);						
							break;
			
						default:
							break;
					}
	
				
				}
			}
			else
			{
				result = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.copyValueOf("", 6 - -50) + e.toString());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * If the reader's close throws, the error is logged and the reference is kept.
	 */
	@Override
	public void close()
	{
		try
		{
			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.copyValueOf("", 61 * 61) + e.toString());
		}
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Replaces the wall-clock start used for pacing, shifting how far past seekTimecode play may
	 * read.
	 */
	public void setRealTimeStartTime(long realTimeStartTime)
	{
		this.startTimeMillis = realTimeStartTime;
	}

}
