/*
 * Builds and sends VM_JAR_LOADED events that describe a loaded jar. prepareMinimalEvent makes an
 * event with the central directory and manifest hashes, nesting data, an empty entries map and a
 * request cookie, and stores that event and map in the jar's cache. prepareDetailed then walks
 * every entry once through a list of per-entry consumers, which fill the cached entries map, the
 * class methods map, the Maven components and the timing stats, and merges the results into the
 * same event. jarLoadEventWithError turns an event into an error report with no entries.
 * postVMJarLoadedEvent sends the event inline, or, when its JSON is too long, uploads it as an
 * artifact and sends a smaller event that refers to it.
 */
package com.lanmeno.crs.client.jars;

import com.lanmeno.crs.client.Inventory;
import com.lanmeno.crs.client.Options;
import com.lanmeno.crs.client.Tweaks;
import com.lanmeno.crs.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.jars.classmethods.ClassMethodsDetector;
import com.lanmeno.crs.client.models.VMArtifact;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.service.DataWriter;
import com.lanmeno.crs.client.util.ThrowingBiConsumer;
import com.lanmeno.crs.client.util.Utils;
import com.lanmeno.crs.digest.Digest;
import com.lanmeno.crs.digest.ShadedClassHashCalculator;
import com.lanmeno.crs.runtime.utils.ClassMethodsMap;
import com.lanmeno.crs.runtime.utils.DataEntriesMap;
import com.lanmeno.crs.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.DigestInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class VMEventHelper {
    /**
     * postVMJarLoadedEvent compares this with the length of event.toJson(), so it counts JSON
     * characters, not bytes. An event whose JSON is 600000 characters long goes the artifact
     * route, and one at or below the limit is sent inline.
     */
    private static final int VM_JAR_LOADED_EVENT_INLINE_PAYLOAD_THRESHOLD = 524288;

    static Logger logger() {
        return Logger.getLogger(VMEventHelper.class);
    }

    public enum JarLoadProcessingError {
        TEMPFS_LIMIT, EXCEPTION, NESTED_JAR, SEND_FAILED, OTHER
    }

    /**
     * These are the keys of the per-entry values in a DataEntriesMap. prepareMinimalEvent creates
     * one map per jar and the consumers in prepareVMJarLoadedEventDetails fill it. A nested jar
     * writes ENTRY_CD and ENTRY_CD_LENGTH into its parent jar's map.
     */
    enum Hashes {
        ENTRY_CRC32,
        ENTRY_SIZE,
        SHA256,
        CLASS_SHADED_HASH,
        ENTRY_CD,
        ENTRY_CD_LENGTH,
        CLASS_ID
    }

    /**
     * Reuses the given event, or builds a minimal one (which also caches it on jarAccess). The
     * payload map is changed in place, so the returned event is the same object the caller passed
     * in, when one was passed.
     */
    public static VMEvent jarLoadEventWithError(VMEvent event, JarAccess jarAccess, JarLoadProcessingError error, Exception exception) {
        if (event == null) {
            event = prepareMinimalEvent(jarAccess);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> eventPayload = (Map<String, Object>)event.getEventPayload();
        // entries normally holds the packed string from DataEntriesMap; for error events it
        // becomes an empty HashSet instead, so payload readers see a different type here.
        eventPayload.remove("entries");
        eventPayload.put("entries", new HashSet<>());
        eventPayload.remove("requestCookie");
        eventPayload.put("error", error);
        eventPayload.put("cause", Utils.toStringWithCause(exception));

        return event;
    }

    /**
     * Each pom.properties entry loads into one of these, which becomes one element of the
     * mavenComponents set. Since Properties compares by content, two files with identical keys and
     * values collapse into one element of the HashSet.
     */
    private static final class MavenComponent extends Properties { }

    /**
     * Each flag starts true and is cleared after the first failure of its kind is logged at error
     * level, so later failures of that kind are logged only at debug level. The flags are static,
     * so this holds across all jars for as long as the class is loaded.
     */
    private static boolean syncUploadFailedNotSent = true;
    private static boolean methodDetectionFailedNotSent = true;
    private static boolean calculatingShadedHashNotSent = true;

    /**
     * This just wraps a stream with a DigestInputStream
     *
     * @param is - the source stream
     * @param digest - the digest to plug in place
     * @return the wrapped stream that calculates digest while reading stream
     */
    private static InputStream wrapStream(InputStream is, Digest digest) {
        return new DigestInputStream(is, digest.getMessageDigest()) {
            // Skipping reads the data, so that the skipped bytes are digested too.
            @Override
            public long skip(long n) throws IOException {
                // A non-positive n returns 0 without touching the stream.
                if (n <= 0)
                    return 0;
                // Chunks of at most 2048 bytes keep the buffer small even for
                // skip(Long.MAX_VALUE). With 3000 bytes left, skip(5000) reads 2048, then 952,
                // then gets -1, and returns 5000 - 2000 = 3000.
                final int chunkSize = (int)Math.min(2048, n);
                byte[] trashcan = new byte[chunkSize];
                long remaining = n;
                int read;
                // This read is DigestInputStream's own read, so every skipped byte goes through
                // the digest.
                while (remaining > 0 && (read = read(trashcan, 0, (int)Math.min(chunkSize, remaining))) >= 0) {
                    remaining -= read;
                }
                return n - remaining;
            }

            // BufferedInputStream would otherwise report mark support through the wrapper.
            // Refusing it keeps callers from using mark and reset, which would feed replayed bytes
            // into the digest a second time.
            @Override
            public boolean markSupported() {
                return false;
            }
        };
    }

    /**
     * Merges each non-null argument into the event's payload, or into a new map and a new VMEvent
     * when event is null. A null argument leaves any existing key as it was, which lets
     * prepareDetailed pass nulls for the fields set earlier by prepareMinimalEvent. The type is
     * always set to VM_JAR_LOADED. The event time is set only when given, and lengths are stored
     * as decimal strings.
     */
    private static VMEvent updateJarLoadedEvent(
        VMEvent event, String url, JarAccess.InitiatedBy initiatedBy,
        Integer recursionDepth, String jarName, Long eventTime, String centralDirectoryHash, String manifestHash, String centralDirectoryExtractionMethod,
        Long centralDirectoryLength, String entries, Set<MavenComponent> mavenComponents,
        Map<String, Long> stats, String parentCentralDirectoryHash, Long parentCentralDirectoryLength,
        ClassMethodsMap classMethods
    ) {
        @SuppressWarnings("unchecked")
        Map<String, Object> eventPayload = (event == null) ? new HashMap<>() : (Map<String, Object>)event.getEventPayload();
        if (url != null) {
            eventPayload.put("url", url);
        }
        if (jarName != null) {
            eventPayload.put("jarName", jarName);
        }
        if (centralDirectoryHash != null) {
            eventPayload.put("centralDirectoryHash", centralDirectoryHash);
        }
        if (manifestHash != null) {
            eventPayload.put("manifestHash", manifestHash);
        }
        if (centralDirectoryExtractionMethod != null) {
            eventPayload.put("centralDirectoryExtractionMethod", centralDirectoryExtractionMethod);
        }
        if (centralDirectoryLength != null) {
            eventPayload.put("centralDirectoryLength", Long.toString(centralDirectoryLength));
        }
        if (entries != null) {
            eventPayload.put("entries", entries);
        }
        // methods is added only when the map has content, so an empty map neither creates the key
        // nor replaces an earlier value.
        if (classMethods != null && !classMethods.getMap().isEmpty()) {
            eventPayload.put("methods", classMethods.getMap());
        }
        if (initiatedBy != null) {
            eventPayload.put("initiatedBy", initiatedBy);
        }
        if (recursionDepth != null) {
            eventPayload.put("recursionDepth", recursionDepth);
        }
        if (mavenComponents != null) {
            eventPayload.put("mavenComponents", mavenComponents);
        }
        if (stats != null) {
            eventPayload.put("stats", stats);
        }
        if (parentCentralDirectoryHash != null) {
            eventPayload.put("parentCentralDirectoryHash", parentCentralDirectoryHash);
        }
        if (parentCentralDirectoryLength != null) {
            eventPayload.put("parentCentralDirectoryLength", Long.toString(parentCentralDirectoryLength));
        }
        // The event is created only after its payload has been filled. For an existing event, the
        // payload set back is the same map that was just updated.
        if (event == null) {
            event = new VMEvent();
        }
        event.eventType(VMEvent.Type.VM_JAR_LOADED);
        if (eventTime != null) {
            event.eventTime(eventTime);
        }
        event.eventPayload(eventPayload);
        return event;
    }

    /**
     * The hashes are collected only when Tweaks.sendCentralDirectoryHash is on; otherwise they
     * stay null and updateJarLoadedEvent leaves them out. As side effects, the method replaces the
     * jar cache's entriesMap and vmEvent and, for a nested jar, writes into the parent jar's
     * cached entries map.
     */
    public static VMEvent prepareMinimalEvent(JarAccess jarAccess) {
        Map<String, Long> stats = new HashMap<>();

        // hashes
        Set<MavenComponent> mavenComponents = new HashSet<>();
        String centralDirectoryHash = null;
        String manifestHash = null;
        String centralDirectoryExtractionMethod = null;
        Long centralDirectoryLength = null;
        String parentCentralDirectoryHash = null;
        Long parentCentralDirectoryLength = null;

        if (Tweaks.sendCentralDirectoryHash) {
            centralDirectoryHash = jarAccess.getHash();
            manifestHash = jarAccess.getManifesthash();
            if (jarAccess.getJarShortDigest() != null) {
                centralDirectoryExtractionMethod = jarAccess.getJarShortDigest().getProvider();
                centralDirectoryLength = jarAccess.getJarShortDigest().getCentralDirectoryLength();
            } else {
                // debugging for empty centralDirectoryHash
                new RuntimeException("(no central directory hash in minimal event) debug me: " + jarAccess).printStackTrace();
            }
            // a nested jar is also recorded in the entries of its parent jar
            if (jarAccess.getParentJarAccess() != null) {
                parentCentralDirectoryHash = jarAccess.getParentJarAccess().getHash();
                parentCentralDirectoryLength = jarAccess.getParentJarAccess().getJarShortDigest() == null ? null
                        : jarAccess.getParentJarAccess().getJarShortDigest().getCentralDirectoryLength();
                // The lookup uses the nested jar's entry name inside its parent. The recorded
                // length is the local centralDirectoryLength, so it is written as null when this
                // jar has no short digest.
                DataEntriesMap.DataEntry entry = jarAccess.getParentJarAccess().getCache().entriesMap.getEntry(jarAccess.entryAccess().getName());
                entry.put(Hashes.ENTRY_CD, jarAccess.getHash());
                entry.put(Hashes.ENTRY_CD_LENGTH, Objects.toString(centralDirectoryLength, null));
            }
        }

        // The event time is taken once here, when the minimal event is built; prepareDetailed
        // passes null, so that time stays.
        long inventoryTimeMillis = com.lanmeno.crs.client.Utils.currentTimeMillis();

        DataEntriesMap<Hashes> entriesMap = new DataEntriesMap<>(Hashes.class); // No details yet - just create an empty entries map for later use

        // Class methods data is empty at this point
        VMEvent event = updateJarLoadedEvent(
            null,
            jarAccess.getUrlOrSourceOrNull(),
            jarAccess.getInitiatedBy(),
            jarAccess.getNestingLevel(),
            jarAccess.getJarName(),
            inventoryTimeMillis,
            centralDirectoryHash,
            manifestHash,
            centralDirectoryExtractionMethod,
            centralDirectoryLength,
            entriesMap.pack().toExternalForm(),
            mavenComponents,
            stats,
            parentCentralDirectoryHash,
            parentCentralDirectoryLength,
            null
        );

        // The cookie encodes the jar name, path and central directory hash into requestCookie.
        // prepareDetailed and jarLoadEventWithError both remove it.
        VmJarInfoRequestSupport.VmJarInfoRequestCookie cookie = new VmJarInfoRequestSupport.VmJarInfoRequestCookie(
            jarAccess.getJarName(),
            jarAccess.getPath(),
            centralDirectoryHash
        );
        @SuppressWarnings("unchecked")
        final Map<String, Object> payload = (Map<String, Object>) event.getEventPayload();
        payload.put("requestCookie", cookie.encode());

        // prepareDetailed reads cache.entriesMap instead of making its own, so for a jar whose
        // event already exists, this caching must have happened before the details are gathered.
        jarAccess.getCache().entriesMap = entriesMap;
        jarAccess.getCache().vmEvent = event;

        return event;
    }

    /**
     * Builds a list of per-entry consumers according to the flags, then walks the jar once,
     * passing each entry to every consumer in list order. Each consumer adds minus its start time
     * and plus its end time to its own counter, so the counter ends as the total nanoseconds.
     * Spans 100→130 and 200→210 give -100+130-200+210 = 40.
     */
    private static void prepareVMJarLoadedEventDetails(
        DataEntriesMap<Hashes> entriesMap, Set<MavenComponent> mavenComponents,
        Map<String, Long> stats,
        ClassMethodsMap classMethods,
        JarAccess jarAccess
    ) {
        List<java.util.function.Consumer<JarAccess.EntryAccess>> consumers = new ArrayList<>();

        AtomicLong visitJarEntriesNanos = new AtomicLong();

        AtomicLong entryHashesNanos = new AtomicLong();
        if (Tweaks.sendJarEntriesHashes) { // crc & size
            consumers.add(entryAccess -> {
                entryHashesNanos.addAndGet(-System.nanoTime());
                try {
                    DataEntriesMap.DataEntry entry = entriesMap.getEntry(entryAccess.getName());
                    // %08x pads the CRC to eight hex digits, so a CRC of 0x1a2b is stored as
                    // "00001a2b".
                    entry.put(Hashes.ENTRY_CRC32, String.format("%08x", entryAccess.getCrc()));
                    entry.put(Hashes.ENTRY_SIZE, Long.toString(entryAccess.getSize()));
                } finally {
                    entryHashesNanos.addAndGet(System.nanoTime());
                }
            });
        }

        AtomicLong jarEntriesShadedHashNanos = new AtomicLong();
        if (Tweaks.sendJarEntriesShadedHashes) { // shaded hash
            consumers.add(entryAccess -> {
                jarEntriesShadedHashNanos.addAndGet(-System.nanoTime());
                try {
                    final String name = entryAccess.getName();
                    // Only .class entries get SHA256 and shaded hash values; other entries get
                    // neither from this consumer.
                    if (name.endsWith(".class")) {
                        try {
                            // Both digests are calculated while reading the stream only once
                            Digest fileDigest = Digest.get();
                            Digest shadedDigest = Digest.get();
                            // The shaded calculator reads through the wrapped stream, so the file
                            // digest sees the same bytes. The shaded hash is stored once the
                            // calculator returns, but the whole-file SHA256 is valid only after
                            // skip has drained the stream to its end.
                            entryAccess.withInputStream(is -> {
                                is = wrapStream(new BufferedInputStream(is), fileDigest);
                                ShadedClassHashCalculator.updateHash(is, shadedDigest);
                                entriesMap.put(name, Hashes.CLASS_SHADED_HASH, shadedDigest.asHexString());
                                // Reading should be current to the end, if we want a proper whole-file digest
                                //noinspection ResultOfMethodCallIgnored
                                is.skip(Long.MAX_VALUE);
                                entriesMap.put(name, Hashes.SHA256, fileDigest.asHexString());
                            });
                        } catch (Exception e) {
                            if (calculatingShadedHashNotSent) {
                                logger().error("Calculating shaded hash of class %s failed with exception: %s", name, e);
                                calculatingShadedHashNotSent = false;
                            } else {
                                logger().debug("Calculating shaded hash of class %s failed with exception: %s", name, e);
                            }
                            // On failure the class still gets a SHA256 value, the constant below.
                            // Its shaded hash is set only if the failure came after updateHash
                            // returned.
                            entriesMap.put(name, Hashes.SHA256, "0000000000000000000000000000000000000000000000000000000000000000");
                        }
                    }
                } finally {
                    jarEntriesShadedHashNanos.addAndGet(System.nanoTime());
                }
            });
        }

        // class methods detection
        AtomicLong jarMethodsNanos = new AtomicLong();
        if (Tweaks.sendClassMethods || FeatureFlagsConfiguration.notifyClassMethods()) {
            // Class ids start at 1 and count up per jar in visiting order. An id is taken before
            // detection, so a class whose detection throws uses up an id without recording
            // CLASS_ID. Classes A (methods found) then B (none found) give classMethods {1: A's
            // methods} and entries A→1, B→2.
            AtomicLong classId = new AtomicLong(1);
            consumers.add(entryAccess -> {
                jarMethodsNanos.addAndGet(-System.nanoTime());
                try {
                    final String name = entryAccess.getName();
                    if (name.endsWith(".class")) {
                        try {
                            entryAccess.withInputStream(is -> {
                                long cid = classId.getAndIncrement();
                                List<String> foundMethods = ClassMethodsDetector.detect(name, is);
                                if (!foundMethods.isEmpty()) {
                                    classMethods.add(cid, foundMethods);
                                }
                                entriesMap.put(name, Hashes.CLASS_ID, String.valueOf(cid));
                            });
                        } catch (Exception e) {
                            if (methodDetectionFailedNotSent) {
                                logger().error("Method detection for class %s failed with exception: %s", name, e);
                                methodDetectionFailedNotSent = false;
                            } else {
                                logger().debug("Method detection for class %s failed with exception: %s", name, e);
                            }
                        }
                    }
                } finally {
                    jarMethodsNanos.addAndGet(System.nanoTime());
                }
            });
        }

        // pom details
        boolean needPomDetails = Options.sendPOMData.isYes();
        AtomicLong jarPomNanos = new AtomicLong();
        if (needPomDetails) {
            // Schedule a visitor to collect pom details
            consumers.add(entryAccess -> {
                jarPomNanos.getAndAdd(-System.nanoTime());
                try {
                    // Only names ending in "/pom.properties" match, so a pom.properties at the jar
                    // root, with no slash, is skipped. The component is added only after load
                    // returns, so a file that fails to load adds nothing.
                    if (entryAccess.getName().endsWith("/pom.properties")) {
                        final MavenComponent component = new MavenComponent();
                        try {
                            entryAccess.withInputStream(is -> {
                                component.load(is);
                                mavenComponents.add(component);
                            });
                        } catch (Exception e) {
                            logger().warning("Failed to read %s: %s", entryAccess.getName(), e.toString());
                        }
                    }
                } finally {
                    jarPomNanos.addAndGet(System.nanoTime());
                }
            });
        }

        // This total spans the iteration plus the time of all consumers, so it is at least the sum
        // of the per-consumer counters.
        visitJarEntriesNanos.addAndGet(-System.nanoTime());
        try {
            jarAccess.forEachEntry(entryAccess -> {
                for (java.util.function.Consumer<JarAccess.EntryAccess> consumer : consumers) {
                    consumer.accept(entryAccess);
                }
            });
        } finally {
            visitJarEntriesNanos.addAndGet(System.nanoTime());
        }
        // jarEntriesShaded and jarEntriesHashes are always written, as 0 when their tweak is off.
        // jarMethods and pomProperties are written only when their feature is enabled.
        stats.put("visitJarEntries", visitJarEntriesNanos.get());
        stats.put("jarEntriesShaded", jarEntriesShadedHashNanos.get());
        stats.put("jarEntriesHashes", entryHashesNanos.get());
        if (Tweaks.sendClassMethods || FeatureFlagsConfiguration.notifyClassMethods()) {
            stats.put("jarMethods", jarMethodsNanos.get());
        }
        if (needPomDetails) {
            stats.put("pomProperties", jarPomNanos.get());
        }
    }

    /*
     * Fills the event with the details collected from all jar entries.
     */
    public static void prepareDetailed(VMEvent event, JarAccess jarAccess) {
        // If event is null, the new event is reachable afterward only through
        // jarAccess.getCache().vmEvent, because this method returns nothing.
        if (event == null) {
            event = prepareMinimalEvent(jarAccess);
        }

        // Clear the success and error callbacks.
        event.onSuccess(null)
                .onError(null);

        @SuppressWarnings("unchecked")
        final Map<String, Object> payload = (Map<String, Object>) event.getEventPayload();
        payload.remove("requestCookie");

        // New stats and mavenComponents objects replace the ones stored by prepareMinimalEvent.
        // The entries and methods come from the jar's cache, so they build on what the minimal
        // step set up, including ENTRY_CD values that nested jars wrote into it.
        Set<MavenComponent> mavenComponents = new HashSet<>(); // mavenComponents will be filled by prepareVMJarLoadedEventDetails
        Map<String, Long> stats = new HashMap<>();

        prepareVMJarLoadedEventDetails(jarAccess.getCache().entriesMap, mavenComponents, stats, jarAccess.getCache().classMethodsMap, jarAccess);

        // Finally, update event
        updateJarLoadedEvent(event, null, jarAccess.getInitiatedBy(), null, null, null, null, null, null, null,
            jarAccess.getCache().entriesMap.pack().toExternalForm(),
            mavenComponents,
            stats, null, null,
            jarAccess.getCache().classMethodsMap
        );
    }

    /**
     * Blocks the calling thread on a latch until writeData finishes or the consumer reports
     * failure through handleException. An exception from writer other than IOException still
     * counts the latch down in finally, then propagates out of writeData to the consumer.
     */
    private static void syncUpload(VmEventConsumer consumer, String name, VMArtifact.Type type, Map<String, Object> metadata, ThrowingBiConsumer<Integer, OutputStream, IOException> writer) {
        // We need to send this stuff separately to the artifacts API,
        // then replace the event payload with a reference, then send the event itself.
        final CountDownLatch lock = new CountDownLatch(1);
        AtomicReference<Exception> exceptionHolder = new AtomicReference<>(null);
        AtomicBoolean consumed = new AtomicBoolean(false);
        // The id is created before the upload and handed to writer, which lets
        // postVMJarLoadedEvent put a reference to it into the event it sends.
        final int artifactId = consumer.createArtifactId();
        consumer.consumeVMArtifact(type,
                artifactId,
                metadata,
                new DataWriter() {
                    @Override
                    public void writeData(OutputStream os) throws IOException {
                        try {
                            writer.accept(artifactId, os);
                            consumed.set(true); // not consumed if any exception
                        } catch (IOException e) {
                            // An IOException goes through handleException, so it is recorded and
                            // logged the same way as failures the consumer reports. The second
                            // countDown in finally does no harm because the latch stops at zero.
                            handleException(e);
                        } finally {
                            lock.countDown();
                        }
                    }

                    @Override
                    public void handleException(Exception e) {
                        exceptionHolder.set(e);
                        if (syncUploadFailedNotSent) {
                            logger().error("syncUpload for %s failed: %s", name, e);
                            syncUploadFailedNotSent = false;
                        } else {
                            logger().debug("syncUpload for %s failed: %s", name, e);
                        }
                        lock.countDown();
                    }
                });
        try {
            lock.await();
            // A failure is only logged here. syncUpload returns normally whether the upload
            // succeeded, failed or was interrupted; an interrupt stays set for the caller.
            Exception e = exceptionHolder.get();
            if (e != null) {
                logger().trace("syncUpload after lock.await for %s with exception=%s", name, e);
            }
        } catch (InterruptedException e) {
            logger().warning("syncUpload for %s interrupted", name);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * If the event is big, upload it separately as an artifact and then replace the payload with the artifact id.
     */
    public static void postVMJarLoadedEvent(VmEventConsumer consumer, VMEvent event) {
        if (Tweaks.DEBUG_JARLOAD) {
            logger().trace("postVMJarLoadedEvent: %s", event);
        }

        // toJson serializes the whole event just to measure it; the inline path then hands the
        // event to the consumer unchanged.
        final boolean uploadEventAsArtifactAlways = event.toJson().length() > VM_JAR_LOADED_EVENT_INLINE_PAYLOAD_THRESHOLD;
        if (!uploadEventAsArtifactAlways) {
            consumer.consumeVMEvent(event);
        } else {
            // event is big, so upload it separately as an artifact and then replace with a generated artifact id.
            Map<String, Object> metadata = new HashMap<>();
            // The artifact metadata holds the event id and the instance tags, and the upload name
            // also carries the event id.
            metadata.put("eventId", event.getEventId());
            metadata.put("tags", Inventory.instanceTags());
            // Order matters here. The full event is written to the artifact first, and only then
            // are entries and methods removed and replaced by the artifact reference. The smaller
            // event is sent from inside writeData, so it goes out only once serialization has
            // returned. Because the payload is changed in place, the caller's event loses its
            // entries and methods.
            syncUpload(consumer, "VM_JAR_LOADED event" + event.getEventId(), VMArtifact.Type.LARGE_VM_EVENT, metadata, (artifactId, os) -> {
                final PrintStream ps = new PrintStream(os);
                com.lanmeno.crs.client.Utils.serializer.serialize(ps, event);
                // replace event payload with generated artifact id
                @SuppressWarnings("unchecked")
                Map<String, Object> payload = (Map<String, Object>) event.getEventPayload();
                payload.remove("entries");
                payload.remove("methods");
                payload.put("STORED_VM_JAR_LOADED_EVENT", consumer.artifactIdToString(artifactId));
                consumer.consumeVMEvent(event);
            });
        }
    }

}
