package com.cyvinor.models;

import java.util.Comparator;

/**
 * Orders modules (zones) by zone name, ignoring case.
 */
public class Comparator_VsslModuleAlphabetic implements Comparator<VsslModule> {

    @Override
    public int compare(VsslModule m1, VsslModule m2) {
        // A null zone name counts as empty and sorts first.
        String name1 = m1.name == null ? "" : m1.name;
        String name2 = m2.name == null ? "" : m2.name;
        return name1.compareToIgnoreCase(name2);
    }
}
