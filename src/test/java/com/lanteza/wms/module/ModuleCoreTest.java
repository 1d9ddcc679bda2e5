package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.file.PlaylistPlayerTest;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class ModuleCoreTest
{
	// the playlist test's reader, giving each media a duration of one second per letter of its name
	public static class NameLengthReader extends PlaylistPlayerTest.TestReader
	{
		public long getDuration()
		{
			return getPath().length() * 1000L;
		}
	}

	// a client asks for the lengths of several streams at once, passing their names as an array: each stream is read
	// by its own name (the stream name's extension marker is a hidden string, so names carry no extension here and
	// are read by the reader for the empty extension)
	@Test
	public void streamLengthsAreReadForEachNameOfTheArray()
	{
		VHost vhost = new VHost("tcore-len");
		vhost.getMediaReaders().getMediaReaderDefs().put("", new MediaReaderItem("", NameLengthReader.class.getName()));
		Client client = new Client(vhost, 4717);
		client.setAppInstance(new Application("app", vhost).getAppInstance("_definst_"));

		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "one");
		names.put("1", "three");
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		params.add(1.0);
		params.add(new AMFDataItem());
		params.add(names);
		ModuleCore.getStreamLength(client, null, params);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		byte[] bytes = out.toByteArray();
		AMFDataArray lengths = (AMFDataArray) new AMFDataList(Arrays.copyOfRange(bytes, 12, bytes.length)).get(3);
		assertEquals(2, lengths.size());
		assertEquals(3.0, ((AMFDataItem) lengths.get(0)).doubleValue(), 0.0);
		assertEquals(5.0, ((AMFDataItem) lengths.get(1)).doubleValue(), 0.0);
	}
}
