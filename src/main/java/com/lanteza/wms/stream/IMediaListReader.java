/*
 * Receives the MediaReaderItem and the WMSProperties it works with.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaListReader
{
	public void setMediaReaderItem(MediaReaderItem item);

	public void setProperties(WMSProperties properties);
}
