package com.lanmeno.crs.client;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Patches each method of a class (not abstract, native or {@code <clinit>}) so that its first
 * call reaches {@link Agent#firstCall}: at method entry, a synthetic static boolean per method
 * guards the call. Code is inserted at entry only, so the existing frames stay valid; constructors
 * get it before their super() call, which touches no {@code this}.
 */
final class FirstCallPatcher {

    private static final String FIELD = "$crs$firstCall";

    /**
     * Names ("name+descriptor") of the patched methods by class id; each is taken at its first
     * call, so even a racing second call of a method is not reported.
     */
    private static final Map<Integer, AtomicReferenceArray<String>> methods = new ConcurrentHashMap<>();

    /**
     * @return the patched class file, or null when the class has no method to patch (interfaces
     * are left as they are: their fields are final)
     */
    static byte[] patch(byte[] classfile, int classId) {
        ClassReader reader = new ClassReader(classfile);
        if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
            return null;
        }
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        List<String> names = new ArrayList<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            private String owner;
            private boolean frames;

            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                owner = name;
                frames = (version & 0xFFFF) >= Opcodes.V1_6;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || "<clinit>".equals(name)) {
                    return mv;
                }
                final int index = names.size();
                names.add(name + descriptor);
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        Label called = new Label();
                        super.visitFieldInsn(Opcodes.GETSTATIC, owner, FIELD + index, "Z");
                        super.visitJumpInsn(Opcodes.IFNE, called);
                        super.visitInsn(Opcodes.ICONST_1);
                        super.visitFieldInsn(Opcodes.PUTSTATIC, owner, FIELD + index, "Z");
                        super.visitLdcInsn(classId);
                        super.visitLdcInsn(index);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, "com/lanmeno/crs/client/Agent", "firstCall", "(II)V", false);
                        super.visitLabel(called);
                        if (frames) {
                            // same as the method's initial frame
                            super.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
                        }
                        // keeps a frame of the original first instruction at an offset of its own
                        super.visitInsn(Opcodes.NOP);
                    }
                };
            }

            @Override
            public void visitEnd() {
                for (int i = 0; i < names.size(); i++) {
                    super.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_TRANSIENT,
                            FIELD + i, "Z", null, null).visitEnd();
                }
                super.visitEnd();
            }
        }, 0);
        if (names.isEmpty()) {
            return null;
        }
        byte[] patched = writer.toByteArray();
        methods.put(classId, new AtomicReferenceArray<>(names.toArray(new String[0])));
        return patched;
    }

    /**
     * @return the method's name and descriptor on its first call, else null
     */
    static String takeFirstCall(int classId, int method) {
        AtomicReferenceArray<String> names = methods.get(classId);
        return names == null ? null : names.getAndSet(method, null);
    }
}
