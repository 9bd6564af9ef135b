/*
 * Pairs a container id with its data bytes, for ContainerEncoder.
 */
package com.oblevex.justinmobile.obscured;

public class ContainerData {

    final long id;
    final byte[] data;

    public ContainerData(long id, byte[] data) {
        this.id = id;
        this.data = data;
    }
}
