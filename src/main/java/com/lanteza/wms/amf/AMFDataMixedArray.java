/*
 * Decodes and encodes a keyed array whose entries are stored in the inherited members map and
 * order list. In AMF0 it reads and writes a length hint followed by key/value pairs and an end
 * marker. In AMF3 it splits the entries into a dense part keyed "0", "1", … and a named part. The
 * instance registers itself in the deserialize context before reading its children. On encoding it
 * asks the context for an existing reference, so a repeated instance is written only as a
 * back-reference.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		type = 0x08;
	}

	public AMFDataMixedArray(byte inBuf[])
	{
		type = 0x08;
		deserialize(ByteBuffer.wrap(inBuf));
	}

	public AMFDataMixedArray(byte inBuf[], int start, int end)
	{
		type = 0x08;
		deserialize(ByteBuffer.wrap(inBuf, start, end));
	}

	public AMFDataMixedArray(ByteBuffer inBuf)
	{
		type = 0x08;
		deserialize(inBuf);
	}

	public AMFDataMixedArray(ByteBuffer inBuf, AMFDataContextDeserialize ctx)
	{
		type = 0x08;
		deserialize(inBuf, ctx);
	}

	public void deserialize(ByteBuffer inBuf)
	{
		deserialize(inBuf, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer inBuf, AMFDataContextDeserialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				ctx.addObject(this);
				// The 4-byte count is skipped; the actual number of entries comes from reading
				// pairs until the end marker.
				inBuf.getInt(); // approximate array size, not used
				// A key length plus one marker byte need at least 3 bytes; fewer remaining bytes
				// end the loop without an end marker.
				while (inBuf.remaining() >= 3)
				{
					String key = null;
					int keySize = BufferUtils.getUnsignedShort(inBuf);
					// A zero-length key that is not followed by the object end becomes the
					// empty-string key.
					if (keySize == 0 && isObjEnd(inBuf, ctx))
					{
						return;
					}
					else if (keySize > 0)
					{
						byte keyBytes[] = new byte[keySize];
						inBuf.get(keyBytes);
						key = new String(keyBytes, Base64.copyValueOf("", 4 - 26));
					}
					else
					{
						key = new String();
					}

					AMFData value = deserializeInnerObject(inBuf, ctx);
					if (value != null)
					{
						members.put(key, value);
						order.add(key);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.copyValueOf("", 7 * 15));
					}
				}
			}
			else
			{
				int mixAMF3OrderArrayCount;
				// The header may already have been read by the caller and stored in the context.
				// The low bit marks an inline value, and the rest is the dense count: a header of
				// 5 gives 2 dense entries.
				int armIndex = ctx.isIntData() ? ctx.clearIntData() : AMF3Utils.deserializeInt(inBuf);
				if ((armIndex & 0x01) == 0x00)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.copyValueOf("", 101 - 67));
				}

				mixAMF3OrderArrayCount = armIndex >> 1;
				ctx.addObject(this);
				do
				{
					String key = AMF3Utils.deserializeString(inBuf, ctx);
					if (key.length() == 0)
					{
						break;
					}

					AMFData value = deserializeInnerObject(inBuf, ctx);
					if (value != null)
					{
						members.put(key, value);
						// Removing the key before adding it keeps each key in order only once,
						// even if it repeats in the stream.
						order.remove(key);
						order.add(key);
					}
				}
				while (true);

				for (int i = 0; i < mixAMF3OrderArrayCount; i++)
				{
					AMFData value = deserializeInnerObject(inBuf, ctx);
					if (value != null)
					{
						String key = new String(i + "");
						members.put(key, value);
						order.remove(key);
						// Dense keys are inserted at position i, so "0", "1", … end up ahead of
						// the named keys read before them.
						order.add(i, key);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.copyValueOf("", -49 - 60) + inBuf.capacity() + "" + inBuf.position() + FileChunk.getChars(7 + 73, "") + e.toString());

			e.printStackTrace();
		}
	}

	public void serialize(DataOutputStream outStream)
	{
		serialize(outStream, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream outStream, int clientEncoding)
	{
		serialize(outStream, AMFData.createContextSerialize(clientEncoding));
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				// The AMF0 length hint is the largest numeric key plus one, or 0 when no key
				// parses as an integer. Keys "0", "5", "name" give 6; a lone key "-3" gives 1,
				// since max stays 0.
				int maxValue = 0;
				boolean hasNumberKey = false;
				
				outStream.write(8);

				for (Object o : order)
				{
					String key = (String) o;
					try
					{
						int num = Integer.parseInt(key);
						if (num > maxValue)
						{
							maxValue = num;
						}
						hasNumberKey = true;
					}
					catch (Exception e)
					{
					}
				}		
								
				if (hasNumberKey)
				{
					maxValue += 1;
				}				
				outStream.writeInt(maxValue);
								
				for (Object o : order)
				{
					String key = (String) o;
					// writeUTF writes a 2-byte length followed by modified UTF-8, which matches
					// the unsigned short key length read in deserialize.
					outStream.writeUTF(key);
					AMFData value = members.get(key);
					value.serialize(outStream, ctx);
				}
				
				// write end of object
				outStream.writeShort(0);
				outStream.write(9);
			}
			else
			{
				outStream.write(9);
				
				// count the leading keys "0", "1", ... that form the dense part of the array
				int amfOrderedArrayCount = 0;
				int i=0;
				
				List copyOrder = new ArrayList(order);
				int orderSize = copyOrder.size();
				AMFData value;

				while (i < orderSize)
				{
					String key = i + "";
					if (!copyOrder.contains(key))
						break;
					
					copyOrder.remove(key);
					amfOrderedArrayCount++;
					i++;
				}
				
				int ref = ctx.getObjectReference(this);
				// A new instance writes the header (count << 1) | 1, then the named pairs, then an
				// empty string, then the dense values in index order. A known instance writes ref
				// << 1, whose low bit 0 marks a reference.
				if (ref < 0)
				{
					ref = amfOrderedArrayCount;
					
					AMF3Utils.serializeInt(outStream, (ref << 1) | 0x01);

					for (Object o : copyOrder)
					{
						String key = (String) o;
						ctx.writeString(outStream, key);
						value = members.get(key);
						value.serialize(outStream, ctx);
					}
					
					AMF3Utils.serializeZeroLengthString(outStream);
					
					for(i=0; i<amfOrderedArrayCount; i++)
					{
						String key = i + "";
						value = members.get(key);
						value.serialize(outStream, ctx);
					}
					
				}
				else
				{
					ref = ref << 1;
					AMF3Utils.serializeInt(outStream, ref);
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.copyValueOf("", -38 - 31) + e.toString());
			e.printStackTrace();
		}
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(FileChunk.getChars(22 - -64, ""));
		ListIterator itr = order.listIterator();
		int count = 0;
		while (itr.hasNext())
		{
			String key = (String) itr.next();
			AMFData value = members.get(key);

			if (count > 0)
			{
				buf.append(FileChunk.getChars(-80 + 108, ""));
			}
			// Types 2, 11, 15 and 34 are joined to their key with a different separator from all
			// other value types.
			switch (value.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					buf.append(key + FileChunk.getChars(33 * 15, "") + value.toString() + "");
					break;
				default:
					buf.append(key + FileChunk.getChars(52 - -57, "") + value.toString());
					break;
			}
			count++;
		}
		buf.append("");
		return buf.toString();
	}
}
