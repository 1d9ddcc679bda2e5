/*
 * Looks up encryption from the manifest entry alone. Entries other than chunk entries, and chunk
 * entries with no encryption holder or an empty one, give null; otherwise the holder's entry for
 * the rendition is returned.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

// finds the encryption of a chunk for a rendition (1 Cupertino, 2 PlayReady: the encryption type)
public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int rendition, int version, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext httpStreamerApplicationObj, IDvrStreamStore streamStore)
	{
		if (!(manifestEntry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
		if (encryptions == null || encryptions.isEmpty())
			return null;
		return encryptions.getEncryption(rendition);
	}
}
