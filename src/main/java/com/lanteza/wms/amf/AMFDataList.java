/*
 * Holds an ordered list of AMF values and converts it to and from a byte stream. Decoding reads
 * one inner value after another until the buffer has no bytes left. Encoding writes each item in
 * turn and inserts a switch marker before any item that needs the target encoding. Both directions
 * reset the context's object encoding to 0 after every item, so each top-level value starts out as
 * AMF0 again. The typed getters cast the stored item to AMFDataItem and fall back to a default
 * when the slot is missing or null.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

public class AMFDataList extends AMFData
{
	/**
	 * Raw list of AMFData elements; null entries can be placed here through add or set, and
	 * readers treat them as missing.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		type = 0x0A;
	}

	public AMFDataList(byte[] inBuf)
	{
		type = 0x0A;
		deserialize(ByteBuffer.wrap(inBuf));
	}

	/**
	 * The third argument is passed to ByteBuffer.wrap as a length, so decoding covers buf[start,
	 * start + end).
	 */
	public AMFDataList(byte[] buf, int start, int end)
	{
		type = 0x0A;
		deserialize(ByteBuffer.wrap(buf, start, end));
	}

	public AMFDataList(ByteBuffer inBuf)
	{
		type = 0x0A;
		deserialize(inBuf);
	}

	public AMFDataList(ByteBuffer inBuf, AMFDataContextDeserialize ctx)
	{
		type = 0x0A;
		deserialize(inBuf, ctx);
	}

	/**
	 * Only the upper bound is checked; a negative index reaches List.remove and throws
	 * IndexOutOfBoundsException.
	 */
	public AMFData remove(int index)
	{
		if (index < items.size())
			return (AMFData) items.remove(index);
		return null;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData value)
	{
		items.add(value);
	}

	public void add(String value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(Date value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(int index, AMFData value)
	{
		items.add(index, value);
	}

	public void add(int index, String value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, double value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, int value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, long value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, Date value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, boolean value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void set(int index, AMFData value)
	{
		items.set(index, value);
	}

	public void set(int index, String value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, double value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, int value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, long value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, Date value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, boolean value)
	{
		items.set(index, new AMFDataItem(value));
	}

	/**
	 * Returns -1 for an index past the end, a null slot, or any exception raised on lookup (for
	 * example a negative index).
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= items.size())
				return -1;
			AMFData item = (AMFData) items.get(index);
			if (item == null)
				return -1;
			return item.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.getChars(522 / 156, "") + e.toString());
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * A negative index throws inside the try, is logged, and yields null just like an index past
	 * the end.
	 */
	public AMFData get(int index)
	{
		try
		{
			if (index >= items.size())
				return null;
			return (AMFData) items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.getChars(77 - 58, "") + e.toString());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The item at index must be an AMFDataItem or the cast throws; a missing item gives null here
	 * and 0 or false in the numeric and boolean getters below.
	 */
	public String getString(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null) ? item.toString() : null;
	}

	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null) ? item.intValue() : 0;
	}

	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null) ? item.longValue() : 0L;
	}

	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null) ? item.doubleValue() : 0;
	}

	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null) ? item.floatValue() : 0f;
	}

	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null) ? item.shortValue() : (short) 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null) ? item.byteValue() : (byte) 0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null) ? item.booleanValue() : false;
	}

	/**
	 * Returns the Date only when the item's type is 11; an item of any other type gives null
	 * instead of a conversion.
	 */
	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return (item != null) ? (item.getType() == 11) ? (Date) item.getValue() : null : null;
	}

	/**
	 * Casts without a type check, so the item must be an AMFDataObj or a subclass of it.
	 */
	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj) get(index);
	}

	public void deserialize(ByteBuffer inBuf)
	{
		deserialize(inBuf, AMFData.createContextDeserialize());
	}

	/**
	 * Items are appended in stream order; a null result is logged and skipped, so size() can be
	 * smaller than the number of values read. Decoding errors are logged and stop the loop, and
	 * items read so far are kept.
	 */
	public void deserialize(ByteBuffer inBuf, AMFDataContextDeserialize ctx)
	{
		try
		{
			while (inBuf.hasRemaining())
			{
				AMFData item = deserializeInnerObject(inBuf, ctx);
				if (item != null)
				{
					items.add(item);
				}
				else
				{
					WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.getChars(48 + 95, ""));
				}
				// Matches the reset in serialize: a switch marker changes the encoding for one
				// value only.
				ctx.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// The log line includes position and limit, so the failing offset can be found; the
			// full byte dump happens only when debug logging is on.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.getChars(1076 / 220, "") + inBuf.position() + "" + inBuf.limit() + FileChunk.getChars(119 + 33, "") + e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.getChars(74 - 49, "") + DebugUtils.formatBytes(inBuf.array()) + FileChunk.getChars(59 * 11, ""));
				e.printStackTrace();
			}
		}
	}

	public void serialize(DataOutputStream outStream)
	{
		serialize(outStream, AMFData.createContextSerialize(0), null);
	}

	public void serialize(DataOutputStream outStream, int clientEncoding)
	{
		serialize(outStream, AMFData.createContextSerialize(clientEncoding), null);
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize ctx)
	{
		serialize(outStream, ctx, null);
	}

	/**
	 * Writes the prepend bytes unchanged, then every item. Example with target encoding 3 and
	 * items [a, b], where only b triggers the switch: a is written in AMF0, then byte 17, then b
	 * in encoding 3.
	 */
	public void serialize(DataOutputStream outStream, AMFDataContextSerialize ctx, byte[] prepend)
	{
		try
		{
			if (prepend != null)
			{
				outStream.write(prepend);
			}

			int targetEncoding = ctx.getTargetEncoding();

			ListIterator itr = items.listIterator();
			AMFData item;
			while (itr.hasNext())
			{
				item = (AMFData) itr.next();

				// No marker is written when the context is already at or above the target, for
				// example when the target is 0.
				if (ctx.getObjectEncoding() < targetEncoding)
				{
					if (triggerAMF3Switch(item))
					{
						// switch marker before an AMF3 encoded value
						outStream.write(17);
						ctx.setObjectEncoding(targetEncoding);
					}
				}

				item.serialize(outStream, ctx);
				ctx.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.getChars(73 + 37, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	public byte[] serialize(int clientEncoding)
	{
		return serialize(AMFData.createContextSerialize(clientEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize ctx)
	{
		return serialize(ctx, null);
	}

	/**
	 * Exceptions are logged inside the stream variant, so the returned array may hold only the
	 * bytes written before a failure.
	 */
	public byte[] serialize(AMFDataContextSerialize ctx, byte[] prepend)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		serialize(dos, ctx, prepend);
		return bos.toByteArray();
	}

	/**
	 * Returns the backing list itself, so changes made through it affect this object directly.
	 */
	public Object getValue()
	{
		return items;
	}

	/**
	 * Writes one line per item, prefixed with its index; items of type 3 get a different separator
	 * from all other items.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.copyValueOf("", 201 / 33));
		ListIterator itr = items.listIterator();
		int i = 0;
		while (itr.hasNext())
		{
			AMFData item = (AMFData) itr.next();
			if (item.getType() == 3)
			{
				buf.append("" + i + FileChunk.getChars(46 - 59, "") + item.toString() + "\n");
			}
			else
			{
				buf.append("" + i + FileChunk.getChars(426 / 73, "") + item.toString() + "\n");
			}
			i++;
		}
		return buf.toString();
	}
}
