/*
 * Holds an AMF object as string keys mapped to values. The keys are also kept in a list, so
 * members come back out in the order they were first added. put is the one path that adds to both
 * collections, and it never stores null, so every listed key has a value. deserialize reads an
 * AMF0 or AMF3 object body through put. serialize writes the members in list order, using the
 * context passed to both for the encoding choice and the reference tables.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Holds one entry per key, in first-put order. put and remove keep it in step with members.
	 */
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		// An index outside the list gives null instead of throwing.
		if (index < 0 || index >= order.size())
			return null;
		return members.get(order.get(index));
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	public List<String> getKeys()
	{
		// Returns a copy, so callers can change it without touching the key order.
		return new ArrayList<String>(order);
	}

	public String getString(String key)
	{
		AMFData value = members.get(key);
		return (value != null) ? value.toString() : null;
	}

	public int getInt(String key)
	{
		AMFData value = members.get(key);
		// A missing key and a value that isn't an AMFDataItem both give 0, so a 0 result can't
		// tell them apart from a real 0.
		return (value instanceof AMFDataItem) ? ((AMFDataItem) value).intValue() : 0;
	}

	public AMFDataObj getObject(String key)
	{
		AMFData value = members.get(key);
		return (value instanceof AMFDataObj) ? (AMFDataObj) value : null;
	}

	public void put(String key, AMFData value)
	{
		// Null becomes a new AMFDataItem, so serialize and toString always find a value for every
		// key. A key put again keeps its first position: put a, put b, put a gives the order [a,
		// b].
		if (value == null)
			value = new AMFDataItem();
		if (!members.containsKey(key))
			order.add(key);
		members.put(key, value);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, int value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData remove(String key)
	{
		order.remove(key);
		return members.remove(key);
	}

	public Object getValue()
	{
		// Returns the map itself, not a copy. It is a HashMap, so its iteration order is not the
		// key order.
		return members;
	}

	public void deserialize(ByteBuffer inBuf, AMFDataContextDeserialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				// The object is added to the context before its members are read, so reference
				// indexes follow the order in which objects begin, as AMF references require.
				ctx.addObject(this);
				// Three bytes is the smallest member: a two-byte key length plus a one-byte type
				// marker. A body cut short ends the loop without an end marker.
				while (inBuf.remaining() >= 3)
				{
					int keySize = inBuf.getShort() & 0xFFFF;
					if (keySize == 0 && isObjEnd(inBuf, ctx))
						return;
					String key = readUTF8(inBuf, keySize);
					AMFData value = deserializeInnerObject(inBuf, ctx);
					if (value != null)
						put(key, value);
				}
			}
			else
			{
				// ref comes from the context when it holds pending int data, otherwise from the
				// buffer as a U29. If bit 0x02 is clear, ref >> 2 indexes earlier traits, so 0x05
				// picks traits 1.
				int ref = ctx.isIntData() ? ctx.clearIntData() : AMF3Utils.deserializeInt(inBuf);
				AMFDataContextDeserialize.Traits traits;
				if ((ref & 0x02) == 0)
				{
					traits = ctx.getTraits(ref >> 2);
					if (traits == null)
						traits = new AMFDataContextDeserialize.Traits();
				}
				else
				{
					// Example: for ref 0x2B the traits are not externalizable, are dynamic, and
					// have 0x2B >> 4 = 2 sealed names to read.
					traits = new AMFDataContextDeserialize.Traits();
					traits.externalizable = (ref & 0x04) != 0;
					traits.dynamic = (ref & 0x08) != 0;
					traits.className = AMF3Utils.deserializeString(inBuf, ctx);
					traits.names = new String[traits.externalizable ? 0 : ref >> 4];
					for (int i = 0; i < traits.names.length; i++)
						traits.names[i] = AMF3Utils.deserializeString(inBuf, ctx);
					ctx.addTraits(traits);
				}
				ctx.addObject(this);

				if (traits.externalizable)
				{
					// wrapper classes (collections, proxies) write the value they wrap
					AMFData value = deserializeInnerObject(inBuf, ctx);
					if (value != null)
						put("source", value);
					return;
				}

				// Sealed values arrive in the same order as the names read above.
				for (int i = 0; i < traits.names.length; i++)
				{
					AMFData value = deserializeInnerObject(inBuf, ctx);
					if (value != null)
						put(traits.names[i], value);
				}

				if (traits.dynamic)
				{
					// Dynamic name and value pairs run until an empty key string.
					while (inBuf.hasRemaining())
					{
						String key = AMF3Utils.deserializeString(inBuf, ctx);
						if (key.length() == 0)
							break;
						AMFData value = deserializeInnerObject(inBuf, ctx);
						if (value != null)
							put(key, value);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown. The object keeps whatever members were read before
			// the failure.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				outStream.write(0x03);
				for (String key : order)
				{
					// writeUTF gives the two-byte length prefix that AMF0 keys use. The empty
					// short and 0x09 after the loop form the end marker.
					outStream.writeUTF(key);
					members.get(key).serialize(outStream, ctx);
				}
				outStream.writeShort(0);
				outStream.write(0x09);
			}
			else
			{
				outStream.write(0x0A);
				int ref = ctx.getObjectReference(this);
				if (ref >= 0)
				{
					// An object already sent is written as a reference: its index shifted left
					// with a low 0 bit, so index 3 is written as 6.
					AMF3Utils.serializeInt(outStream, ref << 1);
					return;
				}
				// inline traits, dynamic, no sealed members, anonymous class
				AMF3Utils.serializeInt(outStream, 0x0B);
				// Writes an empty class name, then each member, then an empty key that ends the
				// dynamic part.
				AMF3Utils.serializeZeroLengthString(outStream);
				for (String key : order)
				{
					ctx.writeString(outStream, key);
					members.get(key).serialize(outStream, ctx);
				}
				AMF3Utils.serializeZeroLengthString(outStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("{");
		for (int i = 0; i < order.size(); i++)
		{
			String key = order.get(i);
			if (i > 0)
				buf.append(", ");
			buf.append(key + ": " + members.get(key));
		}
		buf.append("}");
		return buf.toString();
	}
}
