/*
 * Models one transcoded source stream: a source description, a set of name groups and a map of
 * output destinations keyed by transcode type. Every read or write of that map holds the map's own
 * monitor, so threads that add, look up or remove destinations see consistent contents. The
 * counting and listing methods walk or copy the map under that lock, and toString formats a
 * snapshot copy. The constants give shared codes for pass-through and disabled tracks, encoder and
 * decoder choices, frame fit modes and pixel formats.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{	
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	
	/**
	 * The same names as above wrapped in ${...}, which is the form written inside templates.
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${SourceStreamName}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${SourceAudioBitrate}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${SourceVideoBitrate}";

	/**
	 * Destinations compare a track's codec against these two values to detect pass-through or
	 * disabled tracks.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;

	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * Has the same value as QUICKSYNC, so either name selects the same decoder mode.
	 */
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	/**
	 * Packs four ASCII characters into one int with the first character in the lowest byte, so for
	 * NV12 'N' sits in bits 0-7 and '2' in bits 24-31.
	 */
	public static final int FOURCC_YV12 = ('Y' | 'V'<<8 | '1'<<16 | '2'<<24);
	public static final int FOURCC_I420 = ('I' | '4'<<8 | '2'<<16 | '0'<<24);
	public static final int FOURCC_NV12 = ('N' | 'V'<<8 | '1'<<16 | '2'<<24);

	public static final int FOURCC_ARGB = ('A' | 'R'<<8 | 'G'<<16 | 'B'<<24);
	public static final int FOURCC_BGRA = ('B' | 'G'<<8 | 'R'<<16 | 'A'<<24);

	public static final int FOURCC_VUYA = ('V' | 'U'<<8 | 'Y'<<16 | 'A'<<24);

	private TranscoderStreamSource source = new TranscoderStreamSource();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	/**
	 * Keyed by transcode type, and also the lock object for all access, so any new code touching
	 * it must synchronize on it too.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();

	public TranscoderStream()
	{
	}
	
	/**
	 * Only forwards to the name groups and leaves the source and destinations untouched.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		nameGroups.init(liveStreamTranscoder, transcoderStream);
	}
	
	public boolean isEmpty()
	{
		// True when no destination has been added or all have been removed.
		return destinations.size() > 0 ? false : true;
	}
	
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * Destinations without an audio track are skipped, so this count plus
	 * getCountOfTrueAudioEncodes equals the number of destinations that have audio, not the total
	 * number of destinations.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationAudio destA = dest.getAudio();
				if (destA != null && destA.isPassThrough())
					count++;
			}
		}
		return count;
	}

	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationAudio destA = dest.getAudio();
				if (destA != null && !destA.isPassThrough())
					count++;
			}
		}
		return count;
	}

	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationVideo destV = dest.getVideo();
				if (destV != null  && destV.isPassThrough())
					count++;
			}
		}
		return count;
	}
	
	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationVideo destV = dest.getVideo();
				if (destV != null  && !destV.isPassThrough())
					count++;
			}
		}
		return count;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * A second put with the same type replaces the earlier destination.
	 */
	public void putDestination(String transcodeType, TranscoderStreamDestination tDest)
	{
		synchronized(destinations)
		{
			destinations.put(transcodeType, tDest);
		}
	}
	
	public TranscoderStreamDestination getDestination(String transcodeType)
	{
		TranscoderStreamDestination tDest = null;
		synchronized(destinations)
		{
			tDest = destinations.get(transcodeType);
		}
		return tDest;
	}
	
	/**
	 * Returns the removed destination, or null when nothing was stored under that type.
	 */
	public TranscoderStreamDestination removeDestination(String transcodeType)
	{
		TranscoderStreamDestination tDest = null;
		synchronized(destinations)
		{
			tDest = destinations.remove(transcodeType);
		}
		return tDest;
	}
	
	/**
	 * The set is a new copy made under the lock, so callers can iterate it freely and editing it
	 * does not alter the map.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(destinations)
		{
			names.addAll(destinations.keySet());
		}
		return names;
	}
		
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> renditions = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			renditions.addAll(destinations.values());
		}
		return renditions;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(4,""));
		sb.append(FileChunk.getChars(3025,"")+source.toString()+Base64.copyValueOf("90=",59));
		sb.append(FileChunk.getChars(77,""));
		int nRendition = 0;
		// Iterates a copy, so the lock is not held while each destination formats itself.
		for(TranscoderStreamDestination tDest : getDestinations())
		{
			// The separator goes before every rendition but the first, so three destinations
			// produce two separators.
			if (nRendition > 0)
				sb.append(Base64.copyValueOf("/$",3));
			sb.append(tDest.toString());
			nRendition++;
		}
		sb.append("}");
		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
