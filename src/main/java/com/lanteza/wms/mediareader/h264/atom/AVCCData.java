/*
 * Holds the raw avcC bytes together with the profile, profile compatibility and level values kept
 * next to them. All fields start as null or zero until their setters are called.
 */
package com.lanteza.wms.mediareader.h264.atom;

// avcC box of an H.264 sample description
public class AVCCData
{
	byte[] avccBytes = null;
	int avcProfile = 0;
	int avcProfileCompat = 0;
	int avcLevel = 0;

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}
