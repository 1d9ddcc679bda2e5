package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// a remote shared object: changes go to its clients as shared object messages (type 19) on chunk stream 4
public class SharedObjectTest
{
	private static byte[] sent(Client client)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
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
		assertArrayEquals(new byte[] { 0x04, 0, 0, 0, 0, 0, (byte) len, 19, 0, 0, 0, 0 }, Arrays.copyOf(bytes, 12));
		assertArrayEquals(body.toByteArray(), Arrays.copyOfRange(bytes, 12, bytes.length));

		// nothing changed: nothing sent
		client.getSharedObjectUpdates();
		assertFalse(client.getRespFunctions().isPending());

		// a change the client made itself is only acknowledged (event 5), without the value
		so.setSlotValue(client, "k", new AMFDataItem("w"));
		client.getSharedObjectUpdates();
		bytes = sent(client);
		body.reset();
		dos.writeUTF("so");
		dos.writeInt(2);
		dos.writeInt(0);
		dos.writeInt(0);
		dos.writeByte(5);
		dos.writeInt(2 + 1);
		dos.writeUTF("k");
		assertArrayEquals(body.toByteArray(), Arrays.copyOfRange(bytes, 12, bytes.length));
	}

	// a shared object made with name, persistence and storage folder, as the shared object list makes them, takes
	// clients before it is put in a list
	@Test
	public void objectMadeForAListTakesClients()
	{
		SharedObject so = new SharedObject("so", false, null);
		so.addClient(new Client(new VHost("tcore-so"), 4718));
		assertEquals(1, so.getClients().size());
	}

	// the list's listeners hear of an object the list makes on a request for a name it does not hold, once
	@Test
	public void listenersHearOfAnObjectMadeOnRequest()
	{
		final List<String> events = new ArrayList<String>();
		SharedObjects list = new SharedObjects();
		list.addSharedObjectListener(new ISharedObjectNotify()
		{
			public void onSharedObjectCreate(ISharedObject so)
			{
				events.add("create " + so.getName());
			}

			public void onSharedObjectDestroy(ISharedObject so)
			{
				events.add("destroy " + so.getName());
			}

			public void onSharedObjectConnect(ISharedObject so, IClient client)
			{
			}

			public void onSharedObjectDisconnect(ISharedObject so, IClient client)
			{
			}
		});
		list.getOrCreate("so");
		list.getOrCreate("so");
		list.remove("so");
		assertEquals("[create so, destroy so]", events.toString());
	}

	// the errors for a change or a delete the client may not make: the event naming the slot gives the length of
	// that slot's name (and, for a delete, of the slot's value that follows), then the error event follows
	@Test
	public void slotErrorEventsGiveTheSlotNameLength() throws IOException
	{
		Client client = new Client(new VHost("tcore-so"), 4719);
		SharedObject so = new SharedObject("so");
		so.setProperty("slot", "v");

		so.writeSetValueError(client, "so", false, "slot", "e");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(sent(client), 12, 4096));
		assertEquals("so", in.readUTF());
		in.skipBytes(12);
		assertEquals(9, in.readByte());
		assertEquals(2 + 4, in.readInt());
		assertEquals("slot", in.readUTF());
		assertEquals(7, in.readByte());

		so.writeDeleteError(client, "so", false, "slot", "e");
		in = new DataInputStream(new ByteArrayInputStream(sent(client), 12, 4096));
		assertEquals("so", in.readUTF());
		in.skipBytes(12);
		assertEquals(4, in.readByte());
		assertEquals(2 + 4 + 4, in.readInt());
		assertEquals("slot", in.readUTF());
		in.skipBytes(4);
		assertEquals(7, in.readByte());
	}
}
