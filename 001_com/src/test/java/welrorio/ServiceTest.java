/*
 * Starts a new ProvisioningService on a free port before each test, with two accounts, and runs
 * the client's operations through MainTest.run, reading the results from the printed text.
 * Operations that change data print a SUCCESS ID. Their outcome is then read with the status
 * operation under that id, so most tests pair a change with a status call.
 */
package welrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ProvisioningService;

/** Every client operation, run through welrorio.Main against the stand-in service. */
public class ServiceTest {
	private ProvisioningService service;
	private String url;

	@Before
	public void startService() throws Exception {
		service = new ProvisioningService(Map.of("admin", "secret", "carol", "pa=ss"));
		// The service path contains spaces, so every test also covers such a URL.
		url = "http://localhost:" + service.start(0, null, null) + "/v-GO PM Service/UP.asmx";
	}

	@After
	public void stopService() {
		service.stop();
	}

	private String client(String... operation) {
		// Every call signs in as admin and names an agent; the operation and its name=value
		// parameters follow.
		List<String> args = new ArrayList<>(Arrays.asList("-url", url, "-u", "admin", "-p", "secret", "-agent", "desk"));
		args.addAll(Arrays.asList(operation));
		return MainTest.run("", args.toArray(new String[0]));
	}

	private static String id(String out) {
		// Takes the first run of non-space characters after SUCCESS ID: and fails the test when
		// there is none.
		Matcher m = Pattern.compile("SUCCESS ID: (\\S+)").matcher(out);
		assertTrue(out, m.find());
		return m.group(1);
	}

	private String status(String user, String id) {
		return client("status", "sso_userid=" + user, "command_id=" + id);
	}

	@Test
	public void credentialsAreAddedModifiedAndDeleted() {
		String add = id(client("add_credential", "sso_userid=alice", "sso_application=Mail", "sso_app_userid=al", "sso_password=pw"));
		assertTrue(status("alice", add).contains("InstructionState: Completed"));
		// A second logon for the same user and application is accepted as an instruction but fails
		// when it runs.
		String again = id(client("add_credential", "sso_userid=alice", "sso_application=Mail", "sso_app_userid=al"));
		String failed = status("alice", again);
		assertTrue(failed, failed.contains("InstructionState: Failed") && failed.contains("already has logon Mail"));

		String modify = id(client("modify_credential", "sso_userid=alice", "sso_application=Mail", "sso_app_userid=al", "sso_other1=x"));
		assertTrue(status("alice", modify).contains("InstructionState: Completed"));
		String apps = client("ext_search", "catalog=Applications", "userId=alice");
		// Setting sso_other1 is what makes the application report a third field.
		assertTrue(apps, apps.contains("HasThirdField: true"));

		String delete = id(client("delete_credential", "sso_userid=alice", "sso_application=Mail", "sso_app_userid=al"));
		assertTrue(status("alice", delete).contains("InstructionState: Completed"));
		String missing = id(client("modify_credential", "sso_userid=alice", "sso_application=Mail", "sso_app_userid=al"));
		// After the delete, modifying the same logon fails.
		assertTrue(status("alice", missing).contains("has no logon Mail"));
	}

	@Test
	public void usersAreDeleted() {
		client("add_credential", "sso_userid=bob", "sso_application=Web");
		assertTrue(status("bob", id(client("delete_user", "sso_userid=bob"))).contains("InstructionState: Completed"));
		// bob is gone after the first delete, so the second delete fails.
		String unknown = status("bob", id(client("delete_user", "sso_userid=bob")));
		assertTrue(unknown, unknown.contains("InstructionState: Failed") && unknown.contains("Unknown user bob."));
	}

	@Test
	public void checkServerAnswers() {
		id(client("check_server"));
	}

	@Test
	public void schemaIsListedByPath() {
		String out = client("get_schema");
		// Settings are grouped under their section names, indented two spaces, with the enum
		// choices listed beneath them.
		assertTrue(out, out.contains("  Agent\n") && out.contains("RegName: PollInterval"));
		assertTrue(out, out.contains("Enum\n      error=Errors only"));
		assertTrue(out, out.contains("  Service\n") && out.contains("DataType: string"));
	}

	@Test
	public void settingsAreSetAndRead() {
		// Names and values are comma lists paired by position; the backslash-escaped comma keeps
		// north,east a single value.
		id(client("set_settings", "name=Agent\\PollInterval,Service\\ServerName", "value=30,north\\,east"));
		String out = client("get_settings");
		assertTrue(out, out.contains("Agent\\PollInterval: 30"));
		assertTrue(out, out.contains("Service\\ServerName: north,east"));
		assertTrue(client("set_settings", "name=Agent\\Colour", "value=red").contains("The schema has no setting Agent\\Colour."));
		// Two names against one value are refused.
		assertTrue(client("set_settings", "name=a,b", "value=1").contains("Name and Value parameters must have the same number of items."));
	}

	@Test
	public void usersAreSearched() {
		client("add_credential", "sso_userid=carol", "sso_application=Mail", "sso_app_userid=c1", "sso_password=secret-pw");
		client("add_credential", "sso_userid=carla", "sso_application=Web");
		client("add_credential", "sso_userid=dave", "sso_application=Mail");
		// uidMatch=substring lets car match carol and carla; logon=Mail then leaves out carla,
		// whose only logon is Web, and dave does not contain car.
		String out = client("ext_search", "catalog=Users", "userId=car", "uidMatch=substring", "logon=Mail", "returnLogons=true");
		assertTrue(out, out.contains("  carol\n") && out.contains("userId: c1"));
		// Logons are returned without the stored password.
		assertFalse(out, out.contains("carla") || out.contains("dave") || out.contains("secret-pw"));
		// Without uidMatch, car does not match carol.
		assertFalse(client("ext_search", "catalog=Users", "userId=car").contains("carol"));
		assertTrue(client("ext_search", "catalog=Users", "uidMatch=sometimes", "userId=c").contains("uidMatch does not have a valid value."));
	}

	@Test
	public void applicationsAreSearched() {
		client("add_credential", "sso_userid=erin", "sso_application=Mail", "sso_app_userid=e", "sso_password=pw");
		client("add_credential", "sso_userid=fred", "sso_application=Web", "sso_other2=z");
		String out = client("ext_search", "catalog=Applications");
		// Mail was added with no extra fields and Web with sso_other2, which gives false and true
		// for the fourth field.
		assertTrue(out, out.contains("  Mail\n    HasFourthField: false") && out.contains("  Web\n    HasFourthField: true"));
		String erins = client("ext_search", "catalog=Applications", "userId=erin");
		assertFalse(erins, erins.contains("Web"));
		// logon is refused for the Applications catalog.
		assertTrue(client("ext_search", "catalog=Applications", "logon=Mail").contains("Invalid parameter: logon"));
		assertTrue(client("ext_search", "catalog=Everything").contains("Not a valid catalog."));
	}

	@Test
	public void eventLogIsSearchedByTypeAndDate() {
		String add = id(client("add_credential", "sso_userid=gina", "sso_application=Mail"));
		status("gina", add);
		String adds = client("ext_search", "catalog=EventLog", "eventType=a");
		// eventType a selects the add event, logged as type 1 and numbered 0001; the status call
		// that follows becomes entry 0002.
		assertTrue(adds, adds.contains("Entry 0001") && adds.contains("type: 1") && !adds.contains("Entry 0002"));
		String statuses = client("ext_search", "catalog=EventLog", "eventType=S");
		// S selects the status event, type 32, and leaves out the add.
		assertTrue(statuses, statuses.contains("type: 32") && !statuses.contains("type: 1\n"));
		// md finds nothing because no modify or delete ran in this test.
		assertFalse(client("ext_search", "catalog=EventLog", "eventType=md").contains("Entry"));
		// Dates are in mm/dd/yyyy form; a wide enough range includes the later entry, and an end
		// date long past includes none.
		assertTrue(client("ext_search", "catalog=EventLog", "startDate=01/01/2000", "endDate=12/31/2999").contains("Entry 0002"));
		assertFalse(client("ext_search", "catalog=EventLog", "endDate=01/01/2000").contains("Entry"));
		assertTrue(client("ext_search", "catalog=EventLog", "startDate=yesterday").contains("startDate should be in mm/dd/yyyy format."));
	}

	@Test
	public void laterInstructionIsPendingUntilCanceled() {
		client("add_credential", "sso_userid=hank", "sso_application=Web");
		// -exec with a time far in the future keeps the instruction Pending instead of running it.
		String out = MainTest.run("", "-url", url, "-u", "admin", "-p", "secret", "-exec", "01/01/2099-00:00:00",
				"add_credential", "sso_userid=hank", "sso_application=Mail");
		String id = id(out);
		assertTrue(status("hank", id).contains("InstructionState: Pending"));
		String pending = client("ext_search", "catalog=Users", "userId=hank", "returnInstructions=true");
		// returnInstructions lists the pending instruction under the user by its id.
		assertTrue(pending, pending.contains("provisioningGuid: " + id));
		// cancel answers with the id of the instruction it canceled.
		assertEquals(id, id(client("cancel", "sso_userid=hank", "command_id=" + id)));
		assertTrue(status("hank", id).contains("InstructionState: Canceled"));
		String refused = client("cancel", "sso_userid=hank", "command_id=" + id);
		// A canceled instruction can't be canceled again.
		assertTrue(refused, refused.contains("is Canceled and can't be canceled."));
		assertTrue(client("cancel", "sso_userid=hank", "command_id=nothing").contains("Unknown command_id nothing."));
	}

	@Test
	public void batchFileRunsEachLine() throws Exception {
		File ops = new File("target/ops.txt");
		// The four lines are an add, a blank line, check_server and an unknown operation.
		Files.write(ops.toPath(), "add_credential sso_userid=ivy sso_application=Mail\n\ncheck_server\nbogus\n".getBytes(StandardCharsets.UTF_8));
		String out = client("-f", "target/ops.txt");
		assertTrue(out, out.contains("BATCH: target/ops.txt"));
		// Exactly two ids show that the add and check_server both ran and that no other line
		// printed one.
		assertEquals(out, 2, out.split("SUCCESS ID:").length - 1);
		assertTrue(out, out.contains("No operation specified."));
	}

	@Test
	public void securityOptionSignsTheCalls() {
		// -security takes username= and password= as separate arguments in place of -u and -p.
		String out = MainTest.run("", "-url", url, "-security", "username=admin", "password=secret", "check_server");
		assertTrue(out, out.contains("USERNAME: admin"));
		id(out);
		// carol's password contains '=', so only the first '=' of the argument may split name from
		// value.
		id(MainTest.run("", "-url", url, "-security", "username=carol", "password=pa=ss", "check_server"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		String out = MainTest.run("", "-url", url, "-u", "admin", "-p", "guess", "check_server");
		// The failure is reported as text, and no id is printed.
		assertTrue(out, out.contains("The security token could not be authenticated."));
		assertFalse(out, out.contains("SUCCESS ID"));
	}
}
