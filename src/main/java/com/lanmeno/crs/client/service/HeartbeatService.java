/*
 * Runs one daemon thread that sleeps for the heartbeat period, then hands a VM_HEARTBEAT event to
 * the event consumer, and repeats until interrupted. stop and terminate both interrupt that
 * thread, so no other shutdown state is kept.
 */
package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.Tweaks;
import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.client.models.VMEvent;
import com.lanmeno.crs.client.safeguards.ReferenceFactory;

/**
 * Posts VM_HEARTBEAT every Tweaks.HEARTBEAT_PERIOD_MS while the VM runs.
 */
public class HeartbeatService implements ClientService {
    private final ReferenceFactory referenceFactory;
    private final VmEventConsumer eventConsumer;
    private Thread thread;

    private HeartbeatService(ReferenceFactory referenceFactory, VmEventConsumer eventConsumer) {
        this.referenceFactory = referenceFactory;
        this.eventConsumer = eventConsumer;
    }

    public static HeartbeatService getInstance(ReferenceFactory referenceFactory, VmEventConsumer eventConsumer) {
        return new HeartbeatService(referenceFactory, eventConsumer);
    }

    @Override
    public void start() {
        thread = referenceFactory.createThreadFactory().newThread(() -> {
            try {
                // The sleep comes before each send, so the first heartbeat goes out one full
                // period after start.
                while (true) {
                    Thread.sleep(Tweaks.HEARTBEAT_PERIOD_MS);
                    // The send runs through oomSafeRun; the InterruptedException that ends the
                    // loop can only come from sleep.
                    referenceFactory.oomSafeRun(() -> eventConsumer.consumeVMEvent(new VMEvent()
                            .eventType(VMEvent.Type.VM_HEARTBEAT)
                            .eventTime(Utils.currentTimeMillis())));
                }
            } catch (InterruptedException e) {
                // stopped
            }
        });
        // A daemon thread never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop(Utils.Deadline deadline) {
        terminate();
    }

    @Override
    public void terminate() {
        // thread is null before start, so stopping an unstarted service does nothing.
        if (thread != null) {
            thread.interrupt();
        }
    }
}
