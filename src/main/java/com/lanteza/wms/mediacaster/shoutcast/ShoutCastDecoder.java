/*
 * Turns a ShoutCast-style byte stream into audio frames, header callbacks and metadata callbacks.
 * addData is the entry point. It first collects bytes until a blank-line terminator ends the
 * stream headers, then parses them to choose MP3 or AAC and a metadata interval. After that it
 * alternates between giving metaInterval audio bytes to the format's processor and reading one
 * length-prefixed metadata block. Each processor appends audio to the shared dataBuffer, finds a
 * sync point on the first chunk, sends whole frames to the IShoutCastFrameReceiver and moves
 * leftover bytes to the buffer start; addData and reset change this state only under lock.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
	/**
	 * Upper bound for an accepted MP3 frame size; a header giving a larger size is handled as a
	 * sync error.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Bytes that must be buffered before the first sync search runs; also the limit on held-over
	 * header bytes before they are trimmed.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;

	/**
	 * Shared flag for both the stream header and each metadata block; addData clears it when
	 * metaCount reaches metaInterval, so the next byte is read as a metadata length.
	 */
	private boolean headerComplete = false;
	private byte[] pendingHeaderBytes = null;
	private byte[] headerBlock = null;
	/**
	 * Unread audio lies between readPosition and bufferEnd; each processor call ends by moving
	 * that range to index 0.
	 */
	private byte[] dataBuffer = null;
	private long bufferEnd = 0;
	private long readPosition = 0;
	@SuppressWarnings("deprecation")
	private MP3HeaderData headerData = new MP3HeaderData();

	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;

	/**
	 * Four-byte window that slides over the buffer while the MP3 processor looks for a frame
	 * header.
	 */
	private byte syncBytes[] = new byte[4];
	private Object lock = new Object();

	private boolean firstChunk = true;
	private Map<String, String> headerFields = new HashMap<String, String>();
	/**
	 * Audio bytes between metadata blocks, where 0 means the stream has no metadata blocks;
	 * metaCount counts audio bytes since the last block or the header.
	 */
	private int metaInterval = 0;
	private int metaCount = 0;
	/**
	 * True until the stream headers are parsed; after that, an incomplete header state means a
	 * metadata block is being read.
	 */
	private boolean expectingHeaders = true;
	private int format = SOUNDFORMAT_MP3;
	/**
	 * Makes the codec config callback happen before the first AAC frame, once per reset.
	 */
	private boolean codecConfigPending = true;

	private long lastWarningTime = -1;
	/**
	 * Raised on each frame decode failure and cleared only by reset, so more than five failures
	 * make every later failure report an error.
	 */
	private int errorCount = 0;

	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

	/**
	 * Rate limit for log output: the first call returns true, and later calls return true only
	 * when more than 5000 ms have passed since the last true. For example, calls at 1000, 4000 and
	 * 6001 give true, false, true, because a false result leaves lastWarningTime unchanged.
	 */
	public boolean sendWarningReport(long currentTime)
	{
		boolean doReport = false;
		if (lastWarningTime == -1)
		{
			doReport = true;
			lastWarningTime = currentTime;
		}
		else
		{
			if (currentTime - lastWarningTime > 5000)
			{
				doReport = true;
				lastWarningTime = currentTime;
			}
		}

		return doReport;
	}

	/**
	 * Returns the parse state to its start, so the next addData reads stream headers again;
	 * headerFields is not cleared here but is cleared by the next header parse.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			this.headerComplete = false;
			this.headerBlock = null;
			this.pendingHeaderBytes = null;
			this.dataBuffer = null;

			this.bufferEnd = 0;
			this.readPosition = 0;
			this.format = SOUNDFORMAT_MP3;
			this.codecConfigPending = true;
			this.expectingHeaders = true;
			this.metaInterval = 0;
			this.metaCount = 0;
			this.firstChunk = true;
			this.errorCount = 0;
			resetMetaBlock();
			headerData = new MP3HeaderData();
		}
	}

	/**
	 * Each loop pass consumes bytes through the header, metadata or audio stage until all size
	 * bytes are used. For example, with metaInterval 8192, metaCount 8000 and 500 new bytes, 192
	 * bytes go to audio, the interval is reached, and the next pass reads the remaining 308 bytes
	 * as metadata and audio.
	 */
	@SuppressWarnings("deprecation")
	public void addData(byte[] data, int offset, int size)
	{
		// Set when a processor reports failure, which it does only after more than five decode
		// errors; handled after the lock is released.
		boolean warningPrinted = false;
		synchronized (lock)
		{
			try
			{

				boolean isProcessComplete = false;

				int bytesDone = 0;
				while (!isProcessComplete)
				{
					if (!headerComplete)
					{
						if (expectingHeaders)
						{
							// Returns only the bytes of this call up to the end of the terminator,
							// or all of them while the terminator is still missing.
							bytesDone += readHeaderBytes(data, offset + bytesDone, size - bytesDone);
							if (headerComplete)
							{
								handleStreamHeaders(headerBlock);

								expectingHeaders = false;
								// Zeroes metaCount so the interval counts from the first audio
								// byte after the headers.
								resetHeaderState();
							}
						}
						else
						{
							// A block may end beyond this call's data; metaLength and metaFilled
							// keep the progress across calls.
							bytesDone += readMetaBlock(data, offset + bytesDone, size - bytesDone);
							if (headerComplete)
							{
								parseMetaData(headerBlock);
								resetMetaBlock();
							}
						}
					}

					if (bytesDone < size)
					{
						if (metaInterval > 0)
						{
							int len = size - bytesDone;
							// Caps the audio slice so it never runs past the next metadata block.
							if (len >= metaInterval - metaCount)
								len = metaInterval - metaCount;

							if (len > 0)
							{
								switch (format)
								{
									case SOUNDFORMAT_MP3:
										if (!processMp3Data(data, offset + bytesDone, len))
											warningPrinted = true;
										break;
									case SOUNDFORMAT_AAC:
										if (!processAacData(data, offset + bytesDone, len))
											warningPrinted = true;
										break;
								}
								bytesDone += len;
								metaCount += len;
							}

							if (metaCount == metaInterval)
							{
								headerComplete = false;
								metaCount = 0;
							}

						}
						else
						{
							// Without a metadata interval every remaining byte is audio.
							switch (format)
							{
								case SOUNDFORMAT_MP3:
									if (!processMp3Data(data, offset + bytesDone, size - bytesDone))
										warningPrinted = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!processAacData(data, offset + bytesDone, size - bytesDone))
										warningPrinted = true;
									break;
							}
							bytesDone += size - bytesDone;
						}
					}

					if (bytesDone == size)
						isProcessComplete = true;

				}
			}
			catch (Exception ex)
			{
				// Bytes after the failing point in this call are not processed.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(48, "") + ex.toString());
				ex.printStackTrace();
			}
		}

		// A ForceReset is queued for every failing call, while the warning itself is rate limited.
		if (warningPrinted)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.copyValueOf("", -35) + this.receiver.getStream().getName() + Base64.copyValueOf("", 132));
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}

	/**
	 * Runs receiver.forceReset on the handler pool instead of the thread that called addData; any
	 * exception is swallowed.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
				{
					receiver.forceReset();
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	private byte[] metaBuffer = null;
	/**
	 * -1 means the length byte of the current block has not been read yet.
	 */
	private int metaLength = -1;
	private int metaFilled = 0;

	private final void resetMetaBlock()
	{
		metaLength = -1;
		metaBuffer = null;
		metaFilled = 0;
	}

	/**
	 * The first byte gives the block length in 16-byte units, so 0x02 means 32 bytes and 0 means
	 * an empty block that completes at once. It reads data[offset] directly, so at least one byte
	 * must be present when a block starts.
	 */
	private final int readMetaBlock(byte[] data, int offset, int size)
	{
		int bytesDone = 0;
		if (metaLength == -1)
		{
			metaLength = ((int) data[offset]) & 0xff;
			metaLength = metaLength << 4;
			metaBuffer = new byte[metaLength];
			metaFilled = 0;

			bytesDone++;
			offset++;
			size--;
		}

		int copySize = size;
		if (copySize > metaLength - metaFilled)
			copySize = metaLength - metaFilled;

		if (copySize > 0)
		{
			System.arraycopy(data, offset, metaBuffer, metaFilled, copySize);

			bytesDone += copySize;
			metaFilled += copySize;
		}

		if (metaFilled == metaLength)
		{
			headerComplete = true;
		}

		return bytesDone;
	}

	/**
	 * Decodes metaBuffer with the receiver's character encoding, splits it into tags and strips
	 * one pair of surrounding single quotes from each value, so 'abc' becomes abc; onMetaData is
	 * called only when at least one tag was stored.
	 */
	private final void parseMetaData(byte[] data)
	{
		if (metaBuffer != null)
		{
			if (metaBuffer != null && metaBuffer.length > 0)
			{
				try
				{
					Map<String, String> metaFields = new HashMap<String, String>();
					String metaString = new String(metaBuffer, receiver.getCharacterEncoding());
					String tagArray[] = metaString.split(Base64.copyValueOf("", -52 - 31));
					for (int i = 0; i < tagArray.length; i++)
					{
						String tag = tagArray[i].trim();
						if (tag.length() > 0)
						{
							int s = tag.indexOf("");
							if (s > 0)
							{
								String tagName = tag.substring(0, s);
								String tagValue = tag.substring(s + 1);
								// The length check keeps a value of a single quote character from
								// being cut to a negative range.
								if (tagValue.length() >= 2 && tagValue.charAt(0) == '\'' && tagValue.charAt(tagValue.length() - 1) == '\'')
								{
									tagValue = tagValue.substring(1, tagValue.length() - 1);
								}
								metaFields.put(tagName, tagValue);
							}
						}
					}

					if (metaFields.size() > 0)
					{
						if (frameReceiver != null)
						{
							frameReceiver.onMetaData(metaFields);
						}
					}

				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.copyValueOf("", 165) + ex.toString());
				}
			}
		}
	}

	private final void resetHeaderState()
	{
		headerBlock = null;
		metaCount = 0;
	}

	/**
	 * Joins held-over bytes with the new ones and scans for a four-byte terminator of CR LF CR LF,
	 * four LFs or four CRs; headerBlock gets the bytes before it. For example, with 6 held-over
	 * bytes, 20 new bytes and the terminator at index 10, it returns 10 + 4 - 6 = 8, so the last
	 * 12 new bytes are left for audio.
	 */
	private final int readHeaderBytes(byte[] data, int offset, int size)
	{
		int bytesDone = 0;

		byte[] tmpData = null;
		if (pendingHeaderBytes != null)
		{
			bytesDone = pendingHeaderBytes.length;
			tmpData = new byte[pendingHeaderBytes.length + size];
			System.arraycopy(pendingHeaderBytes, 0, tmpData, 0, pendingHeaderBytes.length);
			System.arraycopy(data, offset, tmpData, pendingHeaderBytes.length, size);
			pendingHeaderBytes = null;
		}
		else
		{
			tmpData = new byte[size];
			System.arraycopy(data, offset, tmpData, 0, size);
		}

		int movePos = 0;
		// The bound keeps all four compared indexes in range; with fewer than four bytes no scan
		// happens.
		for (movePos = 0; movePos <= tmpData.length - 4; movePos++)
		{
			if ((tmpData[movePos] == (byte) 0x0d && tmpData[movePos + 1] == (byte) 0x0a && tmpData[movePos + 2] == (byte) 0x0d && tmpData[movePos + 3] == (byte) 0x0a)
					|| (tmpData[movePos] == (byte) 0x0a && tmpData[movePos + 1] == (byte) 0x0a && tmpData[movePos + 2] == (byte) 0x0a && tmpData[movePos + 3] == (byte) 0x0a)
					|| (tmpData[movePos] == (byte) 0x0d && tmpData[movePos + 1] == (byte) 0x0d && tmpData[movePos + 2] == (byte) 0x0d && tmpData[movePos + 3] == (byte) 0x0d)
					)
			{
				headerComplete = true;
				break;
			}
		}

		if (!headerComplete)
		{
			// When more than SYNCBLOCKSIZE bytes build up without a terminator, the earlier bytes
			// are dropped, so the header block holds only bytes after the trim.
			if (tmpData.length > SYNCBLOCKSIZE)
			{
				// keep only the tail so a terminator split across reads is still found
				byte[] tail = new byte[3];
				System.arraycopy(tmpData, tmpData.length - tail.length, tail, 0, tail.length);
				tmpData = tail;
			}
			pendingHeaderBytes = tmpData;
			// all bytes of this call are held over until the header is complete
			return size;
		}
		else
		{
			pendingHeaderBytes = null;
			// The terminator itself is excluded from headerBlock.
			headerBlock = new byte[movePos];
			System.arraycopy(tmpData, 0, headerBlock, 0, movePos);
		}

		// bytes held over from earlier calls were already counted then
		bytesDone = movePos + 4 - bytesDone;

		return bytesDone;
	}

	/**
	 * parseHeaders returns the headerFields map itself, so headerHash and headerFields are one
	 * map. The content type selects AAC or MP3 and the interval header sets metaInterval, with an
	 * unparsable value leaving it 0. Then the status fields decide between a redirect through
	 * receiver.doRedirect, passing the map to onHeaderData, or only logging.
	 */
	private final void handleStreamHeaders(byte[] headerData)
	{
		Map<String, String> headerHash = parseHeaders(headerData);

		String headerType = headerHash.get(Base64.copyValueOf("", 199));
		String headerCommand = headerHash.get(Base64.copyValueOf("", 1173));

		String contentType = headerFields.get(FileChunk.getChars(-62, ""));
		format = SOUNDFORMAT_MP3;
		if (contentType != null && contentType.toLowerCase().startsWith(Base64.copyValueOf("", 1581)))
			format = SOUNDFORMAT_AAC;

		metaInterval = 0;

		String metaIntervalStr = headerHash.get(Base64.copyValueOf("", 55));
		try
		{
			if (metaIntervalStr != null)
			{
				metaInterval = Integer.parseInt(metaIntervalStr);
			}
		}
		catch (Exception ex)
		{
		}

		if (headerType != null && headerCommand != null)
		{
			if (headerType.toLowerCase().startsWith(FileChunk.getChars(297, "")))
			{
				if (headerCommand.equals(FileChunk.getChars(174, "")))
				{
					String redirectLocation = headerHash.get(FileChunk.getChars(115, ""));
					if (redirectLocation != null)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.copyValueOf("", 126) + receiver.getStream().getName() + FileChunk.getChars(170, "") + redirectLocation);
						receiver.doRedirect(redirectLocation);
					}
				}
				else if (headerCommand.equals(Base64.copyValueOf("", 107)))
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.getChars(6, "") + receiver.getStream().getName() + Base64.copyValueOf("", 10));
					if (frameReceiver != null)
					{
						frameReceiver.onHeaderData(headerHash);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(97, "") + receiver.getStream().getName() + FileChunk.getChars(6, "") + headerCommand);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.copyValueOf("", 103) + receiver.getStream().getName() + FileChunk.getChars(214, "") + headerHash.get(FileChunk.getChars(32, "")));

				if (headerCommand.startsWith(""))
				{
					if (frameReceiver != null)
					{
						frameReceiver.onHeaderData(headerHash);
					}
				}
			}
		}
	}

	private final Map<String, String> parseHeaders(byte[] headerData)
	{
		headerFields.clear();

		String headerString = null;
		String headers[] = null;

		try
		{
			// If decoding or splitting throws, headers stays null and the cleared map is returned
			// empty.
			headerString = new String(headerData, receiver.getCharacterEncoding());
			headerString = headerString.replace(Base64.copyValueOf("", -8), "\n");
			headerString = headerString.replace("\r", "\n");
			headers = headerString.split("\n");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.copyValueOf("", 5) + ex.toString());
		}

		if (headers != null)
		{
			for (int i = 0; i < headers.length; i++)
			{
				if (headers[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						// A status line with fewer than three parts throws at the missing index;
						// the puts made before it are kept and the error is logged.
						String statusStrings[] = headers[i].split(" ");
						headerFields.put(FileChunk.getChars(2565, ""), headers[i]);
						headerFields.put(FileChunk.getChars(117, ""), statusStrings[0]);
						headerFields.put(Base64.copyValueOf("", 57), statusStrings[1]);
						headerFields.put(Base64.copyValueOf("", -53), statusStrings[2]);
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.copyValueOf("", -39) + ex.toString());
					}
				}
				else
				{
					try
					{
						String headerStrings[] = headers[i].split(FileChunk.getChars(60, ""));
						if (headerStrings.length != 2)
							headerStrings = headers[i].split("");

						if (headerStrings.length == 2)
							headerFields.put(headerStrings[0].toLowerCase(), headerStrings[1]);

					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(1, "") + ex.toString());
					}
				}

			}
		}

		return headerFields;
	}

	/**
	 * Advances readPosition by size; reading past the array end throws from arraycopy.
	 */
	private final void copyFromBuffer(byte[] bytes, int offset, int size)
	{
		System.arraycopy(dataBuffer, (int) readPosition, bytes, offset, size);
		readPosition += size;
	}

	private final long getReadPosition()
	{
		return readPosition;
	}

	private final void setReadPosition(long pos)
	{
		readPosition = pos;
	}

	private final long getAvailableBytes()
	{
		return bufferEnd - readPosition;
	}

	/**
	 * Builds a four-byte big-endian copy of the header and a one-byte descriptor: 0x22 plus
	 * channels minus 1, with the rate code in bits 2 and 3. For stereo at 44100 Hz this gives 0x23
	 * | 0x0C = 0x2F, and for mono at 22050 Hz 0x22 | 0x08 = 0x2A; 8000 Hz or lower leaves the rate
	 * code 0. The frame bytes are copied from readPosition, which is just after the four sync
	 * bytes.
	 */
	@SuppressWarnings("deprecation")
	private final void emitMp3Frame(MP3HeaderData frameData, int header, int size)
	{

		int sampleRate = MP3BufferedDecoder.frequency(frameData);
		int timePerFrame = MP3BufferedDecoder.samples_per_frame(frameData);
		int channels = 0;

		// mode 3 is the only single channel mode
		switch (frameData.h_mode)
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

		byte[] header_bytes = new byte[4];
		byte[] audioSpecificBytes = new byte[1];
		audioSpecificBytes[0] = (byte) ((2 << 4) + (1 << 1));
		audioSpecificBytes[0] += (byte) (channels - 1);

		if (sampleRate > 22050)
			audioSpecificBytes[0] |= (3 << 2);
		else if (sampleRate > 11025)
			audioSpecificBytes[0] |= (2 << 2);
		else if (sampleRate > 8000)
			audioSpecificBytes[0] |= (1 << 2);

		header_bytes[3] = (byte) (0xff & (header));
		header_bytes[2] = (byte) (0xff & (header >> 8));
		header_bytes[1] = (byte) (0xff & (header >> 16));
		header_bytes[0] = (byte) (0xff & (header >> 24));

		byte[] bytes = new byte[size];
		copyFromBuffer(bytes, 0, size);

		if (frameReceiver != null)
		{
			frameReceiver.onFrameMP3(sampleRate, timePerFrame, channels, header_bytes, audioSpecificBytes, bytes);
		}
	}

	/**
	 * Appends the data, waits until SYNCBLOCKSIZE bytes are buffered on a first chunk, then
	 * decodes frames while at least 7 bytes remain. Callbacks receive dataBuffer and an offset,
	 * not a copy, and the compaction at the end of this call moves those bytes.
	 */
	private final boolean processAacData(byte[] data, int offset, int size)
	{
		boolean noErrors = true;

		try
		{
			if (dataBuffer == null)
			{
				dataBuffer = new byte[size];
			}

			// Grows the buffer to exactly the needed size; for example, 4000 bytes used plus 500
			// new in a 4096-byte buffer gives a 4500-byte buffer.
			int dataBufferSize = (int) (bufferEnd + size);
			if (dataBuffer.length < dataBufferSize)
			{
				byte tmpBuffer[] = new byte[dataBufferSize];
				System.arraycopy(dataBuffer, 0, tmpBuffer, 0, (int) bufferEnd);
				dataBuffer = tmpBuffer;
			}
			System.arraycopy(data, offset, dataBuffer, (int) bufferEnd, size);
			bufferEnd += size;

			if (firstChunk)
			{
				if (bufferEnd >= SYNCBLOCKSIZE)
				{
					long startPos = AACUtils.decodeFirstChunkAACP(dataBuffer, 0, bufferEnd);
					setReadPosition(startPos);
				}
				else
					return noErrors;

				firstChunk = false;
			}

			int frameCount = 0;

			long loopCount = 0;
			while ((loopCount = getAvailableBytes()) >= 7)
			{
				AACFrame frame = AACUtils.decodeFrame(dataBuffer, getReadPosition());

				if (frame != null)
				{
					// A frame that is not fully buffered stays unread for the next call.
					if (loopCount >= frame.getSize())
					{
						if (codecConfigPending)
						{
							if (frameReceiver != null)
							{
								frameReceiver.onCodecConfigAAC(frame, dataBuffer, getReadPosition());
							}
							codecConfigPending = false;
						}

						if (frameReceiver != null)
						{
							frameReceiver.onFrameAAC(frame, dataBuffer, getReadPosition());
						}

						setReadPosition(getReadPosition() + frame.getSize());
						frameCount++;
					}
					else
					{
						break;
					}
				}
				else
				{
					// Setting firstChunk makes the next call search for sync again from the
					// compacted buffer start.
					firstChunk = true;
					errorCount++;

					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(157, "") + receiver.getStream().getName() + FileChunk.getChars(-62, ""));
						noErrors = false;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.copyValueOf("", 627) + receiver.getStream().getName() + Base64.copyValueOf("", 2867));
						break;
					}

					break;
				}
			}

			// onTrim runs only when this call sent at least one frame.
			if (frameCount > 0)
			{
				if (frameReceiver != null)
				{
					frameReceiver.onTrim();
				}
			}

			// Moves unread bytes to index 0 so bufferEnd equals the number of bytes still
			// buffered.
			System.arraycopy(dataBuffer, (int) readPosition, dataBuffer, 0, (int) (bufferEnd - readPosition));
			bufferEnd -= readPosition;
			readPosition = 0;
		}
		catch (Exception ex)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(18, "") + offset + Base64.copyValueOf("", 295) + size + Base64.copyValueOf("", 117) + ex.toString());
			ex.printStackTrace();
		}

		return noErrors;
	}

	/**
	 * Appends the data and, on a first chunk, finds a start position using the bit rate header, or
	 * -1 when it is missing or not numeric. It then slides the four-byte window one byte at a time
	 * until syncHeader accepts it. For each valid frame it sends the frame and refills the window
	 * from the next four bytes, so each emitted frame uses frameSize + 4 of availBytes.
	 */
	@SuppressWarnings("deprecation")
	private final boolean processMp3Data(byte[] data, int offset, int size)
	{
		boolean noErrors = true;
		try
		{
			if (dataBuffer == null)
			{
				dataBuffer = new byte[size];
			}

			int dataBufferSize = (int) (bufferEnd + size);
			if (dataBuffer.length < dataBufferSize)
			{
				byte tmpBuffer[] = new byte[dataBufferSize];
				System.arraycopy(dataBuffer, 0, tmpBuffer, 0, (int) bufferEnd);
				dataBuffer = tmpBuffer;
			}
			System.arraycopy(data, offset, dataBuffer, (int) bufferEnd, size);
			bufferEnd += size;

			if (firstChunk)
			{
				if (bufferEnd >= SYNCBLOCKSIZE)
				{
					int bitRate = -1;
					String contentType = headerFields.get(FileChunk.getChars(148, ""));
					if (contentType != null)
					{
						try
						{
							bitRate = Integer.parseInt(contentType);
						}
						catch (Exception ex)
						{
							bitRate = -1;
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.getChars(-101, "") + contentType);
						}
					}

					long startPos = MP3Utils.decodeFirstChunkMP3(dataBuffer, 0, bufferEnd, bitRate);
					// A negative start position is treated as the buffer start.
					if (startPos < 0)
						startPos = 0;
					setReadPosition(startPos);
				}
				else
					return noErrors;
				firstChunk = false;
			}

			long availBytes = getAvailableBytes();
			int frameCount = 0;
			if (availBytes >= 4)
			{
				copyFromBuffer(syncBytes, 0, 4);

				availBytes -= 4;

				while (true)
				{
					int header = MP3BufferedDecoder.syncHeader((byte) 0, syncBytes, headerData);
					if (header != 0)
					{
						int scanOffset = 0;
						MP3BufferedDecoder.decodeHeader(header, scanOffset, headerData);

						int frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
						int timePerFrame = MP3BufferedDecoder.samples_per_frame(headerData);
						int bitrate = headerData.bitrate_instant();

						if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE && bitrate > 0 && timePerFrame > 0)
						{

							// The extra 4 bytes make sure the window can be refilled after the
							// frame is copied.
							if (frameSize + 4 <= availBytes)
							{
								emitMp3Frame(headerData, header, frameSize);
								frameCount++;
								copyFromBuffer(syncBytes, 1, 3);
								availBytes -= frameSize + 3;
							}
							else
							{
								// Steps back over the header so the next call starts from the same
								// header.
								setReadPosition(getReadPosition() - 4);
								break;
							}
						}
						else
						{
							// A header with impossible size, bit rate or sample count ends the
							// scan and forces a new sync search on the next call.
							firstChunk = true;
							errorCount++;

							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(19, "") + receiver.getStream().getName() + Base64.copyValueOf("", 4));
								noErrors = false;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.copyValueOf("", -80) + receiver.getStream().getName() + FileChunk.getChars(275, ""));
							}
							break;
						}
					}
					else
					{
						// Logged each time the window does not hold a header, subject to the rate
						// limit.
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.copyValueOf("", 2145) + receiver.getStream().getName() + FileChunk.getChars(6, ""));
					}

					if (availBytes == 0)
						break;

					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
					copyFromBuffer(syncBytes, 3, 1);

					availBytes--;
				}
			}

			if (frameCount > 0)
			{
				if (frameReceiver != null)
				{
					frameReceiver.onTrim();
				}
			}

			// Moves unread bytes to index 0 for the next call, as in the AAC path.
			System.arraycopy(dataBuffer, (int) readPosition, dataBuffer, 0, (int) (bufferEnd - readPosition));
			bufferEnd -= readPosition;
			readPosition = 0;
		}
		catch (Exception ex)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.copyValueOf("", 80) + offset + Base64.copyValueOf("", 30) + size + FileChunk.getChars(62, "") + ex.toString());
			ex.printStackTrace();
		}

		return noErrors;
	}

}
