package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReadWriteLock
{
}
