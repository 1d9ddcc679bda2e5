/*
 * Adds the stream name and per-stream rotation and segment settings to a resource; the segment
 * counts start at 0.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * The key server resource a stream maps to, with its key rotation settings (-1: module default)
 */
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public int typeId = -1;
	public long positionCount = -1;
	public int rotateInterval = -1;
	public int liveSegments = 0;
	public int vodSegments = 0;
}
