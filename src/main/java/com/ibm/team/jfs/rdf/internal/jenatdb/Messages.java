package com.ibm.team.jfs.rdf.internal.jenatdb;

import com.ibm.team.repository.service.ClientMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Class for Jenatdb message resolution, contains getter methods for client and server messages.
 */
public class Messages {

    /**
     * For example, this yields "com.ibm.team.jfs.rdf.internal.jenatdb.messages".
     */
    private static final String BUNDLE_NAME = String.format("%s.messages", Messages.class.getPackage().getName()); //$NON-NLS-1$
    /**
     * Loaded once when the class initializes. If the bundle is missing, class initialization
     * fails.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Retrieves a message string from client messages.
     * 
     * @param key
     *            the message key
     * @return the message
     */
    public static String getClientString(String key) {
        return ClientMessages.getString(Messages.class, BUNDLE_NAME, key);
    }

    /**
     * Retrieves a message string from server messages.
     * 
     * @param key
     *            the message key
     * @return the message
     */
    public static String getServerString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key returns the key wrapped in '!', such as "!foo!", so the gap shows in
            // the text instead of throwing.
            return new StringBuilder().append('!').append(key).append('!').toString();
        }
    }

    /**
     * Private constructor to prevent instantiation of this class.
     */
    private Messages() {
    }
}
