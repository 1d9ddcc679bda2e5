/*
 * Builds AMFDataList messages, serializes them and checks the exact bytes against AMF0 and AMF3
 * encodings, then parses those bytes back. AMF0 results come from list.serialize(). AMF3 client
 * results come from forAMF3Client, which serializes with an AMF0 context whose target encoding is
 * 3. The tests cover round trips, the per-value 0x11 switch, reference tables for objects and
 * strings, AMF3 integer widths, and how the reader handles broken input.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

// the values of an RTMP command or data message: an AMF0 list, AMF3 values behind the 0x11 switch
public class AMFDataListTest
{
	private static AMFDataObj object(String key, String value)
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put(key, value);
		return obj;
	}

	/**
	 * Ints are cast to bytes, so bytes above 127 can be written unsigned, such as 0xFF.
	 */
	private static byte[] bytes(int... values)
	{
		byte[] ret = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			ret[i] = (byte) values[i];
		return ret;
	}

	// as the server writes a message for an AMF3 client: AMF0, switching to AMF3 where it must
	private static byte[] forAMF3Client(AMFDataList list)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		ctx.setTargetEncoding(3);
		return list.serialize(ctx);
	}

	// the job: a list of AMF0 values written and read back
	@Test
	public void roundTripAMF0()
	{
		Date date = new Date(1234567890123L);
		AMFDataObj inner = object("k", "v");
		AMFDataObj obj = new AMFDataObj();
		obj.put("n", 3);
		obj.put("inner", inner);
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem(true));
		array.add(new AMFDataItem("e"));
		AMFDataList list = new AMFDataList();
		list.add("abc");
		list.add(1.5);
		list.add(false);
		list.add(new AMFDataItem());
		list.add(date);
		list.add(obj);
		list.add(array);

		byte[] data = list.serialize();

		// 0x02 marks a string with the two-byte big-endian length 0 3, then abc; the 0x00 that
		// follows is the number marker of 1.5.
		assertArrayEquals(bytes(0x02, 0, 3, 'a', 'b', 'c', 0x00), Arrays.copyOf(data, 7));
		AMFDataList read = new AMFDataList(data);
		assertEquals(7, read.size());
		assertEquals("abc", read.getString(0));
		assertEquals(1.5, read.getDouble(1), 0.0);
		assertEquals(false, read.getBoolean(2));
		assertEquals(AMFData.DATA_TYPE_NULL, read.getType(3));
		assertEquals(date, read.getDate(4));
		AMFDataObj readObj = read.getObject(5);
		// Object keys come back in insertion order.
		assertEquals(Arrays.asList("n", "inner"), readObj.getKeys());
		assertEquals(3, readObj.getInt("n"));
		assertEquals("v", readObj.getObject("inner").getString("k"));
		AMFDataArray readArray = (AMFDataArray) read.get(6);
		assertEquals(2, readArray.size());
		assertEquals("e", readArray.get(1).toString());
		// Serializing the parsed list again gives identical bytes.
		assertArrayEquals(data, read.serialize());
	}

	// for an AMF3 client only objects and arrays switch (0x11) to AMF3; strings and numbers stay AMF0
	@Test
	public void amf3SwitchOnlyForObjectsAndArrays()
	{
		AMFDataList list = new AMFDataList();
		list.add("s");
		list.add(object("k", "v"));

		// An inline AMF3 string header is length*2+1, so 0x03 is one character and 0x01, a
		// zero-length string, closes the dynamic keys. 0x0B is the traits header for inline,
		// dynamic traits with no sealed members.
		byte[] data = forAMF3Client(list);

		// AMF0 string; switch; AMF3 object, dynamic anonymous class, key "k", AMF3 string "v", end
		assertArrayEquals(bytes(0x02, 0, 1, 's', 0x11, 0x0A, 0x0B, 0x01, 0x03, 'k', 0x06, 0x03, 'v', 0x01), data);
		AMFDataList read = new AMFDataList(data);
		assertEquals("s", read.getString(0));
		assertEquals("v", read.getObject(1).getString("k"));
	}

	// AMF3 sends a value already sent as a reference to it: objects by object index, strings by string index
	@Test
	public void amf3References()
	{
		AMFDataObj shared = object("k", "v");
		AMFDataList list = new AMFDataList();
		list.add(shared);
		list.add(shared);
		list.add(object("k", "w"));

		byte[] data = forAMF3Client(list);

		byte[] first = bytes(0x11, 0x0A, 0x0B, 0x01, 0x03, 'k', 0x06, 0x03, 'v', 0x01);
		// 0x00 has its low bit clear, so it is a reference, here to object index 0, the first
		// object.
		byte[] again = bytes(0x11, 0x0A, 0x00);
		// Key k is sent as string reference 0x00, since the string table spans the whole message
		// across the separate 0x11 switches; only w is new.
		byte[] third = bytes(0x11, 0x0A, 0x0B, 0x01, 0x00, 0x06, 0x03, 'w', 0x01);
		assertArrayEquals(first, Arrays.copyOfRange(data, 0, 10));
		assertArrayEquals(again, Arrays.copyOfRange(data, 10, 13));
		assertArrayEquals(third, Arrays.copyOfRange(data, 13, data.length));

		AMFDataList read = new AMFDataList(data);
		assertEquals(3, read.size());
		// Parsing a reference yields the same instance, not a copy.
		assertSame(read.get(0), read.get(1));
		assertNotSame(read.get(0), read.get(2));
		assertEquals("w", read.getObject(2).getString("k"));

		// AMF0 reference (0x07) to the first object of the message
		AMFDataList amf0 = new AMFDataList(bytes(0x03, 0, 1, 'k', 0x02, 0, 1, 'v', 0, 0, 0x09, 0x07, 0, 0));
		assertEquals(2, amf0.size());
		assertSame(amf0.get(0), amf0.get(1));
	}

	// AMF3 integers are 29 bit, 1 to 4 bytes, signed; larger numbers go as doubles; a mixed array keeps
	// its dense part (keys 0, 1 ...) and its named part
	@Test
	public void amf3IntegersInAMixedArray()
	{
		// 0x0FFFFFFF and -0x10000000 are the 29-bit limits; 0x10000000 and 0.25 fall outside them
		// and must go as doubles.
		double[] values = { 5, 200, -1, 0x0FFFFFFF, -0x10000000, 0x10000000, 0.25 };
		AMFDataMixedArray array = new AMFDataMixedArray();
		for (int i = 0; i < values.length; i++)
			array.put(String.valueOf(i), new AMFDataItem(values[i]));
		array.put("name", "x");
		AMFDataList list = new AMFDataList();
		list.add(array);

		// 0x0F = 7*2+1 marks seven dense values inline, and 0x09 = 4*2+1 is the header of the key
		// name.
		byte[] data = forAMF3Client(list);

		// switch, array, 7 dense values, named part: key "name"
		assertArrayEquals(bytes(0x11, 0x09, 0x0F, 0x09, 'n', 'a', 'm', 'e'), Arrays.copyOf(data, 8));
		// 200 takes 2 bytes, -1 takes 4
		byte[] dense = bytes(0x04, 0x05, 0x04, 0x81, 0x48, 0x04, 0xFF, 0xFF, 0xFF, 0xFF);
		// After name come its value 0x06 0x03 x (3 bytes) and the 0x01 that ends the named part,
		// so the dense values start at byte 12.
		int denseAt = 8 + 3 + 1;
		// 200 is 0x81 0x48: a set high bit continues, and (1 << 7) | 0x48 = 128 + 72. -1 fills all
		// 29 bits, so it takes four bytes.
		assertArrayEquals(dense, Arrays.copyOfRange(data, denseAt, denseAt + dense.length));

		AMFDataMixedArray read = (AMFDataMixedArray) new AMFDataList(data).get(0);
		assertEquals(AMFData.DATA_TYPE_MIXED_ARRAY, read.getType());
		// Every value reads back exactly, whether it went over the wire as an integer or a double.
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], ((AMFDataItem) read.get(String.valueOf(i))).doubleValue(), 0.0);
		assertEquals("x", read.getString("name"));
	}

	// malformed input: reading stops or skips without throwing; what was read before stays
	@Test
	public void malformedInput()
	{
		// a string cut short after a number
		AMFDataList cut = new AMFDataList(bytes(0x00, 0x3F, 0xF0, 0, 0, 0, 0, 0, 0, 0x02, 0, 9, 'a', 'b'));
		// 0x3F 0xF0 and six zero bytes are 1.0. The string claims 9 characters but only 2 remain,
		// so it is dropped and the 1.0 kept.
		assertEquals(1, cut.size());
		assertEquals(1.0, cut.getDouble(0), 0.0);

		// an unknown type marker is skipped
		AMFDataList unknown = new AMFDataList(bytes(0x02, 0, 1, 'a', 0x42, 0x01, 0x01));
		// 0x42 is not a type marker; one byte is skipped, and 0x01 0x01 reads as boolean true.
		assertEquals(2, unknown.size());
		assertEquals("a", unknown.getString(0));
		assertTrue(unknown.getBoolean(1));

		// an AMF3 reference to an object never sent gives no value
		AMFDataList badRef = new AMFDataList(bytes(0x11, 0x0A, 0x04));
		// 0x04 is 2 << 1 with the low bit clear: a reference to object 2, which was never sent.
		assertEquals(0, badRef.size());
	}
}
