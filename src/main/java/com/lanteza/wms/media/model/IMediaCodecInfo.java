/*
 * Codec info that serializes into a byte array and holds config bytes.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public int getSerializeSize();

	public int serialize(byte[] dst, int offset);

	public byte[] getCodecConfig();
}
