// Stands in for the CharsetUtil helper of the changed mina-core build the server used (mina-core 1.1.7 lacks it).
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
