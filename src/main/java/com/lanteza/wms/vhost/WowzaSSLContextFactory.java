/*
 * Builds a server-side SSLContext from a key store file. A static block resolves the default key
 * manager algorithm from a Java security property, with a fixed fallback. createServerContext
 * loads the store, initializes a KeyManagerFactory and the context with its key managers, and,
 * when a server boolean property is set, logs the cipher suites and protocols that an engine from
 * the new context supports and enables.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory
{
    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;
    
	static 
	{
		// Security.getProperty returns null when the property is unset, so a fallback follows.
		String algorithm = Security.getProperty(Base64.copyValueOf("",123/38));
		if (algorithm == null) 
		{
			algorithm = Base64.copyValueOf("",16+125);
		}
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}
	
	/**
	 * The same password unlocks both the store and its keys; a null password throws
	 * NullPointerException before any file is touched.
	 */
	public static SSLContext createServerContext(String keyStoreFilePath, String keyStorePassword, 
			String keyStoreType, String sslProtocol, String keyManagerFactoryAlgorithm) 
		throws GeneralSecurityException, IOException 
	{
		char[] passphrase = keyStorePassword.toCharArray();
		
		File keyStoreFile = new File(keyStoreFilePath);
		
		// Checked up front so that a missing file fails with an IOException naming the path,
		// before the key store type is even looked up.
		if (!keyStoreFile.exists())
			throw new IOException(Base64.copyValueOf("",55)+keyStoreFilePath);
		
		KeyStore ks = KeyStore.getInstance(keyStoreType);
	    InputStream fileIn = null;
	    
	    try
	    {
	    	fileIn = new FileInputStream(keyStoreFile);
	    	ks.load(fileIn, passphrase);
	    }
	    finally
	    {
			// Closing in finally releases the file even when load fails on a wrong password or bad
			// data; close errors are ignored so they don't replace the load error.
			if (fileIn != null)
				try { fileIn.close(); } catch (IOException ioe) {};
	    }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
        kmf.init(ks, passphrase);

        SSLContext ctxServer = SSLContext.getInstance(sslProtocol);
        // Null trust managers and a null random source make JSSE use its defaults; the server's
        // own identity comes only from the key managers.
        ctxServer.init(kmf.getKeyManagers(), null, null);
        
        // The property defaults to false, so the diagnostic logging below runs only when it is
        // explicitly enabled.
        if (Server.getInstance().getProperties().getPropertyBoolean(Base64.copyValueOf("",1425/206),false))
        {
        	// The engine is created only to read its lists and is never used for a connection.
        	SSLEngine sslEngine = ctxServer.createSSLEngine();
        	if (sslEngine !=  null)
        	{
        		String[] supportedCipherSuites = sslEngine.getSupportedCipherSuites(); 
	        	if (supportedCipherSuites != null)
	        	{
	        		String list = "";
	        		// Each of the four blocks joins its array into one string and logs it, and
	        		// skips logging when the array is null.
	        		for(int i=0;i<supportedCipherSuites.length;i++)
	        		{
	        			if (list.length() > 0)
	        				list += "";
	        			list += supportedCipherSuites[i];
	        		}
	        		
					WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("",106-53)+list);
	        	}
        		String[] enabledCipherSuites = sslEngine.getEnabledCipherSuites(); 
	        	if (enabledCipherSuites != null)
	        	{
	        		String list = "";
	        		for(int i=0;i<enabledCipherSuites.length;i++)
	        		{
	        			if (list.length() > 0)
	        				list += "";
	        			list += enabledCipherSuites[i];
	        		}
	        		
					WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("",40-37)+list);
	        	}

	        	String[] supportedProtocols = sslEngine.getSupportedProtocols(); 
	        	if (supportedProtocols != null)
	        	{
	        		String list = "";
	        		for(int i=0;i<supportedProtocols.length;i++)
	        		{
	        			if (list.length() > 0)
	        				list += "";
	        			list += supportedProtocols[i];
	        		}
	        		
					WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(21*33,"")+list);
	        	}
	        	
        		String[] enabledProtocols = sslEngine.getEnabledProtocols(); 
	        	if (enabledProtocols != null)
	        	{
	        		String list = "";
	        		for(int i=0;i<enabledProtocols.length;i++)
	        		{
	        			if (list.length() > 0)
	        				list += "";
	        			list += enabledProtocols[i];
	        		}
	        		
					WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("",47+94)+list);
	        	}
        		sslEngine = null;
        	}
        }
                
        return ctxServer;
    }
  	
	
}
