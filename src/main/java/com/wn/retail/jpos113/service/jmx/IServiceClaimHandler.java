package com.wn.retail.jpos113.service.jmx;

/**
 * Stands for a service towards its MBean (ServiceAttributeValuePopulatorFactory).
 */
public interface IServiceClaimHandler
{
}
