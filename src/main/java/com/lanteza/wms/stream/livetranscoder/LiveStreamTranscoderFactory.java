/*
 * Builds a live transcoder from a definition item by reflection. It loads the class the item names
 * and creates it with its no-argument constructor. It then announces the creation to the
 * application, runs init, and announces that init has finished. Any failure along the way is
 * logged, and the result is null.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	// creates the transcoder class the item names and starts it on the stream
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem item)
	{
		ILiveStreamTranscoder transcoder = null;

		try
		{
			String streamName = stream.getName();
			String baseClassName = item.getBaseClass();

			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			Class classObj = Class.forName(baseClassName);
			transcoder = (ILiveStreamTranscoder)classObj.newInstance();

			// Create is announced before init runs, so listeners see an instance whose stream,
			// name and properties are still unset.
			appInstance.notifyLiveStreamTranscoderCreate(transcoder, stream);

			transcoder.init(streamName, stream, item.getName(), appInstance, item);

			appInstance.notifyLiveStreamTranscoderInit(transcoder, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance: " + e.toString());
			// An instance that was created but failed in init is discarded as well; callers must
			// check for null.
			transcoder = null;
		}

		return transcoder;
	}
}
