/*
 * Collects one sample's encryption output: the IV, the byte fragments, and an ordered list of
 * clear/encrypted runs added by addSegment. A result with no runs counts as not using sub samples
 * when PlayReadySampleData decides its layout.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

// one encrypted sample: its IV, its bytes (clear and encrypted parts) and its sub sample layout
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return this.iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return this.fragments;
	}

	public void addSegment(int clearBytes, int encryptedBytes)
	{
		PlayReadySubSampleInfo segment = new PlayReadySubSampleInfo();
		segment.bytesClear = clearBytes;
		segment.bytesEncrypted = encryptedBytes;
		this.segments.add(segment);
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return this.segments;
	}
}
