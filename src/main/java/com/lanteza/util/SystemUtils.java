/*
 * Static helpers: cached time zones and locale, placeholder expansion in strings, conversion of
 * Java milliseconds to 64-bit NTP time, and registering the Bouncy Castle provider by reflection.
 * The cached fields are captured once, when the class loads, so they keep pointing at those values
 * even if the JVM defaults change later.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
	public static final Locale defaultLocale = Locale.getDefault();

	// seconds from 1900 (NTP) to 1970 (Java)
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	private static final String BOUNCYCASTLE_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	// replaces each ${name} with the value from values, else the Java system property, else the environment
	// variable of that name; names found nowhere stay as they are
	public static String expandEnvironmentVariables(String str, Map<String, ?> values)
	{
		// With nothing to expand, including null, the input itself is returned.
		if (str == null || str.indexOf("${") < 0)
			return str;
		StringBuffer ret = new StringBuffer();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// An opening ${ with no closing brace after it ends the scan, and the rest of the
			// string is copied as is.
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (start < 0 || end < 0)
			{
				ret.append(str.substring(pos));
				break;
			}
			ret.append(str.substring(pos, start));
			String name = str.substring(start + 2, end);
			Object value = null;
			if (values != null)
				value = values.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			// An unresolved placeholder is copied back with its braces, so ${x} stays ${x}; the
			// scan then resumes after the brace.
			if (value == null)
				ret.append(str.substring(start, end + 1));
			else
				ret.append(value.toString());
			pos = end + 1;
		}
		return ret.toString();
	}

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	// 64 bit NTP time: seconds since 1900 in the high word, fraction of a second in the low word
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		// For millis 1500, seconds is 1 plus the epoch offset, and fraction is (500 << 32) / 1000
		// = 2147483648, which is half of 2^32.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | (fraction & 0xffffffffL);
	}

	// the provider is looked up at run time: it is not one of the served jars
	public static synchronized void addBouncyCastleSecurityProvider() throws Exception
	{
		Class<?> cls = Class.forName(BOUNCYCASTLE_PROVIDER);
		Provider provider = (Provider)cls.newInstance();
		// The provider is added only when none of that name is registered yet, so repeated calls
		// leave a single instance.
		if (Security.getProvider(provider.getName()) == null)
			Security.addProvider(provider);
	}
}
