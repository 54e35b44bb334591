/*
 * Builds two jars in the run directory and runs the demo with them ahead of the compiled classes
 * on the class path, then checks the VM_JAR_LOADED events. classPath writes lib.jar, holding
 * Greeter, a pom.properties and two nested jars, and big.jar, holding World and 8000 padding
 * entries; jar builds each archive in memory. jarEvents selects events by jar-name suffix,
 * detailed picks the full-detail payload among them, and tempFilesLeft inspects the tmp directory
 * passed to the JVM as java.io.tmpdir. The tests vary whether nested jars can be extracted to temp
 * files and what the agent may send.
 */
package com.lanmeno.crs.it;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.lanmeno.crs.it.AgentRun.CLASSES;
import static com.lanmeno.crs.it.AgentRun.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program's classes come from two jars: lib.jar (with a pom.properties and a nested jar) and
 * big.jar, whose details are too large to go inline.
 */
class JarLoadIT {
    /**
     * One text entry of 500 bytes ("inner" five characters times 100). Both nested jars are built
     * from it, so they have identical content and size.
     */
    private static final Map<String, byte[]> INNER = Map.of("inner.txt", "inner".repeat(100).getBytes());

    /**
     * Writes a manifest holding only Manifest-Version, then each entry in the map's iteration
     * order. Closing the JarOutputStream finishes the archive, including its central directory,
     * before the bytes are taken.
     */
    static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * lib.jar and big.jar are named relative to the working directory, so they are found only if
     * the JVM started by run.java works in run.dir, where they are written.
     */
    private static String classPath(AgentRun run) throws IOException {
        Path classes = Path.of(CLASSES, "demo");
        // LinkedHashMap keeps insertion order, so the jar lists its entries in the order they are
        // put.
        Map<String, byte[]> lib = new LinkedHashMap<>();
        // Because lib.jar precedes CLASSES on the class path, Greeter loads from lib.jar and World
        // from big.jar, while App itself still comes from CLASSES.
        lib.put("demo/App$Greeter.class", Files.readAllBytes(classes.resolve("App$Greeter.class")));
        lib.put("META-INF/maven/demo/lib/pom.properties", "groupId=demo\nartifactId=lib\nversion=1.0\n".getBytes());
        lib.put("lib/inner.jar", jar(INNER));
        lib.put("lib/other.jar", jar(INNER));
        Map<String, byte[]> big = new LinkedHashMap<>();
        big.put("demo/App$World.class", Files.readAllBytes(classes.resolve("App$World.class")));
        // 8000 entries with long names make big.jar's details too large to send inline.
        for (int i = 0; i < 8000; i++) {
            big.put(String.format("padding/entry-%05d-of-a-jar-whose-details-are-larger-than-the-inline-limit.txt", i), new byte[] {1});
        }
        Files.write(run.dir.resolve("lib.jar"), jar(lib));
        Files.write(run.dir.resolve("big.jar"), jar(big));
        // tmp starts empty so tempFilesLeft can tell whether extracted nested jars were removed.
        Files.createDirectories(run.dir.resolve("tmp"));
        return "lib.jar:big.jar:" + CLASSES;
    }

    private static List<Map<String, Object>> jarEvents(AgentRun run, String jarName) throws IOException {
        // String.valueOf turns a missing jarName into "null" rather than throwing, so such events
        // simply do not match.
        return run.events("VM_JAR_LOADED").stream().filter(e -> String.valueOf(payload(e).get("jarName")).endsWith(jarName))
                .collect(Collectors.toList());
    }

    private static Optional<Map<String, Object>> detailed(List<Map<String, Object>> events) {
        // A payload with stats and no requestCookie counts as the detailed report; the minimal
        // first report carries a requestCookie.
        return events.stream().map(AgentRun::payload).filter(p -> !p.containsKey("requestCookie") && p.containsKey("stats")).findFirst();
    }

    private static boolean tempFilesLeft(AgentRun run) throws IOException {
        try (Stream<Path> files = Files.list(run.dir.resolve("tmp"))) {
            return files.findAny().isPresent();
        }
    }

    @Test
    void jarsAreReportedWithDetailsWhenTheBackendAsks() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            String cp = classPath(run);
            // sendClassMethods=true adds a methods field to the details. The relative tmpdir puts
            // nested-jar extraction under run.dir/tmp.
            String out = run.java("mode=on,sendClassMethods=true," + run.apiOptions(), "-Djava.io.tmpdir=tmp",
                    "-cp", cp, "demo.App");
            assertTrue(out.contains("hello from demo world"), out);

            List<Map<String, Object>> lib = jarEvents(run, "lib.jar");
            // The first lib.jar event is the minimal one; the detailed event for the same jar
            // follows later.
            Map<String, Object> minimal = payload(lib.get(0));
            assertNotNull(minimal.get("requestCookie"));
            assertNotNull(minimal.get("manifestHash"));
            assertNotNull(minimal.get("centralDirectoryExtractionMethod"));
            Map<String, Object> details = detailed(lib).orElseThrow();
            String entries = (String) details.get("entries");
            // entries lists each jar entry by name, followed by tab-separated KEY=value fields.
            assertTrue(entries.contains("demo/App$Greeter.class\tENTRY_CRC32="), entries);
            assertTrue(entries.contains("SHA256=") && entries.contains("CLASS_SHADED_HASH="), entries);
            assertTrue(details.get("mavenComponents").toString().contains("artifactId=lib"), details.toString());
            assertTrue(details.containsKey("methods"), details.toString());

            Map<String, Object> inner = payload(jarEvents(run, "inner.jar").get(0));
            // Numbers in the payload arrive as Double, hence 1.0 rather than 1.
            assertEquals(1.0, inner.get("recursionDepth"));
            // A nested jar is linked to its parent both ways: it carries the parent's
            // central-directory hash, and the parent's entry line carries the nested jar's hash
            // under ENTRY_CD.
            assertEquals(minimal.get("centralDirectoryHash"), inner.get("parentCentralDirectoryHash"));
            assertTrue(entries.contains("\tENTRY_CD=" + inner.get("centralDirectoryHash")), entries);

            // big.jar's details go up as a LARGE_VM_EVENT artifact, and its jar event carries a
            // STORED_VM_JAR_LOADED_EVENT field instead of inline details.
            assertEquals("LARGE_VM_EVENT", payload(run.events("VM_ARTIFACT_CREATE").get(0)).get("artifactType"));
            assertTrue(jarEvents(run, "big.jar").stream().anyMatch(e -> payload(e).containsKey("STORED_VM_JAR_LOADED_EVENT")));
            // Nested jars extracted to tmp must be deleted by the time the program ends.
            assertFalse(tempFilesLeft(run));

            // Detailed events are counted as all jar events minus those carrying a requestCookie.
            int detailedBefore = run.events("VM_JAR_LOADED").size() - (int) run.events("VM_JAR_LOADED").stream()
                    .filter(e -> payload(e).containsKey("requestCookie")).count();
            run.java("mode=on," + run.apiOptions(), "-cp", cp, "demo.App");
            assertEquals(2, run.events("VM_CREATE").size());
            int detailedAfter = run.events("VM_JAR_LOADED").size() - (int) run.events("VM_JAR_LOADED").stream()
                    .filter(e -> payload(e).containsKey("requestCookie")).count();
            // Equal counts mean the second VM, run without sendClassMethods, added no detailed jar
            // events.
            assertEquals(detailedBefore, detailedAfter);
        }
    }

    @Test
    void nestedJarOverTheTempSpaceLimitIsReportedAsAnError() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            String cp = classPath(run);
            // A 10-byte temp-space limit is smaller than either nested jar, and sendPOMData=false
            // withholds the pom.properties data.
            run.java("mode=on,sendPOMData=false," + run.apiOptions(), "-Djava.io.tmpdir=tmp",
                    "-Dcom.lanmeno.crs.tweaks.tempfsLimit=10", "-cp", cp, "demo.App");
            // The nested jar that could not be extracted is reported with error TEMPFS_LIMIT.
            assertEquals("TEMPFS_LIMIT", payload(jarEvents(run, "inner.jar").get(0)).get("error"));
            Map<String, Object> details = detailed(jarEvents(run, "lib.jar")).orElseThrow();
            assertEquals(List.of(), details.get("mavenComponents"));
            // The parent's entry lines must hold no "=null" value, even for the nested jars whose
            // details could not be read.
            assertFalse(details.get("entries").toString().contains("=null"), details.toString());
        }
    }

    @Test
    void nestedJarsThatGetNoTempFileAreEachReportedAsAnError() throws Exception {
        try (AgentRun run = new AgentRun().stub()) {
            String cp = classPath(run);
            // tmpdir names a directory that is never created. The limit equals the size of one
            // nested jar, and both jars are still expected to fail with an exception rather than
            // TEMPFS_LIMIT.
            run.java("mode=on," + run.apiOptions(), "-Djava.io.tmpdir=missing",
                    "-Dcom.lanmeno.crs.tweaks.tempfsLimit=" + jar(INNER).length, "-cp", cp, "demo.App");
            for (String nested : List.of("inner.jar", "other.jar")) {
                Map<String, Object> error = payload(jarEvents(run, nested).get(0));
                assertEquals("EXCEPTION", error.get("error"));
                assertTrue(error.get("cause").toString().contains("can not allocate tmpFile"), error.toString());
            }
            // The parent lib.jar still gets its detailed report despite both nested failures.
            assertTrue(detailed(jarEvents(run, "lib.jar")).isPresent());
        }
    }
}
