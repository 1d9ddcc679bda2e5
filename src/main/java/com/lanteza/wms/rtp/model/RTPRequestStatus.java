/*
 * Carries the outcome of an RTP request as a numeric response code, a message and details; 200 is
 * the default code and the only one isGood counts as success.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class RTPRequestStatus {
	private int responseCode = 200;
	private String responseMessage;
	private String details;
	
	public RTPRequestStatus() {
		responseMessage = FileChunk.getChars(37 - -56, "");
		details = FileChunk.getChars(324 / 108, "");
	}
	
	public boolean isGood() {
		return responseCode == 200;
	}
	
	/**
	 * The code and message come from the caller, and details keep a fixed default.
	 */
	public RTPRequestStatus(int responseCode, String responseMessage) {
		this.responseMessage = Base64.copyValueOf("", -44 - 53);
		details = FileChunk.getChars(70 + 80, "");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}
	public int getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	public String getResponseMessage() {
		return responseMessage;
	}
	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}
	public String getDetails() {
		return details;
	}
	public void setDetails(String details) {
		this.details = details;
	}
}
