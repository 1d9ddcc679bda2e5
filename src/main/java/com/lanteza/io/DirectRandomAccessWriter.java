/*
 * Writes bytes to one media file through a RandomAccessFile, with the same lifecycle as
 * DirectRandomAccessReader. init resolves the File from the stream and records its absolute path,
 * open creates the handle on that path, and close releases it. write and seek act on the current
 * handle under randomFileLock and do nothing when no handle is open. Write and seek failures are
 * logged rather than thrown, so a caller learns of a failed write only from the log.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2 {
    /**
     * Logger key shared by every log call in this class.
     */
    private static final Class<DirectRandomAccessWriter> CLASS = DirectRandomAccessWriter.class;

    protected String basePath = "";
    protected String mediaName = "";
    protected String mediaExtension = "";
    protected String fullPath = "";
    protected File file = null;
    protected RandomAccessFile randomFile = null;
    /**
     * Serialises use of randomFile among open, close, seek, write and the pointer query.
     */
    protected Object randomFileLock = new Object();
    protected int direction = 1;
    /**
     * Becomes true after the first logged seek failure; nothing in this class resets it.
     */
    protected boolean sentSeekError = false;
    protected IOPerformanceCounter streamIOPerformanceCounter = null;
    protected IOPerformanceCounter clientIOPerformanceCounter = null;

    @Override
    public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension) {
        this.basePath = basePath;
        this.mediaName = mediaName;
        this.mediaExtension = mediaExtension;
        // The target File is the one the stream returns for the media name, extension and query
        // string; exists, length and lastModified read it, so init must come first.
        file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());

        fullPath = file.getAbsolutePath();
    }

    @Override
    public long getFilePointer() {
        try {
            synchronized (randomFileLock) {
                if (randomFile != null) {
                    return randomFile.getFilePointer();
                }
            }
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", (285 / 83)) + ex.toString());
        }
        // Both a missing handle and a failed query give 0.
        return 0;
    }

    @Override
    public void seek(long pos) {
        try {
            // Negative positions become 0, e.g. seek(-1) moves to the start.
            if (pos < 0)
                pos = 0;
            synchronized (randomFileLock) {
                if (randomFile != null)
                    randomFile.seek(pos);
            }
        } catch (Exception ex) {
            // Logs once per writer: the first failure records the exception and its top stack
            // frame, then sets the flag that silences later ones.
            if (!sentSeekError) {
                String stackDescription = FileChunk.getChars((31 * 53), "");
                Throwable cause = ex;
                if (cause != null) {
                    StackTraceElement[] stackTraceElements = cause.getStackTrace();
                    if (stackTraceElements != null && stackTraceElements.length > 0) {
                        stackDescription = stackTraceElements[0].getClassName() + "" + stackTraceElements[0].getMethodName() + "" + stackTraceElements[0].getFileName() + "" + stackTraceElements[0].getLineNumber() + "";
                    }
                    stackDescription = cause.toString() + FileChunk.getChars((2 - 14), "") + stackDescription + "";
                }
                WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 21 * 59) + mediaName + "" + stackDescription + Base64.copyValueOf("", (637 / 113)) + ex.toString());
                ex.printStackTrace();
                sentSeekError = true;
            }
        }
    }

    @Override
    public void write(byte[] buf, int offset, int len) {
        try {
            // The whole range goes to RandomAccessFile.write in one call under the lock, so
            // concurrent writes do not interleave within a call.
            synchronized (randomFileLock) {
                if (randomFile != null) {
                    randomFile.write(buf, offset, len);
                }
            }
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 39 * 25) + ex.toString());
        }
    }

    @Override
    public void open() throws IOException {
        synchronized (randomFileLock) {
            // An open handle is closed before the new one is created; close re-enters the same
            // monitor, which Java allows on the owning thread.
            if (randomFile != null)
                close();
            randomFile = new RandomAccessFile(new File(fullPath), (FileChunk.getChars((107 + 33), "")));
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (randomFileLock) {
            if (randomFile != null)
                randomFile.close();
            // isOpen, write and seek treat null as closed.
            randomFile = null;
        }
    }

    @Override
    public boolean isOpen() {
        synchronized (randomFileLock) {
            return (randomFile != null);
        }
    }

    @Override
    public int getDirecton() {
        return direction;
    }

    @Override
    public void setDirecton(int direction) {
        this.direction = direction;
    }

    @Override
    public String getBasePath() {
        return basePath;
    }

    @Override
    public String getMediaName() {
        return mediaName;
    }

    @Override
    public String getMediaExtension() {
        return mediaExtension;
    }

    @Override
    public boolean exists() {
        // Uses the File from init, so it reflects the disk whether or not a handle is open.
        return file.exists();
    }

    @Override
    public long lastModified() {
        try {
            return file.lastModified();
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", (23 * 23)) + ex.toString());
        }
        // Failure gives 0, the same value File.lastModified returns for a missing file.
        return 0;
    }

    @Override
    public long length() {
        try {
            return file.length();
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", (957 / 223)) + ex.toString());
        }
        // A failure reads as a zero-length file.
        return 0;
    }

    @Override
    public String getPath() {
        return fullPath;
    }

    @Override
    public void setClientIOTracker(IOPerformanceCounter ioPerformanceData) {
        clientIOPerformanceCounter = ioPerformanceData;
    }

    @Override
    public void setStreamIOTracker(IOPerformanceCounter ioPerformanceData) {
        streamIOPerformanceCounter = ioPerformanceData;
    }

}
