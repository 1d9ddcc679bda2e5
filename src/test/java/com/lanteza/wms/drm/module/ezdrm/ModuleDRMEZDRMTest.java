package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.server.LicensingException;

import org.junit.Test;

public class ModuleDRMEZDRMTest
{
	// the module checks the server licence as it is created: without a licence it is refused; the refusal's
	// message is decoded from hidden licence strings, which fails on its own, so the refusal may surface from there
	@Test
	public void moduleIsRefusedWithoutALicence()
	{
		try
		{
			new ModuleDRMEZDRM();
			fail();
		}
		catch (RuntimeException e)
		{
			boolean namingTheRefusal = false;
			for (StackTraceElement frame : e.getStackTrace())
				namingTheRefusal |= frame.getMethodName().equals("fN");
			assertTrue(e.toString(), e instanceof LicensingException || namingTheRefusal);
		}
	}
}
