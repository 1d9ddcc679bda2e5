/*
 * Holds the minf type string and the stbl child of a media atom. The type starts as a fixed
 * FileChunk.getChars string, and the stbl child stays null until setStblAtom is called, so readers
 * of getStblAtom must handle null.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;

public class QTAtomminf extends QTAtom
{
	String minfType;
	QTAtomstbl stblAtom;

	public QTAtomminf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		minfType = (FileChunk.getChars(-5-17, ""));
		stblAtom = null;
	}

	public QTAtomminf(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		minfType = (FileChunk.getChars(13*51, ""));
		stblAtom = null;
	}

	public String getMinfType()
	{
		return minfType;
	}

	public void setMinfType(String minfType)
	{
		this.minfType = minfType;
	}

	public QTAtomstbl getStblAtom()
	{
		return stblAtom;
	}

	public void setStblAtom(QTAtomstbl stblAtom)
	{
		this.stblAtom = stblAtom;
	}
	
	
}
