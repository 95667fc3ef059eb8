/*
 * Stand-in for the app's audio player, which is not part of this code: it only keeps the playlist
 * handed over by the playlist manager as the one to play.
 */
package com.miletia.cymbalsounds;

final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() { }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
