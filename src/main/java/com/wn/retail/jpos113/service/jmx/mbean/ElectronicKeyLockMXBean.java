package com.wn.retail.jpos113.service.jmx.mbean;

import java.util.Map;

/**
 * The attributes that ElectronicKeyLockMBean shows through JMX.
 */
public interface ElectronicKeyLockMXBean
{
    /** 2100: a key is in, 2200: no key, 0: not yet known */
    int getDeviceState();

    int getJavaPosState();

    int getJavaPosPowerState();

    int getJavaPosDeviceServiceVersion();

    String getSwDeviceName();

    Map<String, String> getInventory();
}
