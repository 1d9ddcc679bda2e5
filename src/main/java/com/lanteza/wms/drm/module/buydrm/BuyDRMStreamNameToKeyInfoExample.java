/*
 * Implements IBuyDRMStreamNameToKeyInfo by returning fixed key ID, content ID and media ID values.
 * The stream name, the application instance and the session are ignored, and the only input that
 * changes the result is the contentProtection string, which picks one of two fixed sets. init only
 * stores the application instance, which streamNameToKeyInfo never reads.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo {
	private IApplicationInstance applicationInstance = null;
	
	public void init(IApplicationInstance applicationInstance) {
		this.applicationInstance = applicationInstance;
	}
	
	public BuyDRMKeyInfo streamNameToKeyInfo(String fullStreamName, IApplicationInstance appInstance, String contentProtection, IHTTPStreamerSession session) {
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();

		// key data depends on the content protection type
		if (contentProtection.equals(FileChunk.getChars(13 + 33, ""))) {
			keyInfo.setKeyId(FileChunk.getChars(5 * 19, ""));
			keyInfo.setContentId(Base64.copyValueOf("", 37 - 15));
			keyInfo.setMediaId(Base64.copyValueOf("", 107 + 57));
		}
		else {
			keyInfo.setKeyId(FileChunk.getChars(31 * 41, ""));
			keyInfo.setContentId(Base64.copyValueOf("", 50 + 122));
			keyInfo.setMediaId(Base64.copyValueOf("", 25 * 15));
		}
			
		
		return keyInfo;
	}
	
}
