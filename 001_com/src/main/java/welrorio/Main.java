package welrorio;

import com.brinotec.vgo.pm.cli.CLICommandParser;
import com.brinotec.vgo.pm.cli.CLIOperationParser;
import com.brinotec.vgo.pm.cli.CLIOptions;
import com.brinotec.vgo.pm.cli.CLIStrings;
import com.brinotec.vgo.pm.cli.Operation;
import com.brinotec.vgo.pm.cli.ProvisioningConnection;
import com.brinotec.vgo.pm.cli.ReorderResult;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

public class Main  {

	private static final String DEFAULT_URL = "http://localhost/v-GO PM Service/UP.asmx";
	private static final String DATE_FORMAT_STRING = "MM/dd/yyyy-HH:mm:ss";
	private static boolean m_fConsoleMode = false;
	private static final SimpleDateFormat m_df = new SimpleDateFormat(DATE_FORMAT_STRING);
	private static Date m_dtExec = null;
	private static CLIOperationParser m_opParser = null;
	private static BufferedReader m_stdin = null;
	
    public static synchronized void main(String[] args) {

    	try {
    		
			m_opParser = CLIOperationParser.newInstance();
			m_stdin = new BufferedReader(new InputStreamReader(System.in));
    		
        	System.out.println(CLIStrings.Banner());
        	
        	// Parse command-line options
        	CLIOptions opt = (CLIOptions)CLICommandParser.Create().Parse(args);
        	
        	// If asked for usage, show usage instructions and get out
        	if (opt.ShowSyntax()) {
        		System.out.println(CLIStrings.Usage());
        		return;
        	}
        	
        	// Validate options
        	ValidateOptions(opt);
        	
        	// Display summary of settings and relevant warnings
        	DisplaySettingsAndWarnings(opt);
        	
        	// Get a stream for the incoming operations
        	BufferedReader br = GetOperationStream(opt);
        	
        	// Connect to the v-GO PM Service
        	ProvisioningConnection connection = 
        	    new ProvisioningConnection(
        	        opt.URL(),
        	        opt.Agent(), 
        	        opt.Username(), 
        	        opt.Password()); 
        	
        	// Now loop through the operations
    		while(true) {
    			
	        	if (m_fConsoleMode) System.out.print("> ");
	        	String strLine = GetNextLine(br);
	        	if (!ContinueProcessing(strLine)) break;
	        	// Blank lines are skipped; ContinueProcessing returns true for them.
	        	if (strLine.length() == 0) continue;
	        	if (ProcessHelp(strLine)) continue;
	        	ProcessOperation(connection, strLine);
    		}

        } catch (Exception ex) {
    		// Any failure during setup or connecting ends the run, printing only the exception
    		// message.
    		System.out.println(ex.getMessage());
        }

    }

	private static void ValidateOptions(CLIOptions opt) {
		
    	// Check to see that all required options were specified.  Ask user for clarification if required
    	if (CLIOptions.NoValue(opt.URL())) {
    		opt.Options().put("url", DEFAULT_URL);
    	}
    	
    	if (CLIOptions.NoValue(opt.Username())) {
 			opt.Options().put("username", System.getProperty("user.name"));
    	}
    	
    	if (CLIOptions.NoValue(opt.Agent())) {
    		try {
    			// See if we can get the computer name as the default for the agent
    			opt.Options().put("agent", InetAddress.getLocalHost().getHostName());
    		} catch (Exception ex) {
    			// Falls back to the username, which is already defaulted above, so the username
    			// step must stay before this one.
    			opt.Options().put("agent", opt.Options().get("username"));
    		}
    	}
    	
    	if (CLIOptions.NoValue(opt.Password())) {
    		System.out.println("Rerun with -? to show usage.");
    		System.out.println();
    		// Keeps prompting until a non-empty password is stored; the end of input or a read
    		// error ends the run.
    		do {
        		System.out.print("Password: ");
	    		try {
	    			String password = m_stdin.readLine();
	    			if (password == null) throw new EOFException("No password was given.");
	        		opt.Options().put("password", password);
	    		} catch (Exception ex) {
	    			throw new IllegalStateException(ex.getMessage());
	    		}
    		} while (CLIOptions.NoValue(opt.Password()));
    	}
    	
    	// Examine the format of the effective execution time
    	if (!CLIOptions.NoValue(opt.ExecuteTime())) {
    		try {
    			// Parsed once using MM/dd/yyyy-HH:mm:ss; this single time is stamped on every
    			// operation in the session.
    			m_dtExec = m_df.parse(opt.ExecuteTime());
    		} catch (Exception ex) {
    			System.out.print("Format of execution time is not valid.  The current time will be used.");
    			m_dtExec = new Date();
    		}
    	} else {
    		m_dtExec = new Date();
    	}
	}

	private static void DisplaySettingsAndWarnings(CLIOptions opt) {
		
		System.out.println("URL: " + opt.URL());
    	System.out.println("AGENT: " + opt.Agent());
    	System.out.println("USERNAME: " + opt.Username());
    	System.out.println("EXECUTE: " + m_df.format(m_dtExec));
    	if (opt.InputFile() != null) System.out.println("BATCH: " + opt.InputFile());
    	System.out.println();
    	
    	// Let user know we ignored specified options
     	Enumeration idep = opt.DeprecatedOptions().keys();
      	while (idep.hasMoreElements()) {
        	String strKey = (String)idep.nextElement();
        	System.out.println("WARNING: Deprecated option, " + strKey + ".  " + opt.DeprecatedOptions().get(strKey).toString());
        }
     	for (int i=0; i<opt.UnknownOptions().size(); i++) {
        	System.out.println("WARNING: Unknown option, " + opt.UnknownOptions().get(i).toString() + ".");
        }
     	
    	// Get some breathing room
    	System.out.println();
		
	}
	
	private static BufferedReader GetOperationStream(CLIOptions opt) throws Exception {
		
    	// If an input file was specified and it can be opened, use it.
    	BufferedReader br;
    	// Reset here so console mode is true only when falling through to standard input.
    	m_fConsoleMode = false;
    	if (opt.InputFile() != null) {
    		try {
            	// If the file cannot be opened, the error is shown and the instruction or
            	// console is used instead.
            	FileReader fr = new FileReader(opt.InputFile());
            	br = new BufferedReader(fr);
            	return br;
    		} catch (Exception ex) {
    			System.out.println(ex.getMessage());
    		}
    	}
    	
    	// If the command-line contained an operation, execute that
    	String[] arrInstr = opt.Instruction();
    	if (arrInstr.length > 0) {
    		// Only the success flag decides whether the instruction runs; the line built below
    		// joins arrInstr as it stands.
    		ReorderResult rr = m_opParser.reorderInstruction(arrInstr);
    		if (rr.getSuccess()) {
    			StringBuffer sbInstr = new StringBuffer();
    			// Words are joined with a trailing space, e.g. {"a","b"} gives "a b ", which
    			// GetNextLine trims.
    			for (int i=0; i<arrInstr.length; i++) {
    				sbInstr.append(arrInstr[i]);
    				sbInstr.append(' ');
    			}
    			br = new BufferedReader(new StringReader(sbInstr.toString()));
    			return br;
    		} else {
    			System.out.println(rr.getErrorMessage());
    			// An empty reader makes the first read return null, so the loop ends without
    			// sending anything.
    			br = new BufferedReader(new StringReader(""));
    			return br;
    		}
    	}

    	// At this point, just read from the console
    	System.out.println("-------------------------------------");
    	System.out.println("Type 'e[xit]' or 'q[uit]' to end session.");
    	System.out.println();
    	System.out.println(CLIStrings.HelpOnHelp());
    	System.out.println();
    	m_fConsoleMode = true;
    	br = m_stdin;
    	
    	return br;
	}
	
	private static boolean ContinueProcessing(String strLine) {
		// Null means end of input or a read error, since GetNextLine maps IOException to null.
		if (strLine == null) return false;
		if (strLine.length() == 0)return true;
		// Matches the whole trimmed line only; "exit now" is not treated as an exit.
		if ((strLine.compareToIgnoreCase("EXIT") == 0) || 
		    (strLine.compareToIgnoreCase("QUIT") == 0) ||
		    (strLine.compareToIgnoreCase("E") == 0) ||
		    (strLine.compareToIgnoreCase("Q") == 0)) return false;
		return true;
	}

	private static boolean ProcessHelp(String strLine) {
		// If it was help, show message and get out.
		String[] rgstr = strLine.split(" ");
		if ((rgstr.length > 0) && (rgstr[0].compareToIgnoreCase("HELP") == 0)) {
			switch(rgstr.length) {
			case 1: 
				System.out.println();
				System.out.println(CLIStrings.Help());
				System.out.println();
				break;
			case 2:
				// The topic is uppercased before lookup, so it is case-insensitive.
				System.out.println(CLIStrings.GetHelp(rgstr[1].toUpperCase()));
				break;
			default:
				System.out.println();
				System.out.println(CLIStrings.HelpOnHelp());
				System.out.println();
			}
			return true;
		}
		return false;
	}

	private static String GetNextLine(BufferedReader br) {
    	String strLine = null;
    	try {
        	strLine = br.readLine();
    	} catch (IOException ex) {
    		return null;
    	}
    	
    	// Trimming lets the exit and help checks ignore surrounding whitespace.
    	return strLine != null ? strLine.trim() : null;
	}

	private static void ProcessOperation(ProvisioningConnection conn, String strLine) {
       	try {
        	// A failing operation prints its message and the loop continues with the next line.
        	Operation oper = m_opParser.parse(strLine);
        	oper.setExecTime(m_dtExec);
        	conn.sendInstruction(oper);
        	m_opParser.printResults(System.out, oper);
        } catch (Exception ex) {
        	System.out.println(ex.getMessage());
        }
	}
}
