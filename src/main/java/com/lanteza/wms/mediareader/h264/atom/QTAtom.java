/*
 * Describes one atom of a QuickTime-style file by its type string, its start offset in the file,
 * its total size and its header size. getDataSize gives the payload length, e.g. size 1000 with an
 * 8-byte header gives 992. The copy constructor carries these four fields, and subclasses take a
 * plain QTAtom the same way to turn it into a typed atom. isType compares type by exact string
 * equality.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtom 
{
	public static final String ATOM_UNKNOWN = "";
	
	String type = ATOM_UNKNOWN;
	long offset = 0;
	long size = 0;
	long headerSize = 0;
	
	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type = type;
		this.offset = offset;
		this.size = size;
		this.headerSize = headerSize;
	}
	
	public QTAtom(QTAtom atom)
	{
		this.type = atom.type;
		this.offset = atom.offset;
		this.size = atom.size;
		this.headerSize = atom.headerSize;
	}
	
	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public long getSize()
	{
		return size;
	}

	public void setSize(long size)
	{
		this.size = size;
	}

	public long getOffset()
	{
		return offset;
	}

	public void setOffset(long offset)
	{
		this.offset = offset;
	}

	public long getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(long headerSize)
	{
		this.headerSize = headerSize;
	}
	
	public long getDataSize()
	{
		return (size-headerSize);
	}
	
	public String toString()
	{
		return ((Base64.copyValueOf("", -58 - -46)) + type + (Base64.copyValueOf("", 5*33))+ offset + (FileChunk.getChars(19-28, "")) + size + "");
	}

	public boolean isType(String typeName)
	{
		return type.equals(typeName);
	}
	
}
