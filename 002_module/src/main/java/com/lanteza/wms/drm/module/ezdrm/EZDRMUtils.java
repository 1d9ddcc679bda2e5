package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Key requests to the EZDRM key service. The key service is an outside server that this build
 * does not call: the request is refused (no key), as the module handles an unreachable service.
 */
public class EZDRMUtils
{
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int timeout)
	{
		WMSLoggerFactory.getLogger(EZDRMUtils.class).warn("EZDRMUtils.keyRequest: outside key service is not called; no key for " + serviceUrl);
		return null;
	}
}
