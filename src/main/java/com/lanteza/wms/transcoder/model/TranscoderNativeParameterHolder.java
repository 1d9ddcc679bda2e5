/*
 * Adds naming metadata to a typed parameter value and turns text into typed values.
 * toParamValue(String) copies this holder's type, length and setting index into a new object, then
 * parses the text according to dataType. It falls back to PARAMETERTYPE_UNKNOWN when parsing fails
 * or an array has too many elements. toParamValue(boolean) builds an empty value carrying only the
 * setting index and, optionally, the type and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;

	public String groupName = null;
	
	public String description = null;
	
	public String nativeType = null;
	
	/**
	 * Copies the base value fields through the superclass, then the four name fields; the string
	 * references are shared.
	 */
	public void deepCopy(TranscoderNativeParameterHolder newobject)
	{
		super.deepCopy((TranscoderNativeParameterValue)newobject);
		newobject.variableName = this.variableName;
		newobject.groupName = this.groupName;
		newobject.description = this.description;
		newobject.nativeType = this.nativeType;
	}
	
	/**
	 * With the matching prefix, the first two characters are dropped and the rest is read in base
	 * 16; otherwise the text is read as decimal. Malformed text throws, and the callers turn that
	 * into a warning.
	 */
	public long parseLongValue(String str) throws Exception
	{
    	if (str.startsWith(FileChunk.getChars(45 * 61, "")))
    		return Long.parseLong(str.substring(2),16);
    	else
    		return Long.parseLong(str);
	}

	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		// paramValue is declared as the base type, so this call resolves to the base deepCopy
		// overload. The value fields are copied from this holder, but variableName, groupName,
		// description and nativeType stay null in the result.
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterHolder();
		this.deepCopy(paramValue);
		
		paramValue.settingIndex = this.settingIndex;
		paramValue.dataType = this.dataType;
		paramValue.dataArrLength = this.dataArrLength;
		
		// Trimming makes surrounding whitespace harmless for every numeric parse below.
		valueStr = valueStr.trim();

		switch(this.dataType)
		{
			// For these types the text is not stored; the result keeps the values copied from this
			// holder, including strValue.
			case TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN:
			case TranscoderNativeParameterValue.PARAMETERTYPE_STRING:
				break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONG:
				// Scalar results report an array length of 0 whatever the holder's declared
				// length.
				paramValue.dataArrLength = 0;
				try
    			{
					paramValue.lValue = parseLongValue(valueStr);
    			}
    			catch(Exception e)
    			{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.copyValueOf("", 177 / 59) + this.groupName + "" + this.variableName + Base64.copyValueOf("", 1586 / 233) + valueStr);
					paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
    			}
				break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY:
				valueStr = valueStr.replace("", "");
				// Blank pieces are skipped, and unparsable pieces are logged and dropped, so the
				// list holds only numbers that parsed.
				String[] larr = valueStr.split("");
				List<Long> larrlist = new ArrayList<Long>();
				for(int i=0;i<larr.length;i++)
				{
					String vstr = larr[i].trim();
					if (vstr.length() > 0)
					{
						try
	        			{
							long v = parseLongValue(vstr);
							larrlist.add(new Long(v));
	        			}
	        			catch(Exception e)
	        			{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.copyValueOf("", -54 - 52) + this.groupName + "" + this.variableName + Base64.copyValueOf("", 61 - 49) + valueStr);
	        			}
					}
				}
				// The holder's dataArrLength is the maximum count. With a limit of 4, three parsed
				// numbers give a 3-element array, and five make the whole value UNKNOWN. When
				// nothing parses, the result keeps the length and array copied from this holder.
				if (larrlist.size() > this.dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.copyValueOf("", 21 * 5) + this.groupName + "" + this.variableName + FileChunk.getChars(118 + 68, "") + larrlist.size() + Base64.copyValueOf("", 865 / 176)+this.dataArrLength);
					paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				}
				else if (larrlist.size() > 0)
				{
					paramValue.dataArrLength = larrlist.size();
					paramValue.larValue = new long[paramValue.dataArrLength];
					for(int j=0;j<paramValue.dataArrLength;j++)
						paramValue.larValue[j] = larrlist.get(j).longValue();
				}
				break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE:
				paramValue.dataArrLength = 0;
				try
				{					
					paramValue.dValue = Double.parseDouble(valueStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(57 - -19, "") + this.groupName + "" + this.variableName + FileChunk.getChars(49 - 27, "") + valueStr);
					paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				}
				break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY:
				// Same rules as the long array case, with each piece parsed by Double.parseDouble.
				valueStr = valueStr.replace("", "");
				String[] darr = valueStr.split("");
				List<Double> darrlist = new ArrayList<Double>();
				for(int i=0;i<darr.length;i++)
				{
					String vstr = darr[i].trim();
					if (vstr.length() > 0)
					{
						try
	        			{
							double v = Double.parseDouble(vstr);
							darrlist.add(new Double(v));
	        			}
	        			catch(Exception e)
	        			{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(-34 + 98, "") + this.groupName + "" + this.variableName + FileChunk.getChars(63 - 40, "") + valueStr);
	        			}
					}
				}
				if (darrlist.size() > this.dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.getChars(3 * 41, "") + this.groupName + "" + this.variableName + Base64.copyValueOf("", 44 - 46) + darrlist.size() + FileChunk.getChars(48 - -39, "")+this.dataArrLength);
					paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				}
				else if (darrlist.size() > 0)
				{
					paramValue.dataArrLength = darrlist.size();
					paramValue.darValue = new double[paramValue.dataArrLength];
					for(int j=0;j<paramValue.dataArrLength;j++)
						paramValue.darValue[j] = darrlist.get(j).doubleValue();
				}
				break;

		}

		return paramValue;
	}

	/**
	 * No value fields are copied. keepValue true leaves dataType UNKNOWN and the length 0; false
	 * copies type and length, so the result describes the slot without carrying a value.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean keepValue)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		
		paramValue.settingIndex = this.settingIndex;
		
		if (!keepValue)
		{
			paramValue.dataType = this.dataType;
			paramValue.dataArrLength = this.dataArrLength;
		}
		return paramValue;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getNativeType()
    {
        return nativeType;
    }

    public void setNativeType(String nativeType)
    {
        this.nativeType = nativeType;
    }
}
