package com.lanmeno.crs.client;

import com.lanmeno.crs.client.filter.FiltersFactory;
import com.lanmeno.crs.client.filter.PrefixFilter;
import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.service.ClassLoadMonitor;
import com.lanmeno.crs.client.service.FirstCallMonitor;
import com.lanmeno.crs.client.service.JarLoadService;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * The agent started by -javaagent. Its transformer plays the host's part: it reports every class
 * loaded, the jars they come from, the main class (mode auto) and, when asked, patches methods so
 * that their first calls are reported.
 */
public class Agent extends AgentBase implements ClassFileTransformer {

    /** first-call patching results */
    private static final int PATCHED = 0;
    private static final int NOT_PATCHED = 1;
    private static final int PATCHING_FAILED = 2;

    static volatile Agent agent;

    /**
     * Set while this thread is in transform: classes loaded by the transform's own work are not
     * reported, so it never needs a class that is being loaded.
     */
    private static final ThreadLocal<Boolean> inTransform = new ThreadLocal<>();

    private Instrumentation instrumentation;
    private final PrefixFilter filter = FiltersFactory.getClassLoadFilter();
    private final ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
    private final AtomicInteger classIds = new AtomicInteger();
    private final AtomicInteger loaderIds = new AtomicInteger();
    private final Map<ClassLoader, Integer> loaders = Collections.synchronizedMap(new WeakHashMap<>());
    private final Set<String> jars = ConcurrentHashMap.newKeySet();
    /** internal name of the main class until it is loaded (mode auto) */
    private final AtomicReference<String> mainClass = new AtomicReference<>();

    public static void premain(String args, Instrumentation inst) {
        Agent agent = new Agent();
        agent.init(args, agent::isSupportedOption);
        if (agent.referenceFactory == null) {
            // init aborted: the program runs on without the agent
            return;
        }
        agent.instrumentation = inst;
        if ("auto".equals(Options.mode.get())) {
            agent.mainClass.set(mainClassName());
        }
        Agent.agent = agent;
        agent.finishInit(new JDKAccessor());
        inst.addTransformer(agent);
    }

    /**
     * Called by patched methods on their first call.
     */
    public static void firstCall(int classId, int method) {
        try {
            String name = FirstCallPatcher.takeFirstCall(classId, method);
            Agent a = agent;
            FirstCallMonitor monitor = a == null ? null : a.firstCallMonitor;
            if (name != null && monitor != null) {
                monitor.notifyFirstCall(classId, name);
            }
        } catch (Throwable ignored) {
            // never fail the program's method
        }
    }

    @Override
    public String agentType() {
        return "javaagent";
    }

    @Override
    void terminateBecauseOOMSpecific() {
        instrumentation.removeTransformer(this);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (className == null || classBeingRedefined != null || className.startsWith("com/lanmeno/crs/")
                || inTransform.get() != null) {
            return null;
        }
        inTransform.set(Boolean.TRUE);
        try {
            int classId = classIds.incrementAndGet();
            byte[] patched = null;
            int patchingResult = NOT_PATCHED;
            if (FeatureFlagsConfiguration.notifyFirstCall() && isApplicationLoader(loader) && !filter.match(className)) {
                try {
                    patched = FirstCallPatcher.patch(classfileBuffer, classId);
                    patchingResult = patched == null ? NOT_PATCHED : PATCHED;
                } catch (Throwable e) {
                    patchingResult = PATCHING_FAILED;
                    logger.debug("first call patching of %s failed: %s", className, e);
                }
            }
            ClassLoadMonitor monitor = classLoadMonitor;
            if (monitor != null) {
                monitor.notifyClassLoad(className, sha256(classfileBuffer), patched == null ? null : sha256(patched),
                        classId, loaderId(loader), loaderName(loader), patchingResult);
            }
            notifyJar(protectionDomain);
            if (className.equals(mainClass.get()) && mainClass.getAndSet(null) != null) {
                mainMethodDetected(className + ".main");
            }
            return patched;
        } catch (Throwable e) {
            return null;
        } finally {
            inTransform.remove();
        }
    }

    private void notifyJar(ProtectionDomain protectionDomain) {
        CodeSource codeSource = protectionDomain == null ? null : protectionDomain.getCodeSource();
        URL url = codeSource == null ? null : codeSource.getLocation();
        JarLoadService service = jarLoadService;
        if (url != null && service != null && "file".equals(url.getProtocol()) && url.getPath().endsWith(".jar")
                && jars.add(url.toString())) {
            service.notifyJarLoad(url);
        }
    }

    /**
     * The system class loader and the loaders below it: they see this class, which patched
     * methods call.
     */
    private boolean isApplicationLoader(ClassLoader loader) {
        for (ClassLoader l = loader; l != null; l = l.getParent()) {
            if (l == systemLoader) {
                return true;
            }
        }
        return false;
    }

    private int loaderId(ClassLoader loader) {
        return loader == null ? 0 : loaders.computeIfAbsent(loader, l -> loaderIds.incrementAndGet());
    }

    private static String loaderName(ClassLoader loader) {
        if (loader == null) {
            return null;
        }
        return loader.getName() != null ? loader.getName() : loader.getClass().getName();
    }

    private static byte[] sha256(byte[] bytes) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    /**
     * The first word of the command line, or for a jar its Main-Class, in internal form; null when
     * it cannot be told.
     */
    private static String mainClassName() {
        String command = System.getProperty("sun.java.command", "").trim().split(" ")[0];
        if (command.endsWith(".jar")) {
            try (JarFile jar = new JarFile(command)) {
                command = jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
            } catch (Exception e) {
                return null;
            }
        }
        return command == null ? null : command.trim().replace('.', '/');
    }
}
