package com.lanmeno.crs.client.service;

/**
 * Receives the classes the JVM loads. The byte arrays are the SHA-256 hashes of the class file as
 * loaded and as transformed (null when it was not transformed).
 */
public interface ClassLoadInterface {

    void notifyClassLoad(String className,
                         byte[] classBytes,
                         byte[] transformedClassBytes,
                         int classId,
                         int loaderId,
                         String loaderName,
                         int firstCallPatchingResult);

    void notifyClassLoad(String className,
                         byte[] classBytes,
                         byte[] transformedClassBytes,
                         int classId,
                         int loaderId,
                         String loaderName);
}
