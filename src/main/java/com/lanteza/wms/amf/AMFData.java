/*
 * Base of the AMF value model and the entry point for reading it. deserializeInnerObject reads one
 * type marker from a java.nio buffer and dispatches it as AMF0 or AMF3, following the encoding
 * currently set in the shared deserialize context. Composite values are built by their own
 * classes, which call back here for each nested value. The context carries the reference tables
 * and the pending AMF3 header across those calls. Unknown markers are logged with their buffer
 * position and yield null.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

public abstract class AMFData
{
	// type codes follow the AMF0 markers; an AMF3 byte array has no AMF0 marker and gets its own code
	public static final int DATA_TYPE_NUMBER = 0x00;
	public static final int DATA_TYPE_BOOLEAN = 0x01;
	public static final int DATA_TYPE_STRING = 0x02;
	public static final int DATA_TYPE_OBJECT = 0x03;
	public static final int DATA_TYPE_NULL = 0x05;
	public static final int DATA_TYPE_UNDEFINED = 0x06;
	public static final int DATA_TYPE_MIXED_ARRAY = 0x08;
	public static final int DATA_TYPE_ARRAY = 0x0A;
	public static final int DATA_TYPE_DATE = 0x0B;
	public static final int DATA_TYPE_XML = 0x0F;
	public static final int DATA_TYPE_BYTEARRAY = 0x22;

	/**
	 * Subclass constructors and the readers in this file set this field directly; getType and
	 * triggerAMF3Switch read it.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream outStream, AMFDataContextSerialize ctx);

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	// true for the values that an AMF3 client should get in AMF3 form
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		switch (data.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_MIXED_ARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_BYTEARRAY:
				return true;
		}
		return false;
	}

	// after a zero length key: the object end marker ends the object
	protected boolean isObjEnd(ByteBuffer inBuf, AMFDataContextDeserialize ctx)
	{
		// Peeks without moving the position and consumes the byte only when it is the end marker;
		// an empty buffer gives false.
		if (inBuf.hasRemaining() && inBuf.get(inBuf.position()) == 0x09)
		{
			inBuf.get();
			return true;
		}
		return false;
	}

	public static AMFData deserializeInnerObject(ByteBuffer inBuf, AMFDataContextDeserialize ctx)
	{
		// An exhausted buffer yields null rather than an exception, and AMFDataArray stores a null
		// item in its place.
		if (!inBuf.hasRemaining())
			return null;
		if (ctx.isAMF0())
			return deserializeAMF0(inBuf, ctx);
		return deserializeAMF3(inBuf, ctx);
	}

	private static AMFData deserializeAMF0(ByteBuffer inBuf, AMFDataContextDeserialize ctx)
	{
		// The marker is masked to 0 to 255 so that bytes above 0x7F still match their cases.
		int marker = inBuf.get() & 0xFF;
		switch (marker)
		{
			case 0x00:
				return new AMFDataItem(inBuf.getDouble());
			case 0x01:
				return new AMFDataItem(inBuf.get() != 0);
			case 0x02:
				// Short strings carry an unsigned 16-bit length, masked so that lengths above
				// 32767 do not turn negative.
				return new AMFDataItem(readUTF8(inBuf, inBuf.getShort() & 0xFFFF));
			case 0x03:
			{
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(inBuf, ctx);
				return obj;
			}
			case 0x10:
			{
				// The name is read and dropped, so a typed object comes back as a plain
				// AMFDataObj.
				readUTF8(inBuf, inBuf.getShort() & 0xFFFF); // class name
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(inBuf, ctx);
				return obj;
			}
			case 0x05:
				// Null and undefined both become an AMFDataItem and differ only in their type
				// field.
				return new AMFDataItem();
			case 0x06:
			case 0x0D:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case 0x07:
				// Looks up an earlier object by its index in the AMF0 table; an index out of range
				// gives null.
				return ctx.getObject(inBuf.getShort() & 0xFFFF);
			case 0x08:
				return new AMFDataMixedArray(inBuf, ctx);
			case 0x0A:
				return new AMFDataArray(inBuf, ctx);
			case 0x0B:
			{
				double millis = inBuf.getDouble();
				inBuf.getShort(); // time zone, not used
				// The double is cut to whole milliseconds.
				return new AMFDataItem(new Date((long) millis));
			}
			case 0x0C:
				return new AMFDataItem(readUTF8(inBuf, inBuf.getInt()));
			case 0x0F:
			{
				AMFDataItem item = new AMFDataItem(readUTF8(inBuf, inBuf.getInt()));
				item.type = DATA_TYPE_XML;
				return item;
			}
			case 0x11:
			{
				// switch to AMF3 for one value
				int saveEncoding = ctx.getObjectEncoding();
				// The finally block restores the encoding even if reading throws, so the next
				// value is not read as AMF3.
				ctx.setObjectEncoding(3);
				try
				{
					return deserializeAMF3(inBuf, ctx);
				}
				finally
				{
					ctx.setObjectEncoding(saveEncoding);
				}
			}
		}
		WMSLoggerFactory.getLogger(AMFData.class).error("AMF0 type not supported: " + marker + " at " + (inBuf.position() - 1));
		return null;
	}

	private static AMFData deserializeAMF3(ByteBuffer inBuf, AMFDataContextDeserialize ctx)
	{
		int marker = inBuf.get() & 0xFF;
		switch (marker)
		{
			case 0x00:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case 0x01:
				return new AMFDataItem();
			case 0x02:
				return new AMFDataItem(false);
			case 0x03:
				return new AMFDataItem(true);
			case 0x04:
			{
				int value = AMF3Utils.deserializeInt(inBuf);
				// For 0x1FFFFFFF, bit 28 is set, the top bits are filled in, and the value becomes
				// -1.
				if ((value & 0x10000000) != 0)
					value |= 0xF0000000; // sign of the 29 bit integer
				return new AMFDataItem((double) value);
			}
			case 0x05:
				return new AMFDataItem(inBuf.getDouble());
			case 0x06:
				return new AMFDataItem(AMF3Utils.deserializeString(inBuf, ctx));
			case 0x07:
			case 0x0B:
			{
				// The reference-capable AMF3 types share this pattern: a clear low bit means an
				// object table index, and a set low bit means the rest is a length or flags for an
				// inline value that is then added to the table.
				int ref = AMF3Utils.deserializeInt(inBuf);
				if ((ref & 0x01) == 0)
					return ctx.getObject(ref >> 1);
				AMFDataItem item = new AMFDataItem(readUTF8(inBuf, ref >> 1));
				item.type = DATA_TYPE_XML;
				ctx.addObject(item);
				return item;
			}
			case 0x08:
			{
				int ref = AMF3Utils.deserializeInt(inBuf);
				if ((ref & 0x01) == 0)
					return ctx.getObject(ref >> 1);
				// The date header carries no length, so the millisecond double follows it
				// directly.
				AMFDataItem item = new AMFDataItem(new Date((long) inBuf.getDouble()));
				ctx.addObject(item);
				return item;
			}
			case 0x09:
			{
				int ref = AMF3Utils.deserializeInt(inBuf);
				if ((ref & 0x01) == 0)
					return ctx.getObject(ref >> 1);
				// The header stays in the context, so the array reads its count from there instead
				// of from the buffer; the peek below does not consume it.
				ctx.setIntData(ref);
				// an empty first key means there is no associative part
				if (inBuf.hasRemaining() && inBuf.get(inBuf.position()) == 0x01)
				{
					// Consumes the empty key so that AMFDataArray starts at the dense items.
					inBuf.get();
					return new AMFDataArray(inBuf, ctx);
				}
				return new AMFDataMixedArray(inBuf, ctx);
			}
			case 0x0A:
			{
				int ref = AMF3Utils.deserializeInt(inBuf);
				if ((ref & 0x01) == 0)
					return ctx.getObject(ref >> 1);
				// Passes the header, which holds the traits flags, to AMFDataObj through the
				// context.
				ctx.setIntData(ref);
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(inBuf, ctx);
				return obj;
			}
			case 0x0C:
			{
				int ref = AMF3Utils.deserializeInt(inBuf);
				if ((ref & 0x01) == 0)
					return ctx.getObject(ref >> 1);
				// The length is the header shifted right by one, and the bytes are copied out
				// before the value is registered.
				byte[] bytes = new byte[ref >> 1];
				inBuf.get(bytes);
				AMFDataByteArray array = new AMFDataByteArray(bytes);
				ctx.addObject(array);
				return array;
			}
		}
		WMSLoggerFactory.getLogger(AMFData.class).error("AMF3 type not supported: " + marker + " at " + (inBuf.position() - 1));
		return null;
	}

	protected static String readUTF8(ByteBuffer inBuf, int len)
	{
		// A zero or negative length reads nothing, leaves the position unchanged and gives an
		// empty string.
		if (len <= 0)
			return "";
		byte[] bytes = new byte[len];
		inBuf.get(bytes);
		try
		{
			return new String(bytes, "UTF-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return new String(bytes);
		}
	}

	// AMF0 string, long string when it does not fit a short length
	protected static void writeAMF0String(DataOutputStream outStream, String value) throws java.io.IOException
	{
		// Length is measured in UTF-8 bytes, not characters: 30000 three-byte characters make
		// 90000 bytes and take the long form.
		byte[] bytes = value.getBytes("UTF-8");
		if (bytes.length > 0xFFFF)
		{
			outStream.write(0x0C);
			outStream.writeInt(bytes.length);
		}
		else
		{
			outStream.write(0x02);
			outStream.writeShort(bytes.length);
		}
		outStream.write(bytes);
	}
}
