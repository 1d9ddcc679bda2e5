/*
 * Holds a list of DvrRawChunkBlock objects and converts the list to and from one binary message: a
 * version byte, a block count int, then a length int and the block's bytes for each block.
 * Deserializing appends the decoded blocks to the current list and does not clear it first.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> selfClass = DvrRawChunksHolder.class;

	/**
	 * The list can be replaced through setBlockList, including with null; getNumberChunks and
	 * serialize both treat null as empty.
	 */
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();
	
	public void addChunk(DvrRawChunkBlock block)
	{
		blockList.add(block);
	}
	
	public List<DvrRawChunkBlock> getBlockList()
	{
		return blockList;
	}
	
	public void setBlockList(List<DvrRawChunkBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public int getNumberChunks()
	{
		if (blockList == null)
			return 0;
		return blockList.size();
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			// A null or empty list still yields a valid five-byte message with count 0, plus a
			// warning.
			if (blockList == null || blockList.isEmpty())
			{
				dos.writeByte(1);
				dos.writeInt(0);
				WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.getChars(13*63,"")+blockList);
				return;
			}
			dos.writeByte(1);
			dos.writeInt(blockList.size());
			for(DvrRawChunkBlock block : blockList)
			{
				byte [] blockData = block.serialize();
				// A block that serializes to nothing is written as length 0 but still counted, and
				// deserialize skips zero-length entries; e.g. three blocks with one invalid give
				// count 3 but read back as two blocks.
				if (blockData == null || blockData.length <= 0)
				{
					dos.writeInt(0);
					continue;
				}
				dos.writeInt(blockData.length);
				dos.write(blockData);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.copyValueOf("",191/47)+e.toString());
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
	 * On failure the error is logged and any blocks read before it stay in the list.
	 */
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			@SuppressWarnings("unused")
			int version = bb.get();	// one for now
			
			int numBlocks = bb.getInt();
			
			// A count of zero or less ends reading with the list unchanged.
			if (numBlocks <= 0)
				return;
			
			for(int i = 0; i < numBlocks; i++)
			{
				int blockLen = bb.getInt();
				if (blockLen > 0)
				{
					// Rejects a length larger than the rest of the buffer before allocating the
					// array for it.
					if (blockLen > bb.remaining())
						throw new BufferUnderflowException();
					byte [] blockData = new byte[blockLen];
					bb.get(blockData, 0, blockLen);
					DvrRawChunkBlock block = new DvrRawChunkBlock();
					block.deserialize(blockData);
					addChunk(block);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.copyValueOf("",37*57)+bb.capacity()+""+bb.position()+Base64.copyValueOf("",525/149)+e.toString());
			e.printStackTrace();
		}
	}


}
