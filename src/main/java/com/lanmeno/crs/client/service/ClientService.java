package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.util.logging.Logger;

/**
 * A client-side service with a start / stop / terminate lifecycle.
 */
public interface ClientService {
    /**
     * Derived from the runtime class, e.g. class Foo gives "client.service.Foo". An anonymous
     * class has an empty simple name and gives "client.service.".
     */
    default String serviceName() {
        return "client.service." + getClass().getSimpleName();
    };

    /**
     * Logs under the implementing class, not under ClientService.
     */
    default Logger logger() {
        return Logger.getLogger(getClass());
    }

    /**
     * Start the service. This method should create all necessary objects and start required threads.
     * It should be as quick as possible.
     */
    void start();

    /**
     * Stop the service. Before the given deadline expires, this method should try stop all working
     * threads and wait for them.
     *
     * It should be generally okay for {@link #stop(Utils.Deadline)} to return without stopping anything, if the deadline
     * given is already exceeded.
     *
     * This method should not throw exceptions, if the service was previously {@link #start() started},
     * or was not started at all.
     */
    void stop(Utils.Deadline deadline);

    /**
     * Terminate the service forcibly. This method must stop the service as soon as possible, ignoring resource leaks
     * and application state.
     */
    void terminate();
}
