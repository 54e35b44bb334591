/*
 * Holds the agent's options as enum constants, each with a default, a list of allowed values and a
 * current value that starts at the default. read parses the argument string, overwrites values,
 * marks them given and applies the log level at once. Nothing else is validated until
 * checkIntegrity runs. checkIntegrity rejects given options the caller's predicate refuses, and
 * bad values. dump logs the values, dumpCrsArgs returns only the given options, and getClientProps
 * passes on the connection options that are set. All state is static, shared through the
 * constants.
 */
package com.lanmeno.crs.client;

import com.lanmeno.crs.util.logging.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The agent's options, given as "name=value" pairs separated by commas after -javaagent:jar=.
 */
public enum Options {
    /**
     * The first argument is the default and the rest are the allowed values, so "auto" must also
     * appear among them to pass isValid.
     */
    mode("auto", "on", "auto", "off"),
    /**
     * Has no allowed list; isValid special-cases it to digits only, which getLong relies on.
     */
    delayTermination("2000"),
    /**
     * A default of "true" or "false" makes isBoolean treat the option as a switch, accepting true,
     * yes, false or no.
     */
    notifyJarLoad("true"),
    notifyClassLoad("true"),
    notifyFirstCall("false"),
    sendClassMethods("false"),
    sendPOMData("true"),
    sendCRSLogs("false"),
    memorySafeguards("true"),
    /**
     * A null default with no allowed list: any value goes, and null stays valid and is skipped by
     * getClientProps.
     */
    extraLogFile(null),
    apiUrl(null),
    apiMailbox(null),
    connectionManager(null),
    /**
     * read applies this option to the logger as soon as it is parsed, when its value is one of the
     * allowed ones.
     */
    log("info", "off", "error", "warning", "info", "debug", "trace"),
    tags(null);

    private static final Logger logger = Logger.getLogger(Options.class);

    private final String defaultValue;
    /** The values allowed, or none when any value goes. */
    private final String[] allowed;
    /**
     * Mutable state on a singleton constant: set once by read and seen by every caller in the VM.
     */
    private String value;
    /**
     * Set only by read; separates user-given options from defaults for checkIntegrity and
     * dumpCrsArgs.
     */
    private boolean given;

    Options(String defaultValue, String... allowed) {
        this.defaultValue = defaultValue;
        this.allowed = allowed;
        this.value = defaultValue;
    }

    public String get() {
        return value;
    }

    /**
     * Exact, case-sensitive match: "TRUE" or a null value gives false.
     */
    public boolean isYes() {
        return "true".equals(value) || "yes".equals(value);
    }

    /**
     * Throws NumberFormatException on null or non-digits; for delayTermination a passed
     * checkIntegrity guarantees it parses.
     */
    public long getLong() {
        return Long.parseLong(value);
    }

    /**
     * Decided by the default, not the current value, so a given "maybe" for a switch is judged
     * against the boolean words.
     */
    private boolean isBoolean() {
        return "true".equals(defaultValue) || "false".equals(defaultValue);
    }

    private boolean isValid() {
        if (value == null) {
            return true;
        }
        if (isBoolean()) {
            return Arrays.asList("true", "yes", "false", "no").contains(value);
        }
        if (this == delayTermination) {
            // At most 18 digits, so 999999999999999999 is below Long.MAX_VALUE (19 digits) and
            // getLong cannot overflow; signs are refused.
            return value.matches("\\d{1,18}");
        }
        // An empty allowed list accepts anything.
        return allowed.length == 0 || Arrays.asList(allowed).contains(value);
    }

    /**
     * Logs and returns rather than throws, so callers can write "throw fail(...)" and use it
     * inside orElseThrow.
     */
    private static IllegalStateException fail(String format, Object... args) {
        logger.error(format, args);
        return new IllegalStateException(String.format(format, args));
    }

    /**
     * Parses "name=value" pairs separated by commas.
     */
    public static void read(String arguments) {
        // Null or blank arguments keep every default and mark nothing as given.
        if (arguments == null || arguments.trim().isEmpty()) {
            return;
        }
        // Values cannot contain commas. Trailing empty pairs are dropped by split, but a leading
        // or doubled comma yields an empty pair that fails below.
        for (String pair : arguments.split(",")) {
            int eq = pair.indexOf('=');
            // Catches a missing '=' (-1) and an empty name such as "=x" (0).
            if (eq <= 0) {
                throw fail("Malformed agent option '%s': expected name=value", pair);
            }
            String name = pair.substring(0, eq).trim();
            // Names are matched exactly and case-sensitively against the constant names.
            Options option = Arrays.stream(values()).filter(o -> o.name().equals(name)).findFirst()
                    .orElseThrow(() -> fail("Unknown agent option '%s'", name));
            option.value = pair.substring(eq + 1).trim();
            option.given = true;
        }
        // An invalid log value is left for checkIntegrity to report. For example "log=debug" sets
        // Level.DEBUG.
        if (log.isValid()) {
            Logger.setLevel(Logger.Level.valueOf(log.get().toUpperCase()));
        }
    }

    /**
     * Fails on an option given but not supported by this agent, or given a bad value.
     */
    public static void checkIntegrity(Predicate<Options> existenceCheck) {
        // Goes in declaration order, so the first failing option is the one reported.
        for (Options option : values()) {
            // Only given options face the support check; defaults of unsupported options pass.
            if (option.given && !existenceCheck.test(option)) {
                throw fail("Agent option '%s' is not supported", option.name());
            }
            // Every option is validated here, defaults included.
            if (!option.isValid()) {
                throw fail("Bad value of agent option '%s': '%s'", option.name(), option.value);
            }
        }
    }

    /**
     * Logs every option the predicate accepts, given or default; a null value prints as "null".
     */
    public static void dump(String fullName, Predicate<Options> existenceCheck) {
        StringBuilder builder = new StringBuilder(fullName).append("\noptions:");
        for (Options option : values()) {
            if (existenceCheck.test(option)) {
                builder.append(String.format("\n  %s: %s", option.name(), option.value));
            }
        }
        logger.info(builder.toString());
    }

    /**
     * The options the user gave.
     */
    public static Map<String, String> dumpCrsArgs() {
        // LinkedHashMap keeps declaration order in the result.
        Map<String, String> args = new LinkedHashMap<>();
        for (Options option : values()) {
            if (option.given) {
                args.put(option.name(), option.value);
            }
        }
        return args;
    }

    /**
     * Only non-null values are put, still as strings.
     */
    public static Map<Client.ClientProp, Object> getClientProps() {
        Map<Client.ClientProp, Object> props = new HashMap<>();
        putIfSet(props, Client.ClientProp.API_URL, apiUrl.get());
        putIfSet(props, Client.ClientProp.API_MAILBOX, apiMailbox.get());
        putIfSet(props, Client.ClientProp.CONNECTION_MANAGER, connectionManager.get());
        return props;
    }

    private static void putIfSet(Map<Client.ClientProp, Object> props, Client.ClientProp key, String value) {
        if (value != null) {
            props.put(key, value);
        }
    }
}
