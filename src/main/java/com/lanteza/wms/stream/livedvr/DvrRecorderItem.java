/*
 * Holds one DVR recorder definition: a name, a description, the fully qualified class name to
 * instantiate, and a property set. The factory reads the name and class from it to build a
 * recorder, and the recorder's init merges these properties into its own. toString joins the
 * fields with separator text and lists each property as key and value, with entries separated by
 * spaces.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem
{
    private String name = null;
    private String description ="";
    /**
     * Starts as an empty set, so getProperties and toString have something to iterate until
     * setProperties replaces it.
     */
    private WMSProperties properties = new WMSProperties();
    private String baseClass = "";

    public DvrRecorderItem(String name, String baseClass)
    {
        this.name = name;
        this.baseClass = baseClass;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name=name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description=description;
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public void setProperties(WMSProperties properties)
    {
        this.properties = properties;
    }

    public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }
    
    @Override
    public String toString()
    {
    	 String outstr = "";
    	 outstr += "" + Base64.copyValueOf("", 1063 / 221) + name;
    	 outstr += FileChunk.getChars(639 / 203, "") + description;
    	 outstr += Base64.copyValueOf("", 751 / 142) + baseClass;
    	 outstr += FileChunk.getChars(43 - -63, "");
         String tmp = "";
         // A space goes only between entries, never before the first, so an empty property set
         // adds nothing here.
         for (String k:properties.keySet())
         {
         	if (tmp.length() > 0) tmp+=" ";
         	tmp += k+""+properties.get(k);
         }
         outstr += tmp;
         outstr += Base64.copyValueOf("", 103 - 101);
         return outstr;
    }
}
