package com.brinotec.vgo.ho;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Simple implementation of a logger. Passes output to the native trace facility.
 */
public class FileLogger
{
    public static final String CRLF = "\r\n";
    public static final String TAB = "\t";
    /**
     * A higher value means more detail; whether a level is enabled is decided natively.
     */
    protected static final int LEVEL_DEBUG = 500;
    protected static final int LEVEL_INFO = 400;
    protected static final int LEVEL_WARN = 300;
    protected static final int LEVEL_ERROR = 200;
    protected static final int LEVEL_FATAL = 100;
    protected static final int LEVEL_NONE = 0;
    
    protected static final String TOKEN_CALLER = "$CALLER";
    protected static final String TOKEN_ENTRY = "$ENTRY";
    protected static final String TOKEN_THREADNAME = "$THREADNAME";
    protected static final String TOKEN_THREADID = "$THREADID";
    /**
     * For thread "main" with id 1 this yields "[main] 1 <caller class>", then a line break, a tab
     * and the message, then a blank line.
     */
    protected static final String DEFAULT_LOG_FORMAT = "[" + TOKEN_THREADNAME + "] " + TOKEN_THREADID + " " + TOKEN_CALLER + CRLF + TAB + TOKEN_ENTRY + CRLF + CRLF;

    // Static
    protected static FileLogger _instance = null;
    /**
     * These stay unset until configureLogger runs, and log needs m_logFormat non-null, so
     * configureLogger must run before the first enabled entry.
     */
    protected static String m_logFormat;
    protected static boolean m_displayCaller;
    protected static boolean m_displayThreadId;

    // Local
    private class CallerInfo
    {
        private String ClassName;
        private String FileName;
        private int LineNumber;

        public CallerInfo(String ClassName, String FileName, int LineNumber)
        {
            this.ClassName = ClassName;
            this.FileName = FileName;
            this.LineNumber = LineNumber;
        }

        public String getClassName() { return this.ClassName; }
        public String getFileName() { return this.FileName; }
        public int getLineNumber() { return this.LineNumber; }
    }


    private native boolean nativeIsVgoTraceLevelEnabled(int level);

    private native long nativeVgoTraceEvent(String fileName, int line, int level, String message);

    private FileLogger()
    {
        super();
    }

    /**
     * The instance is created lazily on first use; all state apart from it is static.
     */
    public static FileLogger getLogger()
    {
        if ( _instance == null )
        {
            _instance = new FileLogger();
        }
        return _instance;
    }

    public static void configureLogger()
    {
        m_logFormat = DEFAULT_LOG_FORMAT;

        m_displayCaller = false;
        m_displayThreadId = false;
        // Caller lookup uses stack trace elements and the thread id uses Thread.getId, so each is
        // enabled only from the version reported by JavaVersion that provides it.
        if (JavaVersion.determineJavaVersion().getVersion() >= JavaVersion.ENUM_JAVA_VERSION_1_4) {
            m_displayCaller = true;
        }
        if (JavaVersion.determineJavaVersion().getVersion() >= JavaVersion.ENUM_JAVA_VERSION_1_5) {
            m_displayThreadId = true;
        }
        
    }

    public static void shutdown()
    {}

    public void info( Object obj ) {
        log( obj, LEVEL_INFO );
    }

    public void info( Object obj, Exception e ) {
        log( obj, e, LEVEL_INFO );
    }

    public void debug( Object obj ) {
        log( obj, LEVEL_DEBUG );
    }

    public void warn( Object obj ) {
        log( obj, LEVEL_WARN );
    }

    public void warn( Object obj, Exception e ) {
        log( obj, e, LEVEL_WARN );
    }

    public void error( Object obj ) {
        log( obj, LEVEL_ERROR );
    }

    public void error( Object obj, Exception e ) {
        log( obj, e, LEVEL_ERROR );
    }

    public void error( Object obj, Throwable t ) {
        log( obj, t, LEVEL_ERROR );
    }
    
    public void fatal( Object obj ) {
        log( obj, LEVEL_FATAL );
    }

    public void fatal( Object obj, Exception e ) {
        log( obj, e, LEVEL_FATAL );
    }

    public boolean isDebugEnabled() {
        return isLevelEnabled( LEVEL_DEBUG );
    }

    public boolean isInfoEnabled() {
        return isLevelEnabled( LEVEL_INFO );
    }

    public boolean isWarnEnabled() {
        return isLevelEnabled( LEVEL_WARN );
    }

    public boolean isErrorEnabled() {
        return isLevelEnabled( LEVEL_ERROR );
    }

    public boolean isFatalEnabled() {
        return isLevelEnabled( LEVEL_FATAL );
    }

    protected boolean isLevelEnabled( int level )
    {
        return nativeIsVgoTraceLevelEnabled(level);
    }

    public void log( Object obj, int level, String file, int line )
    {
        if (!isLevelEnabled( level ))
            return;

        CallerInfo callerInfo;
        if (m_displayCaller)
        {
            // Frame 0 is getCallerInfo and frame 1 is this method, so frame 2 is the direct
            // caller. Only its class name is kept, because file and line come from the arguments.
            callerInfo = getCallerInfo( 2 ); // skip the logger's own frames
            callerInfo = new CallerInfo(callerInfo.getClassName(), file, line);
        }
        else
            callerInfo = new CallerInfo("???", file, line);

        log( obj, level, callerInfo );
    }

    protected void log( Object obj, int level, CallerInfo callerInfo )
    {
        String ThreadId = "";
        if (m_displayThreadId)
            ThreadId = Long.toString(Thread.currentThread().getId());
        
 
        String logEntry = m_logFormat;
        // $ENTRY is substituted first. Every other token sits before it in the format, and
        // ReplaceString changes only the first match, so token text inside a message is never
        // replaced. A custom format must keep that order.
        logEntry = ReplaceString(logEntry, TOKEN_ENTRY, obj.toString());
        logEntry = ReplaceString(logEntry, TOKEN_CALLER, callerInfo.getClassName());
        logEntry = ReplaceString(logEntry, TOKEN_THREADNAME, Thread.currentThread().getName());
        logEntry = ReplaceString(logEntry, TOKEN_THREADID, ThreadId);
        
        // When caller display is off, the file is null and the line is 0.
        nativeVgoTraceEvent( callerInfo.getFileName(), callerInfo.getLineNumber(), level, logEntry);

    }
    
    protected void log( Object obj, int level )
    {
        if (!isLevelEnabled( level ))
            return;

        CallerInfo callerInfo;
        // Depth 3 assumes exactly one public wrapper such as info or debug sits between the
        // calling code and this method. Adding a layer changes which frame is reported.
        if (m_displayCaller)
            callerInfo = getCallerInfo( 3 ); // skip the logger's own frames
        else
            callerInfo = new CallerInfo("???", null, 0);

        log(obj, level, callerInfo);
    }

      protected void log( Object obj, Throwable t, int level ) {
          // The stack trace is rendered before the level check runs.
          StringWriter stringWriter = new StringWriter();
          PrintWriter printWriter = new PrintWriter(stringWriter);
          t.printStackTrace(printWriter);
          printWriter.flush();

          String logEntry = obj.toString() + CRLF + TAB + stringWriter.toString();
          if (!isLevelEnabled( level ))
              return;
          // Called straight from a public wrapper such as error, so depth 3 is the caller here too.
          log( logEntry, level, m_displayCaller ? getCallerInfo( 3 ) : new CallerInfo("???", null, 0) );
    }


    protected static String ReplaceString(String original, String find, String replace)
    {
        // Replaces only the first occurrence of the token.
        int nIndex = original.indexOf(find);
        if (nIndex < 0)
            return original;

        return original.substring(0, nIndex) + replace + original.substring(nIndex + find.length());
    }

    protected CallerInfo getCallerInfo( int skipFrames )
    {
        StackTraceElement[] callStack = new Throwable().getStackTrace();
        // With fewer frames than requested, the "???" placeholder is used instead.
        if (callStack.length > skipFrames)
            return new CallerInfo(callStack[skipFrames].getClassName(),
                                  callStack[skipFrames].getFileName(),
                                  callStack[skipFrames].getLineNumber());
        else
            return new CallerInfo("???", null, 0);
    }

}
