/*
 * Wraps one DvrChunk with its index and type and converts it to and from a binary block: a version
 * byte, index and type ints, a length int, then the chunk's own serialized bytes.
 * DvrRawChunksHolder stores each of these blocks behind its own length prefix.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock 
{
	private static final Class<DvrRawChunkBlock> selfClass = DvrRawChunkBlock.class;

	int index = -1;
	int type = -1;
	protected DvrChunk chunk;
	
	public int getIndex()
	{
		return index;
	}
	
	public int getType()
	{
		return type;
	}
	
	public DvrChunk getChunk()
	{
		return chunk;
	}
	
	public DvrRawChunkBlock()
	{
		super();
	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// A block with a negative index or type, or no chunk, writes nothing, so serialize()
			// returns an empty array for it.
			if (index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.getChars(456/88,"")+index+FileChunk.getChars(459/87,"")+this.type+FileChunk.getChars(1014/186,"")+chunk);
				return;
			}
			dos.writeByte(1);
			dos.writeInt(index);
			dos.writeInt(type);
			
			byte[] chunkData = chunk.serialize(false);
			// An empty chunk is written with length 0, and deserialize then leaves chunk unset.
			if (chunkData == null || chunkData.length <= 0)
			{
				dos.writeInt(0);
				return;
			}
			
			dos.writeInt(chunkData.length);
			dos.write(chunkData);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.copyValueOf("",892/214)+e.toString());
			e.printStackTrace();
		}
	}
	
	public byte [] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		this.serialize(new DataOutputStream(bos));
		return bos.toByteArray();
	}

	public void deserialize(byte[] b)
	{
		this.deserialize(ByteBuffer.wrap(b));
	}
	
	/**
	 * Errors are logged rather than thrown, and fields keep whatever was read before the failure;
	 * e.g. a buffer holding only the version byte and index leaves type at -1 on a fresh block.
	 */
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			// The version byte is consumed so the following ints line up, but its value is not
			// checked.
			@SuppressWarnings("unused")
			int version = bb.get();
			index = bb.getInt();
			type = bb.getInt();
			
			int dataLen = bb.getInt();
			if (dataLen <= 0)
				return;
			// Rejects a length larger than the rest of the buffer before allocating the array for
			// it.
			if (dataLen > bb.remaining())
				throw new BufferUnderflowException();
			
			byte [] chunkData = new byte[dataLen];
			bb.get(chunkData, 0, dataLen);
			
			chunk = new DvrChunk();
			chunk.deserialize(chunkData);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.getChars(23*5,"")+bb.capacity()+""+bb.position()+Base64.copyValueOf("",23+(80))+e.toString());
			e.printStackTrace();
		}
	}
	
	public String toString()
	{
		return String.format(Base64.copyValueOf("",117-(49)),index,type,chunk);
	}

}
