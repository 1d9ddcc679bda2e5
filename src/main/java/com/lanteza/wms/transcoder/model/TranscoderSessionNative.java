/*
 * Loads a native transcoding library and declares the Java side of its interface. The static
 * initializer runs once: it reads a list file under the directory from
 * Bootstrap.getNativeLibPath(), passes each listed path to System.load, and then calls
 * nativeInitialize on a temporary instance. Every other member is a native method that returns a
 * long. These methods pass opaque long handles named instance, decoder and encoder between calls.
 * Values that do not fit in one long come back through TranscoderLongByReference holders or
 * caller-supplied lists. The constants give the codes those calls take and return.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{

	/**
	 * AAC uses 1024, half the 2048 shared by the MP3, G711 and SPEEX sample buffer sizes.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	
	public static final long CODEC_IMPL_DEFAULT = 0x000000000;

	/**
	 * Each DECODERESULT value is a distinct power of two, so several can be combined into one
	 * bitmask, e.g. FRAMEDONE|FRAMEVALID = 0x1|0x4 = 0x5, and tested with a bitwise AND.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x000000001;
	public static final long DECODERESULT_FRAMEREADY = 0x000000002;
	public static final long DECODERESULT_FRAMEVALID = 0x000000004;
	public static final long DECODERESULT_FRAMESKIP = 0x000000008;
	public static final long DECODERESULT_FRAMEERROR = 0x000000010;
	public static final long DECODERESULT_SEQHEADER = 0x000000020;
	public static final long DECODERESULT_ERROR = 0x000000040;
	

	/**
	 * The codes run consecutively from 0 to 26. LAST_H264_TYPE (27) is one past the last of them,
	 * so it can serve as an exclusive upper bound.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	public static final long H264_LAST_H264_TYPE = 27;
	/**
	 * At 0x40 (64), this value lies outside the consecutive 0–27 run above it.
	 */
	public static final long H264_HD_DVD_BD_MV = 0x40;

	/**
	 * The flag is cleared before any loading starts, so a failed load is never retried within this
	 * class's initialization.
	 */
	private static boolean needsNativeLoad = true;
	/**
	 * This lock guards needsNativeLoad. The JVM already serializes static initialization of a
	 * class, so this lock adds a second guard around the same one-time step.
	 */
	private static Object nativeLoadLock = new Object();

	static
	{
		synchronized(nativeLoadLock)
		{
			if (needsNativeLoad)
			{
				needsNativeLoad = false;
				
				String nativeLibPath = Bootstrap.getNativeLibPath();

				BufferedReader br = null;
				
				try
				{
					// The list file's name is appended by plain string concatenation, so
					// nativeLibPath must already end with a path separator.
					File llFile = new File(nativeLibPath+Base64.copyValueOf("",10 - -19));
					// When the list file is missing, only a warning is logged. Execution still
					// reaches nativeInitialize below.
					if (!llFile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.copyValueOf("",61*5)+nativeLibPath);
					}
					else
					{
						// The log message is built from two fragments with nativeLibPath between
						// them.
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(FileChunk.getChars(750/181,"")+nativeLibPath+FileChunk.getChars(-31-60,""));
						
						// The file is read one line at a time. Each trimmed line names one library
						// to load.
						br = new BufferedReader(new FileReader(llFile));
						String line;
						while ((line = br.readLine()) != null)
						{
							line = line.trim();
							if (line.startsWith("") || line.length() == 0)
								continue;
							// libPath starts as the line as written and is prefixed with
							// nativeLibPath only when the following test fails.
							String libPath = line;
							if (!line.startsWith(""))
								libPath = nativeLibPath + "" + line;
	
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(FileChunk.getChars(55*19,"")+libPath);
							// Each load has its own try, so one library that fails to link is
							// logged and skipped while the remaining lines still load.
							try
							{
								System.load(libPath);
							}
							catch(Exception | UnsatisfiedLinkError e)
							{
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.copyValueOf("",11*51)+nativeLibPath+""+line);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.copyValueOf("",23*9)+nativeLibPath);
				}
				// Closing sits after both the normal path and the catch, so the reader is released
				// whether or not reading failed. An Error thrown while reading would skip it.
				try
				{
					if (br != null)
					{
						br.close();
						br = null;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.getChars(395/121,"")+e.toString());
				}
				
				// nativeInitialize is an instance method, so a throwaway object is created just to
				// make the call. If no linked library supplies the method, it throws
				// UnsatisfiedLinkError, which escapes the initializer as
				// ExceptionInInitializerError.
				TranscoderSessionNative obj = new TranscoderSessionNative();
				obj.nativeInitialize();
			}
		}
	}

	public native long nativeInitialize();
	
	public native long createInstance();

	public native long destroyInstance(long instance);
	
	/**
	 * The challenge size is returned through the challengeSize holder rather than the long result.
	 */
	public native long getLicenseChallenge(long instance, TranscoderLongByReference challengeSize);
	
	public native long setLicenseResponse(long instance, long size);
	
	/**
	 * The input frames arrive as an array, and the encodedPackets list is passed for the native
	 * side to add output to.
	 */
	public native long vodTranscodeFrames(long instance, TranscoderNativeVODTranscoderSettings settings, TranscoderPacket[] packets, List<TranscoderPacket> encodedPackets);

	public native long audioDecoderCreate(long instance, long codecType, long timeScale, long channels);

	/**
	 * This overload identifies the decoder by input and output codec types instead of timescale
	 * and channel count.
	 */
	public native long audioDecoderCreate(long instance, long codecTypeIN, long codecTypeOUT);

	public native long audioDecoderSetParameterValues(long decoder, TranscoderNativeParameterValue[] configParams);

	public native long audioDecoderGetParameterValues(long decoder, TranscoderNativeParameterValue[] configParams);

	public native long audioDecoderInitialize(long decoder);
		
	public native long audioDecoderDecodeCodecConfig(long decoder, byte[] codecConfig, long size, long timeScale);

	public native long audioDecoderIsFirstFrameDecoded(long decoder);

	public native long audioDecoderDecodeFirstFrame(long decoder, byte[] encodedFrame, long size, long timeScale);

	/**
	 * Unlike the other decode calls, this one also takes duration and a result value as plain
	 * longs.
	 */
	public native long audioDecoderDecodeFrame(long decoder, byte[] encodedFrame, long size, long duration, long result, long timeScale);

	public native long audioDecoderResetDecodedFrameState(long decoder);

	public native long audioDecoderGetSampleRate(long decoder, TranscoderLongByReference sampleRate);

	public native long audioDecoderGetChannels(long decoder, TranscoderLongByReference channels);

	public native long audioDecoderBuffersCreate(long decoder, long count);

	public native long audioDecoderBuffersAllocate(long decoder, long numberOfSamples, long maxBuffers, long channels);

	/**
	 * The new encoder's ID comes back through encoderID. Later audioEncoder calls take it
	 * alongside the encoder handle.
	 */
	public native long audioEncoderAdd(long instance, long codecType, long timeScale, TranscoderLongByReference encoderID);
	
	public native long audioEncoderSetSampleRate(long encoder, long encoderID, long sampleRate);

	public native long audioEncoderSetChannels(long encoder, long encoderID, long channels);

	public native long audioEncoderSetQuality(long encoder, long encoderID, double quality);

	public native long audioEncoderSetBitrate(long encoder, long encoderID, long bps);

	public native long audioEncoderSetParameterValues(long encoder, long encoderID, TranscoderNativeParameterValue[] configParams);

	public native long audioEncoderGetParameterValues(long encoder, long encoderID, TranscoderNativeParameterValue[] configParams);

	public native long audioEncoderInitialize(long encoder, long encoderID);

	public native long audioEncoderGetHeaders(long encoder, long encoderID, List<TranscoderPacket> packets);

	public native long audioEncoderAddSampleBuffer(long encoder, long encoderID, long samplebuffer, List<TranscoderPacket> packets);

	public native long videoDecoderCreate(long instance, long width, long height, long codecType);
	
	public native long videoDecoderCreate(long instance, long codecTypeIN, long codecTypeOUT);

	public native long videoDecoderSetGPUID(long decoder, long gpuID);

	public native long videoDecoderGetParameterValues(long decoder, TranscoderNativeParameterValue[] configParams);

	public native long videoDecoderSetParameterValues(long decoder, TranscoderNativeParameterValue[] configParams);

	public native long videoDecoderInitialize(long decoder);
		
	public native long videoDecoderDecodeCodecConfig(long decoder, byte[] codecConfig, long size, long timeScale);

	public native long videoDecoderAddFrame(long decoder, byte[] encodedFrame, long size, long frameInfo, long timestamp, long timeScale);

	/**
	 * The caller asks for up to count frames, and the number actually decoded is written to
	 * actualCount.
	 */
	public native long videoDecoderDecode(long decoder, long count, TranscoderLongByReference actualCount);

	public native long videoDecoderTransferFrame(long decoder, long width, long height);

	public native long videoDecoderBuffersCreate(long decoder, long bufferCount);

	public native long videoDecoderBufferGetVideoFrame(long decoder, long index, TranscoderNativeVideoFrame videoframe);

	public native long videoDecoderBufferSetOverlayVideoFrame(long decoder, long index, TranscoderNativeVideoFrame videoframe);

	/**
	 * As with audioEncoderAdd, the encoder ID is written into the encoderID holder.
	 */
	public native long videoEncoderAdd(long instance, long videoCodecType, long deinterlace, TranscoderLongByReference encoderID);
	
	public native long videoEncoderSetDefaults(long encoder, long encoderID, long imageWidth, long imageHeight);

	public native long videoEncoderSetBitrate(long encoder, long encoderID, long bitrate);

	public native long videoEncoderSetFrameSize(long encoder, long encoderID, long width, long height);

	public native long videoEncoderSetKeyFrameFollow(long encoder, long encoderID, long follow);

	public native long videoEncoderSetFrameRate(long encoder, long encoderID, double fps);

	public native long videoEncoderSetGPUID(long encoder, long encoderID, long gpuID);

	public native long videoEncoderGetParameterValues(long encoder, long encoderID, TranscoderNativeParameterValue[] configParams);

	public native long videoEncoderSetParameterValues(long encoder, long encoderID, TranscoderNativeParameterValue[] configParams);

	public native long videoEncoderInitialize(long encoder, long encoderID);

	public native long videoEncoderBufferSetsCreate(long encoder, long numberOfSets);

	/**
	 * The source, destination, crop and padding setters below all pass their values as a long
	 * array scoped to one buffer set.
	 */
	public native long videoEncoderBufferSetSourceRect(long encoder, long setID, long[] values);

	public native long videoEncoderBufferSetDestinationRect(long encoder, long setID, long[] values);

	public native long videoEncoderBufferSetCrop(long encoder, long setID, long[] values);
	
	public native long videoEncoderBufferSetPadding(long encoder, long setID, long[] values);

	/**
	 * This overload describes the buffer by screen size and pixel format. The next one takes a
	 * frame handle and size. Both return the new ID in bufferID.
	 */
	public native long videoEncoderBufferAdd(long encoder, long setID, long inputScreenWidth, long inputScreenHeight, long inputPixelFormat, TranscoderLongByReference bufferID);

	public native long videoEncoderBufferAdd(long encoder, long setID, long videoFrame, long size, TranscoderLongByReference bufferID);

	public native long videoEncoderBufferGetVideoFrame(long encoder, long setID, long bufferID, TranscoderNativeVideoFrame videoFrame);

	public native long videoEncoderBufferSetOverlayVideoFrame(long encoder, long setID, long bufferID, TranscoderNativeVideoFrame videoFrame);

	/**
	 * A frame is named by encoder, encoderID, setID and bufferID together, plus imageFlags.
	 */
	public native long videoEncoderAddFrame(long encoder, long encoderID, long setID, long bufferID, long imageFlags);

	public native long videoEncoderGetEncodedFrames(long encoder, long setID, List<TranscoderPacket> packets);

	/**
	 * Log output from the native instance is collected into the caller's list of
	 * TranscoderLogStatement.
	 */
	public native long getLogStatements(long instance, List<TranscoderLogStatement> list);
}
