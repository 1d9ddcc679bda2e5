/*
 * The keyed get, put and remove that AMFDataObj implements.
 */
package com.lanteza.wms.amf;

public interface IAMFDataObj
{
	public AMFData get(String key);

	public void put(String key, AMFData value);

	public void put(String key, String value);

	public AMFData remove(String key);
}
