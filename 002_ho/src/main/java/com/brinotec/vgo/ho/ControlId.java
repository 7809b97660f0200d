package com.brinotec.vgo.ho;

import java.awt.Component;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;

/**
 * Class containing control id, represented as level id values and parameters (name, etc).
 * 
 */
public class ControlId {

	/**
	 * Object used for logging
	 */
	private static FileLogger logger = FileLogger.getLogger();

	/**
	 * Utility constants
	 */
	private static final String NULL_STRING = "null";

	/**
	 * The role text holds "prefix name:" entries, which getRoleMethod parses.
	 */
	private static final String GETTER_PREFIX = "getter=";

	private static final String SETTER_PREFIX = "setter=";

	private static final String CLICKER_PREFIX = "clicker=";

	private static final String PROPERTY_ROLE = "=property";

	private static final char METHOD_NAME_SEPARATOR = ':';

	/**
	 * "Raw" control id string.
	 */
	private String string = null;

	/**
	 * list of level id values identifying the component within its parent/root.
	 */
	private int[] controlId = null;

	/**
	 * component name
	 */
	private String name = null;

	/**
	 * component class name
	 */
	private String classname = null;

	/**
	 * accessibility role
	 */
	private String role = null;

	/**
	 * property name [null if this isn't a property id]
	 */
	private String property = null;

	/**
	 * Constructor parsing a control id string.
	 */
	public ControlId( String id ) throws InvalidControlIdException {

		// save input (for logging)
		string = id;

		// The text has the form "level,name,classname[,role]". At least two commas are required.
		int endOfLevel = id.indexOf( ',' );
		if ( endOfLevel == -1 ) {
			throw new InvalidControlIdException( id );
		}

		int endOfName = id.indexOf( ',', endOfLevel+1 );
		if ( endOfName == -1 ) {
			throw new InvalidControlIdException( id );
		}

		int endOfClassName = id.indexOf( ',', endOfName+1 );
		if ( endOfClassName == -1 ) {
			endOfClassName = id.length();
		}

		// name
		name = id.substring( endOfLevel+1, endOfName );
		// The literal "null" maps back to null, which mirrors how toString appends a null name.
		if ( name.equals( NULL_STRING ) ) {
			name = null;
		}

		// classname
		classname = id.substring( endOfName+1, endOfClassName );

		// role
		if ( endOfClassName < id.length() ) {
			// The role is everything after the third comma, so it may itself contain commas.
			role = id.substring( endOfClassName+1 );
		}

		// level, or property
		String level = id.substring( 0, endOfLevel );
		// A role of exactly "=property" makes the first field a property name. In that case
		// controlId stays null and idString returns null.
		if ( PROPERTY_ROLE.equals( role ) ) {
			property = level;
		}
		else {
			// A non-numeric token makes parseLevel return null.
			controlId = parseLevel( level );
			if ( controlId == null ) {
				throw new InvalidControlIdException( id );
			}
		}
	}

	/**
	 * The levels are the parent's levels plus childId, so parent [1,3] with childId 2 gives
	 * [1,3,2]. Class.toString includes the "class " prefix, and equals compares classname, so
	 * parsed ids must carry that same form. The string field stays null, so toString builds it
	 * lazily.
	 */
	protected ControlId( Component component, ControlId parentId, int childId ) {
		name = component.getName();
		classname = component.getClass().toString();
		role = findRole( component );
		if ( parentId == null ) {
			controlId = new int[1];
			controlId[0] = childId;
		}
		else {
			int[] parentComponentId = parentId.getId();
			controlId = new int[parentComponentId.length + 1];
			System.arraycopy( parentComponentId, 0, controlId, 0, parentComponentId.length );
			controlId[parentComponentId.length] = childId;
		}
	}

	private int[] parseLevel( String level ) {
		int[] id = null;

		// break string into components
		StringTokenizer st = new StringTokenizer( level, ":" );
		// Empty tokens are skipped, so "1::2" gives [1,2] and an empty level gives a zero-length
		// array.
		int length = st.countTokens();
		id = new int[length];

		for ( int i = 0; i < length; ++i ) {

			String token = st.nextToken();
			int position;
			try {
				position = Integer.parseInt( token );
			} catch ( NumberFormatException ex ) {
				return null;
			}
			id[i] = position;
		}

		return id;
	}

	public String findRole( Component component ) {
		AccessibleContext context;
		AccessibleRole role;

		// if not an Accessible component, bail out
		if ( !(component instanceof Accessible) ) {
			logger.warn( "findRole() failed; non-accessible component" );
			return null;
		}

		// standard Accessible callbacks
		Accessible accessible = (Accessible)component;
		context = accessible.getAccessibleContext();
		if ( context == null ) {
			logger.error( "getRole() failed; no accessible context" );
			return null;
		}

		// get a11y role
		role = context.getAccessibleRole();

		// A fixed locale keeps the role text independent of the default locale, so stored ids keep
		// matching.
		return role.toDisplayString( Locale.ENGLISH );
	}

	/**
	 * Accessor for control id.
	 */
	public int[] getId() {
		// Returns the internal array; callers must not modify it.
		return controlId;
	}

	/**
	 * Accessor for control name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Accessor for general type.
	 */
	public String getClassname() {
		return classname;
	}

	/**
	 * Accessor for role.
	 */
	public String getRole() {
		return role;
	}

	/**
	 * Accessor for property name.
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * Is this id for a property?
	 */
	public boolean hasProperty() {
		return property != null;
	}

	/**
	 * Colon-separated level id string.
	 */
	public String idString() {
		if ( controlId == null ) {
			return null;
		}

		StringBuffer idBuf = new StringBuffer();
		for ( int i = 0; i < controlId.length; ++i ) {
			// A separator is appended after every value and the trailing one is removed
			// afterwards, so [1,3,2] becomes "1:3:2".
			idBuf.append( controlId[ i ] ).append( METHOD_NAME_SEPARATOR );
		}
		idBuf.deleteCharAt( idBuf.length()-1 );

		return idBuf.toString();
	}

	/**
	 * Accessor for 'getter' method - present in role string as 'getter=' name ':' ... Example: "Button:getter=myButtonValue::"
	 * @return - String instance
	 */
	public String getRoleGetter() {
		String getter = getRoleMethod( GETTER_PREFIX );
		if ( getter != null ) {
			logger.info( "getRoleGetter() found getter method name - " + getter );
		}
		return getter;
	}

	/**
	 * Accessor for 'setter' method - present in role string as 'setter=' name ':' ... Example: "TextField:setter=myTextFieldValue::"
	 * @return - String instance
	 */
	public String getRoleSetter() {
		String setter = getRoleMethod( SETTER_PREFIX );
		if ( setter != null ) {
			logger.info( "getRoleSetter() found setter method name - " + setter );
		}
		return setter;
	}

	/**
	 * Accessor for 'clicker' method - present in role string as 'clicker=' name ':' ... Example: "Button:clicker=myButtonClicker::"
	 * @return - String instance
	 */
	public String getRoleClicker() {
		String clicker = getRoleMethod( CLICKER_PREFIX );
		if ( clicker != null ) {
			logger.info( "getRoleClicker() found clicker method name - " + clicker );
		}
		return clicker;
	}

	/**
	 * Accessor for special method - present in role string after a specified prefix ending in '=', as name ':' ... Example: "TextField:getter=myTextFieldValue::"
	 * @return - String instance
	 */
	private String getRoleMethod( String methodPrefix) {
		String methodName;

		if ( role == null ) {
			logger.warn( "getRoleMethod( " + methodPrefix + " ) did not find anything" );
			return null;
		}
		if ( role.length() == 0 ) {
			logger.warn( "getRoleMethod( " + methodPrefix + " ) did not find method names" );
			return null;
		}

		// Only the first occurrence of the prefix is used.
		int methodIndex = role.indexOf( methodPrefix );
		if ( methodIndex == -1 ) {
			logger.warn( "getRoleMethod( " + methodPrefix + " ) did not find method name" );
			return null;
		}
		int startIndex = methodIndex + methodPrefix.length();
		if ( startIndex >= role.length() ) {
			logger.warn( "getRoleMethod( " + methodPrefix + " ) did not find method name" );
			return null;
		}

		// The name must be terminated by ':'. For "Button:getter=myButtonValue::" the prefix
		// starts at 7, the name at 14, and the result is "myButtonValue".
		int endIndex = role.indexOf( METHOD_NAME_SEPARATOR, startIndex );
		if ( endIndex == -1 ) {
			logger.warn( "getRoleMethod( " + methodPrefix + " ) did not find method name" );
			return null;
		}
		methodName = role.substring( startIndex, endIndex );

		return methodName;
	}

	/**
	 * String output method.
	 */
	public String toString() {
		// The text is cached. A parsed id returns its input text unchanged, not a rebuilt form.
		if ( string == null ) {
			StringBuffer cid = new StringBuffer();
			if ( controlId != null ) {
				cid.append( idString() );
			}
			else {
				cid.append( property );
			}
			cid.append( "," ).append( name );
			cid.append( "," ).append( classname );
			if ( role != null ) {
				cid.append( "," ).append( role );
			}
			string = cid.toString();
		}

		return string;
	}

	/**
	 * Comparison method.
	 * @param that
	 */
	public boolean equals( Object that ) {

		// type checking
		if ( !(that instanceof ControlId) ) {
			return false;
		}

		// get other control id
		ControlId other = (ControlId)that;

		// compare control id's
		int[] otherId = other.getId();
		// Property ids have no levels, so two property ids match on classname alone; the property
		// name is not compared.
		if ( ( controlId == null && otherId != null ) ||
				( controlId != null && otherId == null ) ) {
			return false;
		}
		else if ( controlId != null && otherId != null )
		{
			if ( controlId.length != otherId.length ) {
				return false;
			}
			for ( int i = 0; i < controlId.length; ++i ) {
				if ( controlId[ i ] != otherId[ i ] ) {
					return false;
				}
			}
		}

		// compare classnames
		if ( !other.getClassname().equals( classname ) ) {
			return false;
		}

		// call it a match
		return true;
	}
}
