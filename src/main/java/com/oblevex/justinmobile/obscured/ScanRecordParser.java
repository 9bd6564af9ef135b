package com.oblevex.justinmobile.obscured;

import android.util.SparseArray;

import java.util.Arrays;

/**
 * One AD structure of a BLE advertisement; parse splits a scan record into them by AD type.
 */
public class ScanRecordParser {

    private final byte[] data;

    private ScanRecordParser(byte[] data) {
        this.data = data;
    }

    /**
     * Reads the length, type and data of each AD structure until a zero length or the end.
     */
    public static SparseArray<ScanRecordParser> parse(byte[] scanRecord) {
        SparseArray<ScanRecordParser> records = new SparseArray<>();
        int i = 0;
        while (scanRecord != null && i < scanRecord.length) {
            // The AD length counts the type byte plus the data.
            int length = scanRecord[i] & 0xff;
            // A zero length ends the record; a structure that runs past the end is dropped, along
            // with everything after it.
            if (length == 0 || i + 1 + length > scanRecord.length) {
                break;
            }
            // Example: 03 FF 01 02 gives type 0xFF with data 01 02. If a type repeats, the last
            // one is kept.
            records.put(scanRecord[i + 1] & 0xff, new ScanRecordParser(Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length)));
            i += 1 + length;
        }
        return records;
    }

    public static byte[] getData(ScanRecordParser record) {
        return record.data;
    }

    public static int getTxPowerLevel(ScanRecordParser record) {
        // Read as a signed byte: 0xF4 gives -12.
        return record.data[0];
    }

    public static AdvertisementData getManufacturerData(ScanRecordParser record) {
        return record.data.length < 5 ? null : new AdvertisementData(record.data);
    }

    @Override
    public String toString() {
        return ByteUtils.bytesToHex(data);
    }
}
