/*
 * Serves the native side's requests on an attached window. Requests that read or test a control
 * run synchronously on the given EventQueue through runOnQueue and return its boolean. inject only
 * validates its request and queues an Injector, which a separate thread runs later. Controls are
 * resolved from the id string on the queue thread. Text is read and set through public getters and
 * setters found by reflection, with the accessibility API as a fallback, and replies go back
 * through nativeSendText to the given window handle.
 */
package com.brinotec.vgo.ho;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.lang.reflect.Method;

import javax.accessibility.AccessibleAction;
import javax.accessibility.AccessibleContext;

/**
 * Reads, finds, fills and clicks the controls of an attached window for the native side, in the
 * manner of getComps: each call's work runs on the queue it is given, and the control is found by
 * the id string that getComps sent. A property id ("title,...,=property") names a bean property of
 * the attached window.
 */
public abstract class ApplicationWindowAccessBase extends ApplicationWindow
{
    private static FileLogger logger = FileLogger.getLogger( );

    ApplicationWindowAccessBase(Jho parent)
    {
        super(parent);
    }

    /**
     * Subclasses set the text, using the accessible context when the control has one; apply
     * chooses which overload is called.
     */
    protected abstract boolean injectText( Component targetComponent, AccessibleContext accessibleContext, String text );

    protected abstract boolean injectText( Component targetComponent, String text );

    /////////////////////////////////////////////////////////////////////
    // Calls the component's public setText(String); true when it ran.
    //
    protected boolean injectIntrospectiveText( Component targetComponent, String text )
    {
        try {
            // Returns false when the component has no public setText(String); an exception from
            // the call is logged and also gives false.
            return invoke( targetComponent, "setText", text ) != NOT_FOUND;
        }
        catch (Exception e) {
            logger.warn( "injectIntrospectiveText() failed for " + targetComponent.getClass().getName(), e );
            return false;
        }
    }

    /////////////////////////////////////////////////////////////////////
    //
    protected boolean getText( Object queue, final int winhWnd, String name )
    {
        return runOnQueue( "getText", queue, name, new Work() {
            boolean run( ControlId controlId ) throws Exception {
                String text = readText( controlId );
                // A null text is sent as an empty string, so the native side gets a reply either
                // way.
                nativeSendText( text == null ? "" : text, winhWnd );
                return true;
            }
        });
    }

    /////////////////////////////////////////////////////////////////////
    //
    protected boolean getScreenBounds( Object event_queue, final int winhWnd, String sCompName )
    {
        return runOnQueue( "getScreenBounds", event_queue, sCompName, new Work() {
            boolean run( ControlId controlId ) throws Exception {
                Component component = findControl( controlId );
                // getLocationOnScreen needs a showing component, so a hidden one fails before the
                // call.
                if (!component.isShowing()) {
                    logger.error( "getScreenBounds( " + controlId + " ) the control is not showing" );
                    return false;
                }
                Point location = component.getLocationOnScreen();
                // Sent as x,y,width,height, for example 10,20,80,24 for an 80 by 24 control at
                // 10,20.
                nativeSendText( location.x + "," + location.y + "," + component.getWidth() + "," + component.getHeight(), winhWnd );
                return true;
            }
        });
    }

    /////////////////////////////////////////////////////////////////////
    //
    protected boolean getItemWindow( Object event_queue, final int winhWnd, String sCompName )
    {
        return runOnQueue( "getItemWindow", event_queue, sCompName, new Work() {
            boolean run( ControlId controlId ) throws Exception {
                Component component = findControl( controlId );
                // A window counts as its own window; any other control reports the window that
                // contains it.
                Window window = (component instanceof Window) ? (Window)component : Jho.getParentWindow( component );
                nativeSendText( String.valueOf( getHWnd( window ) ), winhWnd );
                return true;
            }
        });
    }

    /////////////////////////////////////////////////////////////////////
    // Queues CLEAR, INJECT or CLICK for the injector thread and returns at once.
    //
    protected boolean inject( Object hJvmQueue, String javaName, String sUserData, int winhWnd )
    {
        // Validation happens here, before queuing, because the Injector runs later and cannot
        // report back.
        int subCommand = subCommand( sUserData );
        if (subCommand != JHO_SUBCMD_CLEAR && subCommand != JHO_SUBCMD_INJECT && subCommand != JHO_SUBCMD_CLICK) {
            logger.error( "inject( " + javaName + " ) unknown sub-command" );
            return false;
        }
        if (!(hJvmQueue instanceof EventQueue)) {
            logger.error( "inject(" + hJvmQueue + ", " + javaName + ") EventQueue is not valid" );
            return false;
        }
        try {
            ControlId controlId = new ControlId( javaName );
            // The text is everything after the first colon, so n:a:b injects a:b; CLEAR always
            // uses empty text.
            String text = (subCommand == JHO_SUBCMD_CLEAR) ? "" : sUserData.substring( sUserData.indexOf( ':' ) + 1 );
            getInjector().addWork( new Injector( (EventQueue)hJvmQueue, controlId, subCommand, text ) );
            // True only means the work was queued; a later failure is logged by the Injector.
            return true;
        }
        catch (Exception e) {
            logger.error( "inject( " + javaName + " ) failed: ", e );
            return false;
        }
    }

    /////////////////////////////////////////////////////////////////////
    //
    protected boolean match( Object hJvmQueue, String javaName, String matchString, int winhWnd )
    {
        final int subCommand = subCommand( matchString );
        if (subCommand < JHO_SUBCMD_EXIST || subCommand > JHO_SUBCMD_CONTAINSSUBSTRING) {
            logger.error( "match( " + javaName + " ) unknown sub-command" );
            return false;
        }
        // Taken after the first colon, as in inject.
        final String text = matchString.substring( matchString.indexOf( ':' ) + 1 );
        return runOnQueue( "match", hJvmQueue, javaName, new Work() {
            boolean run( ControlId controlId ) throws Exception {
                switch (subCommand) {
                case JHO_SUBCMD_EXIST:
                    return resolve( controlId ) != null;
                case JHO_SUBCMD_NOTEXIST:
                    return resolve( controlId ) == null;
                case JHO_SUBCMD_CONTAINSEXACT:
                    // A null control text never equals the expected text, because that text is
                    // never null.
                    return text.equals( readText( controlId ) );
                default:
                    String controlText = readText( controlId );
                    // A control without text never contains a substring.
                    return controlText != null && controlText.indexOf( text ) >= 0;
                }
            }
        });
    }

    /////////////////////////////////////////////////////////////////////
    // The leading number of "n:text"; JHO_SUBCMD_UNKNOWN when there is none.
    //
    private static int subCommand( String command )
    {
        try {
            // Parses the digits before the first colon, for example 12 for 12:abc; a missing
            // colon, a non-number or a null command all end in the catch.
            return Integer.parseInt( command.substring( 0, command.indexOf( ':' ) ) );
        }
        catch (Exception e) {
            return JHO_SUBCMD_UNKNOWN;
        }
    }

    /**
     * The body of one request; it is given the ControlId parsed from the request's name and runs
     * on the queue thread.
     */
    private abstract static class Work
    {
        abstract boolean run( ControlId controlId ) throws Exception;
    }

    private boolean runOnQueue( final String what, Object queue, final String name, final Work work )
    {
        if (logger.isInfoEnabled()) {
            logger.info( what + "(" + name + ")" );
        }
        if (!(queue instanceof EventQueue)) {
            logger.error( what + "(" + queue + ", " + name + ") EventQueue is not valid" );
            return false;
        }
        // The id is parsed inside run, so parse errors are caught there too; result starts as
        // FALSE, so any exception yields false.
        EventDispatchRunner runnable = new EventDispatchRunner( (EventQueue)queue ) {
            public void run() {
                result = Boolean.FALSE;
                try {
                    result = Boolean.valueOf( work.run( new ControlId( name ) ) );
                }
                catch (InvalidControlIdException icie) {
                    logger.error( what + "( " + name + " ) failed to locate component.", icie );
                }
                catch (Exception exception) {
                    logger.error( what + "( " + name + " ) failed: ", exception );
                }
            }
        };
        // Blocks until the queue has run the work, then returns its result.
        return ((Boolean)runnable.runAndWait()).booleanValue();
    }

    /////////////////////////////////////////////////////////////////////
    // The control of an id; the attached window for a property id. Must run on the queue.
    //
    private Component findControl( ControlId controlId ) throws InvalidControlIdException
    {
        // A missing control surfaces as InvalidControlIdException, which resolve turns into null.
        return controlId.hasProperty() ? getWindow() : getRoot().getTargetComponent( controlId );
    }

    private Component resolve( ControlId controlId )
    {
        try {
            return findControl( controlId );
        }
        catch (InvalidControlIdException e) {
            return null;
        }
    }

    /////////////////////////////////////////////////////////////////////
    // A property's getter; else the role getter, getText() or the accessible name.
    //
    private String readText( ControlId controlId ) throws Exception
    {
        Component component = findControl( controlId );
        Object text;
        if (controlId.hasProperty()) {
            // For the property title, the getter is getTitle.
            text = invoke( component, "get" + capitalize( controlId.getProperty() ), null );
        }
        else if (controlId.getRoleGetter() != null) {
            text = invoke( component, controlId.getRoleGetter(), null );
        }
        else {
            text = invoke( component, "getText", null );
            // The accessible name is used only when no public getText() exists, and it may be
            // null.
            if (text == NOT_FOUND) {
                AccessibleContext context = component.getAccessibleContext();
                text = (context == null) ? null : context.getAccessibleName();
            }
        }
        // Reached only through a missing property or role getter, because the fallback above never
        // leaves NOT_FOUND.
        if (text == NOT_FOUND) {
            throw new InvalidControlIdException( "No text getter for " + controlId );
        }
        return (text == null) ? null : text.toString();
    }

    /**
     * Sentinel for an absent method, kept distinct from null, which a getter may return.
     */
    private static final Object NOT_FOUND = new Object();

    /////////////////////////////////////////////////////////////////////
    // Calls a public method without arguments (arg null) or with one String; NOT_FOUND when absent.
    //
    private static Object invoke( Object target, String methodName, String arg ) throws Exception
    {
        // A null arg means a call with no arguments, so a setter can't be called with null here.
        Method method = WindowScanner.getMethod( target, methodName, arg == null ? new Class[0] : new Class[] { String.class } );
        if (method == null) {
            return NOT_FOUND;
        }
        // Exceptions thrown by the called method arrive wrapped in InvocationTargetException.
        return method.invoke( target, arg == null ? new Object[0] : new Object[] { arg } );
    }

    private static String capitalize( String name )
    {
        // An empty name throws StringIndexOutOfBoundsException.
        return Character.toUpperCase( name.charAt( 0 ) ) + name.substring( 1 );
    }

    /////////////////////////////////////////////////////////////////////
    // One CLEAR, INJECT or CLICK, run by the InjectorThread.
    //
    public class Injector
    {
        private EventQueue queue;
        private ControlId controlId;
        private int subCommand;
        private String text;

        Injector( EventQueue queue, ControlId controlId, int subCommand, String text )
        {
            this.queue = queue;
            this.controlId = controlId;
            this.subCommand = subCommand;
            this.text = text;
        }

        private Component lookUp()
        {
            // The lookup runs on the queue thread; resolve returns null instead of throwing, which
            // the retry loop relies on.
            EventDispatchRunner runnable = new EventDispatchRunner( queue ) {
                public void run() {
                    result = resolve( controlId );
                }
            };
            return (Component)runnable.runAndWait();
        }

        public void inject()
        {
            try {
                // Waits the inject delay first, then retries the lookup up to getRetryMaxAttempts
                // more times; with 3, that means at most four lookups and three waits.
                Thread.sleep( Jho.getInjectDelay() );
                Component found = lookUp();
                for (int i = 0; found == null && i < Jho.getRetryMaxAttempts(); i++) {
                    Thread.sleep( Jho.getRetryTimeout() );
                    found = lookUp();
                }
                if (found == null) {
                    logger.error( this + " did not find the control" );
                    return;
                }
                // A final copy for the anonymous runner.
                final Component target = found;
                EventDispatchRunner runnable = new EventDispatchRunner( queue ) {
                    public void run() {
                        result = Boolean.FALSE;
                        try {
                            result = Boolean.valueOf( apply( target ) );
                        }
                        catch (Exception exception) {
                            logger.error( Injector.this + " failed: ", exception );
                        }
                    }
                };
                // This thread waits until the change has run on the queue.
                boolean done = ((Boolean)runnable.runAndWait()).booleanValue();
                if (done) {
                    if (logger.isInfoEnabled()) logger.info( this + " done" );
                }
                else {
                    logger.error( this + " failed" );
                }
            }
            catch (InterruptedException ie) {
                logger.error( this + " interrupted" );
            }
        }

        private boolean apply( Component target ) throws Exception
        {
            // A click tries the role clicker first, then the first accessible action, then a
            // public doClick().
            if (subCommand == JHO_SUBCMD_CLICK) {
                if (controlId.getRoleClicker() != null) {
                    return invoke( target, controlId.getRoleClicker(), null ) != NOT_FOUND;
                }
                AccessibleContext context = target.getAccessibleContext();
                AccessibleAction action = (context == null) ? null : context.getAccessibleAction();
                if (action != null && action.getAccessibleActionCount() > 0) {
                    return action.doAccessibleAction( 0 );
                }
                return invoke( target, "doClick", null ) != NOT_FOUND;
            }
            if (controlId.hasProperty()) {
                // A property id sets the window's bean property, for example setTitle for title,
                // without moving focus.
                return invoke( target, "set" + capitalize( controlId.getProperty() ), text ) != NOT_FOUND;
            }
            // Focus is requested before any text is set on an ordinary control.
            requestFocus( target );
            if (controlId.getRoleSetter() != null) {
                return invoke( target, controlId.getRoleSetter(), text ) != NOT_FOUND;
            }
            AccessibleContext context = target.getAccessibleContext();
            return (context != null) ? injectText( target, context, text ) : injectText( target, text );
        }

        public String toString()
        {
            // the text may be a password, so it is never shown
            return "Injector(" + controlId + ", sub-command " + subCommand + ")";
        }
    }
}
