/*
 * Holds the source video's decoding settings: pixel format, GPU id, deinterlacing and extra
 * decoding parameters. It also holds two request queues that other threads fill and the decoding
 * side drains: overlays keyed by an integer, and pending frame grabs. Both queues share one lock,
 * and each drain copies and clears in a single locked step, so nothing added meanwhile is lost or
 * handed out twice. init reads the logging and GPU settings from the source's properties.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	private Object lock = new Object();
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int GPUID = -1;
	private boolean deinterlace = false;
	private boolean logDecodingParameters = false;
	private boolean logStop = false;

	// additional codec specific decoding parameters
	private Map<String, String> encodingParameters = new HashMap<String, String>();

	/**
	 * Keyed by integer, so adding an overlay with a key already pending replaces the earlier one.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public void init(TranscoderStreamSource source)
	{
		// The current values serve as defaults, so a missing property leaves the field unchanged.
		logDecodingParameters = source.getProperties().getPropertyBoolean("logDecodingParameters", logDecodingParameters);
		GPUID = source.getProperties().getPropertyInt("GPUID", GPUID);
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return GPUID;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public void addOverlay(int key, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(key), frame);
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
	 * The returned map is a new one the caller owns, and it is empty when nothing is pending.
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
	 * Returns the requests in the order they were made, or an empty list when none are pending.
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
}
