/*
 * Broadcasts JMX notifications about connection license limits. sendConnectionLicenseLimit copies
 * a client's vhost, application, instance, IP and referrer into a ConnectionLicenseLimit. It sends
 * that object's string form through a shared, lazily created instance, numbering each notification
 * from a counter. getNotificationInfo advertises four notification types in a single descriptor.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	/**
	 * Public and static, so code that assigns this field directly replaces the instance that
	 * getInstance returns.
	 */
	public static AdminServerNotifier instance = null;

	/**
	 * Post-incremented on each send, so the first notification carries 0 and each later one is one
	 * higher.
	 */
	private int sequenceNumber = 0;

	public AdminServerNotifier()
	{
		super();
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		// Lists the types advertised to JMX listeners; sendConnectionLicenseLimit does not check
		// its type argument against this list.
		String[] types = new String[]
				{
						Base64.copyValueOf("",627),
						Base64.copyValueOf("",1575),
						FileChunk.getChars(22, ""),
						Base64.copyValueOf("",703)
				};

		return new MBeanNotificationInfo[]{new MBeanNotificationInfo(types, Base64.copyValueOf("",1189), "Media Server License Limit Notifier")};
	}
	
	public static AdminServerNotifier getInstance()
	{
		if (instance == null)
		{
			instance = new AdminServerNotifier();
		}
		return instance;
	}

	/**
	 * The client must have a vhost, since its name is read without a null check.
	 */
	public static void sendConnectionLicenseLimit(IClient client, String type)
	{
		ConnectionLicenseLimit eObj = new ConnectionLicenseLimit();
		eObj.setVhostName(client.getVHost().getName());
		// When there is no application instance, both the instance name and the application name
		// are set to null.
		eObj.setApplicationInstanceName((client.getAppInstance() != null) ? client.getAppInstance().getName() : null);
		eObj.setApplicationName((client.getAppInstance() != null) ? client.getApplication().getName() : null);
		eObj.setIpAddress(client.getIp());
		eObj.setReferrer(client.getReferrer());
		
		String objectString = eObj.toString();
		AdminServerNotifier instance = AdminServerNotifier.getInstance();
		// The notification's source is the event's string form, not the client or event object.
		instance.sendNotification(new Notification(type, objectString, instance.sequenceNumber++));
	}
}
