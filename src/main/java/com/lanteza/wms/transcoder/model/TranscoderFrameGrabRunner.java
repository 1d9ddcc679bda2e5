/*
 * Delivers one grabbed native frame to the result callback stored in a TranscoderFrameGrabHolder.
 * run does nothing when the frame or the holder's grabResult is null. It logs any exception from
 * the callback instead of letting it escape run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder grabHolder = null;
	private TranscoderNativeVideoFrame frame = null;
	
	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder grabHolder, TranscoderNativeVideoFrame frame)
	{
		this.grabHolder = grabHolder;
		this.frame = frame;
	}
	
	public void run()
	{
		if (frame != null)
		{
			if (grabHolder.grabResult != null)
			{
				try
				{
					grabHolder.grabResult.onGrabFrame(frame);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(-4 - -5, "")+e.toString());					
				}
			}
		}
	}
	
}
