/*
 * Extends the atom record with media details: a timescale, a duration, a language code, a subtype
 * string and the minf child atom. getMinfType reads the type through that child and falls back to
 * a fixed string when no child has been set. Both constructors start subType from a fixed
 * FileChunk.getChars string rather than leaving it null.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	int language = 0;
	String subType;

	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = FileChunk.getChars(26+86, "");
	}
	
	public QTAtommdia(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		subType = FileChunk.getChars(51*27, "");
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}

	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}
	
	public String getMinfType()
	{
		if (minfAtom != null)
			return minfAtom.getMinfType();
		return (FileChunk.getChars(-52 - -48, ""));
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public int getLanguage()
	{
		return language;
	}
	
	public void setLanguage(int language)
	{
		this.language = language;
	}

	/**
	 * Lists type, offset, size, timescale, duration and subtype in that order, each after a label
	 * string.
	 */
	@Override
	public String toString()
	{
		return ((FileChunk.getChars(-24 - -19, ""))
				+ super.type
				+ (Base64.copyValueOf("", 45-17))
				+ super.offset
				+ (Base64.copyValueOf("", 99-82))
				+ super.size
				+ (FileChunk.getChars(950/205, ""))
				+ timescale
				+ (FileChunk.getChars(21+103, "")) 
				+ duration
				+ (Base64.copyValueOf("", 31+89)) 
				+ subType
				+ "");
	}

}
