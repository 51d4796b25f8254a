/*
 * The player kinds a preference can name; STREAM is the only one.
 */
package com.bradador.ggeneration;

/**
 * The kind of player the preferences ask for.
 */
public enum PlayerType {
    STREAM
}
