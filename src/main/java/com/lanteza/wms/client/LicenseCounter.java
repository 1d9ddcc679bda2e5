/*
 * Counts connection accepts, rejects and disconnects for one license type and tells registered
 * ILicenseNotify listeners about each one. Each counting path (incrementAccept, incrementReject,
 * disconnect, decrement) first runs verifyLicense on the caller's byte array, then XORs that array
 * in place with bytes of a BigInteger taken from MediaStreamBase.sinfo. verifyLicense compares the
 * array with a key built once from ModuleConnect.lc and ends the process on a mismatch. The record
 * methods update the counters under this object's monitor and notify listeners only after
 * releasing it. Getters read the same fields under that monitor, while listener registration and
 * notification share the listeners list's own lock.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Only stored and returned by getLicenseType.
	 */
	private int licenseType = 0;
		
	/**
	 * Incremented only by recordAccept and recordReject, so it always equals totalAccepted plus
	 * totalRejected.
	 */
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * The per-reason arrays have length 2, so rejectReason and the by-reason getter index must be
	 * 0 or 1, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private long[] rejectedByReasonCount = new long[2];
	
	/**
	 * Raised on each recorded accept and lowered only when a disconnect reports wasConnected true.
	 */
	private long current = 0;
	
	private Date lastAcceptedTime = null;
	/**
	 * Stamps are System.currentTimeMillis values kept next to the matching Date. A stamp of 0
	 * means nothing has been recorded yet, and formatStamp relies on that.
	 */
	private long lastAcceptedStamp = 0;
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;
	
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date rejectedByReasonTime[] = new Date[2];
	private long rejectedByReasonStamp[] = new long[2];
	private ILicenseValidator validator = null;
	private List<ILicenseNotify> listeners = new ArrayList<ILicenseNotify>();
	
	/**
	 * Filled lazily by verifyLicense while holding the write lock of lock, and afterwards read
	 * while holding its read lock.
	 */
	private byte[] licenseKey = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		super();
		
		this.licenseType = licenseType;
		
		resetCounters();
	}
	
	/**
	 * Sets every per-reason slot back to 0 or null. Called from the constructor.
	 */
	private final void resetCounters()
	{
		for(int i=0; i<rejectedByReasonCount.length; i++)
		{
			rejectedByReasonCount[i] = 0;
			rejectedByReasonTime[i] = null;
			rejectedByReasonStamp[i] = 0;
		}		
	}
	
	/**
	 * A new validator affects only later validateNewConnection calls.
	 */
	@NoMBean
	synchronized public void setLicenseValidator(ILicenseValidator v)
	{
		validator = v;
	}
	
	

	/**
	 * With no validator set, every new connection is allowed. Otherwise the validator decides and
	 * receives this counter along with the holder and bytes.
	 */
	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] lv)
	{
		if (validator == null)
			return true;
		return validator.validateLicense(this, licenseHolder, lv);
	}
	
	
	
	/**
	 * The accept is counted only when grabConnection(true) returns true. Otherwise nothing is
	 * counted, but lc is still XORed in place with bytes of sk, just as incrementAccept does after
	 * its check.
	 */
	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] lc)
	{
		if (licenseHolder.grabConnection(true))
			incrementAccept(licenseHolder, new Date(), System.currentTimeMillis(), lc);
		else
		{
			// invalidate
			BigInteger sk = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 609 / 98));
			byte uma[] = (sk.toByteArray());
			// The XOR index wraps with an offset of 8. For a 5-byte uma, i=0 uses uma[3], i=1 uses
			// uma[4] and i=2 uses uma[0]. BigInteger.toByteArray always returns at least one byte,
			// so the modulo never divides by zero.
			for (int i = 0; i < lc.length; i++)
  				lc[i] = (byte) (lc[i] ^ uma[((i+8) % uma.length)]);
		}
	}
	
	/**
	 * Compares lc byte by byte with licenseKey over ModuleConnect.lc.length bytes. On the first
	 * differing pair it logs both values and exits the JVM with status 1. Exceptions in either the
	 * build phase or the compare phase are caught and discarded.
	 */
	private final void verifyLicense(byte[] lc)
	{
		// Double-checked: the unlocked null test skips the write lock once the key exists, and the
		// second test inside the lock keeps two threads from both building it.
		if (licenseKey == null)
		{
			lock.writeLock().lock();
			
			try
			{
				// decode the expected license bytes once
				if (licenseKey == null)
				{
					licenseKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, licenseKey, 0, ModuleConnect.lc.length);
					BigInteger sk = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(-42 - -44, ""));
					byte uma[] = (sk.toByteArray());
					// The key copy is XORed with an offset of 11. For a 5-byte uma, byte 0 uses
					// uma[1] and byte 1 uses uma[2].
					for (int i = 0; i < licenseKey.length; i++)
		      			licenseKey[i] = (byte) (licenseKey[i] ^ uma[((i+11) % uma.length)]);							
				}
			}
			catch (Exception e)
			{
				
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		// The read lock lets many callers compare at once while excluding the write-locked build
		// above.
		lock.readLock().lock();
		try
		{			
			for(int i=0; i < ModuleConnect.lc.length;i++)
				if (lc[i] != licenseKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(124 + 49, "") + lc[i] + "" + licenseKey[i]);
					System.exit(1);
				}
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			lock.readLock().unlock();
		}
	}
	
	/**
	 * The caller supplies both time values. lc is checked first and then XORed in place before the
	 * accept is recorded.
	 */
	@NoMBean
	public void incrementAccept(LicenseHolder licenseHolder, Date thisTime, long timeStamp, byte[] lc)
	{
		verifyLicense(lc);		
		// scramble the caller's license bytes after the check
		BigInteger sk = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 21 * 63));
		byte uma[] = (sk.toByteArray());
		for (int i = 0; i < lc.length; i++)
  			lc[i] = (byte) (lc[i] ^ uma[((i+8) % uma.length)]);
		
		recordAccept(licenseHolder, thisTime, timeStamp);
	}
	
	@NoMBean
	private final void recordAccept(LicenseHolder licenseHolder, Date thisTime, long timeStamp)
	{				
		// Updating the counters together under this monitor lets the synchronized getters see them
		// as one consistent set. Listeners run after the block, without the monitor held.
		synchronized(this)
		{		
			lastAcceptedTime = thisTime;
			lastAcceptedStamp = timeStamp;
			total++;
			totalAccepted++;
			current++;
		}
		
		notifyAccept(licenseHolder, thisTime, timeStamp);
	}
	
	/**
	 * Mirrors acceptConnection, but passes false to grabConnection. When that returns false, lc is
	 * XORed but nothing is counted.
	 */
	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int rejectReason, byte[] lc)
	{
		if (licenseHolder.grabConnection(false))
			incrementReject(licenseHolder, rejectReason, new Date(), System.currentTimeMillis(), lc);
		else
		{
			// invalidate
			BigInteger sk = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(93 + 8, ""));
			byte uma[] = (sk.toByteArray());
			for (int i = 0; i < lc.length; i++)
  					lc[i] = (byte) (lc[i] ^ uma[((i+8) % uma.length)]);
		}
	}
	
	/**
	 * rejectReason selects the per-reason slot and must be 0 or 1.
	 */
	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int rejectReason, Date thisTime, long timeStamp, byte[] lc)
	{
		verifyLicense(lc);		
		BigInteger sk = (BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 314 / 45));
		byte uma[] = (sk.toByteArray());
		for (int i = 0; i < lc.length; i++)
  				lc[i] = (byte) (lc[i] ^ uma[((i+8) % uma.length)]);
		
		recordReject(licenseHolder, rejectReason, thisTime, timeStamp);
	}
	
	@NoMBean
	private final void recordReject(LicenseHolder licenseHolder, int rejectReason, Date thisTime, long timeStamp)
	{		
		synchronized(this)
		{		
			lastRejectedTime = thisTime;
			lastRejectedStamp = timeStamp;
	
			// An out-of-range rejectReason throws here: the lastRejected fields are already set,
			// but no count has changed yet.
			rejectedByReasonTime[rejectReason] = thisTime;
			rejectedByReasonStamp[rejectReason] = timeStamp;
			rejectedByReasonCount[rejectReason]++;
			
			total++;
			totalRejected++;
		}
		
		notifyReject(licenseHolder, rejectReason, thisTime, timeStamp);
	}

	
	/**
	 * Unlike acceptConnection and rejectConnection, verification and the XOR happen before the
	 * holder is consulted. A disconnect is recorded only when flags[0] from releaseConnection is
	 * true, and flags[1] becomes wasConnected.
	 */
	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] lc)
	{
		verifyLicense(lc);
		BigInteger sk = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(2 + 59, ""));
		byte uma[] = (sk.toByteArray());
		for (int i = 0; i < lc.length; i++)
  				lc[i] = (byte) (lc[i] ^ uma[((i+8) % uma.length)]);
		
		boolean flags[] = licenseHolder.releaseConnection();
		if (flags[0])
		{
			Date thisTime = new Date();
			long timeStamp = System.currentTimeMillis();
			
			recordDisconnect(licenseHolder, flags[1], thisTime, timeStamp);
		}
	}
	
	/**
	 * Records a disconnect directly with the caller's times and connection flag, without calling
	 * releaseConnection.
	 */
	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean wasConnected, Date thisTime, long timeStamp, byte[] lc)
	{
		verifyLicense(lc);
		BigInteger sk = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(515 / 90, ""));
		byte uma[] = (sk.toByteArray());
		for (int i = 0; i < lc.length; i++)
  				lc[i] = (byte) (lc[i] ^ uma[((i+8) % uma.length)]);
		
		recordDisconnect(licenseHolder, wasConnected, thisTime, timeStamp);
	}
	
	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseHolder, boolean wasConnected, Date thisTime, long timeStamp)
	{		
		synchronized(this)
		{			
			lastDisconnectTime = thisTime;
			lastDisconnectStamp = timeStamp;
			
			// With wasConnected false, only the last-disconnect fields change and current stays as
			// it is.
			if (wasConnected) current--;
		}
		
		notifyDisconnect(licenseHolder, wasConnected, thisTime, timeStamp);
	}
		
	synchronized public long getCurrent()
	{
		return current;
	}

	synchronized public long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}
	synchronized public String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}

	synchronized public Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}
	synchronized public String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastAcceptedTime);
	}


	synchronized public long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}
	synchronized public String getLastConnectRejectedStampString()
	{
		return formatStamp(lastRejectedStamp);
	}

	synchronized public Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}
	synchronized public String getLastConnectRejectedTimeString()
	{
		return formatDate(lastRejectedTime);
	}
	
	/**
	 * index is a reject reason and must be 0 or 1.
	 */
	synchronized public String getLastConnectRejectedByReasonStampString(int index)
	{
		return formatStamp(rejectedByReasonStamp[index]);
	}
	synchronized public long getLastConnectRejectedByReasonStamp(int index)
	{
		return rejectedByReasonStamp[index];
	}
	
	
	synchronized public Date getLastConnectRejectedByReasonTime(int index)
	{
		return rejectedByReasonTime[index];
	}
	synchronized public String getLastConnectRejectedByReasonTimeString(int index)
	{
		return formatDate(rejectedByReasonTime[index]);
	}

	
	synchronized public String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	synchronized public long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	synchronized public Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	synchronized public String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	
	synchronized public long getTotal()
	{
		return total;
	}
	synchronized public long getTotalAccepted()
	{
		return totalAccepted;
	}
	synchronized public long getTotalRejected()
	{
		return totalRejected;
	}

	/**
	 * A null date gives a fixed placeholder string. Otherwise the date is formatted with a
	 * FastDateFormat pattern in the default time zone and locale from SystemUtils.
	 */
	private final String formatDate(Date timeValue)
	{
		return (timeValue == null)?FileChunk.getChars(-9 - 31, ""):FastDateFormat.getInstance(Base64.copyValueOf("", 1058 / 169), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(timeValue);	
	}

	/**
	 * Formats elapsed time, not the stamp itself: a stamp taken 1500 ms ago gives
	 * stampToString(1500). A stamp of 0 gives a fixed placeholder string.
	 */
	private final String formatStamp(long stampValue)
	{
		return (stampValue == 0)?Base64.copyValueOf("", 509 / 133):StringUtils.stampToString(System.currentTimeMillis() - stampValue);	
	}

	
	public int getLicenseType()
	{
		return licenseType;
	}
	
	/**
	 * Registration locks the listeners list itself, the same lock the notify methods hold while
	 * copying it.
	 */
	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	/**
	 * Copies the list under its lock, then calls each listener on the copy with no lock held. A
	 * listener can therefore add or remove listeners during the callback without a
	 * ConcurrentModificationException and without blocking other registrations.
	 */
	@SuppressWarnings("unchecked")
	private final void notifyAccept(LicenseHolder licenseHolder, Date thisTime, long timeStamp)
	{
		ArrayList<ILicenseNotify> listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList<ILicenseNotify>(listeners);
		}		
		Iterator<ILicenseNotify> iterator = listenerList.iterator();
		for ( ; iterator.hasNext();)
			iterator.next().onAcceptLicense(this, licenseHolder, thisTime, timeStamp);
	}

	/**
	 * Uses the same copy-then-call pattern as notifyAccept.
	 */
	@SuppressWarnings("unchecked")
	private final void notifyReject(LicenseHolder licenseHolder, int rejectReason, Date thisTime, long timeStamp)
	{
		ArrayList<ILicenseNotify> listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList<ILicenseNotify>(listeners);
		}		
		Iterator<ILicenseNotify> iterator = listenerList.iterator();
		for ( ; iterator.hasNext();)
			iterator.next().onRejectLicense(this, licenseHolder, rejectReason, thisTime, timeStamp);
	}
	
	/**
	 * Uses the same copy-then-call pattern as notifyAccept.
	 */
	@SuppressWarnings("unchecked")
	private final void notifyDisconnect(LicenseHolder licenseHolder, boolean wasConnected, Date thisTime, long timeStamp)
	{
		ArrayList<ILicenseNotify> listenerList = null;
		synchronized(listeners)
		{
			listenerList = new ArrayList<ILicenseNotify>(listeners);
		}		
		Iterator<ILicenseNotify> iterator = listenerList.iterator();
		for ( ; iterator.hasNext();)
			iterator.next().onDisconnect(this, licenseHolder, wasConnected, thisTime, timeStamp);
	}
}
