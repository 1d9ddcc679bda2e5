// Stands in for the server's read/write lock interface that its changed backport-util-concurrent build carried.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
