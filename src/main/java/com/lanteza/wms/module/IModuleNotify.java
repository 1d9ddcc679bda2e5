/*
 * Listener given the ModuleItem on module load and on unload.
 */
package com.lanteza.wms.module;

public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem module);
	public void onModuleUnload(ModuleItem module);
}
