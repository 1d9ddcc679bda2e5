// Stands in for the write listener interface of the changed mina-core build the server used (mina-core 1.1.7 lacks it).
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
