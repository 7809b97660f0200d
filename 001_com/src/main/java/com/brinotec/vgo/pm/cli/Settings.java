package com.brinotec.vgo.pm.cli;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Properties;

/**
 * This object allows the CLI to retrieve property values, both from the
 * default and application-defined property files.
 * 
 * 
 */
public class Settings {

	/** Relative path of the default property file */
  public static final String DEFAULT_PROPERTY_FILE = "/default.properties";
			
	/** Name of property file */
	public final static String PROPERTY_FILE_NAME = "welrorio.properties";

	//Supported Properties.
	public final static String SSL_KEYSTORE = "rmi.ssl.trust.keystore.location", 
	                           WSE_SECURITYTYPE = "vgo.pm.cli.wsesecuritytype",
	                           WSE_SECURITYTTL = "vgo.pm.cli.wsesecurityttl";

	private final static String USER_HOME = "user.home", PATH_SEPARATOR =  "file.separator";

	private Properties m_defProps = null;
	private Properties m_appProps = null;		

	/**
	 * Built lazily on first lookup and kept for the process, so later edits to the files are not
	 * seen.
	 */
	private static Settings m_single = null;

	private Settings() throws IOException {
		File f = null;
		
		m_defProps = new Properties();
		try (InputStream in = getClass().getResourceAsStream(DEFAULT_PROPERTY_FILE)) {
			m_defProps.load(in);
		}
		// Keys missing from welrorio.properties fall back to default.properties.
		m_appProps = new Properties(m_defProps);
		
		ClassLoader clsLoader = getClass().getClassLoader();
		// The class's own loader is tried first, then the system class loader.
		URL url = clsLoader.getResource(PROPERTY_FILE_NAME);
		if (url == null){
			url = ClassLoader.getSystemResource(PROPERTY_FILE_NAME);
		}
		if (url != null){
			// Only a resource that is a plain file is read; for one inside a jar the path does not
			// exist and it is skipped. The path is decoded, so a folder name may hold spaces.
			f = new File(URI.create(url.toString()).getSchemeSpecificPart());
			if (f.exists()){
				try (InputStream in = new FileInputStream(f)) {
					m_appProps.load(in);
				}
			}
		}
	}
	
	/**
	 * Returns a configuration item
	 */
	public static String getProperty(String strKey) throws IOException, IllegalArgumentException, Exception {
      if (strKey == null) {
        CliDebug.LoggedThrow("Settings.getProperty", new IllegalArgumentException("Parameter strKey cannot be null."));
      }
		// If construction throws, m_single stays null and the next call tries to load again.
		if (m_single == null) m_single = new Settings();
		return m_single.m_appProps.getProperty(strKey);
	}
}
