/*
 * Fields the key request fills from the service's reply; any name missing from the reply stays
 * null.
 */
package com.lanteza.wms.drm.module.ezdrm;

/**
 * Key of the EZDRM key service: content key and checksum in BASE64, key id in HEX, licence URL
 */
public class EZDRMKeyResponse
{
	public String contentKey = null;
	public String keyId = null;
	public String keyChecksum = null;
	public String licenseURL = null;
}
