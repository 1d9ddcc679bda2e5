/*
 * Serves reads from a file through one in-memory window, fetching new windows from a wrapped
 * random-access reader by way of an I/O scheduler. read and write copy bytes from the current
 * buffer. When the file pointer leaves that buffer they call fillBuffer, and afterwards
 * prefetchAhead queues the next window in the current direction. The scheduler runs
 * executeIORequest, which fills pendingChunk from the reader and publishes it as readyChunk;
 * fillBuffer then swaps that chunk's array with buffer. All handoff happens under the ioRequest
 * monitor, and seekChunk blocks while the request state is nonzero, so open must run before the
 * first read.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper implements IIOTarget, IRandomAccessReader, IRandomAccessWriter {
	/**
	 * 65536 bytes per window; the two arrays that alternate between the window and the chunk are
	 * both this size.
	 */
	public static final int DEFAULT_BUFFERSIZE = 65535 + 1;
	/**
	 * Half a window, 32768 bytes: once a forward read passes this offset into the window,
	 * prefetchAhead queues the next one.
	 */
	public static final int DEFAULT_READAHEADTRIGGER = DEFAULT_BUFFERSIZE / 2;
	/**
	 * Shifts the prefetch position toward the current window; at 0, consecutive windows abut
	 * exactly.
	 */
	public static final int BUFFERPADDING = 0;

	private long filePointer = 0;
	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	/**
	 * 1 prefetches forward; any other value prefetches backward.
	 */
	private int direction = 1;

	private IRandomAccessReader reader = null;
	private IMediaStream mediaStream = null;
	private long fileLength = 0;
	/**
	 * Both the unit handed to the scheduler and the monitor that guards chunk handoff, running,
	 * and waiting.
	 */
	private IORequest ioRequest = null;
	/**
	 * The single reusable chunk given to the reader; after each fill its array is swapped with
	 * buffer, so reads need no new allocations.
	 */
	private FileChunk seekChunk = null;
	private byte[] buffer = null;
	private int bufferLength = 0;
	/**
	 * -1 until the first window is installed; read and write test this to wait for the request
	 * queued by open.
	 */
	private long bufferPos = -1;
	/**
	 * Set once a prefetch has been handled for the current window; cleared by fillBuffer and by a
	 * direction change, so each window triggers at most one prefetch.
	 */
	private boolean readAheadDone = false;

	/**
	 * pendingChunk is what the next executeIORequest reads; readyChunk is set by the I/O side only
	 * when data arrived, and fillBuffer consumes it.
	 */
	private FileChunk pendingChunk = null;
	private FileChunk readyChunk = null;

	private IOScheduler ioScheduler = null;

	private boolean running = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream mediaStream, IRandomAccessReader reader, int bufferSize, int readAheadTrigger) {
		this.reader = reader;
		this.mediaStream = mediaStream;
		// Cached once; every clamp in read, write, fillBuffer and prefetchAhead uses this value,
		// not a fresh length().
		this.fileLength = reader.length();
		this.ioRequest = new IORequest(this);
		if (mediaStream != null)
			this.ioScheduler = mediaStream.getStreams().getVHost().getIOScheduler();
		else
			this.ioScheduler = new IOScheduler() {
				// no stream, so no vhost scheduler: reads run on the calling thread
				public void execute(IIORequest request) {
					((Runnable) request).run();
				}
			};

		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;

		this.seekChunk = new FileChunk(0, this.bufferSize);
		this.seekChunk.allocate();

		buffer = new byte[this.bufferSize];
	}

	/**
	 * Waits out any active request, then queues a read at offset 0 so the first window covers the
	 * start of the file.
	 */
	public void open() throws IOException {
		running = true;
		seekChunk(-1);
		seekChunk.setPos(0);
		pendingChunk = seekChunk;
		ioScheduler.execute(ioRequest);
	}

	/**
	 * If the request is not in state 2, running is cleared at once; otherwise close waits on the
	 * monitor first, then clears running under the lock so later executeIORequest calls return
	 * early.
	 */
	public void close() {
		boolean doWait = true;
		synchronized (ioRequest) {
			// only wait for a request that is in state 2
			if (ioRequest.getState() != 2) {
				running = false;
				doWait = false;
			}
		}

		if (doWait) {
			seekChunk(-1);
			synchronized (ioRequest) {
				running = false;
			}
		}
	}

	/**
	 * Runs on the scheduler thread, or inline when there is no media stream. It reads up to a full
	 * array at the chunk's position and records the actual count. readyChunk is published only
	 * when at least one byte came back, so a failed or end-of-file read leaves fillBuffer with
	 * nothing.
	 */
	public void executeIORequest() {
		if (!running)
			return;

		IRandomAccessReader myReader = reader;
		if (myReader == null)
			return;

		FileChunk chunk = pendingChunk;
		if (chunk != null) {
			int dataLength = 0;
			byte[] newBuffer = chunk.getBuffer();
			if (newBuffer != null) {
				int length = newBuffer.length;
				try {
					myReader.seek(chunk.getPos());
					dataLength = myReader.read(newBuffer, 0, length);
					chunk.setLength(dataLength);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.copyValueOf("", -45 - -23) + e.toString());
					e.printStackTrace();
				}
			}

			if (dataLength > 0)
				readyChunk = chunk;
		}
	}

	/**
	 * With pos >= 0 and the request in state 1 with a pending chunk, it just retargets that chunk
	 * and returns true, so the caller queues nothing. Otherwise, including pos -1, it waits once
	 * if the state is nonzero, counts the client as waiting for I/O meanwhile, and returns false.
	 */
	private final boolean seekChunk(long pos) {
		if (pos >= 0) {
			synchronized (ioRequest) {
				if (ioRequest.getState() == 1 && pendingChunk != null) {
					pendingChunk.setPos(pos);
					return true;
				}
			}
		}

		try {
			synchronized (ioRequest) {
				if (ioRequest.getState() != 0) {
					Client waitingClient = null;
					if (mediaStream != null)
						waitingClient = (Client) mediaStream.getClient();
					if (waitingClient != null) {
						waitingClient.touch();
						waitingClient.incWaitingForIOCount();
					}
					try {
						// Single wait with no recheck of the state; it returns after a notify on
						// ioRequest or an interrupt.
						ioRequest.wait();
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.copyValueOf("", 34 - -8) + e.toString());
					}
					if (waitingClient != null) {
						waitingClient.touch();
						waitingClient.decWaitingForIOCount();
					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.getChars(1242 / 195, "") + e.toString());
		}

		return false;
	}

	/**
	 * Makes at most two passes. The first takes readyChunk, usually a prefetch, if it covers pos;
	 * otherwise it queues a read for a new window. The second pass fails if the result still does
	 * not cover pos. length only appears in the log message.
	 */
	private final boolean fillBuffer(long pos, int length) {
		boolean waitingForBuffer = false;
		FileChunk chunk = null;
		while (true) {
			seekChunk(-1);

			if ((chunk = readyChunk) != null) {
				long chunkPos = chunk.getPos();
				long chunkLength = chunk.getLength();

				// readyChunk is consumed even when it misses pos, so a stale prefetch is discarded
				// rather than kept.
				if (pos < chunkPos || pos >= (chunkPos + chunkLength))
					chunk = null;

				readyChunk = null;
			}

			if (chunk != null)
				break;

			if (waitingForBuffer) {
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.copyValueOf("", 502 / 75) + reader.getMediaName() + FileChunk.getChars(116 + 13, "") + pos + "" + length);
				return false;
			}

			// With a 65536-byte window at 131072: pos 70000 gives 65536, one window back, while
			// pos 10000 is below that and jumps to 10000. Forward, pos 200000 gives 196608, but
			// pos 300000 is past the next window and jumps to 300000.
			long bufferPos = -1;
			if (pos < this.bufferPos) {
				bufferPos = this.bufferPos - bufferSize;
				if (pos < bufferPos)
					bufferPos = pos;
			} else {
				bufferPos = this.bufferPos + bufferSize;
				if (pos >= (bufferPos + bufferSize))
					bufferPos = pos;
			}

			if (bufferPos < 0)
				bufferPos = 0;
			// Keeps the window inside the file: for a 100000-byte file the start becomes 100000 -
			// 65536 = 34464.
			if ((bufferPos + bufferSize) > fileLength)
				bufferPos = fileLength - bufferSize;

			// The seekChunk(-1) at the top of the loop has already waited for any active request
			// before the chunk is retargeted here.
			seekChunk.setPos(bufferPos);
			pendingChunk = seekChunk;
			ioScheduler.execute(ioRequest);

			waitingForBuffer = true;
		}

		bufferLength = chunk.getLength();
		bufferPos = chunk.getPos();

		// The freshly read array becomes the window and the old window's array goes back into the
		// chunk for the next read.
		byte[] oldBuffer = buffer;
		buffer = chunk.getBuffer();
		chunk.setBuffer(oldBuffer);

		readAheadDone = false;

		return true;
	}

	@Override
	public long getFilePointer() {
		return filePointer;
	}

	/**
	 * Forward, once pos passes bufferPos + readAheadTrigger, this queues the window right after
	 * the current one. Backward, while pos is below that mark, it queues the one before. Example:
	 * window at 0, trigger 32768, pos 40000 forward gives 65536. A target equal to the current
	 * window queues nothing, but still marks the prefetch as done.
	 */
	private final void prefetchAhead(long pos) {
		long bufferPos = -1;
		if (direction == 1) {
			if (pos > this.bufferPos + readAheadTrigger) {
				bufferPos = this.bufferPos + bufferSize - BUFFERPADDING;
			}
		} else {
			if (pos < this.bufferPos + readAheadTrigger) {
				bufferPos = this.bufferPos - bufferSize + BUFFERPADDING;
			}
		}

		if (bufferPos != -1) {
			if (bufferPos < 0)
				bufferPos = 0;
			if ((bufferPos + bufferSize) > fileLength)
				bufferPos = fileLength - bufferSize;
			if (bufferPos < 0)
				bufferPos = 0;

			if (bufferPos != this.bufferPos) {
				// Tries first to retarget a request that is already queued; if that fails, it has
				// waited and queues its own read.
				boolean seeked = seekChunk(bufferPos);
				if (!seeked) {
					seekChunk.setPos(bufferPos);
					pendingChunk = seekChunk;
					ioScheduler.execute(ioRequest);
				}
			}
			readAheadDone = true;
		}
	}

	@Override
	public int getDirecton() {
		return direction;
	}

	@Override
	public void setDirecton(int direction) {
		// A switch clears readAheadDone, so a prefetch in the new direction is considered at once.
		boolean directionSwitched = (this.direction != direction);
		this.direction = direction;
		if (directionSwitched)
			readAheadDone = false;

		if (!readAheadDone)
			prefetchAhead(filePointer);
	}

	@Override
	public void seek(long newPos) {
		filePointer = newPos;
	}
	
	/**
	 * Copies file bytes from the window into fos instead of a byte array, following the same cases
	 * as read. Returns the sum of fos.write results, or -1 at end of file or when nothing could be
	 * loaded.
	 */
	public int write(IFasterByteArrayOutputStream fos, int offset, int lengthToWrite, int contextId, int dataType) {
		if (reader == null || fileLength <= 0 || filePointer >= fileLength)
			return -1;
		if (lengthToWrite == 0)
			return 0;

		if (filePointer + lengthToWrite > fileLength)
			lengthToWrite = (int) (fileLength - filePointer);

		// Before the first window exists, waits for the request queued by open so its result is in
		// readyChunk.
		if (bufferPos < 0)
			seekChunk(-1);

		int writeLength = 0;
		while (true) {
			// Three cases: the whole request lies in the window; only its head does, so copy up to
			// the window end and loop; or the pointer is outside, so load a window there.
			if (bufferPos >= 0 && filePointer >= bufferPos && filePointer + lengthToWrite <= bufferPos + bufferLength) {
				writeLength += fos.write(buffer, (int) (filePointer - bufferPos), lengthToWrite, offset, contextId, dataType);
				filePointer += lengthToWrite;
				offset += lengthToWrite;
				break;
			} else if (filePointer >= bufferPos && filePointer + 1 <= bufferPos + bufferLength) {
				int lengthFromBuffer = bufferLength - (int) (filePointer - bufferPos);

				writeLength += fos.write(buffer, (int) (filePointer - bufferPos), lengthFromBuffer, offset, contextId, dataType);
				filePointer += lengthFromBuffer;
				lengthToWrite -= lengthFromBuffer;
				offset += lengthFromBuffer;
			} else {
				boolean bufferFilled = fillBuffer(filePointer, lengthToWrite);
				if (!bufferFilled) {
					if (writeLength == 0)
						writeLength = -1;
					break;
				}
			}
		}

		if (!readAheadDone)
			prefetchAhead(filePointer);

		return writeLength;
	}


	/**
	 * Example: window 0..65535 with the pointer at 65000, reading 1000. The second branch copies
	 * 536 and moves to 65536, then fillBuffer installs the next window and the first branch copies
	 * the remaining 464.
	 */
	@Override
	public int read(byte[] b, int offset, int lengthToRead) {
		if (reader == null || fileLength <= 0 || filePointer >= fileLength)
			return -1;
		if (lengthToRead == 0)
			return 0;

		if (filePointer + lengthToRead > fileLength)
			lengthToRead = (int) (fileLength - filePointer);
		int lengthRead = lengthToRead;
		int readLength = 0;

		if (bufferPos < 0)
			seekChunk(-1);

		while (true) {
			if (bufferPos >= 0 && filePointer >= bufferPos && filePointer + lengthToRead <= bufferPos + bufferLength) {
				System.arraycopy(buffer, (int) (filePointer - bufferPos), b, offset, lengthToRead);
				filePointer += lengthToRead;
				offset += lengthToRead;
				readLength += lengthToRead;
				break;
			} else if (filePointer >= bufferPos && filePointer + 1 <= bufferPos + bufferLength) {
				int lengthFromBuffer = bufferLength - (int) (filePointer - bufferPos);

				System.arraycopy(buffer, (int) (filePointer - bufferPos), b, offset, lengthFromBuffer);
				filePointer += lengthFromBuffer;
				lengthToRead -= lengthFromBuffer;
				offset += lengthFromBuffer;
				readLength += lengthFromBuffer;
			} else {
				boolean bufferFilled = fillBuffer(filePointer, lengthToRead);
				if (!bufferFilled) {
					// A partial copy returns its byte count; -1 only when nothing was copied.
					if (readLength == 0)
						readLength = -1;
					break;
				}
			}
		}

		if (!readAheadDone)
			prefetchAhead(filePointer);

		return readLength;
	}

	@Override
	public boolean exists() {
		return reader.exists();
	}

	@Override
	public String getBasePath() {
		return reader.getBasePath();
	}

	@Override
	public String getMediaExtension() {
		return reader.getMediaExtension();
	}

	@Override
	public String getMediaName() {
		return reader.getMediaName();
	}

	@Override
	public String getPath() {
		return reader.getPath();
	}

	@Override
	public boolean isOpen() {
		return reader.isOpen();
	}

	@Override
	public long length() {
		// Asks the wrapped reader again rather than returning the cached fileLength.
		return reader.length();
	}

	@Override
	public long lastModified() {
		return reader.lastModified();
	}


	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String path, String fileParams) {
		// leave as no-op
	}
}
