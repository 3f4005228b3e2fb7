/*
 * Holds an immutable span of a name index, start and stop positions and the owning
 * StringPoolChunk, with equality and hashing over all four values. A null parent is rejected at
 * construction, so equals and hashCode can call it without a null check.
 */
package com.google.devrel.gmscore.tools.apk.arsc;

public final class AutoValue_StringPoolChunk_StringPoolSpan extends StringPoolChunk.StringPoolSpan {

    public final int nameIndex;
    public final int start;
    public final int stop;
    public final StringPoolChunk parent;

    public AutoValue_StringPoolChunk_StringPoolSpan(
            int nameIndex,
            int start,
            int stop,
            StringPoolChunk parent) {
        this.nameIndex = nameIndex;
        this.start = start;
        this.stop = stop;
        if (parent == null) {
            throw new NullPointerException("Null parent");
        }
        this.parent = parent;
    }

    @Override
    public int nameIndex() {
        return nameIndex;
    }

    @Override
    public int start() {
        return start;
    }

    @Override
    public int stop() {
        return stop;
    }

    @Override
    public StringPoolChunk parent() {
        return parent;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof StringPoolChunk.StringPoolSpan) {
            StringPoolChunk.StringPoolSpan that = (StringPoolChunk.StringPoolSpan) o;
            // Matches any StringPoolSpan through its accessors. Spans whose numbers agree are
            // equal only when the parents' own equals says so.
            return this.nameIndex == that.nameIndex()
                    && this.start == that.start()
                    && this.stop == that.stop()
                    && this.parent.equals(that.parent());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same multiply-by-1000003-then-XOR folding over the fields equals compares, so
        // equal spans hash alike.
        int h = 1;
        h *= 1000003;
        h ^= nameIndex;
        h *= 1000003;
        h ^= start;
        h *= 1000003;
        h ^= stop;
        h *= 1000003;
        h ^= parent.hashCode();
        return h;
    }

}
