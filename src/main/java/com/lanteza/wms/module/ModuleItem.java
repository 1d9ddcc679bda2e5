/*
 * Holds one module's configuration: its name, base class name, description, optional component
 * name, the object created for it and a property set. Each field has a plain getter and setter
 * with no validation, and the property set is created once and returned directly by getProperties,
 * so changes made through it are seen by getProperty.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;


public class ModuleItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String component = null; 
	private Object instance = null;
	
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String name,String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String name,String val)
	{
		properties.setProperty(name, val);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public Object getInstance()
	{
		return instance;
	}

	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String getComponent()
	{
		return component;
	}

	public void setComponent(String component)
	{
		this.component = component;
	}

	/**
	 * Builds one string of labelled fields followed by the properties; a null field prints as null
	 * through string concatenation.
	 */
	@Override
	public String toString()
	{
		String out="";
		
		out += FileChunk.getChars(19 - -61, "")+name;
		out += FileChunk.getChars(31 * 31, "")+description;
		out += Base64.copyValueOf("", 57 - -22)+baseClass;
		out += FileChunk.getChars(467 / 80, "")+instance;
		out += FileChunk.getChars(63 * 3, "")+component;
		out += FileChunk.getChars(65 + 5, "");
		String props = "";
		for(String key : properties.keySet())
		{
			// Adds the space only between entries, so the property list has no leading or trailing
			// separator.
			if(props.length() > 0)
				props += " ";
			props += key+""+properties.get(key);
			
		}
		out += props;
		out += FileChunk.getChars(103 + 112, "");
		
		return out;
	}
}
