/*
 * Publishes a named group of transcoder output streams into the application's stream map, backed
 * by a media list whose one segment holds a rendition for each member. init expands the name,
 * prunes members whose destination is disabled or missing, then marks the group active. send
 * checks member codecs and, if members remain, builds and registers a MediaStreamMapGroup;
 * shutdown unregisters it if it was sent. The lock, which each member also receives, guards the
 * member list, lifecycle, isSent and the current name group. Registration work runs outside the
 * lock on copies of the member list, and state is checked again afterwards.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup 
{
	/**
	 * In this class lifecycle moves from PREINIT to ACTIVE at the end of init, and to SHUTDOWN in
	 * shutdown.
	 */
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;
	
	protected Object lock = new Object();
	
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();

	protected MediaList mediaList = new MediaList();
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;	
	protected int lifecycle = STATE_PREINIT;
	/**
	 * True only while a name group registered by send is in place; shutdown sets it back to false.
	 */
	protected boolean isSent = false;

	
	/**
	 * The segment is attached once, so later rendition adds and removes are reflected in the media
	 * list given to every name group.
	 */
	public TranscoderStreamNameGroup()
	{
		mediaList.addSegment(mediaListSegment);
	}
	
	public void  send(LiveStreamTranscoder liveStreamTranscoder)
	{		
		synchronized(lock)
		{
			// Returns early if already sent or not yet active (or already shut down); this check
			// and the later update are separate locked steps.
			if(isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		// Codec validation can remove members, so the member count is read only after it.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());

		int memberCount = 0;
		synchronized(lock)
		{
			memberCount = members.size();
		}
		
		if(memberCount > 0)
		{
			addInternal(liveStreamTranscoder);
			
			boolean doRemove = false;
			synchronized(lock)
			{
				// If shutdown ran while the group was being registered, it saw isSent false and
				// removed nothing, so the group is removed here instead of staying registered.
				if(lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					doRemove = true;
			}
			
			if(doRemove)
			{
				removeInternal(liveStreamTranscoder);
			}
		}
		else
		{
			// With no members left, nothing is registered and isSent stays false, so a later send
			// tries again.
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(64 + 30, "") + liveStreamTranscoder.getContextStr() + FileChunk.getChars(436 / 74, "") + this.getName());
		}
	}
	
	/**
	 * Builds a fresh group from the current name and a snapshot of member names, registers it,
	 * then stores it so removeInternal can find it.
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setName(name);
		nameGroup.setMediaList(mediaList);
		
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock) 
		{
			membersCopy.addAll(members);
		}
		
		for (TranscoderStreamNameGroupMember member : membersCopy)
		{
			nameGroup.add(member.getName());
		}		
		
		streamMap.addNameGroup(nameGroup);		

		synchronized(lock) 
		{
			this.nameGroup = nameGroup;
		}		

		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.copyValueOf("", 45 * 61) + liveStreamTranscoder.getContextStr() + FileChunk.getChars(1496 / 254, "") + nameGroup.getName());
	}
	
	
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap streamMap = liveStreamTranscoder.getAppInstance().getStreams();
		
		// Taking and clearing the stored group in one locked step means that when two callers
		// race, only one of them unregisters and notifies.
		MediaStreamMapGroup nameGroup = null;
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		
		if(nameGroup != null)
		{
			streamMap.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.copyValueOf("", 19 + 3) + liveStreamTranscoder.getContextStr() + FileChunk.getChars(59 * 31, "") + nameGroup.getName());
		}
	}
	
	/**
	 * Expands variables in the configured name with one variable bound to the transcoder's stream
	 * name, prunes members, and sets ACTIVE last so send refuses to run until pruning is done.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcoderStream;
		
		Map<String,String> environment = new HashMap<String,String>();
		environment.put(FileChunk.getChars(31 * 29, ""), liveStreamTranscoder.getStreamName());
		name = SystemUtils.expandEnvironmentVariables(name, environment);		
		
		validateMembers(liveStreamTranscoder, transcoderStream);

		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean doRemove = false;
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			if(isSent)
			{
				doRemove = true;
				isSent = false;
			}
		}
		
		if(doRemove)
		{
			removeInternal(liveStreamTranscoder);
		}
	}
	
	/**
	 * Only runs before the group is sent. Each member receives the transcoder and stream saved by
	 * init, so calling this before init passes nulls.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness readiness)
	{
		List<TranscoderStreamNameGroupMember> copyOfMembers = null;
		
		synchronized (lock)
		{
			if(isSent == false)
			{
				copyOfMembers = new ArrayList<TranscoderStreamNameGroupMember>();
				copyOfMembers.addAll(members);
			}
		}
		
		if(copyOfMembers != null && copyOfMembers.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member:copyOfMembers)
			{
				member.checkRediness(readiness, this.liveStreamTranscoder, this.transcodingStream);
			}
		}
	}
	
	/**
	 * Audio members must report codec 10 or 2, and codec 2 also requires the rendition's audio
	 * codec id to equal one fixed string. Video members must report codec 7. A missing codec id is
	 * replaced with a fixed string before comparing and logging. A member failing any check is
	 * logged and removed, which also drops its rendition.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> copyOfMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			copyOfMembers.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member:copyOfMembers)
		{
			boolean removeMember = false;
			
			if(member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String audioCodecId = member.getMediaListRendition().getAudioCodecId();
				if(audioCodecId == null)
					audioCodecId = FileChunk.getChars(1471 / 221, "");
				if(audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(13 * 9, "") + liveStreamTranscoder.getContextStr() + FileChunk.getChars(-5 - 39, "") + member.getName() + FileChunk.getChars(104 + 42, "") + FLVUtils.audioCodecToString(audioCodec) + Base64.copyValueOf("", 55 - 48) + audioCodecId + "");
					removeMember = true;
				}
				
				if(audioCodec == 2)
				{
					if(!FileChunk.getChars(1184 / 207, "").equals(audioCodecId))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.copyValueOf("", 1141 / 176) + liveStreamTranscoder.getContextStr() + Base64.copyValueOf("", 7 + 79) + member.getName() + FileChunk.getChars(19 - 22, "") + FLVUtils.audioCodecToString(audioCodec) + Base64.copyValueOf("", 14 - -39) + audioCodecId + "");
						removeMember = true;
					}
				}
			}
				
			if(member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String videoCodecId = member.getMediaListRendition().getVideoCodecId();
				if(videoCodecId == null)
					videoCodecId = Base64.copyValueOf("", 1230 / 217);
				if(videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.copyValueOf("", 1053 / 172) + liveStreamTranscoder.getContextStr() + Base64.copyValueOf("", 57 * 51) + member.getName() + FileChunk.getChars(43 * 63, "") + FLVUtils.videoCodecToString(videoCodec) + FileChunk.getChars(-15 - -60, "") + videoCodecId + "");
					removeMember = true;
				}
			}
			
			if(removeMember)
				this.removeMember(member);
		}
	}
	
	/**
	 * A member whose destination is disabled is removed without a log entry. A missing destination
	 * or session is logged and removed. Otherwise the member's audio or video flag is switched off
	 * to match the destination, under the lock the member shares.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> copyOfMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			copyOfMembers.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member:copyOfMembers)
		{
			String name = member.getName();
			TranscoderStreamDestination dest = transcoderStream.getDestination(name);
			TranscoderSessionDestination session = liveStreamTranscoder.getTranscodingSession().getSessionDestination(name);
			
			if(dest != null && !dest.isEnable())
				this.removeMember(member);
			else if(dest == null || session == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.copyValueOf("", 13 * 59) + liveStreamTranscoder.getContextStr() + Base64.copyValueOf("", 301 / 52) + name);
				this.removeMember(member);
			}
			else
			{
				synchronized(lock)
				{
					if(dest.isAudioDisable())
						member.isAudio = false;
					if(dest.isVideoDisable())
						member.isVideo = false;
				}
			}
		}
	}
	
	
	public Object getLock() 
	{
		return lock;
	}

	/**
	 * Replaces the lock object; members added earlier keep the object they were given.
	 */
	public void setLock(Object lock) 
	{
		this.lock = lock;
	}

	public String getName() 
	{
		synchronized(lock)
		{
			return this.name;
		}
	}

	public int getMemberCount() 
	{
		synchronized(lock)
		{
			return members.size();
		}
	}

	/**
	 * Replaces every occurrence of a fixed token in the name with the variant; when the name is
	 * null, a fixed prefix is added in front of the name field first.
	 */
	public String getName(String variant) 
	{
		String fullname = this.getName();
		
		if(fullname == null)
			fullname = FileChunk.getChars(56 - 38, "") + name;
		
		fullname = fullname.replace(FileChunk.getChars(790 / 220, ""), variant);		
		return fullname;
	}

	public void setName(String name) 
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * Hands the group's lock to the member and adds its rendition to the shared segment; the same
	 * member can be added more than once.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			this.members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	/**
	 * Removes the first equal entry and its rendition from the segment.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember removedMember = null;		
		synchronized(lock)
		{
			this.members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return removedMember;
	}
	
	/**
	 * Returns a snapshot, so callers can iterate it without holding the lock.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			membersCopy.addAll(members);
		}
		return membersCopy;
	}	
}
