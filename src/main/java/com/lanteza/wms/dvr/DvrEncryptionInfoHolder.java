/*
 * Keeps an ordered list of encryption entries and converts it to and from bytes: a version byte, a
 * 32-bit count, then for each entry a 32-bit length and that many bytes. getSerializeSize computes
 * the size of that layout. deserialize adds parsed entries to whatever the list already holds,
 * with each entry decoded by DvrEncryptionInfoFactory, and deserializeBase64 takes the same bytes
 * as a Base64 string.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> logClass = DvrEncryptionInfoHolder.class;

	/**
	 * Starts empty and is replaced only by setEncrypts, which copies the given list into a new
	 * one.
	 */
	private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();

	public int size()
	{
		return CollectionUtils.size(encryptions);
	}

	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptions);
	}

	/**
	 * Returns the first entry whose type matches; if several entries share a type, the later ones
	 * are never returned.
	 */
	public IDvrEncryptionInfo getEncryption(int type)
	{
		if (encryptions != null && size() > 0) 
		{
			for (IDvrEncryptionInfo ie : encryptions)
			{
				if (ie.getEncryptionType() == type)
					return ie;
			}
		}
		return null;
	}

	public void setEncrypts(List<IDvrEncryptionInfo> encryptions)
	{
		this.encryptions=new ArrayList<IDvrEncryptionInfo>();
		this.encryptions.addAll(encryptions);
	}

	public void addEncryption(IDvrEncryptionInfo enc)
	{
		encryptions.add(enc);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encs)
	{
		encryptions.addAll(encs);
	}

	/**
	 * Returns the live list, so changes made by the caller affect what is serialized.
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return encryptions;
	}

	/**
	 * For example, two entries of 10 and 20 bytes give 5 + 14 + 24 = 43, and an empty list gives
	 * 0.
	 */
	public int getSerializeSize()
	{
		int ret = 0;

		int size = CollectionUtils.size(encryptions);
		if (size > 0)
		{
			ret += 5; // marker + list size

			for (IDvrEncryptionInfo ie : encryptions)
			{
				ret += (4 + ie.getSerializeSize()); // item size + item
			}
		}

		return ret;
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			// This version byte is read and ignored by deserialize.
			dos.writeByte(1);
	
			int size = CollectionUtils.size(encryptions);
			dos.writeInt(size);
	
			if (size > 0)
			{
				for (IDvrEncryptionInfo ie : encryptions)
				{
					byte[] tmp = ie.serialize();
	
					if (tmp != null)
					{
						dos.writeInt(tmp.length);
						dos.write(tmp);
					}
					else
					{
						// A null entry is written as length 0, and deserialize skips it.
						dos.writeInt(0);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(773/144, "") + e.toString());
			e.printStackTrace();
		}
		
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		serialize(dos);

		return bos.toByteArray();
	}

	public void deserializeBase64(String serializedB64)
	{
		try
		{
			if (StringUtils.isEmpty(serializedB64))
			{
				// no data. not a problem. quick return.
				return;
			}
			byte[] encBytes = Base64.decode(serializedB64);
			if (ArrayUtils.isEmpty(encBytes))
			{
				// no data. not a problem. quick return.
				return;
			}
	
			deserialize(encBytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", -64 - -25) + e.toString());
			e.printStackTrace();
		}
	}

	public void deserialize(byte[] encryptionsSer)
	{
		ByteBuffer bb = ByteBuffer.wrap(encryptionsSer);
		
		deserialize(bb);
	}

	/**
	 * Entries are appended, so calling this on a holder that already has entries keeps the old
	 * ones. An entry of length 0 is skipped, but a null result from the factory is still added. If
	 * reading fails part way, the entries read before the failure stay in the list.
	 */
	public void deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get(); // list version
			int size = bb.getInt();
	
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
					int encSize = bb.getInt();
	
					if (encSize > 0)
					{
						byte[] tmp = new byte[encSize];
						bb.get(tmp, 0, encSize);
		
						addEncryption(DvrEncryptionInfoFactory.deserialize(tmp));
					}
				}
			}
		}
		catch(Exception e)
		{
			// The log line includes the buffer's capacity and the position where reading stopped.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(91 + 111, "") + bb.capacity() + "" + bb.position() + FileChunk.getChars(49 + 58, "") + e.toString());
			e.printStackTrace();
		}
		
	}

	@Override
	public String toString()
	{
		return String.format(Base64.copyValueOf("", 49*47), Base64.copyValueOf("", 865/207), CollectionUtils.size(encryptions), encryptions);
	}
}
