/*
 * Expects the LiveStreamTranscoder constructor to throw a LicensingException or a LinkageError;
 * fail() turns a construction that succeeds into a failure, and its error is not caught by this
 * multi-catch.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.fail;

import com.lanteza.wms.server.LicensingException;

import org.junit.Test;

public class LiveStreamTranscoderTest
{
	// the live transcoder cannot be created here: its session loads the native codec library (absent) before the
	// constructor checks the server licence (absent); either way no transcoder comes into being
	@Test
	public void transcoderIsRefused()
	{
		try
		{
			new LiveStreamTranscoder();
			fail();
		}
		catch (LicensingException | LinkageError e)
		{
		}
	}
}
