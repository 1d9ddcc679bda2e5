/*
 * Builds an IDvrChunkUtcDelegate from a class name given at run time. It logs with the store's
 * context and returns null when the class is not an IDvrChunkUtcDelegate or cannot be loaded or
 * made.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(DvrStreamStoreBase store, String className)
	{
		try
		{
			// Needs a public no-argument constructor. Any failure from loading or instantiating
			// lands in the catch below and gives null.
			Object instance = Class.forName(className).newInstance();
			if (!(instance instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance[" + (store == null ? "" : store.getContextStr()) + "]: class " + className + " does not implement IDvrChunkUtcDelegate");
				return null;
			}
			return (IDvrChunkUtcDelegate)instance;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance[" + (store == null ? "" : store.getContextStr()) + "]: " + e.toString(), e);
		}
		return null;
	}
}
