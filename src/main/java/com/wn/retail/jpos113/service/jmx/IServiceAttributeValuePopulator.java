/*
 * Declares the setters through which a service pushes its current JavaPOS values, its device name
 * and its inventory into its MBean.
 */
package com.wn.retail.jpos113.service.jmx;

import java.util.Map;

/**
 * What every service hands to its MBean.
 */
public interface IServiceAttributeValuePopulator
{
    void populateJavaPosDeviceServiceVersion( int newValue);

    void populateJavaPosState( int newValue);

    void populateJavaPosPowerState( int newValue);

    void populateSwDeviceName( String name);

    void populateInventory( Map<String, String> inventory);
}
