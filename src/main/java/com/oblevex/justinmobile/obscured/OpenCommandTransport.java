package com.oblevex.justinmobile.obscured;

/**
 * A transport whose sessions start with an OPEN command that selects the key.
 */
public interface OpenCommandTransport extends Transport {
}
