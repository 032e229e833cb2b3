/*
 * Registers the Brivira JCA provider. The no-argument constructor takes its name, version and
 * description from MessageUtil, and both constructors load their algorithm entries from the same
 * properties resource.
 */
package com.brivira.provider;

import com.brivira.utils.MessageUtil;

import java.io.IOException;

/**
 * The name, version and info come from MessageUtil; the algorithm entries come from
 * BriviraProvider.properties.
 */
public final class BriviraProvider extends BriviraProviderBase {

	private static final long serialVersionUID = 1L;
	private static final String propertiesFileName = "BriviraProvider.properties";


	public BriviraProvider() throws IOException {
		// Double.parseDouble throws NumberFormatException if the PROVIDER_VERSION text is not a
		// number.
		super(MessageUtil.getInfo("PROVIDER_NAME"), 
			  Double.parseDouble(MessageUtil.getInfo("PROVIDER_VERSION")),
			  MessageUtil.getInfo("PRODUCT"),
			  propertiesFileName);
	}
	
	public BriviraProvider(String name, double version, String info) throws IOException {
		super(name, version, info, propertiesFileName);
	}

}
