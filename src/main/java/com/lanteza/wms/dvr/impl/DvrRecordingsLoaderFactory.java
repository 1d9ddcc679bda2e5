/*
 * Creates a DVR recordings loader by reflection from a class name and checks that the instance
 * implements IDvrRecordingsLoader. It initializes the loader with the stream manager before
 * returning it. Any failure is logged and gives null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory {
	
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager manager, String recordingLoaderClassname) {		
		IDvrRecordingsLoader recordingLoader = null;
    	try {
    		Object o;
    		
    		o = Class.forName(recordingLoaderClassname).newInstance();
			// An object of the wrong type is logged and then set to null, so the cast below yields
			// null and init is skipped.
			if (!(o instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("",58+56) + recordingLoaderClassname + Base64.copyValueOf("",104+53));
				o=null;
			}
			
			recordingLoader = (IDvrRecordingsLoader)o;

			if (recordingLoader != null)
				recordingLoader.init(manager);
			
		} catch (Exception e) {
			// Covers unknown classes, failed construction and exceptions thrown by init; each of
			// these returns null.
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("",698/196) + e.toString());
			e.printStackTrace();
		}	 
		return recordingLoader;
	 }	
}
