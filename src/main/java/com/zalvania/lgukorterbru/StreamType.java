/*
 * A plain enum with no fields or behaviour of its own.
 */
package com.zalvania.lgukorterbru;

/** How remote tracks are played: streamed, or downloaded first. */
public enum StreamType {
	STREAM, DOWNLOAD
}
