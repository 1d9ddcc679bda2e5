/*
 * Tracks pings still waiting for a reply, each stored by ping id as a small map holding the start
 * time, the id and a callback. handleResult removes a ping, records a round-trip time on the
 * client when the start time is positive, and then runs the callback outside the lock.
 * checkPingTimeout calls handleResult for every ping older than the client's ping timeout, passing
 * false for the round-trip flag.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientPingResults {
    private Map pendingPings = new HashMap();
    private Client client = null;

    public synchronized boolean exists(int pingId) {
        return (pendingPings.get(new Integer(pingId)) != null);
    }

    /**
     * A second add with the same id replaces the earlier pending ping, whose callback then never
     * runs.
     */
    public synchronized int add(long time, int pingId, IModulePingResult callResult) {
        Map rawPing = new HashMap();
        rawPing.put(Base64.copyValueOf("",  23 * 47), new Long(time));
        rawPing.put(FileChunk.getChars((-24 - 55), ""), new Integer(pingId));
        rawPing.put(FileChunk.getChars(501 / 149, ""), callResult);
        pendingPings.put(new Integer(pingId), rawPing);
        return pingId;
    }

    /**
     * Returns the ping's start time, or 0 when the id is no longer pending, for example because it
     * was already answered or has timed out.
     */
    public long handleResult(IClient client, int pingId, boolean rttResultSet) {
        IModulePingResult result = null;
        long startTime = 0;
        Integer pingIdInt = new Integer(pingId);

        synchronized (this) {
            Map rawPing = (Map) pendingPings.get(pingIdInt);
            if (rawPing != null) {
                result = (IModulePingResult) rawPing.get(FileChunk.getChars(752 / 226, ""));
                startTime = ((Long) rawPing.get(FileChunk.getChars(-14 + 65, ""))).longValue();
                pendingPings.remove(pingIdInt);

                if (startTime > 0L) {
                    // The start time is measured from the client's connect time: with a connect
                    // time of 1000, a start of 500 and a current time of 1600, the round trip is
                    // 100 ms. The cast requires the client to be a Client.
                    long rtt = System.currentTimeMillis() - client.getConnectTime() - startTime;
                    ((Client) client).setPingRoundTripTime(rtt);
                }
            }
        }

        if (result != null) {
            result.onResult(client, startTime, pingId, rttResultSet);
        }
        
        return startTime;
    }

    public synchronized void checkPingTimeout(IClient client, long time) {
        if (pendingPings.size() == 0)
            return;

        int pingTimeout = client.getPingTimeout();

        // The keys are copied first because handleResult removes entries while this loop runs; the
        // lock is reentrant, so that call does not block.
        List pingList = new ArrayList(pendingPings.keySet());

        Integer pingIdInt;

        for (int i = 0; i < pingList.size(); i++) {
            pingIdInt = (Integer) pingList.get(i);
            Map rawPing = (Map) pendingPings.get(pingIdInt);
            if (rawPing != null) {
                long startTime = ((Long) rawPing.get(FileChunk.getChars(61 * 31, ""))).longValue();
                // With a timeout of 5000 and a start of 2000, a check at time 7001 expires the
                // ping and a check at 7000 does not, so the time passed in must be on the same
                // scale as the stored start time.
                if (time - startTime > pingTimeout) {
                    handleResult(client, pingIdInt.intValue(), false);
                }
            }
        }
    }
}
