package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

/**
 * Base module for static utility function calls
 */
abstract public class ModuleBase
{
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;
	
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

    // Play transition names
    public static final String PLAYTRANSITIONSTR_APPEND = "";
    public static final String PLAYTRANSITIONSTR_RESET = "";
    public static final String PLAYTRANSITIONSTR_STOP = "";
    public static final String PLAYTRANSITIONSTR_SWAP = "";
    public static final String PLAYTRANSITIONSTR_SWITCH = "";
    public static final String PLAYTRANSITIONSTR_UNKNOWN = "";

	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;
	
	protected static int getParamCount(AMFDataList paramList)
	{
		return paramList.size()-3;
	}
	
	protected static int getCallbackParamCount(AMFDataList paramList)
	{
		return paramList.size()-1;
	}
		
	protected static int getParamType(AMFDataList paramList,int index)
	{
		// null type when the param is missing
		int typeId = 5;
		
		if(paramList.size()>index)
		{
			AMFData amfData = paramList.get(index);
			if(amfData != null)
				typeId = amfData.getType();
		}
		return typeId;
	}
	
	protected static AMFData getParam(AMFDataList paramList,int index)
	{
		AMFData amfData = null;
		if(paramList.size()>index)
			amfData = paramList.get(index);

		return amfData;
	}
	
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList paramList,int index)
	{
		AMFDataMixedArray mixedArray = null;
		if(paramList.size()>index)
			mixedArray = (AMFDataMixedArray)paramList.get(index);
		return mixedArray;
	}
	
	protected static AMFDataObj getParamObj(AMFDataList paramList,int index)
	{
		AMFDataObj object = null;
		if(paramList.size()>index)
			object = (AMFDataObj)paramList.get(index);
		return object;
	}	
	
	/**
	 * Gets a param from the the paramList at index and casts it to a String
	 * Will only return a string if the param type is string, otherwise null
	* @param paramList
	* @param index
	* @return String value of the param, null if not a String param
	 */
	protected static String getParamString(AMFDataList paramList,int index)
	{
		return getParamString(paramList, index, null);
	}
	
	
	/**
	 * Gets a param from the paramList at the index and casts it to a String
	 * @param paramList
	 * @param index
	 * @param defaultValue
	 * @return String value of the param, null if the param is null, otherwise the defaultValue
	 */
	protected static String getParamString(AMFDataList paramList,int index,String defaultValue)
	{
		String p = defaultValue;
		if(paramList.size()>index)
		{
			AMFData amfData = paramList.get(index);
			if(amfData.getType() == AMFData.DATA_TYPE_STRING)
				p = (String)amfData.getValue();
			
			else if(amfData.getType() == AMFData.DATA_TYPE_NULL)
				p = null;
		}
		return p;
	}

	/**
	 * Gets a param from the paramList at index and casts it to a date
	 * Will only return a date if the param type is date, otherwise null
	 * @param paramList
	 * @param index
	 * @return Date value of the param, null if not a Date param
	 */
	protected static Date getParamDate(AMFDataList paramList,int index)
	{
		Date p = null;
		if(paramList.size()>index)
		{
			AMFData amfData = paramList.get(index);
			if(amfData.getType() == AMFData.DATA_TYPE_DATE)
				p = (Date)amfData.getValue();
		}
		return p;
	}

	/**
	 * Gets a param from the paramList at index and casts it to an integer
	 * Will only return an int if the param type is number, otherwise zero
	 * @param paramList
	 * @param index
	 * @return int value of the param, zero if not a number param
	 */
	protected static int getParamInt(AMFDataList paramList,int index)
	{
		return getParamInt(paramList, index, 0);
	}
		
	/**
	 * Gets a param from the paramList at index and casts it to an integer
	 * Will only return an int if the param type is number, otherwise a defaultValue
	 * @param paramList
	 * @param index
	 * @return int value of the param, defaultValue if not a number param
	 */
	protected static int getParamInt(AMFDataList paramList,int index,int defaultValue)
	{
		int p = defaultValue;
		if(paramList.size()>index)
		{
			AMFData amfData = paramList.get(index);
			if(amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				p = ((Double)amfData.getValue()).intValue();
		}
		return p;
	}

	/**
	 * Gets a param from the paramList at index and casts it to a double
	 * Will only return a double if the param type is number, otherwise zero
	 * @param paramList
	 * @param index
	 * @return double value of the param, zero if not a number param
	 */
	protected static double getParamDouble(AMFDataList paramList,int index)
	{
		return getParamDouble(paramList, index, 0);
	}
	
	/**
	 * Gets a param from the paramList at index and casts it to a double
	 * Will only return a double if the param type is number, otherwise a defaultValue
	 * @param paramList
	 * @param index
	 * @return double value of the param, defaultValue if not a number param
	 */
	protected static double getParamDouble(AMFDataList paramList,int index, double defaultValue)
	{
		double p = defaultValue;
		if(paramList.size()>index)
		{
			AMFData amfData = paramList.get(index);
			if(amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				p = (Double)amfData.getValue();
		}
		return p;
	}

	/**
	 * Gets a param from the paramList at index and casts it to a long
	 * Will only return a long if the param type is number, otherwise zero
	 * @param paramList
	 * @param index
	 * @return long value of the param, zero if not a number param
	 */
	protected static long getParamLong(AMFDataList paramList,int index)
	{
		return getParamLong(paramList, index, 0L);
	}
	
	/**
	 * Gets a param from the paramList at index and casts it to a long
	 * Will only return a long if the param type is number, otherwise a defaultValue
	 * @param paramList
	 * @param index
	 * @return long value of the param, defaultValue if not a number param
	 */
	protected static long getParamLong(AMFDataList paramList,int index, long defaultValue)
	{
		long p = defaultValue;
		if(paramList.size()>index)
		{
			AMFData amfData = paramList.get(index);
			if(amfData.getType() == AMFData.DATA_TYPE_NUMBER)
				p = ((Double)amfData.getValue()).longValue();
		}
		return p;
	}

	/**
	 * Gets a param from the paramList at index and casts it to a boolean
	 * Will only return a boolean if the param type is boolean or a matching String
	 * @param paramList
	 * @param index
	 * @return boolean value of the param, false if not a boolean
	 */
	protected static boolean getParamBoolean(AMFDataList paramList,int index)
	{
		return getParamBoolean(paramList, index, false);
	}
	
	/**
	 * Gets a param from the paramList at index and casts it to a boolean
	 * @param paramList
	 * @param index
	 * @param defaultValue
	 * @return boolean value of the param, defaultValue if not a boolean
	 */
	protected static boolean getParamBoolean(AMFDataList paramList,int index, boolean defaultValue)
	{
		boolean p = defaultValue;
		if(paramList.size()>index)
		{
			AMFData amfData = paramList.get(index);
			if(amfData.getType() == AMFData.DATA_TYPE_BOOLEAN)
				p = (Boolean)amfData.getValue();
			else if(amfData.getType() == AMFData.DATA_TYPE_STRING)
			{
				String strVal = (String)amfData.getValue();
				
				p = ((strVal.compareToIgnoreCase(FileChunk.getChars(-45 - 15, "")) == 0) || (strVal.compareToIgnoreCase(Base64.copyValueOf("", 1376 / 226)) == 0));
			}
		}
		return p;
	}
		
	/**
	 * Gets the application instance from an IClient
	 * @param client
	 * @return IApplicationInstance the application instance of the client
	 */
	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}
	
	/**
	 * Gets the application from an IClient
	 * @param client
	 * @return IApplication the application of the client
	 */
	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}
	
	/**
	 * Checks whether the request has a transaction id, so that a result should be sent
	 * @param paramList
	 * @return boolean true if the request has a transaction id
	 */
	protected static boolean isSendResult(AMFDataList paramList)
	{
		double trxId = (Double)paramList.get(PARAM1-2).getValue();
		return (trxId > 0);
	}
	
	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}
	
	/**
	 * Sends a result String to the client if the request has a transaction id
	 * @param client IClient to send the result to
	 * @param paramList The paramList from the request
	 * @param value The String to send 
	 * @return boolean true if sent, false if there is no transaction associated with the request
	 */
	protected static boolean sendResult(IClient client, AMFDataList paramList, String value)
	{
		double trxId = (Double)paramList.get(PARAM1-2).getValue();
		if(trxId > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.copyValueOf("", 701 / 224), trxId);
			response.addBody(new AMFDataItem(value));
			client.getRespFunctions().add(response); 
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Sends a result boolean to the client if the request has a transaction id
	 * @param client IClient to send the result to
	 * @param paramList The paramList from the request
	 * @param value The boolean value to send
	 * @return boolean true if sent, false if there is no transaction associated with the request
	 */
	protected static boolean sendResult(IClient client, AMFDataList paramList, boolean value)
	{
		double trxId = (Double)paramList.get(PARAM1-2).getValue();
		if(trxId > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.copyValueOf("", -54 - -49), trxId);
			response.addBody(new AMFDataItem(value));
			client.getRespFunctions().add(response); 
			
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Sends a result int to the client if the request has a transaction id
	 * @param client IClient to send the result to
	 * @param paramList The paramList from the request
	 * @param value The int to send 
	 * @return boolean true if sent, false if there is no transaction associated with the request
	 */
	protected static boolean sendResult(IClient client, AMFDataList paramList, int value)
	{
		return sendResult(client, paramList, (double)value);
	}
	
	/**
	 * Sends a result double to the client if the request has a transaction id
	 * @param client IClient to send the result to
	 * @param paramList The paramList from the request
	 * @param value The double to send 
	 * @return boolean true if sent, false if there is no transaction associated with the request
	 */
	protected static boolean sendResult(IClient client, AMFDataList paramList, double value)
	{
		double trxId = (Double)paramList.get(PARAM1-2).getValue();
		if(trxId > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.getChars(27 - -60, ""), trxId);
			response.addBody(new AMFDataItem(value));
			client.getRespFunctions().add(response); 
			
			return true;
		}
		else
			return false;
	}
		
	/**
	 * Sends a AMFData object to the client if the request has a transaction id
	 * @param client IClient to send the result to
	 * @param paramList The paramList from the request
	 * @param value The object to send 
	 * @return boolean true if sent, false if there is no transaction associated with the request
	 */
	protected static boolean sendResult(IClient client, AMFDataList paramList, AMFData value)
	{
		double trxId = (Double)paramList.get(PARAM1-2).getValue();
		if(trxId > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.getChars(27 * 35, ""), trxId);
			response.addBody(value);
			client.getRespFunctions().add(response); 
			
			return true;
		}
		else
			return false;
	}

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		int streamId = function.getSrc();
	
		if(streamId > 0)
			return getAppInstance(client).getStreams().getStream(client, streamId);
		else
			return null;
	}
	
	/**
	 * Invoke default functionality for a given function name, by passing in the module where the invoke was called
	 * 
	 * @param module		Module where the invoke was called, typically <pre>this</pre> should be sent
	 * @param client		Client that called the function
	 * @param function		Request function object from the client
	 * @param paramList		Params associated with the function call
	 */
	protected static void invokePrevious(Object module, IClient client, RequestFunction function, AMFDataList paramList)
	{
		if(client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if(appInstance != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				if(moduleFunctions != null)
				{
					String functionName = paramList.getString(PARAMMETHODNAME);
					moduleFunctions.invokePrevious(functionName, module, client, function, paramList);
				}
			}
		}
	}

	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList paramList)
	{
		invokePrevious(this, client, function, paramList);
	}
	
	/**
	 * Sends an error state back to the client
	 * 
	 * @param client		Client that will receive the error message
	 * @param errorType		Type of error
	 * @param errorMsg		Error message to send to client
	 */
	protected static void sendClientOnStatusError(IClient client, String errorType, String errorMsg)
	{
		try
		{
			AMFDataObj obj = null;
			AMFDataObj param1 = null;
			
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.copyValueOf("", 35 * 45), 0);
	
			param1 = new AMFDataObj();
			
		    param1.put(Base64.copyValueOf("", 161 / 32), new AMFDataItem(Base64.copyValueOf("", 24 - -26)));
		    param1.put(FileChunk.getChars(116 - 2, ""), new AMFDataItem(errorType));
		    param1.put(Base64.copyValueOf("", 309 / 100), new AMFDataItem(errorMsg));
		    param1.put(FileChunk.getChars(47 * 27, ""), new AMFDataItem((double)client.getClientId()));
	
		    obj = param1;				

			response.addBody(obj);			
			client.getRespFunctions().add(response);									

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 47 * 61) + e.toString());
		}
	}

	/**
	 * Sends an error state back to the client regarding the stream they are trying to view
	 * 
	 * @param stream		Stream the error is about
	 * @param errorType		Type of error
	 * @param errorMsg		Error message to send to client
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String errorType, String errorMsg)
	{
		String name = stream.getName();
		IClient client = stream.getClient();

		try
		{
			AMFDataObj obj = null;
			AMFDataObj param1 = null;
			
			ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());

			response.createDefaultMessage(FileChunk.getChars(926 / 154, ""), 0);
			
			response.setSrc(stream.getSrc());

			param1 = new AMFDataObj();
			
		    param1.put(Base64.copyValueOf("", -7 - 51), new AMFDataItem(FileChunk.getChars(55 * 39, "")));
		    param1.put(Base64.copyValueOf("", 1294 / 228), new AMFDataItem(errorType));		
		    param1.put(FileChunk.getChars(59 * 19, ""), new AMFDataItem(errorMsg));
		    param1.put(FileChunk.getChars(13 - 7, ""), new AMFDataItem((double)client.getClientId()));
	
		    obj = param1;				

			response.addBody(obj);
			
			client.getRespFunctions().add(response);									

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(80 + 35, "") + e.toString());
		}
	}

}
