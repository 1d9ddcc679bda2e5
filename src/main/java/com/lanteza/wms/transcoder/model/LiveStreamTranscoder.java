/*
 * Runs transcoding for one live stream. It extends LiveStreamTranscoderBase, loads a transcode
 * template into a TranscoderStream and hands incoming packets and metadata to a TranscoderSession.
 * Construction runs a license check. init must run before packets arrive, because it resolves the
 * template and reads tuning properties before it initializes the session and the stream object.
 * Packets and metadata reach the session only while the LicenseHolder reports valid. Registered
 * ILiveStreamTranscoderActionNotify listeners are called at each lifecycle and setup step, and
 * each notify method works on a snapshot of the listener set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Both objects are created with the transcoder but are set up only when init calls their init
	 * methods. close and shutdown act on both, the stream object first.
	 */
	private TranscoderSession transcoderSession = new TranscoderSession();
	private TranscoderStream transcoderStream = new TranscoderStream();
	
	/**
	 * Decode and encode buffer counts. These are defaults, and init replaces each one with its
	 * matching property when that property is present.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	/**
	 * Defaults to 5000 and init may override it from properties. It has a getter but no setter, so
	 * init is the only place it changes.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;

	/**
	 * Packet sorting settings: whether to sort, the buffer size and the flush interval. Other code
	 * reads them through the getters, and init can override each from properties.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;

	/**
	 * Both are filled in init from the application's transcoder context. templateDir is then
	 * expanded with vhost and application variables before any template is looked up.
	 */
	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * Guarded by synchronizing on the set itself. Because it is a HashSet, adding the same
	 * listener twice keeps one entry, and the order in which listeners are called is unspecified.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

	/**
	 * The assumed source frame rate (29.97) and the upper bound on frame rate (80). init and the
	 * setters can override both.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80;
	
	/**
	 * Checked before every packet and metadata hand-off. When it is invalid, those calls do
	 * nothing.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	/**
	 * The stream passed to init, kept so getStream can return it. It is null until init or
	 * setStream runs.
	 */
	private IMediaStream stream = null;
	
	/**
	 * Flag read through its getter, default true, which init can override from properties.
	 */
	private boolean addTranscoderInfoToOnMetadata = true;
	
	/**
	 * Runs a license check before the object can be used. It takes two values from
	 * MediaStreamBase.sinfo, derives a string from them with RTMPRequestAdapter.fS, and requires
	 * two check strings built from further sinfo values to appear in that string. If either check
	 * fails, it throws LicensingException. The catch turns any other exception raised during the
	 * check, such as a missing or wrongly typed entry, into the same LicensingException, so
	 * callers only ever see that one type.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			String lp = (String) MediaStreamBase.sinfo.get("");
			byte[] lk = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String decryptedStr = RTMPRequestAdapter.fS(lk, lp);
			
			String licenseCheckStr = "" + (String) MediaStreamBase.sinfo.get(Base64.copyValueOf("", 53 + 72)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137));
			// indexOf returns a value below zero when the check string appears nowhere in the
			// derived string, so only that case fails.
			if (decryptedStr.indexOf(licenseCheckStr) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			licenseCheckStr = "" + (String) MediaStreamBase.sinfo.get(FileChunk.getChars(9 * 29, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143));
			if (decryptedStr.indexOf(licenseCheckStr) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Same as the one-argument form, with warning logging turned on.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Decides from two system properties whether the native transcoder can be used. Nothing is
	 * loaded here; the method only compares strings.
	 */
	public static boolean isTranscoderAvailable(boolean bLogWarning)
	{
		boolean bAvailable = false;
		
		String oemProductID = System.getProperty(FileChunk.getChars(870 / 249, ""));
		
		String propNativeLibPath = System.getProperty(FileChunk.getChars(1537 / 238, ""));
		// When no explicit path property is set, an OS-specific default is chosen for Windows,
		// Linux and macOS. On any other OS the path stays null and the method returns false.
		if (propNativeLibPath==null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				propNativeLibPath = Base64.copyValueOf("", 127/42);
			else if (SystemUtils.IS_OS_LINUX)
				propNativeLibPath = Base64.copyValueOf("", 61 * 45);
			else if (SystemUtils.IS_OS_MAC_OSX)
				propNativeLibPath = Base64.copyValueOf("", -46 + 4);
		}

		// Three conditions must all hold: the product ID is set, the path equals one of two
		// accepted values, and the product ID equals the expected value. A null on either side
		// makes the test fail rather than throw.
		if (oemProductID!=null && (propNativeLibPath != null && (propNativeLibPath.equals(FileChunk.getChars(38 + 10, "")) || propNativeLibPath.equals(Base64.copyValueOf("", 656/107))) && oemProductID.equals(Base64.copyValueOf("", 198/33))))
			bAvailable = true;
		
		// The warning includes both the path and the product ID, so a failed check can be
		// diagnosed from the log alone.
		if (bLogWarning && !bAvailable)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(52 + 4, "") + propNativeLibPath + FileChunk.getChars(1009/230, "") + oemProductID);
		}
		
		return bAvailable;
	}
	
	/**
	 * Sets up the transcoder for one stream in a fixed order. Listeners hear of the start before
	 * the base class is initialized. The template is resolved and loaded between the
	 * before-template and after-template notifications. Properties are read next. Only after that
	 * are the session and the stream object initialized, followed by the stop notification.
	 */
	@Override
	public void init(String streamName, IMediaStream mediaStream, String sessionID, IApplicationInstance appInstance, LiveStreamTranscoderItem provider)
	{
		notifyInitStart(streamName, sessionID, appInstance, provider);
		
		super.init(streamName, mediaStream, sessionID, appInstance, provider);
		this.stream = mediaStream;
		
		// The template name and directory come from the application-level context, so every stream
		// in the application starts from the same template list and directory.
		LiveStreamTranscoderApplicationContext appContext = appInstance.getTranscoderApplicationContext();
		templateName = appContext.getTemplateName();
		templateDir = appContext.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();

		// These are the variables available when expanding the template directory: vhost name,
		// vhost home path, application name and application instance name.
		Map<String, String> envvars = new HashMap<String, String>();
		envvars.put(Base64.copyValueOf("", 15 * 53), vhost.getName());
		envvars.put(Base64.copyValueOf("", 179/43), vhost.getHomePath());
		envvars.put(Base64.copyValueOf("", 1213 / 238), appInstance.getApplication().getName());
		envvars.put(FileChunk.getChars(157/33, ""), appInstance.getName());

		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, envvars);
		
		notifyInitBeforeLoadTemplate();
		
		// Each entry of the template list is tried in turn. Blank entries are skipped, and the
		// first entry that resolves to a template is loaded.
		String tplist[] = templateName.split("");
		for (int i = 0; i < tplist.length; i++)
		{
			String tp = tplist[i].trim();
			if (tp.length() > 0)
			{
				// A token in the entry is replaced with the stream name, so one entry can map each
				// stream to its own template file.
				tp = tp.replace(FileChunk.getChars(638/183, ""), streamName);
				String physicalPath = templateDir + "" + tp;
				String templateURL = null;

				// A local file under the expanded template directory is preferred. The
				// configuration URL is consulted only when no such file exists.
				if (templateURL == null && new File(physicalPath).exists())
					templateURL = URLUtils.pathToFileURL(physicalPath);
				if (templateURL == null)
				{
					// When the bootstrap has a configuration URL, a query naming the vhost, the
					// application and the template file is appended to it. The query is used first
					// to ask whether that template exists, and then to form the URL that gets
					// loaded.
					String configURL = Bootstrap.getConfigURL();
					if (configURL != null)
					{
						String streamFile = tp;
						String vhostName = vhost.getName();
						String appName = appInstance.getApplication().getName();
						if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configURL, FileChunk.getChars(678/218, "") + URLUtils.encodeValue(vhostName) + Base64.copyValueOf("", 1078/243) + URLUtils.encodeValue(Base64.copyValueOf("", 885/136)) + Base64.copyValueOf("", 35*5) + URLUtils.encodeValue(appName) + Base64.copyValueOf("", 8-(-35)) + URLUtils.encodeValue(streamFile))))
						{
							templateURL = URLUtils.appendParamsToUrl(configURL, FileChunk.getChars(-66-(-7), "") + URLUtils.encodeValue(vhostName) + Base64.copyValueOf("", -33 - 37) + URLUtils.encodeValue(FileChunk.getChars(94-72, "")) + Base64.copyValueOf("", 780/154) + URLUtils.encodeValue(appName) + Base64.copyValueOf("", 611/103) + URLUtils.encodeValue(streamFile));
						}
					}
				}

				// Loading stops at the first template found, so later entries in the list are
				// ignored. If no entry resolves, nothing is loaded here and init continues without
				// a template.
				if (templateURL != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(164/44, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(1172/183, "") + templateURL);
					TranscoderStreamUtils.loadTemplate(this, transcoderStream, templateURL);
					break;
				}
			}
		}
		
		notifyInitAfterLoadTemplate();

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The stream's toString is evaluated only when debug logging is enabled.
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.getChars(-41-(-49), "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(346/76, "") + transcoderStream.toString());

		
		// Each lookup passes the field's current value as the default. A missing property
		// therefore keeps whatever the field holds at this point, whether that is the initial
		// default, a setter value, or a value a listener set during the template notifications.
		videoDecodingBuffers = super.properties.getPropertyInt(FileChunk.getChars(862/131, ""), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.copyValueOf("", 57*47), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(Base64.copyValueOf("", -40-(-44)), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(FileChunk.getChars(1186/220, ""), audioEncodingBuffers);

		sortPackets = super.properties.getPropertyBoolean(FileChunk.getChars(57*27, ""), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(Base64.copyValueOf("", 61+28), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(Base64.copyValueOf("", 438/99), sortFlushInterval);
			
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.copyValueOf("", 65+114), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = super.properties.getPropertyDouble(FileChunk.getChars(110+110, ""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.copyValueOf("", 392/124), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(FileChunk.getChars(37*47, ""), addTranscoderInfoToOnMetadata);

		// The session is initialized before the stream object. Both receive this transcoder and
		// the transcoderStream the template was loaded into.
		transcoderSession.init(this, transcoderStream);
		transcoderStream.init(this, transcoderStream);
		
		notifyInitStop();
	}

	/**
	 * Reports whether transcoderStream holds any content; init fills it by loading a template.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcoderStream.isEmpty();
	}

	/**
	 * Joins the vhost name, the application instance's context string and the stream name into one
	 * identifier.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
	}
	
	/**
	 * Looks up the decoder implementation for an audio codec. The property key embeds the codec
	 * name that FLVUtils gives for the codec number, and the result is 0 when no such property
	 * exists.
	 */
	public int getDecoderAudioImplementation(int audioCodec)
	{
		int decType = 0;
		
		String streamTypeStr = FLVUtils.audioCodecToString(audioCodec);
		int defDecType = decType;
		decType = super.properties.getPropertyInt(Base64.copyValueOf("", 279/70) + streamTypeStr + Base64.copyValueOf("", 45-3), defDecType);
		
		return decType;
	}
	
	/**
	 * Video counterpart of getDecoderAudioImplementation. It uses its own key prefix and suffix
	 * and the same default of 0.
	 */
	public int getDecoderVideoImplementation(int videoCodec)
	{
		int decType = 0;
		
		String streamTypeStr = FLVUtils.videoCodecToString(videoCodec);
		int defDecType = decType;
		decType = super.properties.getPropertyInt(Base64.copyValueOf("", 63*11) + streamTypeStr + FileChunk.getChars(59+126, ""), defDecType);
		
		return decType;
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcoderSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcoderStream;
	}

	/**
	 * Packets reach the session only while the license is valid. Otherwise they are dropped
	 * without an error or a log entry.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder.isValid())
		{
			transcoderSession.handlePacket(stream, packet);
		}
	}

	/**
	 * Uses the same license gate as handlePacket. sampleTS and bParse are passed through
	 * unchanged.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long sampleTS, boolean bParse)
	{
		if (licenseHolder.isValid())
		{
			transcoderSession.handleOnMetadata(stream, packet, sampleTS, bParse);
		}
	}

	/**
	 * Listeners are notified before the session resets the stream.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcoderSession.resetStream(stream);
	}

	/**
	 * The stream object is closed before the session. Unlike reset and shutdown, close notifies no
	 * listener.
	 */
	public void close(IMediaStream stream)
	{
		transcoderStream.close(this);
		transcoderSession.close(stream);
	}

	/**
	 * Shutdown is bracketed by start and stop notifications, and the stream object is shut down
	 * before the session.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();

		transcoderStream.shutdown(this);
		transcoderSession.shutdown(stream);
		
		notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	/**
	 * Setters like this one only change the field. init later overwrites the value when a matching
	 * property exists, so a value set before init lasts only if that property is absent.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * init replaces this with the context's template name, so a value set before init does not
	 * last. Setting it after init does not reload the template.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	/**
	 * init overwrites this with the context's directory and then expands it. Setting it after init
	 * does not reload anything.
	 */
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * A listener added while a notification is running is not called by that notification, because
	 * each notification iterates a snapshot.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		boolean removed = false;
		synchronized(actionListeners)
		{
			removed = actionListeners.remove(actionNotify);
		}
		return removed;
	}

	/**
	 * Takes the snapshot under the lock so listeners run without the lock held, and so a listener
	 * that adds or removes listeners during a callback cannot disturb the running loop. It returns
	 * null rather than an empty list when no listener is registered, and every caller checks for
	 * null.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size()>0)
			{
				copiedActionNotifyList = new ArrayList<ILiveStreamTranscoderActionNotify>();
				copiedActionNotifyList.addAll(actionListeners);
			}
		}
		return copiedActionNotifyList;		
	}

	/**
	 * Called at the very start of init, before the base class is initialized, so it passes the
	 * init arguments straight to the listeners.
	 */
	public void notifyInitStart(String streamName, String sessionID, IApplicationInstance appInstance, LiveStreamTranscoderItem provider)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();

		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				// Each listener is isolated: an exception from one is logged as a warning with its
				// toString, and the remaining listeners are still called.
				try
				{
					actionNotify.onInitStart(this, streamName, sessionID, appInstance, provider);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 136/43) + e.toString());
				}
			}
		}		
	}

	/**
	 * The last step of init, after the session and the stream object have been initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();

		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(43-53, "") + e.toString());
				}
			}
		}		
	}

	/**
	 * Called before anything is shut down, so listeners can still reach the live session and
	 * stream object.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-55-(-57), "") + e.toString());
				}
			}
		}		
	}

	/**
	 * Called after both the stream object and the session have been shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 101 + 35) + e.toString());
				}
			}
		}		
	}

	/**
	 * Called from resetStream before the session reset.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(362/69, "") + e.toString());
				}
			}
		}		
	}

	/**
	 * Called after the template directory is expanded and before any template is looked up. A
	 * listener can still change the template name or directory here through the setters, and the
	 * search will use the new values.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 17+26) + e.toString());
				}
			}
		}		
	}

	/**
	 * Called after the template search, whether or not a template was found, and before properties
	 * are read. A value a listener sets here becomes the default for the property lookups that
	 * follow.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 302/56) + e.toString());
				}
			}
		}		
	}

	/**
	 * Passes the source video bitrate, in bits per second as the caller computed it, to each
	 * listener unchanged.
	 */
	public void notifyCalculateSourceVideoBitrate(long bitsPerSecond)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onCalculateSourceVideoBitrate(this, bitsPerSecond);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(21-(-31), "") + e.toString());
				}
			}
		}
	}

	/**
	 * Audio counterpart of the video bitrate notification; each listener gets the value unchanged.
	 */
	public void notifyCalculateSourceAudioBitrate(long bitsPerSecond)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onCalculateSourceAudioBitrate(this, bitsPerSecond);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(16-41, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Called when a session destination is created. This notification and the other session
	 * notifications hand listeners the object concerned together with this transcoder.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination transcoderDestination)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onSessionDestinationCreate(this, transcoderDestination);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", -15-(-22)) + e.toString());
				}
			}
		}		
	}

	/**
	 * Video and audio encodes each have separate create, init and setup notifications. Data
	 * encodes have create and init only.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onSessionVideoEncodeCreate(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 51*45) + e.toString());
				}
			}
		}		
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onSessionAudioEncodeCreate(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 815/215) + e.toString());
				}
			}
		}		
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onSessionDataEncodeCreate(this, dataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-25-62, "") + e.toString());
				}
			}
		}		
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onSessionVideoEncodeInit(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1+118, "") + e.toString());
				}
			}
		}		
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onSessionAudioEncodeInit(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 9*31) + e.toString());
				}
			}
		}		
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onSessionDataEncodeInit(this, dataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 1849) + e.toString());
				}
			}
		}		
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode videoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onSessionVideoEncodeSetup(this, videoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 5*29) + e.toString());
				}
			}
		}		
	}
	
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode audioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onSessionAudioEncodeSetup(this, audioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(55*43, "") + e.toString());
				}
			}
		}		
	}

	/**
	 * Reports encode-side codec details together with the encode they belong to. The decode-side
	 * variants below pass only the codec info.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode transcoderSessionVideoEncode, MediaCodecInfoVideo videoCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onSessionVideoEncodeCodecInfo(this, transcoderSessionVideoEncode, videoCodecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(109-38, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode transcoderSessionAudioEncode, MediaCodecInfoAudio audioCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onSessionAudioEncodeCodecInfo(this, transcoderSessionAudioEncode, audioCodecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.copyValueOf("", 49-24) + e.toString());
				}
			}
		}		
	}

	/**
	 * Decode-side codec info for the source video, with no encode object attached.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo videoCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onSessionVideoDecodeCodecInfo(this, videoCodecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(17*41, "") + e.toString());
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio audioCodecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onSessionAudioDecodeCodecInfo(this, audioCodecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(15-(-5), "") + e.toString());
				}
			}
		}
	}

	/**
	 * Registration and unregistration of a stream name group are each reported with the group
	 * object.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onRegisterStreamNameGroup(this, transcoderStreamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(335/68, "") + e.toString());
				}
			}
		}		
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> copiedActionNotifyList = copyActionListeners();
		
		if (copiedActionNotifyList!=null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : copiedActionNotifyList)
			{
				try
				{
					actionNotify.onUnregisterStreamNameGroup(this, transcoderStreamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(7-(-39), "") + e.toString());
				}
			}
		}		
	}

	/**
	 * There is no setter, so only init changes this value.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * Delegates to the session, which decides from nextPTS whether transcoding is active.
	 */
	public boolean isTranscoderActive(long nextPTS)
	{
		return transcoderSession.isSessionActive(nextPTS);
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Replaces the stream that init stored. It does not re-run init or touch the session.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
}
