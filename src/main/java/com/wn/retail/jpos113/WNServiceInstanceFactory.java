package com.wn.retail.jpos113;

import com.wn.retail.jpos113.service.jmx.IServiceClaimable;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * The start that the JavaPOS host calls: JCL names this class as the factoryClass of a jpos.xml
 * entry and asks it for the service, which is the entry's serviceClass created with its no-arg
 * constructor. A service that reports to an MBean (IServiceClaimable) gets its MBean enabled; the
 * entry's key MBeanEnabled can still turn it off.
 */
public class WNServiceInstanceFactory implements JposServiceInstanceFactory
{
    public JposServiceInstance createInstance( final String logicalName, final JposEntry entry) throws JposException
    {
        Object serviceClass = entry.getPropertyValue( JposEntry.SERVICE_CLASS_PROP_NAME);
        if( null == serviceClass)
        {
            throw new JposException( JposConst.JPOS_E_NOSERVICE, "createInstance: entry '" + logicalName + "' has no serviceClass");
        }
        try
        {
            JposServiceInstance service = (JposServiceInstance) Class.forName( serviceClass.toString()).getDeclaredConstructor().newInstance();
            if( service instanceof IServiceClaimable)
            {
                ((IServiceClaimable) service).enableServiceClaimingFunctionality();
            }
            return service;
        }
        catch( ReflectiveOperationException | ClassCastException e)
        {
            throw new JposException( JposConst.JPOS_E_NOSERVICE, "createInstance: can't create " + serviceClass + " for '" + logicalName + "': " + e, e);
        }
    }
}
