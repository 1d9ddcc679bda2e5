/*
 * Deletes the file system of one archived DVR store when run, logs the outcome and reports it to
 * the stream manager. The constructor only captures the manager, store and file system. run()
 * calls deleteFileSystem once, counts a thrown exception as a failure, and then calls
 * notifyDvrStreamStorageDeleted with the same store and file system.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * This runnable deletes the file system of an archived stream store and
 * notifies the stream manager via notifyDvrStreamStorageDeleted() whether
 * the deletion succeeded.
 */
public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;

	private IDvrStreamManager streamManager = null;
	protected IDvrFileSystem fileSystem = null;
	protected IDvrStreamStore store = null;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}
	
	public void run()
	{
        // Delete the store's file system
		boolean deleted = false;
		// An exception here leaves deleted false, so it is logged and then reported to the manager
		// as a failed deletion instead of escaping run().
		try
		{
			deleted = fileSystem.deleteFileSystem();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(68 - 49, ""), FileChunk.getChars(520 / 89, ""), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
			e.printStackTrace();
		}
        // A false return logs only the warning below, while a thrown exception logs both the error
        // above and this warning.
        if(deleted)
        {
        	WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(11 * 23, ""), Base64.copyValueOf("", 27 * 39), streamManager.getContextStr(), fileSystem.getBasePath()));
        }
        else
        {
        	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.copyValueOf("", 11 * 17), Base64.copyValueOf("", 280 / 43), streamManager.getContextStr(), fileSystem.getBasePath()));
        }
        
    	// Notify the stream manager of the deletion result.
        streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, deleted);
	}
    
}
