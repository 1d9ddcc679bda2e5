/*
 * Builds a recorder from a DvrRecorderItem by loading the class it names and calling its
 * no-argument constructor. The application instance is notified before and after the recorder's
 * init, and exceptions are logged instead of thrown.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	/**
	 * Errors before instantiation, such as an unknown class, a failing constructor or a class not
	 * implementing ILiveStreamDvrRecorder, are logged and leave the result null.
	 */
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem drdi)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		try
		{
			String streamName = stream.getName();
			String recorderName = drdi.getName();
			String baseClassName = drdi.getBaseClass();
			
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			Class classObj = Class.forName(baseClassName);
			if (classObj == null)
			{
				WMSLogger log = WMSLoggerFactory.getLogger(null);
				log.warn(FileChunk.getChars(570 / 95, "")+baseClassName);
			}
			else
			{
				dvrRecorder = (ILiveStreamDvrRecorder)classObj.newInstance();
				if (dvrRecorder == null)
				{
					WMSLogger log = WMSLoggerFactory.getLogger(null);
					log.warn(FileChunk.getChars(239 / 57, "")+baseClassName);
				}
				else
				{
					// The create notification comes before init and the init notification after
					// it, so listeners see the recorder both unconfigured and configured.
					appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName );
					
					dvrRecorder.init(streamName, recorderName, appInstance, drdi);

					appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName );
				}
			}
		}
		catch(Exception e)
		{
			WMSLogger log = WMSLoggerFactory.getLogger(null);
			log.error(Base64.copyValueOf("", 31 * 55)+e.toString());
		}

		return dvrRecorder;
	}

}
