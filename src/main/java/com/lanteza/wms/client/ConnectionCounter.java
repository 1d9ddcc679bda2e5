/*
 * Keeps connection statistics: accepts, rejects and disconnects, with running totals, an
 * open-connection count and last-event times. It also notifies registered listeners of each event.
 * The accept, reject and disconnect paths first compare a caller-supplied byte key with an
 * expected key that is built once from static data, and the process ends on a mismatch. Those
 * paths then XOR the caller's key in place before recording. Counters and times are guarded by the
 * instance monitor, while the listener list has its own lock and is copied before any callback
 * runs.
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
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * The reason argument indexes this array and the two per-reason arrays below directly, so only
	 * reasons 0 and 1 fit; any other value throws ArrayIndexOutOfBoundsException when a reject is
	 * recorded or read.
	 */
	private long rejectCountsByReason[] = new long[2];
	/**
	 * Each recorded accept raises this, and only disconnects flagged as counted lower it; rejects
	 * never change it.
	 */
	private long current = 0;

	private Date lastConnectAcceptedTime = null;
	/**
	 * Stamps hold epoch milliseconds, and 0 means no event yet, which formatStamp turns into a
	 * fixed placeholder.
	 */
	private long lastConnectAcceptedStamp = 0;

	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date lastConnectRejectedByReasonTimes[] = new Date[2];
	private long lastConnectRejectedByReasonStamps[] = new long[2];

	/**
	 * This list is guarded by its own monitor rather than by this, so adding or removing listeners
	 * never waits on counter updates.
	 */
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;
	
	/**
	 * Stays null until the first verifyKey call builds it under the write lock; later comparisons
	 * only need the read lock.
	 */
	private byte [] expectedBytes = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
	{
		resetCounters();
	}
	
	/**
	 * Only the per-reason arrays are cleared here; totals, the open count and the last-event
	 * fields keep their values.
	 */
	private final void resetCounters()
	{
		for(int reason = 0; reason < rejectCountsByReason.length; reason++)
		{
			rejectCountsByReason[reason] = 0;
			lastConnectRejectedByReasonTimes[reason] = null;
			lastConnectRejectedByReasonStamps[reason] = 0;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify connectionNotify)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(connectionNotify);
		}
	}
	
	@NoMBean
	public void removeConnectionListener(IConnectionNotify connectionNotify)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(connectionNotify);
		}
	}
	
	/**
	 * The list is copied under its monitor and the copy is iterated, so a listener can add or
	 * remove listeners during its callback without a ConcurrentModificationException, and no lock
	 * is held while listeners run.
	 */
	private final void fireAcceptConnection(ConnectionHolder holder, Date time, long stamp)
	{
		ArrayList listeners = null;

		synchronized (connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}

		for (IConnectionNotify connectionOpenCloseListener : (ArrayList<IConnectionNotify>) listeners)
			connectionOpenCloseListener.onAcceptConnection(this, holder, time, stamp);
	}

	private final void fireRejectConnection(ConnectionHolder holder, int reason, Date time, long stamp)
	{
		ArrayList listeners = null;

		synchronized (connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}

		for (IConnectionNotify connectionOpenCloseListener : (ArrayList<IConnectionNotify>) listeners)
			connectionOpenCloseListener.onRejectConnection(this, holder, reason, time, stamp);
	}

	private final void fireDisconnect(ConnectionHolder holder, boolean counted, Date time, long stamp)
	{
		ArrayList listeners = null;

		synchronized (connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}

		for (IConnectionNotify connectionOpenCloseListener : (ArrayList<IConnectionNotify>) listeners)
			connectionOpenCloseListener.onDisconnect(this, holder, counted, time, stamp);
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}
	
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] key)
	{
		// With no validator set, every connection passes.
		if(connectionValidator == null)
			return true;
		return connectionValidator.validateConnection(this, holder, key);
	}	
	
	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] key)
	{
		// The boolean from grabConnection decides whether anything is counted. On true the accept
		// is recorded with the current time; otherwise the key is only XORed in place and no
		// counter or listener sees the event.
		if(holder.grabConnection(true))
			incrementAccept(holder, new Date(), System.currentTimeMillis(), key);
		else
		{
			BigInteger sval = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(386/120, ""));
			byte[] sbytes = sval.toByteArray();
			
			for(int i=0;i<key.length;i++)
			{
				// Each key byte is XORed with a byte of the looked-up value, starting at offset 8
				// and wrapping around. For a 4-byte value, key index 0 uses byte (0+8)%4 = 0 and
				// index 3 uses byte 3.
				key[i] = (byte)(key[i] ^ sbytes[(i+8)%sbytes.length]);
			}

		}
	}
	
	// Builds the expected key once, then exits the process if the caller's key differs
	private final void verifyKey(byte[] key)
	{
		// The unlocked null test skips the write lock once the key exists, and the second test
		// inside the lock stops two racing threads from both building it.
		if(expectedBytes == null)
		{
			lock.writeLock().lock();
			try
			{
				if(expectedBytes == null)
				{
					expectedBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);

					
					BigInteger sval = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(129, ""));
					byte[] sbytes = sval.toByteArray();
					
					for(int i=0;i<expectedBytes.length;i++)
					{
						// This uses offset 11, unlike the offset 8 applied to caller keys, so key
						// index 0 pairs with value byte 11 % length.
						expectedBytes[i] = (byte)(expectedBytes[i] ^ sbytes[(i+11)%sbytes.length]);
					}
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
		
		lock.readLock().lock();
		try
		{
			// Only the first ModuleConnect.lc.length bytes are compared, so a longer caller key
			// passes as long as its prefix matches.
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if(key[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("",1280/210)+key[i]+""+expectedBytes[i]);
					
					// This ends the whole JVM, not just the connection, so nothing after a
					// mismatch is counted or reported.
					System.exit(1);
				}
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

	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date time, long stamp, byte[] key)
	{
		// Verification has to run before the XOR below, because the XOR rewrites the caller's
		// array and the comparison needs its incoming bytes.
		verifyKey(key);

		BigInteger sval = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",-8-(-62)));
		byte[] sbytes = sval.toByteArray();
		
		for(int i=0;i<key.length;i++)
		{
			key[i] = (byte)(key[i] ^ sbytes[(i+8)%sbytes.length]);
		}

		
		recordAccept(holder, time, stamp);
	}
	
	@NoMBean
	private final void recordAccept(ConnectionHolder holder, Date time, long stamp)
	{
		// Fields are updated under this monitor, but listeners are fired after it is released, so
		// callbacks never run while holding it.
		synchronized (this)
		{
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;
			// The total covers accepts plus rejects. After 3 accepts, 2 rejects and 1 counted
			// disconnect, total is 5, totalAccepted 3, totalRejected 2 and current 2.
			total++;
			totalAccepted++;
			current++;
		}

		fireAcceptConnection(holder, time, stamp);
	}

	
	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte[] key)
	{
		// This follows the same pattern as acceptConnection, but passes false to grabConnection; a
		// false result leaves the reject unrecorded and only alters the key.
		if(holder.grabConnection(false))
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), key);
		else
		{
			BigInteger sval = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",220/32));
			byte[] sbytes = sval.toByteArray();
			
			for(int i=0;i<key.length;i++)
			{
				key[i] = (byte)(key[i] ^ sbytes[(i+8)%sbytes.length]);
			}
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date time, long stamp, byte[] key)
	{
		verifyKey(key);
		
		BigInteger sval = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(120-56, ""));
		byte[] sbytes = sval.toByteArray();
		
		for(int i=0;i<key.length;i++)
		{
			key[i] = (byte)(key[i] ^ sbytes[(i+8)%sbytes.length]);
		}
		
		recordReject(holder, reason, time, stamp);
	}
	
	@NoMBean
	private final void recordReject(ConnectionHolder holder, int reason, Date time, long stamp)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = time;
			lastConnectRejectedStamp = stamp;
			lastConnectRejectedByReasonTimes[reason] = time;
			lastConnectRejectedByReasonStamps[reason] = stamp;
			// The same reason index selects the count, time and stamp, so each slot always
			// reflects the latest reject for that reason.
			rejectCountsByReason[reason]++;
			total++;
			totalRejected++;
		}

		fireRejectConnection(holder, reason, time, stamp);
	}

	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] key)
	{
		verifyKey(key);
		
		BigInteger sval = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(45+18, ""));
		byte[] sbytes = sval.toByteArray();
		for(int i=0;i<key.length;i++)
		{
			key[i] = (byte)(key[i] ^ sbytes[(i+8)%sbytes.length]);
		}
		
		// releaseConnection returns two flags: element 0 decides whether the disconnect is
		// recorded and reported at all, and element 1 becomes counted, deciding whether current is
		// lowered.
		boolean[] na = holder.releaseConnection();
		if (na[0])
		{
			Date time = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(holder, na[1], time, stamp);
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean counted, Date time, long stamp, byte[] key)
	{
		verifyKey(key);

		BigInteger sval = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(305/62, ""));
		byte[] sbytes = sval.toByteArray();

		for(int i=0;i<key.length;i++)
		{
			key[i] = (byte)(key[i] ^ sbytes[(i+8)%sbytes.length]);
		}

		
		recordDisconnect(holder, counted, time, stamp);
	}
	
	@NoMBean
	private final void recordDisconnect(ConnectionHolder holder, boolean counted, Date time, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
			if (counted)
				current--;
		}

		fireDisconnect(holder, counted, time, stamp);
	}

	/**
	 * Getters lock the same monitor as the record methods, so a read never sees a half-applied
	 * update, for example total raised but totalAccepted not yet.
	 */
	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamps[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTimes[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTimes[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}

	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date date)
	{
		if (date == null)
			return FileChunk.getChars(61*39, "");

		// FastDateFormat.getInstance returns a cached, thread-safe formatter for this pattern,
		// time zone and locale.
		return FastDateFormat.getInstance(FileChunk.getChars(45*27, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}
	
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return Base64.copyValueOf("",-24-(23));
		
		// The absolute stamp becomes an elapsed time before rendering: a stamp taken 5000 ms ago
		// is passed as 5000.
		stamp = System.currentTimeMillis() - stamp;
		return StringUtils.stampToString(stamp);
	}

}
