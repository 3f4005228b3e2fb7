/*
 * Holds nothing, so instances are equal only to themselves.
 */
package com.google.devrel.gmscore.tools.apk.arsc;

/**
 * Stand-in for the arsc library's string pool chunk (no registry serves it): only what
 * AutoValue_StringPoolChunk_StringPoolSpan uses.
 */
public class StringPoolChunk {

    /** A styled span of a pool string. */
    public abstract static class StringPoolSpan {
        public abstract int nameIndex();

        public abstract int start();

        public abstract int stop();

        public abstract StringPoolChunk parent();
    }
}
