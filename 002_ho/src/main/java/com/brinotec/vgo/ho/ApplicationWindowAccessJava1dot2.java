/*
 * Window support for older runtimes: the native window handle is read by reflection on the default
 * toolkit, text goes only through the inherited introspective path, and focus is requested with no
 * focusability check.
 */
package com.brinotec.vgo.ho;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.accessibility.AccessibleContext;

/*
 * ApplicationWindow for java 2 thru 1.3
 */
public class ApplicationWindowAccessJava1dot2 extends ApplicationWindowAccessBase
{
    private static FileLogger logger = FileLogger.getLogger( );

    
    /////////////////////////////////////////////////////////////////////
    //
    ApplicationWindowAccessJava1dot2(Jho parent)
    {
        super(parent);
    }
    
    /////////////////////////////////////////////////////////////////////
    // this reflects on the default Toolkit's getNativeWindowHandleFromComponent(Component)
    //
    protected int getHWnd( Window window ) throws WindowHandleException
    {
        // Stays 0 until the reflective call succeeds, and a 0 result is itself treated as failure.
        int nativeWindowHandle = 0;
        Class [] integerParameter = new Class[ 1 ];
        integerParameter[0] = Integer.TYPE;
        Class [] componentParameter = new Class[ 1 ];
        Object [] args = new Object [ 1 ];
        try {
            // Parameter types must match exactly, so the lookup finds only a public
            // getNativeWindowHandleFromComponent that takes a java.awt.Component on the toolkit's
            // runtime class; any other signature gives NoSuchMethodException.
            componentParameter[0] = Class.forName( "java.awt.Component" );
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Class toolkitClass = toolkit.getClass();
            Method getNativeWindowHandleFromComponent = toolkitClass.getMethod("getNativeWindowHandleFromComponent", componentParameter);
            args[0] = window;
            // The result is cast to Integer; any other return type raises ClassCastException,
            // which the last catch wraps.
            Integer windowHandle = (Integer)getNativeWindowHandleFromComponent.invoke(toolkit, args);
            nativeWindowHandle = windowHandle.intValue();
            if (nativeWindowHandle == 0) {
                throw new WindowHandleException(window);
            }
        }
        catch (ClassNotFoundException e) {
            // Each failure, whether named in its own catch or not, is rethrown as a
            // WindowHandleException that carries the window and the cause.
            throw new WindowHandleException(window, e);
        }
        catch (NoSuchMethodException e) {
            throw new WindowHandleException(window, e);
        }
        catch (SecurityException e) {
            throw new WindowHandleException(window, e);
        }
        catch (InvocationTargetException e) {
            throw new WindowHandleException(window, e);
        }
        catch (IllegalAccessException e) {
            throw new WindowHandleException(window, e);
        }
        catch (Exception e) {
            throw new WindowHandleException(window, e);
        }
        return nativeWindowHandle;
    }

    
    /////////////////////////////////////////////////////////////////////
    //
    protected boolean injectText( Component targetComponent, AccessibleContext accessibleContext, String text ) 
    {
        // deal with it thru introspection.
        boolean injected = injectIntrospectiveText( targetComponent, text );
        // The accessible context is passed in, but text still goes only through
        // injectIntrospectiveText, and its result is returned unchanged.
        return injected;
    }

    
    /////////////////////////////////////////////////////////////////////
    //
    protected boolean injectText( Component targetComponent, String text ) 
    {
        boolean injected = injectIntrospectiveText( targetComponent, text );
        return injected;
    }



    /////////////////////////////////////////////////////////////////////
    //
    protected boolean requestFocus( Component component ) 
    {
    		// The object might not be focusable, but they may still have setFocus(), so just call it and return true
    		component.requestFocus();
    		return true;
    }
    
    
}
