package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	private Date creationDate = new Date();
	private Date modificationDate = new Date();

	public QTAtomtkhd(String type, long position, long size, long headerSize)
	{
		super(type,position,size,headerSize);
	}

	public QTAtomtkhd(QTAtom rootAtom)
	{
		super(rootAtom.type, rootAtom.offset, rootAtom.size, rootAtom.headerSize);
	}

	public String toString()
	{
		return Base64.copyValueOf("", 141)+super.type+Base64.copyValueOf("", -37-(-60))+super.offset+Base64.copyValueOf("", 619/159)+super.size+FileChunk.getChars(1225, "")+trackId+Base64.copyValueOf("", 10+3)+duration+Base64.copyValueOf("", 657/98)+creationDate+Base64.copyValueOf("", 41-8)+modificationDate+FileChunk.getChars(65, "")+trackWidth+Base64.copyValueOf("", -1-(-41))+trackHeight+"";
	}

	public long getTrackId()
	{
		return trackId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public Date getCreationTimeDate()
	{
		return creationDate;
	}

	public void setCreationTime(long creationTime)
	{
		this.creationTime = creationTime;
		// QuickTime times count seconds from 1904-01-01
		creationDate = new Date((creationTime-2082844800)*1000);
	}

	public long getModificationTime()
	{
		return modificationTime;
	}

	public Date getModificationTimeDate()
	{
		return modificationDate;
	}

	public void setModificationTime(long modificationTime)
	{
		this.modificationTime = modificationTime;
		modificationDate = new Date((modificationTime-2082844800)*1000);
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public int getLayer()
	{
		return layer;
	}

	public void setLayer(int layer)
	{
		this.layer = layer;
	}

	public int getAlternateGroup()
	{
		return alternateGroup;
	}

	public void setAlternateGroup(int alternateGroup)
	{
		this.alternateGroup = alternateGroup;
	}

	public int getVolume()
	{
		return volume;
	}

	public void setVolume(int volume)
	{
		this.volume = volume;
	}

	public long getTrackWidth()
	{
		return trackWidth;
	}

	public void setTrackWidth(long trackWidth)
	{
		this.trackWidth = trackWidth;
	}

	public long getTrackHeight()
	{
		return trackHeight;
	}

	public void setTrackHeight(long trackHeight)
	{
		this.trackHeight = trackHeight;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	public boolean isTrackEnabled()
	{
		return (flags&1) == 1;
	}
	
	public boolean isTrackInMovie()
	{
		return (flags&2) == 2;
	}

	public boolean isTrackInPreview()
	{
		return (flags&4) == 4;
	}

	public boolean isTrackInPoster()
	{
		return (flags&8) == 8;
	}
	
	
}
