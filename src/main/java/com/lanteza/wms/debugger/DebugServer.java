/*
 * Holds one properties object for the debug settings, created empty and returned by reference for
 * others to fill.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * Settings of the server's debug facility (loaded from its config file by DebuggerUtils)
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
