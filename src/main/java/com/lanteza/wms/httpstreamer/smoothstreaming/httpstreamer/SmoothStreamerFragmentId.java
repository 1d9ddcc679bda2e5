/*
 * Parses a Smooth Streaming fragment request path into bitrate, start timecode, chunk id, session
 * id, fragment type, and info and keyframes flags. parseURL searches the path for each known
 * section start, reads that section's number and records which sections were found. parseURL2
 * reads a path made of prefixed tokens instead. Callers then read the result through the getters
 * and the has-section tests.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * Order matters: an entry's index is its case number in parseURL and the slot read by the
	 * has-section methods, so inserting or reordering entries shifts all of them.
	 */
	public final static String[] SECTIONSTARTS = { 
		FileChunk.getChars(39*7, ""), 
		Base64.copyValueOf("", 21*27), 
		FileChunk.getChars(62+4, ""), 
		Base64.copyValueOf("", -17+21), 
		Base64.copyValueOf("", 31+12), 
		FileChunk.getChars(94+-12, ""), 
		FileChunk.getChars(11*3, ""), 
		FileChunk.getChars(2+37, "") };

	/**
	 * One flag per SECTIONSTARTS entry, set only when that section's value parsed as a number.
	 */
	private boolean[]    sectionPresent = new boolean[SECTIONSTARTS.length];
	
	private String  sessionId = "";
	private int     bitrate = 0;
	private long    startTimecode = 0L;
	private long    chunkId = 0L;
	/**
	 * Stays at 9 when the path names no type; 8 is the only other value either parser sets.
	 */
	private int     fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;
	
	/**
	 * Sections are matched case-insensitively in SECTIONSTARTS order; an absent section, or one
	 * whose value is not a whole number, is skipped and leaves the defaults in place. Several
	 * timecode sections may match, and the last in array order wins, so section 5 overrides 1 and
	 * 2.
	 */
	public static SmoothStreamerFragmentId parseURL(String fileNamePath)
	{
		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();
		
		for(int s=0; s<SECTIONSTARTS.length; s++)
		{
			String sectionStart = SECTIONSTARTS[s];
		
			int sectionStartPos = fileNamePath.toLowerCase().indexOf(sectionStart);
			if (sectionStartPos < 0) continue;
			
			int sectionStart1 = fileNamePath.indexOf("", sectionStartPos);
			int sectionStart2 = fileNamePath.indexOf("", sectionStartPos);
			if (sectionStart1 < 0 || sectionStart2 < 0) continue;
			String fragmentIdStr = null;
			// The text between the two positions found above is the section value; a part in front
			// of a separator, when present, is split off as the type prefix.
			String sectionValueStr = fileNamePath.substring(sectionStart1+1, sectionStart2);
			int fragmentIdStrPos = sectionValueStr.indexOf("");
			if (fragmentIdStrPos > 0) 
			{
				fragmentIdStr = sectionValueStr.substring(0, fragmentIdStrPos);
				sectionValueStr = sectionValueStr.substring(fragmentIdStrPos+1);
			}

			boolean validSection = false;
			long sectionValue = 0L; 
			try
			{
				// A value that is not a whole number or overflows a long throws here, which leaves
				// the section unmarked.
				sectionValue = Long.parseLong(sectionValueStr);
				validSection = true;
			}
			catch(Exception e)
			{
			}
		
			if (!validSection)
				continue;
			
			fragmentId.sectionPresent[s] = true;
			
			switch(s)
			{
				case 0:
					// The cast keeps only the low 32 bits, so a value above Integer.MAX_VALUE
					// wraps.
					fragmentId.bitrate = (int)sectionValue;
					break;
				case 1:
				case 2:
				case 5:
					fragmentId.startTimecode = sectionValue;
					// info is true only for section 2 and keyframes only for section 5; a match on
					// section 1 clears both.
					fragmentId.info = (s == 2);
					fragmentId.keyframes = (s == 5);
					if (fragmentIdStr != null)
						fragmentId.fragmentType = fragmentIdStr.equalsIgnoreCase(Base64.copyValueOf("", 23*13)) ? 9 : 8;
					break;
				case 3:
					// The session id is kept as the decimal text of the parsed number, so leading
					// zeros vanish, e.g. 007 becomes 7.
					fragmentId.sessionId = sectionValue+"";
					break;
				case 4:
					fragmentId.chunkId = sectionValue;
					if (fragmentIdStr != null)
						fragmentId.fragmentType = fragmentIdStr.equalsIgnoreCase(Base64.copyValueOf("", 58+39)) ? 9 : 8;
					break;
			}
		}
		
		return fragmentId;		
	}

	/**
	 * Returns null when the outer delimiter is missing, or when the inner one is missing from the
	 * tail after it. Otherwise each non-blank token is checked against the prefixes in turn, and
	 * the first match sets one field from the token minus its first character.
	 */
	public static SmoothStreamerFragmentId parseURL2(String fileNamePath)
	{
		String fragmentIdStr;
		SmoothStreamerFragmentId fragmentId = null;
		
		int p = fileNamePath.lastIndexOf("");
		
		if (p >= 0)
		{
			fragmentIdStr = fileNamePath.substring(p+1);
			// The tail after the last outer delimiter is cut again at its last inner delimiter,
			// and only the text between them is split into tokens.
			p = fragmentIdStr.lastIndexOf("");
			if (p >= 0)
			{
				fragmentIdStr = fragmentIdStr.substring(0,p);

				fragmentId = new SmoothStreamerFragmentId();
				
				String ss[] = fragmentIdStr.split("");
				for(int s=0; s<ss.length; s++)
				{
					String str = ss[s].trim();
					
					if (str.length() <= 0)
						continue;
							
					// A bad number skips only its own token; later tokens are still read.
					try
					{
						if (str.startsWith(""))
							fragmentId.fragmentType = 8;				
						else if (str.startsWith(""))
							fragmentId.fragmentType = 9;				
						else if (str.startsWith(""))
							fragmentId.sessionId = str.substring(1);
						else if (str.startsWith(""))
							fragmentId.chunkId = Long.parseLong(str.substring(1));
						else if (str.startsWith(""))
							fragmentId.bitrate = Integer.parseInt(str.substring(1));
						else if (str.startsWith(""))
							fragmentId.startTimecode = Long.parseLong(str.substring(1));
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		
		return fragmentId;		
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

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}
	
	/**
	 * These tests reflect parseURL only: parseURL2 never sets sectionPresent, so all of them
	 * return false for its results.
	 */
	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}
	
	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionPresent[6];
	}

	public boolean hasStreamsSection()
	{
		return sectionPresent[7];
	}

	
	@Override
	public String toString()
	{
		// Lists every field except the section flags.
		StringBuffer buff = new StringBuffer();
		buff.append(FileChunk.getChars(27*11, ""));
		buff.append(Base64.copyValueOf("", 1561/238) + sessionId + "");
		buff.append(FileChunk.getChars(862/159, "") + bitrate + "");
		buff.append(FileChunk.getChars(37+16, "") + startTimecode + "");
		buff.append(Base64.copyValueOf("", -64+8) + chunkId + "");
		buff.append(FileChunk.getChars(18+61, "") + fragmentType + "");
		buff.append(FileChunk.getChars(774/202, "") + info + "");
		buff.append(Base64.copyValueOf("", -54+41) + keyframes + "");
		buff.append("");
		
		return buff.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}	
}
