/*
 * Checks that, with name group resets on, the stream monitor's stop pass starts from a bad
 * caster's stream name, follows every name group that shares a name with the groups already
 * reached, and asks the caster map for each stream found. The interfaces are faked with dynamic
 * proxies that answer by method name. The caster map is a subclass that records each name it is
 * asked for and returns no caster, so the test sees only the lookups.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ModuleMediaCasterStreamMonitorAdvancedTest
{
	@SuppressWarnings("unchecked")
	private static <T> T stub(Class<T> type, final Object... nameValue)
	{
		// nameValue holds method-name and return-value pairs, and the first pair whose name
		// matches wins. A method no pair names returns 0 if its result is int, because a proxy
		// handler cannot return null for an int result, and null otherwise.
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
		{
			for (int i = 0; i < nameValue.length; i += 2)
				if (method.getName().equals(nameValue[i]))
					return nameValue[i + 1];
			return method.getReturnType() == int.class ? (Object)0 : null;
		});
	}

	private static MediaStreamMapGroup group(String... names)
	{
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.addAll(Arrays.asList(names));
		return group;
	}

	// the job, with name group resets on: a bad stream resets the casters of every stream in its name groups and in
	// the groups linked to them through shared names (here "c" is in {a, c}, and "a" links on to {a, b})
	@Test
	public void badStreamResetsTheStreamsOfLinkedNameGroups()
	{
		MediaStreamMap streams = new MediaStreamMap(null);
		streams.addNameGroup(group("a", "c"));
		streams.addNameGroup(group("a", "b"));
		final List<String> looked = new ArrayList<String>();
		// The map's own application stub answers only getClientsLockObj, with a real read-write
		// lock.
		MediaCasterStreamMap casters = new MediaCasterStreamMap(stub(IApplicationInstance.class, "getClientsLockObj", new WMSReentrantReadWriteLock()))
		{
			public MediaCasterStreamItem getMediaCaster(String streamName)
			{
				looked.add(streamName);
				return null;
			}
		};
		IApplicationInstance appInstance = stub(IApplicationInstance.class, "getStreams", streams, "getMediaCasterStreams", casters, "getContextStr", "app");

		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced();
		module.streamMonitorResetNameGroups = true;
		// The bad caster's stream is named "c" with an empty extension, so "c" is where the walk
		// through the name groups starts.
		module.badStreams.add(stub(IMediaCaster.class, "getStream", stub(IMediaStream.class, "getName", "c", "getExt", "")));
		module.onValidateMediaCastersStop(appInstance);

		// The lookup order is not asserted, so the names are sorted. The expected list holds each
		// of a, b and c once, the bad stream's own name included.
		Collections.sort(looked);
		assertEquals("[a, b, c]", looked.toString());
	}
}
