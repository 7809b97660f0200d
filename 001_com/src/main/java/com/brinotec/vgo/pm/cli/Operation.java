/*
 * Abstract base for one provisioning instruction that is sent once to a SOAP service. A subclass
 * declares its parameters with AddParameterInfo, and init then checks the caller's key/value pairs
 * against them before OnValidateOptions runs. send requires a successful init. It builds an empty
 * DOM, lets createRequest fill it, and serialises it. It then passes the string to invokeService
 * and hands the parsed reply to parseResponse, whose result becomes the command ID. XPath,
 * DOM-builder and transformer helpers are created lazily per instance, and the UTC date formatter
 * is shared by all instances.
 */
package com.brinotec.vgo.pm.cli;

import com.brinotec.UP.UserProvisioningSoap;
import com.brinotec.vgo.pm.exceptions.DuplicateParameterException;
import com.brinotec.vgo.pm.exceptions.InvalidParameterException;
import com.brinotec.vgo.pm.exceptions.MissingParameterException;
import com.brinotec.vgo.pm.exceptions.WELRORIOException;
import com.brinotec.vgo.pm.exceptions.ParameterSyntaxException;
import com.brinotec.vgo.pm.exceptions.ProvisioningInstructionException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class Operation {
	protected static final String XPATH_EXPRESSION_ERROR = "XPath expression error evaluating web service response.";
	/**
	 * Quoted parts are literal, so the output is date, space, time with milliseconds, then a
	 * literal Z; ensureSimpleDateFormat sets the UTC zone to match.
	 */
	protected static final String DATE_TIME_FORMAT = "yyyy'-'MM'-'dd HH':'mm':'ss.SSS'Z'";

	protected static interface Attributes {
		public static final String PROV_AGENT = "provisioningAgent";
		public static final String SSO_USERID = "ssoUserId";
		public static final String APP_ID = "applicationId";
		public static final String CREATE_TIME = "creationTime";
		public static final String EXECUTE_TIME = "executionTime";
		public static final String USERID = "userId";
		public static final String THIRD_FIELD = "thirdField";
		public static final String FOURTH_FIELD = "fourthField";
		public static final String PASSWORD = "password";
		public static final String ALGID = "InstructionCSP";
		public static final String DESCRIPTION = "description";
		public static final String REQUESTID = "requestId";
		public static final String RESULT = "result";
		public static final String GUID = "provisioningGuid";
	}

	/**
	 * Static, so one formatter is shared by every instance once ensureSimpleDateFormat has created
	 * it.
	 */
	private static DateFormat m_df = null;
	/**
	 * Set only at the end of initInternal, after every check and the subclass hook have run.
	 */
	private boolean m_fInit = false;
	/**
	 * Set only after invokeService returns, so a call that throws there leaves the instance able
	 * to send again.
	 */
	private boolean m_fSent = false;
	private String m_strResponse = null;
	private String m_strCommandID = null;
	private boolean m_fSuccess = false;
	private String m_strError = null;
	/**
	 * Accepted parameters, keyed by lowercased name.
	 */
	private StringMap m_htParams = new StringMap();
	/**
	 * Lowercased parameter name to Boolean required flag; its keys also form the set of names init
	 * accepts.
	 */
	private BoolMap m_htRequired = new BoolMap();
	/**
	 * A TreeMap, so result attributes iterate in key order; values are either Strings or
	 * CollectionsLists.
	 */
	private CollectionsMap m_htAttrs = new CollectionsMap();
	private DocumentBuilder m_builder = null;
	private Transformer m_transformer = null;
	private XPath m_xpath = null;
	/**
	 * Defaults to the moment the instance was created.
	 */
	private Date m_dtExec = new Date();

	private boolean getInit() {
		return m_fInit;
	}

	private boolean getSent() {
		return m_fSent;
	}

	public String getResponse() {
		return m_strResponse;
	}

	public boolean getSuccess() {
		return m_fSuccess;
	}

	public String getCommandID() {
		return m_strCommandID;
	}

	public String getError() {
		return m_strError;
	}

	public void setExecTime(Date dtExec) {
		m_dtExec = dtExec;
	}

	public CollectionsMap getResultAttributes() {
		return m_htAttrs;
	}

	protected Date getExecTime() {
		return m_dtExec;
	}

	protected void setResponse(String strResponse) {
		// A null response is stored as "".
		m_strResponse = (strResponse != null) ? strResponse : "";
	}

	protected void setSuccess(boolean fSuccess) {
		m_fSuccess = fSuccess;
	}

	protected void setError(String strError) {
		m_strError = strError;
	}

	protected void setCommandID(String strCommandID) {
		m_strCommandID = strCommandID;
	}

	/**
	 * Case-insensitive lookup; returns null for a parameter that was not supplied.
	 */
	protected String get(String strKey) {
		strKey = strKey.toLowerCase();
		return (m_htParams.containsKey(strKey)) ? (String) m_htParams.get(strKey) : null;
	}

	protected XPath getXPath() {
		if (m_xpath == null) {
			m_xpath = XPathFactory.newInstance().newXPath();
		}
		return m_xpath;
	}

	protected Node selectSingleNode(XPath xpath, String expression, Object item) throws XPathExpressionException {
		assert xpath != null && expression != null && item != null;
		return (Node) xpath.evaluate(expression, item, XPathConstants.NODE);
	}

	protected NodeList selectNodes(XPath xpath, String expression, Object item) throws XPathExpressionException {
		assert xpath != null && expression != null && item != null;
		return (NodeList) xpath.evaluate(expression, item, XPathConstants.NODESET);
	}

	protected void addResultAttribute(String strKey, CollectionsList list) {
		assert strKey != null && list != null;
		m_htAttrs.put(strKey, list);
	}

	protected void addResultAttribute(String strKey, String strValue) {
		assert strKey != null && strValue != null;
		m_htAttrs.put(strKey, strValue);
	}

	/**
	 * Appends a text node after any existing children; empty text adds nothing.
	 */
	protected void setTextContent(Node node, String strText) {
		assert node != null && strText != null;
		if (node == null || strText == null || strText.length() == 0) {
			return;
		}
		Document doc = node.getOwnerDocument();
		node.appendChild(doc.createTextNode(strText));
	}

	/**
	 * Recursively joins the text of child elements and text nodes with single spaces; other node
	 * types such as comments or CDATA are skipped, so <a>x<b>y</b></a> gives "x y".
	 */
	protected String getTextContent(Node node) {
		assert node != null;
		if (node == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); ++i) {
			Node thisNode = nodeList.item(i);
			int type = thisNode.getNodeType();
			if (type == Node.ELEMENT_NODE) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(getTextContent(thisNode));
			} else if (type == Node.TEXT_NODE) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(thisNode.getNodeValue());
			}
		}
		return sb.toString();
	}

	/**
	 * Keys are lowercased first, so two keys that differ only in case collapse into one and the
	 * later one in iteration order wins.
	 */
	public void init(StringMap map) throws Exception {
		if (map == null) {
			CliDebug.LoggedThrow("Operation.init(StringMap map): ", new IllegalArgumentException("Parameter cannot be null."));
		}
		StringMap mapLower = new StringMap();
		Iterator pos = map.keySet().iterator();
		while (pos.hasNext()) {
			String strKey = (String) pos.next();
			mapLower.put(strKey.toLowerCase(), map.get(strKey));
		}
		initInternal(mapLower);
	}

	/**
	 * Unknown names are rejected before anything is copied, required names are checked after the
	 * copy, and the subclass hook runs last. Subclasses must therefore register even their
	 * optional parameters before init is called.
	 */
	private void initInternal(StringMap map) throws Exception {
		assert map != null;
		Iterator pos = map.keySet().iterator();
		while (pos.hasNext()) {
			String strKey = (String) pos.next();
			if (!m_htRequired.containsKey(strKey)) {
				CliDebug.LoggedThrow("Operation.initInternal: ", new InvalidParameterException(strKey));
			}
		}
		m_htParams.putAll(map);
		pos = m_htRequired.keySet().iterator();
		while (pos.hasNext()) {
			String strKey = (String) pos.next();
			// Only entries flagged true must be present; optional ones may be absent.
			if (((Boolean) m_htRequired.get(strKey)).booleanValue() == true) {
				if (!m_htParams.containsKey(strKey)) {
					CliDebug.LoggedThrow("Operation.initInternal: ", new MissingParameterException(strKey));
				}
			}
		}
		OnValidateOptions(m_htParams);
		m_fInit = true;
	}

	/**
	 * Each element from start on must be "key=value". The split is on the first '=', so "a=b=c"
	 * gives key a with value "b=c". A missing or empty value is rejected, and so is a key repeated
	 * in any case.
	 */
	public void init(String[] rgstr, int start) throws Exception {
		if (rgstr == null) {
			CliDebug.LoggedThrow("Operation.initInternal: ", new IllegalArgumentException("Parameter 1 cannot be null."));
		}
		if (start < 0 || start >= rgstr.length) {
			CliDebug.LoggedThrow("Operation.init(String []rgstr, int start):", new IllegalArgumentException("Parameter 2 is less than 0 or greater than the array bounds."));
		}
		StringMap map = new StringMap();
		for (int i = start; i < rgstr.length; ++i) {
			String[] rgKeyPair = rgstr[i].split("=", 2);
			assert rgKeyPair.length > 0;
			if (rgKeyPair.length != 2 || rgKeyPair[1].length() == 0) {
				CliDebug.LoggedThrow("Operation.init(String []rgstr, int start):", new ParameterSyntaxException("Parameter " + rgKeyPair[0] + " requires a value."));
			}
			String strKey = rgKeyPair[0].toLowerCase();
			if (!map.containsKey(strKey)) {
				map.put(strKey, rgKeyPair[1]);
			} else {
				CliDebug.LoggedThrow("Operation.init(String []rgstr, int start):", new DuplicateParameterException(rgKeyPair[0]));
			}
		}
		initInternal(map);
	}

	protected void AddParameterInfo(String strName, boolean fReq) throws Exception {
		assert strName != null;
		if (strName == null) {
			CliDebug.LoggedThrow("Operation.AddParameterInfo:", new IllegalArgumentException("Parameter 1 cannot be null."));
		}
		// Registering the same name again replaces its required flag.
		m_htRequired.put(strName.toLowerCase(), new Boolean(fReq));
	}

	private void ensureSimpleDateFormat() {
		if (m_df == null) {
			m_df = new SimpleDateFormat(DATE_TIME_FORMAT);
			m_df.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
	}

	protected String formatUtcDate(Date dt) {
		assert dt != null;
		ensureSimpleDateFormat();
		return m_df.format(dt);
	}

	/**
	 * Splits on commas, and a backslash directly before a comma keeps that comma. For "a\,b,c" the
	 * backslash is deleted, the loop then steps past the kept comma, and the result is
	 * {"a,b","c"}. Newlines already in the input also split, and String.split drops trailing empty
	 * entries, so "a,b," gives {"a","b"}.
	 */
	protected String[] getValues(String strList) {
		if (strList == null) {
			throw new IllegalArgumentException("Parameter cannot be null.");
		}
		StringBuffer sb = new StringBuffer(strList);
		for (int i = 0; i < sb.length(); ++i) {
			if (sb.charAt(i) == ',') {
				sb.setCharAt(i, '\n');
			} else {
				if (sb.charAt(i) == '\\') {
					int next = i + 1;
					if (next < sb.length()) {
						if (sb.charAt(next) == ',') {
							sb.deleteCharAt(i);
						}
					}
				}
			}
		}
		return sb.toString().split("\n");
	}

	/**
	 * Tries, in order, the first errorMessage element, the first attr named description, then the
	 * first errorLocation. It returns null if none is found and the fixed XPath error text if
	 * evaluation fails.
	 */
	protected String getErrorMessage(Document doc) {
		XPath xpath = getXPath();
		try {
			Node xmlError = (Node) xpath.evaluate("//errorMessage", doc, XPathConstants.NODE);
			if (xmlError != null) {
				return getTextContent(xmlError);
			} else {
				Node xmlSpmlError = (Node) xpath.evaluate("//attr[@name='description']", doc, XPathConstants.NODE);
				if (xmlSpmlError != null) {
					return getTextContent(xmlSpmlError);
				} else {
					Node xmlErrorLoc = (Node) xpath.evaluate("//errorLocation", doc, XPathConstants.NODE);
					if (xmlErrorLoc == null) {
						return null;
					} else {
						return getTextContent(xmlErrorLoc);
					}
				}
			}
		} catch (XPathExpressionException ex) {
			return XPATH_EXPRESSION_ERROR;
		}
	}

	/**
	 * Built once per instance and reused for requests and responses.
	 */
	private void ensureBuilderExists() throws ParserConfigurationException {
		if (m_builder == null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Service responses must not pull in external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			m_builder = factory.newDocumentBuilder();
		}
	}

	/**
	 * Fresh empty document that createRequest fills in.
	 */
	protected Document buildDom() throws ParserConfigurationException {
		ensureBuilderExists();
		return m_builder.newDocument();
	}

	/**
	 * A null or empty response gives an empty document rather than a parse error. Configuration
	 * and SAX failures are stored through setError and return null, while IOException propagates
	 * to the caller.
	 */
	protected Document buildDom(String strResponse) throws IOException {
		try {
			if (strResponse == null || strResponse.length() == 0) {
				return buildDom();
			}
			ensureBuilderExists();
			return m_builder.parse(new InputSource(new StringReader(strResponse)));
		} catch (ParserConfigurationException ex) {
			setError(ex.getMessage());
			return null;
		} catch (SAXException ex) {
			setError(ex.getMessage());
			return null;
		}
	}

	private String doc2String(Document doc) throws Exception {
		StringWriter writer = new StringWriter();
		String s_message;
		// The transformer is created once and reused; newTransformer() with no stylesheet copies
		// the document unchanged into the writer.
		if (m_transformer == null) {
			try {
				m_transformer = TransformerFactory.newInstance().newTransformer();
			} catch (TransformerConfigurationException ex) {
				s_message = "Failed to create document transformer.\n" + ex.getClass().getName() + " : " + ex.getMessage();
				CliDebug.LoggedThrow("Operation.doc2String: throw ProvisioningInstructionException", new ProvisioningInstructionException(s_message));
			}
		}
		try {
			m_transformer.transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException ex) {
			s_message = "Could not transform XML document to string.\n" + ex.getClass().getName() + " : " + ex.getMessage();
			CliDebug.LoggedThrow("Operation.doc2String: throw ProvisioningInstructionException", new ProvisioningInstructionException(s_message));
			return "";
		}
	}

	private String getRequest(ProvisioningConnection conn) throws Exception {
		try {
			// Each call starts from a new empty document, so createRequest never sees an earlier
			// request.
			return doc2String(createRequest(conn, buildDom()));
		} catch (ParserConfigurationException ex) {
			String s_message = "Failed to create XML document for request string.\n" + ex.getClass().getName() + " : " + ex.getMessage();
			CliDebug.LoggedThrow("Operation.getRequest: throw ProvisioningInstructionException", new ProvisioningInstructionException(s_message));
			return "";
		}
	}

	/**
	 * Never returns null: a failed parse or a null from parseResponse both give "".
	 */
	private String processResponse(String strResponse) throws WELRORIOException, Exception {
		try {
			String strCommandID = null;
			Document doc = buildDom(strResponse);
			if (doc != null) {
				strCommandID = parseResponse(doc);
			}
			if (strCommandID == null) {
				strCommandID = "";
			}
			return strCommandID;
		} catch (IOException ex) {
			String s_message = "Error creating input reader for web service response.\n" + ex.getClass().getName() + " : " + ex.getMessage();
			CliDebug.LoggedThrow("Operation.processResponse: throw ProvisioningInstructionException", new ProvisioningInstructionException(s_message));
			return "";
		}
	}

	public String send(ProvisioningConnection conn) throws WELRORIOException, RemoteException, Exception {
		// Cleared first so a success flag left over from earlier never survives this call.
		setSuccess(false);
		assert conn != null;
		if (!getInit()) {
			CliDebug.LoggedThrow("Operation.send:", new ProvisioningInstructionException("Object has not been initialized."));
		}
		if (getSent()) {
			CliDebug.LoggedThrow("Operation.send:", new ProvisioningInstructionException("Instruction already sent."));
		}
		String strRequest = getRequest(conn);
		String strResponse = invokeService(conn.getProvisioningService(), strRequest);
		// Marked sent before the response is parsed, so a parse failure still blocks a second
		// send.
		m_fSent = true;
		setResponse(strResponse);
		setCommandID(processResponse(strResponse));
		return getCommandID();
	}

	/**
	 * Receives the live parameter map, so changes made by a subclass stay in place, and it runs
	 * before the instance counts as initialised.
	 */
	protected void OnValidateOptions(StringMap htParams) {
		// base method is empty
	}

	/**
	 * Receives an empty document and returns the document to serialise as the request body.
	 */
	protected abstract Document createRequest(ProvisioningConnection conn, Document doc);

	protected abstract String invokeService(UserProvisioningSoap service, String request) throws RemoteException;

	/**
	 * Returns the command ID for send; null is turned into "".
	 */
	protected abstract String parseResponse(Document doc) throws WELRORIOException;

	/**
	 * Raw HashMap holding parameter names and values.
	 */
	@SuppressWarnings("serial") public static final class StringMap extends HashMap {
	}

	@SuppressWarnings("serial") public static final class SortedStringMap extends TreeMap {
	}

	/**
	 * Raw TreeMap for result attributes, keyed in sorted order.
	 */
	@SuppressWarnings("serial") public static final class CollectionsMap extends TreeMap {
	}

	/**
	 * Raw ArrayList used as a multi-valued result attribute.
	 */
	@SuppressWarnings("serial") public static final class CollectionsList extends ArrayList {
	}

	@SuppressWarnings("serial") private static final class BoolMap extends HashMap {
	}
}
