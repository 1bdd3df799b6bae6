/*
 * An enum with the single constant STREAM, carrying no data or behaviour.
 */
package com.fenvera.songs.bryou;

enum PlayerType {
    STREAM
}
