/*
 * Describes a Bluetooth device by name, optional alias and address. Identity is the address alone,
 * so equals and hashCode ignore name and alias, and a device is displayed by its alias when it has
 * one.
 */
package com.bridemex.radarbot;

public class BtDevice {
    public final String name;
    public final String alias;
    public final String address;

    public BtDevice(String name, String address) {
        this(name, null, address);
    }

    public BtDevice(String name, String alias, String address) {
        this.name = name;
        this.alias = alias;
        this.address = address;
    }

    public String getDisplayName() {
        return alias == null ? name : alias;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BtDevice && ((BtDevice) obj).address.equals(address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        // Produces "name/alias (address)", or "name (address)" when there is no alias.
        StringBuilder sb = new StringBuilder(String.valueOf(name));
        if (alias != null) sb.append('/').append(alias);
        sb.append(" (").append(address).append(")");
        return sb.toString();
    }
}
