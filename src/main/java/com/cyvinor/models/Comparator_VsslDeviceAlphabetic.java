package com.cyvinor.models;

import java.util.Comparator;

/**
 * Orders modules by device name, ignoring case; the device name stays null until the device info
 * arrives, and such modules sort first.
 */
public class Comparator_VsslDeviceAlphabetic implements Comparator<VsslModule> {

    @Override
    public int compare(VsslModule m1, VsslModule m2) {
        // Names that differ only in case compare as 0, which a sorted set treats as duplicates.
        String name1 = m1.deviceName == null ? "" : m1.deviceName;
        String name2 = m2.deviceName == null ? "" : m2.deviceName;
        return name1.compareToIgnoreCase(name2);
    }
}
