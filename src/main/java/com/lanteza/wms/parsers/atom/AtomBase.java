/*
 * Tree node for atom-structured media data, holding a type id, optional raw payload bytes and an
 * ordered list of child atoms. Children are found or removed either by id alone or by id plus a
 * required leading byte sequence in their data, and the first match in list order wins. Child
 * lengths come from each atom's getAtomLength, summed by getChildrenAtomLength for containers.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom {
	private String atomType = null;
	/**
	 * Returned directly by getAtoms, so callers edit this live list.
	 */
	private List<IAtom> atoms = new ArrayList<IAtom>();
	private byte[] data = null;

	public AtomBase(String atomname) {
		this.atomType = atomname;
	}

	@Override
	public String getId() {
		return atomType;
	}

	@Override
	public byte[] getData() {
		return this.data;
	}

	@Override
	public int getDataLen() {
		// An atom without data counts as length 0 rather than throwing.
		if (data == null)
			return 0;
		return data.length;
	}

	@Override
	public void setData(byte[] data) {
		this.data = data;
	}

	public int getChildrenAtomLength() {
		int childrenLength = 0;
		for (IAtom atom : atoms)
			childrenLength += atom.getAtomLength();

		return childrenLength;
	}

	public List<IAtom> getAtoms() {
		return this.atoms;
	}

	@Override
	public void addAtom(IAtom atom) {
		atoms.add(atom);
	}

	public IAtom getAtom(String id) {
		int len = atoms.size();
		for (int i = 0; i < len; i++) {
			IAtom atom = atoms.get(i);
			if (id.equals(atom.getId()))
				return atom;
		}

		return null;
	}

	/**
	 * Null data returns null and empty data falls back to id-only lookup; otherwise children whose
	 * data is shorter than the prefix are skipped before the prefix test.
	 */
	public IAtom getAtom(String id, byte[] data) {
		if (data == null)
			return null;
		int dataLen = data.length;
		if (dataLen == 0)
			return getAtom(id);

		int len = atoms.size();
		for (int i = 0; i < len; i++) {
			IAtom atom = atoms.get(i);
			if (id.equals(atom.getId())) {
				int currDataLen = atom.getDataLen();
				if (dataLen <= currDataLen) {
					if (BufferUtils.startsWith(atom.getData(), data))
						return atom;
				}
			}
		}

		return null;
	}

	/**
	 * Only the first child with this id is removed; later duplicates stay.
	 */
	public void removeAtom(String id) {
		int index = -1;
		for (int i = 0; i < atoms.size(); i++) {
			IAtom atom = atoms.get(i);
			if (id.equals(atom.getId())) {
				index = i;
				break;
			}
		}

		if (index != -1)
			atoms.remove(index);
	}

	/**
	 * Same matching as getAtom(id, data): null data removes nothing and empty data removes by id
	 * alone.
	 */
	public void removeAtom(String id, byte[] data) {
		if (data == null)
			return;
		int dataLen = data.length;
		if (dataLen == 0) {
			removeAtom(id);
			return;
		}

		int index = -1;
		for (int i = 0; i < atoms.size(); i++) {
			IAtom atom = atoms.get(i);
			if (id.equals(atom.getId())) {
				int currDataLen = atom.getDataLen();
				if (dataLen <= currDataLen) {
					if (BufferUtils.startsWith(atom.getData(), data)) {
						index = i;
						break;
					}
				}
			}
		}

		if (index != -1)
			atoms.remove(index);
	}

	public String toString() {
		return String.format(Base64.copyValueOf("", 31 * 53), this.getId(), this.getDataLen(), getDebugAtomBytes(this.data));
	}

	/**
	 * Shows at most the first 16 bytes, with newlines removed so the dump fits on one line.
	 */
	protected String getDebugAtomBytes(byte[] atomData) {
		if (atomData == null)
			return "";
		return DebugUtils.formatBytes(atomData, 0, Math.min(atomData.length, 16)).replaceAll("\n", "");
	}
}
