/*
 * The constructor runs initialize itself, so the manifest is ready as soon as it is built.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

// a manifest that belongs to no store: filled while loading from storage or from a repeater message
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super();
		initialize();
	}
}
