/*
 * Exercises AutoValue classes generated against the arsc stubs. A built ResourceValue compares and
 * hashes by its three properties, and a build with none set fails naming every missing one in
 * declaration order. A StringPoolSpan also counts its parent in equality.
 */
package com.google.devrel.gmscore.tools.apk.arsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AutoValueTest {
    private static ResourceValue value(int data) {
        return new AutoValue_ResourceValue.Builder().size(8).type(ResourceValue.Type.INT_DEC).data(data).build();
    }

    @Test
    public void builderBuildsEqualValuesWithEqualHashes() {
        assertEquals(value(7), value(7));
        assertEquals(value(7).hashCode(), value(7).hashCode());
        assertNotEquals(value(7), value(8));
    }

    @Test
    public void buildNamesEveryMissingProperty() {
        try {
            new AutoValue_ResourceValue.Builder().build();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Missing required properties: size type data", e.getMessage());
        }
    }

    @Test
    public void spansAreEqualOnlyWithEqualParents() {
        StringPoolChunk a = new StringPoolChunk();
        assertEquals(new AutoValue_StringPoolChunk_StringPoolSpan(1, 2, 3, a),
                new AutoValue_StringPoolChunk_StringPoolSpan(1, 2, 3, a));
        // The stub StringPoolChunk defines no equals, so two separate chunks differ, and the spans
        // differ with them.
        assertNotEquals(new AutoValue_StringPoolChunk_StringPoolSpan(1, 2, 3, a),
                new AutoValue_StringPoolChunk_StringPoolSpan(1, 2, 3, new StringPoolChunk()));
    }
}
