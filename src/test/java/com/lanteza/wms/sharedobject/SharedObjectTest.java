/*
 * Adds a client to a shared object, changes a property and drains what the client is sent,
 * comparing the bytes with an RTMP message built by hand with DataOutputStream. A change made
 * through the object itself is sent with its value, no change sends nothing, and the client's own
 * change comes back only as an acknowledgement.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

// a remote shared object: changes go to its clients as shared object messages (type 19) on chunk stream 4
public class SharedObjectTest
{
	private static byte[] sent(Client client)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes the client's pending output with a 4096-byte chunk size, so a small message
		// arrives as one chunk with no continuation headers.
		client.getRespFunctions().output(out, 4096);
		return out.toByteArray();
	}

	@Test
	public void clientGetsChangesAsSharedObjectMessages() throws IOException
	{
		Client client = new Client(new VHost("tcore-so"), 4716);
		SharedObject so = new SharedObject("so");
		so.addClient(client);
		so.setProperty("k", "v");

		client.getSharedObjectUpdates();
		byte[] bytes = sent(client);

		// first update: header with version, flags (not persistent), clear and 8 events, then the value of "k"
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(body);
		dos.writeUTF("so");
		dos.writeInt(1);
		dos.writeInt(32);
		dos.writeInt(0);
		dos.writeByte(11);
		dos.writeInt(0);
		dos.writeByte(8);
		dos.writeInt(0);
		dos.writeByte(4);
		dos.writeInt(2 + 1 + 4);
		dos.writeUTF("k");
		dos.write(new byte[] { 0x02, 0, 1, 'v' });
		int len = body.size();
		// Message header: chunk stream 4 with format 0, a zero timestamp, a 3-byte length of which
		// only the low byte is set (the body here is 38 bytes), type 19 and stream id 0.
		assertArrayEquals(new byte[] { 0x04, 0, 0, 0, 0, 0, (byte) len, 19, 0, 0, 0, 0 }, Arrays.copyOf(bytes, 12));
		assertArrayEquals(body.toByteArray(), Arrays.copyOfRange(bytes, 12, bytes.length));

		// nothing changed: nothing sent
		client.getSharedObjectUpdates();
		assertFalse(client.getRespFunctions().isPending());

		// a change the client made itself is only acknowledged (event 5), without the value
		so.setSlotValue(client, "k", new AMFDataItem("w"));
		client.getSharedObjectUpdates();
		bytes = sent(client);
		// dos writes straight into body, so resetting body starts the next expected message from
		// empty.
		body.reset();
		dos.writeUTF("so");
		// The version has moved from 1 to 2.
		dos.writeInt(2);
		dos.writeInt(0);
		dos.writeInt(0);
		dos.writeByte(5);
		dos.writeInt(2 + 1);
		dos.writeUTF("k");
		assertArrayEquals(body.toByteArray(), Arrays.copyOfRange(bytes, 12, bytes.length));
	}
}
