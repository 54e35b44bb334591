package com.lanmeno.crs.client;

import com.lanmeno.crs.client.filter.FiltersFactory;
import com.lanmeno.crs.client.filter.PrefixFilter;
import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.Utils.Deadline;
import com.lanmeno.crs.digest.Digest;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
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
     * Set while this thread is in transform or runs what is reported: classes loaded by that work
     * are not reported, so it never needs a class that is being loaded.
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
    /**
     * What transform and firstCall report, in order: kept until startupSpecific1 has made the
     * monitors and the jar service, then run as it comes. Null when nothing will start the agent,
     * or once it has stopped for good: nothing is kept then.
     */
    private volatile Queue<Runnable> reports = new ConcurrentLinkedQueue<>();
    private volatile boolean monitorsReady;

    public static void premain(String args, Instrumentation inst) {
        Agent agent = new Agent();
        agent.init(args, agent::isSupportedOption);
        if (agent.referenceFactory == null) {
            // init aborted: the program runs on without the agent
            return;
        }
        agent.instrumentation = inst;
        // Made ready here, before any transform hashes with it: a transform that began the
        // initialization of the JDK's security classes could wait for the startup thread, whose
        // class loads run through transform while it initializes them too.
        Digest.get();
        if ("auto".equals(Options.mode.get())) {
            agent.mainClass.set(mainClassName());
        }
        if (!"on".equals(Options.mode.get()) && agent.mainClass.get() == null) {
            // mode off, or no main class to wait for: nothing will start the agent
            agent.reports = null;
        }
        Agent.agent = agent;
        agent.finishInit(new JDKAccessor());
        if (agent.reports != null) {
            inst.addTransformer(agent);
        }
    }

    /**
     * Called by patched methods on their first call.
     */
    public static void firstCall(int classId, int method) {
        try {
            String name = FirstCallPatcher.takeFirstCall(classId, method);
            Agent a = agent;
            if (name != null && a != null) {
                a.report(() -> a.firstCallMonitor.notifyFirstCall(classId, name));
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

    /**
     * Hands what came before to the monitors, which exist from now on.
     */
    @Override
    void startupSpecific1(long vmStartTime) {
        monitorsReady = true;
        Queue<Runnable> queue = reports;
        if (queue != null) {
            drain(queue);
        }
    }

    /**
     * Nothing is reported after VM_SHUTDOWN: the agent's own teardown loads classes too.
     */
    @Override
    void teardownSpecific1(Deadline deadline) {
        instrumentation.removeTransformer(this);
        agent = null;
    }

    /**
     * The agent has stopped for good: nothing more is watched or kept.
     */
    @Override
    synchronized void shutdownAgent() {
        super.shutdownAgent();
        instrumentation.removeTransformer(this);
        reports = null;
        crslogService.terminate();
    }

    private void report(Runnable report) {
        Queue<Runnable> queue = reports;
        if (queue != null) {
            queue.add(report);
            if (monitorsReady) {
                drain(queue);
            }
        }
    }

    /**
     * Runs what was kept; as in transform, the classes that this work loads are not reported.
     */
    private static void drain(Queue<Runnable> queue) {
        boolean outer = inTransform.get() == null;
        inTransform.set(Boolean.TRUE);
        try {
            for (Runnable report; (report = queue.poll()) != null; ) {
                report.run();
            }
        } finally {
            if (outer) {
                inTransform.remove();
            }
        }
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
            byte[] hash = Digest.get().getMessageDigest().digest(classfileBuffer);
            byte[] patchedHash = patched == null ? null : Digest.get().getMessageDigest().digest(patched);
            int loaderId = loaderId(loader);
            String loaderName = loaderName(loader);
            int result = patchingResult;
            report(() -> classLoadMonitor.notifyClassLoad(className, hash, patchedHash, classId, loaderId, loaderName, result));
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
        if (url != null && "file".equals(url.getProtocol()) && url.getPath().endsWith(".jar") && jars.add(url.toString())) {
            report(() -> jarLoadService.notifyJarLoad(url));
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

    /**
     * The first word of the command line (for a module, the class after "module/", or the module's
     * own main class), or for a jar its Main-Class, in internal form; null when it cannot be told.
     */
    private static String mainClassName() {
        String command = System.getProperty("sun.java.command", "").trim().split(" ")[0];
        if (command.endsWith(".jar")) {
            try (JarFile jar = new JarFile(command)) {
                command = jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
            } catch (Exception e) {
                return null;
            }
        } else {
            command = ModuleLayer.boot().findModule(command).flatMap(m -> m.getDescriptor().mainClass()).orElse(command);
        }
        command = command == null ? "" : command.trim();
        return command.isEmpty() ? null : command.substring(command.indexOf('/') + 1).replace('.', '/');
    }
}
