/*
 * Collects, per movie fragment, the track fragment headers in the order their tracks first appear.
 * Once the fragment's mdat data position is known, setMdatFileOffset places the runs that had no
 * explicit offset there, one track after another. The placement is stored in the matching
 * QTFragmentTrakData that the container holds.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.ArrayList;
import java.util.List;

// movie fragment box: the track fragments it holds, in file order
public class QTAtommoof extends QTAtom
{
	long moofFileOffset = 0;
	List<QTFragmentMfhdData> fragmentTraks = new ArrayList<QTFragmentMfhdData>();

	public QTAtommoof(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoof(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	// file position just past the moof box header
	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		// Linear search by track id. An unseen id gets a new entry appended to the end of the
		// list, so the list order is the order of first appearance.
		for (QTFragmentMfhdData fragMfhd : fragmentTraks)
		{
			if (fragMfhd.trakId == trackId)
				return fragMfhd;
		}
		QTFragmentMfhdData fragMfhd = new QTFragmentMfhdData(trackId);
		fragmentTraks.add(fragMfhd);
		return fragMfhd;
	}

	// runs without offsets have their data one after the other from the start of the mdat data
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer mediaContainer)
	{
		// The offset is chained from track to track. With mdat data at 1000 and the first track's
		// waiting samples being 100 and 200 bytes, that track's chunk gets 1000 and the next
		// track's chunk gets 1300.
		long offset = mdatFileOffset;
		for (QTFragmentMfhdData fragMfhd : fragmentTraks)
		{
			if (!fragMfhd.doFileoffset)
				continue;
			QTFragmentTrakData fragTrak = mediaContainer.getFragmentTrakData(fragMfhd.trakId);
			offset = fragTrak.fillMissingChunkFileOffsets(offset);
			// Clearing the flag keeps a second call from placing the same track again.
			fragMfhd.doFileoffset = false;
		}
	}
}
