package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase
{
}
