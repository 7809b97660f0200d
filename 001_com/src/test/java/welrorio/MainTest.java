/*
 * Drives welrorio.Main through its main method with System.in and System.out swapped for buffers.
 * The tests check the usage text, console help and exit, per-line error messages, password
 * prompting and option warnings. The URL points at a port where nothing listens, so only work that
 * needs no service can succeed.
 */
package welrorio;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.brinotec.vgo.pm.cli.CLIOperationParser;
import com.brinotec.vgo.pm.exceptions.UnknownOperationException;

/** Runs the client as users start it, for the jobs that need no service. */
public class MainTest {
	/**
	 * Port 1 on the loopback address, where no service is expected to answer.
	 */
	static final String NO_SERVICE = "http://127.0.0.1:1/UP.asmx";

	static String run(String input, String... args) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(new PrintStream(buf, true));
			Main.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void usage() {
		String out = run("", "-?");
		assertTrue(out, out.contains("Usage:"));
		assertTrue(out, out.contains("-security username="));
		assertFalse(out, out.contains("URL:"));
	}

	@Test
	public void consoleHelpAndExit() {
		// The input lines are general help, help for one operation, help for an unknown one, a
		// blank line and exit.
		String out = run("help\nhelp add_credential\nhelp nothing\n\nexit\nhelp\n", "-url", NO_SERVICE, "-p", "x");
		assertTrue(out, out.contains("Type 'e[xit]'"));
		assertTrue(out, out.contains("ext_search         search"));
		assertTrue(out, out.contains("Required: sso_userid, sso_application."));
		assertTrue(out, out.contains("Unknown operation.  Type 'help'"));
		// the help after exit is not read
		assertTrue(out, out.indexOf("Operations:") == out.lastIndexOf("Operations:"));
	}

	@Test
	public void consoleLineErrorsKeepTheSessionGoing() {
		String out = run("nothing x=1\nadd_credential sso_userid=a\n"
				+ "add_credential sso_userid=a sso_application=b bad=1\n"
				+ "add_credential sso_userid=a SSO_USERID=b sso_application=c\n"
				+ "delete_user sso_userid\nquit\n", "-url", NO_SERVICE, "-p", "x");
		assertTrue(out, out.contains("No operation specified."));
		assertTrue(out, out.contains("Missing required parameter: sso_application"));
		assertTrue(out, out.contains("Invalid parameter: bad"));
		// Parameter names are compared without regard to case, so SSO_USERID repeats sso_userid.
		assertTrue(out, out.contains("Duplicate parameter: SSO_USERID"));
		assertTrue(out, out.contains("Parameter sso_userid requires a value."));
	}

	@Test(expected = UnknownOperationException.class)
	public void operationByNameMustBeKnown() throws Exception {
		CLIOperationParser.newInstance().parseNoOpt("nothing");
	}

	/**
	 * The timeout fails the test instead of letting it hang if the prompt kept waiting after the
	 * input ends.
	 */
	@Test(timeout = 10000)
	public void passwordIsAskedForUntilInputEnds() {
		String out = run("", "-url", NO_SERVICE);
		assertTrue(out, out.contains("No password was given."));
		// the console goes on reading the lines after the password
		out = run("\nx\nhelp\nexit\n", "-url", NO_SERVICE);
		assertTrue(out, out.contains("Operations:"));
	}

	@Test
	public void twoOperationsOnTheCommandLine() {
		String out = run("", "-url", NO_SERVICE, "-p", "x", "delete_user", "check_server");
		assertTrue(out, out.contains("Multiple operations specified.  Use -f for batch mode."));
		// With two operations and no -f, the client stops without opening the console.
		assertFalse(out, out.contains("Type 'e[xit]'"));
	}

	@Test
	public void badExecTimeAndUnknownOptionAreWarned() {
		// -t gets text that is not a time and -colour is unknown; both only warn, and the run
		// still reaches exit.
		String out = run("exit\n", "-url", NO_SERVICE, "-p", "x", "-t", "tomorrow", "-colour", "red", "-agent", "desk");
		assertTrue(out, out.contains("Format of execution time is not valid."));
		assertTrue(out, out.contains("WARNING: Unknown option, colour."));
		assertTrue(out, out.contains("AGENT: desk"));
	}
}
