/*
 * Tracks AWT and Swing windows on behalf of a Jho object. Window creation, opening, activation and
 * internal-frame opening each start a WindowScanner scan with this listener. Closing, destruction
 * and internal-frame closing remove the component from Jho through RunnableRemoveWindow. That
 * removal runs at once on the event dispatch thread and is queued there from any other thread.
 * addExistingWindows gathers the frames that already exist on the event dispatch thread and then
 * scans them. Subclasses supply addWindow, and isWindowBuilt lets callers test whether an applet
 * window's component tree has filled in yet.
 */
package com.brinotec.vgo.ho;

import com.sun.java.accessibility.util.TopLevelWindowListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.SwingUtilities;

public abstract class WindowListenerBase implements TopLevelWindowListener, WindowListener {
    private static FileLogger logger = FileLogger.getLogger();

    /** number of ms to wait for a window to build before processing it.*/
    private static final int WINDOW_BUILT_DELAY = 50;

	/**
	 * Declared native, so the library that implements it must be loaded before any listener is
	 * constructed, or the constructor fails with UnsatisfiedLinkError.
	 */
	private native int nativeGetMaxAppletLoadTime(); // retrieve the current max applet load time (in seconds)

	protected Jho javaHO;
	protected int maxTryCount; // max # times to check for window to become full after a signal is seen

	WindowListenerBase(Jho jho) {
		javaHO = jho;
		// Converts the load time in seconds to milliseconds, then to a count of 50 ms waits, using
		// integer division; for example, 30 seconds gives 30000 / 50 = 600 tries.
		maxTryCount = (nativeGetMaxAppletLoadTime() * 1000) / WINDOW_BUILT_DELAY;
	}

	public Jho getJho() {
        return javaHO;
    }

    /** Return the current limit on number of times to check for window being built after a signal is seen.
     *
     * @return      the current limit on number of times to check for window being built after a signal is seen
     */
    public int getMaxTryCount() {
        return maxTryCount;
    }

	/**
	 * Removes one component from Jho and only logs failures, so run never throws back into the
	 * event queue; returnVal is left at its default false.
	 */
	class RunnableRemoveWindow implements Runnable {
		Component frame;
		boolean returnVal;

        RunnableRemoveWindow(Component frm) {
            frame = frm;
        }

        public boolean getReturnValue() {
            return returnVal;
        }

        public void run() {
			if (logger.isDebugEnabled()) {
				logger.debug(getClass().getName() + " run for \"" + frame.getClass().getName() + "\" : \"" + frame.getName() + "\"");
			}

			try {
				ApplicationWindow ta = null;

				try {
					// A null result means nothing was removed; on NativeDllException ta stays
					// null, so the log below reports "did not remove".
					ta = javaHO.removeWindow(frame);
				} catch (NativeDllException nde) {
					if (logger.isErrorEnabled()) {
						logger.error(getClass().getName() + " run removeWindow caught: ", nde);
					}
				}

				if (logger.isInfoEnabled()) {
					logger.info(getClass().getName() + ((ta == null) ? " did not remove " : " removed ") + "\"" + frame.getClass().getName() + "\" : \"" + frame.getName() + "\"");
				}
			} catch (Exception ex) {
				if (logger.isErrorEnabled()) {
					logger.error(getClass().getName() + " run caught: ", ex);
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug(getClass().getName() + " run completed for \"" + frame.getClass().getName() + "\" : \"" + frame.getName() + "\"");
			}
		}
	}

	/**
	 * Runs addWindow through EventDispatchRunner on the component's system event queue and leaves
	 * a three-way result: TRUE when addWindow returned a value, FALSE when it threw, and null when
	 * it returned null.
	 */
	class AddWindowEventDispatchThread extends EventDispatchRunner {
		Component frame;
		AddWindowEventDispatchThread(Component frm) {
		    super(frm.getToolkit().getSystemEventQueue());
		    frame = frm;
		}

		public void run() {
		    // Preset to FALSE so that an exception thrown by addWindow leaves the failure value in
		    // place.
		    result = Boolean.FALSE;

			if (logger.isDebugEnabled()) {
				logger.debug(getClass().getName() + " run for \"" + frame.getClass().getName() + " : \"" + frame.getName() + "\"");
			}

			try {
				Boolean added = addWindow(frame);
				// A null from addWindow is passed on as a null result, and the method returns
				// early, so the info and completion debug messages are skipped.
				if (added == null) {
				    result = null;
					return;
				}

				if (logger.isInfoEnabled()) {
					logger.info(getClass().getName() + ((added.booleanValue()) ? " added" : " did not add") + " \"" + frame.getClass().getName() + " : \"" + frame.getName() + "\"");
				}

				// TRUE only means addWindow finished; whether it actually added the window shows
				// up in the log line above, not in the result.
				result = Boolean.TRUE;
			}
			catch (Exception ex) {
				if (logger.isErrorEnabled()) {
					logger.error (getClass().getName() + " run caught: ", ex);
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug(getClass().getName() + " run completed for \"" + frame.getClass().getName() + " : \"" + frame.getName() + "\"");
			}
		}
	}

	/**
	 * Collects every existing Frame and the windows those frames own on the event dispatch thread,
	 * then starts a scan of each one on the calling thread after the listing is done.
	 */
	public void addExistingWindows() {
	    EventDispatchRunner runnable = new EventDispatchRunner(Toolkit.getDefaultToolkit().getSystemEventQueue()) {
            public void run() {
                ArrayList windowList = new ArrayList();
                // The list is published as the result before it is filled, so if an exception
                // occurs partway through, the windows gathered so far are still returned and
                // scanned.
                result = windowList;

                if (logger.isDebugEnabled()) logger.debug("addExistingWindows run");

                try {
                    Frame[] frames = Frame.getFrames();
                    if (logger.isDebugEnabled()) {
                        for (int j=0; j<frames.length; j++)
                            logger.debug("window exists \"" + frames[j].getClass().getName() + "\" : \"" + frames[j].getName() + "\"");
                    }
                    windowList.addAll(Arrays.asList(frames));

                    // Goes one level down only: windows owned by an owned window are not added
                    // unless Frame.getFrames lists them itself.
                    for (int i=0; i<frames.length; i++) {
                        Frame frame = frames[i];
                        Window[] ownedWindows = frame.getOwnedWindows();
                        if (logger.isDebugEnabled()) {
                            for (int j=0; j<ownedWindows.length; j++)
                                logger.debug("window exists \"" + ownedWindows[j].getClass().getName() + "\" : \"" + ownedWindows[j].getName() + "\"");
                        }
                        windowList.addAll(Arrays.asList(ownedWindows));
                    }
                }
                catch (Exception e) {
                    if (logger.isErrorEnabled()) {
                        logger.error ("addExistingWindows run caught: ", e);
                    }
                }

                if (logger.isDebugEnabled()) logger.debug("addExistingWindows run completed");
            }
        };
        // The cast depends on run having set result to the ArrayList above; runAndWait blocks
        // until the queued run has finished.
        ArrayList windows = (ArrayList)runnable.runAndWait();
        for(int i=0; i<windows.size(); i++) {
            WindowScanner.startScan((Component)windows.get(i), this);
        }
    }

    public void topLevelWindowCreated(Window w) {
        if (logger.isDebugEnabled())
            logger.debug("top level window created \"" + w.getClass().getName() + "\" : \"" + w.getName() + "\"");
        WindowScanner.startScan(w, this);
    }

    public void topLevelWindowDestroyed(Window w) {
        try {
            if (logger.isInfoEnabled())
                logger.info("top level window destroyed " + getDebugWindowName(w));

            RunnableRemoveWindow removeWindows = new RunnableRemoveWindow(w);
        	// When already on the event dispatch thread, removal happens synchronously; otherwise
        	// invokeLater moves it there and this method returns before removal is done.
        	if (SwingUtilities.isEventDispatchThread()) {
        	    removeWindows.run();
        	} else {
                SwingUtilities.invokeLater(removeWindows);
        	}
        } catch (Exception ex) {
            if (logger.isErrorEnabled())
                logger.error("topLevelWindowDestroyed Caught:", ex);
            ex.printStackTrace();
        }
    }

    public void windowOpened(WindowEvent e) {
        if (logger.isDebugEnabled())
            logger.debug("window opened \"" + e.getWindow().getClass().getName() + "\" : \"" + e.getWindow().getName() + "\"");
        // Opening starts a scan of its own, and so do creation and each activation, so the same
        // window can be scanned more than once.
        WindowScanner.startScan(e.getWindow(),this);
    }

    public void windowClosing(WindowEvent e) {
        if (logger.isDebugEnabled())
            logger.debug("window closing " + getDebugWindowName(e.getWindow()));
    }

    public void windowClosed(WindowEvent event) {
        try {
    		Window w = event.getWindow();
			if (logger.isInfoEnabled())
			    logger.info("window closed " + getDebugWindowName(w));

			// Same removal path as topLevelWindowDestroyed: synchronous on the event dispatch
			// thread, queued from any other thread.
			RunnableRemoveWindow removeWindows = new RunnableRemoveWindow(w);
        	if (SwingUtilities.isEventDispatchThread()) {
        	    removeWindows.run();
        	} else {
    		    SwingUtilities.invokeLater(removeWindows);
        	}
        } catch (Exception exception) {
            logger.error("windowClosed() Caught: ", exception);
            exception.printStackTrace();
        }
    }

    public void windowActivated(WindowEvent e) {
        if (logger.isDebugEnabled())
            logger.debug("window activated \"" + e.getWindow().getClass().getName() + "\" : \"" + e.getWindow().getName() + "\"");
        WindowScanner.startScan(e.getWindow(), this);
    }

    public void windowDeactivated(WindowEvent e) {
        if (logger.isDebugEnabled())
            logger.debug("window deactivated " + getDebugWindowName(e.getWindow()));
    }

    public void windowIconified(WindowEvent e) {
        if (logger.isDebugEnabled())
            logger.debug("window iconified " + getDebugWindowName(e.getWindow()));
    }

    public void windowDeiconified(WindowEvent e) {
        if (logger.isDebugEnabled())
            logger.debug("window deiconified " + getDebugWindowName(e.getWindow()));
    }

    public void internalFrameOpened(Component component) {
        if (logger.isDebugEnabled())
            logger.debug("internal frame opened \"" + component.getClass().getName() + "\" : \"" + component.getName() + "\"");
        WindowScanner.startScan(component, this);
    }

	public void internalFrameClosed(Component component){
		try {
			if (logger.isInfoEnabled())
			    logger.info("internal frame closed \"" + component.getClass().getName() + "\"");

			// Internal frames go through the same removal as top-level windows, keyed by the
			// component itself.
			RunnableRemoveWindow removeWindows = new RunnableRemoveWindow(component);
        	if (SwingUtilities.isEventDispatchThread()) {
        	    removeWindows.run();
        	} else {
    		    SwingUtilities.invokeLater(removeWindows);
        	}
        } catch (Exception exception) {
            logger.error("internalFrameClosed() Caught: ", exception);
            exception.printStackTrace();
        }
    }

    /**
     * Subclasses report the outcome of adding; returning null makes AddWindowEventDispatchThread
     * report a null result.
     */
    protected abstract Boolean addWindow(Component window);


    // is the window built
    public boolean isWindowBuilt(Component window) {
    	// A standalone program counts as built at once; only applets need their component tree
    	// inspected.
    	boolean built = !javaHO.isApplet() ; // true for standalone, default false for applet
    	if (!built) { // an applet, check for a complete window
    	   built = treeComplete(window, 0);
    	}
    	return built;
    }

    /**
     * Depth cap for treeComplete; once the walk reaches this depth, it treats that branch as
     * complete so that deep trees stop the search.
     */
    private static final int MAX_TREE_LEVEL = 10;

    // walk the source window's children to see if we can find text or push button
    // window is considered complete then

    private boolean treeComplete(Component comp, int level) {

    	if (level >= MAX_TREE_LEVEL) {
			return true;
		}

	    if (comp instanceof Container) {
			Container cont = (Container)comp;
			int n1 = cont.getComponentCount();
			if(n1 == 0) {
				return false;	// no components yet
			}

			boolean childComplete = false;

			for(int i=0; i<n1; i++){    // check to see if window contains a text,password,push button component

		    	// Reuses the parameter as the loop variable; non-container children that are not
		    	// signal components are skipped without recursion.
		    	comp = cont.getComponent(i);

		    	if (isSignalComponent(comp)) { // window complete
					return true;
		    	}

		    	if (comp instanceof Container) {  // check further down tree
					Container child = (Container)comp;

					childComplete = treeComplete(child, (level+1)); // is child complete

					if (childComplete) {
			        	return true;	// one of window's children is complete
					}
		    	}
			}
			// Reached only when no child qualified, so this is always false here.
			return childComplete;
	    } else {
			return true;  // not a container
	    }
	}

    /**
     * Identity comparison against the AccessibleRole constants; any component without an
     * accessible context, or with another role, is not a signal.
     */
    private boolean isSignalComponent(Component comp) { // true for text, password text or push button components

		if (!(comp instanceof Accessible)){
			return false;
		}

		Accessible child = (Accessible) comp;

		AccessibleContext ac = child.getAccessibleContext();
		if (ac == null) {
			return false;
		}

		AccessibleRole ar = ac.getAccessibleRole();

		return ( ((ar == AccessibleRole.TEXT)
				|| (ar == AccessibleRole.PASSWORD_TEXT)
				|| (ar == AccessibleRole.PUSH_BUTTON)));
	}

    private String getDebugWindowName(Window w) {
        // Returns an empty string unless debug logging is on, so info-level messages that use it
        // omit the class name when debug is off.
        String s = "";
        if (logger.isDebugEnabled())
            s = "\"" + w.getClass().getName() + "\" ";
        return s;
    }

}
