/*
 * Declares access to two lists of MINA byte buffers, the before blocks and the after blocks.
 */
package com.lanteza.util;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public interface IFasterByteArrayDynamicStreaming
{
	public List<ByteBuffer> getBeforeBlocks();

	public List<ByteBuffer> getAfterBlocks();
}
