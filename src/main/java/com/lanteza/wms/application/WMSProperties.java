/*
 * A String-keyed HashMap of Object values with typed getters that each fall back to a
 * caller-supplied default. The numeric getters convert stored Integer, Long or Double values
 * directly. Any other value is cast to String and parsed; a failure is logged and the default is
 * kept. cloneProperties copies entries between two instances, and getAllAsStrings and toString
 * render every entry as text in the map's iteration order.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WMSProperties extends HashMap<String, Object>
{
	@Override
	public void putAll(Map<? extends String, ? extends Object> t)
	{
		// A null map is ignored, because HashMap.putAll would throw on null.
		if (t != null)
			super.putAll(t);
	}

	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		if (src == null)
			return;

		Iterator<String> iter = src.keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			Object value = src.get(key);
			// A value whose class name equals the name produced by Base64.copyValueOf is cast to
			// String and copied into a new String instance; every other value is shared by
			// reference between both maps.
			if (value != null && value.getClass().getName().compareTo(Base64.copyValueOf("", 52)) == 0)
				dst.put(key, new String((String) value));
			else
				dst.put(key, value);
		}
	}

	public void setProperty(String key, Object value)
	{
		put(key, value);
	}

	public Object getProperty(String key)
	{
		return get(key);
	}

	public String getPropertyStr(String key)
	{
		String retValue = null;
		// The cast is outside any try, so a stored non-String value throws ClassCastException to
		// the caller.
		String value = (String) get(key);
		if (value != null)
			retValue = value;
		return retValue;
	}

	public String getPropertyStr(String key, String defValue)
	{
		String retValue = defValue;
		String value = (String) get(key);
		if (value != null)
			retValue = value;
		return retValue;
	}

	public boolean getPropertyBoolean(String key, boolean defValue)
	{
		boolean retValue = defValue;

		Object value = get(key);
		if (value != null)
		{
			if (value instanceof Boolean)
				retValue = ((Boolean) value).booleanValue();
			else
			{
				try
				{
					// parseBoolean returns false for any text other than a case-insensitive "true"
					// and does not throw; a value that is neither Boolean nor String fails the
					// cast and is caught here.
					retValue = Boolean.parseBoolean((String) value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.copyValueOf("", 209) + e.toString());
				}
			}
		}
		return retValue;
	}

	public int getPropertyInt(String key, int defValue)
	{
		int retValue = defValue;

		Object value = get(key);
		if (value != null)
		{
			// Conversions narrow without range checks: Double 3.9 gives 3, and Long 5000000000
			// wraps to 705032704.
			if (value instanceof Integer)
				retValue = ((Integer) value).intValue();
			else if (value instanceof Long)
				retValue = ((Long) value).intValue();
			else if (value instanceof Double)
				retValue = ((Double) value).intValue();
			else
			{
				// Strings such as "12abc" make parseInt throw NumberFormatException, so the
				// default is returned.
				try
				{
					retValue = Integer.parseInt((String) value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.copyValueOf("", 517) + e.toString());
				}
			}
		}

		return retValue;
	}

	public long getPropertyLong(String key, long defValue)
	{
		long retValue = defValue;

		Object value = get(key);
		if (value != null)
		{
			if (value instanceof Integer)
				retValue = ((Integer) value).longValue();
			else if (value instanceof Long)
				retValue = ((Long) value).longValue();
			else if (value instanceof Double)
				retValue = ((Double) value).longValue();
			else
			{
				try
				{
					retValue = Long.parseLong((String) value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.getChars(12, "") + e.toString());
				}
			}
		}

		return retValue;
	}

	public double getPropertyDouble(String key, double defValue)
	{
		double retValue = defValue;

		Object value = get(key);
		if (value != null)
		{
			if (value instanceof Integer)
				retValue = ((Integer) value).doubleValue();
			else if (value instanceof Long)
				retValue = ((Long) value).doubleValue();
			else if (value instanceof Double)
				retValue = ((Double) value).doubleValue();
			else
			{
				try
				{
					retValue = Double.parseDouble((String) value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.copyValueOf("", 49) + e.toString());
				}
			}
		}

		return retValue;
	}

	@NoMBean
	public String[] getAllAsStrings()
	{
		String[] retStr = null;
		// An empty map yields null rather than a zero-length array.
		if (size() > 0)
		{
			retStr = new String[size()];

			int i = 0;
			Iterator<String> iter = keySet().iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				// A null value is rendered with a fixed FileChunk string instead of calling
				// toString on it.
				retStr[i] = key + "" + (get(key) == null ? FileChunk.getChars(649, "") : get(key).toString());
				i++;
			}
		}
		return retStr;
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.getChars(6, ""));
		boolean firstFlag = true;
		Iterator<String> iter = keySet().iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			// The separator goes before each entry except the first, so no separator trails the
			// last entry.
			if (firstFlag == false)
				out.append(FileChunk.getChars(1475, ""));
			out.append(key + FileChunk.getChars(96, ""));
			Object value = get(key);
			if (value instanceof Integer)
				out.append(value);
			else if (value instanceof Long)
				out.append(value);
			else if (value instanceof Double)
				out.append(value);
			else if (value instanceof Byte)
				out.append(value);
			else if (value instanceof Boolean)
				out.append(value);
			else
				out.append("" + value + "");
			firstFlag = false;
		}
		out.append("");
		return out.toString();
	}
}
