/*
 * Declares only the nested CacheListener type; the outer interface has no methods of its own, so
 * implementing it adds no contract.
 */
package com.fenvera.songs.bryou;

/**
 * Implemented by AudioCacheService; its nested listener is how a cache map tells of item changes.
 */
public interface CacheCallback
{
    interface CacheListener
    {
        /**
         * Called on the thread that changed the item, with the item's status after the change.
         */
        void onStatusChanged( String key, CacheItem.ItemStatus status );
    }
}
