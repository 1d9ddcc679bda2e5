/*
 * Sets up a live DVR stream manager whose behaviour depends on the inherited hasStorage flag. With
 * storage, it loads archived recordings during init and builds recordable stream stores. Without
 * storage, it builds repeater stores and only logs a warning if asked to load recordings.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager {
    private final static Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

    public DvrLiveStreamManager() {
    }


    @Override
    public void init(String streamName, String streamingStore, IApplicationInstance appInstance, LiveStreamPacketizerItem mediaWriter) {
        super.init(streamName, streamingStore, appInstance, mediaWriter);
        // Recordings are loaded only after super.init has run with the stream, store and
        // application settings.
        if (hasStorage) {
            loadRecordings();
        }
    }


    public void loadRecordings() {
        if (!hasStorage) {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(
                FileChunk.getChars(49 - 3, ""),
                Base64.copyValueOf("", 3 * 61), getContextStr()));
        } else {
            IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
            // The factory may return no loader, in which case nothing is loaded and nothing is
            // logged.
            if (recordingsLoader != null) {
                recordingsLoader.loadArchivedRecordings();
            }
        }
    }

    protected IDvrStreamStore constructStreamStore(String store) {
        // hasStorage picks the store type: a recordable store when storage is present, a repeater
        // store otherwise.
        if (hasStorage) {
            return new DvrRecordableStreamStore(this, store);
        } else {
            return new DvrRepeaterStreamStore(this, store);
        }
    }


    @Override
    public String toString() {
        // Puts the stream names, storage flags, stream collection and next version into one
        // diagnostic string.
        return String.format(Base64.copyValueOf("", 110 - 92),
                Base64.copyValueOf("", 117 + 97),
                streamName, streamingStore, recordingStore,
                hasStorage, isRepeater, isRecorder, streams, nextVersion);
    }
}
