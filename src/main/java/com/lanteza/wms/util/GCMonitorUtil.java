/*
 * Attaches a listener, once per process, to matching MBeans on the JVM's platform MBean server, so
 * that their notifications are reported on standard output. setup first reads a static boolean
 * field of a named class by reflection inside a privileged block, and then marks itself complete.
 * Only if that field read true does it query MBean names, keep those that are instances of a given
 * class, and attach a new GCListener to each one.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	/**
	 * Plain static flag, set by the first setup call that gets past the reflective read, whether
	 * or not listeners are then added.
	 */
	static boolean setupComplete = false;

	// Registers a notification listener on the matching platform MBeans; runs only once.
	public static void setup() {
		
		System.out.println(Base64.copyValueOf("",29-62));

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		// A missing class, a missing field or a refused access becomes false, which disables the
		// listeners. This read runs on every call, including calls made after setup has completed.
		Boolean fieldEnabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			public Boolean run() {
				try {
					Class<?> targetClass = Class.forName(Base64.copyValueOf("",-36 - -21)); 

					Field field = targetClass.getDeclaredField(Base64.copyValueOf("",393/101)); 
					field.setAccessible(true);
					return field.getBoolean(null);
				}
				catch (ClassNotFoundException e) {
					return false;
				}
				catch (NoSuchFieldException e) {
					return false;
				}
				catch (IllegalAccessException e) {
					return false;
				}
			} });

		if (setupComplete) {
			return;
		}

		// The flag is set before the enabled check, so a first call that finds the field false
		// still counts as done, and later calls never attach listeners.
		setupComplete = true;
		
		if (!fieldEnabled) {
			System.out.println(FileChunk.getChars(49+15,""));
			return;
		}
		
		try {
			//Look for MBeans
			Set<ObjectName> mbeans = mbs.queryNames(new ObjectName(FileChunk.getChars(-45-1,"")), null);
			if (mbeans.isEmpty()) {
				// An empty query result is thrown as an exception, so the catch below prints it.
				throw new Exception(Base64.copyValueOf("",47 - -53));
			}
			
			//add listeners
			for (ObjectName objName : mbeans) {
				
				if (mbs.isInstanceOf(objName, FileChunk.getChars(719/197,""))) {  
					// Each MBean gets its own listener with no filter and no handback, so it
					// receives every notification that MBean emits.
					NotificationListener listener = new GCListener();
					System.out.println(FileChunk.getChars(-33-24,""));
					mbs.addNotificationListener(objName, listener, null, null);
				}
			}
		} catch (Exception e) {
			System.out.println(Base64.copyValueOf("",8-23)+e.toString());
			e.printStackTrace();
		}
		System.out.println(FileChunk.getChars(29*33,""));
	}
	
	static class GCListener implements NotificationListener {
		
		/**
		 * Prints the same fixed line for every notification and never reads the notification or
		 * the handback.
		 */
		public void handleNotification(Notification notification, Object handback) {
			System.out.println(FileChunk.getChars(7 - -49,""));
		}
	}
}
