/*
 * Carries the options of one MP4/QuickTime parse: the client id, the index buffer size and whether
 * audio and video tracks are parsed. It also holds state that grows during the parse: a reader for
 * sample tables read on demand, a count of the tables using it, and a running track index.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

// settings and running state of one parse of an MP4/QuickTime file
public class QTParseContext
{
	private int clientId = -1;
	private int indexBufferSize = 16384;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	// reader that large sample tables are read through on demand instead of being loaded
	private IRandomAccessReader indexFilePtr = null;
	// number of sample tables that still read through indexFilePtr
	private int indexRefCount = 0;
	private int trackIndex = 0;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	/**
	 * Post-increment: the first call returns 0, the next 1, giving each caller a distinct index in
	 * call order.
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}
}
