package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

public class H264CodecConfigParts
{
	// profile_idc, profile_compatibility and level_idc of the AVCDecoderConfigurationRecord
	public byte[] profileLevelId = null;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	// profile-level-id for SDP (RFC 6184): three bytes in hex
	public String getProfileLevelIdStr()
	{
		byte[] pli = profileLevelId;
		if (pli == null && sps != null && sps.length >= 4)
			pli = new byte[]{sps[1], sps[2], sps[3]};
		if (pli == null)
			return null;
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < pli.length; i++)
		{
			String hex = Integer.toHexString(pli[i] & 0xff);
			if (hex.length() < 2)
				ret.append('0');
			ret.append(hex);
		}
		return ret.toString().toUpperCase();
	}

	// sprop-parameter-sets for SDP (RFC 6184): base64 SPS and PPSs separated by commas
	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		StringBuffer ret = new StringBuffer();
		ret.append(java.util.Base64.getEncoder().encodeToString(sps));
		for (byte[] pps : ppss)
		{
			ret.append(',');
			ret.append(java.util.Base64.getEncoder().encodeToString(pps));
		}
		return ret.toString();
	}
}
