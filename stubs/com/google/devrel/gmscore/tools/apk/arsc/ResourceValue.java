/*
 * Only the size, type and data properties and their builder.
 */
package com.google.devrel.gmscore.tools.apk.arsc;

/**
 * Stand-in for the arsc library's resource value (no registry serves it): only what
 * AutoValue_ResourceValue uses.
 */
public abstract class ResourceValue {

    /** The data types a resource value can hold. */
    public enum Type {
        NULL, REFERENCE, ATTRIBUTE, STRING, FLOAT, DIMENSION, FRACTION,
        INT_DEC, INT_HEX, INT_BOOLEAN, INT_COLOR_ARGB8, INT_COLOR_RGB8, INT_COLOR_ARGB4, INT_COLOR_RGB4
    }

    public abstract int size();

    public abstract Type type();

    public abstract int data();

    public abstract static class Builder {
        public abstract Builder size(int size);

        public abstract Builder type(Type type);

        public abstract Builder data(int data);

        public abstract ResourceValue build();
    }
}
