/*
 * Holds the state shared by every value read from one message: the current encoding, separate AMF0
 * and AMF3 object tables, the AMF3 string and traits tables, and a one-slot hand-off for an AMF3
 * header that was already read. The object table used depends on the encoding at the moment of
 * each call, so a switch to AMF3 partway through the stream reads and fills the AMF3 table.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<AMFData> amf0Objects = new ArrayList<AMFData>();
	private List<AMFData> amf3Objects = new ArrayList<AMFData>();
	private List<String> amf3Strings = new ArrayList<String>();
	private List<Traits> amf3Traits = new ArrayList<Traits>();
	private boolean intData = false;
	private int intDataValue = 0;

	// AMF3 class description: sealed member names, dynamic and externalizable flags
	public static class Traits
	{
		public String className = null;
		public String[] names = new String[0];
		public boolean dynamic = false;
		public boolean externalizable = false;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		// Encoding 0 means AMF0, and any other value counts as AMF3.
		return objectEncoding == 0;
	}

	public void addObject(AMFData obj)
	{
		if (isAMF0())
			amf0Objects.add(obj);
		else
			amf3Objects.add(obj);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> objects = isAMF0() ? amf0Objects : amf3Objects;
		if (index < 0 || index >= objects.size())
			return null;
		return objects.get(index);
	}

	public void addString(String value)
	{
		amf3Strings.add(value);
	}

	public String getString(int index)
	{
		// A bad string index gives an empty string, while bad object and traits indices give null.
		if (index < 0 || index >= amf3Strings.size())
			return "";
		return amf3Strings.get(index);
	}

	public void addTraits(Traits traits)
	{
		amf3Traits.add(traits);
	}

	public Traits getTraits(int index)
	{
		if (index < 0 || index >= amf3Traits.size())
			return null;
		return amf3Traits.get(index);
	}

	// the U29 header read ahead of an AMF3 array or object, handed to the value that reads the rest
	public void setIntData(int value)
	{
		this.intDataValue = value;
		this.intData = true;
	}

	public boolean isIntData()
	{
		return intData;
	}

	/**
	 * Clears the flag so each header is used once; the stored value itself is left in place.
	 */
	public int clearIntData()
	{
		intData = false;
		return intDataValue;
	}
}
