/*
 * Base for the object that ties one AWT or Swing top-level component to native helper windows and
 * answers their requests about its component tree. attach stores the component and handles, looks
 * up the helper window through native code, builds a ComponentTreeRoot and then notifies the
 * native side. Each request method hands its work to an EventDispatchRunner built on the given
 * EventQueue and rebuilds the tree. The listing methods send names or items back one at a time
 * through nativeSendCompName. Highlighting flips a component's visibility and keeps the earlier
 * state in reversedComponents so a later call can restore it, while subclasses supply handle
 * lookup, text, injection, matching and focus behaviour.
 */
package com.brinotec.vgo.ho;

import java.awt.Choice;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListModel;

/**
 * The ApplicationWindow base class.
 * Java 1.2 and 1.3 handled by ApplicationWindowAccessJava1dot2.
 * Java 1.4 and above handled by ApplicationWindowAccessJava1dot4
 */
public abstract class ApplicationWindow 
{
    private static FileLogger logger = FileLogger.getLogger( );

    // native helper sub-commands
    protected final static int JHO_SUBCMD_UNKNOWN = 0; 
    protected final static int JHO_SUBCMD_CLEAR = 1; 
    protected final static int JHO_SUBCMD_INJECT = 2; 
    protected final static int JHO_SUBCMD_CLICK = 3; 
    protected final static int JHO_SUBCMD_EXIST = 4; 
    protected final static int JHO_SUBCMD_NOTEXIST = 5; 
    protected final static int JHO_SUBCMD_CONTAINSEXACT = 6; 
    protected final static int JHO_SUBCMD_CONTAINSSUBSTRING = 7; 

    // Refers to my owning Application
    protected Jho parent;
    
    /**
     * Handle given to attach; it is used to look up the helper window and is passed to
     * nativeNotifyvGO. It stays 0 until attach runs.
     */
    protected int JHOHelperHandlerDlg = 0;
    /**
     * Helper window handle returned by nativeGetJhoHelperWindowHandle; 0 means none was found, and
     * attach then returns false.
     */
    protected int JHOHelperWindow = 0;

    // this is the java.awt.Component and its information
    protected Component window;
    /**
     * Read from Component.getName() once in attach, so a later rename of the component shows
     * neither here nor in toString.
     */
    protected String windowName;
    
    // the idea behind a HWND is that it will be unique across processes
    protected int windows_hWnd = 0;

    /**
     * Highlight state keyed by component: a HighlightIndicators value while the component is
     * flipped, null once it has been restored. It is created on first use in showComponentBounds,
     * and highlight also reads it so that a component's details are logged only the first time
     * that component is seen.
     */
    protected Map reversedComponents = null;
    
    // the process' thread that injects text into this WindowApplication.
    private InjectorThread injectorThread = null;
    
    // the component tree branches off from here.  it also represents
    // the java.awt.Component tree.
    private ComponentTreeRoot root = null;
    
    /**
     * Lock guarding root, so a reset in hierarchyChanged and a rebuild in getRoot cannot
     * interleave.
     */
    private Object rootSync = new Object();

    /////////////////////////////////////////////////////////////////////
    // Native Methods
    protected native int nativeGetWindowHandle(Object window, String javaHome) throws WindowHandleException, OutOfMemoryError;
    protected native int nativeCreateJhoHelperWindow(int hWnd, Object hJvmQueue) throws NativeDllException;
    protected native void nativeSendCompName(String sCompName, int hWnd) throws NativeDllException, OutOfMemoryError;
    protected native void nativeSendText(String sText, int hWnd) throws NativeDllException, OutOfMemoryError;
    protected native int nativeGetJhoHelperWindowHandle(int hWnd);
    protected native void nativeNotifyvGO(int hWnd) throws NativeDllException;
    

    /////////////////////////////////////////////////////////////////////
    //
    ApplicationWindow(Jho parent)
    {
        this.parent = parent;
    }
    
    /////////////////////////////////////////////////////////////////////
    // Create the JHOHelperWindow for this VGOJVM's HWND.
    //
    public int createJhoHelperWindow(int hWnd, Object hJvmQueue)
    {
        // Returns 0 when the native call fails; the exception is logged, not rethrown.
        try {
            return nativeCreateJhoHelperWindow(hWnd, hJvmQueue);
        }
        catch (NativeDllException dllexc) {
            logger.error("createJhoHelperWindow failed: ", dllexc);
        }
        return 0;
    }

    /////////////////////////////////////////////////////////////////////
    // Called when vGOJVM loads the Java HO:
    //
    public boolean attach(Component window, int windows_hWnd, int JHOHelperHandlerDlg) throws VgoJhoException
    {
        // The fields are set before the native lookup, so even a false return leaves window, both
        // handles and windowName updated.
        this.window = window;
        this.windows_hWnd = windows_hWnd;
        this.JHOHelperHandlerDlg = JHOHelperHandlerDlg;
        this.windowName = this.window.getName();
        
        // The handler dialog handle, not windows_hWnd, is the value the native side resolves into
        // the helper window.
        JHOHelperWindow = nativeGetJhoHelperWindowHandle(this.JHOHelperHandlerDlg);
        
        if (JHOHelperWindow == 0) {
        	// may have a problem...
            if (logger.isErrorEnabled()) {
                logger.error("attach returning false because nativeGetJhoHelperWindowHandle returned 0");
            }
            // Returning here skips both building the tree and notifying the native side.
            return false;            
        }

        // The Root node initializes itself to the component's tree
        getRoot(true);

        if (logger.isInfoEnabled()) {
            logger.info("Notifying of component \"" + window.getClass().getName() + "\" : \"" + windowName + "\" through window " + Integer.toHexString(JHOHelperWindow));
        }

        // Assuming high debug, lets see the whole thing...
        if (logger.isDebugEnabled()) {
            logger.debug(window);
        }
           
        // Notification comes only after the tree has been built above.
        nativeNotifyvGO(this.JHOHelperHandlerDlg);
        
        if (logger.isInfoEnabled()) {
            logger.info("Application Window added and native code notified");
        }
        return true;
    }
    
    /////////////////////////////////////////////////////////////////////
    //
    public int getJHOHelperHandlerDlg()
    {
        return JHOHelperHandlerDlg;
    }
    
    /////////////////////////////////////////////////////////////////////
    //
    public int getJHOHelperWindow() 
    {
        return JHOHelperWindow;
    }
    
    /////////////////////////////////////////////////////////////////////
    //
    public Jho getParent()
    {
        return parent;
    }

    /////////////////////////////////////////////////////////////////////
    //
    public Component getWindow() 
    {
        return window;
    }
 
    /////////////////////////////////////////////////////////////////////
    //
    public String getWindowName()
    {
        return windowName;
    }
    
    /////////////////////////////////////////////////////////////////////
    //
    public void hierarchyChanged()
    {
        // Drops the cached tree, so the next getRoot(false) builds a fresh one; getRoot() and
        // getRoot(true) rebuild regardless.
        synchronized (rootSync) {
            root = null;
        }
    }
    
    /////////////////////////////////////////////////////////////////////
    //
    public ComponentTreeRoot getRoot() 
    {
        // Always rebuilds, so every caller sees the current hierarchy at the cost of walking the
        // whole component tree.
        return getRoot(true);
    }
    
    /////////////////////////////////////////////////////////////////////
    //
    public ComponentTreeRoot getRoot(boolean refresh) 
    {
        synchronized (rootSync) {
            // With refresh false the cached tree is reused, unless none was built yet or
            // hierarchyChanged cleared it.
            if (root == null || refresh) {
                root = new ComponentTreeRoot( this );
                if (logger.isDebugEnabled()) {
                    logger.debug(root);
                }
            }
            return root;
        }
    }
    
    /////////////////////////////////////////////////////////////////////
    //
    public int getWindows_hWnd() 
    {
        return windows_hWnd;
    }

    /////////////////////////////////////////////////////////////////////
    //
    protected abstract int getHWnd(Window window) throws WindowHandleException;
        
    /***************************************************************************************************************************************************
     ***************************************************************************************************************************************************
     ***************************************************************************************************************************************************
     ***************************************************************************************************************************************************
     ***************************************************************************************************************************************************
     ***************************************************************************************************************************************************/
    
    /////////////////////////////////////////////////////////////////////
    //
    protected boolean getComps( Object hJvmQueue, int VgoJvm_JHOHelperWindow )
    {
        if (logger.isInfoEnabled()) {
            logger.info("getComps(" + VgoJvm_JHOHelperWindow + ")");
        }
        
        // The queue is typed Object; anything other than an AWT EventQueue ends the call with
        // false before any work is queued.
        if (!(hJvmQueue instanceof EventQueue)) {
            if (logger.isErrorEnabled()) {
                logger.error("getComps(" + hJvmQueue + ", " + VgoJvm_JHOHelperWindow + ") EventQueue is not valid");
            }
            return false;
        }
        
        // we want to refresh our node tree when this data is requested.
        EventDispatchRunner runnable = new EventDispatchRunner( (EventQueue)hJvmQueue ) {
            // result starts FALSE and becomes TRUE only after every ControlId has been sent, so an
            // exception partway through gives false even though earlier names already went out.
            public void run() {
                result = Boolean.FALSE;
                logger.debug(getClass().getName() + " run" );
                int handlerPtr = VgoJvm_JHOHelperWindow;     // gotta localize for access by inner class.
                try {
                    // getRoot() rebuilds the tree, so the list reflects the hierarchy at the time
                    // of the request.
                    ComponentTreeRoot rootNode = getRoot();
                    List controlIds = rootNode.getControlIds();
                    Iterator iter = controlIds.iterator();
                    while (iter.hasNext()) {
                        ControlId controlId = (ControlId) iter.next();
                        // Each id goes out as its string form in a separate native call; a
                        // NativeDllException here lands in the catch below.
                        nativeSendCompName( controlId.toString(), handlerPtr );
                    }
                    if (logger.isInfoEnabled()) {
                        logger.info("getComps sent " + controlIds.size() + " controlIds");
                    }
                    result = Boolean.TRUE;
                }
                catch ( Exception exception ) {
                    logger.error( "getComps( " + handlerPtr + " ) failed: ", exception );
                }
            }
        };
       // The value from runAndWait is cast to Boolean; run sets result to a Boolean at its start,
       // so every path through it leaves one there.
       return ((Boolean)runnable.runAndWait()).booleanValue(); 
    }
    
    /////////////////////////////////////////////////////////////////////
    //
    protected boolean getComboItems(Object hJvmQueue, int VgoJvm_JHOHelperWindow, String componentName)
    {
        if (logger.isInfoEnabled()) {
            logger.info("getComboItems(" + VgoJvm_JHOHelperWindow + "," + componentName + ")");
        }
        
        if (!(hJvmQueue instanceof EventQueue)) {
            if (logger.isErrorEnabled()) {
                logger.error("getComboItems(" + hJvmQueue + "," + VgoJvm_JHOHelperWindow + ", " + componentName + ") EventQueue is not valid");
            }
            return false;
        }

        EventDispatchRunner runnable = new EventDispatchRunner( (EventQueue)hJvmQueue ) {
            // result stays FALSE when the component cannot be found or is of any type other than
            // the four list kinds handled below.
            public void run() {
                result = Boolean.FALSE;
                logger.debug(getClass().getName() + " run" );
                int handlerPtr = VgoJvm_JHOHelperWindow;     // gotta localize for access by inner class.
                try {
                    String compName = null;
                    
                    // Parsing the name or locating the component can raise
                    // InvalidControlIdException, which is caught below and gives false.
                    ControlId controlId = new ControlId( componentName );
                    
                    ComponentTreeRoot rootNode = getRoot();
                    Component targetComponent = rootNode.getTargetComponent(controlId );                    
                    // Items are sent one per native call in index order. An empty list sends
                    // nothing yet still counts as success; a combo holding A and B produces two
                    // calls, A then B, and a true result.
                    if (targetComponent instanceof JComboBox) {
                        JComboBox combo = (JComboBox)targetComponent;
                        int count = combo.getItemCount();
                        if (count > 0) {
                            for (int i=0; i < count; i++) {
                                Object item = combo.getItemAt(i);
                                // Combo items are arbitrary objects, so toString() gives the text;
                                // a null item raises an exception that the general catch turns
                                // into false.
                                nativeSendCompName( item.toString(), handlerPtr );
                            }
                        }
                        result = Boolean.TRUE;                    
                    }
                    else if (targetComponent instanceof JList) {
                        JList combo = (JList)targetComponent;
                        ListModel model = combo.getModel();
                        int count = model.getSize();
                        if (count > 0) {
                            for (int i=0; i < count; i++) {
                                String item = model.getElementAt(i).toString();
                                nativeSendCompName( item, handlerPtr );
                            }
                        }
                        result = Boolean.TRUE;                        
                    }
                    else if (targetComponent instanceof java.awt.List) {
                        java.awt.List combo = (java.awt.List)targetComponent;
                        int count = combo.getItemCount();
                        if (count > 0) {
                            for (int i=0; i < count; i++) {
                                String item = combo.getItem(i);
                                nativeSendCompName( item, handlerPtr );
                            }
                        }
                        result = Boolean.TRUE;                        
                    }
                    else if (targetComponent instanceof Choice) {
                        Choice combo = (Choice)targetComponent;
                        int count = combo.getItemCount();
                        if (count > 0) {
                            for (int i=0; i < count; i++) {
                                String item = combo.getItem(i);
                                nativeSendCompName( item, handlerPtr );
                            }
                        }
                        result = Boolean.TRUE;                        
                    }
                }
                catch ( InvalidControlIdException icie) {
                    logger.error( "getComboItems( " + handlerPtr + ", " + componentName + " ) failed to locate component.", icie );
                }
                catch ( Exception exception ) {
                    logger.error( "getComboItems( " + handlerPtr + ", " + componentName + " ) failed: ", exception );
                }
            }
         };
        return ((Boolean)runnable.runAndWait()).booleanValue();
    }
    
    /**
     * Highlights (bCmd true) or restores (bCmd false) a component found by name on the given event
     * queue; it returns true only when showComponentBounds completes.
     */
    protected boolean highlight(Object hJvmQueue, String componentName, boolean bCmd)
    {
        if (logger.isInfoEnabled()) {
            logger.info("highlight(" + componentName + "," + bCmd + ")");
        }
        
        if (!(hJvmQueue instanceof EventQueue)) {
            if (logger.isErrorEnabled()) {
                logger.error("highlight(" + hJvmQueue + ", " + componentName + ", " + bCmd + ") EventQueue is not valid");
            }
            return false;
        }

        EventDispatchRunner runnable = new EventDispatchRunner( (EventQueue)hJvmQueue ) {
            public void run() {
                result = Boolean.FALSE;
                logger.debug(getClass().getName() + " run" );
                try {
                    if (logger.isDebugEnabled()) { 
                        logger.debug("RunnableHighlight run");
                    }
                    ComponentTreeRoot rootNode = getRoot();
                    // Here the name string goes straight to getTargetComponent without first being
                    // turned into a ControlId.
                    Component targetComponent = rootNode.getTargetComponent(componentName);
                    // Details are logged only at info level and only for a component not yet in
                    // reversedComponents. Restoring keeps the key with a null value, so each
                    // component is logged at most once per window.
                    if (logger.isInfoEnabled() &&
                            (reversedComponents == null ||
                            !reversedComponents.containsKey(targetComponent))) {
                        logComponentInfo(targetComponent);
                    }
                    // Highlighting twice without a restore, or restoring without a highlight,
                    // throws ComponentHighlightException and gives false.
                    showComponentBounds(targetComponent, bCmd);
                    result = Boolean.TRUE;
                }
                catch ( InvalidControlIdException icie) {
                    logger.error( "highlight( " + componentName + ", " + bCmd + " ) failed to locate component.", icie );                    
                }
                catch ( ComponentHighlightException che) {
                    logger.error( "highlight( " + componentName + ", " + bCmd + " ) failed:", che );
                }
            }
        };
        return ((Boolean)runnable.runAndWait()).booleanValue();
    }

    protected abstract boolean getText( Object queue, int winhWnd, String name );
    
    protected abstract boolean getScreenBounds(Object event_queue, int winhWnd, String sCompName);

    protected abstract boolean getItemWindow(Object event_queue, int winhWnd, String sCompName);

    protected abstract boolean requestFocus( Component component );
    
    protected abstract boolean inject(Object hJvmQueue, String javaName, String sUserData, int winhWnd);

    protected abstract boolean match(Object hJvmQueue, String javaName, String matchString, int winhWnd);

    

    /***************************************************************************************************************************************************
     ***************************************************************************************************************************************************
     ***************************************************************************************************************************************************
     ***************************************************************************************************************************************************
     ***************************************************************************************************************************************************
     ***************************************************************************************************************************************************/

    /////////////////////////////////////////////////////////////////////
    // This MUST be called on the swing event dispatch thread.
    //
    private void showComponentBounds( Component targetComponent, boolean bCmd ) throws ComponentHighlightException
    {
        if (reversedComponents == null) {
            reversedComponents = new HashMap();
        }
        // Highlighting works by flipping visibility: a visible component is hidden and a hidden
        // one is shown, with the earlier state stored for the restore.
        if (bCmd == true){
            // found the new component
            if ( reversedComponents.containsKey( targetComponent )) {
                // if the indicators have changed then this component's visibility was changed since last go around
                HighlightIndicators indicators = (HighlightIndicators) reversedComponents.get( targetComponent );
                // A null value means the component was highlighted and already restored, so it may
                // be highlighted again; a non-null value means it is still flipped.
                if (indicators != null) {
                    // this component is still highlighted... so cannot highlight again
                    throw new ComponentHighlightException( this, targetComponent );
                }
            }
            HighlightIndicators indicators = new HighlightIndicators( targetComponent );
            reversedComponents.put( targetComponent, indicators );
            // Example: a visible button gives indicators.getVisible() true and is set invisible;
            // the restore later sets it visible again.
            targetComponent.setVisible( !indicators.getVisible() );
        }
        else {
            // reversing
            HighlightIndicators indicators;
            // remove returns null both for a component never highlighted and for one already
            // restored, so either case throws.
            indicators = (HighlightIndicators)reversedComponents.remove( targetComponent );
            if (indicators == null) {
                throw new ComponentHighlightException( this, targetComponent );
            }
            targetComponent.setVisible( indicators.getVisible() );
            // The key goes back with a null value, which marks the component as seen and lets a
            // later highlight proceed.
            reversedComponents.put( targetComponent, null );
        }        
    }

    private void logComponentInfo( Component targetComponent )
    {
        // Builds one message with lines separated by CRLF and a tab: the component, its class,
        // each superclass up to Object with one more dot per level, then every public method
        // including inherited ones.
        StringBuffer msg = new StringBuffer();
        msg.append(targetComponent).append("\r\n\t");
        Class componentClass = targetComponent.getClass();
        msg.append(componentClass).append("\r\n\t");
        Class parent = componentClass.getSuperclass();
        // Example: for a JButton the AbstractButton line gets one dot, the next superclass two,
        // and so on up to Object.
        int indent = 1;
        while (parent != null) {
            for (int i = 0; i < indent; i ++) {
                msg.append('.');
            }
            msg.append(parent).append("\r\n\t");
            parent = parent.getSuperclass();
            indent++;
        }
        Method[] methods = componentClass.getMethods();
        for (int i = 0; i < methods.length; i ++) {
            msg.append(methods[i]).append("\r\n\t");
        }                    
        logger.info(msg);          
    }
    
    /////////////////////////////////////////////////////////////////////
    //
    public synchronized InjectorThread getInjector( )
    {
        // There is at most one injector per window: the first call creates and starts it, and
        // later calls return the same thread until stopInjector clears it. Both methods
        // synchronize on this object, so a start and a stop cannot interleave.
        if (injectorThread == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Starting Injector Thread for " + this);
            }
            injectorThread = new InjectorThread( this );
            injectorThread.start();        
        }
        return injectorThread;
    }

    /////////////////////////////////////////////////////////////////////
    //
    public synchronized void stopInjector( )
    {
        if (injectorThread != null) {
            if (logger.isInfoEnabled()) {
                logger.info("Stopping Injector Thread for " + this);
            }
            // The reference is dropped after stopRunning, so the next getInjector starts a new
            // thread instead of returning the stopped one.
            injectorThread.stopRunning();
            injectorThread = null;
        }
    }
    
    /////////////////////////////////////////////////////////////////////
    //
    public String toString()
    {
        // The format is class:name:dialog:hWnd:depth, with handles in decimal and the depth shown
        // as '-' when no tree is cached, for example after hierarchyChanged.
        return this.getClass().getName() + ":" + windowName + ":" + JHOHelperHandlerDlg + ":" + windows_hWnd + ":" + (root == null ? "-" : String.valueOf(root.getDepth()));
    }
    
/*******************************************************************************************************************************************************
 *******************************************************************************************************************************************************
 *******************************************************************************************************************************************************
 *******************************************************************************************************************************************************
 *******************************************************************************************************************************************************
 *******************************************************************************************************************************************************/    
    
    /////////////////////////////////////////////////////////////////////
    // Remembers a component's visibility before it was highlighted.
    //
    class HighlightIndicators 
    {
        /**
         * Visibility at the moment the highlight began; set at construction and never changed.
         */
        private boolean visible;
        
        HighlightIndicators( Component component )
        {
            visible = component.isVisible();
        }
        
        boolean getVisible() { return visible; }
    }
}
