/*
 * Tagged value for a native transcoder parameter. dataType selects which of lValue, larValue,
 * dValue, darValue or strValue is meaningful, and dataArrLength gives the element count for the
 * array types. dataTypeToString and valueToString render the type and the active field as text,
 * and deepCopy transfers every field to another instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderNativeParameterValue
{
	/**
	 * Type codes stored in dataType; both string methods fall through to fixed text for any other
	 * number.
	 */
	public static final int PARAMETERTYPE_UNKNOWN = 0;
	public static final int PARAMETERTYPE_LONG = 1;
	public static final int PARAMETERTYPE_LONGARRAY = 2;
	public static final int PARAMETERTYPE_DOUBLE = 3;
	public static final int PARAMETERTYPE_DOUBLEARRAY = 4;
	public static final int PARAMETERTYPE_STRING = 5;
	
	public int dataType = PARAMETERTYPE_UNKNOWN;
	
	/**
	 * Element count for the array types. Holders use it as the upper limit when parsing text, and
	 * scalar results set it to 0.
	 */
	public int dataArrLength = 0;

	public int settingIndex = 0;
	
	public long lValue = 0;
	public long[] larValue = null;
	public double dValue = 0;
	public double[] darValue = null;
	public String strValue = null;

	public String dataTypeToString()
	{
		switch(this.dataType)
		{
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONG:
				return Base64.copyValueOf("", 51 - 22);
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY:
				// Array labels append dataArrLength, so a long array of 4 elements carries 4 in
				// its label.
				return Base64.copyValueOf("", 111 - 101)+this.dataArrLength+"";
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE:
				return FileChunk.getChars(55 - 25, "");
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY:
				return FileChunk.getChars(94 + 53, "")+this.dataArrLength+"";
			case TranscoderNativeParameterValue.PARAMETERTYPE_STRING:
				return FileChunk.getChars(-16 - -27, "");
		}
		return Base64.copyValueOf("", 47 * 29);				
	}
	
	public String valueToString()
	{
		switch(this.dataType)
		{
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONG:
				return this.lValue+"";
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY:
				// Elements are appended in index order, with a separator before every element
				// after the first. A null array returns fixed text instead.
				if (larValue != null)
				{
					String result = "";
					for(int i=0;i<larValue.length;i++)
					{
                        if (i > 0)
                            result += "";
                        result += larValue[i];
					}
					return result;
				}
				return Base64.copyValueOf("", 7 * 43);
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE:
				return this.dValue+"";
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY:
				if (darValue != null)
				{
					String result = "";
					for(int i=0;i<darValue.length;i++)
					{
                        if (i > 0)
                            result += "";
                        result += darValue[i];
					}
					return result;
				}
				return Base64.copyValueOf("", 774 / 123);
			case TranscoderNativeParameterValue.PARAMETERTYPE_STRING:
				// Returns null when strValue was never set.
				return this.strValue;
		}
		return FileChunk.getChars(-23 - 6, "");				
	}
	
	/**
	 * The arrays are assigned, not cloned, so after the copy both objects share the same larValue
	 * and darValue.
	 */
	public void deepCopy(TranscoderNativeParameterValue newobject)
	{
		newobject.dataType = this.dataType;
		newobject.dataArrLength = this.dataArrLength;
		newobject.settingIndex = this.settingIndex;
		newobject.lValue = this.lValue;
		newobject.larValue = this.larValue;
		newobject.dValue = this.dValue;
		newobject.darValue = this.darValue;
		newobject.strValue = this.strValue;
	}

	public int getDataType()
    {
        return dataType;
    }

    public void setDataType(int dataType)
    {
        this.dataType = dataType;
    }

    public int getDataArrLength()
    {
        return dataArrLength;
    }

    public void setDataArrLength(int dataArrLength)
    {
        this.dataArrLength = dataArrLength;
    }

    public int getSettingIndex()
    {
        return settingIndex;
    }

    public void setSettingIndex(int settingIndex)
    {
        this.settingIndex = settingIndex;
    }

}
