package com.lanmeno.crs.client.featureflags;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Feature Flags, which are related to IC.
 */
public enum FeatureFlags {
    /**
     * Has no definitions, so it passes the integrity check and keeps no option enabled.
     */
    JVMI,
    AVD(Definition.notifyJarLoad, Definition.notifyClassLoad),
    CI(Definition.notifyJarLoad, Definition.notifyClassLoad, Definition.notifyFirstCall, Definition.notifyClassMethods),
    /**
     * Must list every Definition: update starts from this set, and a Definition left out is never
     * switched off.
     */
    ALL(Definition.notifyFirstCall, Definition.notifyClassMethods, Definition.notifyClassLoad, Definition.notifyJarLoad);

    private final Set<Definition> definition;

    FeatureFlags(Definition... definition) {
        this.definition = Stream.of(definition).collect(Collectors.toSet());
    }

    Set<Definition> getDefinition() {
        return definition;
    }

    /**
     * Definition of feature flag.
     * A feature flag is allowed only if all its definitions in turn are allowed.
     */
    enum Definition {
        notifyJarLoad, notifyClassLoad, notifyFirstCall, notifyClassMethods
    }
}
