/*
 * Collects output as an ordered list of Blocks, each a slice of an array, with size as the running
 * total. Copying writes fill the current block and start a new one when it is full. By-reference
 * writes append a Block over the caller's array and close the current block. toByteArray and
 * toByteBuffer join all blocks into one new array, getBuffers wraps each block separately, and
 * encrypt transforms them in place.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// byte output kept as a list of blocks: copies go into blocks of blockSize, writes by reference keep the caller's array
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	public static final int DEFAULT_BLOCKSIZE = 8192;

	/**
	 * A slice buf[off, off + len); blocks this class allocates start at off 0, and their len grows
	 * up to buf.length.
	 */
	class Block
	{
		byte[] buf = null;
		int off = 0;
		int len = 0;

		Block(byte[] buf, int off, int len)
		{
			this.buf = buf;
			this.off = off;
			this.len = len;
		}
	}

	private int blockSize = DEFAULT_BLOCKSIZE;
	private List<Block> blocks = new ArrayList<Block>();
	/**
	 * The block that copying writes append to; null forces the next write to allocate.
	 */
	private Block current = null;
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		if (blockSize > 0)
			this.blockSize = blockSize;
	}

	public void write(int b)
	{
		// A full or missing current block is replaced by a new one of blockSize.
		if (this.current == null || this.current.off + this.current.len >= this.current.buf.length)
		{
			this.current = new Block(new byte[this.blockSize], 0, 0);
			this.blocks.add(this.current);
		}
		this.current.buf[this.current.off + this.current.len] = (byte)b;
		this.current.len++;
		this.size++;
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	public void write(byte[] buf, int off, int len)
	{
		while (len > 0)
		{
			if (this.current == null || this.current.off + this.current.len >= this.current.buf.length)
			{
				// A new block is at least len long, so a big write fits in one block. With
				// blockSize 8192, 100 bytes of room and len 20000, 100 bytes go to the current
				// block and a new 19900 byte block takes the rest.
				this.current = new Block(new byte[Math.max(this.blockSize, len)], 0, 0);
				this.blocks.add(this.current);
			}
			int room = this.current.buf.length - (this.current.off + this.current.len);
			int count = Math.min(room, len);
			System.arraycopy(buf, off, this.current.buf, this.current.off + this.current.len, count);
			this.current.len += count;
			this.size += count;
			off += count;
			len -= count;
		}
	}

	public void write(byte[] buf, int off, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(buf, off, len);
			return;
		}
		if (len <= 0)
			return;
		// The caller's array is held, not copied, so changes made to it before the output is used
		// appear in the output.
		this.blocks.add(new Block(buf, off, len));
		// Clearing current makes the next copy start a new block after this one; appending to the
		// old block would put those bytes before the referenced ones.
		this.current = null;
		this.size += len;
	}

	// appends len bytes from buf; offset (position in the item), contextId and dataType tell what they belong to
	public int write(byte[] buf, int off, int len, int offset, int contextId, int dataType)
	{
		// offset, contextId and dataType are not used here; the bytes are copied and len is
		// returned.
		write(buf, off, len);
		return len;
	}

	public int size()
	{
		return this.size;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[this.size];
		int pos = 0;
		for (Block block : this.blocks)
		{
			System.arraycopy(block.buf, block.off, ret, pos, block.len);
			pos += block.len;
		}
		return ret;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}

	public List<ByteBuffer> getBuffers()
	{
		List<ByteBuffer> ret = new ArrayList<ByteBuffer>();
		for (Block block : this.blocks)
		{
			if (block.len > 0)
				ret.add(ByteBuffer.wrap(block.buf, block.off, block.len));
		}
		return ret;
	}

	public void reset()
	{
		// Referenced caller arrays are released along with the blocks.
		this.blocks.clear();
		this.current = null;
		this.size = 0;
	}

	// encrypts the bytes in place, block by block in stream order
	public void encrypt(IRTMPEncrypt rtmpEncrypt, boolean shouldEncrypt)
	{
		if (!shouldEncrypt || rtmpEncrypt == null)
			return;
		for (Block block : this.blocks)
		{
			// By-reference blocks are encrypted too, so the caller's own arrays are changed.
			if (block.len > 0)
				rtmpEncrypt.encrypt(block.buf, block.off, block.len);
		}
	}
}
