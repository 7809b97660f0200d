package com.brinotec.vgo.pm.cli;

import com.brinotec.vgo.pm.exceptions.UnknownOperationException;

import java.util.HashMap;

/**
 * Used to parse text string into a PM Operation.
 * 
 */
public class OperationParser {
	// Instance fields.
	private HashMap		    m_htOps			= new HashMap();
	/**
	 * One map shared by every parser, created on first use; every operation started without
	 * options gets this same instance.
	 */
	private static Operation.StringMap	m_emptyMap      = null;

	/**
	 * Adds an operation to the parser.  After an operation has been added, it
	 * is recognized by parser and can parse (or be searched for in a string)
	 * based on the name that was specified.
	 * @param  strOper          name of the operation.
	 * @param  oper             class that implements the Operation interface
	 * @throws RuntimeException
	 */
	public void addOperation(String strOper, Class oper) throws Exception {
      // The name must be non-empty because it becomes the lookup key; an empty name could never be
      // typed as an operation.
      if (strOper == null || strOper.length() == 0 || oper == null) {
        CliDebug.LoggedThrow("OperationParser.addOperation:", new IllegalArgumentException("Parameters cannot be null."));
      }
		// Keys are stored lowercase, so every lookup must lowercase the name first or it will not
		// match.
		m_htOps.put(strOper.toLowerCase(), oper);
	}
	/**
	 * Determines if an operation has been added to the parser.
	 * @param  strOper       valid operation name
	 * @return fExist        true if operation exist.
	 */
	private Boolean isOperationValid(String strOper) {
		assert(strOper != null);
		// Keys were lowercased on insert, so strOper must already be lowercase here.
		return new Boolean(m_htOps.containsKey(strOper));  // must be lowercase.
	}
	/**
	 * Returns an instuance of an operation class that was specified by the 
	 * specified operation name.
	 * @param  strOper          name that was specifed when OperationParser.addOperation()
	 *                          was called.
	 * @return oper             an operation class.
	 * @throws UnknownOperationException
	 *         if operation name is not valid.
	 * @throws InstantiationException
	 *         if the class referred to by m_htOps[] cannot be instantiated.
	 * @throws IllegalAccessException
	 *         if the method (default constructor) is not accessible.
	 * @throws RuntimeException
	 */
	private Operation getOperation(String strOper) throws InstantiationException, IllegalAccessException, Exception {
		assert(strOper != null);
		strOper = strOper.toLowerCase();  // lowercase operation.
		if (!isOperationValid(strOper).booleanValue()) {
			CliDebug.LoggedThrow("OperationParser.getOperation", new UnknownOperationException(strOper));
		}
        Class op = (Class) m_htOps.get(strOper);
        // Each call makes a new instance, so the class needs an accessible no-argument
        // constructor.
		return (Operation) op.newInstance();
	}
	/**
	 * Converts an input string into an array of strings (args).
	 * @param  strInstr         input text.
	 * @return rgStr            the arguments.
	 */
	private String[] parseToArgs(String strInstr) {
		// Whitespace outside quotes becomes a single '\n' separator. Quotes are removed and toggle
		// quoting. A doubled quote inside quotes keeps one literal quote, and \" keeps a literal
		// quote. For example a "b c" d\"e gives {a, b c, d"e}.
		assert(strInstr != null);
		StringBuffer sb = new StringBuffer(strInstr);
		Boolean fInQuotes = Boolean.FALSE;
		for (int i = 0; i < sb.length(); ) {
			if (Character.isWhitespace(sb.charAt(i))) {
				if (!fInQuotes) {
					// Runs of whitespace collapse to one separator. Leading whitespace still
					// leaves an empty first argument: "  add" gives {"", add}.
					sb.setCharAt(i++, '\n');
					while (i < sb.length() && Character.isWhitespace(sb.charAt(i))) {
						sb.deleteCharAt(i);
					}
				} else {
					i++;
				}
			} else if (sb.charAt(i) == '"') {
				sb.deleteCharAt(i);
				if (fInQuotes) {
					// Closing quote followed by another quote: skip past it so it stays as a
					// literal character, and quoting goes on.
					if (i < sb.length() && sb.charAt(i) == '"') {
						i++;
						continue;
					}
				}
				fInQuotes = new Boolean(!fInQuotes.booleanValue());
			} else if (sb.charAt(i) == '\\') {
				i++;
				if (i < sb.length() && sb.charAt(i) == '"') {
					// Drop the backslash. i already points past the quote, so the quote is kept as
					// text.
					sb.deleteCharAt(i - 1);
				}
			} else {
				i++;
			}
		}
		// A newline kept inside quotes also splits here. Trailing empty strings are dropped, but
		// leading and inner ones remain, e.g. a "" b gives {a, "", b}.
		return sb.toString().split("\n");
	}
	/**
	 * This is the parse method.  Given an input string, this method will split the string into individual 
	 * "args".
	 * @param  strInstr         input text.
	 * @return oper             an operation.
	 * @throws RuntimeException
	 */
	public Operation parse(String strInstr) throws InstantiationException, IllegalAccessException, Exception {
      if (strInstr == null || strInstr.length() == 0) {
        CliDebug.LoggedThrow("OperationParser.parse", new IllegalArgumentException("Parameter cannot be null or empty."));
      }
		Operation oper = null;
		String[] rgstr = parseToArgs(strInstr);
		// Reordering swaps in place, so afterwards rgstr[0] is the operation name, which
		// getOperation relies on.
		ReorderResult rr = reorderInstruction(rgstr);
		if (rr.getSuccess() == false) {
			  CliDebug.LoggedThrow("OperationParser.parse", new IllegalArgumentException(rr.getErrorMessage()));
		}
		oper = getOperation(rgstr[0]);
		if (rgstr.length > 1) {
			// Options start at index 1; whatever sat at index 0 was moved into the operation's old
			// slot.
			oper.init(rgstr, 1);
		} else {
			oper.init(getEmptyMap());
		}
		return oper;
	}
	/**
	 * Returns an instance of an operation with the specified operation name.
	 * No options will be added to the operation.
	 * @param  strOper       operation name.
	 * @return oper		     return operation.
	 * @throws RuntimeException
	 */
	public Operation parseNoOpt(String strOper) throws InstantiationException, IllegalAccessException, Exception {
		// Passes the shared empty map rather than a new one.
		return parse(strOper, getEmptyMap());
	}
	/**
	 * Returns an instance of an operation with the specified operation
	 * name and options.
	 * @param  strOper          operation name.
	 * @param  options          operation options.
	 * @return oper             operation.
	 * @throws RuntimeException
	 */
	public Operation parse(String strOper, Operation.StringMap options) throws InstantiationException, IllegalAccessException, Exception {
        if (strOper == null || strOper.length() == 0) {
	        CliDebug.LoggedThrow("OperationParser.parse", new IllegalArgumentException("Parameter 1 cannot be null or empty."));
        }
        if (options == null) {
	        CliDebug.LoggedThrow("OperationParser.parse", new IllegalArgumentException("Parameter 2 cannot be null."));
        }
		// getOperation lowercases the name, so lookup here ignores case.
		Operation oper = getOperation(strOper);
		oper.init(options);
		return oper;
	}
	/**
	 * Returns the empty map.
	 * @return empty map.
	 */
	protected Operation.StringMap getEmptyMap() {
		if (m_emptyMap == null) {
			m_emptyMap = new Operation.StringMap();
		}
		return m_emptyMap;
	}
	/**
	 * Looks for a valid operation name in the array of "args".
	 * @param  args
	 *         array elements are expected to come from the command
	 *         line.  e.g. PMCL.exe -url https://pm.example/user.asmx
	 *         would generate this array: {-url,https://pm.example/user.asmx}
	 * @return result of the reorder attempt.
	 * @throws IllegalArgumentException
	 * @throws RuntimeException
	 */
	public ReorderResult reorderInstruction(String[] args) throws IllegalArgumentException,  Exception {
		/*
		 * For each argument, check to see if that element is a valid operation name.
		 * If it is an operation name, swap that element with the first element,
		 * so the operation name ends up first in the array.
		 * This allows the developer to specify arguments in any logical order.
		 */
      if (args == null || args.length == 0) {
        CliDebug.LoggedThrow("OperationParser.reorderInstruction", new IllegalArgumentException("Parameter list cannot be null."));
      }
		boolean fFound = false;
		// Try to find an operation.
		for (int i = 0; i < args.length; ++i) {
			// Keys are lowercase, so the argument is lowercased to match in any case.
			if (isOperationValid(args[i].toLowerCase())) {
				// If found more than one operation, report failure.
				if (fFound) {
					// Earlier swaps have already been applied, so args may be partly reordered
					// when this failure is returned.
					return new ReorderResult("Multiple operations specified.  Use -f for batch mode.");
				}
				//Permute select element with first element.
				String strOp = args[i];
				args[i] = args[0];
				args[0] = strOp;
				fFound = true;
			}
		}
		if (!fFound) {
			return new ReorderResult("No operation specified.  Please specify a valid operation.");
		}
		return new ReorderResult();
	}
}
