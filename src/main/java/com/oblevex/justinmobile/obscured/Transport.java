package com.oblevex.justinmobile.obscured;

/**
 * A channel that carries JustIN Mobile Protocol packets.
 */
public interface Transport {
}
