/*
 * Frames byte payloads as id-length-data containers and splits such frames back into a list, as
 * BleSession0200 does for each BLE packet.
 */
package com.oblevex.justinmobile.obscured;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes each container as id (low byte of the long), length (1 byte) and data; decode reads them
 * back.
 */
public class ContainerEncoder {

    public byte[] encode(List<ContainerData> containers) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ContainerData container : containers) {
            // write(int) keeps only the low 8 bits, so an id of 257 is written as 1, and data of
            // 300 bytes gets length byte 44.
            out.write((int) container.id);
            out.write(container.data.length);
            out.write(container.data, 0, container.data.length);
        }
        return out.toByteArray();
    }

    public List<ContainerData> decode(byte[] bytes) {
        List<ContainerData> containers = new ArrayList<>();
        int i = 0;
        // Decoding stops when fewer than two bytes remain; a length that runs past the end yields
        // zero-padded data, so 01 03 AA decodes to id 1 with data AA 00 00.
        while (i + 2 <= bytes.length) {
            int length = bytes[i + 1] & 0xff;
            containers.add(new ContainerData(bytes[i] & 0xff, Arrays.copyOfRange(bytes, i + 2, i + 2 + length)));
            i += 2 + length;
        }
        return containers;
    }
}
