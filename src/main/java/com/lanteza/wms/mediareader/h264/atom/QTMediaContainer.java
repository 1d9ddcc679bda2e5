/*
 * Holds the movie box and, per track id, the samples gathered from movie fragments. flush pushes
 * each gathered track's data into that track's sample tables once all fragments are read.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// the whole MP4/QuickTime file: its movie box and, for fragmented files, the samples of the movie fragments
public class QTMediaContainer extends QTAtom
{
	QTAtommoov moovAtom = null;
	boolean fragmented = false;
	/**
	 * Insertion order is kept, so flush visits tracks in the order they first appeared.
	 */
	Map<Integer, QTFragmentTrakData> fragmentTraks = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		// Gets or creates: the first request for an id makes an empty entry and later requests
		// return that same object.
		Integer key = new Integer(trackId);
		QTFragmentTrakData fragTrak = fragmentTraks.get(key);
		if (fragTrak == null)
		{
			fragTrak = new QTFragmentTrakData(trackId);
			fragmentTraks.put(key, fragTrak);
		}
		return fragTrak;
	}

	// moves the samples of the movie fragments into the sample tables of their tracks
	public void flush()
	{
		// Without a movie box there are no tracks to write into, so nothing happens.
		if (moovAtom == null)
			return;
		for (QTFragmentTrakData fragTrak : fragmentTraks.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(fragTrak.getTrackId());
			// Fragment data whose track id has no track in the movie box is skipped.
			if (trak != null)
				fragTrak.flush(trak);
		}
	}
}
