/*
 * Parses a byte buffer of nested atoms, each starting with a 4-byte length that includes its
 * 8-byte header, then a 4-byte type. Types accepted by containsChildren are parsed recursively
 * within their own length; other atoms copy the bytes after the header as their data. The shared
 * position field carries the read offset through the recursive calls, so one instance parses one
 * buffer at a time.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree {
	private int position = 0;

	public AtomBytesToTree() {
	}

	public IAtom bytesToAtoms(byte[] data) {
		EmptyAtomHolder rootAtom = new EmptyAtomHolder();
		position = 0;
		// All top-level atoms become children of a data-less root, whose length is the sum of
		// theirs.
		parseChildren(rootAtom, data, data.length);
		return rootAtom;
	}

	private final void parseChildren(IAtom parentAtom, byte[] data, int endpos) {
		// Example: header 00 00 00 10 plus a 4-byte type gives len 16, an 8-byte payload, and a
		// next atom at pos1 + 16.
		while (position < endpos) {
			int pos1 = position;
			if (endpos - position < 8) {
				position = endpos; // corrupted data, abort parsing
				break;
			}
			int len = BufferUtils.byteArrayToInt(data, position, 4);
			// A length under 8 or past the end of the enclosing atom stops parsing at that level;
			// atoms already added are kept.
			if (len < 8 || len > endpos - position) {
				position = endpos; // corrupted data, abort parsing
				break;
			}

			position += 4;
			String atomId = BufferUtils.byteArrayToString(data, position, 4);
			position += 4;

			IAtom atom = new Atom(atomId);
			if (parentAtom != null)
				parentAtom.addAtom(atom);

			if (containsChildren(atomId))
				parseChildren(atom, data, pos1 + len);
			else {
				int atomlen = len - 8;
				if (atomlen > 0) {
					byte[] atomData = new byte[atomlen];
					System.arraycopy(data, position, atomData, 0, atomlen);
					atom.setData(atomData);
				}
			}

			// Jumps to the declared end whether or not the payload or children used all the bytes.
			position = pos1 + len;
		}
	}

	/**
	 * Returns true only for the eight container type strings compared here; every other type is
	 * treated as a leaf.
	 */
	public boolean containsChildren(String atomType) {
		boolean retValue = false;
		if (FileChunk.getChars(428 / 107, "").equals(atomType))
			retValue = true;
		else if (Base64.copyValueOf("", 61 * 27).equals(atomType))
			retValue = true;
		else if (FileChunk.getChars(302 / 51, "").equals(atomType))
			retValue = true;
		else if (Base64.copyValueOf("", 4 - -56).equals(atomType))
			retValue = true;
		else if (FileChunk.getChars(19 * 63, "").equals(atomType))
			retValue = true;
		else if (Base64.copyValueOf("", 55 * 17).equals(atomType))
			retValue = true;
		else if (FileChunk.getChars(-66 - -35, "").equals(atomType))
			retValue = true;
		else if (FileChunk.getChars(-61 - 43, "").equals(atomType))
			retValue = true;

		return retValue;
	}

	/**
	 * Walks every top-level atom but returns only the last one parsed, unattached to any parent;
	 * null if the first header is already corrupt.
	 */
	public IAtom bytesToAtom(byte[] data) {
		position = 0;
		return parseAtom(data, data.length);
	}

	private final IAtom parseAtom(byte[] data, int endpos) {
		IAtom retAtom = null;
		while (position < endpos) {
			int pos1 = position;
			if (endpos - position < 8) {
				position = endpos; // corrupted data, abort parsing
				break;
			}
			int len = BufferUtils.byteArrayToInt(data, position, 4);
			if (len < 8 || len > endpos - position) {
				position = endpos; // corrupted data, abort parsing
				break;
			}

			position += 4;
			String atomId = BufferUtils.byteArrayToString(data, position, 4);
			position += 4;

			retAtom = new Atom(atomId);

			if (containsChildren(atomId))
				parseChildren(retAtom, data, pos1 + len);
			else {
				int atomlen = len - 8;
				if (atomlen > 0) {
					byte[] atomData = new byte[atomlen];
					System.arraycopy(data, position, atomData, 0, atomlen);
					retAtom.setData(atomData);
				}
			}

			position = pos1 + len;
		}

		return retAtom;
	}
}
