/*
 * Holds a single process-wide ITracyConfiguration. It is either assigned once through
 * setConfiguration or created lazily by getConfiguration from a class named by a system property,
 * with a default name when the property is unset. A failed load leaves it null, so a later call
 * retries.
 */
package com.oblano.tracy.common;

public class ConfigurationLocator {
	public static final String CONFIGURATION_CLASSNAME_PROPERTY = "oblano.tracy.configuration.class";
	public static final String DEFAULT_CONFIGURATION_CLASSNAME = "com.oblano.tracy.aspects.TracyConfiguration";

	private static String m_configurationClassName = null;
	private static volatile ITracyConfiguration m_configuration = null;

	public static synchronized void setConfiguration( ITracyConfiguration config ) {
		// This also throws when a configuration was already loaded lazily, so an explicit
		// assignment must come before the first getConfiguration.
		if ( m_configuration != null ) throw new IllegalStateException( "Configuration object already assigned" );
		if ( TracyLog.isDebug() ) TracyLog.debug( "ConfigurationLocator.setConfiguration(" + config + ')' );
		m_configuration = config;
	}

	public static ITracyConfiguration getConfiguration() {
		if ( m_configuration == null ) loadConfiguration();
		return m_configuration;
	}

	public static String getConfigurationClassName() {
		return m_configurationClassName;
	}

	public static boolean isConfigurationInitialized() {
		if ( m_configuration != null ) return true;
		return false;
	}

	public static synchronized void loadConfiguration() {
		if ( m_configuration != null ) return;
		if ( m_configurationClassName == null ) loadConfigurationClassName();
		// The name is cached after the first successful read, so later changes to the property are
		// not seen. It stays null only when reading the property threw, as when a security manager
		// refuses access.
		if ( m_configurationClassName == null ) return;
		try {
			m_configuration = (ITracyConfiguration)ClassTool.forName( ClassLoader.getSystemClassLoader(), false, m_configurationClassName ).newInstance();
		} catch ( Throwable t ) {
			m_configuration = null;
			t.printStackTrace();
		}
	}

	private static synchronized void loadConfigurationClassName() {
		try {
			m_configurationClassName = System.getProperty( CONFIGURATION_CLASSNAME_PROPERTY, DEFAULT_CONFIGURATION_CLASSNAME );
			if (TracyLog.isDebug()) TracyLog.debug("Configuration class name = " + m_configurationClassName);
		} catch ( Throwable t ) {
			m_configurationClassName = null;
			if ( TracyLog.isDebug() ) TracyLog.debug( "Could not load configuration yet..." );
		}
	}

}
