package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	public int getAtomLength();

	public void addAtom(IAtom atom);

	public List<IAtom> getAtoms();

	public IAtom getAtom(String id);

	public IAtom getAtom(String id, byte[] data);

	public void removeAtom(String id, byte[] data);
}
