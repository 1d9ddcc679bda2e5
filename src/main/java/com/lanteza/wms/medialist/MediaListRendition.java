/*
 * Describes one rendition of a segment: its name, an integer type code, audio and video bitrates
 * and codec ids, an audio-only flag, frame size, and an optional start and duration in
 * milliseconds, with optional extra properties. toString dumps every field, while toSMILString
 * emits only the attributes that hold usable values and uses getBitrateTotal to derive one bitrate
 * when no total was set. Most accessors synchronize on a lock object that
 * MediaListSegment.addRendition replaces with the segment's own lock, setting the back-reference
 * to the segment at the same time.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition
{
	// internal
	protected Object lock = new Object();
	/**
	 * Back-reference set by MediaListSegment.addRendition.
	 */
	protected MediaListSegment mediaListSegment = null;

	// stored with the MediaListRendition
	protected WMSProperties properties = null;

	protected String name = FileChunk.getChars(39 * 25,"");
	/**
	 * Type code; getTypeAsString and toSMILString recognise 9, 18 and 8, and 9 is the default.
	 */
	protected int type = 9;

	/**
	 * -1 marks a bitrate as unset; every consumer here treats values of 0 or below as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;

	/**
	 * 0 means unknown; toSMILString writes a size only when both are positive.
	 */
	protected int width = 0;
	protected int height = 0;

	// optional start point in milliseconds
	protected long playStart = 0;
	// optional duration in milliseconds 
	protected long playDuration = -1;

	/**
	 * Writes every field as it stands, including unset -1 bitrates and null codec ids, then the
	 * properties if any; fields are read without the lock.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.getChars(1067 / 154,""));
		sb.append(Base64.copyValueOf("", 5 * 59)+this.name+Base64.copyValueOf("", 20 + 15));
		
		sb.append(FileChunk.getChars(27 + 34,"") + getTypeAsString()+FileChunk.getChars(41 * 37,""));
		sb.append(Base64.copyValueOf("", -8 + 116)+bitrateTotal+"");
		sb.append(Base64.copyValueOf("", 895 / 235)+bitrateAudio+"");
		sb.append(FileChunk.getChars(7 * 39,"")+bitrateVideo+"");
		sb.append(Base64.copyValueOf("", 53 * 61)+videoCodecId+"");
		sb.append(FileChunk.getChars(90 + 27,"")+audioCodecId+"");
		sb.append(FileChunk.getChars(819 / 190,"")+wowzaAudioOnly+"");
		sb.append(Base64.copyValueOf("", 524 / 77)+width+"");
		sb.append(FileChunk.getChars(980 / 157,"")+height+"");
		sb.append(FileChunk.getChars(-23 - 37,"")+playStart+"");
		sb.append(FileChunk.getChars(47 - -17,"")+playDuration+"");

		if (this.properties != null)
		{
			sb.append(FileChunk.getChars(35 * 39,""));
			for (String key : this.properties.keySet())
			{
				Object _value = this.properties.get(key);
				String value = _value == null?FileChunk.getChars(1601 / 230,""):""+_value.toString()+"";
				sb.append(key+FileChunk.getChars(47 * 7,"")+value+"");
			}
			sb.append(FileChunk.getChars(1021 / 195,""));
		}

		sb.append("");

		return sb.toString();
	}

	/**
	 * Builds one element whose tag depends on type, adding each attribute only when it has a
	 * value: name when non-null, begin when playStart > 0, dur when playDuration > 0, bitrate when
	 * getBitrateTotal is positive, size when width and height are both positive; then optional
	 * inner parts for positive audio and video bitrates, non-null codec ids and the audio-only
	 * flag, and finally closing text with the same tag name.
	 */
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();

		// element tag, which depends on the rendition type
		String tagName = FileChunk.getChars(1141 / 229,"");
		if (type == 8)
			tagName = Base64.copyValueOf("", 41 * 27);
		
		String name = "";
		if (this.name != null)
			name = FileChunk.getChars(51 + 94,"")+this.name+"";

		// Times go from milliseconds to seconds as a double, e.g. playStart 1500 gives 1.5 and
		// playDuration 90000 gives 90.0; the default duration of -1 is left out.
		String begin = "";
		if (playStart > 0)
			begin = Base64.copyValueOf("", 53 + 49)+playStart/1000.0+"";
		
		String dur = "";
		if (playDuration > 0)
			dur = FileChunk.getChars(57 * 13,"")+playDuration/1000.0+"";

		// Uses the derived value rather than the field, so a rendition with only audio and video
		// bitrates still gets their sum here.
		String bitrate = "";
		if (getBitrateTotal() > 0)
			bitrate = Base64.copyValueOf("", 8 - -10)+getBitrateTotal()+"";

		String size = "";
		if (width > 0 && height > 0)
			size = FileChunk.getChars(847 / 138,"")+width+FileChunk.getChars(390 / 76,"")+height+"";
		
		sb.append(Base64.copyValueOf("", -27 - -7)+tagName+name+begin+dur+bitrate+size+FileChunk.getChars(13 * 21,""));

		if (getBitrateAudio() > 0)
			sb.append(FileChunk.getChars(35 * 37,"")+getBitrateAudio()+FileChunk.getChars(310 / 96,""));
		if (getBitrateVideo() > 0)
			sb.append(Base64.copyValueOf("", 5 * 43)+getBitrateVideo()+FileChunk.getChars(17 * 41,""));
		
		if (videoCodecId != null)
			sb.append(FileChunk.getChars(47 - 18,"")+videoCodecId+FileChunk.getChars(490 / 104,""));
		
		if (audioCodecId != null)
			sb.append(FileChunk.getChars(999 / 154,"")+audioCodecId+FileChunk.getChars(33 + 87,""));
		
		if (wowzaAudioOnly)
			sb.append(Base64.copyValueOf("", 968 / 202));
		
		sb.append(Base64.copyValueOf("", 22 + 29)+tagName+FileChunk.getChars(39 - 34,""));

		return sb.toString();
	}

	/**
	 * Maps the three recognised type codes to names and falls back to a default string for any
	 * other value.
	 */
	public String getTypeAsString()
	{
		String retVal = FileChunk.getChars(194 / 44,"");

		switch(this.type)
		{
			case 9:
				retVal = Base64.copyValueOf("", 457 / 67);
				break;
			case 18:
				retVal = FileChunk.getChars(1107 / 163,"");
				break;
			case 8:
				retVal = Base64.copyValueOf("", 10 - -14);
				break;
		}

		return retVal;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replaces the monitor used by the synchronized accessors; MediaListSegment calls it on add so
	 * the rendition shares the segment's lock.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return this.mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean createIfDne)
	{
		synchronized(lock)
		{
			if (createIfDne && this.properties == null)
				this.properties = new WMSProperties();
			
			return properties;
		}
	}

	/**
	 * Derives one bitrate from whatever is set. With the audio-only flag, the audio bitrate wins,
	 * then the total, e.g. audio 64 and total 500 gives 64. Otherwise a positive total wins;
	 * failing that, positive audio and video are summed, e.g. total -1, audio 128 and video 1000
	 * give 1128, or whichever single one is positive is returned. When nothing positive is set the
	 * result is 0, never -1.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;

				return 0;
			}

			if (bitrateTotal > 0)
				return bitrateTotal;
			else if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio + bitrateVideo;
			else if (bitrateAudio > 0)
				return bitrateAudio;
			else if (bitrateVideo > 0)
				return bitrateVideo;
			
			return 0;
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	/**
	 * Joins video then audio id with nothing between them, e.g. "x" and "y" give "xy"; with only
	 * one set that one is returned, and with neither, null.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if (audioCodecId != null && videoCodecId != null)
			{
				return videoCodecId+""+audioCodecId;
			}
			else if (audioCodecId != null)
			{
				return audioCodecId;
			}
			else if (videoCodecId != null)
			{
				return videoCodecId;
			}
			
			return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}
	
	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}		

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}
	
	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}

	/**
	 * Sets both values under one lock hold, so readers of getSize never see a new width with an
	 * old height.
	 */
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Returns a fresh two-element array of width then height read together under the lock, so the
	 * pair is consistent.
	 */
	public int[] getSize()
	{
		int[] retVal = new int[2];
		synchronized(lock)
		{
			retVal[0] = this.width;
			retVal[1] = this.height;
		}
		return retVal;
	}

	/**
	 * Unlike the other accessors, the play start and duration accessors take no lock.
	 */
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
