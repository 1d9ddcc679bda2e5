/*
 * Dispatches complete request functions to their handlers and skips partial ones. Data messages
 * (types 18 and 15) go to the media stream named by their positive source id. Types 20 and 17 are
 * decoded to an AMF list whose first item, when a string, is the function name: two fixed names
 * are results for the connection's call-result handler, and any other name goes to the stream for
 * a positive source, else to the connection. Other types are only logged with connection and
 * client ids and the data in hex.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection netConnection, List<RequestFunction> functions)
	{
		MediaStreamMap streams = netConnection.getStreams();
		
		int netConnectionId = netConnection.getNetConnectionId();
		int clientId = netConnection.getClientId();
		
		int i = 0;
		Iterator<RequestFunction> iter = functions.iterator();
		while(iter.hasNext())
		{
			i++;
			RequestFunction func = iter.next();
			// Partial functions are skipped but left in the list.
			if(func.isPartial())
				continue;

			if (func.getType() == 18 || func.getType() == 15)
			{
				int streamid = func.getSrc();
				if (streamid > 0)
				{
					IMediaStream stream = streams.getStream(netConnection, streamid);
					if (stream != null)
					{
						stream.handleCallback(func);
					}
				}
			}
			else if (func.getType() == 20 || func.getType() == 17)
			{
				AMFDataList message = func.getMessage();
				if (message != null)
				{
					AMFData funcObj = message.get(0);
					boolean isResult = false;
					// A message whose first item is not a string (type 2) is dropped without a
					// log.
					if (funcObj.getType() == 2)
					{
						String funcName = (String) funcObj.getValue();
						if (funcName.equals(FileChunk.getChars(-51 - -10, "")) || funcName.equals(FileChunk.getChars(45 * 45, "")))
							isResult = true;

						if (isResult)
						{
							netConnection.getCallResults().handleResult(netConnection, func, message);
						}
						else
						{
							int streamid = func.getSrc();
							if (streamid > 0)
							{
								IMediaStream stream = streams.getStream(netConnection, streamid);
								if (stream != null)
								{
									stream.handleCallback(func);
								}
							}
							else
							{
								netConnection.handleCallback(func);
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(FileChunk.getChars(1319 / 246, "") + netConnectionId + "" + clientId + FileChunk.getChars(1090 / 240, "") + DebugUtils.formatBytes(func.getData()) + "\n");
			}
		}
		
	}

}
