package com.lanteza.wms.application;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class ApplicationInstanceTest
{
	// resetting a stream that no media caster is running reports that nothing was reset
	@Test
	public void resetOfAStreamWithoutMediaCasterFails()
	{
		ApplicationInstance appInstance = (ApplicationInstance)new Application("app", new VHost("treset")).getAppInstance("_definst_");
		assertFalse(appInstance.resetMediaCasterStream("cam"));
	}
}
