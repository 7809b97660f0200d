package com.brinotec.vgo.ho;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/**
 * Adapter for VGO.
 * Adapts the AWT events it receives
 * and passes them through to the WindowListenerBase listener.
 *
 */
public class EventDispatcherAdapter implements AWTEventListener  {

	/**
	 * Object used for logging
	 */
	private static FileLogger logger = FileLogger.getLogger();

    private WindowListenerBase listener;

	/**
	 * These are the event classes that eventDispatched distinguishes.
	 */
	public final static long EVENTDISPATCHER_MASK = AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.CONTAINER_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.HIERARCHY_EVENT_MASK;
	/**
	 * The flag is static: once HierarchyEvent is found to be missing, every instance stops testing
	 * for it.
	 */
	private static boolean isHierarchyEventPresent = true;

    public EventDispatcherAdapter(WindowListenerBase listener) {
        this.listener=listener;
    }

	/**
	 * Recursively lists the member classes returned by getClasses, indenting each nesting level by
	 * two spaces.
	 */
	private String getSuperClasses(Class oClass,int indent) {
		String ret = "";
		for (int i=0;i<indent ; i++) {
			ret += "  ";
		}

		ret += "component class: " + oClass.toString() + "\r\n";

		Class[] compClasses = oClass.getClasses();
		for (int i=0;i<compClasses.length ;i++) {
			ret +=  getSuperClasses(compClasses[i], indent+1);
		}
		return ret;
	}

	// Begin AWTEventListener implementation.
	public void eventDispatched(AWTEvent ae) {
		// WindowEvent and ContainerEvent both extend ComponentEvent, so they must be tested before
		// the generic ComponentEvent branch.
		if (ae instanceof WindowEvent) {
			if ( logger.isDebugEnabled() ) { 
				logger.debug( "WindowEvent dispatched: " + ae + "\r\n" + " on source:" + ae.getSource());
            }
			WindowEvent we = (WindowEvent) ae;
			switch (we.getID()) {
				case (WindowEvent.WINDOW_OPENED):
					listener.windowOpened(we);  break;
				case (WindowEvent.WINDOW_CLOSING):
					listener.windowClosing(we); break;
				case (WindowEvent.WINDOW_CLOSED):
					listener.windowClosed(we);  break;
				case (WindowEvent.WINDOW_ICONIFIED):
					listener.windowIconified(we);   break;
				case (WindowEvent.WINDOW_DEICONIFIED):
					listener.windowDeiconified(we); break;
				case (WindowEvent.WINDOW_ACTIVATED):
					listener.windowActivated(we);   break;
				case (WindowEvent.WINDOW_DEACTIVATED):
					listener.windowDeactivated(we); break;
				default: break; // do nothing...
			}

		} else if (ae instanceof ComponentEvent){
			ComponentEvent ce = (ComponentEvent)ae;
			ce.getComponent();
			Object source = ae.getSource();
			// The source of a ContainerEvent is the container; only frames being added or removed
			// are reported.
			if (ae instanceof ContainerEvent){
				ContainerEvent containerEvent = (ContainerEvent)ae;
				// want the added or removed component, not the container.
				Component child=containerEvent.getChild();
				if (Jho.isFrame(child)) {
					if ( logger.isDebugEnabled() ) { 
                        logger.debug( "ContainerEvent dispatched: " + ae + "\r\n" + " on source:" + source );
                    }
					switch(ae.getID()){
						case (ContainerEvent.COMPONENT_ADDED):
							listener.internalFrameOpened(child); break;
						case (ContainerEvent.COMPONENT_REMOVED):
							listener.internalFrameClosed(child); break;
						default: break; // do nothing...
					}
				}
			} else if(Jho.isFrame(source)){
				if ( logger.isDebugEnabled() ) {
                    logger.debug( "ComponentEvent dispatched: " + ae + "\r\n" + " on source:" + source);
                }
				// The frame's own shown and hidden events are reported as open and close. Together
				// with the hierarchy handling below, the listener can receive more than one close
				// for the same frame.
				switch (ae.getID()) {
					case (ComponentEvent.COMPONENT_SHOWN):
						listener.internalFrameOpened((Component)source); break;
					case (ComponentEvent.COMPONENT_HIDDEN):
						listener.internalFrameClosed((Component)source); break;
					default:
						break; // do nothing...
				}
			}
		}

		// add support for the JDK1.4+ HierarchyEvent
		if (isHierarchyEventPresent) {
			// IF NOT THROWN, we're running JVM1.4+
			boolean isHierarchyEvent=false;
			// On a runtime without HierarchyEvent the instanceof test throws NoClassDefFoundError.
			// That is caught once, and the flag then skips the test.
			try {
				isHierarchyEvent = ae instanceof HierarchyEvent;
			} catch (NoClassDefFoundError c){
				isHierarchyEventPresent = false;
			}

			// handle hierarchy events only
			if (isHierarchyEvent) {
				Object source = ae.getSource();
				// The source of a HierarchyEvent is always a Component.
				Component component = (Component) source;
				switch (ae.getID()) {
					case (HierarchyEvent.HIERARCHY_CHANGED):
						HierarchyEvent he = (HierarchyEvent) ae;
						Window win = null;
						if (component instanceof Window) {
							win = (Window) component;
						} else {
							win = SwingUtilities.windowForComponent(component);
						}
						// Only changes in showing state are handled. A newly showing component
						// registers its window, and a hidden frame is reported closed.
						// windowForComponent gives null outside a window.
						if (((he.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED)) {
							if (component.isShowing()) {
								if (win != null) {
									listener.addWindow(win);
								}
							} else if (Jho.isFrame(source)) {
								listener.internalFrameClosed(component);
							}
						}
						break;
					default: // do nothing...
						break;
				}
			}
		}
	}
}
