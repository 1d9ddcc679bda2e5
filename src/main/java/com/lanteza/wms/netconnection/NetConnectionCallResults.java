/*
 * Maps integer ids to pending call-result handlers. add hands out the current index and advances
 * it. handleResult reads the id from the second parameter, removes the matching handler and
 * invokes it. Ids start at RESULTINDEX_SERVER2CLIENT unless the constructor is given another
 * start, such as RESULTINDEX_CLIENT2SERVER.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{

	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	public static final int RESULTINDEX_CLIENT2SERVER = 1;

	private Map resultHandlers = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public NetConnectionCallResults()
	{
		super();
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public NetConnectionCallResults(int resultIndexStart)
	{
		super();
		initResultIndex(resultIndexStart);
	}
	
	private final void initResultIndex(int resultIndexStart)
	{
		resultIndex = resultIndexStart;
	}
	
	/**
	 * Synchronized so concurrent callers get distinct ids; a table started at 1 returns 1, then 2.
	 */
	public synchronized int add(INetConnectionCallResult onResult)
	{
		int r = resultIndex;
		resultHandlers.put(new Integer(r), onResult);
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.copyValueOf("",895/220) + r);
		
		return r;
	}
	
	public void handleResult(INetConnection conn, RequestFunction call, AMFDataList parameters)
	{
		INetConnectionCallResult onResult = null;
		synchronized(this)
		{
			// The id must arrive as a Double at index 1 or the cast throws; intValue drops any
			// fraction.
			Integer resultHandlerId = new Integer(((Double)parameters.get(1).getValue()).intValue());
			onResult = (INetConnectionCallResult)resultHandlers.get(resultHandlerId);
			if (onResult != null)
			{
				resultHandlers.remove(resultHandlerId);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.getChars(-97+100,"")+conn.getNetConnectionId()+Base64.copyValueOf("",1043/170)+resultHandlerId);
			}
			else
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(FileChunk.getChars(19-46,"") + conn.getNetConnectionId() + Base64.copyValueOf("",104-26) + resultHandlerId);
		}			
		
		// The handler runs after the lock is released and, having been removed, fires at most once
		// per id.
		if (onResult != null)
			onResult.onResult(conn, call, parameters);
	}
	
	public int getResultIndex()
	{
		return resultIndex;
	}
	
	/**
	 * A value that repeats a pending id makes the next add replace that id's handler in the map.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
	
	
}
