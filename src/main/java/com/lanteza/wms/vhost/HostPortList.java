/*
 * Adds nothing to ArrayList; the fixed serialVersionUID pins its serialized form.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;

/**
 * The host ports a vhost listens on, in the order of its config
 */
public class HostPortList extends ArrayList<HostPort>
{
	private static final long serialVersionUID = 1L;
}
