/*
 * Loads archived recordings once it has been initialised with a stream manager.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
}
