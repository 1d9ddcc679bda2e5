/*
 * Listener callbacks from a licence counter when a licence holder is accepted, rejected with a
 * reason code, or disconnected, each with a time and an uptime value.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date acceptedAt, long upTime);
	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reasonCode, Date connectedAt, long upTime);
	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean doNotify, Date connectedAt, long upTime);
}
