/*
 * Plain holder for JMX remote connector settings: RMI connection and registry ports, the bind
 * address, the RMI server host name, the password and access file paths, and the SSL, enable and
 * authentication flags. The fields are package-private, so classes in this package can also read
 * them directly.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

public class JMXRemoteConfig {
	
	/**
	 * These defaults apply until a setter replaces them.
	 */
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;
	
	String ipAddress = FileChunk.getChars(57 - 30, "");
	
	/**
	 * The host name and both file paths start as null until a setter assigns them.
	 */
	String rmiServerHostName = null;
	
	String passwordFile = null;
	String accessFile = null;
	
	/**
	 * All three flags start false, so the connector stays disabled, without SSL and without
	 * authentication, unless set.
	 */
	boolean ssl = false;
	boolean enabled = false;
	boolean authenticate = false;

	public String getAccessFile() {
		return accessFile;
	}

	public void setAccessFile(String accessFile) {
		this.accessFile = accessFile;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public String getPasswordFile() {
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile) {
		this.passwordFile = passwordFile;
	}

	public int getRmiConnectionPort() {
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort) {
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort() {
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort) {
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isAuthenticate() {
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate) {
		this.authenticate = authenticate;
	}

	public String getRmiServerHostName() {
		return rmiServerHostName;
	}

	public void setRmiServerHostName(String rmiServerHostName) {
		this.rmiServerHostName = rmiServerHostName;
	}
}
