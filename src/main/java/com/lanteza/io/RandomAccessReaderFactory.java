/*
 * Builds readers and read optimizers from a class name by reflection, using each class's
 * no-argument constructor. A new reader is initialized with the application instance, stream,
 * names and track info. If it also implements ITrackRandomAccessReaderPerformance and a stream is
 * given, it is wired to the stream's I/O counter, and to the client's when there is one. An
 * optimizer is given the reader it will batch reads for. Failures are logged and printed, and each
 * method returns whatever was built so far.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String appName, String appInstanceName, String trackInfo, IMediaStream stream)
	{
		IRandomAccessReader randomAccessReader = null;

		try
        {
	        // className must name a class that implements the expected interface and has an
	        // accessible no-argument constructor. Otherwise the lookup, instantiation or cast
	        // throws and null is returned.
	        Class<?> addonClass = Class.forName(className);
	        randomAccessReader = (IRandomAccessReader) addonClass.newInstance();
	        
	        if(randomAccessReader != null)
	        {
	        	randomAccessReader.init(appInstance, stream, appName, appInstanceName, trackInfo);
	        	
	        	// The tracking counters are set only after init has completed without throwing.
	        	if(randomAccessReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
	        	{
	        		((ITrackRandomAccessReaderPerformance)randomAccessReader).setStreamIOTracker(stream.getMediaIOPerformance());
	        		IClient client = stream.getClient();
	        		if(client != null)
	        			((ITrackRandomAccessReaderPerformance)randomAccessReader).setClientIOTracker(client.getTotalIOPerformanceCounter());	        		
	        	}
	        }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(FileChunk.getChars(686/117,"")+e.toString());
        	e.printStackTrace();
        }
        
		return randomAccessReader;
	}

	public static IRandomAccessReadOptimizer createInstanceOptimizer(IApplicationInstance appInstance, String className, IRandomAccessReader reader)
	{
		IRandomAccessReadOptimizer optimizer = null;

		try
        {
	        Class<?> addonClass = Class.forName(className);
	        optimizer = (IRandomAccessReadOptimizer) addonClass.newInstance();
	        
	        if(optimizer != null)
	        {
	        	// The reader is attached before the optimizer is returned, so its flushReads has a
	        	// reader to seek and read on.
	        	optimizer.setReader(reader);
	        }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.copyValueOf("",1020/166)+e.toString());
        	e.printStackTrace();
        }
        
		return optimizer;
	}
}
