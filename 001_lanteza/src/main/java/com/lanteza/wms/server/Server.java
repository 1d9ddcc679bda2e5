package com.lanteza.wms.server;

public class Server
{
	public class LicenseSessionTracker
	{
	}

	public class ProtocolUsageSessionTracker
	{
	}
}
