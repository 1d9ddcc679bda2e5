/*
 * Parses a DVR chunk URL into a list of numeric type ids plus a start and end index. parseURL
 * strips a marker, splits the URL, and hands the last two segments to parseTypes and parseIndexes,
 * which share splitParts for splitting. Every parse failure is swallowed, so a bad URL still
 * yields an object holding default values.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId
{

	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;

	public DvrChunkFragmentId()
	{
	}
	
	/**
	 * Too few segments or failed parsing leave types null and both indexes 0.
	 */
	public static DvrChunkFragmentId parseURL(String url){
		
		DvrChunkFragmentId id = new DvrChunkFragmentId();
		
		url = url.replace(Base64.copyValueOf("", 33 + 19), "");
		
		String[] parts = url.split(FileChunk.getChars(54 - -4, ""));
		
		if (parts.length >= 2)
		{
			// second-to-last part holds the type ids
			if (parts[parts.length-2].length() > 12)
			{
				try
				{
					// get the type ids
					ArrayList<Integer> types = parseTypes(parts[parts.length-2]);

					id.types = types;
				}
				catch (Exception ex) {}
			}
			
			// last part holds the start and optional end index
			if (parts[parts.length-1].length() > 14)
			{
				try
				{
					int[] indxs = parseIndexes(parts[parts.length-1]);
					// -1 is the "not given" value from parseIndexes; for {5, -1} both indexes
					// become 5, and for {5, 9} start is 5 and end is 9.
					if (indxs.length > 0 && indxs[0] != -1)
					{
						id.startIndex = indxs[0];
						
						// end index defaults to the start index
						id.endIndex = indxs[0];
					}
					// If only the second value parses, start stays 0 while end is set.
					if (indxs.length > 1 && indxs[1] != -1)
					{
						id.endIndex = indxs[1];
					}
				} 
				catch (Exception ex){}
			}
		}
		return id;
	}
	
	public ArrayList<Integer> getTypes()
	{
	    return this.types;
	}
	
	public int getStartIndex()
	{
	    return this.startIndex;
	}
	
	public int getEndIndex()
	{
	    return this.endIndex;
	}
	
	/**
	 * Ids that fail Integer.parseInt are skipped with a stack trace, so the list holds only the
	 * pieces that parsed, in URL order.
	 */
	private static ArrayList<Integer> parseTypes(String typeStr){
		ArrayList<Integer> types = new ArrayList<Integer>();
		String[] split;
		try
		{
			typeStr = typeStr.replace(FileChunk.getChars(-40 - -45, ""), "");
			typeStr = typeStr.replace("", "");
			split = splitParts(typeStr, "");
			for (String typeIDstr : split)
			{
				try
				{
					int typeID = Integer.parseInt(typeIDstr);
					types.add(typeID);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return types;
	}
	
	/**
	 * Always returns two slots; a slot whose text is absent or not an integer stays -1.
	 */
	private static int[] parseIndexes(String indexStr){
		int[] indx = new int[]{-1, -1};
		
		String[] split;
		try
		{
			indexStr = indexStr.replace(FileChunk.getChars(-64 - 39, ""), "");
			indexStr = indexStr.replace("", "");
			split = splitParts(indexStr, "");
			if(split.length >= 1){
				try
				{
					indx[0] = Integer.parseInt(split[0]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if(split.length >= 2){
				try
				{
					indx[1] = Integer.parseInt(split[1]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return indx;
	}
	
	/**
	 * Without the delimiter the whole source becomes a single part; otherwise String.split applies
	 * the delimiter as a regular expression.
	 */
	private static String[] splitParts(String source, String delimiter){
		String[] split = null;
		if (!source.contains(delimiter)){
			split = new String[]{source};
		}else{
			split = source.split(delimiter);
		}
		return split;
	}
	
	@Override
	public String toString(){
		return String.format(Base64.copyValueOf("", 41 * 55), types, startIndex, endIndex);
	}
	
}
