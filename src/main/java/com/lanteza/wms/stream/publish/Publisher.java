/*
 * Feeds media into the server from code rather than from a network client. A factory registers a
 * Publisher with an application instance while holding the virtual host's application write lock.
 * publish then names and starts a clientless stream, and the add and start methods push audio,
 * video and data packets with timecodes. close removes the stream and deregisters the publisher.
 * One private lock object guards the stream and the timecode counters; the stream is built lazily
 * by createStream, which publish calls, so the packet methods only log an error and return until
 * publish has run.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher {
	/**
	 * Handed to the stream through setExt; publish overwrites it with the extension that
	 * ModuleUtils.decodeStreamExtension returns for the given name, so the value carries over into
	 * later publishes.
	 */
	private String fileExtension = FileChunk.getChars(-44 - -34, "");
	private IMediaStream stream = null; 
	/**
	 * Passed to getStreamClientless when createStream builds the stream, so setStreamType only has
	 * an effect before the first publish.
	 */
	private String streamType = FileChunk.getChars(47 * 63, "");
	private IApplicationInstance appInstance = null; 
	
	/**
	 * Guards stream and the four timecode fields; the getters take it too, so readers on other
	 * threads see the values the packet methods wrote.
	 */
	private Object lock = new Object();
	
	/**
	 * Largest timecode seen across all three packet kinds; it starts at 0, so Math.max keeps it at
	 * 0 or above even if every timecode is negative.
	 */
	private long maxTimecode = 0;
	/**
	 * Last timecode per track, -1 until the first packet of that kind; the Inc methods never
	 * change these.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Uses a default instance name from the helper call and defers to the three-argument factory.
	 */
	static public Publisher createInstance(IVHost vhost, String appName)
	{
		return createInstance(vhost,appName,FileChunk.getChars(23 * 61, ""));
	}

	/**
	 * Returns null when the application or instance isn't found, or when an exception is caught;
	 * the exception is logged, not rethrown. Lookup and addPublisher both happen during one hold
	 * of the vhost application write lock.
	 */
	static public Publisher createInstance(IVHost vhost, String appName, String appInstName)
	{
		Publisher publisher = null;
	    IApplication app = null;
	    IApplicationInstance appInstance = null;
	    
	    WMSReadWriteLock hostLock = vhost.getApplicationLock();
	    hostLock.writeLock().lock();
			try
			{
				app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstName);
				}
				else
				{
					// With no application only a warning is logged, appInstance stays null and
					// null is returned.
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(702 / 223, "") + appName + FileChunk.getChars(33 + 31, ""));
				}
			    
				if (appInstance!=null)
				{
					publisher = new Publisher();
					publisher.appInstance = appInstance;
					appInstance.addPublisher(publisher);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 345) + e.toString());
			}
			finally
			{
				hostLock.writeLock().unlock();
			}
		
		return publisher;
	}
	
	static public Publisher createInstance(IApplicationInstance appInstance) 
	{
		Publisher publisher = null;
	    
		// Returns before any lock is taken, since the lock is reached through the instance's
		// vhost.
		if (appInstance == null)
			return null;

	    WMSReadWriteLock hostLock = appInstance.getVHost().getApplicationLock();
	    hostLock.writeLock().lock();
			try
			{
				if (appInstance!=null)
				{
					publisher = new Publisher();
					publisher.appInstance = appInstance;
					appInstance.addPublisher(publisher);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(111 - 15, "") + e.toString());
			}
			finally
			{
				hostLock.writeLock().unlock();
			}
		
		return publisher;
	}

	/**
	 * Private, so every Publisher comes from a factory and is registered with its instance.
	 */
	private Publisher() 
	{
	}

	/**
	 * Returns null before the first publish and after close.
	 */
	public IMediaStream getStream() 
	{
		synchronized(lock)
		{
			return stream;
		}
	}

	public String getStreamType() 
	{
		return streamType;
	}

	public void setStreamType(String streamType) 
	{
		this.streamType = streamType;
	}

	/**
	 * Uses flags from the helper call; see the two-argument form.
	 */
	public void publish(String streamName)
	{
		this.publish(streamName,FileChunk.getChars(299, ""));
	}
	
	public String getFileExtension() 
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) 
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}
	
	/**
	 * Only streams implementing IMediaStreamTimecodeControl are reset; any other stream keeps its
	 * timecodes.
	 */
	private final void resetTimecodes()
	{
		if (this.stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(FileChunk.getChars(20 - -47, ""));
			((IMediaStreamTimecodeControl)this.stream).resetTimecodes();
		}
	}
	
	/**
	 * A null name selects the stop branch of publish, which ignores flags.
	 */
	public void unpublish() 
	{
		this.publish(null,null);
	}
	
	/**
	 * Takes no lock itself; publish calls it inside the lock. The stream is built once, using the
	 * index from getNextStreamIndex and streamType, with merge on metadata turned off; later calls
	 * reuse it.
	 */
	public void createStream() 
	{
		MediaStreamMap streams = this.appInstance.getStreams();
		if (this.stream == null)
		{
			this.stream = streams.getStreamClientless(streams.getNextStreamIndex(),this.streamType);
			this.stream.setMergeOnMetadata(false);
			WMSLoggerFactory.getLogger(null).info(null,this.stream,FileChunk.getChars(27 - -16, ""),"",200,null);
		}
		
	}
	
	/**
	 * Under the lock, either stops the current stream (null name) or configures and starts it
	 * under the given name. With no application instance it only logs an error.
	 */
	public void publish(String streamName, String flags) 
	{
		synchronized(lock)
		{
			IApplicationInstance appInstance = this.getAppInstance();
			if (appInstance == null)
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.copyValueOf("", 71 - 34));
			else
			{
				MediaStreamMap streams = appInstance.getStreams();
				createStream();
	
				if (streamName == null)
				{
					// Stop sequence: close the stream, notify the map of the unpublish, call
					// publish and then stopPublishing, clear the name from the map, log, notify
					// unpublish listeners with the record and append state, and finally reset the
					// timecodes. The stream object is kept for reuse.
					this.stream.close();
					streams.notifyPlayUnpublish(this.stream);
					this.stream.publish();
					this.stream.stopPublishing();
					streams.clearStreamName(this.stream.getName(), this.stream);
					if (this.stream.isRecord())
						WMSLoggerFactory.getLogger(Publisher.class).info(null,this.stream,FileChunk.getChars(19 * 15, ""),"",200,this.stream.getName());
					
					WMSLoggerFactory.getLogger(Publisher.class).info(null,this.stream,Base64.copyValueOf("", 487 / 103),"",200,this.stream.getName());
					this.stream.notifyActionUnPublish(this.stream.getName(), this.stream.isRecord(),this.stream.isAppend());
	
					this.resetTimecodes();
				}
				else
				{
					String queryStr = "";
	
					// The returned array holds the name in slot 0 and the extension in slot 1;
					// both replace the current values.
					String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
					streamName = nameAndExt[0];
					fileExtension = nameAndExt[1];
						
					// A name containing the marker string counts as a view and keeps its query
					// part; otherwise the text after queryIdx moves into queryStr and is cut from
					// the name.
					boolean isView = (streamName.indexOf(Base64.copyValueOf("", -56 - -15))>=0);
					int queryIdx = streamName.indexOf("");
					if (!isView && queryIdx >= 0)
					{
						queryStr = streamName.substring(queryIdx + 1);
						streamName = streamName.substring(0,queryIdx);
					}
					
					// Recording is off unless flags equal one of two words. Append keeps the
					// stream's current setting unless flags equal a third word. Matching compares
					// the whole string, ignoring case, so a combined flag string matches none of
					// them.
					boolean doRecord = false;
					boolean doAppend = this.stream.isAppend();
	
					if (flags != null)
					{
						if (flags.compareToIgnoreCase(Base64.copyValueOf("", 39 * 13)) == 0 || flags.compareToIgnoreCase(Base64.copyValueOf("", 360 / 84)) == 0)
							doRecord = true;
	    			
						if (flags.compareToIgnoreCase(Base64.copyValueOf("", 28 - 40)) == 0)
							doAppend = true;
					}
	    		
					// An existing stream with the same name only triggers a warning; publishing
					// still goes ahead under that name.
					IMediaStream foundStream = streams.getStream(streamName);
					
					if (foundStream != null)
					{
						WMSLoggerFactory.getLogger(Publisher.class).warn(FileChunk.getChars(55 * 63, "") + streamName);
					}
	
					// publish stream
					this.stream.setOpen(true);
					// Name, extension, query and record mode are all set before startPublishing
					// and the two publish notifications.
					this.stream.setPlay(false);
					this.stream.setRecord(doRecord);
					this.stream.setAppend(doAppend);
					this.stream.setName(streamName);
					this.stream.setExt(fileExtension);
					this.stream.setQueryStr(queryStr);
					this.stream.startPublishing();
					streams.notifyPlayPublish(this.stream);
					this.stream.notifyActionPublish(streamName, doRecord,doAppend);
					
					WMSLoggerFactory.getLogger(Publisher.class).info(null,this.stream,Base64.copyValueOf("", 1230 / 227),"",200,streamName);
					// A separate log entry marks recording when record was requested.
					if (doRecord)
						WMSLoggerFactory.getLogger(Publisher.class).info(null,this.stream,FileChunk.getChars(27 * 37, ""),"",200,streamName);
				}
			}
		}
	}
	
	/**
	 * Sends the whole array; the three-argument form sends the first packetSize bytes from offset
	 * 0.
	 */
	public void addVideoData(byte[] data, long timecode) 
	{
		addVideoData(data,0,data.length,timecode);
	}
	public void addVideoData(byte[] data, int packetSize, long timecode) 
	{
		addVideoData(data,0,packetSize,timecode);
	}

	/**
	 * Sends one complete video packet: timecode, size, packet start, then the bytes, then updates
	 * maxTimecode and lastVideoTimecode. With no stream, that is before the first publish or after
	 * close, it logs an error and drops the packet.
	 */
	public void addVideoData(byte[] data, int offset, int packetSize, long timecode) 
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.copyValueOf("", 24 - -32));
			return;
		}
		synchronized(lock)
		{
			this.stream.setVideoTC(timecode,true);
			this.stream.setVideoSize(packetSize);
			this.stream.startVideoPacket();
			this.stream.addVideoData(data, offset, packetSize);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Starts a video packet of packetSize bytes without payload and records its timecode; the
	 * bytes are then added with addVideoDataInc.
	 */
	public void startVideoData(int packetSize, long timecode) 
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(23 * 55, ""));
			return;
		}
		synchronized(lock)
		{
			this.stream.setVideoTC(timecode,true);
			this.stream.setVideoSize(packetSize);
			this.stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}	

	/**
	 * Appends bytes to the packet begun by startVideoData, with no change to timecode or size.
	 */
	public void addVideoDataInc(byte[] data, int offset, int packetSize) 
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.copyValueOf("", -25-48));
			return;
		}
		synchronized(lock)
		{
			this.stream.addVideoData(data, offset, packetSize);
		}
	}
	
	/**
	 * Audio counterpart of startVideoData; lastAudioTimecode is updated here, and the bytes follow
	 * through addAudioDataInc.
	 */
	public void startAudioData(int packetSize, long timecode) 
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.copyValueOf("", 43 * 53));
			return;
		}
		synchronized(lock)
		{
			this.stream.setAudioTC(timecode,true);
			this.stream.setAudioSize(packetSize);
			this.stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	/**
	 * Appends bytes to the packet begun by startAudioData.
	 */
	public void addAudioDataInc(byte[] data, int offset, int packetSize) 
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.copyValueOf("", 909/192));
			return;
		}
		synchronized(lock)
		{
			this.stream.addAudioData(data, offset, packetSize);
		}
	}
	
	public void addAudioData(byte[] data, long timecode) 
	{
		addAudioData(data,0,data.length,timecode);
	}
	public void addAudioData(byte[] data, int packetSize, long timecode) 
	{
		addAudioData(data,0,packetSize,timecode);
	}
	/**
	 * Same sequence as the four-argument video form, on the audio track.
	 */
	public void addAudioData(byte[] data, int offset, int packetSize, long timecode) 
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(29 - 52, ""));
			return;
		}
		synchronized(lock)
		{
			this.stream.setAudioTC(timecode,true);
			this.stream.setAudioSize(packetSize);
			this.stream.startAudioPacket();
			this.stream.addAudioData(data, offset, packetSize);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] data, long timecode) 
	{
		addDataData(data,0,data.length,timecode);
	}
	public void addDataData(byte[] data, int packetSize, long timecode) 
	{
		addDataData(data,0,packetSize,timecode);
	}

	/**
	 * Each data packet is given data type 18 before its timecode and size are set, and
	 * lastDataTimecode then tracks it.
	 */
	public void addDataData(byte[] data, int offset, int packetSize, long timecode) 
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(254 - 41, ""));
			return;
		}
		synchronized(lock)
		{
			this.stream.setDataType(18);
			this.stream.setDataTC(timecode,true);
			this.stream.setDataSize(packetSize);
			this.stream.startDataPacket();
			this.stream.addDataData(data, offset, packetSize);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}

	/**
	 * Like addDataData but without bytes; the payload follows through addDataDataInc.
	 */
	public void startDataData(int packetSize, long timecode) 
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.copyValueOf("", 10-48));
			return;
		}
		synchronized(lock)
		{
			this.stream.setDataType(18);
			this.stream.setDataTC(timecode,true);
			this.stream.setDataSize(packetSize);
			this.stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}	

	/**
	 * Appends bytes to the packet begun by startDataData.
	 */
	public void addDataDataInc(byte[] data, int offset, int packetSize) 
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(208, ""));
			return;
		}
		synchronized(lock)
		{
			this.stream.addDataData(data, offset, packetSize);
		}
	}

	/**
	 * Calls the stream's flush; does nothing when there is no stream.
	 */
	public void flush() 
	{
		synchronized(lock)
		{
			if (this.stream != null)
			{
				this.stream.flush();
			    
			}
		}
	}
	
	/**
	 * Under lock, removes the stream from the instance's map by its source and drops the
	 * reference; afterwards the packet methods drop data, and a later publish would build a new
	 * stream. Deregistration then takes the vhost write lock only after lock is released, so this
	 * method never holds both locks at once.
	 */
	public void close() 
	{
		synchronized(lock)
		{
			if (this.stream != null)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				if (appInstance != null)
				{
			    	MediaStreamMap streams = appInstance.getStreams();
					streams.removeStream(this.stream.getSrc());
				}
		    	this.stream = null;
			}
		}
		
	    	// Reads the appInstance field; a failure to deregister is logged and not rethrown.
	    	WMSReadWriteLock hostLock = appInstance.getVHost().getApplicationLock();
	    	hostLock.writeLock().lock();
			try
			{
				appInstance.removePublisher(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.copyValueOf("", 29 * 63) + e.toString());
			}
			finally
			{
				hostLock.writeLock().unlock();
			}
	}
	
	/**
	 * Locked read, so the value matches the writes made by the packet methods.
	 */
	public long getMaxTimecode() 
	{
		synchronized(lock)
		{
			return this.maxTimecode;
		}
	}

	public long getLastAudioTimecode() 
	{
		synchronized(lock)
		{
			return this.lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode() 
	{
		synchronized(lock)
		{
			return this.lastVideoTimecode;
		}
	}
	
	public long getLastDataTimecode() 
	{
		synchronized(lock)
		{
			return this.lastDataTimecode;
		}
	}
}
