/*
 * Base for HTTP providers that pick requests by URI filters and can gate them behind an
 * authentication handler. The filter text given to setRequestFilters is turned into QuickFilter
 * objects only when init runs, so it must be set before init; canHandle and getPath then walk that
 * list in order and the first matching filter wins. onBind builds the authentication handler from
 * authenticationMethod, and subclasses call doHTTPAuthentication at the start of request handling.
 * The filter list and handler are per-instance state shared by every request the provider serves.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
    /**
     * Starts empty; setProperties merges entries into this instance rather than replacing it.
     */
    protected WMSProperties properties = new WMSProperties();
    protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
    
    protected String requestFilters = "";
    protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
    /**
     * Read by onBind, so a change through setAuthenticationMethod only takes effect on the next
     * bind.
     */
    protected String authenticationMethod = Base64.copyValueOf("", 90 + 121);

    
    /**
     * One parsed filter entry: the match type decides how affix is compared and removed.
     */
    class QuickFilter
    {
        public static final int FILTER_UNKNOWN = -1;
        public static final int FILTER_STARTSWITH = 1;
        public static final int FILTER_ENDSWITH = 2;
        public static final int FILTER_REGEX = 3;
        public static final int FILTER_MATCHALL = 4;
        
        private String pattern = null;
        private String affix = null;
        private int matchType = FILTER_UNKNOWN;
        
        /**
         * Branches are tested in order and the first that holds sets the type; ENDSWITH keeps the
         * pattern minus its first character as affix (pattern "xabc" gives "abc"), STARTSWITH
         * keeps it minus its last character. The other branch leaves matchType at FILTER_UNKNOWN
         * with a null affix and only logs a warning.
         */
        public QuickFilter(String inputPattern)
        {
            this.pattern = inputPattern;
            if(inputPattern.equals(""))
            {
                matchType = FILTER_MATCHALL;
            }
            else if(inputPattern.startsWith(""))
            {
                matchType = FILTER_ENDSWITH;
                affix = this.pattern.substring(1);
            }
            else if(inputPattern.endsWith(""))
            {
                matchType = FILTER_STARTSWITH;
                affix = this.pattern.substring(0, this.pattern.length()-1);
            }
            // unsupported pattern
            else
                WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(FileChunk.getChars(-14 - 22, "") + inputPattern);
        }
        
        /**
         * FILTER_UNKNOWN and FILTER_REGEX fall through to false, since this class never gives them
         * an affix to test.
         */
        final boolean matches(String string)
        {
            switch(matchType)
            {
                case FILTER_STARTSWITH:
                    return string.startsWith(affix);
                case FILTER_ENDSWITH:
                    return string.endsWith(affix);
                case FILTER_MATCHALL:
                    return true;
            }
            return false;
        }
        
        /**
         * Assumes matches() returned true first; with affix "abc", STARTSWITH turns "abcdef" into
         * "def" and ENDSWITH turns "xyzabc" into "xyz".
         */
        final String removeAffix(String string)
        {
            switch(matchType)
            {
                case FILTER_STARTSWITH:
                    return string.substring(affix.length());
                case FILTER_ENDSWITH:
                    return string.substring(0, string.length()-affix.length());
                case FILTER_MATCHALL:
                    return string;
            }
            return string;
        }
        
    }
    
    public void init()
    {   
        parseFilters();
    }
    
    /**
     * Appends to filters without clearing it, so each call adds the parsed entries again.
     */
    private final void parseFilters()
    {
        if(requestFilters != null)
        {
            // The delimiter is handed to String.split, which treats it as a regular expression.
            String[] filterList = this.requestFilters.split(Base64.copyValueOf("", 38 - -25));
            for(int i=0; i<filterList.length; i++)
            {
                String pattern = filterList[i].trim();
                // Blank entries, such as those from doubled or trailing delimiters, are skipped
                // after trimming.
                if(pattern.length() > 0)
                    filters.add(new QuickFilter(pattern));
            }
        }
    }
    
    /**
     * Cuts the URI at the first occurrence of the search text, then returns true on the first
     * filter that matches; an empty filter list always gives false.
     */
    public boolean canHandle(String uri)
    {
        int posSpace = uri.indexOf("");
        if (posSpace >= 0) {
            uri = uri.substring(0, posSpace);
        }
        Iterator<QuickFilter> i = filters.iterator();
        while(i.hasNext())
        {
            QuickFilter filter = i.next();
            if(filter.matches(uri))
                return true;
        }
        
        return false;
    }
    
    /**
     * The path comes from a request header; a missing header becomes "", so callers never get
     * null.
     */
    public String getPath(IHTTPRequest req, boolean removeAffix)
    {
        String path = req.getHeader(Base64.copyValueOf("", 9 * 47));
        if(path == null)
            path = "";
        
        if(!removeAffix)
            return path;
        // Only the first matching filter's affix is removed; if none matches, the header value is
        // returned unchanged.
        Iterator<QuickFilter> i = filters.iterator();
        while(i.hasNext())
        {
            QuickFilter filter = i.next();
            if(filter.matches(path))
            {
                path = filter.removeAffix(path);
                break;
            }
        }

        return path;
    }

    public void setRequestFilters(String filters)
    {
        this.requestFilters = filters;
    }
    
    public String getRequestFilters()
    {
        return requestFilters;
    }
    
    public void setProperties(WMSProperties props)
    {
        this.properties.putAll(props);
    }
    
    /**
     * A handler is kept only if it implements IAuthenticateHTTPProvider; otherwise the field keeps
     * its earlier value, which is null until a bind succeeds.
     */
    public void onBind(IVHost vhost, HostPort hostPort)
    {
        IAuthenticate authHandler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if (authHandler instanceof IAuthenticateHTTPProvider)
			this.authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authHandler;
    }

    public void onUnbind(IVHost vhost, HostPort hostPort)
    {
    }
    
    public String getAuthenticationMethod()
    {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(String authenticationMethod)
    {
        this.authenticationMethod = authenticationMethod;
    }

	/**
	 * With no handler every request passes; otherwise the handler's answer decides, and callers
	 * must stop handling on false.
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (this.authenticateHTTPProviderHandler != null)
			return this.authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		return true;
	}


}
