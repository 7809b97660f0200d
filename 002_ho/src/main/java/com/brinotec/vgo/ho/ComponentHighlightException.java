package com.brinotec.vgo.ho;

import java.awt.Component;

/**
 * Exception thrown during attempts to highlight components. 
 */
public class ComponentHighlightException extends VgoJhoException
{
    /** Reference to the component that is being highlighted. */
	Component targetComponent;

	/** Reference to the parent {@link ApplicationWindow}. */
	ApplicationWindow applicationWindow;
	
	
	/**
	 * Creates a {@link ComponentHighlightException} object.
	 * 
	 * @param applicationWindow reference to parent application window
	 * @param targetComponent reference to target component 
	 */
	public ComponentHighlightException(ApplicationWindow applicationWindow, Component targetComponent)
	{
		super();
		this.targetComponent = targetComponent;
		this.applicationWindow = applicationWindow;
	}

	
	/** 
	 * Returns the message associated with the object.
	 * 
	 * @return a message describing the situation when this error occurred
	 */
	public String getMessage()
	{
	    StringBuffer message = new StringBuffer();
	    
	    // Built on demand from both toString values, so it reflects the window as it is when read,
	    // not when thrown; the window part includes the current tree depth.
	    message.append(targetComponent.toString())
	        .append(": ")
	        .append(applicationWindow.toString());
	    
        return message.toString();
	}
}
