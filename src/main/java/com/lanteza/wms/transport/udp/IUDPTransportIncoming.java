/*
 * Marker type for incoming UDP transports; it declares no methods.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportIncoming
{
}
