/*
 * Hands out consecutive ids; the first call returns startID, the next startID + 1.
 */
package com.lanteza.wms.mediacaster;

// source of the ids that a vhost gives its media casters
public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int startID)
	{
		this.mediaCasterID = startID;
	}

	public int incMediaCasterID()
	{
		return mediaCasterID++;
	}
}
