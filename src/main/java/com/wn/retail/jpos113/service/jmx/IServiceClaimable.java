package com.wn.retail.jpos113.service.jmx;

/**
 * A service that reports to an MBean. The start (WNServiceInstanceFactory) calls
 * enableServiceClaimingFunctionality() on each such service it creates.
 */
public interface IServiceClaimable
{
    /** Lets the service register its MBean at open. */
    void enableServiceClaimingFunctionality();

    /** @return the handler that stands for the service towards its MBean */
    IServiceClaimHandler serviceClaimHandler();

    /** @return the names of the methods that need no claim */
    String[] methodListNotNeedingClaim();
}
