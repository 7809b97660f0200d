/*
 * Runs one background thread per AWT component to get the component's window handle, create a
 * helper window for it and attach both through the listener's Jho object. startScan either creates
 * and starts a scanner or, if one is already running for that component, flags a new request. The
 * thread waits until 500 ms pass with no further request, and for applets polls whether the window
 * is built. It then attaches the window, registers it with the Jho and exits. The
 * component-to-scanner map's monitor guards the map and every request flag. When the thread ends,
 * finishScan removes it from the map and starts a fresh scan if a request arrived meanwhile.
 */
package com.brinotec.vgo.ho;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.HashMap;

public class WindowScanner
  extends Thread
{

  private static FileLogger logger = FileLogger.getLogger();

  /**
   * Maps each component to its running scanner; its monitor also guards every scanner's
   * scanRequested flag and the interrupt sent by pushRequest.
   */
  private static HashMap componentThreads = new HashMap();

  private static final int WINDOW_SCAN_DELAY = 500;

  private static final int WINDOW_BUILT_DELAY = 50;

  private static long threadInitNumber;

  /**
   * Numbers thread names, so the first scanner is named WindowScanner-0 and the next
   * WindowScanner-1; being synchronized, two constructors never get the same number.
   */
  private static synchronized long nextThreadNum()
  {
    return threadInitNumber++;
  }

  Component component;

  WindowListenerBase windowListener;

  /**
   * Set by pushRequest when another scan is asked for while this one runs; read and cleared only
   * through popRequest.
   */
  boolean scanRequested;

  /**
   * True while run is in its debounce sleep; only then does pushRequest interrupt the thread to
   * restart the wait.
   */
  boolean scanWaiting;

  private WindowScanner(Component component, WindowListenerBase windowListener)
  {
    try
    {
      // If the security manager refuses the rename, the thread keeps its default name and the scan
      // still proceeds.
      setName("WindowScanner-" + nextThreadNum());
    }
    catch (SecurityException ex)
    {
    }
    this.component = component;
    this.windowListener = windowListener;
    this.scanRequested = false;
    this.scanWaiting = false;
  }

  /**
   * Returns the scanner now responsible for the component: a newly started thread, an existing one
   * told to rescan, or null when no scanner runs and the Jho already has a window for the
   * component. run relies on that null to skip joining.
   */
  public static WindowScanner startScan(Component component, WindowListenerBase windowListener)
  {
    synchronized (componentThreads)
    {
      WindowScanner scanner = (WindowScanner) componentThreads.get(component);
      if (scanner == null)
      {
        if (!windowListener.getJho().hasWindow(component))
        {
          scanner = new WindowScanner(component, windowListener);
          // Registering before start means a second startScan for the same component finds this
          // scanner and pushes a request instead of starting a duplicate.
          componentThreads.put(component, scanner);
          scanner.start();
        }
      }
      else
      {
        scanner.pushRequest();
      }
      return scanner;
    }
  }

  /**
   * Runs on the scanner's own thread at the end of run. Removing the entry first lets the nested
   * startScan create a new thread rather than push to this finished one; the monitor is reentrant,
   * so the nested lock does not block.
   */
  private void finishScan()
  {
    synchronized (componentThreads)
    {
      componentThreads.remove(component);
      // A request flagged after the last check starts a new scan.
      if (popRequest()) {
        startScan(component, windowListener);
      }
    }
  }

  private void pushRequest()
  {
    synchronized (componentThreads)
    {
      scanRequested = true;
      // Interrupting only during the debounce sleep cuts that sleep short; a request made later
      // stays in the flag for run to pick up at its end.
      if (scanWaiting)
      {
        try
        {
          interrupt();
        }
        catch (SecurityException ex)
        {
        }
      }
    }
  }

  private boolean popRequest()
  {
    synchronized (componentThreads)
    {
      boolean scanRequested = this.scanRequested;
      this.scanRequested = false;
      // Clears the calling thread's interrupt status so a stale interrupt from pushRequest does
      // not break the next sleep; its callers run on the scanner's own thread.
      interrupted();
      return scanRequested;
    }
  }

  /**
   * Looks up a public method by name and parameter types, returning null instead of throwing when
   * it is missing or access is denied. A null method later makes invoke fail inside
   * RunOnEventDispatchThread, which then yields its default result.
   */
  public static Method getMethod(Object object, String methodName,
      Class[] paramClasses)
  {
    Method method = null;
    Class objectClass = object.getClass();
    try
    {
      method = objectClass.getMethod(methodName, paramClasses);
    }
    catch (SecurityException ex)
    {
    }
    catch (NoSuchMethodException ex)
    {
    }
    return method;
  }

  /**
   * Wraps one reflective call for EventDispatchRunner, which is built on the component's system
   * event queue; run stores the call's outcome, or defaultResult, in the inherited result field.
   */
  class RunOnEventDispatchThread
    extends EventDispatchRunner
  {

    Component component;

    Object object;

    Method method;

    Object[] params;

    Object defaultResult;

    RunOnEventDispatchThread(Component component, Object defaultResult,
        Object object, Method method)
    {
      this(component, defaultResult, object, method, null);
    }

    RunOnEventDispatchThread(Component component, Object defaultResult,
        Object object, Method method,
        Object[] params)
    {
      super(component.getToolkit().getSystemEventQueue());
      this.component = component;
      this.object = object;
      this.method = method;
      this.params = params;
      this.defaultResult = defaultResult;
    }

    public void run() {
      // Setting the default first means an exception from invoke, including one from a null
      // method, leaves the caller a usable value such as Boolean.FALSE or an empty title instead
      // of null.
      result = defaultResult;
      if (WindowScanner.logger.isDebugEnabled()) {
        WindowScanner.logger.debug(getClass().getName() + " "
            + object.getClass().getName() + "." + method.getName()
            + " run for \""
            + component.getClass().getName() + " : \""
            + component.getName() + "\"");
      }
      try {
        result = method.invoke(object, params);
      }
      catch (Exception ex) {
        if (WindowScanner.logger.isErrorEnabled()) {
          WindowScanner.logger.error(getClass().getName()
              + " run caught: ", ex);
        }
      }
      if (WindowScanner.logger.isDebugEnabled())
        WindowScanner.logger
            .debug(getClass().getName()
                + " run completed for \""
                + component.getClass().getName() + " : \""
                + component.getName() + "\"");
    }
  }

  public void run() {
    if (logger.isDebugEnabled()) {
      logger.debug(getClass().getName() + " run for \""
          + component.getClass().getName() + "\"");
    }

    try {
      // Each pass is one scan attempt; it repeats only when the attach failed and another request
      // is pending.
      while (true) {
        scanWaiting = true;
        boolean hasRequest;
        // keep waiting until a full delay passes without a new request
        do {
          if (logger.isDebugEnabled()) {
            logger.debug("waiting for a new request for "
                + WINDOW_SCAN_DELAY + " ms");
          }
          try {
            Thread.sleep(WINDOW_SCAN_DELAY);
            hasRequest = popRequest();
          }
          catch (InterruptedException ie) {
            // An interrupt with no pending request is treated as a stop signal: rethrowing leaves
            // the loop through the outer catch, and finishScan still runs.
            hasRequest = popRequest();
            if (!hasRequest) {
              throw ie;
            }
            if (logger.isDebugEnabled())
            {
              logger.debug("got a new request before " + WINDOW_SCAN_DELAY + " ms elapsed");
            }
          }
        }
        while (hasRequest);

        hasRequest = false;
        scanWaiting = false;
        // scanWaiting is now false, so pushRequest no longer interrupts; clearing any interrupt
        // that raced in keeps it from breaking the build-poll sleep.
        interrupted();
        // Outside applets the window is assumed built and the poll is skipped.
        Boolean windowBuiltObj = Boolean.TRUE;

        if (windowListener.getJho().isApplet()) {
          Class[] paramClasses = { Component.class };
          Method method = getMethod(windowListener, "isWindowBuilt", paramClasses);
          Object[] params = { component };
          RunOnEventDispatchThread com = new RunOnEventDispatchThread(
              component, Boolean.FALSE, windowListener, method, params);

          int maxTryCount = windowListener.getMaxTryCount();
          int tryCount = 0;
          // Checks up to maxTryCount + 1 times with maxTryCount sleeps between them. With
          // maxTryCount 3 the check runs at tryCount 0, 1, 2 and 3, waiting about 150 ms in total,
          // and a false result at 3 ends the poll; with maxTryCount 0 there is a single check.
          do {
            windowBuiltObj = (Boolean) com.runAndWait();
            if (windowBuiltObj.booleanValue()) {
              break;
            }
            if (tryCount == maxTryCount) {
              break;
            }
            if ((logger.isInfoEnabled()) && (tryCount == 0)) {
              logger.info(getClass().getName() + " waiting for \""
                  + component.getClass().getName()
                  + "\" to be built up to " + maxTryCount
                  + " times with " + WINDOW_BUILT_DELAY
                  + " ms interval.");
            }
            try
            {
              Thread.sleep(WINDOW_BUILT_DELAY);
            }
            catch (InterruptedException ie) {
              // A pending request ends the poll early with hasRequest set, so the outer loop scans
              // again when the window is not attached.
              hasRequest = popRequest();
              if (!hasRequest)
              {
                throw ie;
              }
              // a new request arrived; stop waiting and re-scan
              break;
            }
            tryCount++;
          }
          while (true);

          // tryCount 0 means the first check succeeded, so nothing is logged.
          if (tryCount > 0) {
            if (tryCount < maxTryCount) {
              if (logger.isInfoEnabled()) {
                logger.info(getClass().getName() + " run: \""
                    + component.getClass().getName()
                    + "\" has built within time allowed.");
              }

            }
            else if (logger.isErrorEnabled()) {
              logger.error(getClass().getName() + " run: \""
                  + component.getClass().getName()
                  + "\" has NOT built within time allowed.");
            }
          }
        }

        // Only a true attach result registers the window and ends the loop.
        boolean windowAttached = false;
        if (windowBuiltObj.booleanValue()) {
          ApplicationWindow appWindow = windowListener.getJho().getApplicationFactory()
              .createApplicationWindow();
          // A window already has its own handle; the helper window is created on it and attach
          // runs through the event queue runner.
          if (Jho.isWindow(component)) {
            int hwndShadow = appWindow.getHWnd((Window) component);
            // A zero handle here, or from createJhoHelperWindow below, skips attaching and leaves
            // windowAttached false.
            if (hwndShadow != 0) {
              if (logger.isDebugEnabled()) {
                logger.debug("component's window is: "
                    + Integer.toHexString(hwndShadow));
              }

              int hwndJho = appWindow.createJhoHelperWindow(hwndShadow, component
                  .getToolkit().getSystemEventQueue());
              if (hwndJho != 0) {
                Class[] paramClasses = { Component.class, Integer.TYPE,
                    Integer.TYPE };
                Method method = getMethod(appWindow, "attach", paramClasses);
                Object[] params = { component, new Integer(hwndShadow),
                    new Integer(hwndJho) };
                RunOnEventDispatchThread com = new RunOnEventDispatchThread(
                    component, Boolean.FALSE, appWindow, method,
                    params);
                windowAttached = ((Boolean) com.runAndWait())
                    .booleanValue();
              }
            }
          }
          else if (Jho.isFrame(component)) {
            // A frame gets a shadow window created under its parent window's handle, so the parent
            // must be scanned first.
            Window window = Jho.getParentWindow(component);
            if (window != null) {
              ApplicationWindow parentAppWindow = windowListener
                  .getJho().findApplicationWindow(window);
              if (parentAppWindow == null) {
                if (logger.isDebugEnabled()) {
                  logger.debug("parent window has not been scanned; starting a scan on parent window");
                }
                // Joining waits for the parent's scanner to finish; a null return means no scanner
                // was started, and findApplicationWindow is simply retried.
                WindowScanner scanner = startScan(window,
                    windowListener);
                if (scanner != null) {
                  scanner.join();
                }
                parentAppWindow = windowListener.getJho()
                    .findApplicationWindow(window);
              }
              if (parentAppWindow != null) {
                int hwnd = parentAppWindow.getWindows_hWnd();
                if (logger.isDebugEnabled()) {
                  logger.debug("component does not have a window; parent window is: "
                      + Integer.toHexString(hwnd));
                }
                Class[] paramClasses = { Component.class };
                Method method = getMethod(
                    windowListener.getJho(), "getFrameTitle",
                    paramClasses);
                Object[] params = { component };
                RunOnEventDispatchThread com = new RunOnEventDispatchThread(
                    component, "", windowListener.getJho(),
                    method, params);
                // The title comes through the runner with an empty-string default, so a failed
                // lookup still creates the shadow window, with an empty title.
                String title = (String) com.runAndWait();
                int hwndShadow = windowListener.getJho()
                    .createShadowWindow(hwnd, title);
                if (hwndShadow != 0) {
                  if (logger.isDebugEnabled()) {
                    logger.debug("component does not have a window; created window is: "
                        + Integer.toHexString(hwndShadow));
                  }
                  int hwndJho = appWindow.createJhoHelperWindow(
                      hwndShadow, component.getToolkit()
                      .getSystemEventQueue());
                  if (hwndJho != 0)
                  {
                    paramClasses = new Class[] { Component.class,
                        Integer.TYPE, Integer.TYPE };
                    method = getMethod(appWindow, "attach",
                        paramClasses);
                    params = new Object[] { component,
                        new Integer(hwndShadow),
                        new Integer(hwndJho) };
                    com = new RunOnEventDispatchThread(
                        component,
                        Boolean.FALSE, appWindow,
                        method, params);
                    windowAttached = ((Boolean) com.runAndWait())
                        .booleanValue();
                  }
                }
              }
            }
          }
          if (windowAttached)
          {
            windowListener.getJho().addApplicationWindow(appWindow);
          }
        }

        // A request found during polling is kept; otherwise the flag is read now. For example, if
        // attach failed and a request came in during the scan, the loop runs again, starting with
        // a fresh debounce wait.
        hasRequest = hasRequest || popRequest();
        if ((windowAttached)
            || (!hasRequest)) {
          break;
        }
        if (logger.isDebugEnabled()) {
          logger.debug("The window was not processed but there was another scan request; re-scanning.");
        }
      }
    }
    catch (Exception ex)
    {
      if (logger.isErrorEnabled())
      {
        logger.error(getClass().getName() + " caught exception", ex);
      }
    }
    // Reached after a normal break or a caught exception, so in both cases the map entry is
    // removed and a late request still starts a new scan.
    finishScan();
    if (logger.isDebugEnabled())
    {
      logger.debug(getClass().getName() + " run completed for \""
          + component.getClass().getName() + "\"");
    }
  }
}
