/*
 * Registers each virtual host item in the default Commons Modeler registry when it is created, and
 * unregisters it when it is destroyed; updates are ignored. The name is a fixed prefix plus the
 * item name, with a suffix added at each call site. The enabled flag is fixed in the constructor
 * by checking the server's admin interface object list, and it gates both callbacks.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener
	implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";

	private AdminAgent agent = null;
	private boolean enabled = true;

	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;
		
		Server server = Server.getInstance();
		if(!server.getAdminInterfaceObjectList().contains(Base64.copyValueOf("", 82 - 71).toLowerCase()))
			enabled = false;
	}
	
    /**
     * Only the item name identifies the entry, so items sharing a name map to the same registry
     * name.
     */
    private final String buildObjectName(VHostItem vhostItem)
    {
        return(Base64.copyValueOf("", 31 * 55) + 
                vhostItem.getName()
                );
    }
	    
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if(enabled)
			{
		        String objectName = buildObjectName(vhostItem);
		        Registry reg = Registry.getRegistry(null, null);
		        // The item is registered as its own managed resource, with its runtime class name
		        // as the type.
		        reg.registerComponent(vhostItem, objectName+Base64.copyValueOf("", 559 / 88), vhostItem.getClass().getName());
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged and swallowed so item creation is not interrupted.
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.getChars(41 * 13, "") + e.toString());
		}
		
	}

	/**
	 * Nothing is re-registered on update. Since destroy rebuilds the name from getName, a rename
	 * between create and destroy would look up a different entry.
	 */
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}
	
	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if(enabled)
			{
		        String objectName = buildObjectName(vhostItem);
		        Registry reg = Registry.getRegistry(null, null);
		        // Unregistration needs only the rebuilt name plus suffix.
		        reg.unregisterComponent(objectName+Base64.copyValueOf("", 23 - 16));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.copyValueOf("", 84 + 56) + e.toString());
		}
	}

}
