/*
 * Defines a byte output stream that can stand wherever a java.io.OutputStream is expected. Besides
 * the plain writes, it reports its size and hands its contents back as a byte array, as one MINA
 * ByteBuffer or as a list of them. It can also be reset and given an RTMP encryptor with a flag
 * that says whether to apply it.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.io.OutputStream;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// an abstract class, not an interface: its users hand it on as a java.io.OutputStream
public abstract class IFasterByteArrayOutputStream extends OutputStream
{
	public abstract int size();

	public abstract void write(byte[] buf, int off, int len);

	public abstract int write(byte[] buf, int off, int len, int offset, int contextId, int dataType);

	public abstract byte[] toByteArray();

	public abstract ByteBuffer toByteBuffer();

	public abstract List<ByteBuffer> getBuffers();

	public abstract void reset();

	public abstract void encrypt(IRTMPEncrypt rtmpEncrypt, boolean shouldEncrypt);
}
