package com.lanmeno.crs.client.service;

/**
 * A service watching the VM that can also be cancelled at once, dropping its pending work.
 */
public abstract class MonitorService implements ClientService {
    public abstract void cancel();
}
