/*
 * Holds a description string and two port flags, all set through setters after construction, with
 * null and false defaults.
 */
package com.lanteza.wms.mediacaster.rtp;

// the session description (SDP or stream URL) a provider found for an RTP media caster, and how its ports are set up
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}

	/**
	 * Valid only when the description string is non-null and non-empty; the port flags play no
	 * part.
	 */
	public boolean isValid()
	{
		return sessionDescriptionData != null && sessionDescriptionData.length() > 0;
	}
}
