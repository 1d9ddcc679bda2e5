/*
 * Runs a periodic remote license check over HTTP and sends usage reports. cs first checks a
 * payload against a key derived from the shared server info, then gathers host details and calls
 * performCheck, which tries each configured host through checkHost. checkHost runs four steps in
 * order: handshake, key exchange, license validation, then reports. Reports that cannot be sent
 * are stored encrypted in a state file and resent after a later successful validation. pg starts
 * an MR background thread once the interval has passed since the last passing cs call;
 * lastCheckTime, checking and checkThread are shared with that thread under this object's lock.
 * Several failure paths log an error and call System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL {
	/**
	 * Connect timeout in milliseconds applied to every request in sendHttpRequest; read through
	 * gct and changed through sct.
	 */
	private int connectTimeout = 8000;

	/**
	 * Background thread started by pg; MR sets this back to null under the object lock when its
	 * check ends.
	 */
	private SubCL.MR checkThread = null;
	/**
	 * This field and the next two are copied into each new SubSes and into every report.
	 * collectSystemInfo fills them, so they stay null until cs has run.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	/**
	 * Server and session GUIDs written into each report; both are set at the end of
	 * collectSystemInfo.
	 */
	private String serverGuid = null;
	private String sessionGuid = null;
	/**
	 * Stays -1 until cs finishes with a passing result, and pg starts nothing while it is -1. pg
	 * also sets it when a background check begins.
	 */
	private long lastCheckTime = -1L;
	/**
	 * True while an MR thread is running, so pg never starts a second check at the same time.
	 */
	private boolean checking = false;
	/**
	 * Number of completed reports. buildReport writes the current value before it increments, so
	 * the first report carries 0.
	 */
	private int reportCount = 0;
	/**
	 * Milliseconds between checks, one hour by default (3,600,000). cs may replace it with an hour
	 * count read from the server info, for example 12 gives 12 * 60 * 60 * 1000 = 43,200,000.
	 */
	private int checkInterval = 3600000;
	/**
	 * HTTP proxy used for every request when the proxy host property is set; null means a direct
	 * connection.
	 */
	private Proxy proxy = null;
	/**
	 * Proxy credentials. sendHttpRequest adds the authorization header only when both this field
	 * and the password are non-null.
	 */
	private String proxyUser = null;
	private String proxyPassword = null;

	/**
	 * Reads proxy settings from the server properties. The port defaults to 8080 when its property
	 * is absent. Any exception, including a missing property object, is swallowed and requests
	 * then go direct.
	 */
	public SubCL() {

		try {
			IServer server = Server.getInstance();
			if (server != null) {
				String proxyHost = server.getProperties().getPropertyStr(FileChunk.getChars(1325, ""), (String) null);
				if (proxyHost != null) {
					int proxyPort = server.getProperties().getPropertyInt(FileChunk.getChars(3, ""), 8080);
					this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}

				// The current null value is passed as the default, so an unset property leaves the
				// credential null.
				this.proxyUser = server.getProperties().getPropertyStr(Base64.copyValueOf("", 44), this.proxyUser);
				this.proxyPassword = server.getProperties().getPropertyStr(Base64.copyValueOf("", 63), this.proxyPassword);
			}
		} catch (Exception ex) { ; }

	}

	public int gct() {
		return this.connectTimeout;
	}

	/**
	 * Applies from the next request. HttpURLConnection treats 0 as no connect timeout.
	 */
	public void sct(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins the map entries as key, separator, value, with a second separator between pairs. Pair
	 * order follows the map's iteration order, which the HashMaps built in this class leave
	 * unspecified. An empty map gives an empty string.
	 */
	private final String encodeParams(Map<String, String> params) {
		Set set = params.keySet();
		Iterator it = set.iterator();
		StringBuffer buffer = new StringBuffer();

		while (it.hasNext()) {
			String key = (String) it.next();
			String val = (String) params.get(key);
			// A separator goes only between pairs, never before the first one.
			if (buffer.length() > 0) {
				buffer.append(FileChunk.getChars(-34, ""));
			}

			buffer.append(key + FileChunk.getChars(212, "") + val + "");
		}

		return buffer.toString();
	}

	/**
	 * Opens a connection through the proxy when one is set, writes the optional body, reads the
	 * whole response into memory and returns it. An error status makes getInputStream throw, and
	 * the exception reaches the caller. Each step method turns that into result 4. A null method
	 * keeps the connection's default method.
	 */
	private final byte[] sendHttpRequest(String requestUrl, String method, byte[] body, Map<String, String> headers, Map<String, List<String>> headerFields) throws Exception {
		Object connection = null;
		Object os = null;
		Object is = null;
		URL url = new URL(requestUrl);
		HttpURLConnection httpConnection;
		if (this.proxy != null) {
			httpConnection = (HttpURLConnection) url.openConnection(this.proxy);
			// Both operands are evaluated because the operator is the non-short-circuit &. The
			// header value is a fixed prefix plus Base64 of the user and password joined together.
			if (this.proxyUser != null & this.proxyPassword != null) {
				httpConnection.setRequestProperty(Base64.copyValueOf("", 12), FileChunk.getChars(1643, "") + Base64.encodeBytes(new String(this.proxyUser + "" + this.proxyPassword).getBytes()));
			}
		} else {
			httpConnection = (HttpURLConnection) url.openConnection();
		}

		// Only the connect phase is bounded by a timeout; the read loop below has none.
		httpConnection.setConnectTimeout(this.gct());
		if (method != null) {
			httpConnection.setRequestMethod(method);
		}

		httpConnection.setDoInput(true);
		httpConnection.setDoOutput(true);
		httpConnection.setUseCaches(false);
		httpConnection.setRequestProperty(Base64.copyValueOf("", 16), "");
		// The length header is set only when a body exists, and it uses the byte count of the
		// body.
		if (body != null) {
			httpConnection.setRequestProperty(Base64.copyValueOf("", 87), body.length + "");
		}

		// Caller headers are applied after the fixed ones, so a caller key that matches a fixed
		// header replaces its value.
		if (headers != null) {
			Iterator keys = headers.keySet().iterator();

			while (keys.hasNext()) {
				String key = (String) keys.next();
				httpConnection.setRequestProperty(key, (String) headers.get(key));
			}
		}

		// The body must be written before getInputStream, because that call sends the request and
		// waits for the response.
		if (body != null) {
			OutputStream output = httpConnection.getOutputStream();
			output.write(body);
			output.flush();
		}

		DataInputStream input = new DataInputStream(httpConnection.getInputStream());
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		DataOutputStream receivedData = new DataOutputStream(received);
		int bufSz = 65536;
		byte[] buf = new byte[bufSz];

		// Reads 64 KiB chunks until read returns -1, pausing 1 ms after each chunk. A 200,000-byte
		// response takes four reads: 65,536 three times, then 3,392.
		while (true) {
			int n = input.read(buf, 0, bufSz);
			if (n == -1) {
				// Response headers are copied only after the body is fully read. If an exception
				// occurs earlier, the caller's map stays empty.
				if (headerFields != null) {
					headerFields.putAll(httpConnection.getHeaderFields());
				}

				input.close();
				input = null;
				return received.toByteArray();
			}

			receivedData.write(buf, 0, n);
			Thread.sleep(1L);
		}
	}

	/**
	 * First step of a session. It sends a fresh client nonce and fixed parameters in a single
	 * request header together with the session cookies. It then checks the response status and
	 * authorization and stores the server nonce and realm in subSes for exchangeKey. Returns 0 on
	 * success, 4 when the request fails, 5 for an unexpected status, and 2 when authorization,
	 * nonce or realm is missing or rejected. Any other exception returns 1, for example a missing
	 * status entry that fails in the equals call.
	 */
	private final int performHandshake(String checkUrl, SubSes subSes) {
		int rc = 1;

		try {
			HashMap responseHeaders = new HashMap();
			HashMap headers = new HashMap();
			HashMap params = new HashMap();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			// A new nonce is generated for every handshake, so no two sessions send the same
			// value.
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subSes.generateNonce());
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			// Parameters travel in one request header rather than in the URL or a body; this
			// request has no body.
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), this.encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());

			try {
				this.sendHttpRequest(checkUrl, (String) null, (byte[]) null, headers, responseHeaders);
			} catch (Exception ex) {
				return 4;
			}

			// A missing status entry makes the cast value null, so equals throws and the method
			// returns 1 instead of 5.
			Map rHeaders = subSes.processHeaders(responseHeaders);
			if (!((String) rHeaders.get(Base64.copyValueOf("", 5))).equals(Base64.copyValueOf("", 171))) {
				return 5;
			}

			String authHdr = (String) rHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (authHdr == null) {
				return 2;
			}

			if (!subSes.authorize(authHdr, RTMPRequestAdapter.fN(ModuleConnect.getNS(26)))) {
				return 2;
			}

			String nonce = (String) rHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
			// The nonce is stored before the null check, so a failed handshake still overwrites
			// any earlier value in this session.
			subSes.setServerNonce(nonce);
			if (nonce == null) {
				return 2;
			}

			String realm = (String) rHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
			subSes.setServerRealm(realm);
			if (realm == null) {
				return 2;
			}

			rc = 0;
		} catch (Exception ex) {
			;
		}

		return rc;
	}

	/**
	 * Second step. It sends the authorization response, but only when the handshake stored both
	 * nonce and realm, together with the client key from subSes. From the server's public value it
	 * derives the session encryption key. Returns 0, 4 when the request fails, 5 for an unexpected
	 * status, 6 when the public value or the derived key is missing, and 1 for any other
	 * exception.
	 */
	private final int exchangeKey(String checkUrl, SubSes subSes) {
		int rc = 1;

		try {
			HashMap responseHeaders = new HashMap();
			HashMap headers = new HashMap();
			HashMap params = new HashMap();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			String nonce = subSes.getServerNonce();
			if (nonce != null) {
				String realm = subSes.getServerRealm();
				if (realm != null) {
					// Skipped silently when the nonce or realm is null. The request is still sent
					// and the server decides the outcome.
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), subSes.getAuhtorizeResponse(nonce, realm));
				}
			}

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), subSes.getDHKey());
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), this.encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());

			try {
				this.sendHttpRequest(checkUrl, (String) null, (byte[]) null, headers, responseHeaders);
			} catch (Exception ex) {
				return 4;
			}

			Map rHeaders = subSes.processHeaders(responseHeaders);
			if (!((String) rHeaders.get(Base64.copyValueOf("", -48))).equals(FileChunk.getChars(195, ""))) {
				return 5;
			}

			String dhPub = (String) rHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			if (dhPub == null) {
				return 6;
			}

			// The derived key is checked for null because the later steps of this session use the
			// same SubSes.
			subSes.calculateEncryptionKey(dhPub);
			if (subSes.getEncKey() == null) {
				return 6;
			}

			rc = 0;
		} catch (Exception ex) {
			;
		}

		return rc;
	}

	/**
	 * Third step. It sends the serial number encoded by subSes and a flag parameter. The flag has
	 * a default value, which is replaced when the decoded server info contains a marker. Returns 0
	 * when the first response digest equals subSes.getValidateResponse for the serial and any
	 * second digest is absent or equal, 7 when a second digest is present and differs, and 3 when
	 * the first is missing or differs. Request and status failures give 4 and 5; other exceptions
	 * give 1.
	 */
	private final int validateLicense(String checkUrl, SubSes subSes) {
		int rc = 1;

		try {
			HashMap responseHeaders = new HashMap();
			HashMap headers = new HashMap();
			HashMap params = new HashMap();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			byte[] serialBytes = subSes.getSerialNumber().getBytes();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), subSes.encodeToStr(serialBytes, 0, serialBytes.length));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));

			try {
				// A failure while decoding the server info is swallowed and the default flag is
				// kept.
				String sinfoKey = (String) MediaStreamBase.sinfo.get("");
				String stuff = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
				if (stuff.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0) {
					params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
			} catch (Exception ex) {
				;
			}

			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), this.encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());

			try {
				this.sendHttpRequest(checkUrl, (String) null, (byte[]) null, headers, responseHeaders);
			} catch (Exception ex) {
				return 4;
			}

			Map rHeaders = subSes.processHeaders(responseHeaders);
			if (!((String) rHeaders.get(Base64.copyValueOf("", 5))).equals(Base64.copyValueOf("", -11))) {
				return 5;
			}

			String licDigest = (String) rHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			// The same expected digest is computed for both response values, so the second one
			// passes only if it matches the first expected value too.
			if (licDigest != null && licDigest.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36))))) {
				String licDigest2 = (String) rHeaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
				if (licDigest2 != null && !licDigest2.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36))))) {
					return 7;
				} else {
					rc = 0;
					return rc;
				}
			} else {
				return 3;
			}
		} catch (Exception ex) {
			return rc;
		}
	}

	/**
	 * Builds the report as newline-ended label and value lines. It covers the version text, the
	 * hardware address list, serial number, report count, GUIDs, several system properties,
	 * processor count, IDs from the server info session list, and license info when that is
	 * non-empty. If an exception occurs, appending stops and a partial buffer is returned without
	 * incrementing reportCount.
	 */
	private final StringBuffer buildReport(SubSes subSes) {
		StringBuffer report = new StringBuffer();

		try {
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + subSes.getWowzaProVersion() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + subSes.getMacAddress() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + subSes.getSerialNumber() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + this.reportCount + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + this.serverGuid + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + this.sessionGuid + "\n");
			Object cleared = null;

			// Each fallback replaces the value only when getProperty throws, for example a
			// SecurityException. An absent property returns null, which is appended as the text
			// null.
			String majorVer = FileChunk.getChars(87, "");
			try {
				majorVer = System.getProperty(FileChunk.getChars(3, ""));
			} catch (Exception ex) {
				majorVer = FileChunk.getChars(2915, "");
			}

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + majorVer + "\n");
			String systemProperty = Base64.copyValueOf("", 70);

			try {
				systemProperty = System.getProperty(FileChunk.getChars(-24, ""));
			} catch (Exception ex) {
				systemProperty = FileChunk.getChars(17 * 55, "");
			}

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + systemProperty + "\n");
			String minorVer = FileChunk.getChars(91, "");

			try {
				minorVer = System.getProperty(FileChunk.getChars(649, ""));
			} catch (Exception ex) {
				minorVer = FileChunk.getChars(-1, "");
			}

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + minorVer + "\n");
			String cpus = FileChunk.getChars(91, "");

			// availableProcessors is always at least 1, so the fallback applies only if the call
			// throws.
			try {
				cpus = Runtime.getRuntime().availableProcessors() + "";
			} catch (Exception ex) {
				cpus = Base64.copyValueOf("", 159);
			}

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + cpus + "\n");
			String envCom = Base64.copyValueOf("", 8);

			try {
				envCom = System.getProperty(FileChunk.getChars(-48, ""));
			} catch (Exception ex) {
				envCom = FileChunk.getChars(176 / 51, "");
			}

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + envCom + "\n");
			String userDir = FileChunk.getChars(55, "");

			try {
				userDir = System.getProperty(Base64.copyValueOf("", 85));
			} catch (Exception ex) {
				userDir = FileChunk.getChars(6, "");
			}

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + userDir + "\n");
			String userHome = FileChunk.getChars(1479, "");

			try {
				userHome = System.getProperty(FileChunk.getChars(207, ""));
			} catch (Exception ex) {
				userHome = FileChunk.getChars(153, "");
			}

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + userHome + "\n");
			String userName = FileChunk.getChars(-75, "");

			try {
				userName = System.getProperty(FileChunk.getChars(2183, ""));
			} catch (Exception ex) {
				userName = FileChunk.getChars(253 / 52, "");
			}

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + userName + "\n");
			// A missing list makes the for loop throw, so the report ends here without license
			// info and without the count increment.
			List sessions = (List) MediaStreamBase.sinfo.get(Base64.copyValueOf("", -48));
			Object clearedSession = null;
			String ids = "";

			for (String info : (List<String>) sessions) {
				// Only the first field of each split entry is kept, in list order.
				String[] fields = info.split(Base64.copyValueOf("", 3));
				if (fields.length >= 1) {
					if (ids.length() > 0) {
						ids = ids + "";
					}

					ids = ids + fields[0];
				}
			}

			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + ids + "\n");
			// Skipped when buildLicenseInfo returns an empty string, which it also does after any
			// internal failure.
			String result = this.buildLicenseInfo();
			if (result.length() > 0) {
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + result + "\n");
			}

			// Reached only when every line above was appended, so partial reports do not advance
			// the count.
			++this.reportCount;
		} catch (Exception ex) {
			;
		}

		return report;
	}

	/**
	 * Returns an empty string unless the decoded server info contains a marker. It counts further
	 * markers into lcnt, rcnt, ccnt and fosscnt and reads a debug number from a key and value
	 * field. It then takes counters from the protocol usage tracker and from license trackers 1 to
	 * 19, except 8, and formats four sections. Any exception returns an empty string, because
	 * licInfo is assigned only at the end.
	 */
	private final String buildLicenseInfo() {
		String licInfo = "";

		try {
			String sinfoKey = (String) MediaStreamBase.sinfo.get("");
			String info = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
			if (info.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) < 0) {
				return licInfo;
			}

			int lcnt = 0;
			int rcnt = 0;
			int ccnt = 0;
			int fosscnt = 0;
			int debug = 0;
			// Uses > 0 rather than >= 0, so a marker at position 0 of the text is not counted.
			// Each of the two markers per group adds one, so a count ranges from 0 to 2.
			if (info.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0) {
				++lcnt;
			}

			if (info.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0) {
				++lcnt;
			}

			if (info.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0) {
				++rcnt;
			}

			if (info.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0) {
				++rcnt;
			}

			if (info.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0) {
				++ccnt;
			}

			if (info.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0) {
				++ccnt;
			}

			if (info.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0) {
				++fosscnt;
			}

			String[] parts = info.split(Base64.copyValueOf("", 6));

			// Every matching pair overwrites debug, so the last one wins. A value that is not a
			// number throws and the whole result becomes empty.
			for (int i = 0; i < parts.length; ++i) {
				String[] data = parts[i].split(FileChunk.getChars(3025, ""));
				if (data.length == 2 && data[0].equals("")) {
					debug = Integer.parseInt(data[1]);
				}
			}

			Server server = Server.getInstance();
			byte[] primaryKey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 1155))).toByteArray();
			byte[] secondaryKey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 12))).toByteArray();
			// The expected token: a copy of ModuleConnect.lc XORed with the primary key at offset
			// i + 11 and with the secondary key at offset i + 6, both taken modulo the key length.
			// For a 20-byte primary key, byte 10 uses primary index 21 % 20 = 1.
			byte[] lc = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				lc[i] ^= primaryKey[(i + 11) % primaryKey.length];
				lc[i] ^= secondaryKey[(i + 6) % secondaryKey.length];
			}

			// Each tracker receives a keyed token; a token that no longer matches the expected key stops the server.
			boolean[][] usage = (boolean[][]) null;
			Server.ProtocolUsageSessionTracker usageTracker = server.getProtocolUsageTracker();
			// The token handed to getAndClear is lc XORed with the primary key only, without the
			// secondary mix that the expected token has. After the call, every byte is compared
			// with the expected token.
			byte[] usageToken = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, usageToken, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				usageToken[i] = (byte) (usageToken[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			usage = usageTracker.getAndClear(usageToken);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (usageToken[i] != lc[i]) {
					// A differing byte logs both values and ends the process with status 1, before
					// any later tracker is read.
					WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", -74) + usageToken[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			long[] stats11 = (long[]) null;
			// The license trackers follow the same pattern as the usage tracker: a fresh token, a
			// getAndClear call that returns three counters, then the byte comparison against the
			// expected token.
			Server.LicenseSessionTracker tracker = server.getLicenseTracker(11);
			byte[] token11 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token11, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token11[i] = (byte) (token11[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats11 = tracker.getAndClear(token11);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token11[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", 35) + token11[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			// Tracker 12 feeds the counts section right after tracker 11; its counters are used
			// only when the call returns non-null.
			long[] stats12 = (long[]) null;
			tracker = server.getLicenseTracker(12);
			byte[] token12 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token12, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token12[i] = (byte) (token12[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats12 = tracker.getAndClear(token12);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token12[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", 218) + token12[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			// Trackers 14 to 19 are read in ascending order here and appear in the same order in
			// the counts section.
			long[] stats14 = (long[]) null;
			tracker = server.getLicenseTracker(14);
			byte[] token14 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token14, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token14[i] = (byte) (token14[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats14 = tracker.getAndClear(token14);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token14[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", 139) + token14[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			long[] stats15 = (long[]) null;
			tracker = server.getLicenseTracker(15);
			byte[] token15 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token15, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token15[i] = (byte) (token15[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats15 = tracker.getAndClear(token15);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token15[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", -112) + token15[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			long[] stats16 = (long[]) null;
			tracker = server.getLicenseTracker(16);
			byte[] token16 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token16, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token16[i] = (byte) (token16[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats16 = tracker.getAndClear(token16);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token16[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(FileChunk.getChars(54, "") + token16[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			long[] stats17 = (long[]) null;
			tracker = server.getLicenseTracker(17);
			byte[] token17 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token17, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token17[i] = (byte) (token17[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats17 = tracker.getAndClear(token17);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token17[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(FileChunk.getChars(6, "") + token17[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			long[] stats18 = (long[]) null;
			tracker = server.getLicenseTracker(18);
			byte[] token18 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token18, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token18[i] = (byte) (token18[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats18 = tracker.getAndClear(token18);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token18[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(FileChunk.getChars(-57, "") + token18[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			long[] stats19 = (long[]) null;
			tracker = server.getLicenseTracker(19);
			byte[] token19 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token19, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token19[i] = (byte) (token19[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats19 = tracker.getAndClear(token19);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token19[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(FileChunk.getChars(4, "") + token19[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			// Tracker 13 is read after 19, but its counters are placed between those of 12 and 14
			// in the counts section.
			long[] stats13 = (long[]) null;
			tracker = server.getLicenseTracker(13);
			byte[] token13 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token13, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token13[i] = (byte) (token13[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats13 = tracker.getAndClear(token13);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token13[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", 6) + token13[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			// Trackers 1 and 2 are read last for the counts section but written first.
			long[] stats1 = (long[]) null;
			tracker = server.getLicenseTracker(1);
			byte[] token1 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token1, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token1[i] = (byte) (token1[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats1 = tracker.getAndClear(token1);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token1[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(FileChunk.getChars(4, "") + token1[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			long[] stats2 = (long[]) null;
			tracker = server.getLicenseTracker(2);
			byte[] token2 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token2, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token2[i] = (byte) (token2[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats2 = tracker.getAndClear(token2);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token2[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", 1271) + token2[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			// Counts section: a fixed header, one flag chosen by ccnt >= 2, the debug value, a
			// flag for fosscnt > 0, then counters 0 to 2 for each tracker that returned stats, in
			// the order 1, 2, 11, 12, 13, 14 to 19.
			StringBuffer countsSection = new StringBuffer();
			countsSection.append("");
			countsSection.append(Base64.copyValueOf("", 5));
			countsSection.append(FileChunk.getChars(851, "") + (ccnt >= 2 ? Base64.copyValueOf("", 6) : Base64.copyValueOf("", 95)) + "");
			countsSection.append(FileChunk.getChars(6, "") + debug + "");
			countsSection.append(FileChunk.getChars(6, "") + (fosscnt > 0 ? FileChunk.getChars(157, "") : Base64.copyValueOf("", 3)) + "");
			if (stats1 != null) {
				countsSection.append(FileChunk.getChars(369, "") + stats1[0] + "");
				countsSection.append(FileChunk.getChars(123, "") + stats1[1] + "");
				countsSection.append(FileChunk.getChars(15, "") + stats1[2] + "");
			}

			if (stats2 != null) {
				countsSection.append(Base64.copyValueOf("", 10) + stats2[0] + "");
				countsSection.append(Base64.copyValueOf("", 165) + stats2[1] + "");
				countsSection.append(Base64.copyValueOf("", 17) + stats2[2] + "");
			}

			if (stats11 != null) {
				countsSection.append(FileChunk.getChars(160, "") + stats11[0] + "");
				countsSection.append(FileChunk.getChars(88, "") + stats11[1] + "");
				countsSection.append(Base64.copyValueOf("", 24) + stats11[2] + "");
			}

			if (stats12 != null) {
				countsSection.append(FileChunk.getChars(2805, "") + stats12[0] + "");
				countsSection.append(FileChunk.getChars(35, "") + stats12[1] + "");
				countsSection.append(Base64.copyValueOf("", 805) + stats12[2] + "");
			}

			if (stats13 != null) {
				countsSection.append(Base64.copyValueOf("", 777) + stats13[0] + "");
				countsSection.append(Base64.copyValueOf("", -7) + stats13[1] + "");
				countsSection.append(Base64.copyValueOf("", 171) + stats13[2] + "");
			}

			if (stats14 != null) {
				countsSection.append(Base64.copyValueOf("", 116) + stats14[0] + "");
				countsSection.append(FileChunk.getChars(-33, "") + stats14[1] + "");
				countsSection.append(Base64.copyValueOf("", -66) + stats14[2] + "");
			}

			if (stats15 != null) {
				countsSection.append(FileChunk.getChars(3111, "") + stats15[0] + "");
				countsSection.append(Base64.copyValueOf("", 83) + stats15[1] + "");
				countsSection.append(Base64.copyValueOf("", 3) + stats15[2] + "");
			}

			if (stats16 != null) {
				countsSection.append(FileChunk.getChars(-40, "") + stats16[0] + "");
				countsSection.append(Base64.copyValueOf("", 605) + stats16[1] + "");
				countsSection.append(FileChunk.getChars(231, "") + stats16[2] + "");
			}

			if (stats17 != null) {
				countsSection.append(Base64.copyValueOf("", 70) + stats17[0] + "");
				countsSection.append(FileChunk.getChars(6, "") + stats17[1] + "");
				countsSection.append(Base64.copyValueOf("", 104) + stats17[2] + "");
			}

			if (stats18 != null) {
				countsSection.append(Base64.copyValueOf("", 85) + stats18[0] + "");
				countsSection.append(FileChunk.getChars(2583, "") + stats18[1] + "");
				countsSection.append(FileChunk.getChars(-60, "") + stats18[2] + "");
			}

			if (stats19 != null) {
				countsSection.append(FileChunk.getChars(20, "") + stats19[0] + "");
				countsSection.append(Base64.copyValueOf("", 51) + stats19[1] + "");
				countsSection.append(Base64.copyValueOf("", 141) + stats19[2] + "");
			}

			countsSection.setLength(countsSection.length() - 1);
			countsSection.append("");
			// Tracker 3 is the only one used by the r flags section.
			long[] stats3 = (long[]) null;
			tracker = server.getLicenseTracker(3);
			byte[] token3 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token3, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token3[i] = (byte) (token3[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats3 = tracker.getAndClear(token3);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token3[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", 46) + token3[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			// Two flags: rcnt >= 2, and whether counter 1 of tracker 3 is positive. For example,
			// stats3[1] = 0 picks the second text.
			StringBuffer rFlagsSection = new StringBuffer();
			rFlagsSection.append("");
			rFlagsSection.append(FileChunk.getChars(5, ""));
			rFlagsSection.append(Base64.copyValueOf("", 47) + (rcnt >= 2 ? FileChunk.getChars(135, "") : FileChunk.getChars(6, "")) + "");
			if (stats3 != null) {
				rFlagsSection.append(Base64.copyValueOf("", 2295) + (stats3[1] > 0L ? Base64.copyValueOf("", 144) : FileChunk.getChars(88, "")) + "");
			}

			rFlagsSection.setLength(rFlagsSection.length() - 1);
			rFlagsSection.append("");
			// Trackers 4, 9, 5, 10, 6 and 7 are read for the l flags section; their token checks
			// are identical to the others.
			long[] stats4 = (long[]) null;
			tracker = server.getLicenseTracker(4);
			byte[] token4 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token4, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token4[i] = (byte) (token4[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats4 = tracker.getAndClear(token4);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token4[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(FileChunk.getChars(31, "") + token4[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			long[] stats9 = (long[]) null;
			tracker = server.getLicenseTracker(9);
			byte[] token9 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token9, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token9[i] = (byte) (token9[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats9 = tracker.getAndClear(token9);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token9[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(FileChunk.getChars(3, "") + token9[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			long[] stats5 = (long[]) null;
			tracker = server.getLicenseTracker(5);
			byte[] token5 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token5, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token5[i] = (byte) (token5[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats5 = tracker.getAndClear(token5);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token5[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", 26) + token5[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			long[] stats10 = (long[]) null;
			tracker = server.getLicenseTracker(10);
			byte[] token10 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token10, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token10[i] = (byte) (token10[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats10 = tracker.getAndClear(token10);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token10[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", 1591) + token10[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			long[] stats6 = (long[]) null;
			tracker = server.getLicenseTracker(6);
			byte[] token6 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token6, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token6[i] = (byte) (token6[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats6 = tracker.getAndClear(token6);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token6[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", 6) + token6[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			long[] stats7 = (long[]) null;
			tracker = server.getLicenseTracker(7);
			byte[] token7 = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, token7, 0, ModuleConnect.lc.length);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				token7[i] = (byte) (token7[i] ^ primaryKey[(i + 11) % primaryKey.length]);
			}

			stats7 = tracker.getAndClear(token7);

			for (int i = 0; i < ModuleConnect.lc.length; ++i) {
				if (token7[i] != lc[i]) {
					WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", 78) + token7[i] + "" + lc[i]);
					System.exit(1);
				}
			}

			// One flag for lcnt >= 2, then one flag per tracker in the order 4, 5, 6, 7, 9, 10,
			// each chosen by whether its counter 1 is positive.
			StringBuffer lFlagsSection = new StringBuffer();
			lFlagsSection.append("");
			lFlagsSection.append(Base64.copyValueOf("", 4));
			lFlagsSection.append(FileChunk.getChars(4, "") + (lcnt >= 2 ? FileChunk.getChars(1155, "") : Base64.copyValueOf("", 405)) + "");
			if (stats4 != null) {
				lFlagsSection.append(FileChunk.getChars(-18, "") + (stats4[1] > 0L ? FileChunk.getChars(3, "") : FileChunk.getChars(189, "")) + "");
			}

			if (stats5 != null) {
				lFlagsSection.append(Base64.copyValueOf("", 549) + (stats5[1] > 0L ? Base64.copyValueOf("", 5) : FileChunk.getChars(4, "")) + "");
			}

			if (stats6 != null) {
				lFlagsSection.append(FileChunk.getChars(957, "") + (stats6[1] > 0L ? FileChunk.getChars(3, "") : FileChunk.getChars(115, "")) + "");
			}

			if (stats7 != null) {
				lFlagsSection.append(FileChunk.getChars(1323, "") + (stats7[1] > 0L ? FileChunk.getChars(675, "") : FileChunk.getChars(105, "")) + "");
			}

			if (stats9 != null) {
				lFlagsSection.append(Base64.copyValueOf("", 5) + (stats9[1] > 0L ? Base64.copyValueOf("", 25) : FileChunk.getChars(6, "")) + "");
			}

			if (stats10 != null) {
				lFlagsSection.append(FileChunk.getChars(299, "") + (stats10[1] > 0L ? Base64.copyValueOf("", 34) : FileChunk.getChars(78, "")) + "");
			}

			lFlagsSection.setLength(lFlagsSection.length() - 1);
			lFlagsSection.append("");
			// Reports entries 0 to 10 of usage row 1; row 0 is never written. A row with fewer
			// than 11 entries throws and empties the whole result.
			StringBuffer usageSection = new StringBuffer();
			usageSection.append("");
			usageSection.append(Base64.copyValueOf("", 24));
			if (usage != null) {
				usageSection.append(Base64.copyValueOf("", 279) + usage[1][0] + "");
				usageSection.append(Base64.copyValueOf("", 1323) + usage[1][1] + "");
				usageSection.append(Base64.copyValueOf("", 5) + usage[1][2] + "");
				usageSection.append(Base64.copyValueOf("", 3) + usage[1][3] + "");
				usageSection.append(FileChunk.getChars(185, "") + usage[1][4] + "");
				usageSection.append(FileChunk.getChars(4, "") + usage[1][5] + "");
				usageSection.append(Base64.copyValueOf("", 2565) + usage[1][6] + "");
				usageSection.append(FileChunk.getChars(86, "") + usage[1][7] + "");
				usageSection.append(Base64.copyValueOf("", 79) + usage[1][8] + "");
				usageSection.append(FileChunk.getChars(529, "") + usage[1][9] + "");
				usageSection.append(FileChunk.getChars(-21, "") + usage[1][10] + "");
				usageSection.setLength(usageSection.length() - 1);
			}

			usageSection.append("");
			// Sections are joined in the fixed order counts, r flags, l flags, usage.
			licInfo = "" + countsSection.toString() + "" + rFlagsSection.toString() + "" + lFlagsSection.toString() + "" + usageSection.toString() + "";
		} catch (Exception ex) {
			;
		}

		return licInfo;
	}

	/**
	 * Places the state file under Bootstrap.getServerHome(2) with a fixed name. Returns null when
	 * that home is unknown, and then the pending report store and verifyStateFile do nothing.
	 */
	private final File getStateFile() {
		File file = null;
		String stateDir = Bootstrap.getServerHome(2);
		if (stateDir != null) {
			String stateFile = stateDir + FileChunk.getChars(3, "");
			file = new File(stateFile);
		}

		return file;
	}

	/**
	 * Tests whether the state file can be both written and read. It appends a line holding a
	 * random number, reads the file back, and returns true only if that exact trimmed line is
	 * found. Any I/O failure leaves the result false. The test line stays in the file.
	 */
	private final boolean verifyStateFile() {
		boolean verified = false;

		try {
			File file = this.getStateFile();
			if (file != null) {
				// Seeded from the clock, so two calls within the same millisecond produce the same
				// number.
				Random nums = new Random(System.currentTimeMillis());
				long num = nums.nextLong();
				String numStr = Base64.copyValueOf("", 729) + num;
				Object s = null;
				BufferedWriter writer = null;

				try {
					boolean append = true;
					FileWriter fwriter = new FileWriter(file, append);
					writer = new BufferedWriter(fwriter);
					writer.write(numStr + "\n");
				} catch (Exception ex) {
					;
				}

				// Closing is separate from writing, so a failed write still closes the writer when
				// it was opened.
				try {
					if (writer != null) {
						writer.close();
					}

					s = null;
					writer = null;
				} catch (Exception ex) {
					;
				}

				ArrayList markers = new ArrayList();
				BufferedReader reader = null;

				try {
					reader = new BufferedReader(new FileReader(file));

					String line;
					while ((line = reader.readLine()) != null) {
						String trimmed = line.trim();
						if (trimmed.length() > 0 && trimmed.startsWith("")) {
							markers.add(trimmed);
						}
					}
				} catch (Exception ex) {
					;
				}

				try {
					if (reader != null) {
						reader.close();
					}

					reader = null;
				} catch (Exception ex) {
					;
				}

				// performCheck stores the offline report only when this returns true.
				if (markers.contains(numStr)) {
					verified = true;
				}
			}
		} catch (Exception ex) {
			;
		}

		return verified;
	}

	/**
	 * Reads non-empty lines of the state file, deletes the file, and decodes each line as hex,
	 * then RC4 with a key from the MD5 of the admin GUID and a suffix. Lines that keep the
	 * expected start and end and have at least four fields become entries: field 2 holds epoch
	 * milliseconds and field 3 a Base64 message. Returns a list that is never null and may be
	 * empty.
	 */
	private final List<SubCL.DelayedLogLine> readPendingLogLines() {
		ArrayList list = new ArrayList();

		try {
			File file = this.getStateFile();
			if (file != null && file.exists()) {
				ArrayList lines = new ArrayList();
				BufferedReader reader = null;

				try {
					reader = new BufferedReader(new FileReader(file));

					String line;
					while ((line = reader.readLine()) != null) {
						line = line.trim();
						if (line.length() > 0 && !line.startsWith("")) {
							lines.add(line);
						}
					}
				} catch (Exception ex) {
					;
				}

				try {
					if (reader != null) {
						reader.close();
					}

					reader = null;
				} catch (Exception ex) {
					;
				}

				// Deleting happens before decoding, so the file is emptied even when lines fail to
				// decode or no admin GUID exists. Callers must write back any entries they want to
				// keep.
				try {
					file.delete();
				} catch (Exception ex) {
					;
				}

				if (lines.size() > 0) {
					String adminGUID = Server.getInstance().getAdminGUID();
					if (adminGUID != null) {
						byte[] key = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						Iterator it = lines.iterator();

						while (true) {
							while (it.hasNext()) {
								String line = (String) it.next();

								try {
									// A new cipher is made for each line because its state
									// advances while processing. The same encrypt call with the
									// same key reverses what writePendingLogLines stored.
									RC4 rc4 = new RC4();
									rc4.setKey(key, 0, 16);
									byte[] buf = BufferUtils.decodeHexString(line);
									rc4.encrypt(buf, 0, buf.length);
									line = new String(buf);
								} catch (Exception ex) {
									;
								}

								if (line != null && line.startsWith(Base64.copyValueOf("", 91)) && line.endsWith(Base64.copyValueOf("", 52))) {
									String[] fields = line.split(Base64.copyValueOf("", 73));
									if (fields.length >= 4) {
										// An unparsable time stays 0, so the entry is dated at the
										// epoch rather than dropped.
										long time = 0L;

										try {
											time = Long.parseLong(fields[2]);
										} catch (Exception ex) {
											;
										}

										Date lineDate = null;
										String lineText = null;

										try {
											lineDate = new Date(time);
											lineText = new String(Base64.decode(fields[3]));
										} catch (Exception ex) {
											;
										}

										if (lineDate != null && lineText != null) {
											SubCL.DelayedLogLine dll = new SubCL.DelayedLogLine();
											// The date text is formatted in GMT with a fixed
											// suffix and is sent later as the delayed report's
											// original date.
											FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.getChars(4, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
											dll.date = lineDate;
											dll.dateText = sdf.format(lineDate) + Base64.copyValueOf("", 4);
											dll.message = lineText;
											list.add(dll);
										}
									}
								}
							}

							return list;
						}
					}
				}
			}
		} catch (Exception ex) {
			;
		}

		return list;
	}

	/**
	 * Merges the entries already pending with the new ones, keeps the newest 10, and appends each
	 * one encrypted as a hex line. readPendingLogLines has deleted the file, so the append
	 * rebuilds it. Nothing is stored without a state file or an admin GUID.
	 */
	private final void writePendingLogLines(List<SubCL.DelayedLogLine> lines) {
		try {
			File file = this.getStateFile();
			if (file != null) {
				String adminGUID = Server.getInstance().getAdminGUID();
				if (adminGUID != null) {
					List logLines = this.readPendingLogLines();
					if (logLines != null) {
						logLines.addAll(lines);

						// Removes from the front, where the oldest stored entries are. Example: 9
						// stored and 3 new give 12, so the first 2 stored ones are dropped.
						while (logLines.size() > 10) {
							logLines.remove(0);
						}

						byte[] key = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						Object s = null;
						BufferedWriter writer = null;

						try {
							boolean append = true;
							FileWriter fileWriter = new FileWriter(file, append);
							writer = new BufferedWriter(fileWriter);
							Iterator it = logLines.iterator();

							while (true) {
								while (true) {
									if (!it.hasNext()) {
										break;
									}

									SubCL.DelayedLogLine logLine = (SubCL.DelayedLogLine) it.next();
									// Entries without a message or a date are skipped instead of
									// being written incomplete.
									if (logLine.message != null && logLine.date != null) {
										String msgb64 = Base64.encodeBytes(logLine.message.getBytes(), 8);
										// Built with the start marker, timestamp and Base64
										// message that readPendingLogLines checks for when reading
										// back.
										String line = Base64.copyValueOf("", 161) + logLine.date.getTime() + "" + msgb64 + FileChunk.getChars(4, "");
										RC4 rc4 = new RC4();
										rc4.setKey(key, 0, 16);
										byte[] buf = line.getBytes();
										rc4.encrypt(buf, 0, buf.length);
										String hexline = BufferUtils.encodeHexString(buf);
										writer.write(hexline + "\n");
									}
								}

								break;
							}
						} catch (Exception ex) {
							;
						}

						try {
							if (writer != null) {
								writer.close();
							}

							s = null;
							writer = null;
						} catch (Exception ex) {
							;
						}
					}
				}
			}
		} catch (Exception ex) {
			;
		}

	}

	/**
	 * Final step: sends one report as the encoded request body. It appends a line marking the
	 * report as delayed or live, and for delayed reports a line with the original date text. The
	 * caller's buffer is changed by these appends. Returns 0, 4 when the request fails, 5 for an
	 * unexpected status, and 1 for any other exception.
	 */
	private final int sendReport(String checkUrl, SubSes subSes, StringBuffer report, boolean isDelayed, String dateText) {
		int rc = 1;

		try {
			HashMap responseHeaders = new HashMap();
			HashMap headers = new HashMap();
			HashMap params = new HashMap();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), this.encodeParams(params));
			headers.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subSes.getCookieValues());
			String logHeaderLine = RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (isDelayed ? Base64.copyValueOf("", 200) : Base64.copyValueOf("", 2499)) + "\n";
			report.append(logHeaderLine);
			if (isDelayed) {
				logHeaderLine = RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + dateText + "\n";
				report.append(logHeaderLine);
			}

			byte[] reportBytes = report.toString().getBytes();
			// subSes encodes the report with the session set up by the earlier steps, so this step
			// is run only after validateLicense returns 0.
			String encReport = subSes.encodeToStr(reportBytes, 0, reportBytes.length);

			try {
				this.sendHttpRequest(checkUrl, FileChunk.getChars(1617, ""), encReport.getBytes(), headers, responseHeaders);
			} catch (Exception ex) {
				return 4;
			}

			Map rHeaders = subSes.processHeaders(responseHeaders);
			if (!((String) rHeaders.get(FileChunk.getChars(23, ""))).equals(FileChunk.getChars(3, ""))) {
				return 5;
			}

			rc = 0;
		} catch (Exception ex) {
			;
		}

		return rc;
	}

	// The payload must match the shared key derived from the server info.
	private final void verifyIntegrity(byte[] sinfoUpdate) {
		// The reference is lc XORed with the key at offset i + 11. Every byte of sinfoUpdate is
		// compared, so a payload shorter than lc throws ArrayIndexOutOfBoundsException out of cs.
		byte[] reference = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, reference, 0, ModuleConnect.lc.length);
		byte[] key = ((BigInteger) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 66))).toByteArray();

		int i;
		for (i = 0; i < reference.length; ++i) {
			reference[i] ^= key[(i + 11) % key.length];
		}

		// For each differing byte, the failure messages are logged and the process exits with
		// status 1 unless the decoded info contains a marker. With the marker present, the loop
		// continues and logs once per differing byte.
		for (i = 0; i < ModuleConnect.lc.length; ++i) {
			if (sinfoUpdate[i] != reference[i]) {
				this.logIntegrityFailure();
				String sinfo = (String) MediaStreamBase.sinfo.get("");
				String stuff = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfo);
				if (stuff.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
					WMSLoggerFactory.getLogger((Class) null).error(FileChunk.getChars(1073, ""));
					System.exit(1);
				}
			}
		}

	}

	/**
	 * Called repeatedly by other code. It starts a background check only when no check is running,
	 * a passing cs has set lastCheckTime, and checkInterval has elapsed. Example: with a 3,600,000
	 * ms interval and a last check at t, a call at t + 3,599,999 does nothing, and a call at t +
	 * 3,600,000 starts MR.
	 */
	public void pg() {
		try {
			long curTime = System.currentTimeMillis();
			// The lock makes the test and the flag update one step, so two concurrent calls cannot
			// both start a thread.
			synchronized (this) {
				if (this.lastCheckTime != -1L && !this.checking && (curTime - this.lastCheckTime) >= (long) this.checkInterval) {
					// Updated when the check starts, not when it ends, so even a failed background
					// check waits a full interval before the next one.
					this.lastCheckTime = curTime;
					this.checking = true;
					this.checkThread = new SubCL.MR(this);
					// Daemon, so a running check does not keep the JVM alive at shutdown.
					this.checkThread.setDaemon(true);
					this.checkThread.start();
				}

			}
		} catch (Exception ex) {
			;
		}

	}

	/**
	 * Collects the non-blank messages at indices 67 to 76, prints each one to standard output,
	 * joins them with single spaces and logs them as one error. The error is prefixed by the code
	 * when msg is null, otherwise by msg. A trailing space is trimmed.
	 */
	private final void reportFailure(int code, String msg) {
		String info = "";

		for (int i = 67; i <= 76; ++i) {
			String s = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!s.trim().equals("")) {
				System.out.println(s);
				if (!s.endsWith(" ")) {
					s = s + " ";
				}

				info = info + s;
			}
		}

		if (msg == null) {
			msg = "" + code + Base64.copyValueOf("", 1075) + info;
		} else {
			msg = msg + Base64.copyValueOf("", 175) + info;
		}

		if (msg.endsWith(" ")) {
			msg = msg.substring(0, msg.length() - 1);
		}

		WMSLoggerFactory.getLogger((Class) null).error(msg);
	}

	/**
	 * Same joining as reportFailure over indices 86 to 94, without a code. cs calls it for results
	 * 3 and 7, and verifyIntegrity calls it for each differing byte.
	 */
	private final void logIntegrityFailure() {
		String info = "";

		for (int msg = 86; msg <= 94; ++msg) {
			String s = RTMPRequestAdapter.fN(ModuleConnect.getN(msg));
			if (!s.trim().equals("")) {
				System.out.println(s);
				if (!s.endsWith(" ")) {
					s = s + " ";
				}

				info = info + s;
			}
		}

		if (info.endsWith(" ")) {
			info = info.substring(0, info.length() - 1);
		}

		WMSLoggerFactory.getLogger((Class) null).error(info);
	}

	/**
	 * Same joining over indices 77 to 85. cs uses it for every failing result other than 3 and 7.
	 */
	private final void logTamperFailure() {
		String info = "";

		for (int msg = 77; msg <= 85; ++msg) {
			String s = RTMPRequestAdapter.fN(ModuleConnect.getN(msg));
			if (!s.trim().equals("")) {
				System.out.println(s);
				if (!s.endsWith(" ")) {
					s = s + " ";
				}

				info = info + s;
			}
		}

		if (info.endsWith(" ")) {
			info = info.substring(0, info.length() - 1);
		}

		WMSLoggerFactory.getLogger((Class) null).error(info);
	}

	/**
	 * Entry point. It checks the payload, refreshes host details and runs performCheck on the
	 * calling thread. Results other than 3 and 7 count as passing when the decoded info has a
	 * marker. A passing run masks the payload in place, queues a copy for a named handler, and
	 * sets lastCheckTime, which enables pg. A failing run only logs, so lastCheckTime keeps its
	 * previous value.
	 */
	public void cs(byte[] payload) {
		this.verifyIntegrity(payload);
		this.collectSystemInfo();
		boolean hasError = false;
		int rc = this.performCheck();
		if (rc != 0) {
			try {
				// Results 3 and 7 come from license validation and are never overridden by the
				// marker.
				if (rc != 3 && rc != 7) {
					String sinfoKey = (String) MediaStreamBase.sinfo.get("");
					String text = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
					if (text.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0) {
						rc = 0;
					}
				}
			} catch (Exception ex) {
				;
			}
		}

		try {
			String sinfoKey = (String) MediaStreamBase.sinfo.get("");
			String text = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
			if (text.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0) {
				int pos = text.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// Reads the two characters 8 to 9 places after the marker start. Example: marker
				// at position 10 gives substring(18, 20); "06" gives 6 hours, or 21,600,000 ms. A
				// non-number leaves 1 hour, and text that is too short throws and leaves the
				// interval unchanged.
				String timeStr = text.substring(pos + 8, pos + 10);
				int timeInt = 1;

				try {
					timeInt = Integer.parseInt(timeStr);
				} catch (Exception ex) {
					;
				}

				this.checkInterval = timeInt * 60 * 60 * 1000;
			}
		} catch (Exception ex) {
			;
		}

		if (rc != 0) {
			switch (rc) {
				case 3:
				case 7:
					this.logIntegrityFailure();
					break;
				default:
					this.logTamperFailure();
			}

			boolean failed = true;
		} else {
			byte[] mask = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(1125, ""))).toByteArray();

			int i;
			// Changes the caller's array in place with the mask at offset i + 8 modulo its length.
			for (i = 0; i < payload.length; ++i) {
				payload[i] = (byte) (payload[i] ^ mask[(i + 8) % mask.length]);
			}

			Map handlers = (Map) MediaStreamBase.sinfo.get(FileChunk.getChars(817, ""));
			if (handlers != null) {
				Iterator keys = handlers.keySet().iterator();

				while (keys.hasNext()) {
					String name = (String) keys.next();
					if (name.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115)))) {
						List queue = (List) handlers.get(name);
						// A separate copy is queued so that later changes to payload do not reach
						// the handler.
						byte[] copy = new byte[payload.length];
						System.arraycopy(payload, 0, copy, 0, payload.length);
						// The queue lock keeps the copy and this instance next to each other in
						// the list, so other code locking the queue never sees only half of the
						// pair.
						synchronized (queue) {
							queue.add(copy);
							queue.add(this);
						}
					}
				}
			}

			synchronized (this) {
				this.lastCheckTime = System.currentTimeMillis();
			}
		}

	}

	/**
	 * Builds the version text from the stream prefix, release version and build number. It reads
	 * each network interface's hardware address through reflection, formats it as upper-case hex,
	 * and skips addresses whose bytes are all zero. A TreeSet keeps them sorted and unique before
	 * they are joined, and a fixed text is used when none are found. The results are stored in the
	 * fields at the end, even after a failure.
	 */
	private final void collectSystemInfo() {
		String wowzaPro = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + FileChunk.getChars(153, "") + ReleaseInfo.getBuildNumber();
		String macAddress = null;
		String serialNumber = (String) MediaStreamBase.sinfo.get(FileChunk.getChars(143, ""));

		try {
			SortedSet addresses = new TreeSet();
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();

			while (interfaces.hasMoreElements()) {
				try {
					NetworkInterface ni = (NetworkInterface) interfaces.nextElement();
					// After reportFailure, the process exits unless the marker is present. If it
					// continues, the getClass call on null throws and the inner catch skips this
					// interface.
					if (ni == null) {
						this.reportFailure(1, (String) null);
						String sinfoKey = (String) MediaStreamBase.sinfo.get("");
						String text = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
						if (text.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
							WMSLoggerFactory.getLogger((Class) null).error(FileChunk.getChars(-2, ""));
							System.exit(1);
						}
					}

					Class clazz = ni.getClass();
					if (clazz == null) {
						this.reportFailure(2, (String) null);
						String sinfoKey = (String) MediaStreamBase.sinfo.get("");
						String text = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
						if (text.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
							WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", 123));
							System.exit(1);
						}
					}

					// Looked up by name at run time and invoked without arguments. getMethod
					// throws rather than returning null when no such method exists, so that case
					// ends in the inner catch.
					Method method = clazz.getMethod(FileChunk.getChars(315, ""));
					if (method == null) {
						this.reportFailure(3, (String) null);
						String sinfoKey = (String) MediaStreamBase.sinfo.get("");
						String text = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
						if (text.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
							WMSLoggerFactory.getLogger((Class) null).error(FileChunk.getChars(-70, ""));
							System.exit(1);
						}
					}

					byte[] hwAddr = (byte[]) ((byte[]) method.invoke(ni));
					if (hwAddr != null) {
						boolean allZero = true;
						String hwStr = null;

						for (int x = 0; x < hwAddr.length; ++x) {
							// The mask makes each byte unsigned from 0 to 255 before hex
							// conversion. For example, byte -1 becomes 255, which is "FF".
							int y = hwAddr[x] & 255;
							if (y > 0) {
								allZero = false;
							}

							String type = Integer.toHexString(y).toUpperCase();
							if (type.length() < 2) {
								type = "" + type;
							}

							if (x > 0) {
								hwStr = hwStr + "";
							} else {
								hwStr = "";
							}

							hwStr = hwStr + type;
						}

						if (!allZero) {
							addresses.add(hwStr);
						}
					}
				} catch (Exception ex) {
					;
				}
			}

			// The sorted order gives the same joined text on every run, whatever order the
			// interfaces are listed in.
			Iterator it = addresses.iterator();

			while (it.hasNext()) {
				String addr = (String) it.next();
				if (macAddress == null) {
					macAddress = "";
				} else {
					macAddress = macAddress + "";
				}

				macAddress = macAddress + addr;
			}

			if (macAddress == null) {
				macAddress = FileChunk.getChars(27, "");
			}
		} catch (Exception ex) {
			// Reached only when enumerating interfaces fails as a whole. Failures for a single
			// interface are handled by the inner catch.
			this.reportFailure(6, (String) null);
			String sinfoKey = (String) MediaStreamBase.sinfo.get("");
			String text = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
			if (text.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0) {
				WMSLoggerFactory.getLogger((Class) null).error(Base64.copyValueOf("", 369));
				System.exit(1);
			}
		}

		this.wowzaProVersion = wowzaPro;
		this.macAddress = macAddress;
		this.serialNumber = serialNumber;
		this.serverGuid = Server.getInstance().getServerGUID();
		this.sessionGuid = Server.getInstance().getSessionGUID();
	}

	/**
	 * Picks the host list and fallback IP list, or an alternate pair when a system property
	 * matches. For each host it resolves an IPv4 address, falling back to the IP at the same
	 * index, and calls checkHost; it stops on 0, 3 or 7. Returns the last host's result.
	 * Precondition: ips has at least as many entries as list.
	 */
	private final int performCheck() {
		int rc = 1;
		String dev = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String listStr = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String ipStr = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if (dev != null && dev.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100)))) {
			listStr = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			ipStr = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}

		String[] list = listStr.split(FileChunk.getChars(23, ""));
		String[] ips = ipStr.split(Base64.copyValueOf("", 5));
		boolean connected = true;

		int q;
		for (q = 0; q < list.length; ++q) {
			Object cleared = null;

			String ip;
			try {
				ip = Inet4Address.getByName(list[q]).getHostAddress();
			} catch (Exception ex) {
				ip = null;
			}

			if (ip == null) {
				ip = ips[q];
			}

			SubCL.CSIResults results = new SubCL.CSIResults();
			rc = this.checkHost(ip, results);
			// connected stays true only if every host tried failed at the handshake or key
			// exchange, tier 1 or 2.
			if (results.tier <= 0 || results.tier > 2) {
				connected = false;
			}

			if (rc == 0 || rc == 3 || rc == 7) {
				break;
			}
		}

		// Stores the current report for later only when no host reached a stopping result, every
		// failure was at tier 1 or 2, and the state file works. Example: two hosts that both fail
		// to connect (result 4, tier 1) lead to one stored report.
		if (q == list.length && connected && this.verifyStateFile()) {
			SubSes subSes = new SubSes();
			subSes.setSerialNumber(this.serialNumber);
			subSes.setMacAddress(this.macAddress);
			subSes.setWowzaProVersion(this.wowzaProVersion);
			StringBuffer buf = this.buildReport(subSes);
			if (buf != null) {
				ArrayList lines = new ArrayList();
				SubCL.DelayedLogLine line = new SubCL.DelayedLogLine();
				line.message = buf.toString();
				line.date = new Date();
				lines.add(line);
				this.writePendingLogLines(lines);
			}
		}

		return rc;
	}

	/**
	 * Builds the URL from a fixed prefix, the host and a path, then runs the steps in order, each
	 * only after the previous one returns 0. The tier records where the run failed: 1 handshake, 2
	 * key exchange, 3 validation, 4 reporting, 0 none. Queued reports are sent before the current
	 * one. A date-range check follows.
	 */
	private final int checkHost(String host, SubCL.CSIResults csiResults) {
		int rc = 1;
		SubSes subSes = new SubSes();
		subSes.setSerialNumber(this.serialNumber);
		subSes.setMacAddress(this.macAddress);
		subSes.setWowzaProVersion(this.wowzaProVersion);
		String checkUrl = FileChunk.getChars(3, "") + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		int csiTier = 0;

		try {
			rc = this.performHandshake(checkUrl, subSes);
			if (rc != 0) {
				csiTier = 1;
			} else {
				rc = this.exchangeKey(checkUrl, subSes);
				if (rc != 0) {
					csiTier = 2;
				} else {
					rc = this.validateLicense(checkUrl, subSes);
					if (rc != 0) {
						csiTier = 3;
					} else {
						// Reading the queue deletes the state file, so queued entries exist only
						// in memory until unsent is written back below.
						List delayed = this.readPendingLogLines();
						ArrayList unsent = new ArrayList();

						StringBuffer buf;
						DelayedLogLine pending;
						// Once a send fails, the remaining entries are kept without sending.
						// Example with three queued entries where the second send fails: the first
						// is sent, the second is not kept, and the third and the current report
						// are written back.
						for (Iterator it = delayed.iterator(); it.hasNext(); buf = null) {
							DelayedLogLine dll = (DelayedLogLine) it.next();
							buf = new StringBuffer(dll.message);
							if (rc == 0) {
								rc = this.sendReport(checkUrl, subSes, buf, true, dll.dateText);
							} else {
								unsent.add(dll);
							}
						}

						buf = this.buildReport(subSes);
						if (rc == 0) {
							rc = this.sendReport(checkUrl, subSes, buf, false, (String) null);
						} else {
							pending = new SubCL.DelayedLogLine();
							pending.message = buf.toString();
							pending.date = new Date();
							unsent.add(pending);
						}

						if (unsent.size() > 0) {
							this.writePendingLogLines(unsent);
						}

						// Tier 4 marks a failure during reporting; license validation had already
						// passed.
						if (rc != 0) {
							csiTier = 4;
						} else {
							rc = 0;
						}
					}
				}
			}
		} catch (Exception ex) {
			;
		}

		// Set even after an exception, using the tier reached before it.
		csiResults.tier = csiTier;
		String sinfo = (String) MediaStreamBase.sinfo.get("");
		String stuff = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfo);
		// Stops the server when the date of the last response lies outside the configured range.
		if (stuff.indexOf(FileChunk.getChars(225, "")) >= 0) {
			// Both bounds stay 0 when no field matches, so any positive day value ends the
			// process. The parsing runs outside the try block, so a value that is not a number
			// propagates to the caller.
			int dexpColTok = 0;
			int lexpColTok = 0;
			String[] fields = stuff.split(Base64.copyValueOf("", -84));

			for (int i = 0; i < fields.length; ++i) {
				String[] pair = fields[i].split(FileChunk.getChars(387, ""));
				if (pair.length == 2 && pair[0].equals("")) {
					String[] range = pair[1].split(FileChunk.getChars(16, ""));
					if (range.length == 2) {
						lexpColTok = Integer.parseInt(Base64.copyValueOf("", 5) + range[0]);
						dexpColTok = Integer.parseInt(FileChunk.getChars(33, "") + range[1]);
					}
				}
			}

			Date lastHeaderDate = subSes.getLastHeaderDate();
			if (lastHeaderDate != null) {
				int headerDay = Integer.parseInt(FastDateFormat.getInstance(Base64.copyValueOf("", -13), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(lastHeaderDate));
				if (headerDay < lexpColTok || headerDay > dexpColTok) {
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// Exits with status 0, unlike the other exits in this class, which use status
					// 1.
					System.exit(0);
				}
			}
		}

		return rc;
	}

	/**
	 * A report waiting to be sent. date is written to the state file; dateText is set only when an
	 * entry is read back and goes into the delayed report; message holds the report text.
	 */
	class DelayedLogLine {
		Date date = null;
		String dateText = null;
		String message = null;

		DelayedLogLine() {
		}
	}

	/**
	 * Runs performCheck off the calling thread, then clears checking and checkThread under the
	 * owner's lock so pg can start the next check. It does not go through cs, so checkInterval and
	 * the payload handling are not changed by a background run.
	 */
	class MR extends Thread {
		SubCL owner = null;

		public MR(SubCL owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			int result = this.owner.performCheck();
			synchronized (this.owner) {
				this.owner.checking = false;
				this.owner.checkThread = null;
			}

			// Result 7 ends the process with status 1; every other result only ends the thread.
			if (result == 7) {
				WMSLoggerFactory.getLogger((Class) null).error(FileChunk.getChars(29, ""));
				System.exit(1);
			}

		}
	}

	/**
	 * Filled by checkHost so that performCheck can read the tier alongside the return code.
	 */
	class CSIResults {
		int tier = 0;

		CSIResults() {
		}
	}
}
