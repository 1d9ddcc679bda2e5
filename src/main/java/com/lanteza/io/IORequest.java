/*
 * Runs an IIOTarget's work on the calling thread, marking the request running first and idle
 * after. Idle is set in finally, so even a target that throws returns the request to idle.
 */
package com.lanteza.io;

// states: 0 idle, 1 queued, 2 running; waiters on this object are woken when it turns idle
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return this.state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
		if (state == 0)
			this.notifyAll();
	}

	public void run()
	{
		setState(2);
		try
		{
			this.target.executeIORequest();
		}
		finally
		{
			setState(0);
		}
	}
}
