/*
 * Adds nothing to DvrManifestBase; its constructor only ties the manifest to the given store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

// the manifest of a repeater store: entries arrive from the origin, nothing is kept in storage
public class DvrRepeaterManifest extends DvrManifestBase
{
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super(store);
	}
}
