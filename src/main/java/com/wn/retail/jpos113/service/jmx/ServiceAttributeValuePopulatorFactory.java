/*
 * Builds a service's MBean by reflection from a class name and registers it with the platform
 * MBeanServer under a name made of a fixed domain, the product class and the quoted logical name.
 * It also remembers that name per MBean so that dispose can unregister it. Both public methods are
 * synchronized on the one shared factory, so the map of registrations is only touched under that
 * lock. To dispose an MBean, the caller passes back the same instance that create returned; an
 * unknown or already disposed instance is ignored.
 */
package com.wn.retail.jpos113.service.jmx;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.ObjectName;

/**
 * Creates the MBean of a service by its class name and registers it with the platform
 * MBeanServer as "com.wn.retail.jpos113:type=&lt;product class&gt;,name=&lt;logical name&gt;";
 * dispose unregisters it.
 */
public class ServiceAttributeValuePopulatorFactory
{
    private static final ServiceAttributeValuePopulatorFactory factory = new ServiceAttributeValuePopulatorFactory();
    private static final Logger LOG = Logger.getLogger( ServiceAttributeValuePopulatorFactory.class.getName());

    /**
     * Keyed by the MBean object; an entry exists only between a successful registration and its
     * dispose.
     */
    private final Map<IServiceAttributeValuePopulator, ObjectName> registered = new HashMap<IServiceAttributeValuePopulator, ObjectName>();

    public static ServiceAttributeValuePopulatorFactory getFactory()
    {
        return factory;
    }

    /**
     * @return the registered MBean, or null if it can't be created or registered
     */
    public synchronized IServiceAttributeValuePopulator createServiceAttributeValuePopulator( final String mBeanClassName,
            final IServiceClaimHandler handler, final String productClassName, final String logicalDeviceName)
    {
        try
        {
            // A class that doesn't implement the interface fails the cast here, before anything is
            // registered; a missing or inaccessible no-argument constructor fails as a
            // ReflectiveOperationException.
            IServiceAttributeValuePopulator populator = (IServiceAttributeValuePopulator) Class.forName( mBeanClassName).getDeclaredConstructor().newInstance();
            ObjectName name = new ObjectName( "com.wn.retail.jpos113", "type", productClassName);
            // Quoting keeps commas, colons or equals signs in the logical name from breaking the
            // key list; e.g. type Keylock and name KL1 give
            // com.wn.retail.jpos113:type=Keylock,name="KL1".
            name = ObjectName.getInstance( name + ",name=" + ObjectName.quote( logicalDeviceName));
            ManagementFactory.getPlatformMBeanServer().registerMBean( populator, name);
            // Recorded only after registerMBean succeeds, so a failed registration leaves no
            // entry.
            registered.put( populator, name);
            return populator;
        }
        catch( ReflectiveOperationException | ClassCastException | JMException e)
        {
            // A name that is already registered (same type and logical name) arrives here as
            // InstanceAlreadyExistsException, and the caller gets null.
            LOG.log( Level.WARNING, "can't create MBean " + mBeanClassName + " for " + logicalDeviceName, e);
            return null;
        }
    }

    public synchronized void disposeServiceAttributeValuePopulator( final IServiceAttributeValuePopulator populator)
    {
        // Removing the entry first means it is gone even if unregistering then fails.
        ObjectName name = registered.remove( populator);
        if( null == name)
        {
            return;
        }
        try
        {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean( name);
        }
        catch( JMException e)
        {
            // The failure is only logged; dispose never throws a JMException to its caller.
            LOG.log( Level.WARNING, "can't unregister MBean " + name, e);
        }
    }
}
