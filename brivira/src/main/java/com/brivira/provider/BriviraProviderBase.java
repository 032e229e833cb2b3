/*
 * A base provider that loads the native library once, when the class initialises. Each constructor
 * then copies every key/value pair from a classpath properties file into the provider's service
 * table.
 */
package com.brivira.provider;

import com.brivira.cfm2.BindingLoader;

import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BriviraProviderBase extends Provider {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger("BriviraProvider");
	
	static {
		// Load the native library
		BindingLoader.loadNative();
	}
	
	private String propertiesFileName;

	public BriviraProviderBase(String name, double version, String info, String propertiesFileName) throws IOException {

		super(name, version, info);
		this.propertiesFileName = propertiesFileName;
		
		// Must follow the field assignment, because initProvider reads propertiesFileName.
		initProvider();
	}

	protected void initProvider() throws IOException {

		Properties properties = new Properties();
		// A missing resource yields a null stream, and the finally block skips closing it.
		InputStream stream = getClass().getClassLoader().getResourceAsStream(propertiesFileName);

		try {

			properties.load(stream);

			for (String key : properties.stringPropertyNames()) {

				String value = properties.getProperty(key);
				logger.trace("Registered: " + getClass().getName() + " : " + key + " = " + value);
				// Each entry becomes a provider property. Properties keeps only the last value of
				// a duplicated key.
				put(key, value);
			}

		} finally {

			// close the input stream

			if (stream != null) {
				stream.close();
			}
		}
	}

}
