package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IOPerformanceCounterTest
{
	// a clone reports the file byte rates of the counter it was taken from
	@Test
	public void cloneKeepsFileRates() throws Exception
	{
		IOPerformanceCounter counter = new IOPerformanceCounter();
		counter.incrementFileIn(100000);
		counter.incrementFileOut(100000);
		Thread.sleep(300);
		IOPerformanceCounter clone = counter.clone();
		Thread.sleep(20);
		assertEquals(counter.getFileInBytesRate(), clone.getFileInBytesRate(), counter.getFileInBytesRate() / 10);
		assertEquals(counter.getFileOutBytesRate(), clone.getFileOutBytesRate(), counter.getFileOutBytesRate() / 10);
	}
}
