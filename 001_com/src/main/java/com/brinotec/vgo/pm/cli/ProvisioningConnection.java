package com.brinotec.vgo.pm.cli;

import com.brinotec.UP.UserProvisioningLocator;
import com.brinotec.UP.UserProvisioningSoap;
import com.brinotec.vgo.pm.exceptions.WELRORIOException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.rmi.RemoteException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.ServiceException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Stub;
import org.apache.axis.configuration.FileProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class provides an interface into the User Provisioning Web Service.  It has methods 
 * for direct binding of Web Services Security and SSL security (for HTTPS transport).
 * 
 */
public final class ProvisioningConnection {

	private final static String CLIENT_DEPLOY_WSDD = "/client_deploy.wsdd";
	private String m_strAgent = null;
	
	UserProvisioningLocator m_locator = null;
	UserProvisioningSoap m_ups = null;
	
	//WS Security		
	public ProvisioningConnection(String strURL, String strAgent, String strUsername, String strPassword) throws IllegalArgumentException, ServiceException,Exception {
      if (strURL == null || strAgent == null || strUsername == null || strPassword == null) {
        CliDebug.LoggedThrow("ProvisioningConnection.ProvisioningConnection", new IllegalArgumentException("Parameters cannot be null."));
      }
		// Only spaces are escaped, e.g. "a b/x" becomes "a%20b/x"; other characters pass through
		// unchanged.
		strURL = strURL.replaceAll(" ","%20");
		//Establish this connection for this agent.
    m_strAgent = strAgent;
		// This also stores the credentials in PWCallback's static fields, replacing those of any
		// earlier connection.
		EnableUsernameTokenAuth(strURL, strUsername, strPassword); // WS Security
		configureForSSL(); // SSL
	}
	
	// This method returns the provisioning web service after configuration is complete.
	public UserProvisioningSoap getProvisioningService() { 
		return m_ups; 
	}
	
	// Returns the agent tied to the instructions that will be sent.
	public String getAgent() { 
		return m_strAgent; 
	}
	
	private UserProvisioningSoap createProxy(UserProvisioningLocator locator, String strURL) throws ServiceException {
		assert(locator != null && strURL != null);
		Stub stub = (Stub) locator.getUserProvisioningSoap();
		stub._setProperty("javax.xml.rpc.service.endpoint.address",strURL);
		stub.setTimeout(0);
		return (UserProvisioningSoap) stub;
	}
	
	private void configureForSSL() throws Exception {
		try {
			String strKeyStore =
				Settings.getProperty(Settings.SSL_KEYSTORE);
			if (strKeyStore != null &&  strKeyStore.length() > 0){
				// The trust store property is process-wide and is set only when the keystore
				// setting is non-empty.
				System.setProperty("javax.net.ssl.trustStore", strKeyStore);
				// Each connection installs a new verifier that wraps whatever default was in
				// place, including one installed earlier.
				HttpsURLConnection
					.setDefaultHostnameVerifier(new CertificateVerifier());
			}
		} catch (IOException ex){
			// The properties could not be loaded; SSL configuration is skipped.
		}
	}
	
	/**
	 * Constructs the client deployment descriptor (client_deploy.wsdd) with the
	 * given user, for use when connecting to web services. On failure, an
	 * application-defined exception will be thrown instead.
	 */
	private InputStream getConfigDeployWsdd(String strUsername) throws Exception{
		assert (strUsername != null);
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = db.parse(getClass().getResourceAsStream(CLIENT_DEPLOY_WSDD));
			NodeList params = doc.getElementsByTagName("parameter");
			int i;
			for (i = 0; i < params.getLength(); i++){
				Element p = (Element) params.item(i);
				String strName = p.getAttribute("name");
				// Only the first parameter named "user", in any letter case, gets the username.
				if (strName != null && strName.equalsIgnoreCase("user")){
					p.setAttribute("value", strUsername);
					break;
				}
			}
			// i reaches the length only when no "user" parameter was found, since break leaves it
			// smaller. An empty list also lands here.
			if (i == params.getLength()) {
			  CliDebug.LoggedThrow("ProvisioningConnection.getConfigDeployWsdd", new WELRORIOException("CONFIG_DEPLOY_WSDD does not contain a 'user' parameter."));
    }
			StringWriter writer = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.transform(new DOMSource(doc), new StreamResult(writer));
			// The descriptor text is written in UTF-8, the encoding its XML declaration names.
			return new ByteArrayInputStream(writer.toString().getBytes("UTF-8"));
		} catch (WELRORIOException ex){
		  CliDebug.LoggedThrow("ProvisioningConnection.getConfigDeployWsdd: throw WELRORIOException", ex);
		} catch (Exception ex) {
			String s_message = "Error retrieving CONFIG_DEPLOY_WSDD.\n" + ex.getClass().getName() + " : " + ex.getMessage();
      CliDebug.LoggedThrow("ProvisioningConnection.getConfigDeployWsdd: throw WELRORIOException: ", new WELRORIOException(s_message));
		}
		return null;
	}

	/**
	 * (WS Security) Direct that the connection to provisioning web services should
	 * use Username Token security.
	 */
	private void EnableUsernameTokenAuth(String strURL, String strUsername, String strPassword) throws ServiceException, Exception{
		assert (strURL != null && strUsername != null && strPassword != null);
		// The descriptor is built before the credentials are stored, so if it fails PWCallback
		// keeps its previous values.
		InputStream is = getConfigDeployWsdd(strUsername);
		PWCallback.setUsername(strUsername);
		PWCallback.setPassword(strPassword);
		EngineConfiguration config = new FileProvider(is);
		m_locator = new UserProvisioningLocator(config);
		m_ups = createProxy(m_locator, strURL);
	}
	
	/**
	 * Sends an operation to the web service.
   * Makes up to 3 attempts if sending fails.
	 * @param oper
	 *        an Operation object.
	 */
	public String sendInstruction(Operation oper) throws RemoteException, ServiceException, WELRORIOException, Exception {
        String s_response = null;
        int i_catch_number = 0;
        // Up to three calls to send with the same Operation instance. Setting the counter to 3
        // ends the loop on success. A failure after the service answered, or the third failure,
        // propagates at once.
        while (i_catch_number < 3) {
            try {
                s_response = oper.send(this);
                i_catch_number = 3;
            } catch (Exception ex) {
                i_catch_number++;
                if (i_catch_number >= 3 || oper.getResponse() != null) {
                    throw ex;
                }
            }
        } // while: retry on error
      return s_response;
	}
	
	/**
	 * Hostname verifier installed when a trust store is configured.
	 * It defers to the verifier that was the default before it was installed.
	 */
	private class CertificateVerifier implements HostnameVerifier {
		/**
		 * Captured when the verifier is constructed, which is before setDefaultHostnameVerifier
		 * installs it, so it delegates to the earlier default rather than to itself.
		 */
		private final HostnameVerifier m_default = HttpsURLConnection.getDefaultHostnameVerifier();

		public CertificateVerifier() {
		}

		public boolean verify(String hostname, SSLSession session) {
			return m_default.verify(hostname, session);
		}
	}
}
