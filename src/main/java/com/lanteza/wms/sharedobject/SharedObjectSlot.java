/*
 * Holds one named value of a shared object as AMF data, together with its slot version,
 * shared-object version, last operation and last client id. setData decodes raw AMF bytes into the
 * value, and flush writes the slot as prefixed text lines with the value serialized and
 * Base64-encoded. The static load rebuilds a slot from an XML element carrying the same six
 * fields. Null or empty input gives an empty AMFDataItem, but a failed decode in setData leaves
 * the value null.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	/**
	 * Starts null, but init replaces it, so after construction it holds either the given AMFData
	 * or an empty AMFDataItem.
	 */
	AMFData data = null;
	int slotVersion = 0;
	int soVersion = 0;

	int lastOperation = 0;
	int lastClientId = 0;

	String name = null;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * Also resets soVersion to 0 and leaves lastOperation and lastClientId untouched; both
	 * constructors pass 0 as the slot version.
	 */
	public void init(String inName, AMFData amfData, int slotInitVersion)
	{
		name = inName;
		soVersion = 0;

		if (amfData == null)
		{
			data = new AMFDataItem();
		}
		else
		{
			data = amfData;
		}

		slotVersion = slotInitVersion;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(byte[] rawData)
	{
		setData(rawData, null);
	}

	/**
	 * Null and zero-length input both give an empty AMFDataItem, so clearing a slot through this
	 * path never leaves it null.
	 */
	public void setData(byte[] rawData, AMFDataContextDeserialize amfContextDeserialize)
	{
		if (rawData == null)
		{
			data = new AMFDataItem();
		}
		else if (rawData.length == 0)
		{
			data = new AMFDataItem();
		}
		else
		{
			ByteBuffer byteBuffer = ByteBuffer.wrap(rawData);
			try
			{
				// Cleared first, so when deserializeInnerObject throws, the slot holds null
				// instead of its earlier value.
				data = null;
				// Without a caller context, a fresh one is created for this call.
				if (amfContextDeserialize == null)
					amfContextDeserialize = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(byteBuffer, amfContextDeserialize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(110 + 91, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null is replaced with an empty AMFDataItem, matching setData(byte[]).
	 */
	public void setData(AMFData amfData)
	{
		if (amfData == null)
		{
			data = new AMFDataItem();
		}
		else
		{
			data = amfData;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	public void incSlotVersion()
	{
		slotVersion += 1;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Each field goes on its own line behind the caller's prefix. The value is serialized with a
	 * context from createContextSerialize(3), preceded by a single 0x11 byte, and Base64-encoded
	 * onto one line. Any exception is logged rather than thrown, so the writer may hold only the
	 * lines written before it.
	 */
	public void flush(PrintWriter writer, String prefix)
	{
		try
		{
			writer.println(prefix + FileChunk.getChars(106 + 18, "") + name + FileChunk.getChars(78 + 16, ""));
			writer.println(prefix + Base64.copyValueOf("", 17 + 113) + slotVersion + FileChunk.getChars(17 * 5, ""));
			writer.println(prefix + FileChunk.getChars(51 * 35, "") + soVersion + FileChunk.getChars(23 * 63, ""));
			writer.println(prefix + FileChunk.getChars(104 + 30, "") + lastOperation + Base64.copyValueOf("", 21 * 17));
			writer.println(prefix + Base64.copyValueOf("", 20 - 4) + lastClientId + Base64.copyValueOf("", 31 - 12));

			// A null value, as left by a failed decode in setData, writes a separate line with no
			// encoded data.
			if (data == null)
			{
				writer.println(prefix + Base64.copyValueOf("", 287 / 53));
			}
			else
			{
				AMFDataContextSerialize amfContext = AMFData.createContextSerialize(3);
				ByteArrayOutputStream bufferedArray = new ByteArrayOutputStream();// byte array
				DataOutputStream bufferedStream = new DataOutputStream(bufferedArray);// stream

				bufferedStream.write(0x11);
				data.serialize(bufferedStream, amfContext);
				byte[] buffer = bufferedArray.toByteArray();

				// Fallback text used when Base64 encoding fails, so the data line is still
				// written.
				String base64Data = FileChunk.getChars(-63 - 43, "");

				try
				{
					if (buffer != null)
						base64Data = Base64.encodeBytes(buffer);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.copyValueOf("", 3 * 11) + e.toString());
				}

				writer.println(prefix + FileChunk.getChars(37 + 13, "") + base64Data + Base64.copyValueOf("", 82 + 38));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.copyValueOf("", 118 + 72) + e.toString());
		}
	}

	/**
	 * Returns null when any of the six child nodes is missing. It also returns null when a version
	 * or id field is not an integer, because Integer.parseInt throws and the outer catch logs it,
	 * and on any other exception.
	 */
	public static SharedObjectSlot load(Element slotEl)
	{
		SharedObjectSlot slot = null;
		try
		{
			Node namenode = XMLUtils.getNodeByTagName(slotEl, Base64.copyValueOf("", 53 * 31));
			Node nodeslotVersion = XMLUtils.getNodeByTagName(slotEl, FileChunk.getChars(491 / 156, ""));
			Node nodesoVersion = XMLUtils.getNodeByTagName(slotEl, Base64.copyValueOf("", 1014 / 154));
			Node nodelastOperation = XMLUtils.getNodeByTagName(slotEl, FileChunk.getChars(25 * 53, ""));
			Node nodelastClientId = XMLUtils.getNodeByTagName(slotEl, Base64.copyValueOf("", 15 - 36));
			Node nodedata = XMLUtils.getNodeByTagName(slotEl, Base64.copyValueOf("", 822 / 227));

			if (namenode == null || nodeslotVersion == null || nodesoVersion == null || nodelastOperation == null || nodelastClientId == null || nodedata == null)
			{
			}
			else
			{
				String name = XMLUtils.getNodeValue(namenode);
				String slotVersion = XMLUtils.getNodeValue(nodeslotVersion);
				String soVersion = XMLUtils.getNodeValue(nodesoVersion);
				String lastOperation = XMLUtils.getNodeValue(nodelastOperation);
				String lastClientId = XMLUtils.getNodeValue(nodelastClientId);
				String cdata = XMLUtils.getNodeValue(nodedata);

				int slotVersionInt = Integer.parseInt(slotVersion);
				int soVersionInt = Integer.parseInt(soVersion);
				int lastOperationInt = Integer.parseInt(lastOperation);
				int lastClientIdInt = Integer.parseInt(lastClientId);

				AMFData amfData = null;
				// When the data text equals this fixed string, amfData stays null and the
				// constructor turns it into an empty AMFDataItem.
				if (!cdata.equals(Base64.copyValueOf("", 1 - 58)))
				{
					byte[] amfBytes = null;
					try
					{
						amfBytes = Base64.decode(cdata);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.getChars(65 + 107, "") + e.toString());
					}

					// A Base64 decode failure leaves amfBytes null, which also ends in an empty
					// value; so does a failed AMF decode below.
					if (amfBytes != null)
					{
						{
							if (amfBytes == null)
							{
								amfData = new AMFDataItem();
							}
							else if (amfBytes.length == 0)
							{
								amfData = new AMFDataItem();
							}
							else
							{
								ByteBuffer byteBuffer = ByteBuffer.wrap(amfBytes);
								try
								{
									amfData = AMFData.deserializeInnerObject(byteBuffer, AMFData.createContextDeserialize());
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(111 - 82, "") + e.toString());
									e.printStackTrace();
								}
							}
						}
					}
				}

				// The constructor starts slotVersion at 0, so the parsed versions and last
				// operation are applied afterwards with the setters.
				slot = new SharedObjectSlot(name, amfData);
				slot.setSlotVersion(slotVersionInt);
				slot.setSoVersion(soVersionInt);
				slot.setLastOperation(lastOperationInt);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.copyValueOf("", 5 + 44) + e.toString());
		}
		return slot;
	}
}
