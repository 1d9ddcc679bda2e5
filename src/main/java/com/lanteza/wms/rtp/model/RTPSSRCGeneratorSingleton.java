/*
 * One shared generator, created lazily under the class lock.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

// hands out random 32 bit synchronization source ids (RFC 3550 8.1), none twice
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = null;

	private SecureRandom random = new SecureRandom();
	private Set<Long> issued = new HashSet<Long>();

	public static synchronized RTPSSRCGeneratorSingleton getInstance()
	{
		if (instance == null)
			instance = new RTPSSRCGeneratorSingleton();
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		do
		{
			// Masking the signed int gives 0..4294967295; zero and any id already issued are drawn
			// again, and the set grows by one per id.
			ssrc = random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || !issued.add(Long.valueOf(ssrc)));
		return ssrc;
	}
}
