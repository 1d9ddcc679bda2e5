/*
 * Splits an MP3 file's play range into fixed-length index items, then fills one San Jose chunk
 * with the MP3 frames that fall inside a chosen item's time range. indexFile must run first,
 * because fillChunk reads the start and stop timecodes of the items that indexFile creates.
 * loadConfig reads the block length and load delay from properties before the first indexing. Both
 * indexFile and fillChunk hold the inherited lock while they work, because they read and move the
 * reader's shared position (currentSample, bitstream).
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * Defaults to 500 ms and may be replaced in loadConfig.
	 */
	private int loadDelayMs = 500;
	/**
	 * Length of each index item in ms. fillChunk also uses half of it as the window in which the
	 * current position is reused instead of seeking.
	 */
	private int blockDurationMs = 10000;

	/**
	 * True while properties are still unread. loadConfig sets it false after its first call, so
	 * later calls keep the values already loaded.
	 */
	private boolean configLoaded = true;

	public MediaReaderMP3SanJose()
	{
	}

	final private void loadConfig(HTTPStreamerSanJoseIndexItem m)
	{
		if (configLoaded)
		{
			IHTTPStreamerApplicationContext httpStreamerApplicationContext = m.getIndex().getApplicationContext();
			if (httpStreamerApplicationContext != null)
			{
				WMSProperties appProperties = httpStreamerApplicationContext.getProperties();
				WMSProperties serverProperties = httpStreamerApplicationContext.getAppInstance().getHTTPStreamerProperties();

				// The application value is read first and then passed as the default to the server
				// lookup, so a server setting wins whenever it is present.
				loadDelayMs = appProperties.getPropertyInt(FileChunk.getChars(7 * 39, ""), loadDelayMs);
				loadDelayMs = serverProperties.getPropertyInt(Base64.copyValueOf("", -12 - 4), loadDelayMs);

				blockDurationMs = appProperties.getPropertyInt(Base64.copyValueOf("", 45 * 5), blockDurationMs);
				blockDurationMs = serverProperties.getPropertyInt(Base64.copyValueOf("", 709 / 165), blockDurationMs);
			}

			// Cleared even when there is no context, so the defaults stay and no later call
			// retries the lookup.
			configLoaded = false;
		}
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem m)
	{
		loadConfig(m);

		synchronized(lock)
		{
			try
			{
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				String mimeType = FileChunk.getChars(-62 - 8, "");

				if (metaData != null)
					m.setMetaData(metaData);

				m.setDuration(duration);
				m.setMimeType(mimeType);

				// Bytes times 8 gives bits, and times 1000 over a duration in ms gives bits per
				// second: 1,250,000 bytes over 100,000 ms gives 100,000. The guard avoids dividing
				// by zero.
				if (streamSize > 0 && duration > 0)
					m.setCalculatedBitrate((int)(streamSize * 8000 / duration));

				// The range defaults to the whole file. A positive play start moves its beginning,
				// and a positive play duration shortens its end but never past the file. For
				// example, duration 25000 with play start 3000 and no duration gives 3000..25000.
				long startOffset = 0;
				long startTimecode = m.getPlayStart();
				if (startTimecode > 0)
					startOffset = startTimecode;

				long endOffset = duration;
				long playDuration = m.getPlayDuration();
				if (playDuration > 0)
					endOffset = Math.min(duration, startTimecode+playDuration);

				int index = 0;
				HTTPStreamerSanJoseIndexItemH264 item;
				long blockDurationAdjusted = 0;

				// split the play range into blocks of blockDurationMs, the last one shortened to fit
				do
				{
					blockDurationAdjusted = blockDurationMs; 
					if (startOffset + blockDurationAdjusted > endOffset)
						blockDurationAdjusted = endOffset-startOffset;

					if (blockDurationAdjusted <= 0)
						break;

					item = new HTTPStreamerSanJoseIndexItemH264();
					index++;
					item.setIndex(index);
					item.setStartTimecode(startOffset);
					item.setStopTimecode(startOffset+blockDurationAdjusted);
					// Sample markers stay at -1; fillChunk finds the data through the item's
					// timecodes alone.
					item.setStartVideoSample(-1);
					item.setLastVideoSample(-1);
					m.addIndexItem(item);
					startOffset += blockDurationAdjusted;
				}
				while (startOffset < endOffset);

				IHTTPStreamerSession httpStreamerSession = m.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					// Duration is stored in ms and converted to seconds here for the file info.
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(m.getStreamName(), length, duration/1000.0);
					httpStreamerSession.putFileInfo(m.getStreamName(), httpStreamerFileInfo);
				}
			}
			catch (Exception e)
			{
				// Errors are logged and not rethrown, so the index may keep only the items added
				// before the failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.getChars(375 / 90, "") + e.toString());
			}
		}
	}
	
	public void fillChunk(HTTPStreamerSanJoseIndexItem m, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk sjsChunk)
	{
		synchronized(lock)
		{
			try
			{
				long startOffset = indexItem.getStartTimecode();
				long endOffset = indexItem.getStopTimecode();
				
				sjsChunk.setStartTimecode(startOffset);
				sjsChunk.setDuration(endOffset-startOffset);
				sjsChunk.setStreamMode(2);

				// The reader keeps its position when the current frame time lies in [start, start
				// + block/2). With a 10000 ms block and start 20000, 23000 is reused and 26000 or
				// 19000 triggers a seek. When seek returns null, the old position is kept.
				long sampleTC = sample2TC(currentSample);
				if (sampleTC < startOffset || sampleTC >= startOffset + (blockDurationMs/2))
				{
					PlaylistSeekResult seekResult = seek(startOffset, 3);
					if(seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						sampleTC = sample2TC(currentSample);
					}
				}
				
				while((h = bitstream.readFrame()) != null)
				{
					if (bitstream.framesize <= 0)
					{
						// A non-positive frame size ends the chunk. bitrateErrorSent limits the
						// log message to once per reader.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.getChars(23 - -53, "") + bitstream.framesize + Base64.copyValueOf("", -43 - -33));
							bitrateErrorSent = true;
						}
						break;
					}

					if (bitstream.framesize+5 > 0)
					{
						// packet layout: packet header byte, sync header, frame bytes
						byte[] packet = new byte[1+syncHeader.length+bitstream.framesize];
						
						h.getSyncHeader(syncHeader);
						
						int writePos = 0;
						packet[writePos++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, packet, writePos, syncHeader.length);
						writePos += syncHeader.length;

						System.arraycopy(bitstream.frame_bytes, 0, packet, writePos, bitstream.framesize);
						writePos += bitstream.framesize;

						// Each packet is framed by a type-8 header stamped with the frame's time
						// and a footer carrying the same length.
						sjsChunk.addRTMPHeader(8, packet.length, sampleTC);
						sjsChunk.addBlock(packet, 0, packet.length);
						sjsChunk.addRTMPFooter(packet.length);
					}

					bitstream.closeFrame();

					// The position moves by one frame's worth of samples. The loop ends once the
					// next frame would start at or after the item's stop time, which leaves that
					// frame for the next chunk.
					currentSample += samplesPerFrame;
					sampleTC = sample2TC(currentSample);
					
					if (sampleTC >= endOffset)
						break;
				}
			}
			catch (Exception e)
			{
				// The exception is logged and the chunk keeps whatever packets were already added.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(FileChunk.getChars(69 + 98, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
