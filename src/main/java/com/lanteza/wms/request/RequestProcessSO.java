/*
 * Decodes one RTMP shared object message and replays each event it holds as a SharedObjectActions
 * call for the calling client. The header gives the object name, an ignored size, a persistence
 * flag and an ignored active time. Events of a one-byte code and a four-byte size are then read
 * until the packet runs out, and the resulting EOFException ends the loop quietly. Any other
 * exception is logged.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class RequestProcessSO
{
	public static void execute(IVHost vhost, IClient client, RequestFunction function)
	{
		byte[] data = function.getData();
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream packet = new DataInputStream(bais);

		try
		{
			// skip the first byte unless the type is 19
			if (function.getType() != 19)
				packet.read();

			// process shared object data
			String soName = packet.readUTF();
			packet.readInt(); // size
			// The object is treated as persistent only when this field equals 2.
			boolean persist = packet.readInt() == 2;
			packet.readInt(); // activetime
			byte soCode;
			int soSize;

			// One deserialize context is shared by every event in this packet.
			AMFDataContextDeserialize context = AMFData.createContextDeserialize();

			// read events until the end of the packet
			while (true)
			{
				soCode = packet.readByte();
				soSize = packet.readInt();
				switch (soCode)
				{
					case 1:
						SharedObjectActions.connect(client, soName, persist, context);
						break;
					case 2:
						SharedObjectActions.disconnect(client, soName, persist, context);
						break;
					case 3:
					{
						String propName = packet.readUTF();
						// Value length is the event size less the two-byte name prefix and the
						// name, capped at the bytes left; e.g. size 10 with name "abc" gives 5,
						// and a zero or negative result passes a null value.
						int propLength = Math.min(soSize - (2 + propName.length()), packet.available());
						byte[] propValue = null;
						if (propLength > 0)
						{
							propValue = new byte[propLength];
							packet.read(propValue);
						}
						SharedObjectActions.setValue(client, soName, persist, propName, propValue, context);
					}
					break;
					case 6:
					{
						packet.readByte(); // ignore padding
						String propName = packet.readUTF();
						// Same as the set case, but the padding byte is also subtracted, so size
						// 10 with name "abc" gives 4.
						int propLength = Math.min(soSize - (2 + 1 + propName.length()), packet.available());
						byte[] propValue = null;
						if (propLength > 0)
						{
							propValue = new byte[propLength];
							packet.read(propValue);
						}
						SharedObjectActions.send(client, soName, persist, propName, propValue, context);
					}
					break;
					case 10:
					{
						String propName = packet.readUTF();
						SharedObjectActions.delete(client, soName, persist, propName, context);
					}
					break;
					default:
						WMSLoggerFactory.getLogger(RequestProcessSO.class).error(Base64.copyValueOf("", -29 - -46) + soCode);
				}
			}

		}
		catch (EOFException ex)
		{
			//ignore
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RequestProcessSO.class).error(Base64.copyValueOf("", 1257 / 206) + ex.getMessage());
		}
	}

}
