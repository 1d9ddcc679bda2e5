/*
 * Tracks state while writing one message: the current and target encodings and the AMF3 object and
 * string reference tables. Objects are matched by identity and strings by equality, and each gets
 * the next index in the order it is first written.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	private Map<AMFData, Integer> amf3Objects = new IdentityHashMap<AMFData, Integer>();
	private Map<String, Integer> amf3Strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		// Both start equal, and setObjectEncoding later changes only the current encoding.
		this.targetEncoding = objectEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	// index of an AMF3 object written before, else -1 after noting it for later references
	public int getObjectReference(AMFData obj)
	{
		Integer ref = amf3Objects.get(obj);
		if (ref != null)
			return ref.intValue();
		// Registers on first sight, so the caller must then write the value inline, and the next
		// call for the same object returns its index.
		amf3Objects.put(obj, new Integer(amf3Objects.size()));
		return -1;
	}

	// AMF3 string (without type marker), by reference when written before
	public void writeString(DataOutputStream outStream, String value) throws IOException
	{
		// Null and empty strings are written as the zero-length marker and never enter the table.
		if (value == null || value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(outStream);
			return;
		}
		Integer ref = amf3Strings.get(value);
		if (ref != null)
		{
			// The third distinct string has index 2 and is referenced as 2 << 1 = 4.
			AMF3Utils.serializeInt(outStream, ref.intValue() << 1);
			return;
		}
		amf3Strings.put(value, new Integer(amf3Strings.size()));
		byte[] bytes = value.getBytes("UTF-8");
		AMF3Utils.serializeInt(outStream, (bytes.length << 1) | 0x01);
		outStream.write(bytes);
	}
}
