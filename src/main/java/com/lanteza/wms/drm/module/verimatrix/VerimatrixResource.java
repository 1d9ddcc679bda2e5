/*
 * Identifies a key by resource id, type and key file name. Equality and hashing use only the
 * position id built from these three, so the fetched key, the URLs and the access time never
 * affect them.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * A key of the key server: resource id, key position (type) and key file name (hlsSegment),
 * with the key and where it is served once fetched
 */
public class VerimatrixResource
{
	/**
	 * Public and mutable: none of the three identifying fields may change while the object sits in
	 * a hash-based collection.
	 */
	public long resourceId = -1;
	public long type = -1;
	public String hlsSegment = null;

	public long lastAccessed = 0;

	public String keyUrl = null;
	public byte[] keyBytes = null;
	public String licenseUrl = null;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long type, String hlsSegment)
	{
		this.resourceId = resourceId;
		this.type = type;
		this.hlsSegment = hlsSegment;
	}

	public static String getPositionId(long resourceId, long type, String hlsSegment)
	{
		// Example: 42, 1 and key.bin give 42/1/key.bin; a null name gives 42/1/null.
		return resourceId + "/" + type + "/" + hlsSegment;
	}

	public String getPositionId()
	{
		return getPositionId(this.resourceId, this.type, this.hlsSegment);
	}

	public boolean equals(Object obj)
	{
		return obj instanceof VerimatrixResource && ((VerimatrixResource)obj).getPositionId().equals(getPositionId());
	}

	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
