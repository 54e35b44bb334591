package com.lanmeno.crs.digest;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hashes a class with every class name stripped of its package, so that a copy of the class
 * relocated into another package (shaded) hashes the same.
 */
public class ShadedClassHashCalculator {
    private static final Remapper STRIP_PACKAGE = new Remapper() {
        @Override
        public String map(String internalName) {
            return internalName.substring(internalName.lastIndexOf('/') + 1);
        }
    };

    public static void updateHash(InputStream is, Digest digest) throws IOException {
        ClassReader reader = new ClassReader(is);
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new ClassRemapper(writer, STRIP_PACKAGE), 0);
        digest.getMessageDigest().update(writer.toByteArray());
    }
}
