/*
 * Drives the agent lifecycle. `init` reads the options and builds the reference factory.
 * `finishInit` either activates the agent at once (mode "on") or leaves activation to
 * `mainMethodDetected`. `activateAgent` runs `startupAgent` once on a daemon thread, which creates
 * the `Client`, posts the VM start inventory and starts the log, heartbeat and jar-load services.
 * A shutdown hook registered in `init` runs `teardownAgent`, which waits for that thread within
 * the delayTermination deadline, stops the services, posts performance metrics and shuts the
 * client down. Once teardown sets the static deadline and it expires, further activation calls
 * return without starting anything.
 */
package com.lanmeno.crs.client;

import com.lanmeno.crs.client.Utils.Deadline;
import com.lanmeno.crs.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.client.featureflags.FeatureFlagsConfiguration;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.client.service.CRSLogService;
import com.lanmeno.crs.client.service.ClassLoadMonitor;
import com.lanmeno.crs.client.service.ClientService;
import com.lanmeno.crs.client.service.FirstCallMonitor;
import com.lanmeno.crs.client.service.HeartbeatService;
import com.lanmeno.crs.client.service.JarLoadService;
import com.lanmeno.crs.runtime.utils.TempFilesFactory;
import com.lanmeno.crs.util.logging.Logger;
import com.lanmeno.crs.util.logging.LoggingHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

abstract class AgentBase {

    /**
     * Used as the prefix of `fullName` and in log and error messages.
     */
    protected static final String AGENT_NAME = "Azul IC Agent";

    /**
     * Thrown in place of any SecurityException raised while `init` runs, so the user sees a
     * permission hint.
     */
    private static final String SM_RELATED_ERR_MSG =
            "Unable to initialize " + AGENT_NAME + ": not enough permissions - please check security settings and see the documentation for details.";

    /**
     * Created in `startupAgent`; it stays null if startup never gets that far, and the start, stop
     * and terminate helpers skip null services.
     */
    JarLoadService jarLoadService;

    // owned by agent thread
    ClassLoadMonitor classLoadMonitor;
    /**
     * Built in `startupAgent` with the shared event consumer; null before that.
     */
    FirstCallMonitor firstCallMonitor;
    /**
     * Obtained in `startupAgent` and stopped during teardown; null if startup aborted earlier.
     */
    HeartbeatService heartbeatService;

    /**
     * Makes only the first sync failure log at error level; every later one is logged at debug.
     */
    private boolean syncFailedNotSent = true;
    /**
     * Stays null if startup aborts before the client is built; `teardownAgent` then skips metrics
     * and client shutdown.
     */
    Client client;
    /**
     * Taken from the client in `startupAgent` and shared by all services; the post helpers need it
     * set.
     */
    VmEventConsumer eventConsumer;

    // completion of this thread shall finish the start up process
    private Thread agentStartupThread;
    /**
     * Serialises creating or joining `agentStartupThread` between activation and teardown;
     * teardown only waits for it up to the deadline.
     */
    private final Lock agentStartupThreadLock = new ReentrantLock();
    /**
     * Milliseconds of shutdown budget; it stays 0 until `finishInit` reads the option.
     */
    private long delayTermination;

    final Logger logger;
    /**
     * Created eagerly so the logger stream added in the constructor can forward entries to it from
     * the start.
     */
    final CRSLogService crslogService = new CRSLogService();
    /**
     * Null until `init` gets past option checking; `teardownAgent` treats null as "nothing was
     * started".
     */
    ReferenceFactory referenceFactory;

    AgentBase() {
        // The logger is keyed by the concrete subclass, not `AgentBase`.
        logger = Logger.getLogger(getClass());
        // forward log output to the CRS log service when enabled
        Logger.addOutputStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The option is checked on each write, so forwarding follows its current value.
                if (!Options.sendCRSLogs.isYes()) {
                    return;
                }
                crslogService.notifyCRSLogEntry(b, off, len);
            }
        });
    }

    /**
     * Subclasses name their variant; it appears last, in parentheses, in `fullName`.
     */
    abstract public String agentType();

    public String fullName() {
        Version version = new Version();
        // With version v, revision r and type t, this yields "<agent name> v (r) (t)".
        return String.format("%s %s (%s) (%s)", AGENT_NAME, version.clientVersion(), version.clientRevision(), agentType());
    }

    private String dumpProperty(String key) {
        // Each entry starts on a new line with a two-space indent; an unset property prints as
        // "null".
        return String.format("\n  %s: %s", key, System.getProperty(key));
    }

    private void dumpProperties() {
        StringBuilder builder = new StringBuilder();
        builder.append("system properties:");
        builder.append(dumpProperty("java.vm.version"));
        builder.append(dumpProperty("java.vm.name"));
        builder.append(dumpProperty("java.vm.vendor"));
        builder.append(dumpProperty("java.vm.info"));
        builder.append(dumpProperty("java.vm.specification.name"));
        builder.append(dumpProperty("java.vm.specification.vendor"));
        builder.append(dumpProperty("java.vm.specification.version"));
        // Every key that `Tweaks` reports is appended in the same format as the VM properties
        // above.
        Tweaks.dump(value -> builder.append(dumpProperty(value)));
        logger.info(builder.toString());
    }

    /**
     * Performs early initialization: reads and validates options (with existence check),
     * sets up feature flags and memory safeguards.
     */
    void init(String arguments, Predicate<Options> existenceCheck) {
        try {
            // Captured before anything else, so teardown reports running time measured from the
            // start of `init`.
            final long startTime = Utils.currentTimeCount();
            // The hook is registered first, so teardown runs even if a later step aborts; it
            // returns early when the reference factory was never built.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> teardownAgent(startTime)));
            // Options must be parsed before the integrity check and the dump can see them.
            Options.read(arguments);
            Options.checkIntegrity(existenceCheck);
            Options.dump(fullName(), existenceCheck);

            dumpProperties();

            // Feature flags are fixed here from four notify/send options.
            FeatureFlagsConfiguration.initialize(Options.notifyJarLoad.isYes(), Options.notifyClassLoad.isYes(),
                    Options.notifyFirstCall.isYes(), Options.sendClassMethods.isYes());

            // The factory variant depends on the memorySafeguards option; `terminateBecauseOOM` is
            // passed as its out-of-memory callback.
            referenceFactory = ReferenceFactory.getReferenceFactoryFactory(Options.memorySafeguards.isYes())
                    .apply(this::terminateBecauseOOM);
        } catch (IllegalStateException expected) {
            // initialization aborted
            return;
        } catch (SecurityException sme) {
            // The original exception is replaced by one carrying the permission message.
            throw new SecurityException(SM_RELATED_ERR_MSG);
        }

        // Only reached when initialization was not aborted; the early return above skips it.
        addExtraLogFileToLogger();
    }

    /**
     * Add additional output stream for logger
     */
    private void addExtraLogFileToLogger() {
        String extraLogFileName = Options.extraLogFile.get();
        // Null means the option was not set, so no extra stream is added.
        if (extraLogFileName != null) {
            try {
                // If the file cannot be opened, a warning is logged and the agent continues
                // without it.
                Logger.addOutputStream(new FileOutputStream(extraLogFileName));
            } catch (FileNotFoundException e) {
                logger.warning("Can not open extra log file: " + extraLogFileName);
            }
        }
    }

    /**
     * Finalizes initialization: sets up performance metrics and activates the agent if mode is "on".
     */
    void finishInit(JDKAccessor accessor) {

        // Metrics are initialised with the accessor before any activation below.
        PerformanceMetrics.init(accessor);

        // The value feeds `ClientProperties` and the teardown deadline, and is also published as a
        // system property.
        delayTermination = Options.delayTermination.getLong();
        System.setProperty("com.lanmeno.crs.instance.options.delayTermination", Long.toString(delayTermination));

        // "on" activates with no main method name; in every other mode nothing starts here.
        if ("on".equals(Options.mode.get())) {
            activateAgent(null);
        } else if ("auto".equals(Options.mode.get())) {
            // defer tooling, will be done when the main method is detected
        }
    }

    /**
     * Starts the startup thread on the first call; a later call that carries a main method name
     * waits for startup and then patches the inventory.
     */
    private void activateAgent(String mainMethodName) {

        // After teardown's deadline has expired, nothing is started.
        if (hardstop()) {
            return;
        }

        // run the initialization on a separate thread
        agentStartupThreadLock.lock();
        try {
            // A later call with a null name while the thread exists does nothing.
            if (agentStartupThread == null) {
                // The reference factory's thread group is used so teardown can interrupt this
                // thread.
                agentStartupThread = new Thread(referenceFactory.getThreadGroup(), () -> startupAgent(mainMethodName),
                        "CRSStartThread");
                // As a daemon, the thread does not keep the JVM alive.
                agentStartupThread.setDaemon(true);
                agentStartupThread.start();
            } else if (mainMethodName != null) {
                // late main method name registration, wait for startupAgent to finish
                try {
                    // The join happens while the lock is held, so teardown's `tryLock` waits at
                    // most until the deadline for it.
                    agentStartupThread.join();
                } catch (InterruptedException e) {
                    // The interrupt flag is cleared and the main method name is not sent.
                    Thread.interrupted();
                    return;
                }
                // The join above ensures `startupAgent` has finished before the inventory is
                // patched.
                postMainMethodName(mainMethodName);
            }
        } finally {
            agentStartupThreadLock.unlock();
        }
    }

    /**
     * Ordered start-up: subclass veto, client creation, VM start event, service start, subclass
     * hook, client start, system info, final hook; any throwable disables CRS.
     */
    void startupAgent(String mainMethodName) {
        // VM start is derived as now minus uptime; for example, now 10,000 ms with uptime 1,500 ms
        // gives 8,500 ms.
        final long vmStartTime = Utils.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getUptime();
        try {
            // A subclass can stop start-up here before the client exists.
            if (!startupSpecific0()) {
                return;
            }
            // If validation throws, the catch below disables CRS.
            final ClientProperties approvedProperties = new ClientProperties(Options.getClientProps(), delayTermination);
            approvedProperties.validate();

            client = new Client(approvedProperties.getProperties(), new Client.ClientListener() {

                // Ensures `client.connectionEstablished` runs only on the first successful
                // authentication, not on re-authentication.
                private boolean connectionEstablished = false;

                @Override
                public void authenticated() {
                    // A null vmId after authentication disables CRS.
                    if (client.getVmId() != null) {
                        logger.info("Agent authenticated: vmId=%s", client.getVmId());
                        if (logger.isEnabled(Logger.Level.DEBUG)) {
                            logger.debug(" VM uptime %dms", ManagementFactory.getRuntimeMXBean().getUptime());
                        }
                        if (!connectionEstablished) {
                            client.connectionEstablished();
                        }
                        connectionEstablished = true;
                    } else {
                        disableCRS("Backend malfunction, invalid vmId received", null);
                    }
                }

                @Override
                public void syncFailed(Result<String[]> result) {
                    if (syncFailedNotSent) {
                        logger.error("Data synchronization to the CRS cloud has failed: %s", result.errorString());
                        syncFailedNotSent = false;
                    } else {
                        logger.debug("Data synchronization to the CRS cloud has failed: %s", result.errorString());
                    }
                    // if protocol failure, then disable CRS completely
                    if (result.hasException()) {
                        IOException e = result.getException();
                        if (e instanceof CRSException && ((CRSException) e).isProtocolFailure()) {
                            disableCRS("Protocol failure", e);
                        }
                    }
                }
            }, referenceFactory);
            if (logger.isEnabled(Logger.Level.DEBUG)) {
                logger.debug("%s initialized. VM start timestamp %d, VM uptime %dms",
                        AGENT_NAME, vmStartTime, ManagementFactory.getRuntimeMXBean().getUptime());
            }

            eventConsumer = client.getVmEventConsumer();
            // The VM start event is posted before any service is created or started.
            postVMStart(vmStartTime, mainMethodName);

            // All services share the one event consumer from the client.
            heartbeatService = HeartbeatService.getInstance(referenceFactory, eventConsumer);
            crslogService.setEventConsumer(eventConsumer);
            classLoadMonitor = new ClassLoadMonitor(eventConsumer);
            firstCallMonitor = new FirstCallMonitor(eventConsumer);
            jarLoadService = JarLoadService.getInstance(eventConsumer, referenceFactory);

            // Each service starts independently; a failure is logged and the remaining services
            // still start.
            startServices(crslogService, heartbeatService, jarLoadService);

            // Subclass hook, run after the services and before the client starts.
            startupSpecific1(vmStartTime);

            // The client is started only after the services are running.
            client.startup();

            // System information is posted as an inventory patch after the client starts.
            postSystemInformation();

            startupSpecific2();

        } catch (Throwable e) {
            disableCRS("CRS failed to start: %s", e);
        }
    }

    /**
     * By default every option is accepted; subclasses may narrow this.
     */
    public boolean isSupportedOption(Options option) {
        return true;
    }

    /**
     * Agent specific start-up step, run before the client is created.
     *
     * @return {@code true} to continue start-up process, {@code false} if terminate self
     */
    boolean startupSpecific0() {
        return true;
    }

    /**
     * Subclass hook after the services start, given the computed VM start time.
     */
    void startupSpecific1(long vmStartTime) {
    }

    /**
     * Final subclass start-up hook; an IOException it throws disables CRS.
     */
    void startupSpecific2() throws IOException {}

    /**
     * Run by the shutdown hook; every wait is bounded by the delayTermination deadline.
     */
    private void teardownAgent(long startTime) {
        // init aborted before it made the reference factory: nothing was started
        if (referenceFactory == null) {
            return;
        }
        try {
            // Setting the static deadline also makes `hardstop` refuse activation once it expires.
            deadline = Deadline.in(delayTermination, TimeUnit.MILLISECONDS);

            final long teardownStartTime = Utils.currentTimeCount();
            logger.trace("checking if startup is complete and waiting for it to finish (%d ms)", delayTermination);

            teardownSpecific1(deadline);

            // The lock wait is capped at the remaining time; if the deadline has already expired,
            // the result is false and the join is skipped.
            if (deadline.applyIfNotExpired(d -> agentStartupThreadLock.tryLock(d, TimeUnit.MILLISECONDS)).orElse(false)) {
                try {
                    if (agentStartupThread != null) {
                        // The join is bounded by whatever time remains.
                        deadline.runIfNotExpired(d -> agentStartupThread.join(d));
                    }
                } finally {
                    agentStartupThreadLock.unlock();
                }
            }

            teardownSpecific2(deadline);

            // Services stop in the order jar-load, CRS log, heartbeat; null ones are skipped.
            stopServices(deadline, jarLoadService, crslogService, heartbeatService);

            LoggingHelper.logStatistics(logger, Logger.Level.INFO);

            if (client != null) {
                // The metrics map includes the time teardown has taken so far.
                final Map<Long, Long> metricsMap = PerformanceMetrics.logPreShutdown(Utils.elapsedTimeMillis(teardownStartTime));
                postVMShutdown(metricsMap);
                client.shutdown(deadline);
                // A null vmId means authentication never completed, so collected data is dropped.
                if (client.getVmId() != null) {
                    PerformanceMetrics.logShutdown(Utils.elapsedTimeMillis(teardownStartTime));
                    PerformanceMetrics.report();
                    logger.info("Agent terminated: vmId=%s, runningTime=%d", client.getVmId(), Utils.elapsedTimeMillis(startTime));
                } else {
                    logger.info("Agent shut down during startup. Data is discarded. runningTime=%d", Utils.elapsedTimeMillis(startTime));
                }
            }

            // if we exceeded the timeout, some data may be lost
            if (deadline.hasExpired()) {
                logger.warning("Agent exceeded delayTermination timeout. Some data might be unsent. " +
                        "Consider increasing delayTermination timeout.");
            } else {
                logger.debug("Remaining delayTermination time: %dms", deadline.remainder(TimeUnit.MILLISECONDS));
            }
        } catch (InterruptedException e) {
            // The interrupt flag is cleared before logging.
            Thread.interrupted();
            logger.error("%s shutdown was interrupted. Data is discarded.", AGENT_NAME);
        } catch (Throwable e) {
            // possible AssertionError as well
            logger.error("Internal error or unexpected problem occurred - %s is disabled.", AGENT_NAME);
            e.printStackTrace(System.err);
        } finally {
            // Cleanup failures are swallowed so `onShutdown` below is still reached.
            try {
                TempFilesFactory.shutdown();
                // This interrupts the startup thread and any other threads created in this group.
                referenceFactory.getThreadGroup().interrupt();
            } catch (Throwable e) {
                // ignore
            }
        }

        // Runs after all other teardown steps.
        referenceFactory.onShutdown();
    }

    /**
     * Subclass teardown hook, run before the wait for the startup thread.
     */
    void teardownSpecific1(Deadline deadline) throws InterruptedException {
    }

    /**
     * Subclass teardown hook, run after the startup thread is joined and before the services stop.
     */
    void teardownSpecific2(Deadline deadline) {
    }

    private void postVMStart(long vmStartTime, String mainMethodName) throws Exception {
        // Full inventory, filtered by the client's env and system-property filters; the main
        // method name is null when mode is "on".
        final Map<String, Object> inventoryMap = new Inventory()
                .populate(client.getEnvFilter(), client.getSysPropsFilter())
                .mainMethod(mainMethodName)
                .toMap();

        logger.trace("Post VM start to CRS service");
        eventConsumer.consumeVMStart(inventoryMap, Options.dumpCrsArgs(), vmStartTime);
    }

    private void postMainMethodName(String mainMethodName) {
        // Sends only the main method entry as a patch to the inventory already posted.
        final Map<String, Object> inventoryMap = new Inventory().mainMethod(mainMethodName).toMap();
        eventConsumer.patchInventory(inventoryMap);
    }

    private void postSystemInformation() {
        // Sends only system information as a patch.
        final Map<String, Object> inventoryMap = new Inventory().systemInformation().toMap();
        eventConsumer.patchInventory(inventoryMap);
    }

    private void postVMShutdown(Map<Long, Long> pm) {
        logger.trace("Post VM shutdown to CRS service");
        final List<VMEvent> evs = new ArrayList<>();
        // The shutdown call carries a single performance-metrics event, stamped with the current
        // time.
        evs.add(new VMEvent().eventType(VMEvent.Type.VM_PERFORMANCE_METRICS).randomEventId().eventTime(Utils.currentTimeMillis()).eventPayload(pm));
        eventConsumer.consumeVMShutdown(evs);
    }

    private void postVMDisconnected() {
        // Disabled unless the tweak allows it, in which case no disconnect event is sent.
        if (!Tweaks.VM_DISCONNECT_ALLOWED) {
            return;
        }
        final Map<String, String> payload = new HashMap<>();
        payload.put("cause", "OOM_ERROR");
        // The details text includes the reference factory's stats at the moment of termination.
        payload.put("details", String.format("Agent terminated with OOM error: %s", referenceFactory.stats()));
        final VMEvent event = new VMEvent().eventType(VMEvent.Type.VM_DISCONNECTED).randomEventId().eventTime(Utils.currentTimeMillis()).eventPayload(payload);
        // Sent synchronously because the services and client are terminated right after this in
        // `terminateBecauseOOM`.
        eventConsumer.consumeVMDisconnectedSynchronously(event);
    }

    /**
     * Null entries are skipped; a failing start is logged and the loop continues.
     */
    void startServices(ClientService... services) {
        for (ClientService service : services) {
            if (service != null) {
                try {
                    service.start();
                } catch (Exception e) {
                    logger.error("Agent failed to start " + service.serviceName() + ". Data is discarded");
                    e.printStackTrace(System.err);
                }
            }
        }
    }

    /**
     * Each stop gets the shared deadline; a failure is reported to the reference factory and
     * logged, and the rest still stop.
     */
    void stopServices(Deadline deadline, ClientService... services) {
        for (ClientService service : services) {
            if (service != null) {
                try {
                    service.stop(deadline);
                } catch (Exception e) {
                    referenceFactory.notifyWithException(e);
                    logger.error("Agent failed to stop " + service.serviceName() + ". Data is discarded");
                    e.printStackTrace(System.err);
                }
            }
        }
    }

    /**
     * Used on the out-of-memory path; failures are only printed.
     */
    void terminateServices(ClientService... services) {
        for (ClientService service : services) {
            if (service != null) {
                try {
                    service.terminate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancels only the jar-load service and the client; it can be reached from listener callbacks,
     * the OOM path and tooling detection.
     */
    synchronized void shutdownAgent() {
        if (jarLoadService != null) {
            jarLoadService.cancel();
        }
        if (client != null) {
            client.cancel();
        }
    }

    /**
     * Cancels the agent first, then logs the message, with the trace of the cause when there is
     * one.
     */
    private void disableCRS(String msg, Throwable e) {
        shutdownAgent();
        if (e == null) {
            logger.error(msg);
        } else {
            logger.error(msg, e);
            if (e.getCause() != null) {
                logger.trace("caused by: %s", e.getCause());
            }
        }
    }

    /**
     * Names use slash separators; for example, "com/sun/tools/javac/Main" shuts the agent down
     * instead of activating it.
     */
    void mainMethodDetected(String mainMethodName) {
        if (!mainMethodName.startsWith("com/sun/tools")) {
            activateAgent(mainMethodName);
        } else {
            // do not send anything to the backend in case of tooling
            shutdownAgent();
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    boolean hardstop() {
        // The volatile field is read once, so the null check and the expiry check see the same
        // object.
        Deadline currentDeadline = AgentBase.deadline;
        if (currentDeadline == null || !currentDeadline.hasExpired()) {
            return false;
        }
        return true;
    }

    enum VMCRSCapability {
        POST_CLASS_LOAD_EVENTS,
        POST_FIRST_CALL_EVENTS,
        POST_NOTIFY_TO_JAVA_CALLS,
        POST_VM_LOG_EVENTS,
        POST_JAR_LOAD_EVENTS,
        POST_VM_TOOLING_EVENT
    }

    /**
     * Shared across instances and null until teardown starts.
     */
    private static volatile Deadline deadline;

    /**
     * Ensures the out-of-memory farewell runs at most once.
     */
    private AtomicBoolean farewellStarted = new AtomicBoolean(false);

    /**
     * Subclass step inside the out-of-memory shutdown, run before the services are terminated.
     */
    abstract void terminateBecauseOOMSpecific();

    private void terminateBecauseOOM() {
        // Only the first caller proceeds: it posts the disconnect event, logs the memory figures,
        // runs the subclass hook, terminates the services and cancels the agent.
        if (farewellStarted.compareAndSet(false, true)) {
            postVMDisconnected();
            logger.error("Agent terminated with OOM error: maxMemory=" + Runtime.getRuntime().maxMemory() + ", freeMemory=" +
                    Runtime.getRuntime().freeMemory() + ", totalMemory=" + Runtime.getRuntime().totalMemory());
            terminateBecauseOOMSpecific();
            terminateServices(jarLoadService,
                    crslogService,
                    heartbeatService);
            shutdownAgent();
        }
    }

}
