/*
 * Lists the player kinds; STREAM is its only value.
 */
package com.melrevik.nasthmaninatyadaf;

public enum PlayerType {
    STREAM
}
