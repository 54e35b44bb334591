/*
 * Represents one jar to report, built by classPathJar or nestedJar. nestedJar links the jar to its
 * parent and records the entry it came from, extending path and source with "!/entry". Hashes are
 * computed lazily and cached under the object's lock. The central directory comes from the JDK
 * when JDKAccessor supports it, otherwise from the file's end record. forEachEntry wraps
 * non-directory entries so each stream is opened per call. A null jarFile gives null hashes and no
 * entries.
 */
package com.lanmeno.crs.client.jars;

import com.lanmeno.crs.client.JDKAccessor;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.digest.Digest;
import com.lanmeno.crs.runtime.utils.ClassMethodsMap;
import com.lanmeno.crs.runtime.utils.DataEntriesMap;
import com.lanmeno.crs.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * One jar being reported: a jar of the class path or a jar nested in another one (then read from
 * a temp file). The jar file is null when it could not be opened; the hashes are then null.
 */
public class JarAccess {
    private static final Logger logger = Logger.getLogger(JarAccess.class);
    /**
     * One accessor shared by every instance.
     */
    private static final JDKAccessor jdkAccessor = new JDKAccessor();
    /**
     * Fixed length of the ZIP end-of-central-directory record, which a comment of up to 0xFFFF
     * bytes may follow.
     */
    private static final int END_HEADER_SIZE = 22;

    public enum InitiatedBy {
        CLASS_PATH, NESTED_JAR
    }

    @FunctionalInterface
    public interface InputStreamConsumer {
        void accept(InputStream is) throws IOException;
    }

    public interface EntryAccess {
        String getName();

        long getCrc();

        long getSize();

        void withInputStream(InputStreamConsumer consumer) throws IOException;
    }

    /**
     * The SHA-256 of the central directory (with the fixed part of its end record, as the JDK
     * keeps it), how it was got ("jdk" or "file") and its length.
     */
    public static class JarShortDigest {
        private final String provider;
        private final String hash;
        private final Long centralDirectoryLength;

        JarShortDigest(String provider, String hash, Long centralDirectoryLength) {
            this.provider = provider;
            this.hash = hash;
            this.centralDirectoryLength = centralDirectoryLength;
        }

        public String getProvider() {
            return provider;
        }

        public Long getCentralDirectoryLength() {
            return centralDirectoryLength;
        }
    }

    /**
     * What the reporting of this jar collects: filled by VMEventHelper.
     */
    public static class Cache {
        /**
         * Starts null; filled by the reporting code.
         */
        public DataEntriesMap<VMEventHelper.Hashes> entriesMap;
        public VMEvent vmEvent;
        /**
         * Created here, unlike the other two fields.
         */
        public ClassMethodsMap classMethodsMap = new ClassMethodsMap();
    }

    private final JarFile jarFile;
    private final File file;
    private final String urlOrSource;
    private final String path;
    private final String jarName;
    private final InitiatedBy initiatedBy;
    private final JarAccess parent;
    private final EntryAccess entryInParent;
    /**
     * One Cache per jar; final, but its contents are changed by others.
     */
    private final Cache cache = new Cache();
    private JarShortDigest jarShortDigest;
    private String manifestHash;
    /**
     * A separate flag so a missing manifest or failed read, leaving the hash null, is not retried.
     */
    private boolean manifestHashed;

    private JarAccess(JarFile jarFile, File file, String urlOrSource, String path, InitiatedBy initiatedBy,
                      JarAccess parent, EntryAccess entryInParent) {
        this.jarFile = jarFile;
        this.file = file;
        this.urlOrSource = urlOrSource;
        this.path = path;
        // Takes the text after the last '/' or platform separator, e.g. "/app/a.jar!/lib/b.jar"
        // gives "b.jar"; with neither, max(-1,-1)+1 is 0 and the whole path is used.
        this.jarName = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar)) + 1);
        this.initiatedBy = initiatedBy;
        this.parent = parent;
        this.entryInParent = entryInParent;
    }

    public static JarAccess classPathJar(URL url, File file, JarFile jarFile) {
        // No parent, so the nesting level is 0.
        return new JarAccess(jarFile, file, url.toString(), file.getPath(), InitiatedBy.CLASS_PATH, null, null);
    }

    /**
     * A jar nested in the parent as the given entry, extracted to the file.
     */
    public static JarAccess nestedJar(JarAccess parent, EntryAccess entry, File file, JarFile jarFile) {
        // E.g. parent path "/app/a.jar" and entry "lib/b.jar" give "/app/a.jar!/lib/b.jar".
        return new JarAccess(jarFile, file, parent.getUrlOrSourceOrNull() + "!/" + entry.getName(),
                parent.getPath() + "!/" + entry.getName(), InitiatedBy.NESTED_JAR, parent, entry);
    }

    public synchronized JarShortDigest getJarShortDigest() {
        if (jarShortDigest == null) {
            // Stores an all-null digest first, so any failure below leaves it cached and it is not
            // retried.
            jarShortDigest = new JarShortDigest(null, null, null);
            if (jarFile != null) {
                try {
                    String provider = "jdk";
                    byte[] centralDirectory = null;
                    // The JDK path is tried first; any exception from it is logged and the file is
                    // read instead.
                    if (jdkAccessor.supportsGetZipCentralDirectory()) {
                        try {
                            centralDirectory = jdkAccessor.getZipFileCentralDirectory(jarFile);
                        } catch (Exception e) {
                            logger.debug("central directory of %s not got from the JDK: %s", path, e);
                        }
                    }
                    if (centralDirectory == null) {
                        provider = "file";
                        // For a nested jar this is the extracted temp file.
                        centralDirectory = readCentralDirectory(file);
                    }
                    Digest digest = Digest.get();
                    digest.getMessageDigest().update(centralDirectory);
                    // The length is that of the bytes hashed, which from the file includes the
                    // 22-byte fixed record.
                    jarShortDigest = new JarShortDigest(provider, digest.asHexString(), (long) centralDirectory.length);
                } catch (IOException | RuntimeException e) {
                    logger.debug("central directory of %s not read: %s", path, e);
                }
            }
        }
        return jarShortDigest;
    }

    /**
     * The central directory and the fixed part of the end record after it, found from the end
     * record at the end of the file (before its comment).
     */
    private static byte[] readCentralDirectory(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // Reads enough to hold the largest end record, 22 + 65535 comment bytes; a smaller
            // file is read whole.
            int tailLength = (int) Math.min(raf.length(), END_HEADER_SIZE + 0xFFFF);
            long tailStart = raf.length() - tailLength;
            byte[] tail = new byte[tailLength];
            raf.seek(tailStart);
            raf.readFully(tail);
            ByteBuffer buffer = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
            // Scans backwards from the last place a full record fits, so the record nearest the
            // end wins.
            for (int i = tailLength - END_HEADER_SIZE; i >= 0; i--) {
                // The standard ZIP end-of-central-directory signature, read little-endian.
                if (buffer.getInt(i) == 0x06054b50) {
                    // Offset 12 holds the directory size as unsigned 32 bits. E.g. a record at
                    // tail index 100, with the tail starting at file offset 1000 and a size of
                    // 400, gives start 1100 - 400 = 700.
                    long length = buffer.getInt(i + 12) & 0xFFFFFFFFL;
                    long start = tailStart + i - length;
                    if (start < 0) {
                        // A directory that would start before the file stops the search and
                        // reaches the exception below.
                        break;
                    }
                    // Reads the directory plus the fixed 22-byte record, without the comment.
                    byte[] centralDirectory = new byte[(int) length + END_HEADER_SIZE];
                    raf.seek(start);
                    raf.readFully(centralDirectory);
                    return centralDirectory;
                }
            }
            throw new IOException("no end of central directory record in " + file);
        }
    }

    /**
     * Triggers the digest if it has not been computed yet.
     */
    public String getHash() {
        return getJarShortDigest().hash;
    }

    public synchronized String getManifesthash() {
        if (!manifestHashed) {
            manifestHashed = true;
            // With no jar file there is no manifest, and the hash stays null.
            JarEntry manifest = jarFile == null ? null : jarFile.getJarEntry(JarFile.MANIFEST_NAME);
            if (manifest != null) {
                try (InputStream is = jarFile.getInputStream(manifest)) {
                    Digest digest = Digest.get();
                    digest.getMessageDigest().update(is.readAllBytes());
                    manifestHash = digest.asHexString();
                } catch (IOException e) {
                    logger.debug("manifest of %s not read: %s", path, e);
                }
            }
        }
        return manifestHash;
    }

    public JarAccess getParentJarAccess() {
        return parent;
    }

    public EntryAccess entryAccess() {
        return entryInParent;
    }

    public Cache getCache() {
        return cache;
    }

    public String getUrlOrSourceOrNull() {
        return urlOrSource;
    }

    public InitiatedBy getInitiatedBy() {
        return initiatedBy;
    }

    /**
     * Recursive: each parent adds one, so a jar nested in a class-path jar gives 1.
     */
    public Integer getNestingLevel() {
        return parent == null ? 0 : parent.getNestingLevel() + 1;
    }

    public String getJarName() {
        return jarName;
    }

    /**
     * The jar's file, or for a nested jar its parent's path, "!/" and its entry name.
     */
    public String getPath() {
        return path;
    }

    /**
     * Visits the entries of the jar that are not directories.
     */
    public void forEachEntry(Consumer<EntryAccess> consumer) {
        if (jarFile == null) {
            return;
        }
        for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
            JarEntry entry = entries.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            // A new wrapper per entry, capturing that entry.
            consumer.accept(new EntryAccess() {
                @Override
                public String getName() {
                    return entry.getName();
                }

                @Override
                public long getCrc() {
                    return entry.getCrc();
                }

                @Override
                public long getSize() {
                    // Per the ZipEntry rules, the size and CRC are -1 when unknown.
                    return entry.getSize();
                }

                @Override
                public void withInputStream(InputStreamConsumer streamConsumer) throws IOException {
                    // The stream is closed once the consumer returns or throws, so the consumer
                    // must not keep it.
                    try (InputStream is = jarFile.getInputStream(entry)) {
                        streamConsumer.accept(is);
                    }
                }
            });
        }
    }

    @Override
    public String toString() {
        return "JarAccess[" + path + "]";
    }
}
