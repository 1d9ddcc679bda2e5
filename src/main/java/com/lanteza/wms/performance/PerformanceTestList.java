package com.lanteza.wms.performance;

import java.util.HashMap;
import java.util.Map;

/**
 * The configured performance tests, by name
 */
public class PerformanceTestList
{
	private Map<String, PerformanceTest> perfTests = new HashMap<String, PerformanceTest>();

	public synchronized void put(String name, PerformanceTest perfTest)
	{
		perfTests.put(name, perfTest);
	}
}
