/*
 * Tracks virtual host lifecycle for the admin registry. On creation it attaches an idle worker
 * listener. On init it registers the vhost and many of its parts (watchdog thread, IO scheduler,
 * thread pools, IO performance and connection counters, properties, and each stream type with its
 * properties) under names built from the vhost name, then attaches per-vhost application and
 * acceptor listeners. On shutdown complete it unregisters those names and detaches the three child
 * listeners it kept in maps keyed by vhost.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener
	implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";
	
	private AdminAgent agent = null;
	/**
	 * Child listeners keyed by the vhost object, kept so shutdown can detach exactly the instances
	 * it attached. Every put and remove happens under synchronized(this).
	 */
	private Map applicationListeners = new HashMap();
	private Map acceptorListeners = new HashMap();
	private Map idleWorkerListeners = new HashMap();
	/**
	 * Gates only registry work. Child listeners are created and attached whatever its value.
	 */
	private boolean enabled = true;
	

	public AdminVHostListener(AdminAgent agent)
	{
		this.agent = agent;
		Server server = Server.getInstance();
		if(!server.getAdminInterfaceObjectList().contains(Base64.copyValueOf("", 630 / 116).toLowerCase()))
			enabled = false;
	}
	
    /**
     * Every registry name for a vhost starts with this prefix plus the vhost name, and each call
     * site appends its own suffix.
     */
    private final String buildObjectName(IVHost vhost)
    {
        return(FileChunk.getChars(-18 - -7, "") + vhost.getName()
                );
    }
	    
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			synchronized(this)
			{
				// Not gated by enabled. The idle worker listener checks the admin interface object
				// list itself in its constructor.
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
				this.idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch(Exception e)
		{
			// A failure here leaves the vhost without an idle worker listener. Shutdown then finds
			// null in the map and skips detaching it.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.getChars(11 - 12, "") + e.toString());
		}
	}
	
	/**
	 * Registration runs before the application and acceptor listeners are attached. If any
	 * registration throws, the catch at the end skips attaching them for this vhost.
	 */
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
	            String objectNamePrefix = buildObjectName(vhost);
	            // register vhost
	            Registry reg = Registry.getRegistry(null, null);
	            // The vhost itself is registered first, as its own managed resource.
	            reg.registerComponent(vhost, objectNamePrefix+FileChunk.getChars(27 * 49, ""), vhost.getClass().getName());
	            
	            // The cast requires the concrete VHost class. Any other IVHost throws
	            // ClassCastException, which the outer catch logs, ending the method before the
	            // listeners are attached.
	            Object vhostWatchDog = ((VHost)vhost).getWatchDogThread();
	            // Each step fetches the registry again. getRegistry(null, null) returns the same
	            // default instance each time.
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(vhostWatchDog, objectNamePrefix+Base64.copyValueOf("", -3 - -31), vhostWatchDog.getClass().getName());
	            
	            // scheduler
	            Object scheduler = vhost.getIOScheduler();
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(scheduler, objectNamePrefix+FileChunk.getChars(264 / 49, ""), scheduler.getClass().getName());
	            
	            // handler thread pool
	            Object handlerthreadPool = vhost.getHandlerThreadPool();
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(handlerthreadPool, objectNamePrefix+FileChunk.getChars(564 / 84, ""), handlerthreadPool.getClass().getName());

	            // transport thread pool
	            Object transportthreadPool = vhost.getTransportThreadPool();
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(transportthreadPool, objectNamePrefix+Base64.copyValueOf("", -50 - -12), transportthreadPool.getClass().getName());

	            // IO performance counters
	            Object ioPerformanceCounter = vhost.getIoPerformanceCounter();
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(ioPerformanceCounter, objectNamePrefix+Base64.copyValueOf("", -35 - -15), ioPerformanceCounter.getClass().getName());
	            
	            // The indexed counters are fetched with indexes 0 to 4, registered in the order 0,
	            // 1, 2, 4, 3, each under its own suffix. The connection counters below follow the
	            // same pattern.
	            Object ioPerformanceReadCounter = vhost.getIoPerformanceCounter(0);
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(ioPerformanceReadCounter, objectNamePrefix+FileChunk.getChars(51 + 95, ""), ioPerformanceReadCounter.getClass().getName());

	            Object ioPerformanceWriteCounter = vhost.getIoPerformanceCounter(1);
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(ioPerformanceWriteCounter, objectNamePrefix+Base64.copyValueOf("", 6 - 36), ioPerformanceWriteCounter.getClass().getName());

	            Object ioPerformanceReadFileCounter = vhost.getIoPerformanceCounter(2);
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(ioPerformanceReadFileCounter, objectNamePrefix+Base64.copyValueOf("", 303 / 100), ioPerformanceReadFileCounter.getClass().getName());
	            
	            Object ioPerformanceWriteFileCounter = vhost.getIoPerformanceCounter(4);
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(ioPerformanceWriteFileCounter, objectNamePrefix+FileChunk.getChars(32 + 124, ""), ioPerformanceWriteFileCounter.getClass().getName());

	            Object ioPerformanceReadNetCounter = vhost.getIoPerformanceCounter(3);
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(ioPerformanceReadNetCounter, objectNamePrefix+FileChunk.getChars(75 + 11, ""), ioPerformanceReadNetCounter.getClass().getName());
	            
	            // properties
	            Object vhostProps = vhost.getProperties();
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(vhostProps, objectNamePrefix+Base64.copyValueOf("", 52 + 49), vhostProps.getClass().getName());

	            // connection counters
	            Object connectCounter = vhost.getConnectionCounter();
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(connectCounter, objectNamePrefix+FileChunk.getChars(51 * 41, ""), connectCounter.getClass().getName());

	            Object readConnectCounter = vhost.getConnectionCounter(0);
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(readConnectCounter, objectNamePrefix+FileChunk.getChars(117 + 115, ""), readConnectCounter.getClass().getName());

	            Object writeConnectCounter = vhost.getConnectionCounter(1);
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(writeConnectCounter, objectNamePrefix+Base64.copyValueOf("", 123 - 29), writeConnectCounter.getClass().getName());

	            Object readFileConnectCounter = vhost.getConnectionCounter(2);
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(readFileConnectCounter, objectNamePrefix+FileChunk.getChars(37 * 49, ""), readFileConnectCounter.getClass().getName());

	            Object writeFileConnectCounter = vhost.getConnectionCounter(4);
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(writeFileConnectCounter, objectNamePrefix+Base64.copyValueOf("", 22 + 73), writeFileConnectCounter.getClass().getName());

	            Object readNetConnectCounter = vhost.getConnectionCounter(3);
	            reg = Registry.getRegistry(null, null);
	            reg.registerComponent(readNetConnectCounter, objectNamePrefix+FileChunk.getChars(5 * 7, ""), readNetConnectCounter.getClass().getName());
	                        
	            // register stream defs
	            List<String> streamTypeNames;

	            // A null stream list skips stream registration without error.
	            StreamList streamList = vhost.getStreamTypes();
	            if (streamList != null)
	            {
	                streamTypeNames = streamList.getStreamTypeNames();
	                
		            // Each stream type yields two entries: the StreamItem and its properties
		            // object. Both are named prefix + segment + type name + suffix, so type names
		            // must be distinct for their entries not to collide.
		            for(String streamTypeName : streamTypeNames)
		            {
		            	StreamItem streamItem = streamList.getStreamDef(streamTypeName);

		            	// register stream type
		                reg = Registry.getRegistry(null, null);
		                reg.registerComponent(streamItem, objectNamePrefix+FileChunk.getChars(2 - -4, "")+streamTypeName+FileChunk.getChars(119 + 10, ""), streamItem.getClass().getName());

		                // register properties
		                reg = Registry.getRegistry(null, null);
		                // getProperties is called twice: once for the object and once for its
		                // class name.
		                reg.registerComponent(streamItem.getProperties(), objectNamePrefix+FileChunk.getChars(165 / 37, "")+streamTypeName+FileChunk.getChars(66 - 64, ""), streamItem.getProperties().getClass().getName());
		            }
	            }
			}
			
        	// Runs whether or not enabled is set. Each map entry replaces any earlier listener
        	// stored for the same vhost.
        	synchronized(this)
        	{
	        	AdminApplicationListener appListener = new AdminApplicationListener(agent, vhost);
	        	this.applicationListeners.put(vhost, appListener);
	        	vhost.addApplicationListener(appListener);

	        	AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
	        	this.acceptorListeners.put(vhost, acceptorListener);
	        	vhost.addAcceptorListener(acceptorListener);
        	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.copyValueOf("", 39 * 35) + e.toString());
		}
	}	
	
	/**
	 * Client connects and the start of shutdown need no registry change.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client,RequestFunction function, AMFDataList parameters)
	{
	}
	
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	/**
	 * Unregisters by rebuilt name only. It removes 18 fixed names, as many as onVHostInit
	 * registers outside its stream loop.
	 */
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				String objectName = buildObjectName(vhost);
				Registry reg = Registry.getRegistry(null, null);
	            reg.unregisterComponent(objectName+Base64.copyValueOf("", 18 + 21));
	            
	            reg.unregisterComponent(objectName+Base64.copyValueOf("", 57 * 59));
	            reg.unregisterComponent(objectName+FileChunk.getChars(46 + 19, ""));
	            reg.unregisterComponent(objectName+Base64.copyValueOf("", -25 - -32));
	            reg.unregisterComponent(objectName+FileChunk.getChars(63 * 15, ""));
	            reg.unregisterComponent(objectName+FileChunk.getChars(26 - 49, ""));
	            reg.unregisterComponent(objectName+FileChunk.getChars(27 + 3, ""));
	            reg.unregisterComponent(objectName+Base64.copyValueOf("", -7 - 36));
	            reg.unregisterComponent(objectName+FileChunk.getChars(644 / 128, ""));
	            reg.unregisterComponent(objectName+FileChunk.getChars(45 * 35, ""));
	            reg.unregisterComponent(objectName+Base64.copyValueOf("", 43 * 33));
	            reg.unregisterComponent(objectName+FileChunk.getChars(47 - 20, ""));
	            reg.unregisterComponent(objectName+Base64.copyValueOf("", 111 + 11));
	            reg.unregisterComponent(objectName+Base64.copyValueOf("", 86 + 2));
	            reg.unregisterComponent(objectName+FileChunk.getChars(26 + 123, ""));
	            reg.unregisterComponent(objectName+Base64.copyValueOf("", 946 / 160));
	            reg.unregisterComponent(objectName+Base64.copyValueOf("", 15 * 27));
	            reg.unregisterComponent(objectName+FileChunk.getChars(29 * 5, ""));
	            
	            List<String> streamTypeNames;

	            // Stream type names are read from the vhost again, not remembered from init. A
	            // type added or removed after init therefore changes which names are unregistered.
	            StreamList streamList = vhost.getStreamTypes();
	            if (streamList != null)
	            {
	                streamTypeNames = streamList.getStreamTypeNames();

		            for(String streamTypeName : streamTypeNames)
		            {
		            	// unregister stream def
		                reg = Registry.getRegistry(null, null);
		                reg.unregisterComponent(objectName+Base64.copyValueOf("", -5 - -53)+streamTypeName+FileChunk.getChars(634 / 144, ""));

		                // unregister properties
		                reg = Registry.getRegistry(null, null);
		                reg.unregisterComponent(objectName+Base64.copyValueOf("", 112 - 69)+streamTypeName+Base64.copyValueOf("", 23 - -38));
		            }
	            }
			}
			
			// Listeners are taken out of the maps under the lock but detached from the vhost
			// outside it, so the lock is not held while calling into the vhost.
			AdminApplicationListener appListener = null;
        	AdminAcceptorListener acceptorListener = null;
        	AdminVHostIdleWorkerListener idleWorkerListener = null;
        	synchronized(this)
        	{
	        	appListener = (AdminApplicationListener)this.applicationListeners.remove(vhost);
	        	acceptorListener =(AdminAcceptorListener)this.acceptorListeners.remove(vhost);
	        	idleWorkerListener = (AdminVHostIdleWorkerListener)this.idleWorkerListeners.remove(vhost);
        	}
        	// A null means no listener was stored for this vhost, for example when onVHostInit
        	// threw before attaching, so there is nothing to detach.
        	if (appListener != null)
        		vhost.removeApplicationListener(appListener);
        	if (acceptorListener != null)
        		vhost.removeAcceptorListener(acceptorListener);
        	if (idleWorkerListener != null)
        		vhost.removeIdleWorkerListener(idleWorkerListener);
		}
		catch(Exception e)
		{
			// An exception during unregistration ends the method before the maps are cleared,
			// leaving the child listeners stored and still attached to the vhost.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.copyValueOf("", 203 / 32) + e.toString());
		}
	}
	
}
