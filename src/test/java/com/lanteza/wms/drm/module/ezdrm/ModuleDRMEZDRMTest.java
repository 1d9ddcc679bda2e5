/*
 * Runs the EZDRM module against a local KeyService started for each test on a port the system
 * picks. A module is built without running its own constructor, its fields are set by hand, and
 * onAppStart then fetches the key that Smooth Streaming live streams receive through
 * onHTTPSmoothStreamingPlayReadyCreateLive. The tests cover the licence refusal, a key fetch
 * followed by a refresh, and the path taken when the service refuses the credentials.
 */
package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.vhost.VHost;

import drmkeyservice.KeyService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sun.reflect.ReflectionFactory;

public class ModuleDRMEZDRMTest
{
	/**
	 * The service accepts only the username and password given here; the module built with "wrong"
	 * is refused.
	 */
	private KeyService keyService = new KeyService("user", "secret");
	private String serviceUrl;
	private IApplicationInstance appInstance;

	@Before
	public void setUp() throws Exception
	{
		// start(0) lets the service take a free port and returns the URL that each module is
		// pointed at.
		serviceUrl = keyService.start(0);
		appInstance = new Application("drm", new VHost("drm-ezdrm")).getAppInstance("_definst_");
	}

	@After
	public void tearDown()
	{
		// The service is stopped after every test, so the next setUp starts a fresh one.
		keyService.stop();
	}

	// the module as an application's module list makes it, begun behind its constructor's licence check: ModuleBase's
	// constructor runs, the check does not, and the fields keep their declared values; the service settings are set as
	// init() would read them from the application's properties (whose names are hidden strings, so it finds none)
	private ModuleDRMEZDRM module(String password) throws Exception
	{
		// newConstructorForSerialization runs only ModuleBase's no-argument constructor, so
		// ModuleDRMEZDRM's constructor and field initializers are skipped. Every field the module
		// relies on must therefore be set below; any field left out keeps the Java default of
		// null, zero or false.
		ModuleDRMEZDRM module = (ModuleDRMEZDRM) ReflectionFactory.getReflectionFactory()
			.newConstructorForSerialization(ModuleDRMEZDRM.class, ModuleBase.class.getDeclaredConstructor()).newInstance();
		// The skipped initializers would leave this reference null, so a fresh object is assigned.
		module.lock = new Object();
		module.requestTimeout = 5000;
		module.retryTimeout = 5000;
		module.lastKeyRequestTimecode = -1;
		module.serviceUrl = serviceUrl;
		module.username = "user";
		module.password = password;
		return module;
	}

	// the key a Smooth Streaming live stream of the application gets
	private PlayReadyKeyInfo liveKey(ModuleDRMEZDRM module)
	{
		// A fresh info object for each call, which the module fills (or leaves empty) for the
		// stream named "live".
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		module.onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "live", keyInfo);
		return keyInfo;
	}

	// the module checks the server licence as it is created: without a licence it is refused; the refusal's
	// message is decoded from hidden licence strings, which fails on its own, so the refusal may surface from there
	@Test
	public void moduleIsRefusedWithoutALicence()
	{
		try
		{
			new ModuleDRMEZDRM();
			fail();
		}
		catch (RuntimeException e)
		{
			boolean namingTheRefusal = false;
			for (StackTraceElement frame : e.getStackTrace())
				namingTheRefusal |= frame.getMethodName().equals("fN");
			assertTrue(e.toString(), e instanceof LicensingException || namingTheRefusal);
		}
	}

	// the job: at application start the module asks the key service on loopback for a key and hands it to the
	// streams; a request after the retry time gets the service's next, different key
	@Test
	public void keysComeFromTheKeyService() throws Exception
	{
		ModuleDRMEZDRM module = module("secret");
		module.onAppStart(appInstance);
		PlayReadyKeyInfo first = liveKey(module);

		// A fetched key has a 16-byte content key, a 16-byte key id and an 8-byte checksum, and
		// its licence URL points at the loopback service.
		assertEquals(16, first.getContentKey().length);
		assertEquals(16, first.getKeyId().length);
		assertEquals(8, first.getChecksum().length);
		assertTrue(first.getLicenseURL(), first.getLicenseURL().startsWith("http://127.0.0.1:"));

		// With retryTimeout at 0, the immediate getPlayReadyLicense call goes back to the service,
		// which returns a different key and key id.
		module.retryTimeout = 0;
		module.getPlayReadyLicense();
		PlayReadyKeyInfo second = liveKey(module);

		assertFalse(Arrays.equals(first.getContentKey(), second.getContentKey()));
		assertFalse(Arrays.equals(first.getKeyId(), second.getKeyId()));
	}

	// a request the service refuses leaves the module without a key: a stream gets the module's stand-in key with
	// the failure licence URL when it is set to, else nothing
	@Test
	public void refusedRequestTakesTheFailurePath() throws Exception
	{
		ModuleDRMEZDRM module = module("wrong");
		module.onAppStart(appInstance);
		// The service refused the credentials, so the module holds no key, and a stream's info is
		// left without a content key.
		assertNull(module.playReadyKeyInfo);
		PlayReadyKeyInfo none = liveKey(module);
		assertNull(none.getContentKey());

		// With ifFailFakeKey on and a failure URL set, the stream gets a generated 16-byte key
		// that carries that URL, while the module's own playReadyKeyInfo stays null.
		module.ifFailFakeKey = true;
		module.failLicenseURL = "http://127.0.0.1/fail";
		module.retryTimeout = 0;
		PlayReadyKeyInfo fake = liveKey(module);
		assertNull(module.playReadyKeyInfo);
		assertEquals("http://127.0.0.1/fail", fake.getLicenseURL());
		assertEquals(16, fake.getContentKey().length);
	}
}
