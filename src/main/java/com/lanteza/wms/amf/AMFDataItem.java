/*
 * Holds one scalar AMF value: a number, boolean, string, date, XML text or byte array, with null
 * and undefined told apart only by type. Numbers are stored as Double whatever their source type,
 * and the value accessors convert leniently, falling back to 0 or false. serialize picks the AMF0
 * or AMF3 writer from the context's current encoding and logs failures instead of throwing.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.util.Date;

public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		// A null String, Date or byte array makes a null item rather than a typed item with no
		// value.
		if (value == null)
		{
			type = DATA_TYPE_NULL;
		}
		else
		{
			type = DATA_TYPE_STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = new Double(value);
	}

	public AMFDataItem(int value)
	{
		// Ints and longs are stored as doubles, so longs beyond 2^53 lose precision.
		this((double) value);
	}

	public AMFDataItem(long value)
	{
		this((double) value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
		{
			type = DATA_TYPE_NULL;
		}
		else
		{
			type = DATA_TYPE_DATE;
			this.value = value;
		}
	}

	public AMFDataItem(byte[] value)
	{
		if (value == null)
		{
			type = DATA_TYPE_NULL;
		}
		else
		{
			type = DATA_TYPE_BYTEARRAY;
			this.value = value;
		}
	}

	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		// Dates convert to epoch milliseconds and unparsable strings to 0; null and byte arrays
		// also give 0.
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date) value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String) value).trim());
			}
			catch (NumberFormatException e)
			{
				return 0;
			}
		}
		return 0;
	}

	public long longValue()
	{
		// Narrowing follows Java casts: fractions are cut toward zero, so 2.9 gives 2 and -2.9
		// gives -2, and values out of range saturate for long and int.
		return (long) doubleValue();
	}

	public int intValue()
	{
		return (int) doubleValue();
	}

	public float floatValue()
	{
		return (float) doubleValue();
	}

	public short shortValue()
	{
		// short and byte narrow through int and then wrap, so 40000.0 becomes -25536 as a short.
		return (short) doubleValue();
	}

	public byte byteValue()
	{
		return (byte) doubleValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		// A string is true only for true in any case, after trimming; dates and byte arrays give
		// false.
		if (value instanceof String)
			return Boolean.valueOf(((String) value).trim()).booleanValue();
		return false;
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
				serializeAMF0(outStream, ctx);
			else
				serializeAMF3(outStream, ctx);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream outStream, AMFDataContextSerialize ctx) throws java.io.IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				outStream.write(0x00);
				outStream.writeDouble(doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				outStream.write(0x01);
				outStream.write(booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
				// Strings too long for a 16-bit length switch to the long-string marker
				// automatically.
				writeAMF0String(outStream, (String) value);
				break;
			case DATA_TYPE_DATE:
				outStream.write(0x0B);
				outStream.writeDouble(((Date) value).getTime());
				// The time zone field is always written as zero.
				outStream.writeShort(0);
				break;
			case DATA_TYPE_XML:
			{
				byte[] bytes = ((String) value).getBytes("UTF-8");
				outStream.write(0x0F);
				outStream.writeInt(bytes.length);
				outStream.write(bytes);
				break;
			}
			case DATA_TYPE_BYTEARRAY:
			{
				// AMF0 has no byte array: switch to AMF3 for this value
				outStream.write(0x11);
				int saveEncoding = ctx.getObjectEncoding();
				ctx.setObjectEncoding(3);
				// serializeAMF3 then writes the byte array marker and registers the item in the
				// AMF3 table.
				serializeAMF3(outStream, ctx);
				ctx.setObjectEncoding(saveEncoding);
				break;
			}
			case DATA_TYPE_UNDEFINED:
				outStream.write(0x06);
				break;
			default:
				// Null and any type not handled above become the null marker.
				outStream.write(0x05);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream outStream, AMFDataContextSerialize ctx) throws java.io.IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
			{
				double d = doubleValue();
				int i = (int) d;
				// Whole numbers in the signed 29-bit range use the compact integer form, so 5.0
				// gives marker 0x04 and one byte, while 5.5 or 2^28 fall back to a double.
				if (i == d && i >= -0x10000000 && i <= 0x0FFFFFFF)
				{
					outStream.write(0x04);
					AMF3Utils.serializeInt(outStream, i);
				}
				else
				{
					outStream.write(0x05);
					outStream.writeDouble(d);
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				outStream.write(booleanValue() ? 0x03 : 0x02);
				break;
			case DATA_TYPE_STRING:
				outStream.write(0x06);
				ctx.writeString(outStream, (String) value);
				break;
			case DATA_TYPE_DATE:
			{
				outStream.write(0x08);
				// Dates, XML and byte arrays are reference types in AMF3, so the same instance
				// written twice is sent the second time as an index.
				int ref = ctx.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(outStream, ref << 1);
				}
				else
				{
					// The inline date header is just the flag bit, 1, because dates carry no
					// length.
					AMF3Utils.serializeInt(outStream, 0x01);
					outStream.writeDouble(((Date) value).getTime());
				}
				break;
			}
			case DATA_TYPE_XML:
			{
				outStream.write(0x07);
				int ref = ctx.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(outStream, ref << 1);
				}
				else
				{
					byte[] bytes = ((String) value).getBytes("UTF-8");
					AMF3Utils.serializeInt(outStream, (bytes.length << 1) | 0x01);
					outStream.write(bytes);
				}
				break;
			}
			case DATA_TYPE_BYTEARRAY:
			{
				outStream.write(0x0C);
				int ref = ctx.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(outStream, ref << 1);
				}
				else
				{
					byte[] bytes = (byte[]) value;
					AMF3Utils.serializeInt(outStream, (bytes.length << 1) | 0x01);
					outStream.write(bytes);
				}
				break;
			}
			case DATA_TYPE_UNDEFINED:
				outStream.write(0x00);
				break;
			default:
				outStream.write(0x01);
				break;
		}
	}

	public String toString()
	{
		// A null item gives a null reference, not the text "null".
		if (value == null)
			return null;
		if (value instanceof Double)
		{
			double d = ((Double) value).doubleValue();
			// Whole doubles below 1e15 in magnitude print without a decimal point, so 3.0 prints
			// as 3; all others use Double.toString.
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long) d);
			return value.toString();
		}
		// Byte arrays are shown decoded with the platform default charset.
		if (value instanceof byte[])
			return new String((byte[]) value);
		return value.toString();
	}
}
