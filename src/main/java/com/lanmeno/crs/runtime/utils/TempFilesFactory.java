package com.lanmeno.crs.runtime.utils;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Temp files that hold nested jars while they are reported.
 */
public class TempFilesFactory {
    private static final Set<TempFile> tempFiles = ConcurrentHashMap.newKeySet();

    public static class TempFile {
        private final File file;
        private final Consumer<TempFile> onDelete;
        private final AtomicBoolean deleted = new AtomicBoolean();

        private TempFile(File file, Consumer<TempFile> onDelete) {
            this.file = file;
            this.onDelete = onDelete;
        }

        public File getFile() {
            return file;
        }

        /**
         * Deletes the file; the first call runs the onDelete callback, later calls do nothing.
         */
        public void delete() {
            if (remove()) {
                onDelete.accept(this);
            }
        }

        private boolean remove() {
            if (!deleted.compareAndSet(false, true)) {
                return false;
            }
            tempFiles.remove(this);
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            return true;
        }

        @Override
        public String toString() {
            return "TempFile[" + file + "]";
        }
    }

    public static TempFile createTempJarFile(Consumer<TempFile> onDelete) throws IOException {
        TempFile tempFile = new TempFile(File.createTempFile("crs-nested-", ".jar"), onDelete);
        tempFiles.add(tempFile);
        return tempFile;
    }

    /**
     * Deletes every temp file still there, without running the callbacks.
     */
    public static void shutdown() {
        tempFiles.forEach(TempFile::remove);
    }
}
