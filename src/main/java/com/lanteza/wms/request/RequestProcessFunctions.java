/*
 * Dispatches each complete incoming RTMP message in a batch by its message type. Data messages go
 * to the media stream named by the message's source id, shared object messages go to
 * RequestProcessSO, and command messages are routed by the name in their first AMF element.
 * Command names other than the connect name and the two result names reach the application's
 * module functions only when the client has an application instance and is connected.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class RequestProcessFunctions {

	public static void processFunctions(IVHost vhost, IClient client, List<RequestFunction> functionsList)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streams = null;
		if (appInstance != null)
			streams = appInstance.getStreams();
		for (RequestFunction function : functionsList)
		{
			// skip partial functions
			if (function.isPartial())
				continue;

			// Types come in AMF0/AMF3 pairs, as in RTMP: 18/15 data, 19/16 shared object, 20/17
			// command, and both members of a pair take the same path.
			if (function.getType() == 18 || function.getType() == 15)
			{
				int streamid = function.getSrc();
				// Source id 0 is not treated as a stream, so a data message sent on it is dropped
				// here.
				if (streamid > 0)
				{
					IMediaStream stream = streams.getStream(client, streamid);
					if (stream != null)
						stream.handleCallback(function);
				}
			}
			else if (function.getType() == 19 || function.getType() == 16)
			{
				RequestProcessSO.execute(vhost, client, function);
			}
			else if (function.getType() == 20 || function.getType() == 17)
			{
				AMFDataList reqList = function.getMessage();
				if (reqList != null)
				{
					AMFData funcName = reqList.get(0);
					WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.getChars(35 * 7, "") + funcName);
					// Only a string name can be dispatched, so a command whose first element has
					// another type is ignored.
					if (funcName.getType() == 2)
					{
						String methodName = (String) funcName.getValue();
						if (methodName.equals(Base64.copyValueOf("", 27 * 43)))
						{
							ModuleConnect.connect(vhost, client, function, reqList);
						}
						else if (methodName.equals(Base64.copyValueOf("", 544 / 95)) || methodName.equals(Base64.copyValueOf("", 4 + 61)))
						{
							((Client) client).getCallResults().handleResult(client, function, reqList);
						}
						else if (appInstance != null && client.isConnected())
						{
							appInstance.getApplication();
							ModuleFunctions modFunctions = appInstance.getModFunctions();
							boolean done = false;
							// Lookup order matters: component handlers are tried first, then the
							// module's invoke, and the onCall fallback runs only when neither
							// reports the call handled.
							if (!done && methodName.indexOf("") >= 0)
							{
								if (modFunctions.invokeComponent(methodName, client, function, reqList))
									done = true;
							}
							if (!done)
							{
								if (modFunctions.invoke(methodName, client, function, reqList))
									done = true;
							}

							if (!done)
							{
								if (modFunctions.isOnCall())
								{
									modFunctions.onCall(methodName, client, function, reqList);
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.copyValueOf("", 43 * 37) + methodName);
								}
							}
						}
					}
				}
			}
			else
			{
				// Any other message type is logged with a formatted dump of its raw bytes and
				// otherwise ignored.
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.copyValueOf("", 6 - -62) + DebugUtils.formatBytes(function.getData()) + "\n");
			}

		}
	}
}
