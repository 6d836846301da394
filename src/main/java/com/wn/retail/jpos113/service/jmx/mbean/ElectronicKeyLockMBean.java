/*
 * Holds the last values that a keylock service populated and returns them through the JMX getters.
 * Setters and getters share volatile fields, so a JMX thread sees each latest write without
 * locking. Until something is populated, the numbers read 0, the name reads empty and the
 * inventory is an empty map.
 */
package com.wn.retail.jpos113.service.jmx.mbean;

import com.wn.retail.jpos113.service.jmx.IServiceAttributeValuePopulatorElectronicKeyLock;

import java.util.HashMap;
import java.util.Map;

/**
 * The MBean of an electronic keylock service: shows what the service populates. It is the
 * default of the key "DeviceMBean" and is created by name (ServiceAttributeValuePopulatorFactory).
 */
public class ElectronicKeyLockMBean implements ElectronicKeyLockMXBean, IServiceAttributeValuePopulatorElectronicKeyLock
{
    private volatile int deviceState;
    private volatile int javaPosState;
    private volatile int javaPosPowerState;
    private volatile int javaPosDeviceServiceVersion;
    private volatile String swDeviceName = "";
    /**
     * The inventory is replaced as a whole on each populate, never changed in place.
     */
    private volatile Map<String, String> inventory = new HashMap<String, String>();

    public void populateDeviceState( int newValue)
    {
        deviceState = newValue;
    }

    public void populateJavaPosState( int newValue)
    {
        javaPosState = newValue;
    }

    public void populateJavaPosPowerState( int newValue)
    {
        javaPosPowerState = newValue;
    }

    public void populateJavaPosDeviceServiceVersion( int newValue)
    {
        javaPosDeviceServiceVersion = newValue;
    }

    public void populateSwDeviceName( String name)
    {
        swDeviceName = name;
    }

    public void populateInventory( Map<String, String> inventory)
    {
        // Copies the caller's map, so later changes to the service's own map don't show through
        // JMX; a null map throws NullPointerException here.
        this.inventory = new HashMap<String, String>( inventory);
    }

    public int getDeviceState()
    {
        return deviceState;
    }

    public int getJavaPosState()
    {
        return javaPosState;
    }

    public int getJavaPosPowerState()
    {
        return javaPosPowerState;
    }

    public int getJavaPosDeviceServiceVersion()
    {
        return javaPosDeviceServiceVersion;
    }

    public String getSwDeviceName()
    {
        return swDeviceName;
    }

    public Map<String, String> getInventory()
    {
        return inventory;
    }
}
