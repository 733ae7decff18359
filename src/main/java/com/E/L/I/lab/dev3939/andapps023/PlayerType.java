/*
 * Lists the playback kinds; STREAM is its only constant.
 */
package com.E.L.I.lab.dev3939.andapps023;

/** How the screens play their tracks. */
public enum PlayerType {
	STREAM
}
