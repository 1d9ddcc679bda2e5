/*
 * Moves decoded video frames from the decoder's native frame buffer into the encoder buffers,
 * refreshing overlays, destination rectangles and padding, and serving pending frame grabs along
 * the way. Frames arrive through addDecodedFrame into sessionVideo. run pops one only when
 * getEncoderNextFrame gives a non-negative index, performs the native transfer outside the lock,
 * and then, under the session-video lock, advances the decoder, counts the frame and hands it to
 * each non-pass-through encoder worker. markEncoderFrameDone reports encoder progress back to
 * sessionVideo and reschedules the scaler. init must run first to bind the lock, the decoder
 * worker and the encoder workers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;

	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	
	public TranscoderWorkerVideoScaler()
	{
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		super.init(liveStreamTranscoder);
		
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		
		this.sourceVideo = sourceVideo;
		videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}

	/**
	 * Records in sessionVideo that an encoder finished a frame, then calls runIfNeeded so a scaler
	 * that stopped for lack of an encoder index can resume.
	 */
	public void markEncoderFrameDone(long nextFrame)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(nextFrame);
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;

			// Whether work is waiting is decided entirely by sessionVideo.
			return sessionVideo.isScalerWorkWaiting();
		}
	}
	
	public void run()
	{
		int cnt = 0;
		
		while(true)
		{
			try
			{
				TranscoderDecodedFrame decodedFrame = null;
				long encoderNextFrame = -1;
				
				synchronized(lock)
				{
					// As in the data encoder, for example maxCycleCount 10 allows up to 11 frames
					// per run before it stops and reschedules itself.
					if (!active || cnt > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					
					encoderNextFrame = sessionVideo.getEncoderNextFrame();
					// A negative index means no encoder slot is available; the loop stops before
					// popping, so the decoded frame stays queued for a later run.
					if (encoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					
					decodedFrame = sessionVideo.popScalerDecodedFrame();
					if (decodedFrame == null)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
					
					cnt++;
				}
								
				// Listeners see the same frameCount before and after scaling, and it is
				// incremented only afterwards.
				sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);
				
				if (sourceVideo.isOverlayAvailable())
				{
					// Source overlays are cleared as they are read. A null entry removes the
					// overlay at that id, a disabled one is skipped without a native call, and an
					// enabled one is loaded and set only if its frame is valid.
					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = sourceVideo.getAndClearPendingOverlays();
					Iterator<Integer> it = pendingOverlays.keySet().iterator();
					while(it.hasNext())
					{
						int id = it.next();
						TranscoderVideoOverlayFrame overlayFrame = pendingOverlays.get(id);
						if (overlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, id, null);
							continue;
						}
						
						if (!overlayFrame.isEnabled())
						{
							continue;
						}
						
						overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
						TranscoderNativeVideoFrame overlayVideoFrame = overlayFrame.getVideoFrame();
						if (!overlayVideoFrame.isValid())
						{
							continue;
						}
						
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, id, overlayVideoFrame);
					}
				}

				List<TranscoderStreamDestination> destinations = liveStreamTranscoder.getTranscodingStream().getDestinations();
				for(TranscoderStreamDestination destination : destinations)
				{
					TranscoderStreamDestinationVideo video = destination.getVideo();
					long frameSizeIndex = video.getFrameSizeIndex();
					// Destinations with a negative frame size index get no rectangle, padding or
					// overlay updates.
					if (frameSizeIndex < 0)
						continue;
					
					// Sent only when changed: the four ints are widened to a long[4], and a null
					// rectangle is passed on as null.
					if (video.checkAndClearDidDstRectChange())
					{
						int[] dstRect = video.getDstRect();
						long[] dstRectLong = null;
						if (dstRect != null)
						{
							dstRectLong = new long[4];
							for(int i=0; i<4; i++)
								dstRectLong[i] = dstRect[i];
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, frameSizeIndex, dstRectLong);
					}
					
					// Padding follows the same change-flag rule and int-to-long widening as the
					// destination rectangle.
					if (video.checkAndClearDidPaddingChange())
					{
						int[] padding = video.getPadding();
						long paddingLong[] = null;
						if (padding != null)
						{
							paddingLong = new long[4];
							for(int i=0; i<4; i++)
								paddingLong[i] = padding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, frameSizeIndex, paddingLong);
					}

					if (video.isOverlayAvailable())
					{
						// Same handling as the source overlays, but applied to the encoder buffer
						// for this destination's frame size index.
						Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = video.getAndClearPendingOverlays();
						Iterator<Integer> it = pendingOverlays.keySet().iterator();
						while(it.hasNext())
						{
							int id = it.next();
							TranscoderVideoOverlayFrame overlayFrame = pendingOverlays.get(id);
							if (overlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, id, null);
								continue;
							}
							
							if (!overlayFrame.isEnabled())
							{
								continue;
							}
							
							overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
							TranscoderNativeVideoFrame overlayVideoFrame = overlayFrame.getVideoFrame();
							if (!overlayVideoFrame.isValid())
							{
								continue;
							}
							
							nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameSizeIndex, id, overlayVideoFrame);
						}
					}
				}
				
				try
				{
					// The modulo maps running counters onto ring-buffer slots. For example,
					// decoderNextFrame 13 with 5 decoder frames gives slot 3, and encoderNextFrame
					// 7 with 4 encoder frames gives slot 3.
					nativeSession.videoDecoderTransferFrame(nativeObj, 
							decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), 
							encoderNextFrame % sessionVideo.getEncoderTotalFrames());
					
					doNativeLogging();
				}
				catch(Exception e)
				{
					// A failed transfer is only logged; frame grabs, notifications and the
					// counters below still proceed for this frame.
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(63*29,"")+e.toString());
				}
				
				if (sourceVideo.isFrameGrabAvailable())
				{
					// Each grab reads the same decoder slot at its requested width and height.
					// Filled frames are handed to the vhost handler thread pool, so grab
					// processing does not hold up the scaler.
					List<TranscoderFrameGrabHolder> pendingFrameGrabs = sourceVideo.getAndClearPendingFrameGrabs();
					
					for(TranscoderFrameGrabHolder frameGrabHolder : pendingFrameGrabs)
					{
						TranscoderNativeVideoFrame nativeFrame = new TranscoderNativeVideoFrame();
						nativeFrame.setWidth(frameGrabHolder.width);
						nativeFrame.setHeight(frameGrabHolder.height);
						
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj,
								decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), 
								nativeFrame);

						// When no bytes come back, that grab is dropped, since the pending list
						// was already cleared.
						if (nativeFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, nativeFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					
					}
				}
				
				sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount);
				
				frameCount++;
				
				// Each non-pass-through encoder receives the same decodedFrame object, stamped
				// with encoderNextFrame. The counter then records how many encoders received that
				// slot; when every encoder is pass-through, no counter is added.
				synchronized(lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					int count = 0;
					for(TranscoderWorkerVideoEncoder workerVideoEncoder : videoEncoderWorkers)
					{
						if (workerVideoEncoder.isPassThrough())
							continue;
						
						count++;
						decodedFrame.encoderNextFrame = encoderNextFrame;
						workerVideoEncoder.addEncoderFrame(decodedFrame);
					}
					if (count > 0)
						sessionVideo.addEncoderFrameCounter(encoderNextFrame, count);
				}

			}
			catch(Exception e)
			{
				// The exception is logged and the loop moves on to the next frame; the counters
				// are advanced only if that earlier block completed.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.copyValueOf("",93+106)+e.toString());
				e.printStackTrace();
			}
		}
		
	}
}
