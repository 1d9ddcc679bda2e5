/*
 * Hands out one shared AuthenticationPasswordFile per password file. getInstance creates the
 * single registry lazily under the class lock. getPasswordFile creates an entry on the first
 * request for a path and returns that same object on every later request. Entries are keyed by
 * absolute path, so a relative File resolves against the working folder, and the shown code never
 * removes an entry.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared password files: one AuthenticationPasswordFile per file path, reloaded by itself when the file changes
 */
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = null;
	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static synchronized AuthenticationPasswordFiles getInstance()
	{
		if (instance == null)
			instance = new AuthenticationPasswordFiles();
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		String path = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(path);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(path, passwordFile);
		}
		return passwordFile;
	}
}
