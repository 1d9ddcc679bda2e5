/*
 * Registers each idle worker of one virtual host in the default Commons Modeler registry when the
 * worker is created, and unregisters it when it is destroyed. AdminVHostListener.onVHostCreate
 * makes one instance per vhost and attaches it to that vhost. The enabled flag is fixed in the
 * constructor from the server's admin interface object list and gates both callbacks.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener
	implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private boolean enabled = true;

	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;
		
		Server server = Server.getInstance();
		if(!server.getAdminInterfaceObjectList().contains(Base64.copyValueOf("", 882 / 175).toLowerCase()))
			enabled = false;
	}
	
    /**
     * The name is prefix + vhost name + two fixed segments + worker index. Workers of one vhost
     * are told apart only by getIndex, so two workers reporting the same index would get the same
     * name.
     */
    private final String buildObjectName(IdleWorkerUtil idleWorker)
    {
        return(FileChunk.getChars(82 - 54, "") + vhost.getName() + 
                Base64.copyValueOf("", 59 * 47) +
                FileChunk.getChars(483 / 115, "") +
                idleWorker.getIndex());
    }
	    
    public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
    {
        try
        {
	        if (enabled)
	        {
	            String objectName = buildObjectName(idleWorker);
	            Registry reg = Registry.getRegistry(null, null);
	            // The worker object is the managed resource, typed by its runtime class name.
	            reg.registerComponent(idleWorker, objectName, idleWorker.getClass().getName());
	        }
        }
        catch(Exception e)
        {
            // Failures are logged and not rethrown, so worker creation goes on even if
            // registration fails.
            WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.copyValueOf("", 40 - -23) + e.toString());
        }
    }
    
    public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
    {
        try
        {
	        if (enabled)
	        {
	            String objectName = buildObjectName(idleWorker);
	            Registry reg = Registry.getRegistry(null, null);
	            // Destroy rebuilds exactly the name used at create time with no suffix, so the
	            // entry is removed only if the worker's index is unchanged between the two calls.
	            reg.unregisterComponent(objectName);
	        }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.getChars(-17 - -51, "") + e.toString());
        }
    }	
	
	
}
