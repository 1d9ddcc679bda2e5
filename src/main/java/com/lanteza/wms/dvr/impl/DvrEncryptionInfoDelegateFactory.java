/*
 * Builds a DvrBaseEncryptionInfoDelegate from a class name. It logs and returns null when the
 * class is not a subclass or cannot be loaded or made.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		try
		{
			// Needs a public no-argument constructor. Every loading or instantiation failure ends
			// in the null return.
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: class " + className + " does not extend DvrBaseEncryptionInfoDelegate");
				return null;
			}
			return (DvrBaseEncryptionInfoDelegate)instance;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + e.toString(), e);
		}
		return null;
	}
}
