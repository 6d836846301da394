package com.wn.retail.jpos113.service.jmx;

/**
 * The IServiceClaimHandler of a service: holds the service it stands for.
 */
public class ServiceClaimAndOperationHandler implements IServiceClaimHandler
{
    private final IServiceClaimable service;

    private ServiceClaimAndOperationHandler( final IServiceClaimable service)
    {
        this.service = service;
    }

    public static ServiceClaimAndOperationHandler createServiceClaimAndOperationHandler( final IServiceClaimable service)
    {
        return new ServiceClaimAndOperationHandler( service);
    }
}
