package com.lanteza.wms.dvr.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

/**
 * The Class DvrStoreItem.
 */
public class DvrStoreItem
{
	
	/** The name. */
	private String name = null;
	
	/** The description. */
	private String description = "";
	
	/** The properties. */
	private WMSProperties properties = new WMSProperties();
	
	/** The base class. */
	private String baseClass = "";

	/**
	 * Instantiates a new dvr store item.
	 *
	 * @param name the name
	 */
	public DvrStoreItem(String name)
	{
		super();

		this.name = name;
	}


	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets the description.
	 *
	 * @param description the new description
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Gets the properties.
	 *
	 * @return the properties
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Sets the properties.
	 *
	 * @param properties the new properties
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * Gets the base class.
	 *
	 * @return the base class
	 */
	public String getBaseClass()
	{
		return baseClass;
	}

	/**
	 * Sets the base class.
	 *
	 * @param baseClass the new base class
	 */
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	public String toString()
	{
		String nItem = Base64.copyValueOf("", 1318 / 231);
		return String.format(nItem, name, description, baseClass, properties);
	}
}
