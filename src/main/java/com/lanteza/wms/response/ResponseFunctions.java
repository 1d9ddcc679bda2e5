/*
 * Queue of pending ResponseFunction objects; add, clear, isPending and the draining step in output
 * all lock the same Vector, and output writes each drained function to a stream.
 */
package com.lanteza.wms.response;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * ResponseFunctions is a queue of pending ResponseFunction objects
 */
public class ResponseFunctions
{

	private Vector functions = new Vector();

	public void add(ResponseFunction func)
	{
		synchronized (functions)
		{
			functions.add(func);
		}
	}

	public void clear()
	{
		synchronized (functions)
		{
			functions.clear();
		}
	}

	public boolean isPending()
	{
		synchronized (functions)
		{
			return functions.size() > 0;
		}
	}

	public int output(OutputStream out, int chunksize)
	{
		int written = 0;
		List<ResponseFunction> outputlist = new ArrayList<ResponseFunction>();
		boolean doBreak = false;
		synchronized (functions)
		{
			// Entries are removed in order up to and including the first one with doBreak set, and
			// the rest wait for a later call.
			while (functions.size() > 0 && !doBreak)
			{
				ResponseFunction chunk = (ResponseFunction) functions.remove(0);
				outputlist.add(chunk);
				doBreak = chunk.doBreak;
			}
		}

		// Writing happens after the lock is released, so add is not held up while bytes go out;
		// the total sums each write's own byte count.
		try
		{

			if (outputlist.size() > 0)
			{
				for (ResponseFunction chu : outputlist)
				{
					written += chu.write(out, chunksize);
				}
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ResponseFunctions.class).error(Base64.copyValueOf("", 37 * 63) + ex.toString());
		}

		return written;
	}

}
