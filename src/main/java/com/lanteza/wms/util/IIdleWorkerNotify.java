/*
 * Callbacks IdleWorkersUtil makes as each of its idle workers is created and destroyed.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker);

	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker);
}
