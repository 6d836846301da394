package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

/**
 * The service's view of its JCL entry: the jpos.xml entry of the logical name, whose
 * &lt;prop&gt; elements are the configuration keys of the service and of its DCAL device.
 * The key has the form "service.&lt;Category&gt;.&lt;logicalName&gt;".
 */
public class OSServiceConfiguration
{
    private final JposEntry jposEntry;

    /**
     * @param key "service.&lt;Category&gt;.&lt;logicalName&gt;", e.g. "service.Scale.S1"
     * @throws IllegalArgumentException if the key has not that form or jpos.xml has no entry for the logical name
     */
    public OSServiceConfiguration( final String key)
    {
        // The logical name is all that follows the category, so it may hold dots itself.
        int start = key.startsWith( "service.") ? key.indexOf( '.', "service.".length()) : -1;
        if( start < 0)
        {
            throw new IllegalArgumentException( "OSServiceConfiguration: illegal key '" + key + "'");
        }
        String logicalName = key.substring( start + 1);
        jposEntry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry( logicalName);
        if( null == jposEntry)
        {
            throw new IllegalArgumentException( "OSServiceConfiguration: no entry '" + logicalName + "' in the JavaPOS configuration");
        }
    }

    /**
     * @return the value of the property, or null when the entry has no such property
     */
    public String getValue( final String name)
    {
        Object value = jposEntry.getPropertyValue( name);
        return ( null == value) ? null : value.toString();
    }

    /**
     * @return true for "true", false for "false" (any case), def when the property is absent or
     *         holds something else
     */
    public boolean getOptionalValue( final String name, final boolean def)
    {
        String value = getValue( name);
        if( null != value)
        {
            if( value.trim().equalsIgnoreCase( "true")) return true;
            if( value.trim().equalsIgnoreCase( "false")) return false;
        }
        return def;
    }

    /** @return the value of the property, or def when the entry has no such property */
    public String getOptionalValue( final String name, final String def)
    {
        String value = getValue( name);
        return ( null == value) ? def : value;
    }

    /** @throws JposException JPOS_E_NOEXIST when the entry has no such property */
    public String getMandatoryStringValue( final String name) throws JposException
    {
        String value = getValue( name);
        if( null == value)
        {
            throw new JposException( JposConst.JPOS_E_NOEXIST, "key '" + name + "' missing in the entry '" + jposEntry.getLogicalName() + "'");
        }
        return value;
    }

    public JposEntry getJposEntry()
    {
        return jposEntry;
    }
}
