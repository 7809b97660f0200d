/*
 * Exception that ties a failure to an AWT window; its message is the inherited message followed by
 * the window's string form.
 */
package com.brinotec.vgo.ho;

import java.awt.Window;

public class WindowHandleException extends VgoJhoException {

    private Window window;

    public WindowHandleException(Window w, Exception ex) {
        super(ex);
        window = w;
    }

    public WindowHandleException(Window w) {
        window = w;
    }

    public String getMessage() {
        StringBuffer sb = new StringBuffer();
        // The one-argument constructor passes no message or cause up, so the first part here is
        // whatever the superclass reports for that case.
        sb.append(super.getMessage()).append(": ").append(window.toString());
        return sb.toString();
    }

}
