package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPDvrRawChunkReaderTest
{
	// init asks the origin (a loopback server) about the chunk; a chunk the origin does not have is neither reported
	// as existing nor opened
	@Test
	public void chunkMissingAtTheOriginDoesNotExist() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread origin = new Thread()
		{
			public void run()
			{
				try (Socket socket = server.accept())
				{
					socket.getInputStream().read(new byte[4096]);
					socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
					socket.getInputStream().read();
				}
				catch (IOException e)
				{
				}
			}
		};
		origin.start();

		HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
		reader.init("http://localhost:" + server.getLocalPort(), "/app/cam/chunk");
		try
		{
			assertFalse(reader.exists());
			reader.open();
			fail();
		}
		catch (IOException e)
		{
		}
		finally
		{
			reader.close();
			server.close();
			origin.join(5000);
		}
	}
}
