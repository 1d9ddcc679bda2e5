package com.lanteza.wms.parsers.atom;

public class Atom extends AtomBase
{
	public static final int ATOM_HEADER_SIZE = 8;

	public Atom(String atomname)
	{
		super(atomname);
	}

	// header plus either the data or the children
	public int getAtomLength()
	{
		if (getData() != null)
			return ATOM_HEADER_SIZE + getDataLen();
		return ATOM_HEADER_SIZE + getChildrenAtomLength();
	}
}
