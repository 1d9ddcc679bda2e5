/*
 * Connects network sessions to a media caster and forwards their incoming data. On creation it
 * stores a new list, the caster and a false flag as session attributes. On open it records the
 * remote address, registers the session with the caster's virtual host and notifies both. On close
 * it tells the caster and then removes the session from the host. Received messages go to the data
 * receiver one at a time per handler; a null message closes the session, and any caught exception
 * is logged and also closes it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	
	protected IMediaCaster mediaCaster = null;
	/**
	 * Nonzero while some thread is inside the delivery loop of messageReceived. It is guarded by
	 * this handler's monitor, so it is shared by every session the handler serves.
	 */
	private int pendingCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;
	
    public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
    {
    	this.mediaCaster = mediaCaster;
    	this.dataReceiver = dataReceiver;
    }
    

    public void sessionCreated(IoSession session)
    {
		// Each session gets its own list; messageReceived takes the list it appends to and drains
		// from the session's attributes.
		List<?> outputQueue = new ArrayList(); 
		session.setAttribute(Base64.copyValueOf("",1017/177), outputQueue);
		session.setAttribute(Base64.copyValueOf("",705/137), mediaCaster);
		session.setAttribute(Base64.copyValueOf("",35*17), new Boolean(false));
		
    }

    public void sessionOpened(IoSession session)
    {
    	String remoteAddress =  Base64.copyValueOf("",23 - -10);
    	SocketAddress address = session.getRemoteAddress();
    	// Only an InetSocketAddress replaces the default string; any other address type keeps the
    	// default.
    	if (address instanceof InetSocketAddress)
    		remoteAddress = ((InetSocketAddress)address).getAddress().toString().replace("","");
    	session.setAttribute(Base64.copyValueOf("",31*45), remoteAddress);
    	// The session is added to the host before the caster hears of it, and the host's open
    	// notification comes last.
    	VHost vhost = (VHost)mediaCaster.getVHost();
    	vhost.addSession(session);
    	mediaCaster.sessionOpened(session);
    	vhost.notifySessionOpen(session, 16, null);
    }

    public void sessionClosed(IoSession session)
    {
    	VHost vhost = (VHost)mediaCaster.getVHost();
    	// The caster is told about the close while the session is still registered with the host.
    	mediaCaster.sessionClosed(session);
    	vhost.removeSession(session);
    }

    private final void dispatchData(IoSession session, Object message) {
    	deliverData(session, message);
    }

    private final void closeSession(IoSession session) {
    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class);
    	logger.debug(Base64.copyValueOf("",27*55));
    	session.close();
    }
    
	public void messageReceived(IoSession session, Object message)
    {
		// The list from the session attributes serves as the backlog for messages that arrive
		// while another call is delivering.
		List outputQueue = (List)session.getAttribute(Base64.copyValueOf("",-45 - -55));	

		// messages arriving while another thread is delivering are queued and drained by that thread
		synchronized(this)
		{
			if (pendingCount > 0)
			{
				outputQueue.add(message);
				return;
			}
			else
			{
				// This call now owns delivery until the backlog is empty.
				pendingCount++;
			}
		}
		
		Object pkt = message;
		while(true)
		{	
			// A null message means the session should be closed rather than delivered.
			if (pkt == null)
				closeSession(session);
			else
				dispatchData(session, pkt);

			synchronized(this)
			{
				// The check and the decrement share one lock, so a message queued by another
				// thread is always drained here. For example, if thread A is delivering m1 and
				// thread B receives m2, B queues m2; A then finds one entry, delivers m2 and only
				// then drops the count to 0.
				if (outputQueue.size() > 0)
				{
					pkt = outputQueue.remove(0);
				    continue;
				}
				pendingCount--;
			}
			break;
		}

    }

    public void exceptionCaught(IoSession session, Throwable cause)
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class);
    	logger.debug(Base64.copyValueOf("",126+97)+cause.toString());
    	session.close();
    }
    
  
    private final void deliverData(IoSession session, Object message)
    {
    	// With no receiver the data is dropped; otherwise the message must be a ByteBuffer for the
    	// cast to succeed.
    	if (dataReceiver != null)
    		dataReceiver.onData((ByteBuffer)message);
    }
    
}
