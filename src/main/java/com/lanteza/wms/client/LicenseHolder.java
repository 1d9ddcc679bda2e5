/*
 * Tracks, under the object's lock, whether a licence is held and whether it was counted.
 * grabConnection succeeds only while the licence is not held. releaseConnection clears both flags.
 * isValid reads the held flag, so it turns false again after a release.
 */
package com.lanteza.wms.client;

// one licensed use (stream, transcoder, recorder ...): valid only once a licence counter has accepted it
public class LicenseHolder
{
	private boolean granted = false;
	private boolean counted = false;

	// called by the licence counter when it accepts; false when it was taken before
	public synchronized boolean grabConnection(boolean counted)
	{
		if (granted)
			return false;
		granted = true;
		this.counted = counted;
		return true;
	}

	// gives the licence back: {was held, was counted}
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[] { granted, counted };
		granted = false;
		counted = false;
		return ret;
	}

	public synchronized boolean isValid()
	{
		return granted;
	}
}
