/*
 * Hands out random ids from 1 to maxId-1 that no caller currently holds, with all shared state
 * guarded by the instance lock. With a positive recycle timeout, a released id is held back for
 * that long before doIdle lets it be drawn again, so it is not reused at once. init must run
 * before getNextId because it creates the Random.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{
	/**
	 * Default recycle hold in milliseconds, which is ten minutes.
	 */
	public static final long TIMEOUT = 600000;

	private long recycleTimeout = TIMEOUT;
	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	/**
	 * recycledIds gives lookup by id, while recycleQueue keeps the same holders in release order
	 * for expiry.
	 */
	private Map<Integer, IdHolder> recycledIds = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	private Random random = null;

	public RandomIdGenerator()
	{
	}

	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}

	public void init(WMSProperties props)
	{
		this.random = new Random(System.currentTimeMillis());

		this.recycleTimeout = props.getPropertyLong(Base64.copyValueOf("", 17 * 33), this.recycleTimeout);
		// A timeout of zero or less turns recycling off, and released ids become free at once.
		if (this.recycleTimeout <= 0)
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(Base64.copyValueOf("", 44 - -59));
	}

	/**
	 * Claims a given id and returns -1 if it is in use. An id still held for recycling can be
	 * claimed this way, which ends its hold.
	 */
	public int tryToGetId(int id)
	{
		Integer Id = new Integer(id);
		synchronized(this)
		{
			if (!this.usedIds.contains(Id))
			{
				this.usedIds.add(Id);
				if (this.recycleTimeout > 0)
				{
					IdHolder holder = this.recycledIds.remove(Id);
					if (holder != null)
						this.recycleQueue.remove(holder);
				}
				return id;
			}
		}
		return -1;
	}

	/* 
	 * Generates a random number up to the size specified in the constructor.
	 */
	public int getNextId()
	{
		int id = -1;
		while (true)
		{
			// nextInt yields 0 to maxId-1 and 0 is rejected. The loop keeps drawing until it finds
			// an id that is neither in use nor held.
			id = this.random.nextInt(this.maxId);

			// only positive ids are handed out
			if (id > 0)
			{
				Integer nextId = new Integer(id);
				if (this.recycleTimeout > 0)
				{
					synchronized(this)
					{
						if ((this.usedIds.contains(nextId)) || (this.recycledIds.containsKey(nextId)))
							continue;
						this.usedIds.add(nextId);
					}
				}
				else
				{
					synchronized(this)
					{
						if (this.usedIds.contains(nextId))
							continue;
						this.usedIds.add(nextId);
					}
				}
				return id;
			}
		}
	}

	public void releaseId(int i)
	{
		Integer id = new Integer(i);
		// The holder is recorded before the id leaves usedIds, so getNextId never sees it in
		// neither collection.
		if (this.recycleTimeout > 0)
		{
			IdHolder holder = new IdHolder();
			holder.releasedId = id;
			holder.releaseTime = System.currentTimeMillis();
			synchronized(this)
			{
				this.recycledIds.put(id, holder);
				this.recycleQueue.add(holder);
			}
		}
		synchronized(this)
		{
			this.usedIds.remove(id);
		}
	}

	public int getRecycleSize()
	{
		synchronized(this)
		{
			return this.recycledIds.size();
		}
	}

	public int getRecycleDelaySize()
	{
		synchronized(this)
		{
			return this.recycleQueue.size();
		}
	}

	/**
	 * Holders join the queue in release order, so the first unexpired one ends the scan. The queue
	 * is copied under the lock and checked outside it. For example, with 600000 ms an id released
	 * at 1000 is dropped once the time passes 601000.
	 */
	public void doIdle()
	{
		if (this.recycleTimeout > 0)
		{
			List<IdHolder> recycles = new ArrayList<IdHolder>();
			synchronized(this)
			{
				recycles.addAll(this.recycleQueue);
			}

			long nowTime = System.currentTimeMillis();
			for (IdHolder idHolder : recycles)
			{
				if (idHolder.releaseTime + this.recycleTimeout < nowTime)
				{
					synchronized(this)
					{
						this.recycledIds.remove(idHolder.releasedId);
						this.recycleQueue.remove(idHolder);
					}
				}
				else
					break;
			}
		}
	}

	public long getRandomIdGeneratorTimeout()
	{
		return this.recycleTimeout;
	}

	public void setRandomIdGeneratorTimeout(long recycleTimeout)
	{
		this.recycleTimeout = recycleTimeout;
	}

	class IdHolder
	{
		long releaseTime = -1L;
		Integer releasedId = null;

		IdHolder()
		{
		}
	}
}
