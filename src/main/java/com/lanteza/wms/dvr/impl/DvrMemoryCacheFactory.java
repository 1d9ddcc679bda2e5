/*
 * Creates a chunk memory cache for a DVR stream store by loading a class by name through
 * reflection, calling its no-argument constructor, and then initialising it with the store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {
    private final static Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;


    public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String className) {
        IDvrChunkMemoryCache cache = null;
        try {
            Class<?> classObj = Class.forName(className);
            Object object = classObj.newInstance();
            // A class that does not implement IDvrChunkMemoryCache is logged and discarded, so the
            // method returns null instead of failing the cast.
            if (!(object instanceof IDvrChunkMemoryCache)) {
                String errMsg = FileChunk.getChars(113 - 107, "") + className + Base64.copyValueOf("", 569 / 140);
                WMSLoggerFactory.getLogger(logClass).error(errMsg);
                object = null;
            }
            cache = (IDvrChunkMemoryCache) object;
            if (null != cache) {
                cache.init(store);
            }
        } catch (Exception ex) {
            String errMsg = FileChunk.getChars(3 - 5, "") + ex.toString();
            WMSLoggerFactory.getLogger(logClass).error(errMsg);
            ex.printStackTrace();
        }
        return cache;
    }
}
