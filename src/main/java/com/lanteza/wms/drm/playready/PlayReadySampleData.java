/*
 * Buffers encryption results with add; flush then turns the pending ones into one byte fragment
 * and updates the running sample count and byte size. Once any flush has seen sub sample runs,
 * every later flush writes run tables too.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// the sample encryption data of one fragment: per sample its IV and, for sub sample encryption, its clear/encrypted runs
public class PlayReadySampleData
{
	private byte[] keyId = null;
	private int algorithmId = 1;
	private int ivLen = 8;
	private List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int count = 0;
	private int size = 0;
	private boolean subSamples = false;

	public void add(PlayReadyEncryptionResult result)
	{
		this.results.add(result);
	}

	// writes the collected samples into the box data
	public void flush()
	{
		// Decided before writing, so every result in this batch gets a run table, and a result
		// without runs gets a count of 0.
		this.subSamples = isSubSamples();
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(buff);
		try
		{
			for (PlayReadyEncryptionResult result : this.results)
			{
				byte[] iv = result.getIv();
				if (iv != null)
				{
					// Tracks the length of the last IV written; it stays 8 when no result has one.
					this.ivLen = iv.length;
					dos.write(iv);
				}
				if (this.subSamples)
				{
					List<PlayReadySubSampleInfo> segments = result.getSegments();
					// Per result: the IV bytes, then a 16-bit run count, then per run a 16-bit
					// clear size and a 32-bit encrypted size. One 8-byte IV with one run takes 8 +
					// 2 + 6 = 16 bytes.
					dos.writeShort(segments.size());
					for (PlayReadySubSampleInfo segment : segments)
					{
						dos.writeShort(segment.bytesClear);
						dos.writeInt(segment.bytesEncrypted);
					}
				}
			}
			dos.flush();
		}
		catch (IOException e)
		{
			// writes to memory only
		}
		byte[] data = buff.toByteArray();
		// A flush with nothing pending still adds an empty fragment.
		this.fragments.add(new PacketFragment(data, 0, data.length));
		this.count += this.results.size();
		this.size += data.length;
		this.results.clear();
	}

	public boolean isSubSamples()
	{
		if (this.subSamples)
			return true;
		for (PlayReadyEncryptionResult result : this.results)
		{
			if (!result.getSegments().isEmpty())
				return true;
		}
		return false;
	}

	public byte[] getKeyId()
	{
		return this.keyId;
	}

	public int getAlgorithmId()
	{
		return this.algorithmId;
	}

	public int getIvLen()
	{
		return this.ivLen;
	}

	public int getCount()
	{
		return this.count;
	}

	public int getSize()
	{
		return this.size;
	}

	public List<PacketFragment> getFragments()
	{
		return this.fragments;
	}
}
