/*
 * Decides whether a licence counter may accept a licence holder, given a key as bytes.
 */
package com.lanteza.wms.client;

public interface ILicenseValidator
{
	public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] key);
}
