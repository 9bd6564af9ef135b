/*
 * Holds three independent flags that other classes set and read; for example, BleSession0100 sets
 * busy when it starts.
 */
package com.oblevex.justinmobile.obscured;

/**
 * The flags of one connection: running, connected and busy.
 */
public class SessionStateHandler {

    /**
     * volatile makes each write visible to reads on other threads; no lock ties the three flags
     * together, so they can change separately.
     */
    private volatile boolean running;
    private volatile boolean connected;
    private volatile boolean busy;

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}
