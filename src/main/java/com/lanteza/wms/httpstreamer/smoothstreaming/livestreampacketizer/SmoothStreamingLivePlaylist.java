/*
 * Keeps video renditions in a HashMap keyed by bitrate string, with a parallel list that fixes
 * their order. Each entry's index is its position in that list, assigned by put. get(int) and
 * getBitrates follow that order, and getStreamNames merges the entries' names with the separate
 * audio stream name. remapBitrates rebuilds both structures under new keys without changing the
 * order.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// a live multi-bitrate playlist: the video renditions by bitrate (in the order added) and the audio rendition
public class SmoothStreamingLivePlaylist
{
	/**
	 * This list and entries must hold the same keys; every method that changes one also changes
	 * the other.
	 */
	private List<String> bitrates = new ArrayList<String>();
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		if (!entries.containsKey(bitrate))
		{
			// A new bitrate gets the list position it is about to take, so the third distinct
			// bitrate gets index 2.
			entry.setIndex(bitrates.size());
			bitrates.add(bitrate);
		}
		else
			entry.setIndex(bitrates.indexOf(bitrate));
		entries.put(bitrate, entry);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= bitrates.size())
			return null;
		return entries.get(bitrates.get(index));
	}

	public List<String> getBitrates()
	{
		// A copy, so callers cannot change the playlist's order.
		return new ArrayList<String>(bitrates);
	}

	// the stream names of the renditions, the audio rendition's last if it is not one of them
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (String bitrate : bitrates)
		{
			String name = entries.get(bitrate).getStreamName();
			// Duplicate names are dropped, so two bitrates of the same stream yield one name.
			if (name != null && !names.contains(name))
				names.add(name);
		}
		if (audioStreamName != null && !names.contains(audioStreamName))
			names.add(audioStreamName);
		return names;
	}

	// re-keys the renditions by new bitrates (old bitrate to new one); renditions not in the map keep theirs
	public void remapBitrates(Map<String, String> lookup)
	{
		List<String> newBitrates = new ArrayList<String>();
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new HashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (String bitrate : bitrates)
		{
			SmoothStreamingLivePlaylistEntry entry = entries.get(bitrate);
			// Unmapped bitrates keep their key. Order and indices do not change because the list
			// is rebuilt in the same sequence.
			String newBitrate = lookup.containsKey(bitrate) ? lookup.get(bitrate) : bitrate;
			// The entry's own bitrate is updated too, so it matches its new key.
			entry.setBitrate(newBitrate);
			newBitrates.add(newBitrate);
			newEntries.put(newBitrate, entry);
		}
		bitrates = newBitrates;
		entries = newEntries;
	}

	public String getAudioStreamName()
	{
		return this.audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return this.audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return this.entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
