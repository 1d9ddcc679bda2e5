/*
 * Builds a DvrBasePlaylistRequestDelegate from a class name. It logs and returns null when the
 * class is not a subclass or cannot be loaded or made.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> logClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		try
		{
			// Needs a public no-argument constructor. Failures are logged with their stack trace.
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof DvrBasePlaylistRequestDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance: class " + className + " does not extend DvrBasePlaylistRequestDelegate");
				return null;
			}
			return (DvrBasePlaylistRequestDelegate)instance;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance: " + e.toString(), e);
		}
		return null;
	}
}
