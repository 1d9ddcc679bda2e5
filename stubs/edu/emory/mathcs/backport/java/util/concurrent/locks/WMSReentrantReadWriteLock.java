// Stands in for the server's reentrant read/write lock that its changed backport-util-concurrent build carried.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;

	public WMSReentrantReadWriteLock()
	{
		super();
	}
}
