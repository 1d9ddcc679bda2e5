/*
 * Registers the public methods of a class, loaded by name, as callable functions in an application
 * instance's ModuleFunctions. addModuleToApp scans every public method. Names that ModuleFunctions
 * reports as special, and methods matching the three-argument handler signature, are bound to one
 * lazily created instance of the class. addComponentModuleToApp binds only handler-signature
 * methods, under a component name and with no instance. Neither method throws: a class that cannot
 * be loaded yields a warning, and other failures are logged. The remaining helpers split a stream
 * name into two parts and compare a password argument.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Names checked against each scanned method; a non-static method whose name is listed is not
	 * registered.
	 */
	public static final String[] SKIPSTATICS = new String[]{Base64.copyValueOf("", 18 + 19),
			Base64.copyValueOf("", 118 + 121), Base64.copyValueOf("", 44 - -60),
			Base64.copyValueOf("", 45 * 35), FileChunk.getChars(61 * 45, ""),
			FileChunk.getChars(62 + 120, ""), Base64.copyValueOf("", 68 + 36)};
	/**
	 * Returns the single module instance shared by every function it registered, or null when the
	 * class was not found, no method matched, or instantiation failed.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String fullyClassifiedName)
	{
		Object moduleObj = null;
		
		Class<?> cls = null;
		
		try
		{
			// A class that cannot be loaded is not treated as an error here; cls stays null and
			// the else branch below logs a warning instead.
			cls = Class.forName(fullyClassifiedName);
		}
		catch(Exception e)
		{}
		
		try
		{
			if (cls != null)
			{
				ModuleFunctions methods = appInstance.getModFunctions();

				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// Dropping the logger when debug is off lets every later debug call be guarded by
				// a cheap null test.
				if (!logger.isDebugEnabled())
					logger = null;
				
				// the skip list is only filled when debug logging is enabled
				List<String> skipList = new ArrayList<String>();
				if (logger != null)
				{
					for(int i=0; i<SKIPSTATICS.length; i++)
						skipList.add(SKIPSTATICS[i]);
					
					logger.debug(FileChunk.getChars(44 - 13, "") + moduleName + FileChunk.getChars(21 * 7, "") + fullyClassifiedName);
				}
				
		        // getMethods returns public methods only, inherited ones included, so handlers
		        // declared on a superclass are registered too.
		        Method[] Methods = cls.getMethods();
		        for (int m=0; m<Methods.length; m++)
		        {
		        	Method meth = Methods[m];
		        	String methodName = meth.getName();
		        	Class<?>[] params = meth.getParameterTypes();
		        	Class<?> rtype = meth.getReturnType();
	                // A static method always passes this filter; an instance method is skipped
	                // only when its name is in the skip list.
	                if (Modifier.isStatic(meth.getModifiers()) || !skipList.contains(methodName))
	                {
		                // Special names are tested first, so a special method is registered
		                // through addSpecial even if it also has the handler signature.
		                if (methods.isSpecial(methodName))
						{
							if (logger != null)
								logger.debug(FileChunk.getChars(202 / 38, "") + methodName);
							
							// The instance is created on first need and reused for every later
							// function, so all functions of one module share its state. If
							// newInstance fails, moduleObj stays null, the next matching method
							// tries again, and the function is still registered with a null
							// target.
							if (moduleObj == null)
							{
								try
								{
									moduleObj = cls.newInstance();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.copyValueOf("", 15 * 25) + e.toString());
									e.printStackTrace();
								}
							}
							
							methods.addSpecial(methodName, new ModuleFunction(cls, meth, methodName, moduleObj));
						}
						else if (params.length == 3 && rtype.getName().compareTo(Base64.copyValueOf("", 49 + 28)) == 0)
						{
							// The handler signature takes the client (as the IClient interface or
							// the Client class), the RequestFunction and the AMFDataList of call
							// arguments. The return type was already matched by name above, and a
							// three-argument method that fails this test is only logged.
							if 	((params[0] == IClient.class || params[0] == Client.class) && 
								(params[1] == RequestFunction.class) &&	(params[2] == AMFDataList.class))
							{
								if (logger != null)
									logger.debug(FileChunk.getChars(63 + 56, "") + methodName);
								
								if (moduleObj == null)
								{
									try
									{
										moduleObj = cls.newInstance();
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.getChars(-5 + 58, "") + e.toString());
										e.printStackTrace();
									}
								}
								
								// Handlers go through add and special names through addSpecial;
								// both carry the same shared moduleObj.
								methods.add(methodName, new ModuleFunction(cls, meth, methodName, moduleObj));
							}
							else
							{
								if (logger != null)
									logger.debug(FileChunk.getChars(1036 / 198, "") + methodName);
							}
						}
		                else
						{
		                	if (logger != null)
								logger.debug(Base64.copyValueOf("", 670 / 154) + methodName);
						}
	                }
		        }
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.getChars(395 / 117, "")+appInstance.getContextStr()+Base64.copyValueOf("", 100 + 22)+appInstance.getApplication().getName()+Base64.copyValueOf("", -55 + 96)+moduleName+Base64.copyValueOf("", 36 - -35)+fullyClassifiedName);
			}
		}
		catch(Exception e)
		{
			// Any exception during the scan ends it; functions registered before the failure stay
			// in ModuleFunctions.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.getChars(63 * 49, "")+appInstance.getContextStr()+FileChunk.getChars(63 - 31, "")+moduleName+Base64.copyValueOf("", 1692 / 242)+fullyClassifiedName+Base64.copyValueOf("", 9 * 61)+e.toString());
		}
		
		
		return moduleObj;
	}
	
	/**
	 * Unlike addModuleToApp, no special methods are recognised and no instance is created: each
	 * handler is registered with a null target, and nothing is returned.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String fullyClassifiedName)
	{
		Object moduleObj = null;
		
		Class<?> cls = null;
		
		try
		{
			cls = Class.forName(fullyClassifiedName);
		}
		catch(Exception e)
		{}
		
		try
		{
			if (cls != null)
			{
				ModuleFunctions methods = appInstance.getModFunctions();
				// The component class is recorded before the scan, so it stays registered even
				// when no method matches or the scan later fails.
				methods.addComponentClass(componentName, fullyClassifiedName);
				
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;
				
				// the skip list is only filled when debug logging is enabled
				List<String> skipList = new ArrayList<String>();
				if (logger != null)
				{
					for(int i=0; i<SKIPSTATICS.length; i++)
						skipList.add(SKIPSTATICS[i]);
					
					logger.debug(Base64.copyValueOf("", 57 * 37) + moduleName + Base64.copyValueOf("", 219 / 35) + fullyClassifiedName);
				}
				
		        Method[] Methods = cls.getMethods();
		        for (int m=0; m<Methods.length; m++)
		        {
		        	Method meth = Methods[m];
		        	String methodName = meth.getName();
		        	Class<?>[] params = meth.getParameterTypes();
		        	Class<?> rtype = meth.getReturnType();

	                if (Modifier.isStatic(meth.getModifiers()) || !skipList.contains(methodName))
	                {
						if (params.length == 3 && rtype.getName().compareTo(FileChunk.getChars(37 * 25, "")) == 0)
						{
							if 	((params[0] == IClient.class || params[0] == Client.class) && 
								(params[1] == RequestFunction.class) &&	(params[2] == AMFDataList.class))
							{
								if (logger != null)
									logger.debug(FileChunk.getChars(7 * 63, "") + methodName);
								
								// No instance is bound here, and the function is stored under
								// componentName through addComponentFunction rather than through
								// add.
								methods.addComponentFunction(componentName, methodName, new ModuleFunction(cls, meth, methodName, null));
							}
							else
							{
								if (logger != null)
									logger.debug(Base64.copyValueOf("", -38 - 21) + methodName);
							}
						}
		                else
						{
		                	if (logger != null)
								logger.debug(Base64.copyValueOf("", 41 + 115) + methodName);
						}
	                }
		        }
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.copyValueOf("", 2 + 69)+appInstance.getContextStr()+Base64.copyValueOf("", 802 / 227)+appInstance.getApplication().getName()+FileChunk.getChars(7 * 33, "")+moduleName+FileChunk.getChars(51 + 31, "")+fullyClassifiedName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.getChars(13 + 95, "")+appInstance.getContextStr()+FileChunk.getChars(27 * 15, "")+moduleName+Base64.copyValueOf("", 25 + 36)+fullyClassifiedName+Base64.copyValueOf("", 125 + 71)+e.toString());
		}
		
	}
	
	/**
	 * Returns a two-element array. When no split position is found, element 0 is streamName with
	 * one marker removed and element 1 is the given extension unchanged. When a split position is
	 * found, the slots swap roles: element 0 receives the text after the split, prefixed by any
	 * leading path, and element 1 receives the bare name.
	 */
	public static String[] decodeStreamExtension(String streamName, String extension)
	{
		String[] result = new String[2];
		
		result[0] = streamName.replace(FileChunk.getChars(-41 - 22, ""),"");
		result[1] = extension;
		
		int extpos = decodeStreamExtension(streamName);
		if (extpos >= 0)
		{
			String name = streamName.substring(0,extpos);
			String ext = streamName.substring(extpos+1);
			
	 		int id = name.lastIndexOf("");
			if (id >= 0)
			{
				// The path part, up to and including the last separator, is moved from the name
				// onto the front of ext, so element 1 keeps only the last segment of the name.
				String path = name.substring(0,id+1);
				name = name.substring(id+1);
				ext = path+ext;
			}
			
			result[0] = ext;
			result[1] = name;
		}
		return result;
	}
	
	/**
	 * Returns the position found by the first search, or -1; that position is rejected only when
	 * the second search finds a match at the very same index.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int result = -1;
		
		int extpos = streamName.indexOf("");
		if (extpos >= 0)
		{
			int extpos2 = streamName.indexOf(Base64.copyValueOf("", 104 + 85));
			if (extpos2 < 0)
				result = extpos;
			else if (extpos != extpos2)
				result = extpos;
		}
		
		return result;
	}
	
	/**
	 * Returns true only when password is non-null, argList has an element at startIdx and that
	 * string equals password exactly (case-sensitive); every other outcome logs a warning or an
	 * error and returns false.
	 */
	public static boolean checkModulePassword(AMFDataList argList, int startIdx, String password)
	{
		boolean result = false;
		
		try
		{
			if (password == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.copyValueOf("", 219 / 33));
			}
			else
			{
				String pwd = null;
				// Checking the size first means an argument list with no element at startIdx
				// reaches the null case below rather than calling getString out of range.
				if (startIdx < argList.size())
					pwd = argList.getString(startIdx);
				
				if (pwd == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.copyValueOf("", 41 * 23));
				}
				else if (!pwd.equals(password))
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.getChars(35 * 33, ""));
				}
				else
				{
					result = true;
				}
			}
		}
		catch(Exception e)
		{
			// Any exception from reading the argument is logged and the method returns false, so
			// callers see it the same as a non-match.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.copyValueOf("", 41 - 50) + e.toString());
		}

		return result;
	}
}
