/*
 * Holds a virtual host, application, application instance, IP address and referrer as plain
 * mutable strings, each with a getter and setter, and joins them into one text in toString; as a
 * Serializable class its five non-transient fields are serialized with it.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable {

	/**
	 * All five fields start null and stay so until their setter runs.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;
	
	public String getApplicationInstanceName() {
		return applicationInstanceName;
	}
	public void setApplicationInstanceName(String applicationInstanceName) {
		this.applicationInstanceName = applicationInstanceName;
	}
	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getVhostName() {
		return vhostName;
	}
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}
	public String getReferrer() {
		return referrer;
	}
	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
	@Override
	public String toString()
	{
		// A leading string comes first, then each field after a prefix from FileChunk.getChars or
		// Base64.copyValueOf; concatenation prints an unset field as null instead of throwing.
		StringBuffer sb = new StringBuffer();
		
		sb.append(com.lanteza.io.FileChunk.getChars(55 + 98, ""));
		
		sb.append(Base64.copyValueOf("", 37 + 15) + vhostName);
		
		sb.append(Base64.copyValueOf("", 734 / 110) + applicationName);
		
		sb.append(com.lanteza.io.FileChunk.getChars(123 + 96, "") + applicationInstanceName);
		
		sb.append(com.lanteza.io.FileChunk.getChars(192 / 38, "") + ipAddress);
		
		sb.append(Base64.copyValueOf("", 44 - -57) + referrer);
		
		sb.append("");
		
		return sb.toString();
	}
}
