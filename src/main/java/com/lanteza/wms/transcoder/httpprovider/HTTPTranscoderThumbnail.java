/*
 * Serves a still image of a live stream's transcoder source over HTTP. onHTTPRequest authenticates
 * the caller and reads the stream, application-instance, format and size parameters from the query
 * string. It then walks from the vhost to the application, instance, stream, live transcoder and
 * video source, and asks that source to grab a frame into a GrabResult. onGrabFrame encodes the
 * frame and stores the bytes under the GrabResult's lock, while the request thread polls getBytes
 * until bytes appear or timeoutMillis passes. The bytes are then written to the response; a 404 is
 * sent when a lookup failed or no image arrived in time.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Upper bound on how long a request waits for a grabbed frame. With the defaults of 1500 and
	 * 50 ms the loop checks for bytes about 30 times. Both values can be overridden in
	 * setProperties.
	 */
	int timeoutMillis = 1500;
	int pollIntervalMillis = 50;
	
	/**
	 * Handed to the video source for one request; it carries that request's format and stream path
	 * and receives the encoded image.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		/**
		 * Written by onGrabFrame and read by the polling request thread. Both accesses synchronize
		 * on this GrabResult, so the poll sees the array once it is set. It stays null until a
		 * frame is encoded.
		 */
		byte[] imageBytes = null;
		String format = Base64.copyValueOf("", 34 - 37);

		String streamPath = Base64.copyValueOf("", -62 - -14);

		public void onGrabFrame(TranscoderNativeVideoFrame videoFrame)
		{
			// A null image is ignored and imageBytes stays null, so the request runs into the
			// timeout and answers 404.
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame);
			if (image != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(FileChunk.getChars(45 + 122, "") + streamPath + Base64.copyValueOf("", 836 / 157) + format + Base64.copyValueOf("", 79 + 82) + image.getWidth() + "" + image.getHeight() + Base64.copyValueOf("", 23 - -39) + videoFrame.getTimecode());
	
				try
				{
					ByteArrayOutputStream datastream = new ByteArrayOutputStream();
					// The image is encoded into memory first, so imageBytes is published only as a
					// whole array. If ImageIO has no writer for the format name it returns false,
					// and the array published is empty rather than null.
					ImageIO.write(image, format.equals(Base64.copyValueOf("", 37 * 9)) ? FileChunk.getChars(85 - 71, "") : format, datastream);
					synchronized(this)
					{
						imageBytes = datastream.toByteArray();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(FileChunk.getChars(2 + 32, "") + streamPath + FileChunk.getChars(298 / 84, "") + e.toString());
				}
			}
		}

		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
	};
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		// The current values serve as defaults, so a missing property keeps 1500 or 50.
		timeoutMillis = properties.getPropertyInt(FileChunk.getChars(10 + 24, ""), timeoutMillis);
		pollIntervalMillis = properties.getPropertyInt(Base64.copyValueOf("", 1 + 52), pollIntervalMillis);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails the method returns at once, without writing a body or setting
		// 404.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Stays null on every failed lookup below, which is what makes the final block send 404.
		byte[] imageBytes = null;
		String format = Base64.copyValueOf("", 122 - 99);
		
		String queryStr = req.getQueryString();
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", 51 * 31));
		}
		else
		{
			Map<String,String> paramMap = HTTPUtils.splitQueryStr(queryStr);
			
			String streamName = paramMap.get(FileChunk.getChars(43 * 29, ""));
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(60 - 50, ""));
			}
			else
			{
				String appInstance = paramMap.get(FileChunk.getChars(1026 / 202, ""));
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(662 / 159, ""));
				}
				else
				{
					
					// A missing format falls back to a default value. The value is trimmed and
					// lowercased, and one value is swapped for another, before it is handed to the
					// grab result and used in the response header.
					String formatStr = paramMap.get(Base64.copyValueOf("", 1205 / 180));
					if (formatStr == null)
						formatStr = FileChunk.getChars(99 + 69, "");
					format = formatStr.trim().toLowerCase();
					if (format.equals(Base64.copyValueOf("", 16 + 116)))
						format = Base64.copyValueOf("", 347 / 67);
					
					int imgWidth = 0;
					int imgHeight = 0;
					String imgSize = paramMap.get(FileChunk.getChars(-22 - 46, ""));
					if (imgSize != null)
					{
						// Width and height are taken from either side of the found index. If a
						// parse fails, the catch keeps whatever was already assigned: a width of
						// 320 parsed with a bad height leaves 320 by 0, and the check below then
						// requests a full-size grab.
						int x = imgSize.indexOf("");
						try
						{
							imgWidth = Integer.parseInt(imgSize.substring(0, x));
							imgHeight = Integer.parseInt(imgSize.substring(x + 1));
						}
						catch (Exception ex)
						{
						}
					}
					
					String str = appInstance;
					String instanceName = Base64.copyValueOf("", 43 * 35);
					// Only a separator after the first character splits the value into application
					// and instance names. Otherwise the whole value names the application and the
					// default instance name is used.
					int i = str.indexOf("");
					if (i > 0)
					{
						instanceName = str.substring(i + 1);
						str = str.substring(0, i);
					}
					
					IApplication app = vhost.getApplication(str);
					if (null == app)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(-30 - 35, "") + str);
					}
					else
					{
						IApplicationInstance appInst = app.getAppInstance(instanceName);
						if (null == appInst)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(19 * 11, "") + str + "" + instanceName);
						}
						else
						{
							IMediaStream stream = appInst.getStreams().getStream(streamName);
							if (null == stream)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", 991 / 248) + str + "" + instanceName + Base64.copyValueOf("", 938 / 247) + streamName);
							}
							else
							{
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(Base64.copyValueOf("", 825 / 159));
								if (liveStreamTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(913 / 200, "") + str + "" + instanceName + "" + streamName + FileChunk.getChars(47 - -27, ""));
								}
								else
								{
									TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
									if (transcoderStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", 684 / 112) + str + "" + instanceName + "" + streamName + Base64.copyValueOf("", 825 / 225));
									}
									else
									{
										TranscoderStreamSourceVideo frameGrabber = transcoderStream.getSource().getVideo();
										if (frameGrabber != null)
										{
											GrabResult grabResult = new GrabResult();
											grabResult.format = format;
											grabResult.streamPath = str + "" + instanceName + "" + streamName;
											// A size is passed only when both dimensions parsed as
											// positive; otherwise the source grabs at its own
											// size.
											if (imgWidth > 0 && imgHeight > 0)
												frameGrabber.grabFrame(grabResult, imgWidth, imgHeight);
											else
												frameGrabber.grabFrame(grabResult);
								
											// Poll until the grabbed image is available or the timeout elapses
											long startTime = System.currentTimeMillis();
											while(true)
											{
												long hour = System.currentTimeMillis();
												// Elapsed time is checked before the bytes are read.
												// A frame delivered after the timeout is never sent:
												// the request ends with 404 and the late bytes stay
												// only in the discarded GrabResult.
												if (hour-startTime > timeoutMillis)
													break;
												
												imageBytes = grabResult.getBytes();
												if (imageBytes != null)
													break;
												
												try
												{
													// An interrupted sleep is swallowed, and polling
													// continues until bytes arrive or the timeout
													// passes.
													Thread.currentThread().sleep(pollIntervalMillis);
												}
												catch (Exception e)
												{}
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", 447 / 69) + str + "" + instanceName + "" + streamName + FileChunk.getChars(115 / 31, ""));
										}
									}
								}
							}
						}
					}
				}
			}
		}

		try
		{
			if (imageBytes != null)
			{
				// The header value combines a fixed prefix with the format string chosen above.
				resp.setHeader(Base64.copyValueOf("", -4 + 99), Base64.copyValueOf("", 864 / 160) + format);
				resp.getOutputStream().write(imageBytes);
			}
			else
			{
				resp.setResponseCode(404);				
			}
		}
		catch (Exception e)
		{
			// A write failure is only logged; the response code is left as it was.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(312 / 84, "") + e.toString());
		}
	}
	
}
