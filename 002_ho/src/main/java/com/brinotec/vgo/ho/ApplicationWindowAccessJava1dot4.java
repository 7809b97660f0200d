/*
 * Window support for newer runtimes: the native handle comes from a JNI call given the window and
 * the parent's Java home, text is injected through the accessibility API with reflection as a
 * fallback, and focus is requested only for focusable components.
 */
package com.brinotec.vgo.ho;

import java.awt.Component;
import java.awt.Window;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleEditableText;

/*
 * ApplicationWindow for java 1.4 and above
 */
public class ApplicationWindowAccessJava1dot4 extends ApplicationWindowAccessBase
{
    private static FileLogger logger = FileLogger.getLogger( );

    
    /////////////////////////////////////////////////////////////////////
    //
    ApplicationWindowAccessJava1dot4(Jho parent)
    {
        super(parent);
    }
    
    /////////////////////////////////////////////////////////////////////
    // this calls the new JNI code, as in 1.4 there is an API to get the HWND
    //
    protected int getHWnd( Window window ) throws WindowHandleException
    {
        int nativeWindowHandle = nativeGetWindowHandle( window, parent.getJavaHome() );
        // Only -1 counts as failure here; any other value, 0 included, is returned as the handle.
        if (nativeWindowHandle == -1) {
            throw new WindowHandleException(window);
        }
        return nativeWindowHandle;        
    }

    
    /////////////////////////////////////////////////////////////////////
    //
    protected boolean injectText( Component targetComponent, AccessibleContext accessibleContext, String text ) 
    {
        // try AccessibleEditableText API, return true if injected
        boolean injected = injectAccessibleText( accessibleContext, text );
        if (injected == true) {
            return true;
        }
        // try to deal with it thru introspection.
        injected = injectIntrospectiveText( targetComponent, text );
        if (injected == true) {
            return true;
        } 
        // False only when both the accessible attempt and the introspective attempt have failed.
        return false;
    }

    
    /////////////////////////////////////////////////////////////////////
    //
    protected boolean injectText( Component targetComponent, String text ) 
    {
        // This overload has no accessible context, so only the introspective path is tried.
        boolean injected = injectIntrospectiveText( targetComponent, text );
        if (injected == true) {
            return true;
        }
        return false;
    }


    
    /////////////////////////////////////////////////////////////////////
    //
    private boolean injectAccessibleText( AccessibleContext accessibleContext, String text )
    {
        // setTextContents replaces the component's whole text with the given string. A component
        // without editable accessible text yields null here, which logs a warning and returns
        // false so the caller can fall back.
        AccessibleEditableText etextInfo = accessibleContext.getAccessibleEditableText();
        if ( (etextInfo != null) ) {
            etextInfo.setTextContents( text );
            return true;
        }
        logger.warn("injectAccessibleText() failed to get AccessibleEditableText for " + accessibleContext);
        return false;        
    }

    
    /////////////////////////////////////////////////////////////////////
    //
    protected boolean requestFocus( Component component ) 
    {
		// A non-focusable component gets no request and false. Otherwise the result of
		// requestFocusInWindow is returned, and that result is false when the request is certain
		// to fail.
		if (component.isFocusable()) {
			return component.requestFocusInWindow();
		}
		return false;
    }
}
