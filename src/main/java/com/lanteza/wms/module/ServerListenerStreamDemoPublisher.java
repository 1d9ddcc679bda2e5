/*
 * Starts demo publishing streams when the server initializes and closes them when shutdown starts.
 * `onServerInit` reads a server property listing entries and parses each entry's name/value
 * settings. For each entry it builds an ordered list of sources, either lines from a playlist file
 * or a single stream, and optionally shuffles that list. It then creates a repeating `Stream` on
 * one looked-up vhost and queues every source on it. Each started stream is recorded in the shared
 * `publishers` list, which `onServerShutdownStart` walks to close each stream before clearing the
 * list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
    /**
     * Used as the key for every logger lookup in this class.
     */
    private static final Class<ServerListenerStreamDemoPublisher> CLASS = ServerListenerStreamDemoPublisher.class;

    /**
     * Pairs a started stream with the raw entry text that produced it.
     */
    class DemoPublisher
    {
        Stream stream = null;
        String streamName = null;
    }

    /**
     * Filled only by `onServerInit` and emptied by `onServerShutdownStart`.
     */
    private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

    public void onServerCreate(IServer server)
    {
    }

    public void onServerConfigLoaded(IServer server)
    {
    }

    public void onServerInit(IServer server)
    {
        try
        {

            // A missing vhost aborts all setup with a warning, so no publishers are created.
            IVHost vhost = VHostSingleton.getInstance(FileChunk.getChars(53 * 45, ""));
            if (vhost == null)
            {
                WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", 49 * 57));
                return;
            }

            // Without this property the method warns and returns before parsing anything.
            String streamsStr = server.getProperties().getPropertyStr(FileChunk.getChars(43 * 25, ""), null);
            if (streamsStr == null)
            {
                WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", -3 - -42));
                return;
            }

            String[] entries = streamsStr.split(FileChunk.getChars(340 / 50, ""));
            for (int i = 0; i < entries.length; i++)
            {

                String entry = entries[i].trim();
                // Blank entries produced by the split are skipped silently.
                if (entry.length() > 0)
                {

                    String appName = null;
                    String appInstanceName = null;
                    String source = null;
                    // Passed to `decodeStreamExtension` as the default extension for the source
                    // value.
                    String playlistExt = FileChunk.getChars(19 * 43, "");

                    // Collects the items to play, in order; the first item is handled differently
                    // when playback starts.
                    java.util.List<String> sourceArray = new ArrayList<String>();
                    boolean shuffle = false;

                    String[] entries2 = entry.split(Base64.copyValueOf("", 15 + 11));
                    for (int j = 0; j < entries2.length; j++)
                    {
                        String str = entries2[j].trim();
                        if (str.length() > 0)
                        {
                            int idx = str.indexOf("");
                            if (idx >= 0)
                            {
                                String name = str.substring(0, idx).trim();
                                String value = str.substring(idx + 1).trim();
                                // A later setting with the same name overrides an earlier one, and
                                // an unrecognized name is logged with its entry while parsing
                                // continues.
                                if (name.equalsIgnoreCase(Base64.copyValueOf("", 620 / 180)))
                                {
                                    appName = value;
                                }
                                else if (name.equalsIgnoreCase(FileChunk.getChars(3 - 22, "")))
                                {
                                    appInstanceName = value;
                                }
                                else if (name.equalsIgnoreCase(FileChunk.getChars(52 - -13, "")))
                                {
                                    source = value;
                                }
                                else if (name.equalsIgnoreCase(Base64.copyValueOf("", 757 / 147)))
                                {
                                    shuffle = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
                                }
                                else
                                {
                                    WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(339 / 79, "") + entry + FileChunk.getChars(58 + 38, "") + name);
                                }
                            }
                        }
                    }

                    if (source != null)
                    {

                        // strip extension from file name
                        String[] parse = ModuleUtils.decodeStreamExtension(source, playlistExt);
                        source = parse[0];
                        String srcStreamExt = parse[1];
                        if (srcStreamExt.equalsIgnoreCase(FileChunk.getChars(50 - -54, "")))
                        {
                            IApplication app = vhost.getApplication(appName);
                            if (app == null)
                            {
                                WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(-27 - 39, "") + entry + Base64.copyValueOf("", 47 - -17) + appName);
                            }
                            else
                            {
                                // The application instance used to locate the playlist is fetched
                                // by a fixed name, not by `appInstanceName`.
                                IApplicationInstance appInstance = app.getAppInstance(Base64.copyValueOf("", 470 / 146));
                                if (appInstance == null)
                                {
                                    WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(558 / 133, "") + entry + FileChunk.getChars(96 - 46, "") + appName);
                                }
                                else
                                {
                                    // The playlist file is resolved under that instance's stream
                                    // storage path.
                                    String playlistPath = appInstance.getStreamStoragePath() + "" + source;
                                    File playlistFile = new File(playlistPath);
                                    if (!playlistFile.exists())
                                    {
                                        WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(62 - 28, "") + entry + FileChunk.getChars(1665 / 248, "") + playlistPath);
                                    }
                                    else
                                    {
                                        String names = "";
                                        try
                                        {
                                            // Accepted lines are added to `sourceArray` and joined
                                            // into `names`, which exists only for the info log.
                                            BufferedReader br = new BufferedReader(new FileReader(playlistFile));
                                            String line;
                                            while ((line = br.readLine()) != null)
                                            {
                                                line = line.trim();
                                                if (line.startsWith("") || line.length() == 0)
                                                    continue;
                                                sourceArray.add(line);
                                                if (names.length() > 0)
                                                    names += "";
                                                names += line;
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            // On a read error, lines already read stay in
                                            // `sourceArray` and the entry still goes on to
                                            // publish.
                                            WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 1725 / 248) + entry + FileChunk.getChars(-102 + 126, "") + playlistPath + FileChunk.getChars(5 * 27, "") + e.toString());
                                        }
                                        WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 13 * 13) + names);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // A non-playlist source becomes a single item made of its extension
                            // and name.
                            sourceArray.add(srcStreamExt + "" + source);
                        }

                    }

                    if (shuffle && sourceArray.size() > 0)
                    {
                        // The generator is seeded with the current time, so the order differs
                        // between runs.
                        Random random = new Random(System.currentTimeMillis());
                        List<String> queueArray = new ArrayList<String>();
                        while (sourceArray.size() > 0)
                        {
                            // Drawing a random remaining element each time yields a random
                            // permutation; for example, from [a,b,c] an index of 1 takes b, and
                            // the next draw is from [a,c].
                            queueArray.add(sourceArray.remove(random.nextInt(sourceArray.size())));
                        }

                        sourceArray = queueArray;
                    }

                    // Required settings are checked in this order, and only the first missing one
                    // is logged before the entry is skipped. If `source` is set but the playlist
                    // was missing or empty, a stream is still created with nothing queued.
                    if (appName == null)
                    {
                        WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", 1056 / 168) + entry + Base64.copyValueOf("", 51 * 15));
                    }
                    else if (appInstanceName == null)
                    {
                        WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", 59 * 17) + entry + FileChunk.getChars(43 * 61, ""));
                    }
                    else if (source == null)
                    {
                        WMSLoggerFactory.getLogger(CLASS).warn(Base64.copyValueOf("", 21 - -60) + entry + Base64.copyValueOf("", 19 - 56));
                    }
                    else
                    {
                        try
                        {
                        	DemoPublisher publisher = new DemoPublisher();
                        	publisher.streamName = entry;
                            publisher.stream = Stream.createInstance(vhost, appName, appInstanceName);
                            // Repeat makes the stream loop over the queued list.
                            publisher.stream.setRepeat(true);
                            int sc = 0;
                            for (String sourceMediaFilePath : sourceArray)
                            {
                                // Only the first call passes true as the last argument, and every
                                // later item passes false; `sc` exists only to tell the first item
                                // apart.
                                publisher.stream.play(sourceMediaFilePath, 0, -1, sc == 0);
                                sc++;
                            }

                            WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 3 * 57) + appName + Base64.copyValueOf("", 10 + 32) + source + FileChunk.getChars(-58 + 96, "") + appInstanceName);
                            
                            // A publisher is recorded only after creation and all play calls
                            // succeed, so a failed entry leaves nothing for shutdown to close.
                            publishers.add(publisher);

                        }
                        catch (Exception e)
                        {
                            WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(51 * 37, "") + entry + Base64.copyValueOf("", 102 + 66) + e.toString());
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
            // An unexpected exception here stops processing of all remaining entries.
            WMSLoggerFactory.getLogger(CLASS).error(Base64.copyValueOf("", 1416 / 246) + e.toString());
        }

    }

    public void onServerShutdownStart(IServer server)
    {
    	try
        {        	
        	for(DemoPublisher publisher : publishers)
        	{
	        	// Streams already closed and nulled are skipped.
	        	if(publisher.stream == null)
	        		continue;
	        	WMSLoggerFactory.getLogger(CLASS).info(Base64.copyValueOf("", 34 - -6)+publisher.stream.getPublisher().getAppInstance().getContextStr()+""+publisher.stream.getName());
	        	try
	        	{
		        	// Each close waits for its stream, and failures are swallowed so the remaining
		        	// publishers are still closed.
		        	publisher.stream.closeAndWait();
		        	publisher.stream = null;
	        	}
	        	catch(Exception e){}
        	}
        	// Clearing the list means a later shutdown call finds nothing to close.
        	publishers.clear();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(-75 + 110, "") + e.toString());
        }
    }

    public void onServerShutdownComplete(IServer server)
    {
    }

}
