/*
 * Registers each operation name with its operation class and prints an Operation's outcome to a
 * stream. A failed operation prints its ID, error and response and stops there. A successful one
 * prints its ID when non-empty, then each result attribute by its runtime type: strings inline,
 * maps as an indented block, and lists as a series of map blocks separated by blank lines.
 * Indentation grows by two spaces per level, so top attributes sit at two spaces, map entries at
 * four and continuation lines at six.
 */
package com.brinotec.vgo.pm.cli;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class CLIOperationParser extends OperationParser {
	public static final String ADD_CREDENTIAL    = "add_credential";
	public static final String MODIFY_CREDENTIAL = "modify_credential";
	public static final String DELETE_CREDENTIAL = "delete_credential";
	public static final String DELETE_USER       = "delete_user";

	public static final String STATUS            = "status";
	public static final String CANCEL            = "cancel";

	public static final String CHECK_SERVER      = "check_server";
	public static final String GET_SETTINGS      = "get_settings";
	public static final String GET_SCHEMA        = "get_schema";
	public static final String SET_SETTINGS      = "set_settings";
	public static final String EXT_SEARCH        = "ext_search";

	/**
	 * The constructor is private, so this factory is the way to get a parser with the full
	 * name-to-class table.
	 */
	public static CLIOperationParser newInstance() throws Exception {
		CLIOperationParser oRet = new CLIOperationParser();
		oRet.addOperation(ADD_CREDENTIAL, com.brinotec.vgo.pm.operations.AddCredentialOperation.class);
		oRet.addOperation(MODIFY_CREDENTIAL, com.brinotec.vgo.pm.operations.ModifyCredentialOperation.class);
		oRet.addOperation(DELETE_CREDENTIAL, com.brinotec.vgo.pm.operations.DeleteCredentialOperation.class);
		oRet.addOperation(DELETE_USER, com.brinotec.vgo.pm.operations.DeleteUserOperation.class);
		oRet.addOperation(STATUS, com.brinotec.vgo.pm.operations.StatusRequestOperation.class);
		oRet.addOperation(CANCEL, com.brinotec.vgo.pm.operations.CancelRequestOperation.class);
		oRet.addOperation(CHECK_SERVER, com.brinotec.vgo.pm.operations.GetStatusOperation.class);
		oRet.addOperation(GET_SETTINGS, com.brinotec.vgo.pm.operations.GetSettingsOperation.class);
		oRet.addOperation(GET_SCHEMA, com.brinotec.vgo.pm.operations.GetSchemaOperation.class);
		oRet.addOperation(SET_SETTINGS, com.brinotec.vgo.pm.operations.SetSettingsOperation.class);
		oRet.addOperation(EXT_SEARCH, com.brinotec.vgo.pm.operations.ExtSearchOperation.class);
		return oRet;
	}

	private CLIOperationParser() {
		super();
	}

	/**
	 * Every element must be a Map, or the cast throws ClassCastException; the assert runs only
	 * when assertions are enabled.
	 */
	private void printCollectionsList(PrintStream out, ArrayList oList) {
		assert oList != null;

		Iterator iter = oList.iterator();
		while (iter.hasNext()) {
			Map map = (Map)iter.next();
			printMap(out, map);
			out.println();
		}
	}

	protected static final String INDENT_LEVEL_ONE = "  ";
	protected static final String INDENT_LEVEL_TWO = INDENT_LEVEL_ONE + INDENT_LEVEL_ONE;
	protected static final String INDENT_LEVEL_THREE = INDENT_LEVEL_TWO + INDENT_LEVEL_ONE;
	/**
	 * Keys and values must be strings. A multi-line value prints its key alone and then each line
	 * at the third indent; for example, k = "a\nb" prints "    k", then "      a" and "      b".
	 */
	private void printMap(PrintStream out, Map oMap) {
		assert out != null && oMap != null;

		Iterator keys = oMap.keySet().iterator();
		while (keys.hasNext()) {
			String strKey = (String)keys.next();
			out.print(INDENT_LEVEL_TWO);

			String strValue = (String)oMap.get(strKey);
			if (strValue == null)
				out.println(strKey + ": <no value!>");
			else {
				// Split drops trailing empty strings, so a value ending in a single newline still
				// counts as one line and prints inline. An empty value prints as "k: ".
				String[] rgstr = strValue.split("\n");
				if (rgstr.length == 1)
					out.println(strKey + ": " + strValue);
				else {
					out.println(strKey);
					for (int i = 0; i < rgstr.length; i++) {
						out.print(INDENT_LEVEL_THREE);
						out.println(rgstr[i]);
					}
				}
			}
		}
	}
	/**
	 * Map and list attributes print their key on its own line before the nested block. A null
	 * value or an unrecognised type is reported in place instead of throwing.
	 */
	public void printResults(PrintStream out, Operation in_operResults) {
		if (!in_operResults.getSuccess()) {
			out.println("Command Failed");
			out.println("  ID: " + in_operResults.getCommandID());
			out.println("  Error: " + in_operResults.getError());
			out.println("  Response: " + in_operResults.getResponse());
			return;
		}

	    String strCommandID = in_operResults.getCommandID();
		if (strCommandID != null && strCommandID.length() > 0)
			out.println("SUCCESS ID: " + strCommandID);
		Operation.CollectionsMap attrMap = in_operResults.getResultAttributes();
		Iterator keys = attrMap.keySet().iterator();
		while (keys.hasNext()) {
			String strKey = (String)keys.next();
			out.print(INDENT_LEVEL_ONE);

			Object oValue = attrMap.get(strKey);
			if (oValue == null)
				out.println(strKey + ": <no value!>");
			else if (oValue instanceof String) {
				out.println(strKey + ": " + oValue);
			} else if (oValue instanceof ArrayList) {
				out.println(strKey);
				printCollectionsList(out, (ArrayList)oValue);
			} else if (oValue instanceof Map) {
				out.println(strKey);
				printMap(out, (Map)oValue);
				out.println();
			} else
				out.println(strKey + ": <unknown type!>");
		}
	}

}
