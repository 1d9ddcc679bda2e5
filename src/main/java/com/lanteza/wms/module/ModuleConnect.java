/*
 * Handles the connect command of a client. It reads the connect properties object from the
 * request, splits the requested path into application name, instance name and query string, and
 * stores these and other connect fields on the client. Under the virtual host's application write
 * lock it looks up the application and instance, initializes the client against that instance and
 * asks the instance's connection counter to validate it. It then queues response functions on the
 * client (a leading byte block, an accept or reject status reply with properties, and on rejection
 * a trailing byte block) and notifies module and application callbacks. Key bytes derived from lc
 * and values in MediaStreamBase.sinfo are compared along the way, and the process exits on a
 * mismatch.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;

/**
 * All members are static, so callers invoke connect directly with the vhost, client, request and
 * parameters; no per-instance state is kept between connects.
 */
public class ModuleConnect extends ModuleBase
{	
	public static final String LIVEREPEATERSWFURL = "";

	/**
	 * Read once per accepted connection, so changing it at runtime affects only connects handled
	 * afterwards; when false, body position 2 of the accept reply is never set.
	 */
	public static boolean sendCapabilities = true;		// enable to send the AMF object in the connect response
	/**
	 * When false, the accept reply omits the mixed array that carries the serv string, and the
	 * other reply properties are unchanged.
	 */
	public static boolean sendVersionArray = true;		// enable to send the version array in the connect response
	
	/**
	 * Base byte pattern for every derived key: connect copies it into key, key2 and keyx, and
	 * verifyKeyBytes copies it into key1. Its length fixes the length of each derived key and the
	 * count of each XOR loop.
	 */
	public static final byte[] lc = {};
	public static final byte[] seedBytes = {};

	public static final String CONNECT_PROPERTY_PREFIX = "";

	/**
	 * Returns the int table at the given position of SS2.intTables; an index below zero or past
	 * the table count throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int tableIndexPrimary){
		return SS2.intTables[tableIndexPrimary];
	}

	/**
	 * Static holder of int arrays; only intTables is reached through shown code, via getS2.
	 */
	static final class SS2 {
static int[] intSlotA = {};
static int[] intSlotB = {};
static int[] intSlotC = {};
static int[] intSlotD = {};
static int[] intSlotE = {};
static int[] intSlotF = {};
static int[] intSlotG = {};
static int[] intSlotH = {};
static int[] intSlotI = {};
static int[] intSlotJ = {};
static int[] intSlotK = {};
static int[] intSlotL = {};
static int[] intSlotM = {};
static int[] intSlotN = {};
static int[] intSlotO = {};
static int[] intSlotP = {};
static int[] intSlotQ = {};
static int[] intSlotR = {};
static int[] intSlotS = {};
static int[] intSlotT = {};
static int[] intSlotU = {};
static int[] intSlotV = {};
static int[] intSlotW = {};
static int[] intSlotX = {};
static int[] intSlotY = {};
static int[] intSlotZ = {};
static int[] intSlotUnderscore = {};
static int[] intSlotAa = {};
static int[] intSlotAb = {};
static int[] intSlotAc = {};
static int[] intSlotAd = {};
static int[] intSlotAe = {};
static int[] intSlotAf = {};
static int[] intSlotAg = {};
static int[] intSlotAh = {};
static int[] intSlotAi = {};
static int[] intSlotAj = {};
static int[] intSlotAk = {};
static int[] intSlotAl = {};
static int[] intSlotAm = {};
static int[] intSlotAn = {};
static int[] intSlotAo = {};
static int[] intSlotAp = {};
static int[] intSlotAq = {};
static int[] intSlotAr = {};
static int[] intSlotAs = {};
static int[] intSlotAt = {};
static int[] intSlotAu = {};
static int[] intSlotAv = {};
static int[] intSlotAw = {};
/**
 * Table of tables indexed by getS2; its rows are the arrays themselves, so a caller that writes
 * into a returned row changes it for every later caller.
 */
static int[][] intTables = {};
}

	/**
	 * Returns the SK2.keys array itself, not a copy, so writes by a caller change the shared
	 * table.
	 */
	public static String[] getK2() { return SK2.keys; }
	/**
	 * Plain index into the SK.strings pool, which is filled once when SK is first initialized; an
	 * out-of-range index throws ArrayIndexOutOfBoundsException.
	 */
	public static String getN(int connectStringPoolIndex){
	return SK.strings[connectStringPoolIndex];
	}
	/**
	 * Reads the same pool shifted by 26, so getNS(3) returns getN(29); the shifted index must
	 * still fall inside SK.strings.
	 */
	public static String getNS(int tableIndexPrimary){
		return getN(tableIndexPrimary + 26);
	}

	/**
	 * Returns the entry of SK2.names at position i, with the same bounds rule as getN.
	 */
	public static String getP2(int i) {
		return SK2.names[i];
	}

	/**
	 * Writes a non-negative int as big-endian 7-bit groups, setting bit 128 on every byte except
	 * the last. For example 300 (above 127) gives 300<<1 = 600, 600>>8 = 2, written as 2|128 =
	 * 130, then 600>>1 & 127 = 44, so the bytes are 130, 44 (2*128 + 44 = 300). Negative values
	 * match no branch and write nothing, and stream exceptions are caught and discarded, so the
	 * caller gets no signal of a failed write.
	 */
	public static void serializeInt(DataOutputStream out,int intValue){
		try {
		  if (intValue == 0)
		  {	
			out.write(0);
		  }
		  else if (intValue > 0)
		  {
			// Values from 2097152 upward take four bytes holding 28 bits in all; the first shift
			// by 3 lines bits 21 to 27 up with the >>24 mask, and each later >>1 moves the next
			// 7-bit group into place.
			if (intValue > 2097151)
			{
				out.write(((intValue = intValue << 3) >> 24 & 127) | 128);
				out.write(((intValue = intValue >> 1) >> 16 & 127) | 128);
				out.write(((intValue = intValue >> 1) >> 8 & 127) | 128);
				out.write(intValue >> 1 & 127);
			}
			else if (intValue > 16383)
			{
				// The three-byte case covers 16384 to 2097151; shifting left by 2 then right by 16
				// extracts bits 14 to 20 as the first group.
				out.write(((intValue = intValue << 2) >> 16 & 127) | 128);
				out.write(((intValue = intValue >> 1) >> 8 & 127) | 128);
				out.write(intValue >> 1 & 127);
			}
			else if (intValue > 127)
			{
				// The two-byte case covers 128 to 16383; the left shift by 1 makes >>8 yield bits
				// 7 to 13.
				out.write(((intValue = intValue << 1) >> 8 & 127) | 128);
				out.write(intValue >> 1 & 127);
			}
			else
			{
				// 1 to 127 fit in a single byte with bit 128 clear; zero is handled above as a
				// single 0 byte.
				out.write(intValue & 127);
			}
 		  }
		} catch (Exception e) {
			
		}
	}

	/**
	 * Runs the whole connect exchange on the calling thread, which must be a VHostWorkerThread
	 * because the context is cleared through a cast to that type. Response functions are added to
	 * the client's list in send order: the leading byte block, then the status reply, then on
	 * rejection a trailing byte block. params must hold a number at position 1; the properties
	 * object at position 2 is optional, and without it appInstance stays null and the client is
	 * rejected with 404.
	 */
	public static void connect(IVHost vhost,IClient client,RequestFunction function, AMFDataList params)
	{
		Client clientObj = (Client)client;

		ResponseFunctions rfs = clientObj.getRespFunctions();

		// The number at position 1 is echoed back as the id passed to createDefaultMessage for
		// both the accept and the reject reply.
		double clientId = ((Double)params.get(1).getValue()).doubleValue();

		IApplication appInstance = null;
		IApplicationInstance appInstanceInstance = null;

		// Starts true, so a missing application alone does not make it false; only the connection
		// counter or an exception in the locked block clears it, and the reject code tells these
		// two cases apart.
		boolean validConnection = true;

		String instanceName = ""; // application instance name
		String appName = "";

		// Seeded from the client and updated only by the connect property check below or by the
		// 4096 minimum, so both adjustments stay visible to the later comparison.
		int sendChunkSize = clientObj.getSendChunkSize();
		// Default referrer, replaced only when the properties carry the referrer entry; the accept
		// branch compares the final value to decide on an extra reply property.
		String referrer = FileChunk.getChars(51 * 31,"");
		if (params.size() >= 3)
		{
			AMFDataObj props = (AMFDataObj)params.get(2);
			if (props.getType() == AMFData.DATA_TYPE_OBJECT)
			{

				// The vhost is notified before any connect field is parsed or stored, so listeners
				// see the raw request parameters.
				VHostSingleton.notifyVHostClientConnect(vhost, client,function,params);

				// Default path, used when the properties lack the path entry; it is later split
				// into application and instance names.
				String path = FileChunk.getChars(  82,"");
				if (props.containsKey(Base64.copyValueOf("",1127))) {
					path = (String)props.get(Base64.copyValueOf("",146)).getValue();
				}

				if (props.containsKey(Base64.copyValueOf("",1037))) {
					clientObj.setFlashVer((String)props.get(FileChunk.getChars(3  ,"")).getValue());
				}

				if (props.containsKey(Base64.copyValueOf("",1424 / 240))) {
					String uri = (String)props.get(Base64.copyValueOf("",58)).getValue();
					// Everything from the first separator onward is cut off before the uri is
					// stored, so the stored uri never carries a query part.
					int queryIndex = uri.indexOf("");
					if (queryIndex >= 0) {
						uri = uri.substring(0,queryIndex);
					}
					clientObj.setUri(uri);
				}

				if (props.containsKey(Base64.copyValueOf("",337 / 58))) {
					referrer = (String)props.get(Base64.copyValueOf("",36 + 24)).getValue();
					// A present but null referrer value falls back to a default string, so
					// setReferrer is never given null from this branch.
					if (referrer == null)
						referrer = FileChunk.getChars(1402 / 224,"");
					clientObj.setReferrer(referrer);
				}

				if (props.containsKey(FileChunk.getChars(422 / 103,""))) {
					String pageUrl = (String)props.get(Base64.copyValueOf("",1044 / 181)).getValue();
					// Same null fallback as the referrer: a present but null page URL is replaced
					// by a default before it is stored.
					if (pageUrl == null)
						pageUrl = FileChunk.getChars(50 - -12,"");
					clientObj.setPageUrl(pageUrl);
				}

				
				if (props.containsKey(Base64.copyValueOf("",13 + 70))) {
					Double objectEncoding = (Double)props.get(FileChunk.getChars(1237 / 232,"")).getValue();
					double objectEncodingValue;
					try
					{
						// Unboxing happens inside the try, so a null value throws
						// NullPointerException, is logged, and falls back to 0.0; a value such as
						// 3.0 is rounded and stored as 3.
						objectEncodingValue = objectEncoding;
					}
					catch(Exception e)
					{
						objectEncodingValue = 0.0;
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(703 / 164,"") + objectEncoding + FileChunk.getChars(6 - 45,"") + e.toString());
					}
						clientObj.setObjectEncoding((int)Math.round(objectEncodingValue));
				}

				int liveRepeaterCapabilities = 0;
				if(props.containsKey(FileChunk.getChars(503 / 144,"")))
				{
					try {
						// A missing, null or non-number value leaves the capability count at 0
						// because the exception is swallowed; a value such as 3.7 becomes 3, since
						// intValue truncates.
						liveRepeaterCapabilities = ((Double)props.get(FileChunk.getChars(54 + 75,"")).getValue()).intValue();
					} catch (Exception e) {}
				}

				// Always set, even when the entry is absent, so a client object reused across
				// connects does not keep an earlier count.
				clientObj.setLiveRepeaterCapabilities(liveRepeaterCapabilities);

		
				String queryStr = "";

				// For a path of the form P, separator, Q, queryStr becomes Q and path becomes P;
				// the separator itself is dropped because the substring starts at index + 1.
				int startQueryTokIndex = path.indexOf("");
				if (startQueryTokIndex >= 0)
				{
					queryStr = path.substring(startQueryTokIndex + 1);
					path = path.substring(0,startQueryTokIndex);
				}

				
				
				// The first segment, trimmed, is the application name and the second, if present,
				// the instance name; a path with one segment yields an empty instance name.
				String[] pathArray = path.split("");
				appName = pathArray[0].trim();
				
				instanceName = (pathArray.length > 1) ? pathArray[1].trim() : "";


				// Segments after the instance name are joined into the query string only when no
				// query part was found above; empty segments are skipped, so segments x, empty and
				// y give x and y joined by the separator.
				if (pathArray.length > 2 && queryStr.length() == 0)
				{	
					for(int i=2;i<pathArray.length;i++)
					{
						String qsParam = pathArray[i].trim();
						if (qsParam.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += qsParam;
						}
					}
				}

			
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.getChars(108,"") + queryStr);

				// Stored before the application lookup, so validation and the onConnect callbacks
				// can already read the query string.
				clientObj.setQueryStr(queryStr);
				

				byte[] key1 = null;

				// key is a fresh copy of lc; it becomes key1 only when the application is found,
				// and key1 being non-null later gates the first key check.
				byte[] key = new byte[lc.length];
				System.arraycopy(lc, 0, key, 0, lc.length);

				WMSReadWriteLock applicationRWLock = vhost.getApplicationLock();
				// The application write lock is held across lookup, instance retrieval, client
				// init and validation so these steps see one consistent application table; finally
				// releases it on every path, including exceptions.
				applicationRWLock.writeLock().lock();
				try {
					appInstance = vhost.getApplication(appName);
				
					if(appInstance != null) {
						key1 = key;

						appInstanceInstance = appInstance.getAppInstance(instanceName);

						// The client is bound to the instance before validation, because
						// validateNewConnection works on the client's connection holder.
						clientObj.init(appInstanceInstance);

						validConnection = appInstanceInstance.getConnectionCounter().validateNewConnection(clientObj.getConnectionHolder(), key1);
					} else {
						// No application of that name: validConnection stays true and appInstance
						// stays null, which later selects the reject path with code 404.
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.copyValueOf("",886 / 146) + appName + FileChunk.getChars(748 / 172,""));
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("",39 * 55) + e.toString());
					// An exception after the application was found leads to reject code 413; one
					// from getApplication itself leaves appInstance null and gives 404.
					validConnection = false;
				} finally {
					applicationRWLock.writeLock().unlock();
				}


				// Recompute the key from the seed bytes and stop the server if it no longer matches
				if (key1 != null) {
					// key2 is lc XORed with four bytes taken in turn from the two sinfo values at
					// offsets i+3, i+8, i+2 and i+1, each wrapped by modulo.
					// BigInteger.toByteArray always returns at least one byte, so the modulo never
					// divides by zero. Any byte that differs from key1 logs both bytes and ends
					// the process with exit code 1.
					byte[] key2 = new byte[lc.length];
					System.arraycopy(lc, 0, key2, 0, lc.length);
					
					BigInteger firstSinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(63 * 55,""));
					BigInteger secondSinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-63 - -2,""));
					byte[] sinfo1Bytes = firstSinfo.toByteArray();
					byte[] sinfo2Bytes = secondSinfo.toByteArray();
					
					for (int i = 0; i < lc.length; i++) {
						key2[i] = (byte)(key2[i] ^ sinfo2Bytes[((i + 3) % sinfo2Bytes.length)]);
						key2[i] = (byte)(key2[i] ^ sinfo1Bytes[((i + 8) % sinfo1Bytes.length)]);
						key2[i] = (byte)(key2[i] ^ sinfo2Bytes[((i + 2) % sinfo2Bytes.length)]);
						key2[i] = (byte)(key2[i] ^ sinfo1Bytes[((i + 1) % sinfo1Bytes.length)]);
						
						if (key1[i] != key2[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("",15 - -59) + key1[i] + "" + key2[i]);
							System.exit(1);
						}
					}
				}

				((VHostWorkerThread)Thread.currentThread()).clearContext();

				// Each plain connect property is copied into the client's properties under a
				// prefixed name so later code can read connect arguments by name.
				WMSProperties clientProperties = clientObj.getProperties();

				Iterator<String> e = props.getKeys().iterator();
				while(e.hasNext()) {
					String key2 = e.next();
					AMFData data = props.get(key2);
					if (data == null)
						continue;
				
					// Only number, boolean, string and null items are copied and checked for the
					// chunk size key; objects and arrays fall through the switch, are not copied,
					// and are only logged.
					switch(data.getType()) {
					case AMFData.DATA_TYPE_NUMBER:
					case AMFData.DATA_TYPE_BOOLEAN:
					case AMFData.DATA_TYPE_STRING:
					case AMFData.DATA_TYPE_NULL:
						AMFDataItem item = (AMFDataItem)data;
						clientProperties.setProperty(FileChunk.getChars(650 / 184,"") + key2,item.getValue());

						if(key2.equalsIgnoreCase(FileChunk.getChars(56 - 41,""))) {
							int sendChunkSizeTmp = item.intValue();
							// The requested send chunk size is accepted only in 0 to 8388607
							// inclusive; 65536 is taken and stored on the client, while -1 or
							// 10000000 leave the earlier value in place.
							if(sendChunkSizeTmp>=0 && sendChunkSizeTmp<=8388607) {
								sendChunkSize = sendChunkSizeTmp;
								clientObj.setSendChunkSize(sendChunkSize);
								
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.copyValueOf("",53 - 4) + sendChunkSize);
							}
						}
					}

					// Every property, copied or not, is logged at debug level with its key and
					// value.
					getLogger().debug(FileChunk.getChars(-13 - -29,"") + key2 + "" + props.get(key2));
				
				}
			}

			// Logged with status 100 and the client IP whenever params has at least three entries,
			// before the accept or reject decision.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(542 / 140,""), "", 100, clientObj.getIp());
		}

	
		// Clients whose flash version passes testFlashVersion (result 0 or higher) get a send
		// chunk size of at least 4096, so a requested 128 becomes 4096 while 8192 is kept.
		if (clientObj.testFlashVersion(new int[] { }) >= 0 && sendChunkSize < 4096) {
			sendChunkSize = 4096;
			clientObj.setSendChunkSize(sendChunkSize);
		}

		byte f[] = new byte[]{};
		// Protocol 1 clients get a different leading byte block; either block is queued before the
		// status reply.
		if (clientObj.getProtocol() == 1) {
			f = new byte[]{};
		}

		ResponseFunction rf = new ResponseFunction(clientObj);
		rf.addBytes(f);

		// This first response function goes out ahead of any status reply, on both the accept and
		// the reject path.
		rfs.add(rf);
	
		byte[] keyx = new byte[lc.length];
		System.arraycopy(lc, 0, keyx, 0, lc.length);
		// keyx is lc XORed with the bytes of one sinfo value at offset (i + 11) modulo its length;
		// with an 8-byte value, position 0 uses byte 3. It is passed to the connection counter and
		// then checked by verifyKeyBytes.
		byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(836 / 200,""))).toByteArray();
		for (int i = 0; i < keyx.length; i++)
			keyx[i] ^= sinfoBytes[((i + 11) % sinfoBytes.length)];

		ModuleFunctions modFunctions = null;

		// Both the application and its instance must exist before the referrer check and onConnect
		// run; modFunctions stays null otherwise.
		if(appInstance != null && appInstanceInstance != null) {
			String[] allowDomains = appInstanceInstance.getAllowDomains();
			if(allowDomains != null) {
				// With an allow list configured, the referrer and IP decide acceptance; without
				// one, the client's existing accept flag is left as it is.
				clientObj.setAcceptConnection(SecurityUtils.checkReferrer(clientObj.getReferrer(), clientObj.getIp(), allowDomains));
			}
			
			modFunctions = appInstanceInstance.getModFunctions();
			// onConnect runs before the accept or reject decision, so module code can still change
			// the accept flag and the reply description, objects and attributes read below.
			modFunctions.onConnect(clientObj, function, params);
		}

		String serv = Base64.copyValueOf("",29 * 29);

		// Acceptance needs all three: the counter validated the connection, no referrer check or
		// module refused it, and the application exists.
		if (validConnection && clientObj.isAcceptConnection() && appInstance != null) {
			clientObj.setIsConnected(true);

			// Logged with status 200 and the client IP once the client is marked connected.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.copyValueOf("",35 * 25), "", 200, clientObj.getIp());

			rf = new ResponseFunction(clientObj);
			rf.setForceAMF0(true);
			
			rf.createDefaultMessage(FileChunk.getChars( 3 * 45,""),clientId);

			// Read after onConnect, so an encoding set by module code is the one reported in the
			// accept reply.
			int objectEncoding = clientObj.getObjectEncoding();

			AMFDataObj props = new AMFDataObj();
			props.put(Base64.copyValueOf("",85 + 23), new AMFDataItem(Base64.copyValueOf("",60)));
			props.put(FileChunk.getChars( 29 * 43,""), new AMFDataItem(Base64.copyValueOf("",-52 - 38)));
			

			// A description set on the client replaces the default description value in the reply.
			if (clientObj.getAcceptConnectionDescription() != null)
			{
				props.put(FileChunk.getChars( 561 / 178,""), new AMFDataItem(clientObj.getAcceptConnectionDescription()));
			}
			else
			{
				props.put(FileChunk.getChars( 59 * 19,""), new AMFDataItem(Base64.copyValueOf("",1183 / 199)));
			}

			if (sendVersionArray)
			{
				AMFDataMixedArray vars = new AMFDataMixedArray();
				vars.put(Base64.copyValueOf("",-27 - -42), new AMFDataItem(serv));
				

				props.put(Base64.copyValueOf("",-46 - 53), vars);
			}
			
			props.put(Base64.copyValueOf("",708 / 235), new AMFDataItem(clientObj.getClientId()));
				
			if (clientObj.getAcceptConnectionObj() != null)
			{
				props.put(Base64.copyValueOf("",43 - 5), clientObj.getAcceptConnectionObj());
			}
			if (clientObj.getAcceptConnectionExObj() != null)
			{
				props.put(Base64.copyValueOf("",-29 + 90), clientObj.getAcceptConnectionExObj());
			}

			// The accept reply always reports the object encoding, even 0; the reject reply adds
			// it only when it is above 0.
			props.put(FileChunk.getChars( 49 * 31,""), new AMFDataItem(objectEncoding));

			// An extra property with value 1 is added only when the final referrer equals one
			// particular string.
			if(referrer.equals(Base64.copyValueOf("",159 / 50)))
				props.put(FileChunk.getChars( 90 + 115,""),new AMFDataItem(1)); 

			
			// Extra attributes are put after all default entries, so a key that repeats a default
			// is put again after it; null keys or values are skipped.
			Map<String, AMFData> extraAttributes = clientObj.getAcceptConnectionAttributes();
			Iterator<String> it = extraAttributes.keySet().iterator();
			while (it.hasNext()) {
				final String key = it.next();
				AMFData theValue = extraAttributes.get(key);
				if (key != null && theValue != null) {
					props.put(key, theValue);
				}
			}

			rf.addBody(props);
		
			// The capabilities object, which carries the serv string and two fixed numbers, is
			// placed at body position 2 with setBody, after the properties object added by
			// addBody.
			if(sendCapabilities){
				AMFDataObj wmsCapabilitiesObj = new AMFDataObj();

				wmsCapabilitiesObj.put(Base64.copyValueOf("",33 - 8),new AMFDataItem(Base64.copyValueOf("",11 * 45)+serv));
				wmsCapabilitiesObj.put(Base64.copyValueOf("",81),new AMFDataItem(31.d));
				wmsCapabilitiesObj.put(Base64.copyValueOf("",513),new AMFDataItem(1.d));
				
				rf.setBody(2,wmsCapabilitiesObj);
			}

			rfs.add(rf);

		
			if (appInstance != null)
			{
				// acceptConnection is called under the same application write lock as validation;
				// an exception is logged but does not undo the accept reply already queued.
				WMSReadWriteLock applicationRWLock = vhost.getApplicationLock();
				applicationRWLock.writeLock().lock();
				try
				{
					appInstanceInstance.getConnectionCounter().acceptConnection(clientObj.getConnectionHolder(), keyx);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("",12 - -28) + e.toString());
				} finally {
					applicationRWLock.writeLock().unlock();
				}

				// Module callbacks run before the application instance is notified of the accepted
				// client.
				modFunctions.onConnectAccept(clientObj);
				((ApplicationInstance)appInstanceInstance).notifyClientAccept(clientObj);
			}
		}
		else
		{
			
			// Code precedence: 404 when no application was found, else 413 when validation failed,
			// else 302 when the accept-ex redirect flag is set, else 401. For example, a found
			// application with failed validation and the redirect flag set still gives 413.
			int rejectStatusCode = 401;
			if(appInstance == null){
				rejectStatusCode = 404;
			}
			else if(!validConnection){
				rejectStatusCode = 413;
			}
			else if(clientObj.isAcceptConnectionExIsRedirect())
			{
				rejectStatusCode = 302;
			}
			// The chosen status code is logged with the client IP before the reject reply is
			// built.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.copyValueOf("",-4 - -53), "", rejectStatusCode, clientObj.getIp());

			rf = new ResponseFunction(clientObj);
			rf.setForceAMF0(true);
			rf.createDefaultMessage(Base64.copyValueOf("",66 + 126),clientId);

			AMFDataObj props = new AMFDataObj();
			props.put(FileChunk.getChars(122 + 39,""), new AMFDataItem(Base64.copyValueOf("",561 / 165)));
			props.put(FileChunk.getChars(67 + 70,""), new AMFDataItem(FileChunk.getChars(-54 + 79,"")));
			

			if (clientObj.getAcceptConnectionDescription() != null)
			{
				props.put(Base64.copyValueOf("",50 + 108), new AMFDataItem(clientObj.getAcceptConnectionDescription()));
			}
			else
			{
				// With no description set on the client, the reject description depends on the
				// same causes as the status code; the missing-application text embeds the
				// requested application name.
				if(appInstance == null)
				{
					props.put(FileChunk.getChars( 11 - -45,""), new AMFDataItem(Base64.copyValueOf("",160 / 50) + appName + FileChunk.getChars( -43 - -62,"")));
				}
				else if(!validConnection)
				{
					props.put(FileChunk.getChars( 121,""), new AMFDataItem(FileChunk.getChars( 25 * 11,"")));

				}
				else{
				props.put(Base64.copyValueOf("",525), new AMFDataItem(FileChunk.getChars( 3,"")));
				}
			}
				
			if (clientObj.getAcceptConnectionObj() != null)
			{
				props.put(FileChunk.getChars( 29,""), clientObj.getAcceptConnectionObj());
			}
			if (clientObj.getAcceptConnectionExObj() != null)
			{
				props.put(FileChunk.getChars( 63 * 61,""), clientObj.getAcceptConnectionExObj());
			}

			// The reject reply reports the object encoding only when it is above 0, and the client
			// id as a double.
			if (clientObj.getObjectEncoding() > 0)
			{
				props.put(Base64.copyValueOf("",-3 - 31), new AMFDataItem(clientObj.getObjectEncoding()));
			}

			props.put(FileChunk.getChars( 23 * 51,""), new AMFDataItem((double) clientObj.getClientId()));

			Map<String, AMFData> extraAttributes = clientObj.getAcceptConnectionAttributes();
			Iterator<String> it = extraAttributes.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				AMFData theValue = extraAttributes.get(key);
				if (key != null && theValue != null) {
					props.put(key, theValue);
				}
			}
				
			rf.addBody(props);
			rfs.add(rf);
		
			// A trailing byte block is queued after the reject status reply, so the client gets it
			// last.
			byte[] rejectBytes = new byte[]{};
			rf = new ResponseFunction(clientObj);
			rf.addBytes(rejectBytes);
			rfs.add(rf);

			if (appInstance != null)
			{
				WMSReadWriteLock applicationRWLock = vhost.getApplicationLock();
				applicationRWLock.writeLock().lock();
				try
				{
					// The second argument is 1 when the connection passed validation but was
					// refused for another reason, such as the referrer check or module code, and 0
					// when validation itself failed.
					appInstanceInstance.getConnectionCounter().rejectConnection(clientObj.getConnectionHolder(), (validConnection) ? 1 : 0, keyx);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars( 115 + 71,"") + e.toString());
				} finally {
					applicationRWLock.writeLock().unlock();
				}

				// Module callbacks run before the application instance is notified of the rejected
				// client.
				modFunctions.onConnectReject(clientObj);
				((ApplicationInstance)appInstanceInstance).notifyClientReject(clientObj);
			}
		}

		// keyx is computed on every call, but it is checked only when an application was found,
		// matching the calls that handed it to the connection counter.
		if (appInstance != null) {
			verifyKeyBytes(keyx);
		}
	}
	
	/**
	 * Rebuilds the expected key as lc XORed with the first sinfo value at offset i+11 and then the
	 * second at offset i+8, each wrapped by modulo, and compares it with key byte by byte. key
	 * must be at least as long as lc. On the first mismatch it logs the index, both bytes, the
	 * three intermediate bytes and the array lengths, then exits with code 1.
	 */
	private static void verifyKeyBytes(byte[] key) {
		byte[] key1 = new byte[lc.length];
		System.arraycopy(lc, 0, key1, 0, lc.length);
		
		BigInteger firstSinfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",79 - 53));
		BigInteger secondSinfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",44 - 49));
		byte[] sinfo1Bytes = firstSinfo.toByteArray();
		byte[] sinfo2Bytes = secondSinfo.toByteArray();
		
		for (int i = 0; i < key1.length; i++) {
			// b1, b2 and b3 record the byte before and after each XOR step, so the error message
			// shows where the expected value came from.
			byte b1 = key1[i];
			key1[i] ^= sinfo1Bytes[((i + 11) % sinfo1Bytes.length)];
			byte b2 = key1[i];
			key1[i] ^= sinfo2Bytes[((i + 8) % sinfo2Bytes.length)];
			byte b3 = key1[i];
			
			if (key[i] != key1[i])
			{
				StringBuilder o = new StringBuilder("");
				o.append(FileChunk.getChars( 87 - 19,""));
				o.append(i);
				o.append(FileChunk.getChars( 111 + 105,""));
				o.append(key[i]);
				o.append(FileChunk.getChars( 76 - 22,""));
				o.append(key1[i]);
				o.append(Base64.copyValueOf("",-38 - -55));
				o.append(b1);
				o.append("");
				o.append(b2);
				o.append("");
				o.append(b3);
				o.append("");
				o.append(Base64.copyValueOf("",447 / 108));
				o.append(sinfo1Bytes.length);
				o.append("");
				o.append(sinfo2Bytes.length);
				o.append(Base64.copyValueOf("",57 * 43));
				o.append(key.length);
				o.append("");
				o.append(lc.length);
				o.append("");
				o.append(key1.length);
				o.append("");
				 WMSLoggerFactory.getLogger(null).error(o.toString());
				System.exit(1);
			}
		}
	}
	
	/**
	 * String pool filled once, in array order, when SK is first initialized; getN reads it by
	 * position and getNS shifted by 26.
	 */
	static final class SK {
		static String[] strings = 
		{
		Base64.copyValueOf("",36 - 5),
		Base64.copyValueOf("",41 * 59),
		Base64.copyValueOf("",3 + 68),
		Base64.copyValueOf("",45 * 33),
		FileChunk.getChars( 75 + 27,""),
		Base64.copyValueOf("",-18 - -4),
		Base64.copyValueOf("",49 * 9),
		FileChunk.getChars( 52 + 18,""),
		Base64.copyValueOf("",73 - 69),
		FileChunk.getChars( 52 + 83,""),
		FileChunk.getChars( 617 / 198,""),
		FileChunk.getChars( 53 * 53,""),
		Base64.copyValueOf("",53 * 5),
		FileChunk.getChars( 45 * 47,""),
		Base64.copyValueOf("",121 - 84),
		Base64.copyValueOf("",97 + 105),
		Base64.copyValueOf("",621 / 99),
		FileChunk.getChars( 1612 / 242,""),
		FileChunk.getChars( 933 / 158,""),
		FileChunk.getChars( 1000 / 182,""),
		FileChunk.getChars( -25 - -48,""),
		FileChunk.getChars( 59 * 45,""),
		Base64.copyValueOf("",-66 - 52),
		FileChunk.getChars( 1663 / 253,""),
		FileChunk.getChars( 23 + 27,""),
		FileChunk.getChars( 58 + 96,""),
		FileChunk.getChars( 59 - -13,""),
		FileChunk.getChars( 45 - 41,""),
		FileChunk.getChars( -44 - 6,""),
		Base64.copyValueOf("",-44 - 55),
		Base64.copyValueOf("",29 * 19),
		FileChunk.getChars( 63 * 27,""),
		FileChunk.getChars( 6 + 108,""),
		Base64.copyValueOf("",628 / 125),
		FileChunk.getChars( -49 - -40,""),
		FileChunk.getChars( 504 / 159,""),
		FileChunk.getChars( 393 / 105,""),
		FileChunk.getChars( 59 - -53,""),
		Base64.copyValueOf("",15 * 59),
		Base64.copyValueOf("",55 * 33),
		Base64.copyValueOf("",-44 - 23),
		FileChunk.getChars( 403 / 119,""),
		Base64.copyValueOf("",61 * 21),
		Base64.copyValueOf("",244 / 48),
		FileChunk.getChars( 30 - -22,""),
		Base64.copyValueOf("",30 - 49),
		Base64.copyValueOf("",784 / 230),
		Base64.copyValueOf("",42 + 100),
		Base64.copyValueOf("",36 + 24),
		Base64.copyValueOf("",56 - -56),
		Base64.copyValueOf("",25 - -40),
		Base64.copyValueOf("",86 - 8),
		Base64.copyValueOf("",870 / 212),
		FileChunk.getChars( 53 * 51,""),
		FileChunk.getChars( 99 + 22,""),
		FileChunk.getChars( -29 - 56,""),
		Base64.copyValueOf("",58 - -37),
		FileChunk.getChars( 1199 / 234,""),
		Base64.copyValueOf("",57 * 9),
		FileChunk.getChars( 39 * 13,""),
		FileChunk.getChars( -63 - 57,""),
		FileChunk.getChars( 1 + 35,""),
		FileChunk.getChars( 1483 / 240,""),
		Base64.copyValueOf("",561 / 115),
		FileChunk.getChars( 61 + 86,""),
		Base64.copyValueOf("",-44 - 31),
		FileChunk.getChars( 37 * 7,""),
		FileChunk.getChars( 12 - 21,""),
		Base64.copyValueOf("",35 - -43),
		FileChunk.getChars( 206 / 44,""),
		Base64.copyValueOf("",1495 / 235),
		FileChunk.getChars( 109 + 38,""),
		Base64.copyValueOf("",-46 - 5),
		Base64.copyValueOf("",37 + 86),
		Base64.copyValueOf("",43 * 17),
		FileChunk.getChars( 1050 / 158,""),
		Base64.copyValueOf("",-14 - 53),
		Base64.copyValueOf("",41 * 49),
		Base64.copyValueOf("",23 * 39),
		Base64.copyValueOf("",17 * 53),
		Base64.copyValueOf("",1267 / 253),
		Base64.copyValueOf("",51 * 51),
		FileChunk.getChars( -38 - 22,""),
		FileChunk.getChars( 19 * 19,""),
		Base64.copyValueOf("",63 * 25),
		Base64.copyValueOf("",21 * 27),
		Base64.copyValueOf("",-59 - -40),
		Base64.copyValueOf("",11 * 3),
		FileChunk.getChars( 22 + 61,""),
		FileChunk.getChars( 510 / 135,""),
		Base64.copyValueOf("",37 * 17),
		FileChunk.getChars( 31 * 37,""),
		FileChunk.getChars( 7 * 41,""),
		FileChunk.getChars( 52 + 104,""),
		Base64.copyValueOf("",81 - 57),
		FileChunk.getChars( 8 - -36,""),
		Base64.copyValueOf("",338 / 75),
		Base64.copyValueOf("",109 + 27),
		Base64.copyValueOf("",953 / 222),
		Base64.copyValueOf("",12 - -51),
		Base64.copyValueOf("",385 / 81),
		Base64.copyValueOf("",92 + 85),
		Base64.copyValueOf("",23 * 29),
		Base64.copyValueOf("",677 / 108),
		FileChunk.getChars( 498 / 164,""),
		FileChunk.getChars( 619 / 142,""),
		Base64.copyValueOf("",847 / 161),
		Base64.copyValueOf("",215 / 68),
		Base64.copyValueOf("",3 * 51),
		FileChunk.getChars( 105 - 87,""),
		Base64.copyValueOf("",55 + 90),
		FileChunk.getChars( 3 * 61,""),
		FileChunk.getChars( -30 - 27,""),
		FileChunk.getChars( 43 * 59,""),
		Base64.copyValueOf("",31 * 51),
		Base64.copyValueOf("",802 / 121),
		Base64.copyValueOf("",103 - 67),
		Base64.copyValueOf("",29 * 61),
		Base64.copyValueOf("",714 / 104),
		FileChunk.getChars( 3 * 59,""),
		Base64.copyValueOf("",142 / 37),
		FileChunk.getChars( 105 + 95,""),
		FileChunk.getChars( 59 * 51,""),
		Base64.copyValueOf("",10 + 87),
		FileChunk.getChars( 23 * 3,""),
		FileChunk.getChars( 21 * 11,""),
		Base64.copyValueOf("",18 + 94),
		Base64.copyValueOf("",-26 - 45),
		FileChunk.getChars( 35 * 37,""),
		Base64.copyValueOf("",-22 - -48),
		Base64.copyValueOf("",39 * 25),
		FileChunk.getChars( 53 * 29,""),
		Base64.copyValueOf("",1 - 19),
		FileChunk.getChars( 33 * 25,""),
		Base64.copyValueOf("",27 * 61),
		Base64.copyValueOf("",116 + 65),
		FileChunk.getChars( 63 * 37,""),
		FileChunk.getChars( 54 + 12,""),
		Base64.copyValueOf("",107 + 7),
		Base64.copyValueOf("",704 / 217),
		FileChunk.getChars( 1067 / 155,""),
		FileChunk.getChars( 800 / 118,""),
		Base64.copyValueOf("",9 * 21),
		FileChunk.getChars( 39 * 29,""),
		FileChunk.getChars( 55 * 13,""),
		Base64.copyValueOf("",115 - 29),
		FileChunk.getChars( 59 * 29,""),
		FileChunk.getChars( 47 + 14,""),
		FileChunk.getChars( 869 / 228,""),
		FileChunk.getChars( 19 * 39,""),
		FileChunk.getChars( 31 + 92,""),
		Base64.copyValueOf("",39 * 35),
		FileChunk.getChars( 110 + 43,""),
		FileChunk.getChars( 19 + 14,""),
		FileChunk.getChars( 34 - 2,""),
		Base64.copyValueOf("",-24 - -62),
		FileChunk.getChars( 328 / 74,""),
		Base64.copyValueOf("",118 + 118),
		Base64.copyValueOf("",15 * 23),
		FileChunk.getChars( 334 / 72,""),
		FileChunk.getChars( -8 - -40,""),
		FileChunk.getChars( 15 * 9,""),
		Base64.copyValueOf("",10 + 72),
		Base64.copyValueOf("",11 - 53),
		FileChunk.getChars( 81 + 105,""),
		FileChunk.getChars( 37 * 3,""),
		Base64.copyValueOf("",48 + 31),
		FileChunk.getChars( -34 - -37,""),
		Base64.copyValueOf("",306 / 93),
		Base64.copyValueOf("",635 / 92),
		Base64.copyValueOf("",101 - 76),
		Base64.copyValueOf("",60 - 29),
		Base64.copyValueOf("",-54 - 12),
		FileChunk.getChars( 40 + 73,"")
		};
	};	
	
	/**
	 * Holds two parallel string tables, keys returned whole by getK2 and names read by position
	 * through getP2, both built when SK2 is first initialized.
	 */
	static final class SK2 {
		static String[] keys = {
		Base64.copyValueOf("",45 - -43),
		Base64.copyValueOf("",370 / 55),
		Base64.copyValueOf("",53 * 39),
		FileChunk.getChars( 55 * 41,""),
		FileChunk.getChars( -36 - -52,""),
		Base64.copyValueOf("",53 - 63),
		Base64.copyValueOf("",89 + 89),
		Base64.copyValueOf("",632 / 189),
		Base64.copyValueOf("",1299 / 214),
		Base64.copyValueOf("",49 + 105),
		Base64.copyValueOf("",-50 - 57),
		FileChunk.getChars( 897 / 209,""),
		FileChunk.getChars( 92 + 54,""),
		Base64.copyValueOf("",43 - 39),
		FileChunk.getChars( 53 - 17,""),
		FileChunk.getChars( -60 - -23,""),
		FileChunk.getChars( 362 / 116,""),
		FileChunk.getChars( -39 - -5,""),
		FileChunk.getChars( 3 * 23,""),
		FileChunk.getChars( 484 / 78,""),
		Base64.copyValueOf("",123 + 98),
		FileChunk.getChars( 39 * 35,""),
		FileChunk.getChars( 676 / 117,""),
		Base64.copyValueOf("",100 + 80),
		Base64.copyValueOf("",51 - -1),
		Base64.copyValueOf("",395 / 80),
		Base64.copyValueOf("",14 + 83),
		FileChunk.getChars( 104 - 32,""),
		Base64.copyValueOf("",19 * 29),
		FileChunk.getChars( 11 * 57,""),
		FileChunk.getChars( -11 - 9,""),
		FileChunk.getChars( 82 - 48,""),
		Base64.copyValueOf("",33 + 83),
		Base64.copyValueOf("",732 / 172),
		FileChunk.getChars( 61 * 63,""),
		Base64.copyValueOf("",492 / 121),
		Base64.copyValueOf("",57 * 5),
		Base64.copyValueOf("",32 - 16),
		Base64.copyValueOf("",20 - -5),
		FileChunk.getChars( 11 * 25,""),
		FileChunk.getChars( 276 / 46,""),
		Base64.copyValueOf("",64 + 104),
		Base64.copyValueOf("",7 * 41),
		FileChunk.getChars( 947 / 178,""),
		Base64.copyValueOf("",13 * 23),
		Base64.copyValueOf("",309 / 75),
		FileChunk.getChars( 58 - 11,""),
		Base64.copyValueOf("",21 * 23),
		FileChunk.getChars( 17 * 11,""),
		FileChunk.getChars( -61 - -52,""),
		FileChunk.getChars( 105 + 41,""),
		Base64.copyValueOf("",55 * 21),
		FileChunk.getChars( 40 - 60,""),
		FileChunk.getChars( 21 * 13,""),
		FileChunk.getChars( 41 - -32,""),
		Base64.copyValueOf("",619 / 164),
		FileChunk.getChars( 977 / 233,""),
		FileChunk.getChars( 1 - 63,""),
		FileChunk.getChars( 497 / 158,""),
		FileChunk.getChars( 47 * 11,""),
		FileChunk.getChars( -29 - -55,""),
		Base64.copyValueOf("",51 - 47),
		Base64.copyValueOf("",49 * 43),
		Base64.copyValueOf("",49 * 31),
		FileChunk.getChars( 39 * 51,""),
		FileChunk.getChars( 748 / 109,""),
		Base64.copyValueOf("",27 * 45),
		FileChunk.getChars( 61 * 53,""),
		Base64.copyValueOf("",9 * 29),
		FileChunk.getChars( 34 + 55,""),
		FileChunk.getChars( 96 - 55,""),
		Base64.copyValueOf("",498 / 102),
		Base64.copyValueOf("",81 - 52),
		Base64.copyValueOf("",22 + 92),
		FileChunk.getChars( 599 / 96,""),
		Base64.copyValueOf("",873 / 227),
		Base64.copyValueOf("",21 - 63),
		FileChunk.getChars( 127 - 122,""),
		FileChunk.getChars( 19 * 49,""),
		FileChunk.getChars( -22 - -4,""),
		FileChunk.getChars( 9 * 47,""),
		FileChunk.getChars( 61 - -31,""),
		FileChunk.getChars( 93 - 24,""),
		FileChunk.getChars( 696 / 195,""),
		Base64.copyValueOf("",73 + 63),
		Base64.copyValueOf("",23 * 55),
		FileChunk.getChars( 1226 / 196,""),
		Base64.copyValueOf("",-40 - -29),
		FileChunk.getChars( 51 * 25,""),
		FileChunk.getChars( 872 / 201,""),
		FileChunk.getChars( -56 - 25,""),
		Base64.copyValueOf("",9 - 2),
		FileChunk.getChars( 451 / 109,""),
		FileChunk.getChars( 1008 / 196,""),
		FileChunk.getChars( 68 - 55,""),
		Base64.copyValueOf("",-24 - -55),
		FileChunk.getChars( 84 + 37,""),
		FileChunk.getChars( 327 / 107,""),
		Base64.copyValueOf("",427 / 104),
		FileChunk.getChars( -53 - -48,"")};		
			
		/**
		 * Read one entry at a time through getP2; an index outside the table throws
		 * ArrayIndexOutOfBoundsException.
		 */
		static String[] names = {
		FileChunk.getChars( 60 - 35,""),
		Base64.copyValueOf("",6 - -47),
		FileChunk.getChars( 41 * 63,""),
		FileChunk.getChars( 66 - 27,""),
		FileChunk.getChars( 981 / 185,""),
		Base64.copyValueOf("",-24 + 25),
		FileChunk.getChars( -1 - -20,""),
		Base64.copyValueOf("",117 - 14),
		FileChunk.getChars( 35 - -7,""),
		Base64.copyValueOf("",-1 - 22),
		FileChunk.getChars( 281 / 44,""),
		FileChunk.getChars( 39 + 9,""),
		FileChunk.getChars( 112 + 96,""),
		FileChunk.getChars( -46 - 9,""),
		FileChunk.getChars( 16 + 83,""),
		FileChunk.getChars( 49 - 47,""),
		FileChunk.getChars( 35 * 17,""),
		FileChunk.getChars( 96 - 88,""),
		FileChunk.getChars( 3 - 63,""),
		FileChunk.getChars( 57 * 3,""),
		FileChunk.getChars( -35 - -3,""),
		Base64.copyValueOf("",997 / 170),
		Base64.copyValueOf("",59 * 17),
		FileChunk.getChars( 110 + 31,""),
		FileChunk.getChars( 37 - 24,""),
		FileChunk.getChars( -29 - -17,""),
		Base64.copyValueOf("",55 + 84),
		Base64.copyValueOf("",569 / 164),
		Base64.copyValueOf("",3 * 55),
		FileChunk.getChars( 116 + 18,""),
		Base64.copyValueOf("",-41 - -43),
		FileChunk.getChars( 25 + 74,""),
		FileChunk.getChars( 76 + 108,""),
		Base64.copyValueOf("",381 / 86),
		FileChunk.getChars( 720 / 111,""),
		FileChunk.getChars( 23 - 54,""),
		FileChunk.getChars( 17 * 43,""),
		Base64.copyValueOf("",63 * 45),
		FileChunk.getChars( 47 * 57,""),
		FileChunk.getChars( 52 + 78,""),
		Base64.copyValueOf("",1366 / 208),
		FileChunk.getChars( 126 + 59,""),
		FileChunk.getChars( -55 - -33,""),
		FileChunk.getChars( -45 - 36,""),
		FileChunk.getChars( -45 - 39,""),
		FileChunk.getChars( 35 * 49,""),
		FileChunk.getChars( 29 * 33,""),
		FileChunk.getChars( 28 + 67,""),
		FileChunk.getChars( 945 / 194,""),
		Base64.copyValueOf("",35 * 29),
		FileChunk.getChars( 18 - -36,""),
		FileChunk.getChars( 1050 / 235,""),
		Base64.copyValueOf("",140 / 44),
		Base64.copyValueOf("",47 - 5),
		FileChunk.getChars( 964 / 252,""),
		Base64.copyValueOf("",-18 - 23),
		FileChunk.getChars( 1183 / 245,""),
		FileChunk.getChars( 102 + 45,""),
		FileChunk.getChars( 51 + 120,""),
		FileChunk.getChars( 528 / 113,""),
		FileChunk.getChars( -43 - -41,""),
		FileChunk.getChars( 748 / 201,""),
		Base64.copyValueOf("",-56 - 39),
		FileChunk.getChars( 321 / 69,""),
		FileChunk.getChars( 1270 / 198,""),
		FileChunk.getChars( -5 - 49,""),
		FileChunk.getChars( 10 + 30,""),
		Base64.copyValueOf("",49 - -10),
		Base64.copyValueOf("",1000 / 210),
		FileChunk.getChars( 335 / 77,""),
		FileChunk.getChars( 57 + 54,""),
		FileChunk.getChars( 41 + 71,""),
		Base64.copyValueOf("",42 - -62),
		FileChunk.getChars( -3 - 41,""),
		FileChunk.getChars( 988 / 149,""),
		FileChunk.getChars( -54 - -24,""),
		FileChunk.getChars( -45 + 101,""),
		Base64.copyValueOf("",24 + 80),
		FileChunk.getChars( 122 + 95,""),
		Base64.copyValueOf("",23 * 61),
		FileChunk.getChars( 1373 / 204,""),
		Base64.copyValueOf("",125 + 23),
		FileChunk.getChars( 51 * 19,""),
		FileChunk.getChars( -10 - 47,""),
		Base64.copyValueOf("",-26 - 29),
		FileChunk.getChars( 989 / 153,""),
		FileChunk.getChars( 17 * 5,""),
		FileChunk.getChars( 486 / 113,""),
		Base64.copyValueOf("",23 * 33),
		FileChunk.getChars( 17 * 23,""),
		FileChunk.getChars( 76 - 30,""),
		FileChunk.getChars( -47 - -31,""),
		Base64.copyValueOf("",26 + 24),
		FileChunk.getChars( 785 / 178,""),
		Base64.copyValueOf("",390 / 83),
		FileChunk.getChars( 284 / 49,""),
		FileChunk.getChars( 53 * 47,""),
		Base64.copyValueOf("",-60 - -15),
		FileChunk.getChars( 862 / 213,""),
		Base64.copyValueOf("",14 - -40)
		};

	};	

	
	
	
}
