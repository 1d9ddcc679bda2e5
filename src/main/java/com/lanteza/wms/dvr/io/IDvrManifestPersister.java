/*
 * A manifest persister is bound to one file system and one store by init.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
}
