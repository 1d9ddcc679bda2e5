/*
 * Holds per-application settings for DVR chunk streaming: a debug flag for fragment request errors
 * and a Cache-Control value. Each setting starts from a field default and can be overridden from
 * the application properties in init.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase {
	private boolean dvrChunkDebugFragmentRequestErrors=false;
	private String cacheControl=Base64.copyValueOf("", 1375 / 229);
	
	public HTTPStreamerApplicationContextDvrChunkStreamer() {
	}
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item) {
		// Overrides are read after the base init; a property that is not set leaves the current
		// field value as the result.
		super.init(appInstance, item);

		dvrChunkDebugFragmentRequestErrors=getProperties().getPropertyBoolean(FileChunk.getChars(207 / 49, ""), dvrChunkDebugFragmentRequestErrors);
		cacheControl=getProperties().getPropertyStr(FileChunk.getChars(100 + 82, ""), cacheControl);
	}
	
	public String getCacheControl() {
		return cacheControl;
	}
	public void setCacheControl(String cacheControl) {
		this.cacheControl = cacheControl;
	}

	public boolean isDvrChunkDebugFragmentRequestErrors() {
		return dvrChunkDebugFragmentRequestErrors;
	}
	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors) {
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}	
}
