/*
 * Hooks an output stream can implement. ResponseStreams.output calls the response pair around the
 * whole write and the stream play pair around each player.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;

public interface IMediaStreamOutputControl
{
	public void startResponseStreams(IClient client, ResponseStreams responseStreams);

	public void stopResponseStreams(IClient client, ResponseStreams responseStreams);

	public void startStreamPlay(IMediaStream stream);

	public void stopStreamPlay(IMediaStream stream);
}
