package com.ibm.team.jfs.rdf.internal.nls;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.team.jfs.indexing.service.internal.nls.messages"; //$NON-NLS-1$

    /**
     * Loaded once during class initialization, so a missing bundle fails the first use of
     * Messages.
     */
    private static final ResourceBundle RESOURCE_BUNDLE =
        ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getClientString(String key) {
        String value = ClientMessages.getString(Messages.class, BUNDLE_NAME,
            key);
        return value;
    }

    public static String getServerString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e) {
            // A missing key gives the key between exclamation marks instead of an exception.
            return '!' + key + '!';
        }
    }
}
