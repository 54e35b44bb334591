/*
 * Reads a class file with ASM and collects each declared method as its name joined to its
 * descriptor. Code, debug information and frames are skipped, since only the declarations are
 * needed. ASM visits constructors and static initialisers as the methods "<init>" and "<clinit>",
 * so they are listed too.
 */
package com.lanmeno.crs.client.jars.classmethods;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ClassMethodsDetector {
    /**
     * The methods of the class read from the stream, each as name and descriptor, e.g.
     * "main([Ljava/lang/String;)V".
     */
    public static List<String> detect(String name, InputStream is) throws IOException {
        List<String> methods = new ArrayList<>();
        // ClassReader reads the stream to its end but does not close it; the caller owns it.
        new ClassReader(is).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String methodName, String descriptor, String signature, String[] exceptions) {
                methods.add(methodName + descriptor);
                // Returning null skips visiting the method's body.
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return methods;
    }
}
