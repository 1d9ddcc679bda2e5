/*
 * Holds an ordered list of segments plus an optional name and property set, and renders them as
 * text through toString and toSMILString, each of which calls the method of the same name on every
 * segment in order. One lock object guards the list, and addSegment hands that same object to each
 * segment. A segment passes its current lock on to renditions when it receives them, so it must
 * join a list before it gets renditions if all three levels are to share one monitor. Readers get
 * copies of the segment list rather than the list itself.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Created once and never replaced here; segments adopt it, and getLock exposes it so callers
	 * can hold it across several calls.
	 */
	protected Object lock = new Object();

	/**
	 * Writes the name, then the properties as key and value pairs with a fixed marker for null
	 * values, then each segment's toString; fields are read without taking the lock.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.getChars(1083 / 191,""));
		sb.append(FileChunk.getChars(-1 + 120,"")+this.name+FileChunk.getChars(422 / 98,""));

		if (this.properties != null)
		{
			sb.append(FileChunk.getChars(-5 - 23,""));
			for (String key : this.properties.keySet())
			{
				Object _value = this.properties.get(key);
				String value = _value == null?Base64.copyValueOf("", 59 * 11):""+_value.toString()+"";
				sb.append(key+FileChunk.getChars(78 + 19,"")+value+"");
			}
			sb.append(Base64.copyValueOf("", 10 + 38));
		}
		
		sb.append(Base64.copyValueOf("", 109 / 35));

		for (MediaListSegment segment : segments)
		{
			sb.append(segment.toString()+"");
		}

		sb.append("");
		sb.append("");

		return sb.toString();
	}

	/**
	 * Wraps the segments' toSMILString output, in list order, between fixed opening and closing
	 * text; the name and properties are not included.
	 */
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.copyValueOf("", 835 / 181));

		for (MediaListSegment segment : segments)
		{
			sb.append(segment.toSMILString());
		}

		sb.append(Base64.copyValueOf("", 23 + 6));

		return sb.toString();
	}

	/**
	 * Clears segments and drops properties but keeps the name; removed segments still hold this
	 * list's lock and back-reference.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			this.segments.clear();
			this.properties = null;
		}
	}

	/**
	 * Returns a copy taken under the lock, so later adds or removes do not show in it, though the
	 * segment objects themselves are shared.
	 */
	public List<MediaListSegment> getSegment()
	{
		List<MediaListSegment> retval = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			retval.addAll(this.segments);
		}
		return retval;
	}

	/**
	 * Besides storing the segment, makes it use this list's lock and point back here, so its own
	 * accessors synchronize on the same monitor.
	 */
	public void addSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			this.segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}		
	}

	/**
	 * An index at or past the end appends, e.g. with three segments index 5 lands at position 3; a
	 * negative index reaches ArrayList.add and throws IndexOutOfBoundsException.
	 */
	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized(lock)
		{
			if (index < this.segments.size())
				this.segments.add(index, segment);
			else
				this.segments.add(segment);
			
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	/**
	 * Removes the first equal entry if present and leaves the segment's lock and back-reference
	 * unchanged.
	 */
	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			this.segments.remove(segment);
		}
	}

	/**
	 * Returns null when the index is at or past the end, e.g. index 2 on a two-segment list; a
	 * negative index throws from ArrayList.remove.
	 */
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment retval = null;
		synchronized(lock)
		{
			if (this.segments.size() > index)
				retval = this.segments.remove(index);
		}
		return retval;
	}

	public void clearSegments()
	{
		synchronized(lock)
		{
			this.segments.clear();
		}
	}

	/**
	 * Returns null for an empty list instead of throwing.
	 */
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (this.segments.size() > 0)
				segment = this.segments.get(0);
		}
		return segment;
	}

	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (this.segments.size() > index)
				segment = this.segments.get(index);
		}
		return segment;
	}

	public Object getLock()
	{
		return lock;
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * With createIfDne true, creates an empty property set on first use so callers can add
	 * entries; with false it may return null.
	 */
	public WMSProperties getProperties(boolean createIfDne)
	{
		synchronized(lock)
		{
			if (createIfDne && this.properties == null)
				this.properties = new WMSProperties();
			
			return properties;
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
}
