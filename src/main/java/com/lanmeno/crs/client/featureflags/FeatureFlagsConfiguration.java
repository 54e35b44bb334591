package com.lanmeno.crs.client.featureflags;

import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.util.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Responsible for updating Feature Flags related options in the CRS local configuration.
 */
public class FeatureFlagsConfiguration {
    private static final Logger logger = Logger.getLogger(FeatureFlagsConfiguration.class);

    /**
     * All options are off until initialize is called. initialize replaces these objects rather
     * than setting their values.
     */
    private static AtomicBoolean notifyJarLoaded = new AtomicBoolean(false);
    private static AtomicBoolean notifyClassLoad = new AtomicBoolean(false);
    private static AtomicBoolean notifyFirstCall = new AtomicBoolean(false);
    private static AtomicBoolean notifyClassMethods = new AtomicBoolean(false);

    public static void initialize(boolean optionNotifyJarLoad, boolean optionNotifyClassLoad,
                                  boolean optionNotifyFirstCall, boolean optionNotifyClassMethods) {
        notifyJarLoaded = new AtomicBoolean(optionNotifyJarLoad);
        notifyClassLoad = new AtomicBoolean(optionNotifyClassLoad);
        notifyFirstCall = new AtomicBoolean(optionNotifyFirstCall);
        notifyClassMethods = new AtomicBoolean(optionNotifyClassMethods);
    }

    public static boolean notifyJarLoaded() {
        return notifyJarLoaded.get();
    }

    public static boolean notifyClassLoad() {
        return notifyClassLoad.get();
    }

    public static boolean notifyFirstCall() {
        return notifyFirstCall.get();
    }

    public static boolean notifyClassMethods() {
        return notifyClassMethods.get();
    }

    /**
     * Update enable flags in local configuration.
     *
     * @param flagSet A set of feature flags from IC.
     * @return List of flags which is allowed by IC, but Option, which contains any of this flags is disabled locally.
     */
    static List<FeatureFlags> update(Set<FeatureFlags> flagSet) {
        // Options used by none of the given flags are switched off. For {AVD}, notifyFirstCall and
        // notifyClassMethods go off. This method only ever turns options off, never on.
        Set<FeatureFlags.Definition> all = new HashSet<>(FeatureFlags.ALL.getDefinition());
        flagSet.forEach(v -> all.removeAll(v.getDefinition()));
        all.forEach(v -> getOption(v).set(false));
        return checkIntegrity(flagSet);
    }

    /**
     * Process Feature Flags related options in CRS configuration file.
     *
     * @param lines A collection of strings containing configuration options.
     * @return List of flags which is allowed by IC, but Option, which contains any of this flags is disabled locally.
     */
    public static List<FeatureFlags> updateFeatureFlags(Collection<String> lines) {
        final String FEATURES = "features=";

        Set<FeatureFlags> flags = lines.stream()
                .filter(line -> {
                    // Lines without the prefix are logged and dropped.
                    if (!line.startsWith(FEATURES)) {
                        logger.info("Feature flags configuration contains the invalid " +
                                "line: %s. It will be ignored", line);
                        return false;
                    }
                    return true;
                })
                .flatMap(line -> Arrays.stream(line.replace(FEATURES, "").split("\\+")))
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .filter(name -> {
                    // Names this client does not know are logged and dropped.
                    if (Arrays.stream(FeatureFlags.values()).noneMatch(flag -> flag.name().equals(name))) {
                        logger.info("Feature flags configuration contains the unknown " +
                                "flag: %s. It will be ignored", name);
                        return false;
                    }
                    return true;
                })
                .map(FeatureFlags::valueOf)
                .collect(Collectors.toSet());

        // With no flags, update is skipped and every local option keeps its value.
        if (!flags.isEmpty()) {
            List<FeatureFlags> allowed = FeatureFlagsConfiguration.update(flags);
            allowed.forEach(v -> logger.info("Feature flag: %s allowed by IC, but an Option is disabled locally.", v));
            return allowed;
        }
        return Collections.emptyList();
    }

    private static AtomicBoolean getOption(FeatureFlags.Definition definition) {
        switch (definition) {
            case notifyJarLoad:
                return notifyJarLoaded;
            case notifyClassLoad:
                return notifyClassLoad;
            case notifyClassMethods:
                return notifyClassMethods;
            case notifyFirstCall:
                return notifyFirstCall;
            default:
                // Reached only if a Definition has no case here. A new Definition needs a case.
                throw new RuntimeException("Unknown definition: " + definition);
        }
    }

    private static List<FeatureFlags> checkIntegrity(Set<FeatureFlags> flagSet) {
        List<FeatureFlags> res = new ArrayList<>();
        for (FeatureFlags flags : flagSet) {
            // A flag with no definitions, such as JVMI, passes this check.
            if (!flags.getDefinition().stream()
                    .allMatch(i -> getOption(i).get())) {
                res.add(flags);
            }
        }
        return res;
    }

    /**
     * @param eventType a type of the VMEvent.
     * @return true, if the event of type eventType enabled
     * by IC or if the event type is not related to FeatureFlags.
     * Otherwise, false.
     */
    public static boolean isEnabled(VMEvent.Type eventType) {
        // notifyClassMethods maps to no event type here. Event types not listed are always
        // enabled.
        switch (eventType) {
            case VM_CLASS_LOADED:
                return notifyClassLoad.get();
            case VM_METHOD_FIRST_CALLED:
                return notifyFirstCall.get();
            case VM_JAR_LOADED:
                return notifyJarLoaded.get();
            default:
                return true;
        }
    }
}
