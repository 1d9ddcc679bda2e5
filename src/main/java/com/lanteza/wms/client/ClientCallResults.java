/*
 * Matches replies to calls by numeric id. add stores a callback under the next id and returns that
 * id; handleResult later reads the id from the reply, removes the callback and runs it. The map
 * and counter are guarded by the object's lock, but the callback runs outside the lock.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public final static int RESULTINDEX_CLIENT2SERVER = 1;
	public final static int RESULTINDEX_SERVER2CLIENT = 120781448;
	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		resetIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public ClientCallResults(int resultIndex)
	{
		resetIndex(resultIndex);
	}

	private final void resetIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	/**
	 * Returns the current index and then increments it, so with index 7 the caller gets 7 and the
	 * next add gets 8; ids are not checked for reuse, and setResultIndex can move the counter back
	 * onto an id that is still pending.
	 */
	public synchronized int add(IModuleCallResult callResult)
	{
		int result = resultIndex;
		results.put(new Integer(result), callResult);
		resultIndex++;

		return result;
	}

	public void handleResult(IClient client, RequestFunction request, AMFDataList params)
	{
		IModuleCallResult result = null;
		Integer resultId = null;

		synchronized (this)
		{
			// Element 1 of the params must be a Double, and its value is truncated to an int, so
			// 7.0 maps back to id 7; any other type throws a ClassCastException.
			resultId = new Integer(((Double) params.get(1).getValue()).intValue());
			result = (IModuleCallResult) results.get(resultId);
			// Removing the callback makes it fire at most once; a second reply with the same id
			// only logs an error.
			if (result != null)
				results.remove(resultId);
			else
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.copyValueOf("", 49 + 90) + resultId);
		}

		if (result != null)
			result.onResult(client, request, params);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
