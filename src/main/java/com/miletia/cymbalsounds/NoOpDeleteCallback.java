/*
 * Delete callback used by mergeCache that holds the service and path it was given and ignores the
 * deletion result.
 */
package com.miletia.cymbalsounds;

final class NoOpDeleteCallback implements FileDeleter.DeleteCallback {
    final AudioCacheService service;
    final String path;

    NoOpDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean deleted) {
    }
}
