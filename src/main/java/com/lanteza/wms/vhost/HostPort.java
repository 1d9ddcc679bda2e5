/*
 * Holds the settings of one listener: the bind address and port, processor count, SSL settings,
 * HTTP providers, streamer adapter IDs, a suspended flag and socket tuning. setDomainName and
 * setIpAddress both resolve the bind address through InetAddress, with an empty string meaning no
 * address. The string forms print a fixed value when no address is set and otherwise prefer the
 * stored domain name over the IP string. Socket tuning lives in a HostPortConfig owned by this
 * object, and configureSocketAcceptor forwards to it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
    private int port = 0;
    private String sslFactoryClass = "";
    private HostPortSSLConfig sslConfig = null;
    private InetAddress address = null;
    /**
     * Defaults to one processor until setProcessorCount is called.
     */
    private int processorCount = 1;
    private String domainName = null;
    private String ipAddress = null;
    /**
     * Each HostPort owns its own HostPortConfig; callers tune it through getConfiguation before
     * configureSocketAcceptor copies it to an acceptor.
     */
    private HostPortConfig configuration = new HostPortConfig();
    private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
    /**
     * Stays null until the first adapter ID is added, so getHTTPStreamerAdapterIDs can return
     * null.
     */
    private List<String> httpStreamerAdapterIDs = null;
    private boolean suspended = false;

    /**
     * The name is stored before it is resolved, so it is kept even when resolution fails; the
     * lookup may block while the name is resolved, and on failure the error is logged and address
     * keeps its previous value. A null argument throws on equals and is caught the same way.
     */
    public void setDomainName(String domainName)
    {
        try
        {
            this.domainName = domainName;
            if (domainName.equals(""))
            {
                address = null;
            }
            else
            {
                address = InetAddress.getByName(domainName);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HostPort.class).error(FileChunk.getChars(-42 - 47, "") + e.toString());
        }
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public String getAddressStr()
    {
        String addrStr = "";
        if (address == null)
        {
            addrStr = FileChunk.getChars(5 + 31, "");
        }
        else if (domainName != null)
        {
            addrStr = domainName;
        }
        else if (ipAddress != null)
        {
            addrStr = ipAddress;
        }
        return addrStr;
    }

    /**
     * Chooses the host part the same way as getAddressStr, returning its own fixed string when no
     * address is set.
     */
    public String getAddressRawStr()
    {
        String addrStr = "";
        if (address == null)
        {
            addrStr = FileChunk.getChars(35 * 21, "");
        }
        else if (domainName != null)
        {
            addrStr = domainName;
        }
        else if (ipAddress != null)
        {
            addrStr = ipAddress;
        }
        return addrStr;
    }

    /**
     * An empty string clears the address; any other value is resolved, with a failure logged and
     * the previous address kept.
     */
    public void setIpAddress(String ipAddress)
    {
        try
        {
            this.ipAddress = ipAddress;
            if (ipAddress.equals(""))
            {
                address = null;
            }
            else if (ipAddress != null)
            {
                address = InetAddress.getByName(ipAddress);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HostPort.class).error(FileChunk.getChars(23 + 30, "") + e.toString());
        }
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getSslFactoryClass()
    {
        return sslFactoryClass;
    }

    public void setSslFactoryClass(String sslFactoryClass)
    {
        this.sslFactoryClass = sslFactoryClass;
    }

    public int getProcessorCount()
    {
        return processorCount;
    }

    public void setProcessorCount(int processorCount)
    {
        this.processorCount = processorCount;
    }

    /**
     * Picks the host part by the same precedence as the address getters, with a different fixed
     * string for each mode when no address is set, then appends the port.
     */
    public String toString(boolean isRaw)
    {
        String hpStr = "";
        if (isRaw)
        {
            if (address == null)
            {
                hpStr = Base64.copyValueOf("", 347 / 95);
            }
            else if (domainName != null)
            {
                hpStr = domainName;
            }
            else if (ipAddress != null)
            {
                hpStr = ipAddress;
            }
            hpStr = hpStr + "" + port;

        }
        else
        {
            if (address == null)
            {
                hpStr = Base64.copyValueOf("", 11 * 23);
            }
            else if (domainName != null)
            {
                hpStr = domainName;
            }
            else if (ipAddress != null)
            {
                hpStr = ipAddress;
            }
            hpStr = hpStr + "" + port;
        }

        return hpStr;
    }

    public String toString()
    {
        return toString(false);
    }

    public HostPortConfig getConfiguation()
    {
        return configuration;
    }

    public void configureSocketAcceptor(SocketAcceptorConfig sac)
    {
        configuration.configureSocketAcceptor(sac);
    }

    /**
     * Returns the list itself, so changes a caller makes to it change this HostPort's providers.
     */
    public List<IHTTPProvider> getHttpProviders()
    {
        return httpProviders;
    }

    public void addHttpProvider(IHTTPProvider httpProvider)
    {
        httpProviders.add(httpProvider);
    }

    /**
     * IHTTPProvider2 values go into the same list, which compiles because IHTTPProvider2 is a
     * subtype of IHTTPProvider.
     */
    public void addHttpProvider(IHTTPProvider2 httpProvider)
    {
        httpProviders.add(httpProvider);
    }

    public boolean isSuspended()
    {
        return suspended;
    }

    public void setSuspended(boolean suspended)
    {
        this.suspended = suspended;
    }

    public List<String> getHTTPStreamerAdapterIDs()
    {
        return httpStreamerAdapterIDs;
    }

    /**
     * Creates the list on first use; duplicate IDs are kept.
     */
    public void addHTTPStreamerAdapterID(String id)
    {
        if (httpStreamerAdapterIDs == null)
        {
            httpStreamerAdapterIDs = new ArrayList<String>();
        }
        httpStreamerAdapterIDs.add(id);
    }

    public HostPortSSLConfig getSSLConfig()
    {
        return sslConfig;
    }

    public void setSSLConfig(HostPortSSLConfig sslConfig)
    {
        this.sslConfig = sslConfig;
    }
}
