/*
 * Value holder pairing an input's router value with its display name and its device's serial
 * number.
 */
package com.cyvinor.models;

public class NamedInput {
    public VsslModule.RealMap router;
    public String name;
    public String serialNumber;

    public NamedInput(VsslModule.RealMap router, String name, String serialNumber) {
        this.router = router;
        this.name = name;
        this.serialNumber = serialNumber;

    }
}
