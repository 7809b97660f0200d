/*
 * Concrete listener whose addWindow just starts a WindowScanner scan of the component and always
 * reports TRUE.
 */
package com.brinotec.vgo.ho;

import java.awt.Component;

public class WindowListenerJava1dot2 extends WindowListenerBase {
	private static FileLogger logger=FileLogger.getLogger();
    WindowListenerJava1dot2(Jho jho) {
        super(jho);
    }

    protected Boolean addWindow(Component frame){
		WindowScanner.startScan(frame, this);
		return Boolean.TRUE;
	}
}
