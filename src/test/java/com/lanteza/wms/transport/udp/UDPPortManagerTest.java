/*
 * Takes UDP port pairs through an RTPContext. acquireUDPPortPair() picks a free even port,
 * acquireUDPPortPair(port) asks for the pair starting at that port and gives -1 when refused, and
 * releaseUDPPortPair frees a pair by its first port.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPContext;

import org.junit.Test;

public class UDPPortManagerTest
{
	// port pairs as RTP tracks take them through their context: RTP on an even port, RTCP on the next one
	@Test
	public void portPairsAreEvenAndHeldUntilReleased()
	{
		RTPContext context = new RTPContext(null);
		int first = context.acquireUDPPortPair();
		int second = context.acquireUDPPortPair();
		try
		{
			assertTrue(first > 0 && first % 2 == 0);
			assertTrue(second > 0 && second % 2 == 0);
			assertNotEquals(first, second);

			// both ports of a taken pair refuse a request that overlaps them
			assertEquals(-1, context.acquireUDPPortPair(first));
			assertEquals(-1, context.acquireUDPPortPair(first - 1));
			assertEquals(-1, context.acquireUDPPortPair(first + 1));

			context.releaseUDPPortPair(first);
			assertEquals(first, context.acquireUDPPortPair(first));
			// a pair cannot reach past the last port
			assertEquals(-1, context.acquireUDPPortPair(UDPPortManager.MAXPORT));
		}
		finally
		{
			// Released in finally so a failed assertion does not leave the pairs taken; first was
			// acquired again above, so it is released once more here.
			context.releaseUDPPortPair(first);
			context.releaseUDPPortPair(second);
		}
	}
}
