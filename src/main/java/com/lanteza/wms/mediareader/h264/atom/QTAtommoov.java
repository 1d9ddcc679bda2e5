/*
 * Keeps the tracks of a movie atom in two independent stores: a list in insertion order and a map
 * keyed by track id. Tracks are classified by matching their minf type against the constant lists
 * for audio, video and data. The getVideoTrack, getAudioTrack and getDataTrack methods pick the
 * n-th match of a kind, then drop the result when its stbl atom rejects the format. The atom also
 * carries the udta child and PlayReady media info.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	public static final String[] MINFTYPES_AUDIO = {(Base64.copyValueOf("8!%*", 25*3))};
	public static final String[] MINFTYPES_VIDEO = {(FileChunk.getChars(19*35, ""))};
	/**
	 * A data track may carry either of these two type strings.
	 */
	public static final String[] MINFTYPES_DATA = {(Base64.copyValueOf("mimb", 691/195)), (Base64.copyValueOf("", 501/77))};
	
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();

	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	/**
	 * Writes only the id map. addTrak writes only the list and removeTrak removes from the list
	 * only, so the two stores must be updated separately.
	 */
	public void putTrack(int trackId, QTAtomtrak atomtrak)
	{
		tracksById.put(new Integer(trackId), atomtrak) ;
	}
	
	public QTAtomtrak getTrackById(int trackId)
	{
		return tracksById.get(new Integer(trackId));
	}
	
	public void addTrak(QTAtomtrak atomtrak)
	{
		tracks.add(atomtrak);
	}
	
	public QTAtomtrak removeTrak(int pos)
	{
		return tracks.remove(pos);
	}
	
	/**
	 * A pos at or above the size gives null; a negative pos reaches List.get and throws
	 * IndexOutOfBoundsException.
	 */
	public QTAtomtrak getTrak(int pos)
	{
		if(pos<tracks.size())
			return tracks.get(pos);
		return null;
	}
	
	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
	/**
	 * Returns the pos-th track, counting from 0, whose minf type is in minfTypes, skipping null
	 * list entries. When no match reaches pos, the last match is returned instead; with two audio
	 * tracks, pos 5 yields the second. Null comes back only when nothing matches.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes, int pos)
	{
		Set<String> m = new HashSet<String>();
		for(int i=0; i<minfTypes.length; i++)
			m.add(minfTypes[i]);

		QTAtomtrak trackAudio = null;
		int idx=0;
		for(QTAtomtrak track : tracks)
		{
			if (track != null && m.contains(track.getMinfType()))
			{
				trackAudio = track;
				if (pos==idx)
					break;
				idx++;
			}
		}
		
		return trackAudio;
	}
	
	public int getTrackCountByMinf(String[] minfTypes)
	{
		Set<String> m = new HashSet<String>();
		for(int i=0; i<minfTypes.length; i++)
			m.add(minfTypes[i]);

		int idx = 0;
		for(QTAtomtrak track : tracks)
		{
			if (track != null && m.contains(track.getMinfType()))
			{
				idx++;
			}
		}
		
		return idx;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	/**
	 * The argument is a position among audio tracks as counted by getTrackByMinf, not a key of
	 * tracksById. When no valid track is found, the result is an empty string.
	 */
	public String getAudioTrackLanguage(int audioTrackId)
	{
		QTAtomtrak track = getAudioTrack(audioTrackId);
		if (track == null)
			return "";
		return track.getLanguageStr();
	}

	public String getDataTrackLanguage(int dataTrackId)
	{
		QTAtomtrak track = getDataTrack(dataTrackId);
		if (track == null)
			return "";
		return track.getLanguageStr();
	}
	
	/**
	 * Any null link from the track down to its stbl atom ends in a caught exception, so the track
	 * is returned unchecked. A found track becomes null only when its stbl atom is present and its
	 * format check returns false. getAudioTrack and getDataTrack follow the same pattern with
	 * their own checks.
	 */
	public QTAtomtrak getVideoTrack(int videoTrackId)
	{
		QTAtomtrak trackVideo = null;
		
		trackVideo = getTrackByMinf(MINFTYPES_VIDEO, videoTrackId);

		QTAtomstbl stbl = null;
		try{
			stbl = trackVideo.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidVideoFormat())
				trackVideo = null;
		}
		catch(Exception e)
		{
			// missing track or atoms: keep what was found
		}
		
		return trackVideo;
	}
	
	public QTAtomtrak getAudioTrack(int audioTrackId)
	{
		QTAtomtrak trackAudio = null;
		
		trackAudio = getTrackByMinf(MINFTYPES_AUDIO, audioTrackId);

		QTAtomstbl stbl = null;
		try{
			stbl = trackAudio.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidAudioFormat())
				trackAudio = null;
		}
		catch(Exception e)
		{
			// missing track or atoms: keep what was found
		}
		
		return trackAudio;
	}
	
	public QTAtomtrak getDataTrack(int dataTrackId)
	{
		QTAtomtrak trackData = null;
		
		trackData = getTrackByMinf(MINFTYPES_DATA, dataTrackId);

		QTAtomstbl stbl = null;
		try{
			stbl = trackData.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidDataFormat())
				trackData = null;
		}
		catch(Exception e)
		{
			// missing track or atoms: keep what was found
		}
		
		return trackData;
	}

	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}
	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo=playReadyInfo;
	}
}
