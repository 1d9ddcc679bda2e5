/*
 * Holds the video encoding settings for one transcoder destination: frame-size fitting, display
 * and frame dimensions, profile, key-frame interval bounds, fourcc, frame skipping and extra
 * codec-specific parameters. Geometry arrays (crop, source and destination rectangles, padding),
 * overlay frames, frame-grab requests and the frame-size index are guarded by one private lock.
 * Other threads can post these values while the consuming side drains them through the getAndClear
 * and checkAndClear methods. init derives the fourcc from codec and implementation after the base
 * init has run, so a fourcc set earlier through setFourcc is replaced. The other scalar settings
 * are read and written without the lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Overlays and frame grabs share the same lock as the geometry fields, so posting either one waits
 * behind any geometry update in progress.
 */
public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider 
{
	private int frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1 and, unlike the other frame-size fields, is only read and written under the
	 * lock.
	 */
	private long frameSizeIndex = -1;
	
	private int displayWidth = 0;
	private int displayHeight = 0;	
	private int frameWidth = 0;
	private int frameHeight = 0;
	
	private String profile = Base64.copyValueOf("", 126 + 80);
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	/**
	 * Defaults to the same value as the maximum interval.
	 */
	private int keyFrameIntervalInterval = 90;
	/**
	 * Matches the default that encoderToFourcc returns; init overwrites it with the value derived
	 * from the codec.
	 */
	private int fourcc = 842094169;
	private int skipFrameCount = 0;
	
	/**
	 * Each of these arrays is treated as four ints, indexes 0 to 3, by toString; null means the
	 * setting is absent, which is what isCrop, isSrcRect and the others test. Setters keep the
	 * caller's array itself and getters hand it back, so changes made to its elements later are
	 * seen here without the lock.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Raised by every setPadding call, even one that passes the same array again, and lowered only
	 * by checkAndClearDidPaddingChange.
	 */
	private boolean paddingChanged = false;
	private int[] dstRect = null;
	private boolean dstRectChanged = false;

	// map for additional codec specific encoding parameters
	private Map<String,String> encodingParameters = new HashMap<String,String>();	
	/**
	 * A second call with the same key replaces the earlier value; the map is not guarded by the
	 * lock.
	 */
	public void addEncodingParameter(String key, String value) {
		encodingParameters.put(key, value);
	}
	/**
	 * Returns the live map, so callers can change the parameters directly.
	 */
	public Map<String,String> getEncodingParameters() {
		return encodingParameters;
	}
	
	private boolean logEncodingParameters = false;
	/**
	 * The implementation argument is ignored. Only codec 8 yields a different fourcc: codec 8
	 * gives 808596553, while codec 7 or any other value falls through to 842094169.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		int fourcc = 842094169;
		switch(codec)
		{
			case 8:
				fourcc = 808596553;
				break;
		}
		return fourcc;
	}
	
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	
	private Object lock = new Object();
	
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination transcoderDestination)
	{
		this.destination = transcoderDestination;
	} 
	
	@Override
	public void init(TranscoderStreamDestination transcoderDestination)
	{
		super.init(transcoderDestination);
		// Uses the current field value as the default, so the flag stays unchanged when the
		// property is absent.
		logEncodingParameters = transcoderDestination.getProperties().getPropertyBoolean(Base64.copyValueOf("", 121 - 44), logEncodingParameters);
		// Runs after super.init so it uses the codec and implementation fields as they are after
		// base initialisation.
		fourcc = encoderToFourcc(codec, implementation);
	}
	
	@Override
	public String toString()
	{
		// Each value is wrapped in fixed label strings. A codec of -1 is printed as a fixed
		// placeholder instead of going through FLVUtils, and each geometry array is appended only
		// when it is non-null. The arrays are read here without the lock.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(19 + 28, ""));
		sb.append(Base64.copyValueOf("", 35 * 37)).append(codec == -1 ? FileChunk.getChars(120 - 81, "") : FLVUtils.videoCodecToString(codec)).append(Base64.copyValueOf("", 521 / 76));
		sb.append(FileChunk.getChars(13 * 59, "")).append(implementation).append(FileChunk.getChars(58 - 13, ""));
		sb.append(Base64.copyValueOf("", 60 - -48)).append(TranscoderStreamUtils.fourccToString(fourcc)).append(FileChunk.getChars(111 - 42, ""));
		sb.append(FileChunk.getChars(13 + 66, "")).append(bitrate).append(Base64.copyValueOf("", 13 * 51));
		sb.append(Base64.copyValueOf("", 411 / 91)).append(profile).append(Base64.copyValueOf("", 31 * 51));
		sb.append(FileChunk.getChars(58 + 49, "")).append(keyFrameIntervalFollowSource).append(Base64.copyValueOf("", 63 * 23));
		sb.append(FileChunk.getChars(47 - -21, "")).append(keyFrameIntervalMaxInterval).append(FileChunk.getChars(-61 - -57, ""));
		sb.append(FileChunk.getChars(10 - -61, "")).append(keyFrameIntervalMinInterval).append(Base64.copyValueOf("", 123 - 21));
		sb.append(FileChunk.getChars(-62 - -46, "")).append(TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode)).append(Base64.copyValueOf("", 27 - 12));
		sb.append(Base64.copyValueOf("", 16 + 106)).append(frameSizeWidth).append("").append(frameSizeHeight).append(Base64.copyValueOf("", 13 * 31));
		sb.append(Base64.copyValueOf("", 597 / 185)).append(displayWidth).append("").append(displayHeight).append(FileChunk.getChars(3 * 3, ""));
		sb.append(Base64.copyValueOf("", 493 / 72)).append(frameWidth).append("").append(frameHeight).append("");
		if (crop!=null)
			sb.append(FileChunk.getChars(13 * 59, "")).append(crop[0]).append("").append(crop[1]).append("").append(crop[2]).append("").append(crop[3]).append("");
		if (padding!=null)
			sb.append(FileChunk.getChars(6 + 85, "")).append(padding[0]).append("").append(padding[1]).append("").append(padding[2]).append("").append(padding[3]).append("");
		if (srcRect!=null)
			sb.append(FileChunk.getChars(535 / 100, "")).append(srcRect[0]).append("").append(srcRect[1]).append("").append(srcRect[2]).append("").append(srcRect[3]).append("");
		if (dstRect!=null)
			sb.append(Base64.copyValueOf("", 402 / 59)).append(dstRect[0]).append("").append(dstRect[1]).append("").append(dstRect[2]).append("").append(dstRect[3]).append("");
		sb.append("");
		return sb.toString();		
	}
	
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
		
	}
	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}
	public int getFrameSizeWidth()
	{
		return frameSizeWidth;	
	}
	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}
	public int getFrameSizeHeight()
	{
		return frameSizeHeight;	
	}
	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}
	
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	public int getFrameWidth()
	{
		return frameWidth;
	}
	public void setFrameWidth(int outputWidth)
	{
		this.frameWidth = outputWidth;
	}
	public int getFrameHeight()
	{
		return frameHeight;
	}
	public void setFrameHeight(int outputHeight)
	{
		this.frameHeight = outputHeight;
	}
	public String getProfile()
	{
		return profile;
	}
	public void setProfile(String profile)
	{
		this.profile = profile;
	}
	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}
	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;                     
	}                                         
	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}
	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}
	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}
	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}
	public int getFourcc()
	{
		return fourcc;
	}
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}
	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}	
	public int getKeyFrameIntervalInterval() 
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval) 
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}
	
	public boolean isCrop()
	{
		synchronized(lock)
		{
			return (crop != null);
		}
	}
	
	public int[] getCrop()
	{
		// Copies the reference under the lock and returns it after leaving the lock; the caller
		// gets the shared array itself, not a copy.
		int[] crop = null;
		synchronized(lock)
		{
			crop = this.crop;
		}
		return crop;		
	}
	
	public void setCrop(int[] it)
	{
		synchronized(lock)
		{
			this.crop = it;
		}		
	}
	
	/**
	 * Reading and resetting the flag inside one lock means that when two threads call this at the
	 * same time after a change, only one of them gets true.
	 */
	public boolean checkAndClearDidPaddingChange() {
		boolean rc = false;
		
		synchronized(lock) {
			rc = paddingChanged;
			paddingChanged = false;
		}
		
		return rc;
	}
	
	public boolean isPadding()
	{
		synchronized(lock)
		{
			return (padding != null);
		}
	}
	
	public int[] getPadding()
	{
		int[] padding = null;
		synchronized(lock)
		{
			padding = this.padding;
		}
		return padding;		
	}
	
	public void setPadding(int[] it)
	{
		synchronized(lock)
		{
			this.padding = it;
			this.paddingChanged = true;
		}		
	}
	
	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return (srcRect != null);
		}
	}
	
	public int[] getSrcRect()
	{
		int[] srcRect = null;
		synchronized(lock)
		{
			srcRect = this.srcRect;
		}
		return srcRect;		
	}
	
	public void setSrcRect(int[] it)
	{
		synchronized(lock)
		{
			this.srcRect = it;
		}		
	}

	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return (dstRect != null);
		}
	}
	
	public int[] getDstRect()
	{
		int[] dstRect = null;
		synchronized(lock)
		{
			dstRect = this.dstRect;
		}
		return dstRect;		
	}
	
	public void setDstRect(int[] it)
	{
		synchronized(lock)
		{
			this.dstRect = it;
			this.dstRectChanged = true;
		}		
	}
	
	/**
	 * Same read-and-reset pattern as the padding flag; only setDstRect raises it.
	 */
	public boolean checkAndClearDidDstRectChange() {
		boolean rc = false;
		
		synchronized(lock) {
			rc = dstRectChanged;
			dstRectChanged = false;
		}
		
		return rc;
	}
	
	public boolean isLogEncodingParameters() {
		return logEncodingParameters;
	}
	public void setLogEncodingParameters(boolean it) {
		logEncodingParameters = it;
	}
	
	/**
	 * Boxes the key; adding again under a key that has not been drained yet replaces the pending
	 * frame.
	 */
	public void addOverlay(int key, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(key), frame);
		}
	}	

	/**
	 * Stores null under the key instead of removing it. isOverlayAvailable therefore reports true,
	 * and the next getAndClearPendingOverlays returns that null entry.
	 */
	public void clearOverlay(int key)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(key), null);			
		}
	}	
	
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return (overlays.size() > 0);
		}
	}	
	
	/**
	 * Copies and clears in one locked step, so an overlay added after the copy waits for the next
	 * call. Returns an empty map, never null, when nothing is pending.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> overlayMap = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			overlayMap.putAll(overlays);
			overlays.clear();
		}
		return overlayMap;
	}
	
	/**
	 * Queues a request with no size given, next to the sized variant below; requests are kept in
	 * the order they arrive.
	 */
	public void grabFrame(ITranscoderFrameGrabResult receiver)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(receiver));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult receiver, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(receiver, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}
	
	/**
	 * Drains every queued request in arrival order under the lock. Requests added afterwards stay
	 * queued for the next call, and an empty list comes back when none are pending.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		
		List<TranscoderFrameGrabHolder> frameGrabList = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			frameGrabList.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return frameGrabList;
	}
	
	public long getFrameSizeIndex()
	{
		synchronized(lock)
		{
			return frameSizeIndex;
		}
	}
	
	public void setFrameSizeIndex(long it)
	{
		synchronized(lock)
		{
			frameSizeIndex = it;
		}
	}
}
