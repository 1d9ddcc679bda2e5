/*
 * Checks that HTTPRequestToFile returns false on a response cut off mid-body and leaves no open
 * descriptor on the target file. A loopback server on a free port answers one request.
 */
package com.lanteza.util;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;

public class HTTPUtilsTest
{
	// a download cut off part way fails and leaves no file handle open on the target file
	@Test(timeout = 10000)
	public void failedDownloadClosesFile() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread()
		{
			public void run()
			{
				try (Socket s = server.accept())
				{
					InputStream in = s.getInputStream();
					int last = 0, c;
					while ((c = in.read()) >= 0 && (last = (last << 8 | c)) != 0x0d0a0d0a);
					OutputStream out = s.getOutputStream();
					// The chunk size 10 in hex announces 16 bytes but only three follow before the
					// socket closes.
					out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\nabc".getBytes("US-ASCII"));
					out.flush();
				}
				catch (Exception e)
				{
				}
			}
		};
		t.start();
		File file = File.createTempFile("httputils", ".bin");
		try
		{
			assertFalse(HTTPUtils.HTTPRequestToFile(file, "http://127.0.0.1:" + server.getLocalPort() + "/f", "GET", null, null));
			// Joining ensures the server side has closed before descriptors are inspected.
			t.join();
			// Linux lists each open descriptor here as a symbolic link to its file; unreadable
			// links count as no match.
			try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd")))
			{
				assertFalse(fds.anyMatch(fd -> {
					try { return Files.readSymbolicLink(fd).toString().equals(file.getPath()); } catch (Exception e) { return false; }
				}));
			}
		}
		finally
		{
			server.close();
			file.delete();
		}
	}
}
