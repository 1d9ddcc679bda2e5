package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WMSPropertiesTest
{
	// a property set to null is copied like any other, and the rest still arrive
	@Test
	public void cloneCopiesNullValues()
	{
		WMSProperties src = new WMSProperties();
		src.put("a", null);
		src.put("b", "x");
		WMSProperties dst = new WMSProperties();
		WMSProperties.cloneProperties(src, dst);
		assertTrue(dst.containsKey("a"));
		assertEquals("x", dst.get("b"));
	}
}
