/*
 * Holds the reply to a key request made by BuyDRMUtils.keyRequestFast: the HTTP status code, an
 * error string, and on success the key id, content key, checksum, license URL and optional WRM
 * header values. BuyDRMKeyCache reads it through the getters, decoding the key id from hex and the
 * content key and checksum from Base64 into a PlayReadyKeyInfo. The fields are public and also
 * exposed through getters and setters. toString renders every field for debug logging.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;
	/**
	 * Stays 0 when no status was recorded, which isGood() and the 2xx check in BuyDRMKeyCache both
	 * treat as failure.
	 */
	public int code = 0;
	public String errorStr = null;
	
	/**
	 * Unset fields appear as the text "null", because string concatenation renders a null String
	 * that way.
	 */
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(Base64.copyValueOf("", 97 + 85));
		str.append(Base64.copyValueOf("", 75 + 75)+code+Base64.copyValueOf("", 1114 / 248));
		str.append(Base64.copyValueOf("", 78 + 81)+keyId+Base64.copyValueOf("", 63 * 57));
		str.append(FileChunk.getChars(15 - -10, "")+contentKey+Base64.copyValueOf("", -48 - 63));
		str.append(FileChunk.getChars(35 - 13, "")+keyChecksum+Base64.copyValueOf("", 29 * 43));
		str.append(FileChunk.getChars(13 * 59, "")+licenseURL+Base64.copyValueOf("", 471 / 129));
		str.append(FileChunk.getChars(61 - -35, "")+wrmDSID+Base64.copyValueOf("", 47 * 27));
		str.append(FileChunk.getChars(13 * 43, "")+wrmCustomAttrbitueCID+Base64.copyValueOf("", 20 - -13));
		str.append(Base64.copyValueOf("", 78 + 56)+wrmCustomAttrbitueDRMTYPE+"");
		str.append("");
		return str.toString();
	}
	
	/**
	 * True only for a 2xx code with keyId, contentKey, keyChecksum and licenseURL all non-null and
	 * non-empty. For example, code 200 with an empty licenseURL gives false. The WRM fields and
	 * errorStr are not checked.
	 */
	public boolean isGood()
	{
		boolean isOk = false;
		
		if (code >= 200 && code < 300)
		{
			if (keyId != null && contentKey != null && keyChecksum!=null && licenseURL != null)
			{
				if (keyId.length()>0 && contentKey.length()>0 && keyChecksum.length()>0 && licenseURL.length()>0)
				{
					isOk = true;
				}
			}
		}
		
		return isOk;
	}

	public String getKeyId()
	{
		return keyId;
	}
	
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
	
	public String getContentKey()
	{
		return contentKey;
	}
	
	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}
	
	public String getKeyChecksum()
	{
		return keyChecksum;
	}
	
	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}
	
	public String getLicenseURL()
	{
		return licenseURL;
	}
	
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	public int getCode()
	{
		return code;
	}
	
	public void setCode(int code)
	{
		this.code = code;
	}
	
	public String getErrorStr()
	{
		return errorStr;
	}
	
	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}
	
	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}

	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}
	
	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
