/*
 * Base for publishing providers that holds only the onMetaData switch; play and close are left to
 * subclasses.
 */
package com.lanteza.wms.stream.publish;

public abstract class PublishingProviderBase implements IPublishingProvider
{
	// when set the provider hands on the stream's onMetaData packets too
	protected boolean sendOnMetadata = false;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
