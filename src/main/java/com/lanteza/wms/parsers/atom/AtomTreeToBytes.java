package com.lanteza.wms.parsers.atom;

public class AtomTreeToBytes
{
	public AtomTreeToBytes()
	{
	}

	// serializes an atom tree; a holder of top level atoms writes its children only
	public byte[] toBytes(IAtom root)
	{
		byte[] ret = new byte[root.getAtomLength()];
		int pos = 0;
		if (root instanceof EmptyAtomHolder)
		{
			for (IAtom atom : root.getAtoms())
				pos = writeAtom(atom, ret, pos);
		}
		else
			pos = writeAtom(root, ret, pos);
		return ret;
	}

	private final int writeAtom(IAtom atom, byte[] dest, int pos)
	{
		int len = atom.getAtomLength();
		dest[pos + 0] = (byte)((len >> 24) & 0xff);
		dest[pos + 1] = (byte)((len >> 16) & 0xff);
		dest[pos + 2] = (byte)((len >> 8) & 0xff);
		dest[pos + 3] = (byte)(len & 0xff);
		byte[] id = atom.getId().getBytes();
		for (int i = 0; i < 4; i++)
			dest[pos + 4 + i] = (i < id.length) ? id[i] : (byte)' ';
		pos += Atom.ATOM_HEADER_SIZE;

		byte[] data = atom.getData();
		if (data != null)
		{
			System.arraycopy(data, 0, dest, pos, data.length);
			pos += data.length;
		}
		else
		{
			for (IAtom child : atom.getAtoms())
				pos = writeAtom(child, dest, pos);
		}
		return pos;
	}
}
