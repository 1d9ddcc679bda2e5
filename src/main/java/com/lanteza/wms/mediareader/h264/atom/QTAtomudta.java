/*
 * Holds the payt payload type and string, the raw hinf sub-boxes and a name. paytType is -1 and
 * name is null until they are set.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

// user data box: hint track information (hnti/payt, hinf sub boxes) and the name
public class QTAtomudta extends QTAtom
{
	int paytType = -1;
	String paytStr = null;
	Map<String, byte[]> hinfData = new HashMap<String, byte[]>();
	String name = null;

	public QTAtomudta(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomudta(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String boxName, byte[] boxData)
	{
		// Keyed by box name, so a later box with the same name replaces the earlier data.
		hinfData.put(boxName, boxData);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
