/*
 * Checks that ShadedClassHashCalculator gives a class and an ASM-relocated copy of it the same
 * digest, while an unrelated class gets a different digest. The copy is made by rewriting every
 * internal name in this package to another package, as shading does.
 */
package com.lanmeno.crs.digest;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.jupiter.api.Assertions.*;

class ShadedClassHashCalculatorTest {
    static class Sample {
        /**
         * This field refers to the class's own type, so the package also appears inside a field
         * descriptor, not only in the class name.
         */
        Sample next;

        String describe(Object o) {
            return next + ":" + o;
        }
    }

    static class Other {
        int value;
    }

    private static byte[] bytes(Class<?> type) throws IOException {
        try (InputStream is = type.getClassLoader().getResourceAsStream(type.getName().replace('.', '/') + ".class")) {
            return is.readAllBytes();
        }
    }

    private static byte[] relocate(byte[] classBytes) {
        // With flag 0 the writer computes no frames or max sizes, so only the names change.
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(classBytes).accept(new ClassRemapper(writer, new Remapper() {
            @Override
            public String map(String name) {
                // Every occurrence of the package prefix is replaced, including the one in
                // Sample's self-typed field.
                return name.replace("com/lanmeno/crs/digest/", "org/vendor/shaded/");
            }
        }), 0);
        return writer.toByteArray();
    }

    private static String hash(byte[] classBytes) throws IOException {
        Digest digest = Digest.get();
        ShadedClassHashCalculator.updateHash(new ByteArrayInputStream(classBytes), digest);
        return digest.asHexString();
    }

    @Test
    void relocatedCopyHashesTheSameAndAnotherClassDoesNot() throws IOException {
        byte[] original = bytes(Sample.class);
        byte[] relocated = relocate(original);
        // ISO-8859-1 maps each byte to exactly one char, so this proves the relocated bytes differ
        // from the originals.
        assertNotEquals(new String(original, "ISO-8859-1"), new String(relocated, "ISO-8859-1"));
        assertEquals(hash(original), hash(relocated));
        assertNotEquals(hash(original), hash(bytes(Other.class)));
    }
}
