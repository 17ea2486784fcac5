package com.SylaTia;

/**
 * How the player reaches its tracks.
 */
public enum PlayerType {
    STREAM
}
