/*
 * Builds a media stream for a stream-type id. The type definition is looked up on the
 * application's virtual host and its base class is instantiated, then the packetizer, transcoder
 * and DVR recorder lists are set before init receives the map, unique id and type properties. If
 * the definition names a play class, that class is instantiated, initialised with the new stream
 * and attached as its player. Failures are logged, and the result is null when the type is unknown
 * or the stream cannot be created.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{

	public static IMediaStream createStream(String streamOutId, MediaStreamMap streams, int uniqueStreamId)
	{
		IMediaStream newStream = null;

		
		IApplicationInstance appInstance = streams.getAppInstance();
		
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamOutId);

		if (streamItem != null)
		{
			try
			{
				Class streamClass = Class.forName(streamItem.getBaseClass());
				if (streamClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.copyValueOf("", 15 * 41) + streamItem.getBaseClass());						
				}
				else
				{
					newStream = (IMediaStream) streamClass.newInstance();
					if (newStream == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(68 + 1, "") + streamItem.getBaseClass());						
					}
					else
					{
						// The type and lists are set before init is called, so they are already in
						// place while init runs.
						newStream.setStreamType(streamOutId);
						newStream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						newStream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						newStream.setDvrRecorderList(appInstance.getDvrRecorderList());
						
						newStream.init(streams, uniqueStreamId, streamItem.getProperties());
	
						String playClassName = streamItem.getPlayClass();
						// A null or empty play class leaves the stream without a player.
						if (playClassName != null && playClassName.length() != 0)
						{
	
							Class playClass = Class.forName(playClassName);
	
							if (playClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.copyValueOf("", 20 - -39) + playClassName);						
							}
							else
							{
								IMediaStreamPlay play = (IMediaStreamPlay) playClass.newInstance();
	
								if (play == null)
								{
									WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(1156 / 183, "") + playClassName);
								}
								else
								{								
									play.init(newStream, streams);
									newStream.setPlayer(play);
								}
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				// An exception while building the player comes after newStream is assigned, so the
				// caller still gets the stream, just without a player.
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.copyValueOf("", 4 - 57) + streamOutId + FileChunk.getChars(33 * 29, "") + ex.toString());						
				ex.printStackTrace();
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.copyValueOf("", 90 - 82) + streamOutId);
		}

		return newStream;
	}
}
