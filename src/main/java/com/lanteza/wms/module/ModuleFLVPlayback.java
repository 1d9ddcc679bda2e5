/*
 * Keeps a per-client flag between connection phases: onConnect records in the client's properties
 * whether the first request parameter is a boolean, and onConnectAccept later reads a Boolean
 * client property and, when it is true, makes a call on the client. checkBandwidth makes a client
 * call on every request without looking at any flag.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doBWCheck = false;
		
		try
		{
			// a boolean first param requests a bandwidth check
			if(params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_BOOLEAN)
				doBWCheck = true;
		}
		catch(Exception e)
		{
			getLogger().error(FileChunk.getChars(-55 - -25, "") + e.toString());
		}
		
		client.getProperties().put(FileChunk.getChars(15 * 25, ""), new Boolean(doBWCheck));
	}

	public void onDisconnect(IClient client)
	{
	}
	
	public void onConnectAccept(IClient client)
	{
		boolean doBWCheck = false;
		try
		{
			// A missing property leaves doBWCheck false, and a value of another type fails the
			// cast, which is caught and logged below, so no call is made.
			Boolean doBWCheckObj = (Boolean)client.getProperties().get(Base64.copyValueOf("", 122 + 5));
			
			if(doBWCheckObj != null)
				doBWCheck = doBWCheckObj;
		}
		catch(Exception e)
		{
			getLogger().error(FileChunk.getChars(19 * 31, "") + e.toString());
		}
		
		if(doBWCheck)
			client.call(FileChunk.getChars(3 * 17, ""));
	}
	
	public void onConnectReject(IClient client)
	{
	}
	
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(FileChunk.getChars(570 / 116, ""));
	}
}
