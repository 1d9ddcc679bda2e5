/*
 * Checks that ScheduledRandomAccessReaderWrapper, made with a null media stream, can open and
 * read. A dynamic proxy implements IRandomAccessReader over a 40-byte in-memory array whose bytes
 * equal their offsets.
 */
package com.lanteza.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

public class ScheduledRandomAccessReaderWrapperTest
{
	// a wrapper made without a media stream opens and reads its file
	@Test(timeout = 10000)
	public void readsWithoutStream() throws Exception
	{
		final byte[] file = new byte[40];
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) i;
		IRandomAccessReader reader = (IRandomAccessReader) Proxy.newProxyInstance(IRandomAccessReader.class.getClassLoader(), new Class[] { IRandomAccessReader.class },
			new InvocationHandler()
			{
				// Read cursor shared by calls: seek sets it and read advances it.
				long pos = 0;

				public Object invoke(Object proxy, Method method, Object[] args)
				{
					if (method.getName().equals("length"))
						return Long.valueOf(file.length);
					if (method.getName().equals("seek"))
						pos = ((Long) args[0]).longValue();
					else if (method.getName().equals("read"))
					{
						// Reads clip at the array's end: at position 32 a 16-byte request returns
						// 8.
						int len = Math.min(((Integer) args[2]).intValue(), file.length - (int) pos);
						System.arraycopy(file, (int) pos, (byte[]) args[0], ((Integer) args[1]).intValue(), len);
						pos += len;
						return Integer.valueOf(len);
					}
					// Every other method does nothing and returns null.
					return null;
				}
			});
		ScheduledRandomAccessReaderWrapper wrapper = new ScheduledRandomAccessReaderWrapper(null, reader, 16, 8);
		wrapper.open();
		byte[] data = new byte[20];
		// Twenty bytes come back and equal bytes 0 to 19.
		assertEquals(20, wrapper.read(data, 0, 20));
		assertArrayEquals(Arrays.copyOfRange(file, 0, 20), data);
		wrapper.close();
	}
}
