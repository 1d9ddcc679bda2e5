/*
 * Extends the log4j Logger so that each log call can carry streaming context (stream, comment,
 * challenge, client code, hostname) through log4j's thread-local MDC. The seven-argument log
 * method first checks the level, either on a wrapped parent logger or on itself. It then fills the
 * MDC through WMSLoggerFactory, notifies Server.logNotifier if one is set, passes the message to
 * the parent or to log4j, and finally removes the per-call MDC entries. Every info, error, fatal,
 * debug and warn overload ends up in that method, and the shorter forms supply 200 or 500 as the
 * client code. Instances come from the shared factory, which caches them by name.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class WMSLogger extends Logger
{
	// Passed to log4j as the LoggerFactory, so the repository builds WMSLogger objects for names
	// it has not seen before.
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	
	// Asks the log4j repository for the name using this class's factory. If a logger of another
	// class is already registered under that name, the factory returns a wrapper from its cache or
	// creates one, so the result is always a WMSLogger.
	public static WMSLogger getLogger(String name) 
	{
		WMSLogger log = null;
		
		Logger logger = Logger.getLogger(name, factory);
		
		if (logger instanceof WMSLogger)
			log = (WMSLogger)logger;
		else
		{
			// The repository returned a logger that is not a WMSLogger, so wrap it
			log = factory.forceNewLoggerInstance(name, logger);	
		}
			
		return log;
	}
	
	// When non-null, both level checks and output are delegated to this logger instead of this
	// object's own log4j settings.
	private Logger parentLogger = null;
	
	// The wrapping form: the name given to log4j is a computed prefix followed by name, and every
	// enablement check and every output goes to parent.
	public WMSLogger(String name, Logger parent) 
	{
		super(Base64.copyValueOf("", 43 * 35) + name);	
		
		parentLogger = parent;
	}

	// Used by makeNewLoggerInstance; parentLogger stays null, so this logger uses its own log4j
	// level and appenders.
	public WMSLogger(String name)
	{
		super(name);	
	}

    // Maps the level to a client code: FATAL or ERROR gives 500, and every other level gives 200.
    // For example, Level.WARN gives 200.
    private final int levelToCode(Level lv)
    {
    	return ((lv == Level.FATAL) || (lv == Level.ERROR))?500:200;
    }
    
	
    // Writes the per-call values into the MDC so that appenders can read them while the message is
    // written, then refreshes the thread, stream and server logging values. Any exception is
    // caught and printed, so a failure here never stops the log call.
    @SuppressWarnings("deprecation")
	private final void updateLoggingContext(Level logLevel, String message, IMediaStream stream, String comment, String challenge, int clientID, String hostname)
    {
    	try
        {
			// One Date is shared by all three formatters, so the date, time and third formatted
			// field describe the same instant.
			Date dt = new Date();

	    	FastDateFormat edf = FastDateFormat.getInstance(Base64.copyValueOf("", 32 - -56), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	    	FastDateFormat etf = FastDateFormat.getInstance(Base64.copyValueOf("", 47 * 23), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	    	FastDateFormat esf = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 47 * 13), edf.format(dt));
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("rnel", 981 / 144), etf.format(dt));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(47 * 55, ""), esf.format(dt));
			WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 4 + 61), logLevel.toString());
			// The MDC stores objects, so the code is boxed; for the short overloads it is 200 or
			// 500.
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(21 * 3, ""), new Integer(clientID));

			// Null optional values are skipped rather than put. Passing null to putGlobalLogValue
			// would remove the key, whereas skipping leaves any value already in the MDC in place.
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 1517 / 239), message);
			
			if (comment != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-58 - 2, ""), comment);
				
			if (challenge != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 914 / 172), challenge);
				
			if (hostname != null)
			{
				// The hostname is stored under two separate keys.
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", 565 / 86), hostname);
				WMSLoggerFactory.putGlobalLogValue(Base64.copyValueOf("", -31 - 13), hostname);
			}
			
			// This key is cleared before each call, so only the updates that follow can set it
			// again.
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(247 / 57, ""));
			
			VHostWorkerThread wt = null;
			Thread ct = Thread.currentThread();
			// A vhost worker thread records the comment and stream itself; any other thread asks
			// the server to update its logging duration instead.
			if (ct instanceof VHostWorkerThread)
			{
				wt = (VHostWorkerThread)ct;
				wt.updateLoggingValues(comment, stream);
			}
			else
			{
				Server.getInstance().updateLoggingDuration();
			}
			
			if (stream != null)
			{
				stream.updateLoggingValues();
				
				// When a stream is given, comment must be non-null; otherwise equals throws, the
				// catch below prints the error, and the final server update is skipped.
				if (comment.equals(FileChunk.getChars(120 + 74, "")))
					stream.updateLoggingDuration();
			}

			// Runs only when no value is present under this key after the updates above, even on a
			// non-worker thread that has already updated the server duration once.
			if (WMSLoggerFactory.getGlobalLogValue(Base64.copyValueOf("", 45 * 63)) == null)
				Server.getInstance().updateLoggingDuration();
        }
        catch(Exception e)
        {
			System.out.println(Base64.copyValueOf("Jhoncek-k}b~`)4", 553 / 81) + e.toString());
			e.printStackTrace();
        }
    }
    
	// Removes the stream's values and a fixed set of seven MDC keys, so that this call's context
	// does not carry over to the next log call on the same thread. Like updateLoggingContext, it
	// reports exceptions on stdout instead of throwing.
	private final void clearLoggingContext(Level logLevel, String message, IMediaStream stream, String comment, String challenge, int clientID, String hostname)
    {
    	try
        {
			if (stream != null)
				stream.clearLoggingValues();			
			
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-34 - 55, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(70 + 83, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 91 + 82));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 29 - 61));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 66 - 28));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 643 / 116));
			WMSLoggerFactory.removeGlobalLogValue(Base64.copyValueOf("", 1096 / 199));
			
        }
        catch(Exception e)
        {
			System.out.println(FileChunk.getChars(250 / 40, "Jhoncek-k}b~`)4") + e.toString());
			e.printStackTrace();
        }
    }
    
	// Every level check goes through isEnabledFor, so a wrapper answers with its parent's level.
	public boolean isWarnEnabled() 
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled() 
	{
		return isEnabledFor(Level.ERROR);
	}

    @Override
	public boolean isTraceEnabled() 
	{
		return isEnabledFor(Level.TRACE);
	}

    @Override
	public boolean isDebugEnabled() 
	{
		return isEnabledFor(Level.DEBUG);
	}

    @Override
	public boolean isInfoEnabled() 
	{
		return isEnabledFor(Level.INFO);
	}
    
    // A wrapper defers to the parent's level; otherwise the normal log4j level inheritance
    // applies.
    @Override
	public boolean isEnabledFor(Priority p) 
	{
    	boolean ret = false;
		if (parentLogger == null)
			ret = super.isEnabledFor(p);
		else
			ret = parentLogger.isEnabledFor(p);
		
		return ret;
	}
    
	// The order matters: an early return skips all MDC work for disabled levels, the context is
	// filled before output so appenders can see it, and it is cleared only after the message has
	// been written.
	public void log(final Level logLevel, final String message, IMediaStream stream, final String comment, final String challenge, final int clientID, final String hostname)
	{
		if (!isEnabledFor(logLevel))
		{
			return;
		}

		updateLoggingContext(logLevel, message, stream, comment, challenge, clientID, hostname);
		
		if (Server.logNotifier != null)
		{
			// The notifier receives the raw arguments before the message is written.
			Server.logNotifier.onLog(logLevel, message, stream, comment, challenge, clientID, hostname);
		}
		
		// Only the level and message reach log4j; the other arguments are visible to appenders
		// only through the MDC.
		if (parentLogger != null)
			parentLogger.log(logLevel, message);
		else
			super.log(logLevel, message);
	
		clearLoggingContext(logLevel, message, stream, comment, challenge, clientID, hostname);
	}
    
	// The client code is derived from the level, for example ERROR gives 500, and no hostname is
	// given.
	public void log(final Level logLevel, final String message, IMediaStream stream, final String comment, final String challenge)
	{
		log(logLevel, message, stream, comment, challenge, levelToCode(logLevel), null);
	}
	
	public void log(final Level logLevel, final String message, final String comment, final String challenge)
	{
		log(logLevel, message, null, comment, challenge, levelToCode(logLevel), null);
	}
	
	// Uses a fixed comment, the literal "comment" as the challenge, and the level-derived code.
	public void log(final Level logLevel, final String message)
	{
		log(logLevel, message, null, Base64.copyValueOf("", 39 * 29), "comment", levelToCode(logLevel), null);
	}
	
	public void log(final Level logLevel, final String message, IMediaStream stream)
	{
		log(logLevel, message, stream, Base64.copyValueOf("", 95 + 50), "comment", levelToCode(logLevel), null);
	}
	
	public void info(final String comment)
	{
		// The INFO short forms always use code 200 and the literal "comment" as the challenge.
		log(Level.INFO, comment, null, FileChunk.getChars(57 * 23, "lestfv"), "comment", 200, null);
	}

	public void info(final String comment, IMediaStream stream)
	{
		log(Level.INFO, comment, stream, FileChunk.getChars(96 + 106, ""), "comment", 200, null);
	}

	public void info(final String message, final String comment, final String challenge)
	{
		log(Level.INFO, message, null, comment, challenge, 200, null);
	}

	public void info(final String message, final String comment, final String challenge, final int clientID, final String hostname)
	{
		log(Level.INFO, message, null, comment, challenge, clientID, hostname);
	}

	public void info(final String message, IMediaStream stream, final String comment, final String challenge, final int clientID, final String hostname)
	{
		log(Level.INFO, message, stream, comment, challenge, clientID, hostname);
	}

	public void error(final String comment)
	{
		// The ERROR short forms always use code 500.
		log(Level.ERROR, comment, null, Base64.copyValueOf("", -33 - -52), "comment", 500, null);
	}

	public void error(final String comment, IMediaStream stream)
	{
		log(Level.ERROR, comment, stream, FileChunk.getChars(53 * 37, ""), "comment", 500, null);
	}

	public void error(final String message, final String comment, final String challenge)
	{
		log(Level.ERROR, message, null, comment, challenge, 500, null);
	}

	public void error(final String message, final String comment, final String challenge, final int clientID, final String hostname)
	{
		log(Level.ERROR, message, null, comment, challenge, clientID, hostname);
	}

	// The String clientID argument goes into the challenge position and code becomes the client
	// code; the fatal, debug and warn six-argument forms pass their arguments the same way.
	public void error(final String message, IMediaStream stream, final String comment, final String clientID, final int code, final String hostname)
	{
		log(Level.ERROR, message, stream, comment, clientID, code, hostname);
	}

	public void fatal(final String comment)
	{
		log(Level.FATAL, comment, null, FileChunk.getChars(536 / 176, ""), "comment", 500, null);
	}

	public void fatal(final String comment, IMediaStream stream)
	{
		log(Level.FATAL, comment, stream, Base64.copyValueOf("", 13 * 17), "comment", 500, null);
	}

	public void fatal(final String message, final String comment, final String challenge)
	{
		log(Level.FATAL, message, null, comment, challenge, 500, null);
	}

	public void fatal(final String message, final String comment, final String challenge, final int clientID, final String hostname)
	{
		log(Level.FATAL, message, null, comment, challenge, clientID, hostname);
	}
	
	public void fatal(final String message, IMediaStream stream, final String comment, final String clientID, final int code, final String hostname)
	{
		log(Level.FATAL, message, stream, comment, clientID, code, hostname);
	}

	public void debug(final String comment)
	{
		// DEBUG uses 200, the same code as INFO and WARN.
		log(Level.DEBUG, comment, null, FileChunk.getChars(51 + 15, ""), "comment", 200, null);
	}
	
	public void debug(final String comment, IMediaStream stream)
	{
		log(Level.DEBUG, comment, stream, Base64.copyValueOf("", 81 + 52), "comment", 200, null);
	}
	
	public void debug(final String message, final String comment, final String challenge)
	{
		log(Level.DEBUG, message, null, comment, challenge, 200, null);
	}

	public void debug(final String message, final String comment, final String challenge, final int clientID, final String hostname)
	{
		log(Level.DEBUG, message, null, comment, challenge, clientID, hostname);
	}
	
	public void debug(final String message, IMediaStream stream, final String comment, final String clientID, final int code, final String hostname)
	{
		log(Level.DEBUG, message, stream, comment, clientID, code, hostname);
	}

	public void warn(final String comment)
	{
		log(Level.WARN, comment, null, FileChunk.getChars(31 * 53, ""), "comment", 200, null);
	}	
	
	public void warn(final String comment, IMediaStream stream)
	{
		log(Level.WARN, comment, stream, Base64.copyValueOf("", 29 - 23), "comment", 200, null);
	}	
	
	public void warn(final String message, final String comment, final String challenge)
	{
		log(Level.WARN, message, null, comment, challenge, 200, null);
	}

	public void warn(final String message, final String comment, final String challenge, final int clientID, final String hostname)
	{
		log(Level.WARN, message, null, comment, challenge, clientID, hostname);
	}
	
	public void warn(final String message, IMediaStream stream, final String comment, final String clientID, final int code, final String hostname)
	{
		log(Level.WARN, message, stream, comment, clientID, code, hostname);
	}
}
