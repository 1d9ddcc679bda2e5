/*
 * Serves usernames and passwords read from a text file, keeping them in a map. The file is read
 * again whenever its modification time or length differs from the values recorded at the last
 * load. The constructor loads once; userExists and getPassword are synchronized and check for a
 * change first, so a reload and a lookup never interleave.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase
{
	/**
	 * -1 means nothing has been loaded yet; after each load, both fields hold the file's stamp at
	 * that time.
	 */
	private long lastModifiedTime = -1;
	private long fileLength = -1;
	private File passwordFile = null;
	private Map<String, String> passwords = new HashMap<String, String>();
	
	public AuthenticationPasswordFile(File passwordFile)
	{
		super();
		this.passwordFile = passwordFile;
		loadPasswords();
	}

	private final void loadPasswords()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(FileChunk.getChars(-17 - 12, "") + passwordFile.getAbsolutePath());
		
		// The map is cleared before reading, so a read that fails partway leaves only the entries
		// read before the failure.
		passwords.clear();
		try
		{
			BufferedReader inputStream = new BufferedReader(new FileReader(passwordFile));

			String line = null, username = null, password = null;

			while ((line = inputStream.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;

				username = password = null;

				// The split is at the first space, or at the first tab if there is no space: "bob
				// secret word" gives user "bob" and password "secret word", and a line with no
				// separator maps the user to a null password.
				int pos = line.indexOf(" ");
				if (pos < 0)
					pos = line.indexOf("\t");
				if (pos >= 0)
				{
					username = line.substring(0, pos).trim();
					password = line.substring(pos + 1).trim();
				}
				else
					username = line.trim();

				passwords.put(username, password);
			}
			inputStream.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.copyValueOf("", 53 * 37) + e.toString());
		}

		// These stamps are recorded even when the read failed, so an unreadable file is not read
		// again until its time or length changes.
		lastModifiedTime = passwordFile.lastModified();
		fileLength = passwordFile.length();
	}

	private final void reloadIfChanged()
	{
		if (lastModifiedTime != passwordFile.lastModified() || fileLength != passwordFile.length())
			loadPasswords();
	}

	public synchronized boolean userExists(String name)
	{
		reloadIfChanged();
		// Also true for a user with a null password, whereas getPassword returns null both for
		// such users and for unknown ones.
		return passwords.containsKey(name);
	}

	public synchronized String getPassword(String name)
	{
		reloadIfChanged();
		return passwords.get(name);
	}
}
