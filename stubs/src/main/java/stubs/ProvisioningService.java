package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * STAND-IN for the provisioning web service (UP.asmx), which can't be had here. It serves the
 * eleven SOAP operations of the client on any path, checks each call's WS-Security UsernameToken
 * (PasswordDigest) against the users given at start, and keeps credentials, instructions, an event
 * log and settings in memory.
 *
 * java -cp stubs/target/classes stubs.ProvisioningService port user=password... [keystore storepass]
 */
public class ProvisioningService {
	static final String NS = "http://brinotec.com/UP/";
	static final String SPML = "urn:oasis:names:tc:SPML:1:0#";
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	static final int ADD = 0x01, MODIFY = 0x02, DELETE = 0x04, DELETE_USER = 0x08, CANCEL = 0x10, STATUS = 0x20;

	static class Logon { String password, description, third, fourth; }

	static class Instruction {
		String guid, user, application, appUserId, agent, state = "Pending", result = "", description = "";
		Map<String, String> attrs;
		int type;
		Date created, execute, modified;
	}

	static class Event { Date time; int type; String user, application, agent, guid; }

	private final Map<String, String> users;
	private final Map<String, Map<String, Logon>> logons = new TreeMap<>();
	private final Map<String, Instruction> instructions = new LinkedHashMap<>();
	private final List<Event> events = new ArrayList<>();
	private final Map<String, String> settings = new TreeMap<>();
	private final String schema;
	private HttpServer server;

	public ProvisioningService(Map<String, String> users) throws Exception {
		this.users = users;
		try (InputStream in = getClass().getResourceAsStream("/schema.xml")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Serves on the port (0: a free one), over HTTPS when a keystore is given; returns the port. */
	public int start(int port, String keystore, String storepass) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (keystore == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, storepass.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, storepass.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> users = new LinkedHashMap<>();
		List<String> rest = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			if (pair.length == 2) users.put(pair[0], pair[1]); else rest.add(args[i]);
		}
		int port = new ProvisioningService(users).start(Integer.parseInt(args[0]),
				rest.size() > 0 ? rest.get(0) : null, rest.size() > 1 ? rest.get(1) : null);
		System.out.println("Provisioning stand-in listening on port " + port);
	}

	private void handle(HttpExchange exchange) {
		int code = 200;
		String body;
		try {
			Document soap = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true);
			String fault = checkToken(soap);
			Element call = firstElement((Element) soap.getElementsByTagNameNS("*", "Body").item(0));
			if (fault != null || call == null) {
				code = 500;
				body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
						+ escape(fault != null ? fault : "No operation in the request.") + "</faultstring></soap:Fault>";
			} else {
				String operation = call.getLocalName();
				Element param = firstElement(call);
				String answer;
				synchronized (this) {
					applyDue();
					answer = answer(operation, parse(param == null ? "" : param.getTextContent(), false));
				}
				body = "<" + operation + "Response xmlns=\"" + NS + "\"><" + operation + "Result>" + escape(answer)
						+ "</" + operation + "Result></" + operation + "Response>";
			}
		} catch (Exception ex) {
			code = 500;
			body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(ex))
					+ "</faultstring></soap:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		try {
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception ex) {
			exchange.close();
		}
	}

	/** Null when the UsernameToken's digest matches a known user's password, else why not. */
	String checkToken(Document soap) throws Exception {
		Element token = (Element) soap.getElementsByTagNameNS(WSSE, "UsernameToken").item(0);
		if (token == null) return "The request has no UsernameToken.";
		String user = text(token, WSSE, "Username"), digest = text(token, WSSE, "Password");
		String nonce = text(token, WSSE, "Nonce"), created = text(token, WSU, "Created");
		String password = users.get(user);
		if (password == null || digest == null || nonce == null || created == null) return "The security token could not be authenticated.";
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(Base64.getDecoder().decode(nonce));
		sha1.update(created.getBytes(StandardCharsets.UTF_8));
		sha1.update(password.getBytes(StandardCharsets.UTF_8));
		if (!Base64.getEncoder().encodeToString(sha1.digest()).equals(digest)) return "The security token could not be authenticated.";
		return null;
	}

	String answer(String operation, Document request) throws Exception {
		switch (operation) {
		case "AddCredential": return accept(request, ADD, "addResponse");
		case "ModifyCredential": return accept(request, MODIFY, "modifyResponse");
		case "DeleteCredential": return accept(request, DELETE, "deleteResponse");
		case "DeleteUser": return accept(request, DELETE_USER, "extendedResponse");
		case "StatusRequest": return status(request);
		case "CancelRequest": return cancel(request);
		case "GetStatus": return success("getStatusResponse", "");
		case "GetSchema": return success("getSchemaResponse", attr("registryXml", schema));
		case "GetSettings": return success("getSettingResponse", attr("registryData", settingsXml()));
		case "SetSettings": return setSettings(request);
		case "ExtSearch": return search(request);
		default: return failure("response", "Unknown operation " + operation + ".");
		}
	}

	private String accept(Document request, int type, String root) throws Exception {
		Instruction in = new Instruction();
		in.attrs = attrs(request);
		in.type = type;
		in.guid = UUID.randomUUID().toString();
		in.user = in.attrs.get("ssoUserId");
		in.application = in.attrs.get("applicationId");
		in.appUserId = in.attrs.get("userId");
		in.agent = in.attrs.get("provisioningAgent");
		in.created = in.modified = new Date();
		in.execute = parseTime(in.attrs.get("executionTime"));
		instructions.put(in.guid, in);
		applyDue();
		return success(root, attr("provisioningGuid", in.guid));
	}

	/** Applies each Pending instruction whose execution time has come. */
	void applyDue() {
		Date now = new Date();
		for (Instruction in : instructions.values()) {
			if (in.state.equals("Pending") && !in.execute.after(now)) {
				String reason = apply(in);
				in.state = reason == null ? "Completed" : "Failed";
				in.result = reason == null ? "0" : "1";
				in.description = reason == null ? "Instruction applied." : reason;
				in.modified = now;
				log(in.type, in.user, in.application, in.agent, in.guid);
			}
		}
	}

	private String apply(Instruction in) {
		Map<String, Logon> userLogons = logons.get(in.user);
		String key = in.application + "\n" + (in.appUserId == null ? "" : in.appUserId);
		switch (in.type) {
		case ADD:
			if (userLogons == null) logons.put(in.user, userLogons = new TreeMap<>());
			if (userLogons.containsKey(key)) return "User " + in.user + " already has logon " + in.application + ".";
			Logon logon = new Logon();
			userLogons.put(key, logon);
			update(logon, in.attrs);
			return null;
		case MODIFY:
			if (userLogons == null || !userLogons.containsKey(key)) return "User " + in.user + " has no logon " + in.application + ".";
			update(userLogons.get(key), in.attrs);
			return null;
		case DELETE:
			boolean removed = userLogons != null && (in.appUserId != null ? userLogons.remove(key) != null
					: userLogons.keySet().removeIf(k -> k.startsWith(in.application + "\n")));
			return removed ? null : "User " + in.user + " has no logon " + in.application + ".";
		default:
			return logons.remove(in.user) != null ? null : "Unknown user " + in.user + ".";
		}
	}

	private static void update(Logon logon, Map<String, String> attrs) {
		if (attrs.containsKey("password")) logon.password = attrs.get("password");
		if (attrs.containsKey("description")) logon.description = attrs.get("description");
		if (attrs.containsKey("thirdField")) logon.third = attrs.get("thirdField");
		if (attrs.containsKey("fourthField")) logon.fourth = attrs.get("fourthField");
	}

	private void log(int type, String user, String application, String agent, String guid) {
		Event e = new Event();
		e.time = new Date();
		e.type = type;
		e.user = user;
		e.application = application;
		e.agent = agent;
		e.guid = guid;
		events.add(e);
	}

	private String status(Document request) throws Exception {
		if (!identifier(request, "operation").endsWith(".statusRequest")) return failure("statusResponse", "Not a status request.");
		String guid = identifier(request, "request");
		Instruction in = instructions.get(guid);
		if (in == null) return failure("statusResponse", "Unknown command_id " + guid + ".");
		Map<String, String> attrs = attrs(request);
		log(STATUS, attrs.get("ssoUserId"), in.application, attrs.get("provisioningAgent"), in.guid);
		return "<statusResponse result=\"" + SPML + (in.state.equals("Canceled") ? "canceled" : "success") + "\"><attributes>"
				+ attr("provisioningGuid", in.guid) + attr("InstructionState", in.state) + attr("Result", in.result)
				+ attr("Description", in.description) + attr("Modified", formatTime(in.modified)) + "</attributes></statusResponse>";
	}

	private String cancel(Document request) throws Exception {
		if (!identifier(request, "operation").endsWith(".cancelRequest")) return failure("cancelResponse", "Not a cancel request.");
		String guid = identifier(request, "request");
		Instruction in = instructions.get(guid);
		if (in == null) return failure("cancelResponse", "Unknown command_id " + guid + ".");
		if (!in.state.equals("Pending")) return failure("cancelResponse", "Instruction " + guid + " is " + in.state + " and can't be canceled.");
		in.state = "Canceled";
		in.description = "Instruction canceled.";
		in.modified = new Date();
		log(CANCEL, in.user, in.application, attrs(request).get("provisioningAgent"), guid);
		return success("cancelResponse", attr("provisioningGuid", guid));
	}

	private String setSettings(Document request) throws Exception {
		NodeList values = nodes(request, "//attr[@name='registryData']/value//RegistryValue[@path]");
		Document schemaDoc = parse(schema, false);
		for (int i = 0; i < values.getLength(); i++) {
			String path = ((Element) values.item(i)).getAttribute("path");
			if (nodes(schemaDoc, "//Entry[concat(RegPath,'\\',RegName)='" + path.replace("'", "") + "']").getLength() == 0)
				return failure("setSettingResponse", "The schema has no setting " + path + ".");
		}
		for (int i = 0; i < values.getLength(); i++)
			settings.put(((Element) values.item(i)).getAttribute("path"), values.item(i).getTextContent());
		return success("setSettingResponse", "");
	}

	private String settingsXml() {
		StringBuilder sb = new StringBuilder("<RegistryValues>");
		for (Map.Entry<String, String> e : settings.entrySet())
			sb.append("<RegistryValue path=\"").append(escape(e.getKey())).append("\">").append(escape(e.getValue())).append("</RegistryValue>");
		return sb.append("</RegistryValues>").toString();
	}

	private String search(Document request) throws Exception {
		XPath xpath = XPathFactory.newInstance().newXPath();
		String catalog = xpath.evaluate("//catalog", request);
		Map<String, List<String[]>> filters = new TreeMap<>();
		NodeList list = nodes(request, "//filters/filter");
		for (int i = 0; i < list.getLength(); i++) {
			Element f = (Element) list.item(i);
			filters.computeIfAbsent(f.getAttribute("criteria"), k -> new ArrayList<>())
					.add(new String[] { f.getTextContent(), f.getAttribute("operator") });
		}
		StringBuilder sb = new StringBuilder("<extendedSearchResponse>");
		if (catalog.equals("Applications")) {
			String userId = filters.containsKey("userId") ? filters.get("userId").get(0)[0] : null;
			Map<String, boolean[]> apps = new TreeMap<>();
			for (Map.Entry<String, Map<String, Logon>> u : logons.entrySet()) {
				if (userId != null && !u.getKey().equals(userId)) continue;
				for (Map.Entry<String, Logon> l : u.getValue().entrySet()) {
					boolean[] has = apps.computeIfAbsent(l.getKey().split("\n", 2)[0], k -> new boolean[4]);
					Logon logon = l.getValue();
					has[0] |= !l.getKey().endsWith("\n");
					has[1] |= present(logon.password);
					has[2] |= present(logon.third);
					has[3] |= present(logon.fourth);
				}
			}
			for (Map.Entry<String, boolean[]> a : apps.entrySet()) {
				boolean[] has = a.getValue();
				sb.append("<resultEntry><attributes>").append(attribute("id", a.getKey()))
						.append(attribute("hasUserId", "" + has[0])).append(attribute("hasPassword", "" + has[1]))
						.append(attribute("hasThirdField", "" + has[2])).append(attribute("hasFourthField", "" + has[3]))
						.append(attribute("isSecurID", "false")).append("</attributes></resultEntry>");
			}
		} else if (catalog.equals("Users")) {
			boolean returnLogons = nodes(request, "//options/option[@name='returnLogons']").getLength() > 0;
			boolean returnInstructions = nodes(request, "//options/option[@name='returnInstructions']").getLength() > 0;
			for (Map.Entry<String, Map<String, Logon>> u : logons.entrySet()) {
				if (!matches(u.getKey(), u.getValue(), filters)) continue;
				sb.append("<resultEntry><attributes>").append(attribute("id", u.getKey())).append("</attributes>");
				if (returnLogons) {
					sb.append("<subEntries type=\"application\">");
					for (Map.Entry<String, Logon> l : u.getValue().entrySet()) {
						String[] key = l.getKey().split("\n", 2);
						Logon logon = l.getValue();
						sb.append("<subEntry><attributes>").append(attribute("application", key[0])).append(attribute("userId", key[1]))
								.append(attribute("description", logon.description)).append(attribute("thirdField", logon.third))
								.append(attribute("fourthField", logon.fourth)).append("</attributes></subEntry>");
					}
					sb.append("</subEntries>");
				}
				if (returnInstructions) {
					sb.append("<subEntries type=\"instruction\">");
					for (Instruction in : instructions.values()) {
						if (!in.state.equals("Pending") || !u.getKey().equals(in.user)) continue;
						sb.append("<subEntry><attributes>").append(attribute("provisioningGuid", in.guid))
								.append(attribute("type", String.valueOf(in.type))).append(attribute("application", in.application))
								.append(attribute("executionTime", formatTime(in.execute))).append("</attributes></subEntry>");
					}
					sb.append("</subEntries>");
				}
				sb.append("</resultEntry>");
			}
		} else if (catalog.equals("EventLog")) {
			Date start = filters.containsKey("startDate") ? parseTime(filters.get("startDate").get(0)[0]) : null;
			Date end = filters.containsKey("endDate") ? parseTime(filters.get("endDate").get(0)[0]) : null;
			int mask = filters.containsKey("eventType") ? Integer.parseInt(filters.get("eventType").get(0)[0]) : ~0;
			for (Event e : events) {
				if ((start != null && e.time.before(start)) || (end != null && e.time.after(end)) || (e.type & mask) == 0) continue;
				sb.append("<resultEntry><attributes>").append(attribute("time", formatTime(e.time)))
						.append(attribute("type", String.valueOf(e.type))).append(attribute("user", e.user))
						.append(attribute("application", e.application)).append(attribute("agent", e.agent))
						.append(attribute("provisioningGuid", e.guid)).append("</attributes></resultEntry>");
			}
		} else {
			return failure("extendedSearchResponse", "Unknown catalog " + catalog + ".");
		}
		return sb.append("</extendedSearchResponse>").toString();
	}

	private static boolean matches(String user, Map<String, Logon> userLogons, Map<String, List<String[]>> filters) {
		for (String[] f : filters.getOrDefault("userId", List.of()))
			if (f[1].equals("substring") ? !user.contains(f[0]) : !user.equals(f[0])) return false;
		for (String[] f : filters.getOrDefault("logon", List.of()))
			if (userLogons.keySet().stream().noneMatch(k -> k.startsWith(f[0] + "\n"))) return false;
		return true;
	}

	private static boolean present(String s) {
		return s != null && s.length() > 0;
	}

	private static String identifier(Document request, String name) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate("//" + name + "Identifier/" + name + "ID", request);
	}

	private static Map<String, String> attrs(Document request) throws Exception {
		Map<String, String> map = new LinkedHashMap<>();
		NodeList list = nodes(request, "//attributes/attr[@name]");
		for (int i = 0; i < list.getLength(); i++)
			map.put(((Element) list.item(i)).getAttribute("name"), list.item(i).getTextContent());
		return map;
	}

	private static String success(String root, String attrs) {
		if (!attrs.contains("\"provisioningGuid\"")) attrs = attr("provisioningGuid", UUID.randomUUID().toString()) + attrs;
		return "<" + root + " result=\"" + SPML + "success\"><attributes>" + attrs + "</attributes></" + root + ">";
	}

	private static String failure(String root, String message) {
		return "<" + root + " result=\"" + SPML + "failure\"><errorMessage>" + escape(message) + "</errorMessage></" + root + ">";
	}

	private static String attr(String name, String value) {
		return "<attr name=\"" + name + "\"><value>" + escape(value) + "</value></attr>";
	}

	private static String attribute(String name, String value) {
		return "<attribute name=\"" + name + "\">" + escape(value == null ? "" : value) + "</attribute>";
	}

	private static SimpleDateFormat format() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy'-'MM'-'dd HH':'mm':'ss.SSS'Z'");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df;
	}

	static Date parseTime(String s) throws ParseException {
		return s == null ? new Date() : format().parse(s);
	}

	static String formatTime(Date d) {
		return format().format(d);
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static Document parse(String xml, boolean namespaces) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaces);
		if (xml.isEmpty()) return factory.newDocumentBuilder().newDocument();
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	private static NodeList nodes(Document doc, String expression) throws Exception {
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(expression, doc, XPathConstants.NODESET);
	}

	private static Element firstElement(Element parent) {
		if (parent == null) return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) return (Element) n;
		return null;
	}

	private static String text(Element parent, String ns, String name) {
		Node n = parent.getElementsByTagNameNS(ns, name).item(0);
		return n == null ? null : n.getTextContent();
	}
}
