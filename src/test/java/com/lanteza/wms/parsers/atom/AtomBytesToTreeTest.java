/*
 * Round-trips ISO BMFF movie fragment boxes. box() writes the size and type header, tfhd() and
 * trun() build a track fragment header and a track run, AtomBytesToTree parses bytes into an atom
 * tree, AtomDetailParser reads their fields, and AtomTreeToBytes writes the tree back. The second
 * test checks where parsing stops when a box length does not fit.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class AtomBytesToTreeTest
{
	private static byte[] box(String type, byte[] body)
	{
		// The size counts the eight header bytes. ByteBuffer writes big endian by default, and
		// getBytes() gives the four type characters.
		ByteBuffer b = ByteBuffer.allocate(8 + body.length);
		b.putInt(8 + body.length);
		b.put(type.getBytes());
		b.put(body);
		return b.array();
	}

	// tfhd: track 2, default duration 1024, default size 300
	static byte[] tfhd()
	{
		// Flags 0x18 are default sample duration (0x08) and default sample size (0x10). Without
		// 0x01 there is no base data offset, which the parser reports as -1.
		return box("tfhd", ByteBuffer.allocate(16).putInt(0x000018).putInt(2).putInt(1024).putInt(300).array());
	}

	// trun: data offset, first sample flags, then size and composition offset for each of three samples
	static byte[] trun()
	{
		ByteBuffer b = ByteBuffer.allocate(4 + 4 + 4 + 4 + 3 * 8);
		// Flags 0x000A05 are data offset, first sample flags, per-sample size and per-sample
		// composition offset. With no duration flag, every record's duration reads 0.
		b.putInt(0x000A05).putInt(3).putInt(120).putInt(0x02000000);
		// Three records of size and composition offset: 500 and 2000, 100 and -1000, 200 and 0.
		// The negative offset must come back signed.
		b.putInt(500).putInt(2000).putInt(100).putInt(-1000).putInt(200).putInt(0);
		return box("trun", b.array());
	}

	// a fragment's boxes from bytes, then the fields of their headers
	@Test
	public void parsesFragmentBoxesAndTheirFields()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each call builds a new array, so calling tfhd() twice writes the same bytes.
		out.write(tfhd(), 0, tfhd().length);
		out.write(trun(), 0, trun().length);
		byte[] bytes = out.toByteArray();

		IAtom root = new AtomBytesToTree().bytesToAtoms(bytes);
		assertEquals(2, root.getAtoms().size());
		TfhdData tfhd = AtomDetailParser.parseTfhdAtom(root.getAtoms().get(0));
		assertEquals(2, tfhd.trackId);
		assertEquals(-1, tfhd.baseDataOffset);
		assertEquals(1024, tfhd.defaultSampleDuration);
		assertEquals(300, tfhd.defaultSampleSize);

		TrunData trun = AtomDetailParser.parseTrunAtom(root.getAtom("trun"));
		assertEquals(120, trun.dataOffset);
		assertEquals(0x02000000, trun.firstSampleFlags);
		assertEquals(3, trun.records.size());
		assertEquals(500, trun.records.get(0).size);
		assertEquals(2000, trun.records.get(0).ctts);
		assertEquals(-1000, trun.records.get(1).ctts);
		assertEquals(0, trun.records.get(2).duration);

		// and back to the same bytes
		assertArrayEquals(bytes, new AtomTreeToBytes().toBytes(root));
	}

	// a box longer than what is left, or shorter than its header, ends the parse; the boxes before it stay
	@Test
	public void stopsAtCorruptBoxLength()
	{
		byte[] good = tfhd();
		// Twelve zero bytes follow the good box. Setting the low byte of their size field gives
		// first a length of 100, more than the 12 bytes left, then 4, less than a box header.
		byte[] bytes = new byte[good.length + 12];
		System.arraycopy(good, 0, bytes, 0, good.length);
		bytes[good.length + 3] = 100;
		assertEquals(1, new AtomBytesToTree().bytesToAtoms(bytes).getAtoms().size());
		bytes[good.length + 3] = 4;
		assertEquals(1, new AtomBytesToTree().bytesToAtoms(bytes).getAtoms().size());

		// a sample count larger than the table: only the records present
		byte[] t = trun();
		// Drops the last record: the trun box is 48 bytes and the cut copy 40. Its size byte is
		// patched to match, while its sample count still says 3.
		byte[] cut = new byte[t.length - 8];
		System.arraycopy(t, 0, cut, 0, cut.length);
		cut[3] = (byte)cut.length;
		TrunData trun = AtomDetailParser.parseTrunAtom(new AtomBytesToTree().bytesToAtom(cut));
		assertEquals(2, trun.records.size());
	}
}
