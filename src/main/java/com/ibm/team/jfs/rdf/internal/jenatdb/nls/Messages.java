/*
 * Looks up localized strings in the messages bundle of this package. Client strings go through
 * ClientMessages, and server strings come from a bundle loaded once when the class loads.
 */
package com.ibm.team.jfs.rdf.internal.jenatdb.nls;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = String.format("%s.messages", Messages.class.getPackage().getName()); //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getClientString(String key) {
		return ClientMessages.getString(Messages.class, BUNDLE_NAME, key);
	}
	
	public static String getServerString(String key) {
	    try {
	        return RESOURCE_BUNDLE.getString(key);
	    } catch (MissingResourceException e) {
	        // A missing key returns the key wrapped in exclamation marks, so "foo" gives "!foo!"
	        // instead of an exception.
	        return '!' + key + '!';
	    }
	}
}
