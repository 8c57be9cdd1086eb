package com.melrevik.nasthmaninatyadaf;

import android.view.ContextMenu;

/**
 * The row menu's cache and playback items, groups 11 to 19, that the screens' onContextItemSelected
 * handles; the item id is the row's index, as for the screens' other row items.
 */
final class CacheMenu {

    private CacheMenu() {
    }

    /**
     * Adds the items that apply to the row's item. The download items need a bound cache service
     * (cache not null): download while the item can be cached and is neither cached nor
     * downloading, cancel while it downloads, delete once it is cached. Pause, stop and rewind
     * are offered on the current track of the list the service plays, where the screens act on
     * them; play from start on that track while it plays, play on every other state.
     */
    static void addItems(ContextMenu menu, int index, Playlist playlist, AudioService service, CacheStore cache) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        CacheItem.CacheStatus status = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
        boolean cached = cache != null && cache.isCached(item.uri);
        boolean downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        if (cache != null && item.isCacheable() && !item.type.isLiveStream() && !cached && !downloading) {
            menu.add(11, index, 0, R.string.cache_menu_download_and_play);
            menu.add(12, index, 0, R.string.cache_menu_download);
        }
        // AudioCacheService.cancelDownload acts on a running download only, not on a queued one.
        if (status == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, index, 0, R.string.cache_menu_cancel_download);
        }
        boolean current = service != null && playlist.isSameList(service.getPlaylist()) && playlist.isCurrentIndex(index);
        boolean playing = current && service.isPlaying();
        menu.add(playing ? 15 : 14, index, 0, playing ? R.string.cache_menu_play_from_start : R.string.cache_menu_play);
        if (playing) {
            menu.add(16, index, 0, R.string.cache_menu_pause);
        }
        if (playing || current && service.isPaused()) {
            menu.add(17, index, 0, R.string.cache_menu_stop);
            menu.add(18, index, 0, R.string.cache_menu_rewind);
        }
        if (cached) {
            menu.add(19, index, 0, R.string.cache_menu_delete_download);
        }
    }
}
