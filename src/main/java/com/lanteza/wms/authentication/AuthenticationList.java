/*
 * Keeps named authentication items in one map guarded by the object's lock, so threads see a
 * single state. A put under an existing name replaces the earlier item, and a lookup of an unknown
 * name gives null.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * The authentication methods of a vhost (Authentication.xml), by name
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> authenticationItems = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return authenticationItems.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		authenticationItems.put(name, item);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return authenticationItems.get(name);
	}
}
