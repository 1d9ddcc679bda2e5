/*
 * Accepts an overlay frame stored under an integer key.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	public void addOverlay(int key, TranscoderVideoOverlayFrame frame);
}
