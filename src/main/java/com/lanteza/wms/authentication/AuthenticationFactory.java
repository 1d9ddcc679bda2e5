/*
 * Builds an authentication provider for a named entry by looking the entry up in a virtual host's
 * authentication list, loading the entry's class by name through reflection, and initialising it
 * with either an application instance or the host itself. Both overloads return null in these
 * cases: the host is null, the name has no entry, the class name is empty, or any exception is
 * thrown. A missing entry logs a warning, and exceptions are logged and printed.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	/**
	 * The host is reached through the application instance, so a null instance throws inside the
	 * try and ends as a logged error with null returned.
	 */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String authName)
	{
		IAuthenticate authenticate = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authName);
				if (authenticationItem != null)
				{
					String className = authenticationItem.getBaseClass();
					if (className != null && className.length() != 0)
					{
						// The class needs an accessible no-argument constructor and must implement
						// IAuthenticate; otherwise the reflective call or the cast throws and is
						// caught below.
						authenticate = (IAuthenticate) Class.forName(className).newInstance();
						if (authenticate != null)
							authenticate.init(appInstance, authenticationItem);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(FileChunk.getChars(-3 - -43, "") + authName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(FileChunk.getChars(5 * 7, "") + e.toString());
			e.printStackTrace();
		}
		return authenticate;
	}

	/**
	 * Runs the same lookup as the overload above, but starts from the host and passes the host to
	 * init.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String authName)
	{
		IAuthenticate authenticate = null;
		try
		{
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authName);
				if (authenticationItem != null)
				{
					String className = authenticationItem.getBaseClass();
					if (className != null && className.length() != 0)
					{
						authenticate = (IAuthenticate) Class.forName(className).newInstance();
						if (authenticate != null)
							authenticate.init(vhost, authenticationItem);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.copyValueOf("", 16 - -46) + authName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(FileChunk.getChars(-1 - 9, "") + e.toString());
			e.printStackTrace();
		}
		return authenticate;
	}
}
