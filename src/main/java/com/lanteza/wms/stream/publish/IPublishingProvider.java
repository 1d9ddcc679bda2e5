/*
 * A source that plays into a Publisher and can be closed afterwards.
 */
package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	public boolean play(Publisher publisher);

	public void close();
}
