/*
 * Wraps a byte array as an AMF3 ByteArray value. In an AMF0 stream it is written after the AMF3
 * switch marker, with the context set to AMF3 while it is written, so the AMF3 reference table
 * applies to it.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class AMFDataByteArray extends AMFData
{
	private byte[] value = null;

	public AMFDataByteArray(byte[] value)
	{
		type = DATA_TYPE_BYTEARRAY;
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize ctx)
	{
		try
		{
			int saveEncoding = ctx.getObjectEncoding();
			if (ctx.isAMF0())
			{
				// AMF0 has no byte array: switch to AMF3 for this value
				outStream.write(0x11);
				ctx.setObjectEncoding(3);
			}
			outStream.write(0x0C);
			// The first write of this instance registers it, and a later write of the same
			// instance sends only its index.
			int ref = ctx.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(outStream, ref << 1);
			}
			else
			{
				// Five bytes give a header of (5 << 1) | 1 = 11.
				AMF3Utils.serializeInt(outStream, (value.length << 1) | 0x01);
				outStream.write(value);
			}
			ctx.setObjectEncoding(saveEncoding);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		return "bytes[" + (value == null ? 0 : value.length) + "]";
	}
}
