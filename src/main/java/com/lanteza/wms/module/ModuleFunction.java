/*
 * Wraps a reflected handler method and the object it runs on so the server can call module code
 * through typed invoke overloads, one per kind of event such as an AMF client call, an HTTP
 * streaming session request or a key lookup. Each overload packs its arguments into an Object
 * array in declared order and hands it to Method.invoke, so the handler's parameter list must
 * match that overload exactly. No overload returns a value or throws. Any failure is unwrapped,
 * tagged with its top stack frame, logged and printed to standard error.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

/**
 * Keeps no state beyond the four fields, which only the constructor sets, so concurrent calls
 * share nothing but the receiver object.
 */
public class ModuleFunction
{
	Class targetClass;
	/**
	 * Its parameter list must match the argument array of whichever overload is called; otherwise
	 * Method.invoke throws IllegalArgumentException, which is caught and logged like a handler
	 * failure.
	 */
	Method method;
	/**
	 * Read only when building error log lines, to name which handler failed.
	 */
	String functionName;
	/**
	 * Receiver for every overload except the one taking extraData; Java ignores it for a static
	 * method, and for an instance method a null here makes Method.invoke throw
	 * NullPointerException, which is then logged.
	 */
	Object target;
	
	/**
	 * Stores the references as given without checking that target is an instance of targetClass or
	 * that method fits it; a mismatch only shows up at invoke time as a logged
	 * IllegalArgumentException.
	 */
	public ModuleFunction(Class targetClass, Method method, String functionName, Object target)
	{
		this.targetClass = targetClass;
		this.method = method;
		this.functionName = functionName;
		this.target = target;
	}
	
	/**
	 * AMF call that carries a stream name; the handler receives (streamName, client, function,
	 * params).
	 */
	public void invoke(String streamName, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// Method.invoke rejects the array if its length differs from the handler's parameter
			// count.
			method.invoke(target, new Object[] { streamName, client, function, params });
		}
		catch (Exception e)
		{
			// Method.invoke wraps anything the handler throws in InvocationTargetException, so
			// getCause yields the handler's own exception; when there is no cause, e itself is
			// reported.
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			// Fallback label, kept only when the exception carries no stack frames.
			String callingItem = Base64.copyValueOf("z~z||c{", 15);
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			// Looked up per failure rather than held in a field; this path runs only when a call
			// fails.
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			// Message order: a helper-built prefix, functionName, a separator, the exception's
			// toString (class name and message), another separator, then the frame label.
			logger.error(Base64.copyValueOf("ptmsv{7", 35*1*19)+functionName+Base64.copyValueOf("7%`", 62)+exception.toString()+FileChunk.getChars(89, "cz")+callingItem);
			// Full trace goes to standard error because the log line holds only one frame; the
			// exception is then swallowed, so the caller returns normally with no sign of failure.
			exception.printStackTrace();
		}
	}
	
	/**
	 * Calls the method on extraData, not on the stored target, so one instance can serve several
	 * receivers; the handler receives (client, function, params).
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object extraData)
	{
		try
		{
			// A null extraData with a non-static method makes Method.invoke throw
			// NullPointerException, which lands in the catch below.
			method.invoke(extraData, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			String callingItem = FileChunk.getChars(9, "|d`bbya");
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			logger.error(Base64.copyValueOf("|xawr\u007f3", 41*45)+functionName+Base64.copyValueOf("-?&", 4)+exception.toString()+Base64.copyValueOf("!<", 315)+callingItem);
			exception.printStackTrace();
		}
	}
	
	/**
	 * Cupertino session request hook; the handler receives (httpSession, req, resp).
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp });
		}
		catch (Exception e)
		{
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			String callingItem = FileChunk.getChars(533, "`x|vvmu");
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			logger.error(Base64.copyValueOf(".&?% )e", 71)+functionName+FileChunk.getChars(-52, "ewn")+exception.toString()+FileChunk.getChars(125, "g~")+callingItem);
			exception.printStackTrace();
		}
	}

	/**
	 * Same as the three-argument Cupertino form with the key appended; reflection passes the array
	 * reference itself, so the handler sees and can alter the caller's bytes.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] key)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp, key });
		}
		catch (Exception e)
		{
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			String callingItem = Base64.copyValueOf("sicge|b", 6);
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			logger.error(Base64.copyValueOf("jjsilm!", 3)+functionName+Base64.copyValueOf("6:!", 159)+exception.toString()+Base64.copyValueOf("up", 79)+callingItem);
			exception.printStackTrace();
		}
	}

	/**
	 * Picked over the Cupertino form by the compile-time type of httpSession; the handler's first
	 * parameter must accept a HTTPStreamerSessionSanJose or the call fails with a logged
	 * IllegalArgumentException.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, req, resp });
		}
		catch (Exception e)
		{
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			String callingItem = FileChunk.getChars(8, "}gaecz`");
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			logger.error(Base64.copyValueOf("$ 9?:7{", 109)+functionName+FileChunk.getChars(5, ",<'")+exception.toString()+Base64.copyValueOf("50", -81)+callingItem);
			exception.printStackTrace();
		}
	}
	
	/**
	 * Handler receives (httpSession, key); a null key is passed through unchanged.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, byte[] key)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, key });
		}
		catch (Exception e)
		{
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			String callingItem = Base64.copyValueOf("8 $>>%=", 77);
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			logger.error(FileChunk.getChars(51, "zzcy|}1")+functionName+Base64.copyValueOf("3!<", 26)+exception.toString()+Base64.copyValueOf("?&", 5)+callingItem);
			exception.printStackTrace();
		}
	}

	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo enc, long encUpdateTime, int encUpdateMin)
	{
		try
		{
			// encUpdateTime and encUpdateMin are boxed to Long and Integer for the array, and
			// Method.invoke unboxes them again when the handler declares long and int.
			method.invoke(target, new Object[] { httpSession, index, enc, encUpdateTime, encUpdateMin });
		}
		catch (Exception e)
		{
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			String callingItem = Base64.copyValueOf("~bf``g\u007f", 43);
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			logger.error(FileChunk.getChars(-62, "+-2*-\"`")+functionName+FileChunk.getChars(108, "ewn")+exception.toString()+FileChunk.getChars(68, "~e")+callingItem);
			exception.printStackTrace();
		}
	}

	/**
	 * San Jose counterpart of the (session, key) form.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] key)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, key });
		}
		catch (Exception e)
		{
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			String callingItem = FileChunk.getChars(87, "\"6244+3");
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			logger.error(FileChunk.getChars(40, "ag|dgh&")+functionName+FileChunk.getChars(5, ",<'")+exception.toString()+FileChunk.getChars(35, "9$")+callingItem);
			exception.printStackTrace();
		}
	}
	
	/**
	 * Keyed by application instance and stream name rather than by a session object.
	 */
	public void invoke(IApplicationInstance appInstance, String streamName, byte[] key)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, streamName, key });
		}
		catch (Exception e)
		{
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			String callingItem = FileChunk.getChars(6, "sicge|b");
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			logger.error(FileChunk.getChars(36, "mkphcl\"")+functionName+Base64.copyValueOf("'50", 46)+exception.toString()+Base64.copyValueOf("sj", -55)+callingItem);
			exception.printStackTrace();
		}
	}
	
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo enc, long encUpdateTime, int encUpdateMin)
	{
		try
		{
			// Primitives are boxed here and unboxed by Method.invoke, as in the Cupertino index
			// form.
			method.invoke(target, new Object[] { liveStreamPacketizer, streamName, enc, encUpdateTime, encUpdateMin });
		}
		catch (Exception e)
		{
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			String callingItem = Base64.copyValueOf("sicge|b", 6);
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			logger.error(Base64.copyValueOf("\"\";!$5y", 203)+functionName+FileChunk.getChars(119, "~by")+exception.toString()+Base64.copyValueOf("|g", 102)+callingItem);
			exception.printStackTrace();
		}
	}
	
	/**
	 * Smooth Streaming form passing PlayReady key info instead of raw key bytes.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo enc)
	{
		try
		{
			method.invoke(target, new Object[] { httpSession, enc });
		}
		catch (Exception e)
		{
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			String callingItem = FileChunk.getChars(-87, "|d`bbya");
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			logger.error(FileChunk.getChars(2891, "\"\";!$5y")+functionName+FileChunk.getChars(1935, "&*1")+exception.toString()+FileChunk.getChars(35, "9$")+callingItem);
			exception.printStackTrace();
		}
	}
	
	/**
	 * Application-level PlayReady form, mirroring the byte-key variant taking appInstance and
	 * streamName.
	 */
	public void invoke(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo enc)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, streamName, enc });
		}
		catch (Exception e)
		{
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			String callingItem = FileChunk.getChars(3, "vjnhh\u007fg");
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			logger.error(Base64.copyValueOf("jjsilm!", 3)+functionName+FileChunk.getChars(-91, ",<'")+exception.toString()+Base64.copyValueOf("50", 2703)+callingItem);
			exception.printStackTrace();
		}
	}

	/**
	 * AMF call without a stream name, run on the stored target, unlike the four-argument form that
	 * takes extraData.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(target, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			String callingItem = FileChunk.getChars(315, "nrvpp7/");
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			logger.error(FileChunk.getChars(413, "tpiojg+")+functionName+FileChunk.getChars(225, "hxc")+exception.toString()+Base64.copyValueOf(")4", 819)+callingItem);
			exception.printStackTrace();
		}
	}

	/**
	 * Since the parameter is Object, this form also takes calls whose argument fits no more
	 * specific overload.
	 */
	public void invoke(Object param)
	{
		try
		{
			// A null param becomes one null argument, not an empty argument list, because it is
			// wrapped in a one-element array.
			method.invoke(target, new Object[] { param });
		}
		catch (Exception e)
		{
			Throwable exception = e;
			if (e.getCause() != null)
				exception = e.getCause();

			String callingItem = FileChunk.getChars(1247, "*.*,,3+");
			StackTraceElement[] st = exception.getStackTrace();
			if (st != null && st.length>0)
				callingItem = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
				
			WMSLogger logger = WMSLoggerFactory.getLogger(ModuleFunction.class);
			logger.error(Base64.copyValueOf(".&?% )e", -25)+functionName+Base64.copyValueOf("gup", 110)+exception.toString()+Base64.copyValueOf("<'", 6)+callingItem);
			exception.printStackTrace();
		}
	}
}
