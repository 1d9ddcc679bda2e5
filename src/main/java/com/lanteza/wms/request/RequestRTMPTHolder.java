/*
 * Plain public fields with no logic, set and read by the code that queues the requests.
 */
package com.lanteza.wms.request;

// an RTMP over HTTP request that came before its turn, kept by sequence number
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
