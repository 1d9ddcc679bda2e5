/*
 * Keeps one application instance's registry of media streams and the objects tied to them:
 * numbered streams, published stream names, name groups, live stream packetizers, DVR recorders,
 * and the license holders attached to streams and packetizers. Streams share one map under a
 * 64-bit key that puts the owning client or net connection id in the upper 32 bits and the stream
 * number in the lower bits. The index allocators reserve a key with a null value before getStream
 * creates and stores the stream object. Two read-write locks split the state: streamLock guards
 * the stream and license maps, streamNamesLock guards names and name groups, while the packetizer,
 * recorder and listener collections are synchronized on themselves. Methods copy data out under a
 * lock and run callbacks, shutdowns and license work after releasing it.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("rawtypes")
public class MediaStreamMap 
{
	/**
	 * Class used as the logger category in getDvrRecorders; the other methods pass
	 * MediaStreamMap.class directly.
	 */
	private static final Class<MediaStreamMap> mediaStreamMapClass = MediaStreamMap.class; 

    /**
     * Equals the number of values a 16-bit mask can produce, the range getNextStreamIndex() keeps
     * its counter in.
     */
    public static final int MAXSTREAMINDEX = 65536;
    
    /**
     * Every stream, keyed by (owner id << 32) + stream number, or by the bare number when there is
     * no owner; a key may map to null while a getNextStreamIndex call has reserved it and no
     * stream has been stored yet.
     */
    protected Map<Long, IMediaStream> streams=new HashMap<Long, IMediaStream>();
    /**
     * Published name to stream, one entry per name, so a later setStreamName for the same name
     * replaces the earlier stream.
     */
    protected Map<String, IMediaStream> streamNames=new HashMap<String, IMediaStream>();
    /**
     * License holders per stream, keyed exactly like streams and then by license type; addLicense
     * adds them, and destroyStream removes and releases them.
     */
    protected Map<Long, Map<Integer,LicenseHolder>> streamLicenses=new HashMap<Long, Map<Integer,LicenseHolder>>();
    /**
     * License holders per packetizer instance, removed and released in removeLiveStreamPacketizer.
     */
    protected Map<ILiveStreamPacketizer, Map<Integer,LicenseHolder>> packetizerLicenses=new HashMap<ILiveStreamPacketizer, Map<Integer,LicenseHolder>>();
    
    /**
     * Both name group structures stay null until the first addNameGroup or removeNameGroup call
     * runs initNameGroups; the readers treat null as no groups.
     */
    protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
    protected List<MediaStreamMapGroup> nameGroups = null;
    /**
     * Next id handed to a name group; it starts at 1 and only grows, always under the write lock
     * of streamNamesLock.
     */
    protected long nameGroupId = 1;
    
    /**
     * Guards streams, streamLicenses and packetizerLicenses; getStreamListLock hands it out, so
     * callers can hold it across several operations.
     */
    protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
    /**
     * Guards streamNames, the name group structures and nameGroupId.
     */
    protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
    protected IApplicationInstance appInstance=null;
    /**
     * Synchronized on itself; the notify methods copy it first, so a listener may add or remove
     * listeners during its callback.
     */
    protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
    /**
     * Counter behind getNextStreamIndex(); its value keeps growing while the returned index wraps
     * inside 16 bits.
     */
    protected AtomicLong nextStreamId = new AtomicLong();
    
    /**
     * Keyed by packetizer name followed by stream name, built in buildPacketizerKey; the map
     * itself is the monitor for all access and is also returned by getLiveStreamPacketizerLock.
     */
    protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
    /**
     * Uses the same key scheme for DVR recorders, built by buildDvrRecorderKey and synchronized on
     * the map itself.
     */
    protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
    
    /**
     * appInstance may be null: the notification and name getters check for that, while the
     * packetizer, recorder and license methods use it directly and need a non-null instance.
     */
    public MediaStreamMap(IApplicationInstance appInstance)
    {
    	this.appInstance=appInstance;
    }

    /**
     * Returns the lock itself, so external code that takes it must keep the same read/write
     * discipline, or every stream lookup here blocks.
     */
    public WMSReadWriteLock getStreamListLock()
    {
    	return streamLock;
    }
    
    public WMSReadWriteLock getStreamNameLock()
    {
    	return streamNamesLock;
    }
    
    @SuppressWarnings("unchecked")
	public List<String> getPublishStreamNames()
    {
        // Stays null only if copying the keys throws; otherwise the result is a snapshot that
        // later setStreamName or clearStreamName calls do not change.
        List<String> list=null;
    	
        streamNamesLock.readLock().lock();
        try
        {
            list=new ArrayList<String>(streamNames.keySet());
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(13 * 5, "")+e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
    	
        return list;
    }

    @SuppressWarnings("unchecked")
	public List<IMediaStream> getStreams()
    {
        // Stream values are copied under the read lock so callers can iterate the list without
        // holding it.
        List<IMediaStream> list=new ArrayList<IMediaStream>();
        
        streamLock.readLock().lock();
        try
        {
        	list.addAll(streams.values());
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(8 - 28, "")+e.toString());
        }
        finally
        {
        	streamLock.readLock().unlock();
        }
        
        // Reserved slots hold null until their stream is stored, and they are dropped here;
        // walking from the end means each removal leaves the indexes still to visit unchanged.
        for(int i=list.size()-1;i>=0;i--)
        {
        	if (list.get(i)==null)
        		list.remove(i);
        }
        
        return list;
    }
    
    /**
     * Delegates with clientOnly false, which returns only what the client's own stream cache holds
     * and never creates a stream.
     */
    public IMediaStream getStream(IClient client, int streamid)
    {
    	return getStream(client, streamid,false);
    }
    
    /**
     * Looks up a stream keyed by the bare stream id with no client part, creating it when absent.
     * For example, id 5 uses key 5, while the same id for client 3 uses 3 × 4294967296 + 5.
     */
    public IMediaStream getStreamClientless(int streamid, String streamType)
    {
    	IMediaStream stream=null;
    
    	long streamIndex=streamid;

    	streamLock.readLock().lock();
    	try
    	{
    		stream=streams.get(new Long(streamIndex));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 45 * 61)+e.toString());
    	}
    	finally
    	{
    		streamLock.readLock().unlock();
    	}
    	
    	// The read lock is released before creation, so the factory call does not block other
    	// lookups; the write lock is taken only for the put.
    	if (stream==null)
    	{
    		stream=MediaStreamFactory.createStream(streamType,this,streamid);
    		
    		streamLock.writeLock().lock();
    		try
    		{
    			streams.put(new Long(streamIndex),stream);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(22 - 63, "")+e.toString());
    		}
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}
    	
    		// The creation hooks fire after the stream is in the map, so modules and listeners
    		// that look it up by index can find it.
    		if (appInstance!=null)
    		{
    			appInstance.getModFunctions().onStreamCreate(stream);
    			notifyMediaStreamCreate(stream);
    		}
    	}
    	
    	return stream;
    }

    /**
     * Resolves a client's stream by the key (clientId << 32) + streamid; for client 3 and stream 2
     * that is 3 × 4294967296 + 2 = 12884901890.
     */
    public IMediaStream getStream(IClient client, int streamid, boolean clientOnly)
    {
    	IMediaStream stream=null;
    	long streamIndex=streamid;
    
		// Without a client the key is just the stream id, the same key space that
		// getStreamClientless and getNextStreamIndex() use.
		if (client!=null)
			streamIndex = ((long)client.getClientId()<<32)+streamIndex;
    	
    	streamLock.readLock().lock();
    	try
    	{
    		stream=streams.get(new Long(streamIndex));
    		
    		// When clientOnly is false, the map result is replaced by the entry in the client's
    		// stream cache, so a stream that is in the map but absent from the cache yields null.
    		if (!clientOnly)
    		{
    			// The cache has its own monitor, taken here while the read lock is held, so the
    			// lock order is streamLock first, then the cache.
    			Map<Long, IMediaStream> cache=((Client)client).getStreamCache();
    			synchronized(cache)
    			{
        			stream=cache.get(new Long(streamIndex));
    			}
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 322 / 94)+e.toString());
    	}
    	finally
    	{
    		streamLock.readLock().unlock();
    	}
    	
    	// A stream is created only on the clientOnly path; its type comes from the client when the
    	// client sets one, and from a fixed default otherwise.
    	if (stream==null && clientOnly)
    	{
    		String streamType = FileChunk.getChars(-12 - 2, "");
    		String clientStreamType = client.getStreamType();
    		if (clientStreamType!=null)
    			streamType = clientStreamType;
    		
    		stream=MediaStreamFactory.createStream(streamType,this,streamid);

    		streamLock.writeLock().lock();
    		try
    		{
    			streams.put(new Long(streamIndex),stream);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 261 / 46)+e.toString());
    		}
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}
    		
    		// The new stream takes the client's buffer time and its packetizer and transcoder
    		// lists, and it is registered with the client. It is then put in the client cache
    		// under the same key, so later lookups with clientOnly false find it.
    		if (client!=null)
    		{
    			stream.setBufferTime(client.getBufferTime());
    			stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
    			stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
    			((Client)client).registerStream(stream);
    			stream.setClient(client);    			
    			
    			Map<Long, IMediaStream> cache=((Client)client).getStreamCache();
    			synchronized(cache)
    			{
        			cache.put(new Long(streamIndex), stream);    				
    			}
    		}
    		
    		if (appInstance!=null)
    		{
    			appInstance.getModFunctions().onStreamCreate(stream);
    			notifyMediaStreamCreate(stream);
    		}
    	}
    	
    	return stream;
    }

    /**
     * Delegates with createNew false, so a missing stream yields null.
     */
    public IMediaStream getStream(INetConnection conn, int streamid)
    {
    	return getStream(conn, streamid,false);
    }

    /**
     * Connection-owned streams use the key (connectionId << 32) + streamid; connection 7 with
     * stream 1 gives 7 × 4294967296 + 1 = 30064771073.
     */
    public IMediaStream getStream(INetConnection conn, int streamid, boolean createNew)
    {
    	IMediaStream stream=null;
    	long streamIndex=streamid;
    	
    	if (conn!=null)
    		streamIndex=((long)conn.getNetConnectionId()<<32) + streamIndex;
    	
    	streamLock.readLock().lock();
    	try
    	{
    		stream=streams.get(new Long(streamIndex));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", -3 - -21)+e.toString());
    	}
    	finally
    	{
    		streamLock.readLock().unlock();
    	}
    	
    	// Creation happens only when createNew is set; the stream type comes from the connection
    	// when it has one, and from a default otherwise.
    	if (stream==null && createNew)
    	{
    		if (conn != null)
    		{
    			String streamType = Base64.copyValueOf("", 860 / 187);
    			String connStreamType = conn.getStreamType();
    			if (connStreamType!=null)
    				streamType = connStreamType;
    			stream=MediaStreamFactory.createStream(streamType,this,streamid);
    		}
    		else // no connection: instantiate the stream class by name
    		{
				// Any failure while loading or instantiating the class is swallowed; the stream
				// number is then set through setSrc rather than by the factory.
				try
				{
					Class<?> cls = Class.forName(Base64.copyValueOf("", 53 * 37));
					if (cls!=null)
						stream = (IMediaStream)cls.newInstance();
					
				}
				catch (Exception e){}

				stream.setSrc(streamid);
    		}
    			
    		streamLock.writeLock().lock();
    		try
    		{
    			streams.put(new Long(streamIndex),stream);
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 1555 / 225)+e.toString());
    		}
    		finally
    		{
    			streamLock.writeLock().unlock();
    		}
    		
    		// The connection is told about the new stream and only the module hook runs; unlike
    		// the client paths, IMediaStreamNotify listeners are not called here.
    		if (conn!=null)
    			conn.registerStream(stream);
    		
    		if (appInstance!=null)
    			appInstance.getModFunctions().onStreamCreate(stream);
    	}
    	
    	return stream;
    }
    
    /**
     * Looks up by published name only, so streams that never went through setStreamName are not
     * found here.
     */
    public IMediaStream getStream(String streamname)
    {
        IMediaStream stream=null;
        
        streamNamesLock.readLock().lock();
        try
        {
            stream=streamNames.get(streamname);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 49 * 25)+e.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
        
        return stream;
    }

    /**
     * Overwrites any earlier mapping for the name, so the last writer wins.
     */
    public void setStreamName(IMediaStream stream, String streamName)
    {
        streamNamesLock.writeLock().lock();
        try
        {
            streamNames.put(streamName,stream);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(27 * 61, "")+e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Removes the name whichever stream holds it; the two-argument overload removes it only for
     * the matching stream.
     */
    public void clearStreamName(String streamname)
    {
        streamNamesLock.writeLock().lock();
        try
        {
            streamNames.remove(streamname);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(51 * 31, "")+e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }
    
    /**
     * Rebuilds a stream's map key: getSrc in the low bits, plus the client id shifted into the
     * high 32 bits when a client is set. Streams without a client give the bare getSrc value.
     */
    public long streamToIndex(IMediaStream stream)
    {
		long streamid = stream.getSrc();
		IClient client = stream.getClient();
    	if (client != null)
    		streamid=((long)client.getClientId()<<32)+streamid;
    	return streamid;
    }

    /**
     * Release a previously allocated stream name, but only if 
     * the stream name points to the supplied stream. If the 
     * stream name points to a different stream then we do nothing.
     */
    public void clearStreamName(String streamname,IMediaStream stream)
    {
        streamNamesLock.writeLock().lock();
        try
        {
        	IMediaStream mapstream = streamNames.get(streamname);
        	if (mapstream!=null)
        	{
        		// Two streams count as the same when their rebuilt keys match, so a different
        		// object with the same client and number also clears the name.
        		long mapstreamid = streamToIndex(mapstream);
        		long sstreamid = streamToIndex(stream);
        		if (sstreamid == mapstreamid)
        			streamNames.remove(streamname);
        	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(1161 / 244, "")+e.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Finds the lowest free stream number for a connection, starting at 1, and reserves it. A
     * candidate is first probed under the read lock, then checked again under the write lock,
     * because another thread may take the key in between. The key is then stored with a null value
     * so no other caller picks it. If numbers 1 and 2 are taken, key (id << 32) + 3 is reserved
     * and 3 is returned.
     */
    public int getNextStreamIndex(INetConnection conn)
    {
    	for(int i=0;true;i++)
        {
    		Long streamid=new Long(((long)conn.getNetConnectionId()<<32)+i+1);
    		
    		streamLock.readLock().lock();
    		try
    		{
    			if (streams.containsKey(streamid))
    				streamid=null;
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(1030 / 158, "")+e.toString());
    		}
    		finally
    		{
    			streamLock.readLock().unlock();
    		}
    		
    		if (streamid!=null)
    		{
    			streamLock.writeLock().lock();
    			try
    			{
    				if (streams.containsKey(streamid))
    					streamid=null;
    				else
    					streams.put(streamid, null);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(30 + 111, "")+e.toString());
    			}
    			finally
    			{
    				streamLock.writeLock().unlock();
    			}

    			// A null streamid here means the recheck found the key taken; the loop moves on to
    			// the next number rather than retrying this one.
    			if (streamid!=null)
    				return i+1;
    		}
        }
    	
    }

    /**
     * Runs the same search as the connection overload, keyed by client id instead; the loop has no
     * upper bound and ends only when it reserves a free number.
     */
    public int getNextStreamIndex(IClient client)
    {
    	for(int i=0;true;i++)
        {
    		Long streamid=null;

			streamid=new Long(((long)client.getClientId()<<32)+i+1);
    		
    		streamLock.readLock().lock();
    		try
    		{
    			if (streams.containsKey(streamid))
    				streamid=null;
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 29 * 17)+e.toString());
    		}
    		finally
    		{
    			streamLock.readLock().unlock();
    		}
    		
    		if (streamid!=null)
    		{
    			streamLock.writeLock().lock();
    			try
    			{
    				if (streams.containsKey(streamid))
    					streamid=null;
    				else
    					streams.put(streamid, null);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(45 - 53, "")+e.toString());
    			}
    			finally
    			{
    				streamLock.writeLock().unlock();
    			}

    			if (streamid!=null)
    				return i+1;
    		}
        }
    	
    }
    
    /**
     * Hands out owner-less indexes from a shared counter instead of scanning from 1, keeping only
     * the low 16 bits. When the counter reaches 65536 the mask gives 0, which is skipped, and
     * 65537 yields 1 again.
     */
    public int getNextStreamIndex()
    {
    	while(true)
        {
    		// The cast applies before the mask; both keep the low 16 bits, so the value is 0 to
    		// 65535.
    		int index = (int)nextStreamId.incrementAndGet()&0xffff;
    		if (index == 0)
    			continue;
    		
    		Long streamid=new Long(index);
    		
    		streamLock.readLock().lock();
    		try
    		{
    			if (streams.containsKey(streamid))
    				streamid=null;
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", -11 - 11)+e.toString());
    		}
    		finally
    		{
    			streamLock.readLock().unlock();
    		}
    		
    		// As in the other allocators, the free check is repeated under the write lock before
    		// the null placeholder is stored; if the index is taken, the loop draws a new counter
    		// value.
    		if (streamid!=null)
    		{
    			streamLock.writeLock().lock();
    			try
    			{
    				if (streams.containsKey(streamid))
    					streamid=null;
    				else
    					streams.put(streamid, null);
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 53 * 27)+e.toString());
    			}
    			finally
    			{
    				streamLock.writeLock().unlock();
    			}

    			if (streamid!=null)
    				return index;
    		}
        }
    }
    
    
    /**
     * Counts map entries, including reserved slots whose value is still null, so it can exceed
     * getStreams().size().
     */
    public int getCount()
    {
        int ret=0;
        
        streamLock.readLock().lock();
        try
        {
            ret=streams.size();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", -64 - -12)+e.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }
        
        return ret;
    }
    
    /**
     * Rebuilds the connection key as getStream(INetConnection, ...) does and tears that stream
     * down; the prefix only labels the log line when no stream is found.
     */
    public void removeStream(INetConnection conn, int streamid)
    {
    	long streamIndex=((long)conn.getNetConnectionId()<<32) + streamid;
    	destroyStream(streamIndex,Base64.copyValueOf("", 15 * 21));
    }

    /**
     * The client's cache entry is dropped before teardown, so lookups with clientOnly false stop
     * returning the stream while it shuts down.
     */
    public void removeStream(IClient client, int streamid)
    {
		long streamIndex = ((long)client.getClientId()<<32) + streamid;
		Map<Long, IMediaStream> cache=((Client)client).getStreamCache();
		synchronized(cache)
		{
	    	cache.remove(new Long(streamIndex));    			
		}
    	destroyStream(streamIndex,Base64.copyValueOf("", -19 - 55));
    }

    /**
     * For owner-less streams, whose key is the bare number.
     */
    public void removeStream(int streamid)
    {
    	long streamIndex=streamid;
    	destroyStream(streamIndex,Base64.copyValueOf("", 13 - -40));
    }
    
    /**
     * Tears one stream down in a fixed order. Hooks and listeners see the stream while it is still
     * in the map and before shutdown. Then the key and its licenses are removed together under the
     * write lock, the licenses are released outside the lock, and finally the client and
     * connection drop their references.
     */
    private final void destroyStream(long streamIndex,String msgPrefix)
    {
    	IMediaStream stream=null;
    	
    	streamLock.readLock().lock();
    	try
    	{
    		stream=streams.get(new Long(streamIndex));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 51 * 57)+e.toString());
    	}
    	finally
    	{
    		streamLock.readLock().unlock();
    	}

    	// Shutdown runs while no lock of this map is held, so a slow shutdown does not block
    	// lookups.
    	if (stream!=null)
    	{
    		if (appInstance!=null)
    		{
    			appInstance.getModFunctions().onStreamDestroy(stream);
    			notifyMediaStreamDestroy(stream);
    		}
    		stream.shutdown();
    	}
    	else
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(FileChunk.getChars(125 + 26, "")+msgPrefix+FileChunk.getChars(95 + 102, "")+streamIndex);
    		
    	// Removal runs even when no stream was found, which also clears a reserved null
    	// placeholder and any licenses left under the key.
    	Map<Integer,LicenseHolder> licenses = null; 		
    	Long streamIndexKey = new Long(streamIndex);
    	
        streamLock.writeLock().lock();
        try
        {
            streams.remove(streamIndexKey);
            licenses = streamLicenses.remove(streamIndexKey);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 265 / 44)+e.toString());
        }
        finally
        {
            streamLock.writeLock().unlock();
        }
        
        // Licenses are released after unlocking; releaseLicenses takes the server license counter
        // monitor, so streamLock and that monitor are never held together here.
        if (licenses != null)
        {
        	releaseLicenses(licenses);
        }
        
        if (stream!=null)
        {
        	// The client is cast to Client to reach unregisterStream and the play and publish
        	// stream lists.
        	Client client = (Client)stream.getClient();
        	if (client != null)
        	{
        		client.unregisterStream(stream);
        		client.removePlayStreams(stream);
        		client.removePublishStreams(stream);
        	}

        	INetConnection netConnection = stream.getNetConnection();
        	if (netConnection != null)
        		netConnection.unregisterStream(stream);

        	// Logs the destroy with status 200 and the stream number.
        	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.copyValueOf("", 102 + 21), "", 200, stream.getSrc()+"");
        }            	
    }
    
    /**
     * Falls back to a fixed string when the map has no application instance.
     */
    public String getAppName()
    {
    	if (appInstance != null)
    		return appInstance.getApplication().getName();
    	return FileChunk.getChars(96 + 123, "");
    }

    public String getAppInstanceName()
    {
    	if (appInstance != null)
    		return appInstance.getName();
    	return FileChunk.getChars(1277 / 196, "");
    }

    public IVHost getVHost()
    {
    	if (appInstance != null)
    		return appInstance.getVHost();
    	return null;
    }

    public IApplicationInstance getAppInstance()
    {
    	return appInstance;
    }
    
    /**
     * Sends the unpublish notice only when the name still maps to this stream, compared by rebuilt
     * key. An earlier publisher that closes after a new one has taken the name therefore does not
     * disturb the players.
     */
    public void notifyPlayUnpublish(IMediaStream stream)
    {
    	Boolean isSame = false;
    	String streamName = stream.getName();
    	IMediaStream foundStream = null;
    	
    	streamNamesLock.readLock().lock();
    	try
    	{
    		foundStream = streamNames.get(streamName);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(45 * 53, "")+e.toString()); 
    	}
    	finally
    	{
    		streamNamesLock.readLock().unlock();
    	}

    	if (foundStream!=null)
    		isSame = streamToIndex(foundStream)==streamToIndex(stream);
    	
    	if (isSame)
    		notifyPlayUnpublish(streamName);
    }

    /**
     * Copies all stream values under the read lock, then filters outside it for non-null playing
     * streams with the given name, so the list may include streams destroyed after the copy was
     * taken.
     */
    final private List<IMediaStream> getPlayingStreams(String streamName)
    {
    	List<IMediaStream> playingStreams = new ArrayList<IMediaStream>();
    	List<IMediaStream> streamsCopy = new ArrayList<IMediaStream>();
    	
		streamLock.readLock().lock();
		try
		{
			streamsCopy.addAll(streams.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 976 / 185)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
    	
    	for(IMediaStream s : streamsCopy)
    	{
    		// Null entries are reserved slots; getName is called on every playing stream, so a
    		// playing stream must have a non-null name.
    		if (s!=null && s.isPlay() && s.getName().equals(streamName))
    			playingStreams.add(s);
    	}
    	streamsCopy.clear();
    	streamsCopy = null;
    	
    	return playingStreams;
    }
    
    /**
     * For each player of the name, resets its lookup state and, if the client is connected, queues
     * a status response on the client's response list rather than sending it at once.
     */
    public void notifyPlayUnpublish(String streamName)
    {
    	List<IMediaStream> playingStreams = getPlayingStreams(streamName);
    	 
    	for(IMediaStream s:playingStreams)
    	{
    		IMediaStreamPlay player = s.getPlayer();    		
    		if (player!=null)
    			player.resetNoLookup();

    		IClient client=s.getClient();
    		if (client == null)
    			continue;
    		// The client id, widened to double for the AMF number item placed in the response
    		// body.
    		double callbackHandle = client.getClientId();
    		
    		if (client.isConnected())
            {
                ResponseFunction resp=new ResponseFunction(client, s.getRespAMFDataObj());
                resp.createDefaultMessage(FileChunk.getChars(49 - -12, ""), 0);
                resp.setSrc(s.getSrc());
                
                AMFDataObj obj;
                obj=null;
                obj=new AMFDataObj();
                // The body is an AMF object with four fixed keys: two fixed values, the stream
                // name with a suffix, and the client id.
                obj.put(FileChunk.getChars(96 - 62, ""), new AMFDataItem(FileChunk.getChars(455 / 119, "")));
                obj.put(FileChunk.getChars(-5 + 117, ""), new AMFDataItem(Base64.copyValueOf("", -43 - -21)));
                obj.put(FileChunk.getChars(955 / 187, ""), new AMFDataItem(streamName+Base64.copyValueOf("", 37 * 41)));
                obj.put(FileChunk.getChars(270 / 66, ""), new AMFDataItem(callbackHandle)); 
                resp.addBody(obj);
                
                ((Client)client).getRespFunctions().add(resp);
            }
    	}
    }

    /**
     * Picks the lowest object encoding among clients playing the stream, so players with encodings
     * 3 and 0 give 0. With no players, or none that has a client, the -1 sentinel becomes 0.
     */
    public int broadcastGetObjectEncoding(IMediaStream stream)
    {
    	int broadcastOE = -1;
    	
    	List<IMediaStream> playingStreams = getPlayingStreams(stream.getName());
    	
    	for(IMediaStream s:playingStreams)
    	{
    		IClient client = s.getClient();
    		if (client == null)
    			continue;
    		int objectEncoding = client.getObjectEncoding();
    		if (broadcastOE == -1) // first value
    			broadcastOE = objectEncoding;
    		else
    		{
	    		if (objectEncoding<broadcastOE) // get lowest common encoding
	    			broadcastOE = objectEncoding;
    		}
    	}
    	if (broadcastOE == -1)
    		broadcastOE = 0;
    	return broadcastOE;
    }
    
    
    /**
     * Queues one packet to every connected client playing the stream's name, tagged with that
     * player's stream number and the timestamp.
     */
    public void broadcasePlayMessage(IMediaStream stream, long ts, ByteBuffer buffer, int packetType)
    {
    	List<IMediaStream> playingStreams = getPlayingStreams(stream.getName());
    	
    	for(IMediaStream s:playingStreams)
    	{
    		IClient client=s.getClient();
    		if (client == null || !client.isConnected())
    			continue;
    		
            ResponseFunction resp=new ResponseFunction(client, s.getRespAMFDataObj());
            resp.createBroadcastMessage(buffer);
            resp.setSrc(s.getSrc());
            resp.setTimecode(ts);
            
            // A packetType of 0 selects message type 18; any other value selects 15.
            int packetCodeType = 15;
            if (packetType==0)
                packetCodeType = 18;
            resp.setType( packetCodeType);
    		
            ((Client)client).getRespFunctions().add(resp);
    	}
    }

    /**
     * Counterpart of notifyPlayUnpublish for a new publisher: players are reset with reset(true)
     * and connected clients get a queued status response. No check is made here that the name maps
     * to this stream.
     */
    public void notifyPlayPublish(IMediaStream stream)
    {
    	String pubStreamName=stream.getName();
    	List<IMediaStream> playingStreams = getPlayingStreams(pubStreamName);
    	
    	for(IMediaStream s:playingStreams)
    	{
    		IMediaStreamPlay player = s.getPlayer();    		
    		if (player!=null)
    			player.reset(true);

    		IClient client=s.getClient();
    		if (client == null)
    			continue;
    		double callbackHandle = client.getClientId();
    		
    		if (client.isConnected())
            {
                ResponseFunction resp=new ResponseFunction(client, s.getRespAMFDataObj());
                resp.createDefaultMessage(Base64.copyValueOf("", -51 - 55), 0);
                resp.setSrc(s.getSrc());
                
                AMFDataObj obj;
                obj=null;
                obj=new AMFDataObj();
                obj.put(FileChunk.getChars(298 / 68, ""), new AMFDataItem(FileChunk.getChars(41 * 59, "")));
                obj.put(Base64.copyValueOf("", 57 * 43), new AMFDataItem(Base64.copyValueOf("", 13 * 61)));
                obj.put(FileChunk.getChars(41 * 51, ""), new AMFDataItem(pubStreamName+Base64.copyValueOf("", 63 * 41)));
                obj.put(Base64.copyValueOf("", -28 - 17), new AMFDataItem(callbackHandle)); 
                resp.addBody(obj);
                
                ((Client)client).getRespFunctions().add(resp);
            }
    	}
    }
    

    /**
     * ArrayList keeps duplicates, so a listener added twice is called twice.
     */
    public void addMediaStreamListener(IMediaStreamNotify inst)
    {
    	synchronized(mediaStreamListeners)
    	{
    		mediaStreamListeners.add(inst);
    	}
    }  

    /**
     * Removes only the first occurrence of the listener.
     */
    public void removeMediaStreamListener(IMediaStreamNotify inst)
    {
    	synchronized(mediaStreamListeners)
    	{
    		mediaStreamListeners.remove(inst);
    	}
    }

    /**
     * Listeners run on the caller's thread after the list monitor is released; an exception from
     * one of them ends the loop for the rest.
     */
    public void notifyMediaStreamCreate(IMediaStream stream)
    {
    	ArrayList<IMediaStreamNotify> listeners;
    	
    	synchronized(mediaStreamListeners)
    	{
    		listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
    	}
    	
    	for (IMediaStreamNotify inst : listeners)
    	{
    		inst.onMediaStreamCreate(stream);
    	}
    }
    
    /**
     * Same snapshot-then-call pattern as notifyMediaStreamCreate, used by destroyStream before
     * shutdown.
     */
    public void notifyMediaStreamDestroy(IMediaStream stream)
    {
    	ArrayList<IMediaStreamNotify> listeners;
    	
    	synchronized(mediaStreamListeners)
    	{
    		listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
    	}
    	for (IMediaStreamNotify inst : listeners)
    	{
    		inst.onMediaStreamDestroy(stream);
    	}
    }
    
    /**
     * The key is the plain concatenation of packetizer name and stream name; for example,
     * packetizer "p1" with stream "live" gives "p1live".
     */
    final private String buildPacketizerKey(String streamName, String packetizer)
    {
    	return packetizer+""+streamName;
    } 
    
    /**
     * Matches every key that ends with the stream name, over a snapshot of the keys taken under
     * the map monitor.
     */
    final private List<String> findPacketizerKeys(String streamName)
    {
    	List<String> foundPacketizers = new ArrayList<String>();
    	List<String> keys = new ArrayList<String>();
    	
    	synchronized(liveStreamPacketizers)
    	{
    		keys.addAll(liveStreamPacketizers.keySet());
    	}

    	String searchKey = ""+streamName;
    	for (String k : keys)
    	{
    		if (k.endsWith(searchKey))
    			foundPacketizers.add(k);
    	}
    	
    	return foundPacketizers;
    }

    /**
     * Removes each packetizer whose key ends with the stream name through the two-argument
     * overload, which does its own locking and cleanup.
     */
    public void removeLiveStreamPacketizer(String streamName)
    {
    	List<String> foundPacketizers = findPacketizerKeys(streamName);
    	
    	for (String k : foundPacketizers)
    	{
    		int idx = k.indexOf("");
    		if (idx < 0)
    			continue;
    		
    		String packetizerName = k.substring(0, idx);
    		removeLiveStreamPacketizer(streamName,packetizerName);
    	}
    }
    
    /**
     * Removes the map entry under the monitor first, so no other caller can fetch the packetizer
     * anymore. It then notifies the application, shuts the packetizer down, hands its id back to
     * the server id generator and releases its licenses.
     */
    public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
    {
    	ILiveStreamPacketizer liveStreamPacketizer = null;
    	String key = buildPacketizerKey(streamName,packetizerName);
    	
		synchronized(liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.remove(key);
		}
		
		if (liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			liveStreamPacketizer.shutdown();
    		int liveStreamPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
    		// Only positive ids are handed back to the generator.
    		if (liveStreamPacketizerId > 0)
    			Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
    		
    		Map<Integer,LicenseHolder> licenses = null;
    		streamLock.writeLock().lock();
            try
            {
            	// packetizerLicenses is guarded by streamLock, not by the packetizer map monitor,
            	// so this step takes the write lock.
            	licenses = packetizerLicenses.remove(liveStreamPacketizer);
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 100 - 83)+e.toString());
            }
            finally
            {
                streamLock.writeLock().unlock();
            }
            
            if (licenses != null)
            	releaseLicenses(licenses);

    		// Logs through the root logger with the application, instance, stream and packetizer
    		// names.
    		WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 81 + 122)+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+Base64.copyValueOf("", 13 * 35)+packetizerName);
		}    	

		return liveStreamPacketizer;
    }

    /**
     * Returns the map object itself, so callers can synchronize on the same monitor this class
     * uses.
     */
    public Object getLiveStreamPacketizerLock()
    {
    	return liveStreamPacketizers;
    }
    
    /**
     * Returns the packetizer for a stream and packetizer name, creating it from the vhost's
     * packetizer definition when create is true. The definition lookup, class loading,
     * instantiation and id allocation run outside the monitor. The monitor is then taken again to
     * recheck, so when two threads race only one instance is registered, and the losing thread
     * releases its id and returns the winner's instance.
     */
    public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName,String packetizerName, boolean create)
    {
    	ILiveStreamPacketizer liveStreamPacketizer=null;
    	boolean createdPacketizer = false;
    	LiveStreamPacketizerItem liveStreamPacketizerItem = null;
    	IApplicationInstance appInstance = this.getAppInstance();

    	String key = buildPacketizerKey(streamName,packetizerName);
    	
        synchronized(liveStreamPacketizers)
        {
            liveStreamPacketizer = liveStreamPacketizers.get(key);
        }
        
        if (liveStreamPacketizer==null && create)
        {
        	try
        	{                        								
				liveStreamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				// Returns null with a warning when the vhost defines no packetizer of that name.
				if (liveStreamPacketizerItem == null)
				{
	        		WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", -58 - -21)+packetizerName+""+streamName);
					return null;
				}

				String packetizerClassName=liveStreamPacketizerItem.getBaseClass();
				Class<?> cls = Class.forName(packetizerClassName);
				if (cls == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(87 + 117, "")+packetizerName+""+streamName+Base64.copyValueOf("", 11 * 53)+packetizerClassName);
					return null;
				}
				
				liveStreamPacketizer=(ILiveStreamPacketizer)cls.newInstance();
    			// The id is drawn before entering the monitor, which is why the losing branch
    			// below must give it back.
    			int liveStreamPacketizerId = Server.getInstance().getClientIdGenerator().getNextId();
    			
				synchronized(liveStreamPacketizers)
				{
					ILiveStreamPacketizer liveStreamPacketizer2 = liveStreamPacketizers.get(key);
					if (liveStreamPacketizer2 == null)
					{
		   		        liveStreamPacketizers.put(key, liveStreamPacketizer);
		   		        liveStreamPacketizer.setLiveStreamPacketizerId(liveStreamPacketizerId);
	    		        createdPacketizer = true;
					}
					else
					{
						liveStreamPacketizer = liveStreamPacketizer2;
		    			Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
					}
				}
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(null).warn(Base64.copyValueOf("", 243 / 36)+packetizerName+""+streamName+Base64.copyValueOf("", 62 - 11)+e.toString());
        	}
        }
        
        // Only the thread that registered the instance initializes it, outside the monitor; other
        // callers may receive the instance before init has finished.
        if (createdPacketizer && liveStreamPacketizer!=null)
        {
        	appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer,streamName);
        	// init runs between the create and init notifications, so create listeners see a
        	// packetizer that is not yet initialized.
        	liveStreamPacketizer.init(streamName,packetizerName,appInstance, liveStreamPacketizerItem);
        	appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer,streamName);
    		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(941 / 154, "")+packetizerName+""+streamName);
        }
    
        return liveStreamPacketizer;
    }
    
    /**
     * Creates both structures on first use; callers hold the streamNamesLock write lock.
     */
    final private void initNameGroups()
    {
    	if (nameGroups == null)
    		nameGroups = new ArrayList<MediaStreamMapGroup>();
    	if (streamNameToGroup == null)
    		streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
    }
    
    /**
     * Matches groups by toHashString rather than by object identity, in a linear scan over
     * nameGroups.
     */
    final private MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup searchNG)
    {
    	MediaStreamMapGroup foundNG = null;
    	if (nameGroups != null)
    	{
    		String hash = searchNG.toHashString();
    		for (MediaStreamMapGroup ng : nameGroups)
    		{
    			if (hash.equals(ng.toHashString()))
    			{
    				foundNG = ng;
    				break;
    			}
    		}
    	}  	
    	return foundNG;
    }

    /**
     * Linear scan by id that returns the first match, or null.
     */
    final private MediaStreamMapGroup findNameGroupById(int id)
    {
    	MediaStreamMapGroup foundNG = null;
    	if (nameGroups != null)
    	{
    		for (MediaStreamMapGroup ng : nameGroups)
    		{
    			if (id == ng.getId())
    			{
    				foundNG = ng;
    				break;
    			}
    		}
    	}  	
    	return foundNG;
    }
    
    /**
     * Returns the current counter value and advances it, so successive calls give 1, then 2; these
     * ids come from the same counter as the ones addNameGroup assigns.
     */
    public long getNextNameGroupId(MediaStreamMapGroup searchNG)
    {
    	long id = -1;
    	
    	streamNamesLock.writeLock().lock();
	    try
	    {
	    	id = nameGroupId++;
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 583 / 188)+e.toString());
	    }
	    finally
	    {
	    	streamNamesLock.writeLock().unlock();
	    }
	    
	    return id;
    }

    /**
     * Registers a group after removing any registered group with the same hash, so one definition
     * appears only once. A negative id is replaced by the next counter value. Each of the group's
     * names then maps to the set of groups that contain it, and the group passed in is returned.
     */
    public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup ng)
    {
    	MediaStreamMapGroup foundNG = null;
    	
    	streamNamesLock.writeLock().lock();
	    try
	    {
	    	initNameGroups();
	    	foundNG = findNameGroupByHash(ng);
	    	if (foundNG != null)
	    		unregisterNameGroup(foundNG);
	    	foundNG = ng;
	    	if (ng.getId() < 0)
	    	{
	    		ng.setId(nameGroupId);
	    		nameGroupId++;
	    	}
	    	nameGroups.add(ng);
	    	
	    	Set<String> names = ng.getNames();
	    	for (String name : names)
	    	{
	    		Set<MediaStreamMapGroup> ngs = streamNameToGroup.get(name);
	    		if (ngs == null)
	    		{
	    			ngs = new HashSet<MediaStreamMapGroup>();
	    			streamNameToGroup.put(name,ngs);
	    		}
	    		ngs.add(ng);
	    	}
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(45 * 51, "")+e.toString());
	    }
	    finally
	    {
	    	streamNamesLock.writeLock().unlock();
	    }
	    
	    return foundNG;
    }
    
    /**
     * Removes the group from the list and from each of its names' sets, dropping a name's entry
     * once no group is left for it; the caller holds the write lock.
     */
    final private void unregisterNameGroup(MediaStreamMapGroup ng)
    {
    	nameGroups.remove(ng);
    	Set<String> names = ng.getNames();
    	for (String name : names)
    	{
    		Set<MediaStreamMapGroup> ngs = streamNameToGroup.get(name);
    		if (ngs==null)
    			continue;
    		ngs.remove(ng);
    		if (ngs.size()<=0)
    			streamNameToGroup.remove(name);
    	}
    }
    
    /**
     * Returns the removed group, or null when no group has that id.
     */
    public MediaStreamMapGroup removeNameGroup(int id)
    {
    	MediaStreamMapGroup foundNG = null;
    	
    	streamNamesLock.writeLock().lock();
	    try
	    {
	    	initNameGroups();
	    	foundNG = findNameGroupById(id);
	    	if (foundNG != null)
	    		unregisterNameGroup(foundNG);
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 37 * 57)+e.toString());
	    }
	    finally
	    {
	    	streamNamesLock.writeLock().unlock();
	    }
	    
	    return foundNG;
    }
    
    /**
     * Matches by hash, so a different object with equal content removes the registered group, and
     * that registered group is returned.
     */
    public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup ng)
    {
    	MediaStreamMapGroup foundNG = null;
    	
    	streamNamesLock.writeLock().lock();
	    try
	    {
	    	initNameGroups();
	    	foundNG = findNameGroupByHash(ng);
	    	if (foundNG != null)
	    		unregisterNameGroup(foundNG);
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(605 / 201, "")+e.toString());
	    }
	    finally
	    {
	    	streamNamesLock.writeLock().unlock();
	    }
	    
	    return foundNG;
    }
    
    /**
     * Returns a copy, or null when groups were never initialized; an empty set means they were
     * initialized and later emptied.
     */
    public Set<MediaStreamMapGroup> getNameGroups()
    {
    	Set<MediaStreamMapGroup> foundNG = null;
    	
    	streamNamesLock.readLock().lock();
	    try
	    {
	    	if (nameGroups != null)
	    	{
	    		foundNG = new HashSet<MediaStreamMapGroup>();
	    		foundNG.addAll(nameGroups);
	    	}
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 167 / 45)+e.toString());
	    }
	    finally
	    {
	    	streamNamesLock.readLock().unlock();
	    }
	    
	    return foundNG;
    }

    /**
     * Calls equals on groupName, so a null groupName throws inside the try, is only logged, and
     * the method returns null.
     */
    public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
    {
    	MediaStreamMapGroup foundNG = null;
    	
    	streamNamesLock.readLock().lock();
	    try
	    {
	    	if (nameGroups != null)
	    	{
	    		for (MediaStreamMapGroup ng : nameGroups)
	    		{
	    			if (groupName.equals(ng.getName()))
	    			{
	    				foundNG = ng;
	    				break;
	    			}
	    		}
	    	}  	
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 40 + 33)+e.toString());
	    }
	    finally
	    {
	    	streamNamesLock.readLock().unlock();
	    }
	    
	    return foundNG;
    }
    
    /**
     * Returns a copy of the groups that list the stream name, or null when no group does.
     */
    public Set<MediaStreamMapGroup> getNameGroups(String streamName)
    {
    	Set<MediaStreamMapGroup> foundNG = null;
    	
    	streamNamesLock.readLock().lock();
	    try
	    {
	    	if (streamNameToGroup != null)
	    	{
	    		Set<MediaStreamMapGroup> ngs = streamNameToGroup.get(streamName);
	    		if (ngs != null)
	    		{
	    			foundNG = new HashSet<MediaStreamMapGroup>();
	    			foundNG.addAll(ngs);
	    		}
	    	}
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(-10 - -13, "")+e.toString());
	    }
	    finally
	    {
	    	streamNamesLock.readLock().unlock();
	    }
	    
	    return foundNG;
    }

    /**
     * Collects the names of every group containing streamName into one set via addNamesToSet;
     * returns null when the name is in no group.
     */
    public Set<String> getNameGroupStreamNames(String streamName)
    {
    	HashSet<String> foundNames = null;
    	
    	streamNamesLock.readLock().lock();
	    try
	    {
	    	if (streamNameToGroup != null)
	    	{
	    		Set<MediaStreamMapGroup> ngs=streamNameToGroup.get(streamName);
	    		if (ngs != null)
	    		{
	    			if (foundNames==null)
	    				foundNames = new HashSet<String>();
	    			for (MediaStreamMapGroup ng : ngs)
	    			{
	    				ng.addNamesToSet(foundNames);
	    			}
	    		}
	    	}
	    }
	    catch(Exception e)
	    {
	    	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(73 + 30, "")+e.toString());
	    }
	    finally
	    {
	    	streamNamesLock.readLock().unlock();
	    }
	    
	    return foundNames;
    }


    /**
     * Same concatenation scheme as the packetizer keys: recorder name, then stream name.
     */
    final private String buildDvrRecorderKey(String streamName, String dvrRecorder)
    {
    	return dvrRecorder +""+streamName;
    } 

    /**
     * Uses the same create-once pattern as getLiveStreamPacketizer, applied to DVR recorders.
     * contextStreamName only labels log lines, and uses the application context string when an
     * instance is set.
     */
    public ILiveStreamDvrRecorder getDvrRecorder(String streamName,String dvrRecorder, boolean create)
    {
    	ILiveStreamDvrRecorder dvrRecorderBase=null;
    	boolean createdRecorder = false;
    	DvrRecorderItem dvrRecorderItem = null;
    	IApplicationInstance appInstance = this.getAppInstance();

    	// Without an application instance, the recorder name serves as the log prefix.
    	String contextStr = dvrRecorder+"";
    	if (this.appInstance!=null)
    		contextStr = this.appInstance.getContextStr()+"";
    	String contextStreamName=contextStr+streamName;
    	
    	String key = buildDvrRecorderKey(streamName,dvrRecorder);
    	
        synchronized(dvrRecorders)
        {
        	dvrRecorderBase = dvrRecorders.get(key);
        }
        
        if (dvrRecorderBase == null && create)
        {
        	try
        	{                        								
				dvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrRecorder);
				if (dvrRecorderItem == null)
				{
	        		WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(57 * 13, "")+contextStreamName);
					return null;
				}

				String dvrRecorderClassName=dvrRecorderItem.getBaseClass();
				Class<?> cls = Class.forName(dvrRecorderClassName);
				if (cls == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(-65 - 31, "")+contextStreamName+Base64.copyValueOf("", 12 - -10)+dvrRecorderClassName);
					return null;
				}

				dvrRecorderBase=(ILiveStreamDvrRecorder)cls.newInstance();
    			int dvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();
    			
				// Rechecks under the monitor; a losing thread discards its instance and releases
				// the id it drew.
				synchronized(dvrRecorders)
				{
					ILiveStreamDvrRecorder dvrRecorderBase2 = dvrRecorders.get(key);
					if (dvrRecorderBase2 == null)
					{
		   		        dvrRecorders.put(key, dvrRecorderBase);
		   		        dvrRecorderBase.setDvrRecorderId(dvrRecorderId);
		   		        createdRecorder = true;
					}
					else
					{
						dvrRecorderBase = dvrRecorderBase2;
		    			Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
					}
					
				}
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 297 / 43)+contextStreamName+Base64.copyValueOf("", 46 - -36)+e.toString());
        	}
        }
        
        // Notifications and init run once, by the creating thread, outside the monitor.
        if (createdRecorder && dvrRecorderBase!=null)
        {
        	appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorderBase,streamName);
        	dvrRecorderBase.init(streamName,dvrRecorder,appInstance, dvrRecorderItem);
        	appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorderBase,streamName);
        	WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 2 + 35)+contextStreamName);
        }
    
        return dvrRecorderBase;
    }

    /**
     * Suffix match over a snapshot of the keys, as for packetizers.
     */
    final private List<String> findDvrRecorderKeys(String streamName)
    {
    	List<String> foundRecoders = new ArrayList<String>();
    	List<String> keys = new ArrayList<String>();
    	
    	synchronized(dvrRecorders)
    	{
    		keys.addAll(dvrRecorders.keySet());
    	}

    	String searchKey = ""+streamName;
    	for (String k : keys)
    	{
    		if (k.endsWith(searchKey))
    			foundRecoders.add(k);
    	}
    	
    	return foundRecoders;
    }

    /**
     * Removes each recorder whose key ends with the stream name through the two-argument overload.
     */
    public void removeDvrRecorder(String streamName)
    {
    	List<String> foundRecoders = findDvrRecorderKeys(streamName);
    	
    	for (String k : foundRecoders)
    	{
    		int idx = k.indexOf("");
    		if (idx < 0)
    			continue;
    		
    		String recorderName = k.substring(0, idx);
    		removeDvrRecorder(streamName,recorderName);
    	}
    }

    /**
     * Removes the entry under the monitor, notifies the application, shuts the recorder down and
     * logs the removal with its key.
     */
    public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrRecorder)
    {
    	String key = buildDvrRecorderKey(streamName,dvrRecorder);
    	
    	ILiveStreamDvrRecorder dvrRecorderBase = null;
		synchronized(dvrRecorders)
		{
			dvrRecorderBase = dvrRecorders.remove(key);
		}
		
		if (dvrRecorderBase!=null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorderBase);
			dvrRecorderBase.shutdown();
			
			String contextStr = dvrRecorder+""; 
			if (appInstance!=null)
				contextStr = appInstance.getContextStr()+"";
			String contextStreamName=contextStr+streamName;
			
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(110 + 76, "")+contextStreamName+FileChunk.getChars(11 + 31, "")+key);
		}

		return dvrRecorderBase;
    }

    /**
     * Returns a snapshot of all recorders, copied under the map monitor.
     */
    public List<ILiveStreamDvrRecorder> getDvrRecorders()
    {
    	List<ILiveStreamDvrRecorder> recorders = new ArrayList<ILiveStreamDvrRecorder>();
    	try
    	{
	    	synchronized(dvrRecorders)
			{
	    		recorders.addAll(dvrRecorders.values());
			}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(mediaStreamMapClass).info(FileChunk.getChars(97 + 91, "")+e.toString());
    	}
    	
    	return recorders;
    }


    
    /**
     * Releases each license holder in the map. It builds a byte array from ModuleConnect.lc, XORed
     * position by position with bytes of a value stored in MediaStreamBase.sinfo, and disconnects
     * the holder from the application's counter for that license type. It then builds a check
     * array and ends the process with System.exit(1) on any mismatching byte.
     */
    final private void releaseLicenses(Map<Integer,LicenseHolder> licenses)
    {

    	for (Integer licenseTypeInt : licenses.keySet())
    	{
    		int licenseType = licenseTypeInt.intValue(); 
    		LicenseHolder license = licenses.get(licenseTypeInt);
    		// Null holders are skipped.
    		if (license == null)
    			continue;
    	
        	try
        	{
        		BigInteger vmPropsInt = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(74 + 77, ""));
        		BigInteger vmPropsInt2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 63 - -11));
        		byte[] vmProps = vmPropsInt.toByteArray();
        		byte[] vmProps2 = vmPropsInt2.toByteArray();

        		// Byte i is XORed with vmProps[(i+11) % vmProps.length]; with a 16-byte vmProps,
        		// byte 0 uses index 11 and byte 5 wraps to index 0.
        		byte[] licValInvert = new byte[ModuleConnect.lc.length];
        		System.arraycopy(ModuleConnect.lc, 0,licValInvert, 0, ModuleConnect.lc.length);
        		for(int i=0;i<licValInvert.length;i++)
        			licValInvert[i] ^= vmProps[(i+11)%vmProps.length];

        		// The disconnect runs under the server-wide counter's monitor for this license
        		// type, which orders it with the accept and reject steps in addLicense across
        		// application instances.
        		synchronized (Server.getInstance().getLicenseCounter(licenseType))
            	{
            		((ApplicationInstance)appInstance).getLicenseCounter(licenseType).disconnect(license, licValInvert);
				}        		

        		int i=0;
        		byte[] licValMin = new byte[ModuleConnect.lc.length];
        		System.arraycopy(ModuleConnect.lc, 0,licValMin, 0, ModuleConnect.lc.length);
        		// The check array applies the same vmProps XOR and then a vmProps2 XOR at (i+8)
        		// mod its length. Byte i therefore equals licValInvert[i] only where that vmProps2
        		// byte is zero; any other value logs the bytes and array lengths and exits.
        		for(i=0;i<ModuleConnect.lc.length;i++)
        		{
        			byte licBefore = licValMin[i];
        			licValMin[i] ^= vmProps[(i+11)%vmProps.length];
        			byte licAfter1 = licValMin[i];
        			licValMin[i] ^= vmProps2[(i+8)%vmProps2.length];
        			byte licAfter2 = licValMin[i];
			        if (licValInvert[i] != licValMin[i])
			        {
			        	WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 45 * 5)+i+FileChunk.getChars(32 - 33, "")+licValInvert[i]+Base64.copyValueOf("", 35 * 45)+licValMin[i]+Base64.copyValueOf("", 49 * 45)+licBefore+""+licAfter1+""+licAfter2+""+Base64.copyValueOf("", 55 + 58)+vmProps.length+""+vmProps2.length+FileChunk.getChars(71 + 118, "")+licValInvert.length+""+ModuleConnect.lc.length+""+licValMin.length+"");
			        	System.exit(1);
					}
        		}
            	
        	}
			catch(Exception e)
			{
				// Exceptions, such as a missing sinfo entry, are logged for that holder and the
				// loop continues with the next license type.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 55 * 7)+e.toString());
			}
    	}
    	
    }
    
    /**
     * Attaches one license holder per license type to a registered stream and, only when the
     * holder is new, runs it through the counter's validate-then-accept-or-reject sequence.
     * Returns null when the stream key is absent or holds a reserved null slot. A second call for
     * the same type returns the existing holder without touching the counter.
     */
    public LicenseHolder addLicense(IMediaStream stream, int licenseType)
    {
    	LicenseHolder license=null;
    	boolean newObj = true;
    	long streamIdLong = streamToIndex(stream);
    	
    	Long streamIdCache = new Long(streamIdLong);    	
    	Integer type = new Integer(licenseType);
    	
    	streamLock.writeLock().lock();
        try
        {
        	// The stream check and the holder creation share one write-lock section, so two
        	// callers for the same stream and type get the same holder, and only one of them sees
        	// newObj as true.
        	IMediaStream testStream = streams.get(streamIdCache);
        	if (testStream != null)
        	{
            	Map<Integer,LicenseHolder> licenses = streamLicenses.get(streamIdCache);
            	if (licenses == null)
            	{
            		licenses = new HashMap<Integer,LicenseHolder>();
            		streamLicenses.put(streamIdCache, licenses);
            	}
            	license = licenses.get(type);
            	if (license == null)
            	{
            		license=new LicenseHolder();
            		licenses.put(type, license);
            	}
            	else
            		newObj = false;
        	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", -47 - 51)+e.toString());
        }
        finally
        {
            streamLock.writeLock().unlock();
        }
    	
        if (license!=null && newObj)
        {
        	try
        	{
        		BigInteger vmPropsInt = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 104 + 91));
        		BigInteger vmPropsInt2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-63 - 28, ""));
        		byte[] vmProps = vmPropsInt.toByteArray();
        		byte[] vmProps2 = vmPropsInt2.toByteArray();

        		// licVal is a plain copy of ModuleConnect.lc; licValInvert is that copy XORed with
        		// vmProps at (i+11) mod its length.
        		byte[] licVal = new byte[ModuleConnect.lc.length];
        		byte[] licValInvert = new byte[ModuleConnect.lc.length];

        		System.arraycopy(ModuleConnect.lc, 0,licVal, 0, ModuleConnect.lc.length);
        		System.arraycopy(ModuleConnect.lc, 0,licValInvert, 0, ModuleConnect.lc.length);

        		for(int i=0;i<licValInvert.length;i++)
        			licValInvert[i] ^= vmProps[(i+11)%vmProps.length];
        		
        		// Validation and the accept or reject that follows run as one step under the
        		// server counter's monitor, so no other holder is accepted between them.
        		LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(licenseType);
        		LicenseCounter appCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
            	synchronized (serverCounter)
            	{
            		if (appCounter.validateNewConnection(license,licVal))
            			appCounter.acceptConnection(license, licValInvert);
            		else
            			appCounter.rejectConnection(license, 0,licValInvert);
				}

            	if (licVal != null)
            	{
            		// The check array is lc XORed with vmProps2 at i+3 and i+2 and with vmProps at
            		// i+8 and i+1, each index taken mod its array's length. It must equal licVal,
            		// which happens where those four bytes XOR to zero; otherwise the process
            		// exits.
            		byte[] licValCheck = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0,licValCheck, 0, ModuleConnect.lc.length);
            		for(int i=0;i<ModuleConnect.lc.length;i++)
            		{
            			licValCheck[i] ^= vmProps2[(i+3)%vmProps2.length];
            			licValCheck[i] ^= vmProps[(i+8)%vmProps.length];
            			licValCheck[i] ^= vmProps2[(i+2)%vmProps2.length];
            			licValCheck[i] ^= vmProps[(i+1)%vmProps.length];
            			if (licValCheck[i] != licVal[i])
            			{
            				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -43 - -64)+licVal[i]+""+licValCheck[i]);
            				System.exit(1);
            			}
            		}
            	}

            	if (licValInvert != null)
            	{
            		// Same two-step comparison as in releaseLicenses, exiting on the first
            		// mismatching byte.
            		byte[] licValMin = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0,licValMin, 0, ModuleConnect.lc.length);
            		for(int i=0;i<ModuleConnect.lc.length;i++)
            		{
            			byte licBefore = licValMin[i];
            			licValMin[i] ^= vmProps[(i+11)%vmProps.length];
            			byte licAfter1 = licValMin[i];
            			licValMin[i] ^= vmProps2[(i+8)%vmProps2.length];
            			byte licAfter2 = licValMin[i];
            			if (licValInvert[i] != licValMin[i])
            			{
            				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", -29 - -44)+i+Base64.copyValueOf("", 13 - -8)+licValInvert[i]+Base64.copyValueOf("", 591 / 99)+licValMin[i]+FileChunk.getChars(19 + 60, "")+licBefore+""+licAfter1+""+licAfter2+""+Base64.copyValueOf("", 21 * 55)+vmProps.length+""+vmProps2.length+Base64.copyValueOf("", 85 - 36)+licValInvert.length+""+ModuleConnect.lc.length+""+licValMin.length+"");
            				System.exit(1);
            			}
            		}
            	}
				
			}
			catch(Exception e)
			{
				// Failures are only logged; the holder stays registered and is still returned.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(3 + 103, "")+e.toString());
			}
        }
        
        return license;
    }

    /**
     * Follows the same flow for a packetizer but with no registration check: a holder map is
     * created for any packetizer passed in, and it is released only through
     * removeLiveStreamPacketizer.
     */
    public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int licenseType)
    {
    	LicenseHolder license=null;
    	boolean newObj = true;
    	
    	Integer type = new Integer(licenseType);
    	
    	streamLock.writeLock().lock();
        try
        {
        	// Keyed by the packetizer object, so lookups depend on that object's equals and
        	// hashCode.
        	Map<Integer,LicenseHolder> licenses = packetizerLicenses.get(packetizer);
        	if (licenses == null)
        	{
        		licenses = new HashMap<Integer,LicenseHolder>();
        		packetizerLicenses.put(packetizer, licenses);
        	}
        	license = licenses.get(type);
        	if (license == null)
        	{
        		license=new LicenseHolder();
        		licenses.put(type, license);
        	}
        	else
        		newObj = false;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", 37 * 51)+e.toString());
        }
        finally
        {
            streamLock.writeLock().unlock();
        }
        
        if (license!=null && newObj)
        {
        	try
        	{
        		BigInteger vmPropsInt = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(53 - -43, ""));
        		BigInteger vmPropsInt2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(1064 / 222, ""));
        		byte[] vmProps = vmPropsInt.toByteArray();
        		byte[] vmProps2 = vmPropsInt2.toByteArray();

        		byte[] licVal = new byte[ModuleConnect.lc.length];
        		byte[] licValInvert = new byte[ModuleConnect.lc.length];

        		System.arraycopy(ModuleConnect.lc, 0,licVal, 0, ModuleConnect.lc.length);
        		System.arraycopy(ModuleConnect.lc, 0,licValInvert, 0, ModuleConnect.lc.length);

        		for(int i=0;i<licValInvert.length;i++)
        			licValInvert[i] ^= vmProps[(i+11)%vmProps.length];
        		
        		// Same counter sequence and byte checks as the stream overload.
        		LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(licenseType);
        		LicenseCounter appCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
            	synchronized (serverCounter)
            	{
            		if (appCounter.validateNewConnection(license,licVal))
            			appCounter.acceptConnection(license, licValInvert);
            		else
            			appCounter.rejectConnection(license, 0,licValInvert);
				}

            	if (licVal != null)
            	{
            		byte[] licValCheck = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0,licValCheck, 0, ModuleConnect.lc.length);
            		for(int i=0;i<ModuleConnect.lc.length;i++)
            		{
            			licValCheck[i] ^= vmProps2[(i+3)%vmProps2.length];
            			licValCheck[i] ^= vmProps[(i+8)%vmProps.length];
            			licValCheck[i] ^= vmProps2[(i+2)%vmProps2.length];
            			licValCheck[i] ^= vmProps[(i+1)%vmProps.length];
            			if (licValCheck[i] != licVal[i])
            			{
            				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(31 - 55, "")+licVal[i]+""+licValCheck[i]);
            				System.exit(1);
            			}
            		}
            	}

            	if (licValInvert != null)
            	{
            		byte[] licValMin = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0,licValMin, 0, ModuleConnect.lc.length);
            		for(int i=0;i<ModuleConnect.lc.length;i++)
            		{
            			byte licBefore = licValMin[i];
            			licValMin[i] ^= vmProps[(i+11)%vmProps.length];
            			byte licAfter1 = licValMin[i];
            			licValMin[i] ^= vmProps2[(i+8)%vmProps2.length];
            			byte licAfter2 = licValMin[i];
            			if (licValInvert[i] != licValMin[i])
            			{
            				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 19 * 7)+i+Base64.copyValueOf("", 116 - 46)+licValInvert[i]+Base64.copyValueOf("", 45 + 8)+licValMin[i]+FileChunk.getChars(53 * 3, "")+licBefore+""+licAfter1+""+licAfter2+""+Base64.copyValueOf("", 1063 / 161)+vmProps.length+""+vmProps2.length+Base64.copyValueOf("", -42 - 10)+licValInvert.length+""+ModuleConnect.lc.length+""+licValMin.length+"");
            				System.exit(1);
            			}
            		}
            	}
				
			}
			catch(Exception e)
			{
				// Logged only; the holder is returned either way.
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.copyValueOf("", -3 - 53)+e.toString());
			}
        }
        
        return license;
    }


}
