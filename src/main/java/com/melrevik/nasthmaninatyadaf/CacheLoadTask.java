package com.melrevik.nasthmaninatyadaf;

/**
 * Type of the screens' cache task fields; nothing creates one.
 */
final class CacheLoadTask {
}
