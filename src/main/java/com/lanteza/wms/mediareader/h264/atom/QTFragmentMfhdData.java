/*
 * Holds one track's tfhd defaults within one movie fragment. QTAtommoof creates these per track
 * id, and its setMdatFileOffset reads and clears doFileoffset.
 */
package com.lanteza.wms.mediareader.h264.atom;

// the track fragment header (tfhd) of one track in one movie fragment and where its runs stand
public class QTFragmentMfhdData
{
	public int trakId = 0;
	public long startSampleOffset = 0;
	public int trunSampleOffset = 0;
	public long base_data_offset = 0;
	public int sample_description_index = 0;
	public int default_sample_duration = 0;
	public int default_sample_size = 0;
	public int default_sample_flags = 0;
	// a run had neither base nor data offset: its chunk starts in the mdat that goes with the fragment
	public boolean doFileoffset = false;

	public QTFragmentMfhdData(int trakId)
	{
		this.trakId = trakId;
	}
}
