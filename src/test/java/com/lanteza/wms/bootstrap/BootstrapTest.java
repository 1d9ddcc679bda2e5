/*
 * Starts the whole server once for the class by running Bootstrap.main on a background thread,
 * with the command interface forced onto a free loopback port through a listener that runs when
 * the configuration is loaded. Setup waits until that thread parks, then the tests connect to the
 * command port and push RTP datagrams into a published track. Teardown stops the server and checks
 * that the thread returned and the port no longer accepts connections. Anything main throws is
 * kept in failure, so both setup and teardown can assert that it stayed null.
 */
package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264Test;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// the README's start: Bootstrap.main starts the server from its home folder and runs until Server.stopServer();
// the ports that the server binds once started take connections and datagrams on loopback
public class BootstrapTest
{
	/**
	 * Runs Bootstrap.main; it stays alive, parked, until stopServer lets main return.
	 */
	static Thread main;
	/**
	 * A one-slot array, so the anonymous thread can hand back what main threw; start and stop both
	 * read it.
	 */
	static Throwable[] failure = new Throwable[1];
	static int commandPort;

	@BeforeClass
	public static void start() throws Exception
	{
		// Binding port 0 makes the system choose an unused port. The socket is closed at once, so
		// the server can bind the same number.
		ServerSocket free = new ServerSocket(0);
		commandPort = free.getLocalPort();
		free.close();
		final HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(commandPort);
		// the port as Server.xml would set it: its loader finds nothing (hidden names)
		Server.getInstance().addServerListener(new IServerNotify2()
		{
			public void onServerConfigLoaded(IServer server)
			{
				// Replaces whatever command port the loaded configuration produced, so the command
				// interface binds commandPort on 127.0.0.1.
				server.setCommandInterfaceHostPort(hostPort);
			}

			public void onServerCreate(IServer server) {}
			public void onServerInit(IServer server) {}
			public void onServerShutdownStart(IServer server) {}
			public void onServerShutdownComplete(IServer server) {}
		});

		main = new Thread()
		{
			public void run()
			{
				try
				{
					// The absolute working directory is passed as the server's home folder; main
					// blocks in here until the server stops.
					Bootstrap.main(new String[] { new File(".").getAbsolutePath() });
				}
				catch (Throwable t)
				{
					// Throwable is caught rather than Exception, so an Error during startup also
					// reaches the asserts instead of ending the thread unseen.
					failure[0] = t;
				}
			}
		};
		main.start();

		// started: main waits for the server to stop
		while (main.isAlive() && main.getState() != Thread.State.WAITING)
			Thread.sleep(50);
		// If main returned or threw before parking, the wait loop ends on !isAlive, and these two
		// asserts report it.
		assertNull(failure[0]);
		assertTrue(main.isAlive());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// stopServer releases main's wait; the join allows up to 10 seconds for main to return.
		Server.getInstance().stopServer();
		main.join(10000);
		assertFalse(main.isAlive());
		assertNull(failure[0]);
		try
		{
			// Only a ConnectException passes here: if the connect succeeds, fail is reached, and
			// any other exception escapes the method.
			new Socket("127.0.0.1", commandPort).close();
			fail("the command interface port is still bound");
		}
		catch (ConnectException e)
		{
		}
	}

	@Test(timeout = 10000)
	public void commandInterfacePortTakesAConnection() throws Exception
	{
		Socket socket = new Socket("127.0.0.1", commandPort);
		assertTrue(socket.isConnected());
		socket.close();
	}

	// an RTP track of a published RTSP stream, set up and bound as RTPTrack.setup and record bind it: the datagrams
	// sent to its UDP port reach its depacketizer, which writes the frames into the published stream
	@Test(timeout = 10000)
	public void datagramsToAnRTPTrackPortReachItsDepacketizer() throws Exception
	{
		// Gets the vhost by name and initializes it from the conf folder, so it has an RTP context
		// to hold depacketizers.
		VHost vhost = (VHost)VHostSingleton.getInstance("tstart-rtp", true);
		VHostSingleton.init("tstart-rtp", new File("conf").getAbsolutePath());
		// Registers the H.264 depacketizer under "h264", the name that setRTPDePacketizerName
		// selects below.
		vhost.getRTPContext().getDePacketizerList().put("h264", new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName()));
		RTPDePacketizerRFC3984H264Test.Sink sink = new RTPDePacketizerRFC3984H264Test.Sink();
		RTPTrack track = RTPDePacketizerRFC3984H264Test.videoTrack(sink);
		RTPStream rtpStream = track.getRTPStream();
		// The stream was built outside any RTSP session setup, so reflection sets its private
		// rtpContext to the vhost's context, which holds the "h264" entry just added.
		Field rtpContext = RTPStream.class.getDeclaredField("rtpContext");
		rtpContext.setAccessible(true);
		rtpContext.set(rtpStream, vhost.getRTPContext());
		rtpStream.getSession().setVHost(vhost);
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		// Not interleaved: the track takes its RTP over its own UDP port rather than over the RTSP
		// connection.
		track.setInterleaved(false);
		track.setHost("127.0.0.1");
		track.setRTPDePacketizerName("h264");
		track.setWaitForFirstEnd(false);
		// setup then record binds the UDP input port that getRTPInPortNum reports below; the track
		// must be fully configured before these calls.
		track.setup(null, null);
		track.record(null, false);

		DatagramSocket socket = new DatagramSocket();
		// The payloads are built by the depacketizer test's helpers from NAL header bytes 0x65 (an
		// H.264 IDR slice) and 0x41 (a non-IDR slice).
		for (byte[] packet : RTPDePacketizerRFC3984H264Test.stream(RTPDePacketizerRFC3984H264Test.nal(0x65, 20), RTPDePacketizerRFC3984H264Test.nal(0x41, 60), 0))
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), track.getRTPInPortNum()));
		socket.close();

		// codec config and key frame
		while (sink.videoPackets.size() < 2)
			Thread.sleep(20);
		// Releases the UDP port. The wait loop above is bounded only by the 10-second test
		// timeout.
		track.unbind();
	}
}
