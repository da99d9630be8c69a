/*
 * Its only constant is STREAM.
 */
package com.miletia.pianosound;

/**
 * How the app plays audio: it streams or plays files with the platform's MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
