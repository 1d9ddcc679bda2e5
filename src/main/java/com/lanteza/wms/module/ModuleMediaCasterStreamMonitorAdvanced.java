/*
 * Watches the health of streams fed by media casters and forces resets of casters found unhealthy.
 * On start the module reads its thresholds from the application properties and registers itself as
 * the media caster validator. During each validation pass, onValidateMediaCaster samples a
 * per-stream MediaStreamMonitor, created lazily, for each caster that is not type 1 and has a
 * stream, and records unhealthy casters in badStreams. onValidateMediaCastersStop then drains that
 * set, optionally widens it to every stream sharing a name group, and calls forceReset on the
 * affected casters. The monitors map and badStreams are shared between callbacks, and each is
 * guarded by synchronizing on itself.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
import com.lanteza.wms.util.ModuleUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ModuleMediaCasterStreamMonitorAdvanced extends ModuleBase implements IMediaCasterValidateMediaCaster
{
	/**
	 * These defaults apply when the application properties lack the matching key.
	 * getOrCreateMonitor copies them into each new monitor, so a monitor that already exists keeps
	 * the values it was built with.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	/**
	 * Negative tolerances are kept as signed ints and passed unchanged to the monitor.
	 */
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	/**
	 * These per-track timeouts default to zero and are passed to the monitor as is; what zero
	 * means there is decided by MediaStreamMonitor.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	protected boolean streamMonitorResetNameGroups = false;
	protected boolean streamMonitorDebug = false;

	/**
	 * Set in onAppStart. getOrCreateMonitor reads it for its log line, so monitors must not be
	 * created before the application starts.
	 */
	protected IApplicationInstance appInstance = null;

	/**
	 * Holds one monitor per stream, looked up by the stream object. It is guarded by its own lock.
	 * Entries are removed when a stream is destroyed and all are cleared when the application
	 * stops.
	 */
	protected Map<IMediaStream, MediaStreamMonitor> monitors = new HashMap<IMediaStream, MediaStreamMonitor>();


	/**
	 * Each lookup falls back to the field's current value, so a missing key keeps the default.
	 * Registration as validator comes last, so validation callbacks only arrive after every
	 * setting is loaded.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		String fullname = appInstance.getContextStr();
		getLogger().info(FileChunk.getChars(64 - 59, "")+fullname+"");

		WMSProperties props = appInstance.getProperties();

		streamMonitorStreamStartTimeout = props.getPropertyInt(FileChunk.getChars(109 - 11, ""), streamMonitorStreamStartTimeout);
		streamMonitorStreamTimeout = props.getPropertyInt(Base64.copyValueOf("", 117 + 87), streamMonitorStreamTimeout);
		streamMonitorVideoStartTimeout = props.getPropertyInt(FileChunk.getChars(1 + 78, ""), streamMonitorVideoStartTimeout);
		streamMonitorVideoTimeout = props.getPropertyInt(Base64.copyValueOf("", -39 - -50), streamMonitorVideoTimeout);
		streamMonitorAudioStartTimeout = props.getPropertyInt(FileChunk.getChars(504 / 143, ""), streamMonitorAudioStartTimeout);
		streamMonitorAudioTimeout = props.getPropertyInt(Base64.copyValueOf("", 88 + 42), streamMonitorAudioTimeout);

		streamMonitorVideoTCToleranceEnable = props.getPropertyBoolean(Base64.copyValueOf("", 51 + 50), streamMonitorVideoTCToleranceEnable);
		streamMonitorVideoTCPosTolerance = props.getPropertyInt(FileChunk.getChars(-39 - 52, ""), streamMonitorVideoTCPosTolerance);
		streamMonitorVideoTCNegTolerance = props.getPropertyInt(Base64.copyValueOf("", 41 * 15), streamMonitorVideoTCNegTolerance);

		streamMonitorAudioTCToleranceEnable = props.getPropertyBoolean(FileChunk.getChars(1215 / 201, ""), streamMonitorAudioTCToleranceEnable);
		streamMonitorAudioTCPosTolerance = props.getPropertyInt(FileChunk.getChars(-34 - -6, ""), streamMonitorAudioTCPosTolerance);
		streamMonitorAudioTCNegTolerance = props.getPropertyInt(Base64.copyValueOf("", 92 - 21), streamMonitorAudioTCNegTolerance);

		streamMonitorDataTCToleranceEnable = props.getPropertyBoolean(FileChunk.getChars(8 + 107, ""), streamMonitorDataTCToleranceEnable);
		streamMonitorDataTCPosTolerance = props.getPropertyInt(Base64.copyValueOf("", 11 * 11), streamMonitorDataTCPosTolerance);
		streamMonitorDataTCNegTolerance = props.getPropertyInt(FileChunk.getChars(54 - 62, ""), streamMonitorDataTCNegTolerance);
		
		streamMonitorAVSyncToleranceEnable = props.getPropertyBoolean(FileChunk.getChars(61 * 37, ""), streamMonitorAVSyncToleranceEnable);
		streamMonitorAVSyncTolerance = props.getPropertyInt(Base64.copyValueOf("", 55 - -55), streamMonitorAVSyncTolerance);


		streamMonitorResetNameGroups = props.getPropertyBoolean(Base64.copyValueOf("", 116 + 43), streamMonitorResetNameGroups);
		streamMonitorDebug = props.getPropertyBoolean(Base64.copyValueOf("", -2 - -28), streamMonitorDebug);

		// With debug on, each loaded setting is logged once at start, except the debug flag
		// itself.
		if (streamMonitorDebug)
		{
			getLogger().info(Base64.copyValueOf("", -10 - 29)+streamMonitorStreamStartTimeout);
			getLogger().info(Base64.copyValueOf("", 17 * 55)+streamMonitorStreamTimeout);
			getLogger().info(Base64.copyValueOf("", 100 - 83)+streamMonitorVideoStartTimeout);
			getLogger().info(FileChunk.getChars(37 * 31, "")+streamMonitorVideoTimeout);
			getLogger().info(Base64.copyValueOf("", 1077 / 254)+streamMonitorAudioStartTimeout);
			getLogger().info(Base64.copyValueOf("", 527 / 97)+streamMonitorAudioTimeout);
			getLogger().info(Base64.copyValueOf("", 865 / 128)+streamMonitorVideoTCToleranceEnable);
			getLogger().info(FileChunk.getChars(61 * 29, "")+streamMonitorVideoTCPosTolerance);
			getLogger().info(Base64.copyValueOf("", -30 - -62)+streamMonitorVideoTCNegTolerance);
			getLogger().info(FileChunk.getChars(27 * 37, "")+streamMonitorAudioTCToleranceEnable);
			getLogger().info(FileChunk.getChars(39 * 55, "")+streamMonitorAudioTCPosTolerance);
			getLogger().info(FileChunk.getChars(19 - 12, "")+streamMonitorAudioTCNegTolerance);
			getLogger().info(FileChunk.getChars(13 * 5, "")+streamMonitorDataTCToleranceEnable);
			getLogger().info(FileChunk.getChars(35 * 57, "")+streamMonitorDataTCPosTolerance);
			getLogger().info(FileChunk.getChars(1106 / 185, "")+streamMonitorDataTCNegTolerance);
			getLogger().info(FileChunk.getChars(1173 / 232, "")+streamMonitorAVSyncToleranceEnable);
			getLogger().info(Base64.copyValueOf("", 40 + 71)+streamMonitorAVSyncTolerance);
			getLogger().info(Base64.copyValueOf("", 103 + 64)+streamMonitorResetNameGroups);
		}

		// Registering this module with the instance is what makes it receive the
		// onValidateMediaCasters callbacks.
		appInstance.setMediaCasterValidator(this);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		int n = 0;
		// The size is read under the same lock as the clear, so the logged count matches the
		// entries dropped.
		synchronized(monitors)
		{
			n = monitors.size();
			monitors.clear();
		}

		String fullname = appInstance.getContextStr();
		getLogger().info(FileChunk.getChars(237 / 54, "")+fullname+Base64.copyValueOf("", 739 / 131)+n);

		// Unregistering keeps further validation passes from reaching a stopped module.
		appInstance.setMediaCasterValidator(null);
	}

	public void onStreamCreate(IMediaStream stream)
	{
	}

	/**
	 * Removing the monitor means a later stream mapped to the same key gets a new monitor instead
	 * of stale health state.
	 */
	public void onStreamDestroy(IMediaStream stream)
	{
		synchronized(monitors)
		{
			monitors.remove(stream);
		}
	}


	// monitors

	private final MediaStreamMonitor getOrCreateMonitor(IMediaStream stream)
	{
		// Lookup and creation share one lock, so two concurrent validations of the same stream
		// cannot build two monitors. All settings are applied and init(stream) is called before
		// put, so any monitor visible in the map is already configured.
		MediaStreamMonitor monitor = null;
		synchronized(monitors)
		{
			monitor = monitors.get(stream);
			if (monitor == null)
			{
				getLogger().info(Base64.copyValueOf("", 1024 / 160)+appInstance.getContextStr()+Base64.copyValueOf("", 29 * 55)+stream.getName());
				monitor = new MediaStreamMonitor();

				monitor.setStreamMonitorStreamStartTimeout(streamMonitorStreamStartTimeout);
				monitor.setStreamMonitorStreamTimeout(streamMonitorStreamTimeout);
				monitor.setStreamMonitorVideoTCToleranceEnable(streamMonitorVideoTCToleranceEnable);
				monitor.setStreamMonitorVideoTCPosTolerance(streamMonitorVideoTCPosTolerance);
				monitor.setStreamMonitorVideoTCNegTolerance(streamMonitorVideoTCNegTolerance);
				monitor.setStreamMonitorAudioTCToleranceEnable(streamMonitorAudioTCToleranceEnable);
				monitor.setStreamMonitorAudioTCPosTolerance(streamMonitorAudioTCPosTolerance);
				monitor.setStreamMonitorAudioTCNegTolerance(streamMonitorAudioTCNegTolerance);
				monitor.setStreamMonitorDataTCToleranceEnable(streamMonitorDataTCToleranceEnable);
				monitor.setStreamMonitorDataTCPosTolerance(streamMonitorDataTCPosTolerance);
				monitor.setStreamMonitorDataTCNegTolerance(streamMonitorDataTCNegTolerance);
				monitor.setStreamMonitorAVSyncToleranceEnable(streamMonitorAVSyncToleranceEnable);
				monitor.setStreamMonitorAVSyncTolerance(streamMonitorAVSyncTolerance);
				monitor.setStreamMonitorVideoStartTimeout(streamMonitorVideoStartTimeout);
				monitor.setStreamMonitorVideoTimeout(streamMonitorVideoTimeout);
				monitor.setStreamMonitorAudioStartTimeout(streamMonitorAudioStartTimeout);
				monitor.setStreamMonitorAudioTimeout(streamMonitorAudioTimeout);

				// The flag is only ever switched on here; with debug off, the monitor keeps its
				// own default.
				if(streamMonitorDebug)
					monitor.debugLog = true;

				monitor.init(stream);
				monitors.put(stream, monitor);
			}
		}
		return monitor;
	}
	
	/**
	 * Builds the key by joining the stream extension and the stream name. A caster without a
	 * stream gets fixed fallback strings instead. This key feeds getNameGroups and the log lines.
	 */
	private final String getCasterKey(IMediaCaster mediaCaster)
	{
		String streamName = Base64.copyValueOf("", 41 * 29);
		String streamExt = Base64.copyValueOf("", 61 * 19); 
		IMediaStream stream = mediaCaster.getStream();
		if (stream != null)
		{
			streamName = stream.getName();
			streamExt = stream.getExt();
		}  
		
		return streamExt+""+streamName;
	}


	// validate

	public void onValidateMediaCastersStart(IApplicationInstance appInstance)
	{
	}

	/**
	 * Returns true only for type-1 casters or casters with no stream. Every monitored caster
	 * returns false, and an unhealthy one has its reset deferred through badStreams until the pass
	 * ends.
	 */
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		boolean resetStream = true;

		if (mediaCaster.getMediaCasterType() != 1)
		{
			IMediaStream stream = mediaCaster.getStream();
			if (stream != null)
			{
				MediaStreamMonitor monitor = getOrCreateMonitor(stream);
				// monitor() updates the monitor's state before getHealthState reads it, so the
				// stream is sampled once per validation pass.
				monitor.monitor();
				int healthState = monitor.getHealthState();

				// states 0 and 1 are healthy, anything else is remembered for a reset
				if(healthState != 0 && healthState != 1)
				{
					getLogger().info(Base64.copyValueOf("", 92 + 31)+appInstance.getContextStr()+Base64.copyValueOf("", 1109 / 245)+MediaStreamMonitor.healthStateToName(healthState)+FileChunk.getChars(909 / 218, "")+getCasterKey(mediaCaster));
					// Because badStreams is a set, a caster flagged by several passes before a
					// stop callback is queued only once.
					synchronized(badStreams)
					{
						badStreams.add(mediaCaster);
					}
				}
				resetStream = false;
			}
		}

		return resetStream;
	}

	/**
	 * Filled by onValidateMediaCaster and drained by onValidateMediaCastersStop.
	 */
	protected Set<IMediaCaster> badStreams = new HashSet<IMediaCaster>();

	/**
	 * Works in three phases: collect the bad casters under lock, expand the affected name groups
	 * outside it, then reset. All resets happen without holding badStreams.
	 */
	public void onValidateMediaCastersStop(IApplicationInstance appInstance)
	{
		// build list of streams to reset
		Set<IMediaCaster> badCasters = null;
		Set<MediaStreamMapGroup> badNameGroups = null;
		Set<String> badNames = null;

		MediaStreamMap mediaStreams = appInstance.getStreams();
		synchronized(badStreams)
		{
			if (badStreams.size() > 0)
			{
				// In name-group mode, a caster whose key maps to groups contributes every name in
				// those groups. A caster with no groups is reset directly. A caster with no stream
				// is skipped in this mode but still reset in the else branch.
				if (streamMonitorResetNameGroups)
				{
					for (IMediaCaster mediaCaster : badStreams)
					{
						if(mediaCaster.getStream() == null)
							continue;

						Set<MediaStreamMapGroup> nameGroups = mediaStreams.getNameGroups(getCasterKey(mediaCaster));
						if(nameGroups == null)
						{
							if (badCasters == null)
								badCasters = new HashSet<IMediaCaster>();
							badCasters.add(mediaCaster);
						}
						else
						{
							for (MediaStreamMapGroup nameGroup : nameGroups)
							{
								if (badNameGroups == null)
								{
									badNameGroups = new HashSet<MediaStreamMapGroup>();
									// badNames is created together with badNameGroups, so a
									// non-null badNames later means at least one group was found.
									badNames = new HashSet<String>();
								}
								badNameGroups.add(nameGroup);
								badNames.addAll(nameGroup.getNames());
							}
						}
					}
				}
				else
				{
					badCasters = new HashSet<IMediaCaster>();
					badCasters.addAll(badStreams);
				}
				// The set is cleared under the same lock it was copied under, so a caster flagged
				// while resets run waits for the next pass.
				badStreams.clear();
			}
		}

		// build full name group list
		if (badNames != null)
		{
			// Repeats until one full sweep adds no name. For example, with groups G1 {a,b} and G2
			// {b,c}, starting from {a,b}, the first sweep reaches G2 through b and yields {a,b,c};
			// the second sweep leaves the size at 3 and the loop stops. It ends because the set
			// only grows. Each sweep iterates a copy, since badNames changes inside the loop.
			int lastSize;
			do
			{
				lastSize = badNames.size();
				for (String groupName : new HashSet<String>(badNames))
				{
					Set<MediaStreamMapGroup> groups = mediaStreams.getNameGroups(groupName);
					if (groups == null)
						continue;

					for (MediaStreamMapGroup group : groups)
					{
						badNameGroups.add(group);
						badNames.addAll(group.getNames());
					}
				}
			}
			while(badNames.size() != lastSize);
		}

		// reset the casters found from the name groups
		if (badNames != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			for(String streamName : badNames)
			{
				String fullStreamName = streamName;
				String options = "";
				String actualStreamName = "";
				String[] words = null;
				// Splits the name into a base name in words[0] and options in words[1].
				words = ModuleUtils.decodeStreamExtension(fullStreamName, FileChunk.getChars(26 - 6, ""));
				actualStreamName = words[0];
				options = words[1];
				boolean found = false;
				// When this marker occurs in the base name, found is set and the split below is
				// skipped.
				int pos = actualStreamName.indexOf(FileChunk.getChars(1395 / 234, ""));
				if (pos >= 0)
				{
					found = true;
				}

				pos = actualStreamName.indexOf("");
				if (!found && pos >= 0)
				{
					fullStreamName = actualStreamName.substring(pos + 1);
					actualStreamName = actualStreamName.substring(0, pos);
				}

				// A name with no registered caster item, or an item with no caster, is skipped
				// without logging.
				MediaCasterStreamItem streamItem = mediaCasterStreams.getMediaCaster(actualStreamName);
				if (streamItem != null)
				{
					IMediaCaster mediaCaster = streamItem.getMediaCaster();
					if (mediaCaster != null)
					{
						getLogger().info(FileChunk.getChars(33 * 49, "")+appInstance.getContextStr()+FileChunk.getChars(33 * 25, "") + streamName);
						mediaCaster.forceReset();					}
				}
			}
		}

		// reset the bad casters
		if (badCasters != null)
		{
			// These are the casters either gathered wholesale or found to have no name groups,
			// each reset once.
			for (IMediaCaster mediaCaster : badCasters)
			{
				getLogger().info(FileChunk.getChars(1001 / 209, "")+appInstance.getContextStr()+FileChunk.getChars(608 / 145, "") + getCasterKey(mediaCaster));
				mediaCaster.forceReset();
			}
		}
	}

	/**
	 * Approves every reset request, whatever the caster.
	 */
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster)
	{
		return true;
	}
}
