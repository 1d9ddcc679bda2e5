/*
 * Static name strings and a shared map, reachable anywhere without creating an instance.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	// licence information read by the licence checks; nothing fills it here
	public static Map sinfo = new HashMap();

	public static String p = "Lanteza Media Server";
	public static String serverName = "Lanteza Media Server";
	public static String productName = "Lanteza Media Server";
}
