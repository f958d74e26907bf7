/*
 * Looks up localized strings by key, sending client strings through ClientMessages and reading
 * server strings from a bundle that is loaded once.
 */
package com.ibm.team.jfs.rdf.internal.nls;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Access to client-side strings (through ClientMessages)
 * and server-side strings (through the resource bundle)
 * 
 */
@SuppressWarnings("deprecation")
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.team.jfs.indexing.service.internal.nls.messages"; 

	/**
	 * Loaded when the class initializes; a missing bundle makes getBundle throw, so the class
	 * fails to load.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	private Messages() {
		// nothing
	}

	static public String getClientString(String key) {
		return ClientMessages.getString(Messages.class, BUNDLE_NAME, key );
	}


	static public String getServerString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key does not throw; "foo" yields "!foo!".
			return '!'+key+'!';
		}
	}

}
