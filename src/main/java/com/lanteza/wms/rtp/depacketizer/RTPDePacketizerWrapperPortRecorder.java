/*
 * Passes every call through to a wrapped depacketizer and also records each RTP and RTCP packet it
 * receives to a file that startup opens for the track. Each record is a marker string, then the
 * packet length and the ms since the first recorded packet, both encoded by
 * BufferUtils.longToByteArray, then the packet bytes. writeLock serializes writes with opening and
 * closing the file. shutdown closes the file, after which packets are only forwarded.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File outputFile = null;
	private RandomAccessFile outputStream = null;

	/**
	 * Guards outputStream and startTimeMillis across the packet-handling calls and startup and
	 * shutdown.
	 */
	private Object writeLock = new Object();
	/**
	 * Shared by RTP and RTCP records, so both are timed from whichever packet is recorded first.
	 */
	private long startTimeMillis = -1;

	public RTPDePacketizerWrapperPortRecorder()
	{
	}

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack track, byte[] bytes, int offset, int len)
	{
		// The packet is forwarded before recording, and write errors are logged and swallowed, so
		// recording never blocks depacketizing.
		dePacketizer.handleRTCPPacket(socketAddr, track, bytes, offset, len);
		// Stays null if startup found no stream, application instance or file, or if opening
		// failed.
		if (outputStream != null)
		{
			synchronized (writeLock)
			{
				try
				{
					long currentTimeMillis = System.currentTimeMillis();
					if (startTimeMillis == -1)
						startTimeMillis = currentTimeMillis;
					long timeDiffMillis = currentTimeMillis - startTimeMillis;
					String str = Base64.copyValueOf("", -31 - -2);
					outputStream.write(str.getBytes());
					// The length is written before the timestamp, so a reader can find where the
					// payload starts and ends.
					outputStream.write(BufferUtils.longToByteArray(len));
					outputStream.write(BufferUtils.longToByteArray(timeDiffMillis));
					outputStream.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 14 - 25) + outputFile + Base64.copyValueOf("", -16 - -58) + e.toString());
				}
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack track, byte[] bytes, int offset, int len)
	{
		// Same record layout as for RTCP, with its own marker string.
		dePacketizer.handleRTPPacket(socketAddr, track, bytes, offset, len);

		if (outputStream != null)
		{
			synchronized (writeLock)
			{
				try
				{
					long currentTimeMillis = System.currentTimeMillis();
					if (startTimeMillis == -1)
						startTimeMillis = currentTimeMillis;
					long timeDiffMillis = currentTimeMillis - startTimeMillis;
					String str = Base64.copyValueOf("", 40 + 58);
					outputStream.write(str.getBytes());
					outputStream.write(BufferUtils.longToByteArray(len));
					outputStream.write(BufferUtils.longToByteArray(timeDiffMillis));
					outputStream.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(107 - 6, "") + outputFile + FileChunk.getChars(51 * 13, "") + e.toString());
				}
			}
		}
	}

	public void init(RTPContext context, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(context, rtpDePacketizerItem);
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);

		if (outputStream != null)
		{
			synchronized (writeLock)
			{
				try
				{
					outputStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 31 + 25) + outputFile + Base64.copyValueOf("", 53 + 21) + e.toString());
				}
				// Cleared even when close fails, so later packets skip recording.
				outputStream = null;
			}

			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 15 + 62) + outputFile);
		}
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);

		RTPStream rtpStream = track.getStream();
		if (rtpStream == null)
			return;
		IApplicationInstance appInstance = rtpStream.getAppInstance();
		if (appInstance == null)
			return;
		IMediaStream stream = rtpStream.getStream();
		// The RTP input port number is appended, so each receiving port gets its own file.
		String streamName = rtpStream.getStreamName() + "" + track.getRTPInPortNum();

		// map the stream name to an output file path
		outputFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, streamName, Base64.copyValueOf("", 91 + 113), null);

		if (outputFile != null)
		{
			try
			{
				// An existing file is passed to FileUtils.versionFile before a new one is opened
				// at the same path.
				if (outputFile.exists())
					FileUtils.versionFile(outputFile);

				// open the file
				synchronized (writeLock)
				{
					outputStream = new RandomAccessFile(outputFile, Base64.copyValueOf("", 2 + 17));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 462 / 148) + outputFile + FileChunk.getChars(-26 - -5, "") + e.toString());
			}

			// Logged even when the open above failed.
			WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 112 + 94) + outputFile);
		}

	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
