/*
 * Plain holder for a cached PlayReady key with its content id, media id and a timecode, each
 * starting empty until set.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

/**
 * A key held by the BuyDRMKeyCache, with the time it was last used
 */
public class BuyDRMKeyCacheEntry
{
	/**
	 * Public as well as settable; setTimecode writes this same field.
	 */
	public long timecode = 0;
	private PlayReadyKeyInfo keyInfo = null;
	private String contentId = null;
	private String mediaId = null;

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
}
