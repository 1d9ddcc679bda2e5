/*
 * Callbacks a listener implements to learn that an application has been created or destroyed.
 */
package com.lanteza.wms.application;

public interface IApplicationNotify
{
	public void onApplicationCreate(IApplication app);

	public void onApplicationDestroy(IApplication app);
}
