/*
 * Has a single constant, so the PLAYER_TYPE ordinal is always 0.
 */
package com.evlanex.kicauburungcendetpikat;

/**
 * How the audio service plays a track. Its ordinal is what the PLAYER_TYPE extra carries.
 */
public enum PlayerType {
    STREAM
}
