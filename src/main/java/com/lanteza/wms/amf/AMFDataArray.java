/*
 * A dense AMF array: a list of AMFData values that reads and writes itself as an AMF0 strict array
 * or as an AMF3 array with an empty associative part. Nulls are stored as null items, so get never
 * returns null for an index in range. The array joins the reference table before its items are
 * read, and in AMF3 before they are written, so a nested reference to it resolves to the same
 * index on both sides.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer inBuf, AMFDataContextDeserialize ctx)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(inBuf, ctx);
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData value)
	{
		items.add(value == null ? new AMFDataItem() : value);
	}

	public AMFData get(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.remove(index);
	}

	public Object getValue()
	{
		// Returns the live list, so changing the result changes this array.
		return items;
	}

	public void deserialize(ByteBuffer inBuf, AMFDataContextDeserialize ctx)
	{
		try
		{
			int count;
			if (ctx.isAMF0())
			{
				count = inBuf.getInt();
			}
			else
			{
				// the U29 header and the empty key of the associative part were read by the caller
				count = (ctx.isIntData() ? ctx.clearIntData() : AMF3Utils.deserializeInt(inBuf)) >> 1;
			}
			ctx.addObject(this);
			// Stops early when the buffer runs out and keeps the items read so far.
			for (int i = 0; i < count && inBuf.hasRemaining(); i++)
			{
				AMFData value = deserializeInnerObject(inBuf, ctx);
				items.add(value == null ? new AMFDataItem() : value);
			}
		}
		catch (Exception e)
		{
			// Any failure is logged, and the array keeps whatever items were already read.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				outStream.write(0x0A);
				outStream.writeInt(items.size());
				for (AMFData item : items)
					item.serialize(outStream, ctx);
			}
			else
			{
				outStream.write(0x09);
				// The marker comes before the reference check because both the inline form and the
				// reference form start with it.
				int ref = ctx.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(outStream, ref << 1);
					return;
				}
				// Three items give a header of (3 << 1) | 1 = 7.
				AMF3Utils.serializeInt(outStream, (items.size() << 1) | 0x01);
				AMF3Utils.serializeZeroLengthString(outStream);
				for (AMFData item : items)
					item.serialize(outStream, ctx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		return items.toString();
	}
}
