/*
 * Feeds RandomAccessReadOptimizer a dynamic proxy reader over a 200 byte array whose byte i holds
 * i, so every copied byte shows where it came from. Every real read is recorded as
 * "position+length". The assertions check both the sequence of real reads and that each request's
 * bytes landed at its own destination offset.
 */
package com.lanteza.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// reads queued by position are served by as few reads of the file as the buffer allows: adjacent reads together
public class RandomAccessReadOptimizerTest
{
	private final byte[] file = new byte[200];
	private final List<String> reads = new ArrayList<String>();

	// a file in memory, noting each read as "position+length"
	private IRandomAccessReader reader()
	{
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) i;
		// Only seek and read are served: seek stores the position, and read copies from it,
		// records the read and advances the position.
		return (IRandomAccessReader) Proxy.newProxyInstance(IRandomAccessReader.class.getClassLoader(), new Class[] { IRandomAccessReader.class },
			new InvocationHandler()
			{
				long pos = 0;

				public Object invoke(Object proxy, Method method, Object[] args)
				{
					if (method.getName().equals("seek"))
						pos = ((Long) args[0]).longValue();
					else if (method.getName().equals("read"))
					{
						// The length is clamped to what is left of the array, as a file returns a
						// short read near its end.
						int len = Math.min(((Integer) args[2]).intValue(), file.length - (int) pos);
						System.arraycopy(file, (int) pos, (byte[]) args[0], ((Integer) args[1]).intValue(), len);
						reads.add(pos + "+" + len);
						pos += len;
						return Integer.valueOf(len);
					}
					return null;
				}
			});
	}

	@Test
	public void combinesAdjacentReads()
	{
		RandomAccessReadOptimizer optimizer = new RandomAccessReadOptimizer();
		optimizer.setReader(reader());
		optimizer.setBufferSize(16);
		byte[] a = new byte[5];
		byte[] b = new byte[8];
		byte[] c = new byte[6];
		byte[] d = new byte[4];
		byte[] big = new byte[20];
		// added out of order; b is read into the middle of its buffer
		optimizer.addRequest(15, 3, b, 2);
		optimizer.addRequest(10, 5, a, 0);
		optimizer.addRequest(18, 6, c, 0);
		optimizer.addRequest(40, 4, d, 0);
		optimizer.addRequest(100, 20, big, 0);

		optimizer.flushReads();

		// 10..24 in one read; 40 apart; the 20 byte read larger than the buffer alone
		assertEquals(Arrays.asList("10+14", "40+4", "100+20"), reads);
		assertArrayEquals(new byte[] { 10, 11, 12, 13, 14 }, a);
		// Only indices 2 to 4 of b are written; the rest stays 0.
		assertArrayEquals(new byte[] { 0, 0, 15, 16, 17, 0, 0, 0 }, b);
		assertArrayEquals(new byte[] { 18, 19, 20, 21, 22, 23 }, c);
		assertArrayEquals(new byte[] { 40, 41, 42, 43 }, d);
		// The (byte) cast keeps values below 128 unchanged, so file[119] reads back as 119.
		assertEquals(119, big[19]);

		// a group that would overflow the buffer is cut in two
		reads.clear();
		// The previous flush emptied the queue, so only these two requests are read.
		optimizer.addRequest(0, 10, new byte[10], 0);
		optimizer.addRequest(10, 10, new byte[10], 0);
		optimizer.flushReads();
		// 0..20 is adjacent but 20 bytes, more than 16, so it takes two reads.
		assertEquals(Arrays.asList("0+10", "10+10"), reads);
	}
}
