package com.oblano.tracy.common;

/**
 * Set a specific Log Level
 * There are two ways to configure log level: <ol>
 * <li>Set it by code by calling static method <code>setLogLevel()</code></li>
 * <li>Set system property <code>oblano.tracy.log.level</code> with one of the levels
 *     specified in this class</li>
 * </ol>
 */
public class TracyLog {

    public static final int TRACE = 5;
	public static final int DEBUG = 4;
	public static final int INFO = 3;
	public static final int WARN = 2;
	public static final int ERROR = 1;
	public static final int NONE = 0;
    
    public static final int MIN_LEVEL = NONE;
    public static final int MAX_LEVEL = TRACE;
    
	public static final int DEFAULT_LEVEL = INFO;
	
	private static int m_logLevel = DEFAULT_LEVEL;
    
    /**
     * The array index must equal the level value, because tags are looked up by level and the
     * property is parsed back by index.
     */
    private static final String[] LOGLEVEL_TAGS = new String[] {
            "NONE", "ERROR", "WARN", "INFO", "DEBUG", "TRACE"
    };

	public static final String LOGLEVEL_PROPERTY = "oblano.tracy.log.level";
	
	// - - - - - - - - - P U B L I C   S T A T I C   M E T H O D S - - - - - - - - -//

    public static boolean isDebug()         { return isLevelActive(DEBUG); }
    
    public static boolean isError()         { return isLevelActive(ERROR); }
    
    public static boolean isInfo()          { return isLevelActive(INFO); }
    
    /**
     * Check if some log level is active. 
     * @param level one of the defined levels in this class
     * @return true if the level is active, i.e. it has to be logged to the output
     */
    public static final boolean isLevelActive( int level ) {
        // A higher setting includes every lower level. NONE (0) makes only level 0 active, so
        // ERROR (1) and above are silent.
        if ( m_logLevel >= level ) return true;
        return false;
    }

    public static void setLogLevel(int newLevel) {
        m_logLevel = adjustedLogLevel(newLevel);
    }

    public static int getLogLevel() {
        return m_logLevel;
    }
    
    public static boolean isTrace()         { return isLevelActive(TRACE); }
    
    public static boolean isWarn()          { return isLevelActive(WARN);}

    /**
     * Clamps to the valid range, for example 9 becomes TRACE (5) and -3 becomes NONE (0).
     */
    public static int adjustedLogLevel(int level) {
        if (level < MIN_LEVEL) return MIN_LEVEL;
        if (level > MAX_LEVEL) return MAX_LEVEL;
        return level;
    }
	
	public static void debug( String msg )  { log( DEBUG, msg ); }
	
	public static void error( String msg )  { log( ERROR, msg ); }
	
	public static void info( String msg )   { log( INFO, msg ); }
	
	public static final String logLevelTag(int level) {
	    // The clamp keeps the index inside LOGLEVEL_TAGS.
	    return LOGLEVEL_TAGS[adjustedLogLevel(level)];
	}

    public static void log( int level, String msg ) {
        if ( isLevelActive( level ) ) log( logLevelTag(level), msg );
    }
	
    
    public static void trace( String msg )  { log( TRACE, msg ); }
	
	public static void warn( String msg )   { log( WARN, msg ); }

    // - - - - - - - - - U T I L I T Y  M E T H O D S  ( P R I V A T E ) - - - - - - - - -//

	/**
	 * Static initialization block, checks if a specific property has been defined to set log level
	 */
	static {
		// Must stay below the m_logLevel and LOGLEVEL_TAGS declarations. Static initializers run
		// in textual order, so an earlier block would see a null array and have its level
		// overwritten by the default.
		loadLogLevelFromProperty();
	}

	private static void loadLogLevelFromProperty() {
		String logLevelStr = System.getProperty(LOGLEVEL_PROPERTY);
		if ( logLevelStr == null ) {
			return;
		}
		// Matches level names case-insensitively, so "debug" sets 4. Numeric or unknown text
		// leaves the default, INFO.
		for (int l = 0; l < LOGLEVEL_TAGS.length; l++) {
			if (LOGLEVEL_TAGS[l].equalsIgnoreCase(logLevelStr)) {
				m_logLevel = l;
				return;
			}
        }
	}

	/**
	 * <p>Simple log method that writes to std output. This method is used by other methods
	 * to actually log the message.</p>
	 * @param level tag of the log level
	 * @param msg
	 */
	private static void log( String level, String msg ) {
		// All output goes to standard output, whatever the level.
		System.out.println( '[' + level + "]: " + msg);
	}
	

}
