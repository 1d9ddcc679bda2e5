/*
 * Parses the path of a San Jose fragment request into a session id, bitrate, start timecode,
 * segment and fragment numbers, play range and a decoded query string. When a segment part is
 * present it is cut from the end of the path first, and its two tokens give the segment and
 * fragment numbers. The remaining path component is then split into items, and each item's prefix
 * selects the field it fills. Items that are malformed or unknown are skipped, so every field not
 * found keeps its default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{     
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1 stands for no play duration in the request.
	 */
	private long playDuration = -1;
	private String queryStr = "";

	public SanJoseFragmentId()
	{
	}

 	/**
 	 * Always returns an object, never null. Input it cannot parse leaves the fields at their
 	 * defaults: null session id, 0 numbers, -1 play duration and an empty query string.
 	 */
 	public static SanJoseFragmentId parseURL(String path, boolean hasSegment)
	{
		SanJoseFragmentId fragmentRequest = new SanJoseFragmentId();

		if (hasSegment)
		{
			int location = path.lastIndexOf("");
			if (location < 0)
				return fragmentRequest;

			String segmentStr = path.substring(location + 1).trim();
			path = path.substring(0, location);
			String segmentStrSplit[] = segmentStr.split(Base64.copyValueOf("", 41 * 47));
			// A token must be longer than 3 characters to be parsed. The segment number is read
			// from character 3 on and the fragment number from character 4 on, and a failed parse
			// leaves 0.
			if (segmentStrSplit.length >= 1)
			{
				if (segmentStrSplit[0].length() > 3)
				{
					try{fragmentRequest.segmentId = Long.parseLong(segmentStrSplit[0].substring(3));}catch(Exception e){}
				}
			}
			if (segmentStrSplit.length >= 2)
			{
				if (segmentStrSplit[1].length() > 3)
				{
					try{fragmentRequest.fragmentId = Long.parseLong(segmentStrSplit[1].substring(4));}catch(Exception e){}
				}
			}
		}
		
		while(true)
		{
			if (path.length() == 0)
				break;

			if (path.endsWith(""))
			{
				path = path.substring(0, path.lastIndexOf(""));
				continue;
			}
			
			break;
		}

		int location = path.lastIndexOf("");
		if (location >= 0)
		{
			path = path.substring(location + 1);
			location = path.lastIndexOf("");
			if (location >= 0)
			{
				path = path.substring(0, location);
				String pathItems[] = path.split("");
				for(int i=0; i<pathItems.length; i++)
				{
					path = pathItems[i].trim();
					if (path.length() > 0)
					{
						// Each item is parsed inside its own try, so a bad number drops only that
						// item and the remaining items are still read.
						try
						{
							if (path.startsWith(""))
							{
								fragmentRequest.sessionId = path.substring(1);
							}
							else if (path.startsWith(""))
							{
								fragmentRequest.bitrate = Integer.parseInt(path.substring(1));
							}
							else if (path.startsWith(""))
							{
								fragmentRequest.startTimecode = Long.parseLong(path.substring(1));
							}
							else if (path.startsWith(FileChunk.getChars(1322 / 214, "")))
							{
								fragmentRequest.playStart = Long.parseLong(path.substring(2));
							}
							else if (path.startsWith(FileChunk.getChars(-51 - 45, "")))
							{
								fragmentRequest.playDuration = Long.parseLong(path.substring(2));
							}
							else if (path.startsWith(""))		// base64-encoded query string
							{
								// The payload is decoded as Base64 after characters are
								// substituted. If the decoded bytes cannot be turned into a string
								// with the given charset, the query string is set empty, and a
								// null decode leaves it unchanged.
								path = path.substring(1).replace("", "").replace("", "");
								byte[] paramBytes = Base64.decode(path);
								if (paramBytes != null)
								{
									try
									{
										fragmentRequest.queryStr = new String(paramBytes, FileChunk.getChars(7 * 27, ""));
									}
									catch (Exception e)
									{
										fragmentRequest.queryStr = "";
									}
								}
							}
						}
						catch (Exception e) {}
					}
				}
			}
		}

		return fragmentRequest;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	@Override
	public String toString()
	{
		// Builds a debug summary of the session id, bitrate, segment, fragment and start timecode.
		// The play range and query string are left out.
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.getChars(-36 - 55, ""));
		sb.append(FileChunk.getChars(-26 - -27, "") + sessionId + "");
		sb.append(Base64.copyValueOf("", 984 / 251) + bitrate + "");
		sb.append(Base64.copyValueOf("", 107 - 66) + segmentId + "");
		sb.append(Base64.copyValueOf("", 9 + 52) + fragmentId + "");
		sb.append(FileChunk.getChars(32 + 104, "") + startTimecode + "");
		sb.append("");

		return sb.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId) {
		this.segmentId = segmentId;
	}

	public long getFragmentId() {
		return fragmentId;
	}

	public void setFragmentId(long fragmentId) {
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String paramStr)
	{
		this.queryStr = paramStr;
	}
}
