package com.lanmeno.crs.it;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs what a user runs: the stub backend, and a Java program with the agent jar attached.
 */
class AgentRun implements AutoCloseable {
    static final String CLASSES = System.getProperty("testClasses");

    final Path dir;
    private Process stub;
    int port;
    /** when each line of the last run's output first came, and when the run ended (System.nanoTime) */
    private final Map<String, Long> lineTimes = new LinkedHashMap<>();
    private long exitTime;

    AgentRun() throws IOException {
        dir = Files.createTempDirectory("crs-it");
    }

    /** Starts the stub backend on a free port. */
    AgentRun stub(String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/backend.py", "--port", "0", "--dir", dir.resolve("data").toString()));
        command.addAll(Arrays.asList(args));
        stub = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        String line = lines.readLine();
        port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
        // the stub prints a line per request: keep its pipe from filling up
        Thread drain = new Thread(() -> lines.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
        return this;
    }

    String apiOptions() {
        return "apiUrl=http://127.0.0.1:" + port + ",apiMailbox=demo";
    }

    /**
     * Runs java with the agent and the given options, then the rest of the command; returns its
     * output. Fails when the run takes over 60 s or exits with another code than 0.
     */
    String java(String agentOptions, String... rest) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("agentJar") + "=" + agentOptions));
        command.addAll(Arrays.asList(rest));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).directory(dir.toFile()).start();
        StringBuilder output = new StringBuilder();
        lineTimes.clear();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(line -> {
                    lineTimes.putIfAbsent(line, System.nanoTime());
                    output.append(line).append('\n');
                }));
        reader.start();
        boolean exited = process.waitFor(60, TimeUnit.SECONDS);
        exitTime = System.nanoTime();
        if (!exited) {
            process.destroyForcibly();
        }
        reader.join();
        assertTrue(exited, "still running after 60 s: " + output);
        assertEquals(0, process.exitValue(), output.toString());
        return output.toString();
    }

    /** Milliseconds from the last run's first output line that contains text to the run's exit. */
    long millisFromLineToExit(String text) {
        return (exitTime - lineTimes.entrySet().stream().filter(e -> e.getKey().contains(text)).findFirst().orElseThrow().getValue()) / 1_000_000;
    }

    /** The events the stub got, in the order it got them. */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> events() throws IOException {
        Path data = dir.resolve("data");
        if (!Files.exists(data)) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> events = new ArrayList<>();
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : files.filter(f -> f.endsWith("events.jsonl")).collect(Collectors.toList())) {
                for (String line : Files.readAllLines(file)) {
                    events.add(new Gson().fromJson(line, Map.class));
                }
            }
        }
        return events;
    }

    List<Map<String, Object>> events(String type) throws IOException {
        return events().stream().filter(e -> type.equals(e.get("eventType"))).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> payload(Map<String, Object> event) {
        return (Map<String, Object>) event.get("eventPayload");
    }

    @Override
    public void close() throws IOException {
        if (stub != null) {
            stub.destroy();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
        }
    }
}
