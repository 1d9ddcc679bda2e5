package com.lanteza.wms.mediareader.h264.hint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QTHintEntriesTest
{
	// an RTP hint sample that lies 6 bytes into its buffer: one packet, sequence number 7, payload type 96, with a
	// no-op data entry and then 500 bytes from sample 3 at offset 10; each data entry takes 16 bytes
	@Test
	public void parsesAHintSampleAtItsOffset()
	{
		byte[] data = new byte[6 + 4 + 12 + 2 * 16];
		int p = 6;
		data[p + 1] = 1;					// entry count
		p += 4;
		data[p + 5] = 96;					// header info
		data[p + 7] = 7;					// sequence number
		data[p + 11] = 2;					// data entry count
		p += 12 + 16;						// the no-op entry is all zero
		data[p] = QTHintEntry.DATAMODE_SAMPLE;
		data[p + 2] = 0x01;
		data[p + 3] = (byte)0xF4;			// length 500
		data[p + 7] = 3;					// sample number, 1 based
		data[p + 11] = 10;					// offset

		QTHintEntries entries = new QTHintEntries();
		entries.parseEntry(data, 6, data.length - 6);

		assertEquals(1, entries.entryCount);
		QTHintEntry entry = entries.hintEntries[0];
		assertEquals(7, entry.seqNum);
		assertEquals((byte)0x80, entry.headerInfo[0]);
		assertEquals(96, entry.headerInfo[1]);
		assertEquals(2, entry.dataCount);
		QTHintDataEntry sample = entry.dataEntries[1];
		assertEquals(QTHintEntry.DATAMODE_SAMPLE, sample.dataSource);
		assertEquals(500, sample.length);
		assertEquals(2, sample.sampleNumber);
		assertEquals(10, sample.offset);
	}
}
