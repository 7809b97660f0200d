package com.brinotec.vgo.ho;

import java.awt.Component;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * Special collection of ControlId found using the component tree, with the logic to search/find them.
 */
public class ComponentTreeRoot extends ComponentTreeNode {

	/**
	 * Object used for logging
	 */
	private static FileLogger logger = FileLogger.getLogger();

	/**
	 * Simple constructor.
	 * 
	 * @param parent
	 */
	public ComponentTreeRoot( ApplicationWindow parent ) {
		// The null and 1 are passed through to the superclass; findTargetNode treats the root as
		// position 1 of the first level.
		super( parent.getWindow(), parent, null, 1 );
		if ( logger.isDebugEnabled() ) {
			logger.debug( "ComponentTreeRoot");
		}
	}

	/**
	 * Collect all the ids as a list. The returned list is not a structured tree.
	 * 
	 * @return - List containing the ControlIds of all nodes, in preorder.
	 */
	public List getControlIds() {
		List controlIds = new LinkedList();

		// Preorder lists the root first and each parent before its children, so the order follows
		// the level numbering depth first.
		Enumeration e = this.preorderEnumeration();
		while ( e.hasMoreElements()) {
			ComponentTreeNode node = (ComponentTreeNode)e.nextElement();
			controlIds.add( node.getControlId());
		}

		logger.info( "getControlIds() returning " + controlIds.size() + " controlIds" );
		if ( logger.isDebugEnabled() ) {
			logger.debug( "getControlIds() returning " + controlIds );
		}

		return controlIds;
	}

	/**
	 * Access an object in the tree by id string.
	 * 
	 * @param controlIdString - id string of the desired AWT component.
	 * @return Component - the AWT component.
	 * @throws InvalidControlIdException
	 */
	Component getTargetComponent( String controlIdString ) throws InvalidControlIdException {

		/*
		 * - syntax of id string is comma-separated: level, name, classname[, role]
		 * - level is colon-separated list of integers
		 */

		ControlId controlId = new ControlId( controlIdString );
		return getTargetComponent( controlId );
	}


	/**
	 * Throws rather than returning null, so callers never receive a null component.
	 */
	Component getTargetComponent( ControlId controlId ) throws InvalidControlIdException {
		Component targetComponent = null;

		ComponentTreeNode targetNode = findTargetNode( controlId );
		if ( targetNode == null ) {
			throw new InvalidControlIdException( "Component " + controlId + " not found." );
		}
		targetComponent = targetNode.component;

		return targetComponent;
	}

	/**
	 * Walks the tree by position only and checks the identity once, at the end.
	 */
	private ComponentTreeNode findTargetNode( ControlId controlId ) throws InvalidControlIdException {
		ComponentTreeNode currentNode = this;

		int[] id = controlId.getId();
		// Each level value is a 1-based sibling position. For "1:3:2", level 0 stays on the root,
		// then the walk goes down one step and sideways to the 3rd child, then down again and to
		// the 2nd child.
		for ( int level = 0; level < id.length; ++level ) {
			// A value of 1 or less makes no sideways move, so 0 and negative values resolve to the
			// first sibling.
			int index = id[ level ];

			// move to correct sibling
			for ( int j = 1; j < index; ++j ) {
				currentNode = (ComponentTreeNode)currentNode.getNextSibling();
				if ( currentNode == null ) {
					logger.error( "findTargetNode( " + controlId + " ) failed to find node at: " + level + ";" + index + "(" + j + ")" );
					throw new InvalidControlIdException( "Component " + controlId + " not found." );
				}
			}

			// advance to expanded children
			if ( level < id.length - 1 ) {
				// This relies on getNextNode yielding the first child when the node has children.
				// There is no descent after the last level.
				currentNode =
						(ComponentTreeNode)currentNode.getNextNode();
				if ( currentNode == null ) {
					logger.error( "findTargetNode( " + controlId + " ) failed to find node at: " + level );
					throw new InvalidControlIdException( "Component " + controlId + " not found." );
				}
			}
		}

		// A position-only walk can land on another component when the tree has changed. Equality
		// compares only the levels and the classname; name and role are ignored.
		if ( !currentNode.getControlId().equals( controlId ) ) {
			logger.error( "findTargetNode( " + controlId + " ) found wrong match: " + currentNode );
			throw new InvalidControlIdException( "Component " + controlId + " not found." );
		}

		return currentNode;
	}
}
