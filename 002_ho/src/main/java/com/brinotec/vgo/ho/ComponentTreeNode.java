/*
 * Builds a tree of nodes mirroring an AWT component hierarchy, one node per component. Each node
 * holds the component, its window and a ControlId formed from the parent's id and the component's
 * 1-based position among its siblings. Construction recurses, so creating one node builds its
 * whole subtree at once.
 */
package com.brinotec.vgo.ho;

import java.awt.Component;
import java.awt.Container;

import javax.swing.tree.DefaultMutableTreeNode;

public class ComponentTreeNode extends DefaultMutableTreeNode
{
    private static FileLogger logger = FileLogger.getLogger( );
    /** reference to this leaf's application window */
    protected ApplicationWindow applicationWindow;

    /** reference to the AWT Component represented by this leaf */
    protected Component component = null;   
    
    /** The component's controlId */
    protected ControlId controlId;

    
    
    /////////////////////////////////////////////////////////////////////
    // Constructor.  Creates the framework and then populates it.
    ComponentTreeNode( Component component, ApplicationWindow applicationWindow, ControlId parentId, int childId )
    {
        super(); 
        // The node is its own user object, so getUserObject returns the node itself.
        setUserObject( this );
        this.applicationWindow = applicationWindow;
        this.component = component;
        // controlId must be set before refreshHierarchy, because every child is built with it as
        // its parent id.
        this.controlId = new ControlId(component, parentId, childId);
        refreshHierarchy();
    }    
    
    /////////////////////////////////////////////////////////////////////
    //
    protected void refreshHierarchy()
    {
        // Clearing first means a repeated call rebuilds the children instead of appending a second
        // copy.
        removeAllChildren();
        if (component instanceof Container) {
            Container container = (Container)component;
            int count = container.getComponentCount();
            for (int i=0; i < count; i++) {
                Component subComponent = container.getComponent( i );
                // Child ids start at 1: a container holding three components gives children with
                // ids 1, 2 and 3.
                ComponentTreeNode subNode = new ComponentTreeNode( subComponent, applicationWindow, controlId, i+1 );
                add( subNode );
            }
        }
    }


    /////////////////////////////////////////////////////////////////////
    /** displays the leaf's controlId. */    
    public String toString(  ) 
    {
        return controlId.toString ();
    }
    
    /////////////////////////////////////////////////////////////////////
    //
    public ControlId getControlId()
    {
        return this.controlId ;
    }

}
