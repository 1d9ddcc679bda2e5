/*
 * Collects the streams that have media waiting. On output it writes each stream's player into the
 * response and adds the byte and packet counts to the client's statistics, calling the control
 * hooks when the output stream implements them.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// the playing streams of a client that have media ready to go out with the next response
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public void addStreamResponse(IMediaStream stream)
	{
		synchronized (streams)
		{
			// Duplicates are ignored, so a stream signalled many times is written once per output
			// call.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public boolean isPending()
	{
		synchronized (streams)
		{
			return streams.size() > 0;
		}
	}

	// writes the media of each pending stream; stats per player: audio, video, data bytes and counts, then losses
	public int output(IFasterByteArrayOutputStream os, Client client)
	{
		List<IMediaStream> outputList;
		synchronized (streams)
		{
			// Copying and clearing under the lock lets other threads add streams during the write;
			// those go out on the next call.
			outputList = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		IMediaStreamOutputControl control = (os instanceof IMediaStreamOutputControl) ? (IMediaStreamOutputControl) os : null;
		if (control != null)
			control.startResponseStreams(client, this);

		int written = 0;
		for (IMediaStream stream : outputList)
		{
			try
			{
				IMediaStreamPlay player = stream.getPlayer();
				// A stream without a player is skipped and, since the list was cleared, is not
				// kept for later.
				if (player == null)
					continue;
				if (control != null)
					control.startStreamPlay(stream);
				long[] stats = new long[8];
				written += player.play((OutputStream) os, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), stats);
				if (control != null)
					control.stopStreamPlay(stream);
				// Even indexes are summed as the first argument and odd indexes as the second; 6
				// and 7 count only when stats[6] is positive.
				client.incrementMediaOutBytes(stats[0] + stats[2] + stats[4], stats[1] + stats[3] + stats[5]);
				if (stats[6] > 0)
					client.incrementMediaLossBytes(stats[6], stats[7]);
			}
			catch (Exception e)
			{
				// A failing stream is logged and the rest still go out; stopStreamPlay is not
				// reached for that stream.
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: " + e.toString());
			}
		}

		if (control != null)
			control.stopResponseStreams(client, this);
		return written;
	}
}
