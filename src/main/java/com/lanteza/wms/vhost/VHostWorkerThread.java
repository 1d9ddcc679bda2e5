/*
 * A thread that carries per-thread context for work done on behalf of a virtual host, client or
 * application instance, and builds a log context string from it. Callers attach a client or an
 * application instance with setClient or setAppInstance, which also clear the cached log context
 * so that getLogContext rebuilds it. reset and clear detach that context between jobs.
 * updateLoggingValues uses the same attached objects to choose which level's logging values and
 * duration to refresh.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	/**
	 * True only when the thread was built without a host; the host is then taken from the attached
	 * client and dropped on reset or clear, while a host given at construction stays for the
	 * thread's life.
	 */
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable worker, IVHost vhost)
	{
		super(worker);
		this.vhost = vhost;
		this.ownsVHost = (this.vhost == null);
	}
	
	public VHostWorkerThread(IVHost vhost)
	{
		this.vhost = vhost;
		this.ownsVHost = (this.vhost == null);
	}
	
	public IVHost getVHost()
	{
		return this.vhost;		
	}
	
	/**
	 * Unlike clear, this leaves appInstance in place; setClient(null) also clears the cached log
	 * context.
	 */
	public void reset()
	{
		setClient(null);
		if (ownsVHost)
			this.vhost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		this.logContext = null;
		this.client = null;
		this.appInstance = null;
		if (ownsVHost)
			this.vhost = null;
		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		this.logContext = null;
	}
	
	/**
	 * With a client attached, the property decides whose logging values are refreshed: for one
	 * value the stream's client, falling back to this thread's client, otherwise this client, or
	 * the values are cleared. It then decides whose logging duration to update: server, host,
	 * application instance, stream client or client. Without a client, the application instance is
	 * updated, or else the server.
	 */
	public void updateLoggingValues(String property, IMediaStream stream)
	{
		if (property.equals(FileChunk.getChars(19+76,"")))
			Server.getInstance().updateLoggingDuration();
		
		if (client != null)
		{
			IClient stmClient = null;
			if (property.equals(FileChunk.getChars(875,"")))
			{
				if (stream != null)
					stmClient = stream.getClient();
				if (stmClient == null)
					stmClient = client;
			}
			
			if (property.equals(Base64.copyValueOf("",141)))
				((Client)stmClient).updateLoggingValues();		
			else if (property.equals(FileChunk.getChars(825,"")))
				client.updateLoggingValues();		
			else
				client.clearLoggingValues();
			
			if (property.equals(Base64.copyValueOf("",179/36)))
				Server.getInstance().updateLoggingDuration();
			else if (property.equals(Base64.copyValueOf("",3)))
				client.getVHost().updateLoggingDuration();
			else if (property.equals(Base64.copyValueOf("",315/76)) || property.equals(FileChunk.getChars(32-33,"")))
			{
				if (client.getAppInstance() != null)
				{
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
				}
			}
			else if (property.equals(FileChunk.getChars(694/200,"")))
				((Client)stmClient).updateLoggingDuration();		
			else if (property.equals(FileChunk.getChars(85-9,"")))
				client.updateLoggingDuration();		
		}
		else if (this.appInstance != null)
			((ApplicationInstance)this.appInstance).updateLoggingDuration();
		else
			Server.getInstance().updateLoggingDuration();
	}
	
	public void setClient(Client client)
	{
		this.client = client;
		if (this.client != null)
		{
			if (this.ownsVHost)
				this.vhost = client.getVHost();
		}
		clearContext();
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		if (this.appInstance != null)
		{
			// Sets the host even when ownsVHost is false, replacing a host given at construction;
			// clear drops it only when it is owned.
			this.vhost = appInstance.getVHost();
		}
		clearContext();
	}
	
	/**
	 * Cached until clearContext runs. The client's application instance is preferred over one set
	 * directly, and the result joins the host, application and instance names. With no application
	 * instance only the host name is used.
	 */
	public String getLogContext()
	{
		if (this.logContext == null)
		{
			IApplicationInstance iappInstance = null;

			if (this.client != null)
				iappInstance = this.client.getAppInstance();
			else if (this.appInstance != null)
				iappInstance = this.appInstance;
			
			if (iappInstance != null)
			{
				IVHost vhost = iappInstance.getVHost();
				this.logContext = vhost.getName()+""+iappInstance.getApplication().getName()+""+iappInstance.getName();
			}
			else if (this.vhost != null)
			{
				this.logContext = this.vhost.getName();
			}
			else
				this.logContext = FileChunk.getChars(5,"");
		}
		
		return this.logContext;
	}
}
