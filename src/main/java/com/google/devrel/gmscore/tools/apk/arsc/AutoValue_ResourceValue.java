/*
 * Holds an immutable size, type and data triple as a concrete ResourceValue, with equality and
 * hashing based on those values. It also has a builder that takes the three properties in any
 * order and refuses to build until all are supplied. The builder records which int properties were
 * set in a bitmask, since an int has no unset value, while type presence is checked through null.
 */
package com.google.devrel.gmscore.tools.apk.arsc;

public final class AutoValue_ResourceValue extends ResourceValue {

    public final int size;
    public final ResourceValue.Type type;
    public final int data;

    public AutoValue_ResourceValue(int size, ResourceValue.Type type, int data) {
        this.size = size;
        this.type = type;
        this.data = data;
    }

    @Override public int size() {
        return size;
    }

    @Override public ResourceValue.Type type() {
        return type;
    }

    @Override public int data() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof ResourceValue) {
            ResourceValue that = (ResourceValue) o;
            // Compares against any ResourceValue through its accessors, so an equal triple from
            // another implementation matches. The type is compared with equals, which relies on it
            // being non-null, as the builder ensures.
            return this.size == that.size()
                    && this.type.equals(that.type())
                    && this.data == that.data();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds in each field by multiplying by 1000003 and then XOR-ing, so equal triples give
        // equal hashes, as equals requires.
        int h = 1;
        h *= 1000003;
        h ^= size;
        h *= 1000003;
        h ^= type.hashCode();
        h *= 1000003;
        h ^= data;
        return h;
    }

    public static final class Builder extends ResourceValue.Builder {
        public int size;
        public ResourceValue.Type type;
        public int data;
        /**
         * Bit 1 marks size as set and bit 2 marks data as set, so build needs the value 3.
         */
        public byte set$0;
        public Builder() {
        }
        @Override
        public ResourceValue.Builder size(int size) {
            this.size = size;
            set$0 |= (byte) 1;
            return this;
        }
        @Override
        public ResourceValue.Builder type(ResourceValue.Type type) {
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }
        @Override
        public ResourceValue.Builder data(int data) {
            this.data = data;
            set$0 |= (byte) 2;
            return this;
        }
        @Override
        public ResourceValue build() {
            // Example: after calls to only size and type, set$0 is 1, so the message lists the
            // missing " data".
            if (set$0 != 3
                    || this.type == null) {
                StringBuilder missing = new StringBuilder();
                if ((set$0 & 1) == 0) {
                    missing.append(" size");
                }
                if (this.type == null) {
                    missing.append(" type");
                }
                if ((set$0 & 2) == 0) {
                    missing.append(" data");
                }
                throw new IllegalStateException("Missing required properties:" + missing);
            }
            return new AutoValue_ResourceValue(
                    this.size,
                    this.type,
                    this.data);
        }
    }

}
