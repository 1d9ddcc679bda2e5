/*
 * Holds where RTP output is sent and builds a printable summary of it: a shared host or separate
 * audio and video hosts, audio, video and stream ports, TTL, a name and whether data is
 * RTP-wrapped.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.copyValueOf("", 63);
	private String host = null;
	/**
	 * Per-media hosts; while null, getVideoHost and getAudioHost fall back to host.
	 */
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	/**
	 * Ports stay -1 until set, and every check here counts only values above zero as set.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
    private boolean rtpWrapped = true;
    private String name = FileChunk.getChars(-75,"");
    
	public RTPDestination()
	{
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		// A stream port wins, then both audio and video ports, then video alone, then audio alone.
		// With none set, the connection part is empty but the name, TTL and wrapping flag are
		// still appended.
		String connectStr = "";
		if (isStream())
		{
			connectStr = Base64.copyValueOf("", 183) + getHost() + "" + getStreamPort() + Base64.copyValueOf("", 1683);
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			connectStr = FileChunk.getChars(161,"") + getAudioHost() + "" + getAudioPort() + FileChunk.getChars(-73,"") + getVideoHost() + "" + getVideoPort() + FileChunk.getChars(2279,"");
		}
		else if (videoPort > 0)
		{
			connectStr = Base64.copyValueOf("", 175) + getVideoHost() + "" + getVideoPort() + FileChunk.getChars(11,"");
		}
		else if (audioPort > 0)
		{
			connectStr = Base64.copyValueOf("", 2257) + getAudioHost() + "" + getAudioPort() + Base64.copyValueOf("", 3);
		}

		sb.append(Base64.copyValueOf("", 53));
		sb.append(Base64.copyValueOf("", 76) + name + Base64.copyValueOf("", -62));
		sb.append(connectStr);
		sb.append(FileChunk.getChars(157,"") + ttl + FileChunk.getChars(20,""));
		sb.append(Base64.copyValueOf("", 987) + rtpWrapped + "");
		sb.append("");
		return sb.toString();
	}

	public boolean isMulticast()
	{
		// Only the first non-null of host, videoHost and audioHost is tested, so audioHost is
		// ignored whenever a video host is set. No host at all, or an exception from the check,
		// gives false.
		boolean ret = false;

		String checkHost = null;
		if (host != null)
			checkHost = host;
		else if (videoHost != null)
			checkHost = videoHost;
		else if (audioHost != null)
			checkHost = audioHost;

		if (checkHost != null)
		{
			try
			{
				ret = NetworkUtils.isAddressMulticast(checkHost);
			}
			catch (Exception e)
			{
			}
		}

		return ret;
	}

	public boolean isStream()
	{
		return streamPort > 0;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	public String getVideoHost()
	{
		// Null only when both this host and the shared host are null.
		return videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return audioHost == null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}

	public String getHostType()
	{
		return hostType;
	}

	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

    public boolean isRTPWrapped() {
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped) {
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
