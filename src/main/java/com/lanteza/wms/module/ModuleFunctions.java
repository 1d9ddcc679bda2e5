/*
 * Keeps a registry of module handlers and dispatches server events and client calls to them.
 * Ordinary functions live in functionMap as per-name lists, where a later registration shadows
 * earlier ones for get and invoke, and invokePrevious lets a handler reach the one registered
 * before it. Event handlers go into specialFunctionMap, whose keys are fixed at construction from
 * SPECIALFUNCTIONS; each public on... method passes its arguments to a private dispatcher that
 * calls every handler under one key. Component functions are addressed by a three-part name and
 * run against instances created on demand by reflection, so addComponentClass must come before
 * addComponentFunction.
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
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Names of every event that specialFunctionMap accepts. The constructor seeds one empty list
	 * per entry, and addSpecial, isSpecial and each dispatcher rely on a name being in this array;
	 * the public on... methods and isOnCall build their keys with the same string helpers, so a
	 * key absent from here finds no list.
	 */
	public static final String SPECIALFUNCTIONS[] = {
		Base64.copyValueOf("", -16 - -63),
		Base64.copyValueOf("", 83 + 50),
		FileChunk.getChars(-19 - 21, ""),
		Base64.copyValueOf("", 49 * 19),
		FileChunk.getChars(55 * 59, ""),
		FileChunk.getChars(-6 - -10, ""),
		FileChunk.getChars(761 / 161, ""),
		FileChunk.getChars(13 * 49, ""),
		FileChunk.getChars(-50 + 74, ""),
		FileChunk.getChars(3 + 116, ""),
		Base64.copyValueOf("", 1201 / 233),
		FileChunk.getChars(-17 - -7, ""),
		FileChunk.getChars(19 * 45, ""),
		Base64.copyValueOf("", -17 - -63),
		FileChunk.getChars(3 * 33, ""),
		FileChunk.getChars(23 * 55, ""),
		FileChunk.getChars(33 + 10, ""),
		Base64.copyValueOf("", -52 - -53),
		FileChunk.getChars(43 - -47, ""),
		Base64.copyValueOf("", 31 * 47),
		FileChunk.getChars(1247 / 238, ""),
		Base64.copyValueOf("", 458 / 81),
		Base64.copyValueOf("", -39 - 6),
		FileChunk.getChars(39 - 26, ""),
		Base64.copyValueOf("", 99 + 16),
		Base64.copyValueOf("", 524 / 101),
		FileChunk.getChars(240 / 36, ""),
		Base64.copyValueOf("", 614 / 135),
		Base64.copyValueOf("", 25 * 47),
		FileChunk.getChars(185 / 59, "")
	};

	/**
	 * Pairs an instance name with its object; invokeComponent caches these in
	 * ComponentItem.instances so repeated calls with the same instance name reuse one object.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;

		ComponentInstance(String name,Object instance)
		{
			this.name=name;
			this.instance=instance;
		}
	}

	/**
	 * One registered component: classStr is the class name loaded by reflection, functions maps a
	 * function name to its ModuleFunction, and instances maps an instance name to its
	 * ComponentInstance. Both maps are raw and are cast when read.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();

		ComponentItem(String name,String classStr)
		{
			this.name=name;
			this.classStr=classStr;
		}
	}

	/**
	 * Each name maps to its handlers in registration order; the last one is the active one, and
	 * earlier ones stay reachable by index.
	 */
	private Map<String,List<ModuleFunction>> functionMap = new HashMap<String,List<ModuleFunction>>();
	/**
	 * Keys are fixed by the constructor and addSpecial never adds one, so the key set always
	 * equals SPECIALFUNCTIONS.
	 */
	private Map<String,List<ModuleFunction>> specialFunctionMap = new HashMap<String,List<ModuleFunction>>();
	/**
	 * Component name to ComponentItem; entries are created only by addComponentClass.
	 */
	private Map componentMap = new HashMap(); 
	
	public ModuleFunctions()
	{
		// Seeding every key up front means dispatchers and isOnCall can read a list for any known
		// name without a null check.
		for(int i=0;i<SPECIALFUNCTIONS.length;i++)
			specialFunctionMap.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Appends rather than replaces, so registering the same name twice keeps both: adding A then B
	 * under one name makes get return B and get(name,0) return A.
	 */
	public void add(String functionName,ModuleFunction function)
	{
		List<ModuleFunction> list = functionMap.get(functionName);
		if(list == null)
		{
			list = new ArrayList<ModuleFunction>();
			functionMap.put(functionName, list);
		}
		list.add(function);
	}
	
	/**
	 * Names outside SPECIALFUNCTIONS are silently dropped, because no list exists to append to.
	 */
	public void addSpecial(String functionName,ModuleFunction function)
	{
		List<ModuleFunction> list = specialFunctionMap.get(functionName);
		if(list != null)
			list.add(function);
	}
	
	/**
	 * Counts distinct function names, not handlers; two handlers under one name count as one.
	 */
	public int size()
	{
		return functionMap.size();
	}
	
	/**
	 * Returns the most recently added handler for the name, or null when the name was never added.
	 */
	public ModuleFunction get(String functionName)
	{
		List<ModuleFunction> list = functionMap.get(functionName);
		if(list != null)
			return list.get(list.size()-1);
		return null;
	}

	/**
	 * The index goes straight to List.get, so an index outside 0..size-1 throws
	 * IndexOutOfBoundsException instead of returning null.
	 */
	public ModuleFunction get(String functionName,int index)
	{
		List<ModuleFunction> list = functionMap.get(functionName);
		if(list != null)
			return list.get(index);
		return null;
	}
	
	/**
	 * Compares targets by reference, not equals, and returns the position of the first handler
	 * whose target is that exact object, or -1 when the name or the target is not found.
	 */
	public int getIndex(String functionName,Object target)
	{
		List<ModuleFunction> list = functionMap.get(functionName);
		if (list != null) 
		{
			int ii = 0;
			for(ModuleFunction function : list)
			{
		        if (function.target == target)
		        	return ii;
		        ii++;
			}
      }
		return -1;
	}
	
	public boolean exists(String functionName)
	{
		return functionMap.containsKey(functionName);
	}
	
	/**
	 * Calls the handler registered just before the one owned by target, which lets a later module
	 * chain to an earlier one. A getIndex result of 0 or -1 means there is nothing earlier, so it
	 * returns false; with handlers A, B, C and target owning C, index 2 becomes 1 and B runs.
	 */
	public boolean invokePrevious(String functionName,Object target,IClient client,RequestFunction function,AMFDataList params)
	{
		boolean res = false;

		int index = getIndex(functionName, target);
		if (index > 0)
		{
			index--;
			ModuleFunction moduleFunction = get(functionName, index);
			if(moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				res = true;
			}
		}
		return res;
	}

	/**
	 * Runs only the last-registered handler for the name and reports whether one existed; earlier
	 * handlers are not run here.
	 */
	public boolean invoke(String functionName,IClient client,RequestFunction function,AMFDataList params)
	{
		ModuleFunction moduleFunction = get(functionName);
		if(moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}
		return false;
	}

	/**
	 * Expects the name to split into exactly three parts, component, instance name and function
	 * name; any other count, an unknown component or an unknown function returns false.
	 */
	public boolean invokeComponent(String functionName,IClient client,RequestFunction function,AMFDataList params)
	{
		String[] functionList = functionName.split(Base64.copyValueOf("", 17 * 23));
		if(functionList.length == 3)
		{
			String componentName = functionList[0];
			String componentInstanceName = functionList[1];
			String componentFunctionName = functionList[2];

			ComponentItem componentItem = (ComponentItem) componentMap.get(componentName);
			if (componentItem != null)
			{
				ComponentInstance componentInstance = (ComponentInstance) componentItem.instances.get(componentInstanceName);
				// The first call for an instance name loads classStr and builds it with its
				// no-argument constructor; later calls reuse the cached object.
				if(componentInstance == null)
				{
					try
					{
						Class componentClass = Class.forName(componentItem.classStr);
						if (componentClass != null)
						{
							Object instance = componentClass.newInstance();
							componentInstance = new ComponentInstance(componentInstanceName,instance);
							componentItem.instances.put(componentInstanceName,componentInstance);
						}
					}
					catch (Exception e)
					{
						// A load or construction failure is logged with the class name and the
						// exception, and componentInstance stays null.
						WMSLoggerFactory
							.getLogger(ModuleFunction.class)
							.error(
								FileChunk.getChars(1387 / 241, "") + componentItem.classStr + FileChunk.getChars(330 / 53, "") + e.toString());
					}
				}
				// The function lookup comes after instance creation, so a call naming an unknown
				// function still creates and caches an instance.
				ModuleFunction moduleFunction = (ModuleFunction) componentItem.functions.get(componentFunctionName);
				if (moduleFunction != null)
				{
					moduleFunction.invoke(client,function,params,componentInstance.instance);
					// One particular function name ends the instance: after it runs, the cached
					// object is dropped, and the next call with that instance name creates a fresh
					// one.
					if (componentFunctionName.equals(FileChunk.getChars(117 + 15, ""))) {
						componentItem.instances.remove(componentInstanceName);
					}
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Unlike dispatchSpecial, passes the called function's name first so one handler can see every
	 * call; returns true if at least one non-null handler ran.
	 */
	private final boolean dispatchSpecialWithName(String specialFunctionName,String functionName,IClient client,RequestFunction function,AMFDataList params)
	{
		boolean res = false;
		List<ModuleFunction> list = specialFunctionMap.get(specialFunctionName);
		for(ModuleFunction moduleFunction : list)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(functionName,client,function,params);
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * Calls every handler under the key in registration order, skipping null entries, and returns
	 * whether any ran.
	 */
	private final boolean dispatchSpecial(String functionName,IClient client,RequestFunction function,AMFDataList params)
	{
		boolean res = false;
		List<ModuleFunction> list = specialFunctionMap.get(functionName);
		for(ModuleFunction moduleFunction : list)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(client,function,params);
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * This and the following dispatchers use the same loop as dispatchSpecial and differ only in
	 * the arguments they forward to ModuleFunction.invoke.
	 */
	private final boolean dispatchCupertinoSession(
			String functionName,
			HTTPStreamerSessionCupertino httpStreamerSession, 
			IHTTPRequest httpReq,
			IHTTPResponse httpRes)
		{
			boolean res = false;
			List<ModuleFunction> list = specialFunctionMap.get(functionName);
			for(ModuleFunction moduleFunction : list)
			{
				if(moduleFunction != null)
				{
					moduleFunction.invoke(httpStreamerSession, httpReq, httpRes);
					res = true;
				}
			}
			return res;
		}

	private final boolean dispatchCupertinoSessionData(
		String functionName,
		HTTPStreamerSessionCupertino httpStreamerSession, 
		IHTTPRequest httpReq,
		IHTTPResponse httpRes,
		byte[] encKeyData
		)
	{
		boolean res = false;
		List<ModuleFunction> list = specialFunctionMap.get(functionName);
		for(ModuleFunction moduleFunction : list)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, httpReq, httpRes, encKeyData);
				res = true;
			}
		}
		return res;
	}

	private final boolean dispatchSanJoseSession(
			String functionName,
			HTTPStreamerSessionSanJose httpStreamerSession, 
			IHTTPRequest httpReq,
			IHTTPResponse httpRes)
		{
			boolean res = false;
			List<ModuleFunction> list = specialFunctionMap.get(functionName);
			for(ModuleFunction moduleFunction : list)
			{
				if(moduleFunction != null)
				{
					moduleFunction.invoke(httpStreamerSession, httpReq, httpRes);
					res = true;
				}
			}
			return res;
		}

	private final boolean dispatchCupertinoData(String functionName,HTTPStreamerSessionCupertino httpStreamerSession,byte[] encKeyData)
	{
		boolean res = false;
		List<ModuleFunction> list = specialFunctionMap.get(functionName);
		for(ModuleFunction moduleFunction : list)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, encKeyData);
				res = true;
			}
		}
		return res;
	}

	private final boolean dispatchCupertinoChunk(
			String functionName,
			HTTPStreamerSessionCupertino httpStreamerSession, 
			IHTTPStreamerCupertinoIndex index,
			CupertinoEncInfo encInfo, 
			long chunkNumber,
			int indexOffset
			)
	{
		boolean res = false;
		List<ModuleFunction> list = specialFunctionMap.get(functionName);
		for(ModuleFunction moduleFunction : list)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, index, encInfo, chunkNumber, indexOffset);
				res = true;
			}
		}
		return res;
	}

	private final boolean dispatchSanJoseData(String functionName,HTTPStreamerSessionSanJose httpStreamerSession,byte[] encKeyData)
	{
		boolean res = false;
		List<ModuleFunction> list = specialFunctionMap.get(functionName);
		for(ModuleFunction moduleFunction : list)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, encKeyData);
				res = true;
			}
		}
		return res;
	}

	/**
	 * Shared by both live key-creation events, which differ only in the key they pass.
	 */
	private final boolean dispatchInstanceData(String functionName,IApplicationInstance appInstance,String name,byte[] encKeyData)
	{
		boolean res = false;
		List<ModuleFunction> list = specialFunctionMap.get(functionName);
		for(ModuleFunction moduleFunction : list)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, name, encKeyData);
				res = true;
			}
		}
		return res;
	}

	private final boolean dispatchPacketizerChunk(
			String functionName,
			ILiveStreamPacketizer packetizer,
			String name,
			CupertinoEncInfo encInfo,
			long chunkNumber,
			int indexOffset
			)
	{
		boolean res = false;
		List<ModuleFunction> list = specialFunctionMap.get(functionName);
		for(ModuleFunction moduleFunction : list)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(packetizer, name, encInfo, chunkNumber, indexOffset);
				res = true;
			}
		}
		return res;
	}
	
	private final boolean dispatchSmoothPlayReady(String functionName,HTTPStreamerSessionSmoothStreamer httpStreamerSession,PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean res = false;
		List<ModuleFunction> list = specialFunctionMap.get(functionName);
		for(ModuleFunction moduleFunction : list)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, playReadyKeyInfo);
				res = true;
			}
		}
		return res;
	}
	
	private final boolean dispatchInstancePlayReady(String functionName,IApplicationInstance appInstance,String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean res = false;
		List<ModuleFunction> list = specialFunctionMap.get(functionName);
		for(ModuleFunction moduleFunction : list)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, streamName, playReadyKeyInfo);
				res = true;
			}
		}
		return res;
	}

	/**
	 * Used by lifecycle events that carry a single object; each handler receives that object
	 * alone.
	 */
	private final boolean dispatchObject(String functionName,Object object)
	{
		boolean res = false;
		List<ModuleFunction> list = specialFunctionMap.get(functionName);
		for(ModuleFunction moduleFunction : list)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(object);
				res = true;
			}
		}
		return res;
	}
                                                                                                                    
	/**
	 * The public event methods discard the dispatcher's boolean result, so their callers cannot
	 * tell whether any handler ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		dispatchObject(FileChunk.getChars(35 * 63, ""),appInstance);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		dispatchObject(FileChunk.getChars(11 * 57, ""),appInstance);
	}

	/**
	 * Unlike the other connection events, this one forwards the full request and parameters
	 * through dispatchSpecial.
	 */
	public void onConnect(IClient client,RequestFunction function,AMFDataList params)
	{
		dispatchSpecial(Base64.copyValueOf("", 102 - 38),client,function,params);
	}
	
	public void onDisconnect(IClient client)
	{
		dispatchObject(Base64.copyValueOf("", 119 + 98),client);
	}
	
	public void onConnectAccept(IClient client)
	{
		dispatchObject(Base64.copyValueOf("", 1517 / 240),client);
	}
	
	public void onConnectReject(IClient client)
	{
		dispatchObject(FileChunk.getChars(745 / 243, ""),client);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		dispatchObject(Base64.copyValueOf("", 7 + 72),stream);
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		dispatchObject(Base64.copyValueOf("", -12 - -48),stream);
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		dispatchObject(Base64.copyValueOf("", 55 + 62),httpSession);
	}
	
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		dispatchObject(Base64.copyValueOf("", 156 / 37),httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino mpegtsHTTPSession)
	{
		dispatchObject(FileChunk.getChars(39 - 3, ""),mpegtsHTTPSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose sanjoseHTTPSession)
	{
		dispatchObject(FileChunk.getChars(11 * 9, ""),sanjoseHTTPSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino mpegtsHTTPSession)
	{
		dispatchObject(Base64.copyValueOf("", 811 / 117),mpegtsHTTPSession);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose sanjoseHTTPSession)
	{
		dispatchObject(FileChunk.getChars(34 - -8, ""),sanjoseHTTPSession);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpStreamerSmoothSession)
	{
		dispatchObject(Base64.copyValueOf("", 50 - 34),httpStreamerSmoothSession);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpStreamerSmoothSession)
	{
		dispatchObject(FileChunk.getChars(33 - 4, ""),httpStreamerSmoothSession);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		dispatchObject(Base64.copyValueOf("", 61 * 15),rtpSession);
	}
	
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		dispatchObject(Base64.copyValueOf("", 19 * 39),rtpSession);
	}
	
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession,IHTTPRequest req,IHTTPResponse resp)
	{
		dispatchCupertinoSession(FileChunk.getChars(89 + 119, ""),httpSession,req,resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession,IHTTPRequest req,IHTTPResponse resp,byte[] encKeyData)
	{
		dispatchCupertinoSessionData(Base64.copyValueOf("", 41 * 35),httpSession,req,resp,encKeyData);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession,IHTTPRequest req,IHTTPResponse resp)
	{
		dispatchSanJoseSession(FileChunk.getChars(14 + 27, ""),httpSession,req,resp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession,byte[] encKeyData)
	{
		dispatchCupertinoData(Base64.copyValueOf("", 99 - 68),httpSession,encKeyData);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(
			HTTPStreamerSessionCupertino httpSession,
			IHTTPStreamerCupertinoIndex index,
			CupertinoEncInfo encInfo,
			long chunkNumber,
			int indexOffset
			)
	{
		dispatchCupertinoChunk(FileChunk.getChars(31*35, ""),httpSession,index,encInfo,chunkNumber,indexOffset);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession,byte[] encKeyData)
	{
		dispatchSanJoseData(Base64.copyValueOf("", 9 * 15),httpSession,encKeyData);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance,String name,byte[] encKeyData)
	{
		// Same dispatcher and arguments as the other live key-creation event below; only the key
		// differs.
		dispatchInstanceData(FileChunk.getChars(465 / 92, ""),appInstance,name,encKeyData);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(
			ILiveStreamPacketizer packetizer,
			String name,
			CupertinoEncInfo encInfo,
			long chunkNumber,
			int indexOffset
			)
	{
		dispatchPacketizerChunk(Base64.copyValueOf("", -34 - -8),packetizer,name,encInfo,chunkNumber,indexOffset);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance,String name,byte[] encKeyData)
	{
		dispatchInstanceData(Base64.copyValueOf("", 19 * 13),appInstance,name,encKeyData);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession,PlayReadyKeyInfo playReadyKeyInfo )
	{
		dispatchSmoothPlayReady(Base64.copyValueOf("", -66 - 17),httpSession,playReadyKeyInfo);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance,String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		dispatchInstancePlayReady(Base64.copyValueOf("", 5 + 36),appInstance,streamName,playReadyKeyInfo);
	}
	
	/**
	 * Fans out to the catch-all handlers along with the called function's name.
	 */
	public void onCall(String functionName,IClient client,RequestFunction function, AMFDataList params)
	{
		dispatchSpecialWithName(FileChunk.getChars(23 + 14, ""),functionName,client,function,params);
	}
	
	/**
	 * True when at least one entry is registered under the catch-all key; a null entry added
	 * through addSpecial still counts toward the size.
	 */
	public boolean isOnCall()
	{
		return specialFunctionMap.get(FileChunk.getChars(34 - -57, "")).size() > 0;
	}
	
	/**
	 * Checks key membership only, so it returns true for a known event name even when no handler
	 * is registered under it.
	 */
	public boolean isSpecial(String functionName)
	{
		return specialFunctionMap.containsKey(functionName);
	}

	/**
	 * Ignored when the component has no class registered yet; a second function with the same name
	 * replaces the first.
	 */
	public void addComponentFunction(String componentName,String componentFunctionName,ModuleFunction moduleFunction)
	{
		ComponentItem componentItem = (ComponentItem) componentMap.get(componentName);
		if (componentItem != null)
			componentItem.functions.put(componentFunctionName,moduleFunction);
	}
	
	/**
	 * The first class registered for a component name wins; later calls with a different class
	 * leave the existing item, its functions and its cached instances unchanged.
	 */
	public void addComponentClass(String componentName,String componentClass)
	{
		ComponentItem componentItem = (ComponentItem) componentMap.get(componentName);
		if (componentItem == null)
		{
			componentItem = new ComponentItem(componentName, componentClass);
			componentMap.put(componentName,componentItem);
		}
	}
}
