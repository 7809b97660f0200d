/*
 * Loads the ssoJHO native library and, once the AWT GUI is up, hooks the host application's
 * windows and internal frames so the native side can attach to them. The constructor runs the
 * whole setup in order: logging, Java version, applet detection, native enable, settings, then
 * initialize either directly or later through guiInitialized. initialize attaches the window hook
 * at once, or after a native delay through a one-shot Swing Timer whose callback is
 * actionPerformed. A map keyed by AWT component holds one ApplicationWindow per tracked window;
 * add, find, has and remove all lock on it, and remove also tears down the native side.
 */
package com.brinotec.vgo.ho;

import com.sun.java.accessibility.util.EventQueueMonitor;
import com.sun.java.accessibility.util.GUIInitializedListener;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Serves both as the EventQueueMonitor listener that runs initialize when the GUI is ready and as
 * the ActionListener of the one-shot attach Timer.
 */
public class Jho implements GUIInitializedListener, ActionListener {
    // Constants
    private static final int DEFAULT_RETRY_MAX_ATTEMPTS = 0;
    /**
     * Fallback values passed to nativeGetIntSetting when the native side has no value under the
     * matching setting name below.
     */
    private static final int DEFAULT_RETRY_TIMEOUT = 500;
    private static final int DEFAULT_INJECT_DELAY = 0;

    private static final String STR_RETRY_MAX_ATTEMPTS = "JhoRetryMaxAttempts";
    private static final String STR_RETRY_TIMEOUT = "JhoRetryTimeout";
    private static final String STR_INJECT_DELAY = "JhoInjectDelay";

    // Class Members
    private static FileLogger logger = null;
    /**
     * Maps each tracked Window or frame component to its ApplicationWindow; every access locks on
     * the map itself. Stays null when the native library fails to load or enable.
     */
    private Map windows = null;
    private boolean applet = false;
    private String javaHome = null;
    private JavaVersion javaVersion = JavaVersion.JAVA_VERSION_UNKNOWN;
    private ApplicationWindowFactory factory = null;
    private WindowListenerBase listener = null;
    private Timer timerAttachJHO = null;
    // values retrieved from the native settings
    private static int retryMaxAttempts = 0;
    /**
     * Static, so the static getters return whatever the most recently constructed Jho read.
     */
    private static int retryTimeout = 0;
    private static int injectDelay = 0;

    /**
     * Native entry points in ssoJHO; calling them before loadssoJHO has succeeded fails with
     * UnsatisfiedLinkError.
     */
    private native void nativeDisableJHO(int nShadowWindowHWND) throws NativeDllException;

    private native boolean nativeEnableJHO(boolean bIsApplet);

    private native int nativeGetJHOAttachDelay();

    private native int nativeGetIntSetting(String strId, int nDefault)
        throws OutOfMemoryError; // retrieve value of an int-based setting

    private native int nativeGetParentWindow(int nWindow);

    private native int nativeCreateShadowWindow(int nParentWindow, String strTitle)
            throws OutOfMemoryError;

    private native boolean nativeDestroyShadowWindow(int nShadowWindowHWND);

    public Jho() {
        try {
            boolean jhoDllLoaded = loadssoJHO();

            // Without the native library nothing else is set up: the logger, factory and windows
            // map stay null and the hook is never attached.
            if (!jhoDllLoaded) return;

            configureLogging();

            if (logger.isInfoEnabled()) logger.info("Jho DLL Loaded");

            if (logger.isInfoEnabled()) {
                logPackageInfo();
                logEnvironmentInfo();
            }

            // capture Java version
            javaVersion = JavaVersion.determineJavaVersion();
            if (logger.isInfoEnabled()) logger.info(javaVersion);

            String browser = null;
            try {
                // An applet host is recognised by the presence of the browser property; a
                // SecurityException leaves browser null, so the code then runs as an application.
                browser = System.getProperty("browser"); 
            } catch (SecurityException se) { ;
            }
            applet = (browser != null);

            boolean jhoEnabled;
            try {
                javaHome = System.getProperty("java.home");
            } catch (SecurityException se) { ;
            }

            // Tells the native side whether it runs inside an applet; a false return stops setup
            // before the factory, map and settings exist.
            jhoEnabled = nativeEnableJHO(isApplet());

            if (!jhoEnabled) {
                if (logger.isFatalEnabled()) logger.fatal("Jho DLL nativeEnableJHO() Failed");
                return;
            }

            if (logger.isInfoEnabled()) logger.info("Jho DLL Enabled");

            factory = new ApplicationWindowFactory(this);

            if (logger.isDebugEnabled()) logger.debug(factory);

            windows = new HashMap();

            // retrieve the native settings
            retryMaxAttempts = nativeGetIntSetting(STR_RETRY_MAX_ATTEMPTS,
                DEFAULT_RETRY_MAX_ATTEMPTS);
            retryTimeout = nativeGetIntSetting(STR_RETRY_TIMEOUT, DEFAULT_RETRY_TIMEOUT);
            injectDelay = nativeGetIntSetting(STR_INJECT_DELAY, DEFAULT_INJECT_DELAY);

            // If the AWT GUI is already up, the hook is attached now; otherwise EventQueueMonitor
            // later calls guiInitialized, which runs initialize.
            if (EventQueueMonitor.isGUIInitialized()) {
                initialize();
            } else {
                EventQueueMonitor.addGUIInitializedListener(this);
            }

            if (logger.isDebugEnabled()) logger.debug(this);
        } catch (Exception e) {
            // Any exception during setup is only printed, leaving the instance partly built.
            e.printStackTrace(); 
        }
    }

    /**
     * Shuts the shared FileLogger down when the collector finalizes this instance; the logger is
     * static, so this affects every user of it.
     */
    protected void finalize() throws Throwable {
        closeLogging();
    }

    public ApplicationWindowFactory getApplicationFactory() {
        return factory;
    }

    /**
     * A second call logs an error but still reconfigures and refetches the shared logger.
     */
    private void configureLogging() {
        if (logger != null)
            if (logger.isErrorEnabled())
                logger.error("configureLogging() called once already configured");
        FileLogger.configureLogger();
        logger = FileLogger.getLogger();
    }

    private void closeLogging() {
        FileLogger.shutdown();
    }

    /**
     * Vendor, title and version are null when the manifest lacks them.
     */
    private void logPackageInfo() {
        Package jhoPackage = Jho.class.getPackage();
        StringBuffer packageInfo = new StringBuffer();
        packageInfo.append(jhoPackage.getImplementationVendor()).append(";");
        packageInfo.append(jhoPackage.getImplementationTitle()).append(";");
        packageInfo.append(jhoPackage.getImplementationVersion()).append(".");
        logger.info(packageInfo.toString());
    }

    /**
     * Writes one info entry with OS, Java and browser properties, then at debug level every system
     * property as key=value lines; any exception only produces a warning.
     */
    private void logEnvironmentInfo() {
        try {
            if (logger.isInfoEnabled()) {
                StringBuffer strEnv = new StringBuffer();
                try {
                    strEnv.append("Operating system: ").append(System.getProperty("os.name")).append("\r\n");
                } catch (SecurityException se) { ;
                } 
                // The tab after each line indents the next one under the first within the single
                // log entry.
                if (strEnv.length() > 0) {
                    strEnv.append("\t");
                }
                try {
                    strEnv.append("O.S. version:     ").append(System.getProperty("os.version")).append("\r\n");
                } catch (SecurityException se) { ;
                } 
                if (strEnv.length() > 0) {
                    strEnv.append("\t");
                }
                try {
                    strEnv.append("Java version:     ").append(System.getProperty("java.version")).append("\r\n");
                } catch (SecurityException se) { ;
                } 
                if (strEnv.length() > 0) {
                    strEnv.append("\t");
                }
                try {
                    strEnv.append("Java vendor:      ").append(System.getProperty("java.vendor")).append("\r\n");
                } catch (SecurityException se) { ;
                } 
                if (strEnv.length() > 0) {
                    strEnv.append("\t");
                }
                try {
                    strEnv.append("Java home:        ").append(System.getProperty("java.home")).append("\r\n");
                } catch (SecurityException se) { ;
                } 
                if (strEnv.length() > 0) {
                    strEnv.append("\t");
                }
                try {
                    strEnv.append("Browser:          ").append(System.getProperty("browser")).append("\r\n");
                } catch (SecurityException se) { ;
                } 
                if (strEnv.length() > 0) {
                    logger.info(strEnv);
                }
            }
            if (logger.isDebugEnabled()) {
                StringBuffer strEnv = new StringBuffer();
                Properties properties = System.getProperties();
                // stringPropertyNames exists only from Java 6, so older levels walk propertyNames
                // instead; both produce key=value lines, with a null value shown as (null).
                if (JavaVersion.determineJavaVersion().getVersion() < JavaVersion.ENUM_JAVA_VERSION_1_6) {
                    for (Enumeration e = properties.propertyNames(); e
                            .hasMoreElements();) {
                        String strKey = e.nextElement().toString();
                        String strValue = properties.getProperty(strKey);
                        strEnv.append(strKey).append("=").append(
                                strValue == null ? "(null)" : strValue).append(
                                "\r\n");
                    }
                } else {
                    Object[] propertyNames = properties.stringPropertyNames().toArray();
                    for (int i = 0; i < propertyNames.length; i++) {
                        String strKey = propertyNames[i].toString();
                        String strValue = properties.getProperty(strKey);
                        strEnv.append(strKey).append("=").append(
                                strValue == null ? "(null)" : strValue).append(
                                "\r\n");
                    }
                }    
                if (strEnv.length() > 0) {
                    logger.debug(strEnv);
                }
            }
        } catch (Exception e) {
            logger.warn("Could not log some environment info.", e);
        }
    }

    public boolean isApplet() {
        return applet;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public JavaVersion getJavaVersion() {
        return javaVersion;
    }

    /**
     * Nearest Window ancestor of the component, as SwingUtilities finds it, or null when there is
     * none.
     */
    public static Window getParentWindow(Component component) {
        return SwingUtilities.windowForComponent(component);
    }

    /**
     * Returns false and keeps the existing entry when the same window is already registered;
     * otherwise stores it and returns true.
     */
    boolean addApplicationWindow(ApplicationWindow applicationWindow) {
        synchronized (windows) {

            if (logger.isDebugEnabled()) {
                logger.debug("storing a sentry for component \"" + applicationWindow.getWindow().getClass().getName()
                        + "\"");
            }

            // ensure state
            if (windows.containsKey(applicationWindow.getWindow())) {

                if (logger.isErrorEnabled()) logger.error("Attempted to store an application window but it already exists");

                return false;
            }

            windows.put(applicationWindow.getWindow(), applicationWindow);

            return true;
        }
    }

    /**
     * Tests by class name, so the named class is needed only at run time; a name that cannot be
     * loaded gives false. Loading uses Class.forName, so the class must be visible to this class's
     * loader.
     */
    public static boolean isObjectInstanceOf(Object object, String className) {
        try {
            Class c = Class.forName(className);
            return c.isAssignableFrom(object.getClass());
        }
        catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isWindow(Component component) {
        if (component instanceof Window) {
            logger.debug("component is a window");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Internal frames and the two Oracle Forms window classes count as frames; removeWindow uses
     * this to choose shadow-window teardown.
     */
    public static boolean isFrame(Object component) {
        if (component instanceof JInternalFrame) {
            logger.debug("component " + "\"" + component.getClass().getName()
                    + "\" is an internal frame");
            return true;
        } else if (isObjectInstanceOf(component, "oracle.forms.ui.FWindow")
                || isObjectInstanceOf(component, "oracle.forms.ui.ExtendedFrame")) {
            logger.debug("component " + "\"" + component.getClass().getName()
                    + "\" is an Oracle window");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calls a public no-argument getTitle by reflection, so any component class offering one
     * works; a missing or failing method yields null.
     */
    public static String getFrameTitle(Component component) {
        String title = null;
        Class c = component.getClass();
        try {
            Method m = c.getMethod("getTitle", (Class[])null);
            try {
                title = (String)m.invoke(component, (Object[])null);
            }
            catch (InvocationTargetException ex) { /* ignore */
            }
            catch (IllegalAccessException ex) { /* ignore */
            }
        }
        catch (java.lang.SecurityException ex) { /* ignore */
        }
        catch (NoSuchMethodException ex) { /* ignore */
        }
        return title;
    }

    /**
     * Lists ancestor class names from the direct parent up to the root, one per CRLF-ended line,
     * marking each Window with "(java.awt.Window)".
     */
    private String getParentList(Component component) {
        Component parent = component.getParent();
        String ret = "";
        while (parent != null) {
            ret += parent.getClass().getName();
            if (parent instanceof Window)
                ret += "(" + Window.class.getName() + ")";
            ret += "\r\n";
            parent = parent.getParent();
        }
        return ret;
    }

    /**
     * Thin wrapper that gives other classes in the package access to the native call.
     */
    public int createShadowWindow(int nParentWindow, String strTitle) {
        return nativeCreateShadowWindow(nParentWindow, strTitle);
    }

    boolean hasWindow(Component frame) {
        boolean found = false;
        synchronized (windows) {
            found = windows.containsKey(frame);
            if (logger.isDebugEnabled()) {
                logger.debug("looking for a sentry for component \"" + frame.getClass().getName()
                            + "\"; returning " + found);
            }
        }

        return found;
    }

    /**
     * A null window, or one never added, returns null.
     */
    public ApplicationWindow findApplicationWindow(Window window) {
        ApplicationWindow applicationWindow = null;
        synchronized (windows) {
            applicationWindow = (ApplicationWindow)windows.get(window);
            if (logger.isDebugEnabled()) {
                if (window == null)
                    logger.debug("looking for an application for component null; returning null");
                else
                    logger.debug("looking for an application for component \"" + window.getClass().getName()
                                + "\"; returning " + applicationWindow);
            }
        }
        return applicationWindow;
    }

    /**
     * The map entry is removed under the lock, but native teardown runs after the lock is
     * released. A top-level window has its native hook disabled and its injector stopped; an
     * internal or Oracle frame only loses its shadow window. Returns the removed entry, or null
     * when the component was not tracked.
     */
    ApplicationWindow removeWindow(Component component) throws NativeDllException {

        if (logger.isInfoEnabled()) logger.info("Jho::removeWindow()");

        ApplicationWindow applicationWindow = null;
        synchronized (windows) {
            if (logger.isDebugEnabled()) {
                logger.debug("removing a sentry for component \"" + component.getClass().getName()
                        + "\"");
            }
            if (windows.containsKey(component)) {
                applicationWindow = (ApplicationWindow)windows.get(component);
                windows.remove(component);
            }
        }

        if (applicationWindow != null) {
            if (Jho.isWindow(component)) {
                nativeDisableJHO(applicationWindow.getJHOHelperHandlerDlg());
                applicationWindow.stopInjector();

                if (logger.isInfoEnabled()) logger.info(applicationWindow);
                if (logger.isInfoEnabled()) logger.info("ShadowWindow destroyed for window");

            } else if (Jho.isFrame(component)) {
                nativeDestroyShadowWindow(applicationWindow.getWindows_hWnd()); 
            }
        }

        return applicationWindow;
    }

    /**
     * Loads ssoJHO from java.library.path; a missing library gives false instead of an error.
     */
    private boolean loadssoJHO() {
        try {
            System.loadLibrary("ssoJHO");
            return true;
        } catch (UnsatisfiedLinkError ule) {
            return false;
        }
    }

    /**
     * E.g. "com.brinotec.vgo.ho.Jho:Java Version 1.6.0_45:Application:3" for three tracked
     * windows.
     */
    public String toString() {
        return this.getClass().getName() + ":" + javaVersion.toString() + ":"
                + (applet ? "Applet" : "Application") + ":" + windows.size();
    }

    public static void main(String[] s) {
    	
    	// warn when running on a VM older than 1.4.1
        String vers = System.getProperty("java.version");
        // Plain string comparison: "1.3.1" sorts below "1.4.1" and triggers the warning, while
        // "1.4.2" does not.
        if (vers.compareTo("1.4.1") < 0) {
        	System.out.println("!!!WARNING: Jho must be run with a 1.4.1 or higher version VM!!!");
        }
        
        new Jho();
    }

    /**
     * The delay comes from the native side; zero attaches on the current thread, and any other
     * value schedules a single Swing Timer firing, handled by actionPerformed on the event
     * dispatch thread.
     */
    private void initialize() {
        //  Attach our hook once the GUI is initialized, either right away
        //  or after the configured delay.

        int delay = nativeGetJHOAttachDelay();
        if (logger.isDebugEnabled()) logger.debug("Attaching window hook (delay: " + delay + ")");
        if (delay == 0) {
            attachWindowHook();
        } else {
            timerAttachJHO = new Timer(delay, this);
            timerAttachJHO.setRepeats(false);
            timerAttachJHO.start();
        }
    }

    /**
     * Called by EventQueueMonitor when the GUI becomes ready; registered only if it was not yet
     * ready in the constructor.
     */
    public void guiInitialized() {
        initialize();
    }

    /**
     * Only the one-shot attach timer uses this listener, so any event here means attach now.
     */
    public void actionPerformed(ActionEvent e) {
        if (logger.isDebugEnabled()) logger.debug("Attaching window hook");
        attachWindowHook();
    }

   
	/**
	 * Unknown, unsupported and 1.1 levels leave listener null, and nothing is registered.
	 * Otherwise one AWT event listener, wrapped in EventDispatcherAdapter, watches component,
	 * container, window and hierarchy events, and addExistingWindows then picks up windows already
	 * open before the hook. If the toolkit refuses the listener, existing windows are not added
	 * either.
	 */
	private void attachWindowHook() {
		switch (getJavaVersion().getVersion()) {
		case JavaVersion.ENUM_JAVA_VERSION_UNKNOWN:
		case JavaVersion.ENUM_JAVA_VERSION_UNSUPPORTED:
		case JavaVersion.ENUM_JAVA_VERSION_1_1:
			logger.error("Invalid Java Version " + getJavaVersion());
			break;
		default:
			listener = new WindowListenerJava1dot2(this);
			break;
		}

		if (null != listener) {
			try {
				Toolkit.getDefaultToolkit().addAWTEventListener(
                	        new EventDispatcherAdapter(listener),
                    	    AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.CONTAINER_EVENT_MASK
                            | AWTEvent.WINDOW_EVENT_MASK
                            | AWTEvent.HIERARCHY_EVENT_MASK);
				listener.addExistingWindows();
			}
			catch (SecurityException se) {
				logger.error("attachWindowHook() Caught: ", se);
			}
		}
		logger.info("initialized --");
	}

	/**
	 * Read by other classes through these static getters; they stay 0 until a Jho constructor
	 * reaches the settings step.
	 */
	public static int getRetryMaxAttempts() {
		return retryMaxAttempts;
	}

	public static int getRetryTimeout() {
		return retryTimeout;
	}

    /**
     * Walks the component tree depth first and hands every frame of each JDesktopPane to the
     * listener, without descending into the pane's own children. Returns true when at least one
     * desktop pane is found, e.g. a JFrame holding one empty desktop pane gives true. Needs
     * attachWindowHook to have set listener first.
     */
    public boolean addInternalFrames(Component component) {

    	boolean retval = false;
    	    		
        if (component instanceof JDesktopPane) {
            JDesktopPane desktop = (JDesktopPane)component;
            JInternalFrame[] frames = desktop.getAllFrames();
            for (int i=0;i<frames.length;i++) {
                listener.addWindow(frames[i]);
            }
            retval = true;
        } else if (component instanceof Container) {
            Container container = (Container)component;
            Component[] components = container.getComponents();
            // The loop does not stop early, so every branch is searched even after a pane is
            // found.
            for (int i=0;i<components.length;i++) {
                if(addInternalFrames(components[i])){
                	retval = true;
                }
            }
        }
        
        return retval;
    }	
    
	public static int getInjectDelay() {
		return injectDelay;
	}

}
