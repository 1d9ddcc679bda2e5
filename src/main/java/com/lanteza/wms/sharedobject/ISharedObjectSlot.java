/*
 * One named value in a shared object. The value is set either as AMFData or decoded from raw
 * bytes, optionally with a deserialize context, and the slot also keeps the last operation code,
 * the last client id and a version number.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

public interface ISharedObjectSlot
{
	public AMFData getData();
	public void setData(byte[] rawData);
	public void setData(byte[] rawData, AMFDataContextDeserialize amfContextDeserialize);
	public void setData(AMFData amfData);
	public int getLastOperation();
	public void setLastOperation(int lastOperation);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
	public int getSoVersion();
	public void setSoVersion(int soVersion);
	public void incSlotVersion();
}
