package com.wn.retail.jpos113.service.jmx;

/**
 * What an electronic keylock hands to its MBean besides the common values.
 */
public interface IServiceAttributeValuePopulatorElectronicKeyLock extends IServiceAttributeValuePopulator
{
    /** @param newValue 2100: a key is in, 2200: no key */
    void populateDeviceState( int newValue);
}
