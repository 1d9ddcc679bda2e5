package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

// one audio or video sample of a live fragment: its data pieces, timecode (100ns units), composition offset and frame type
public class SmoothStreamingMediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private long ctts = 0;
	private int frameType = 0;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return this.type;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return this.ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return this.frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public PacketFragmentList getFragmentList()
	{
		return this.fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	public int getSize()
	{
		int size = 0;
		for (IPacketFragment fragment : this.fragmentList.getFragments())
			size += fragment.getLen();
		return size;
	}
}
