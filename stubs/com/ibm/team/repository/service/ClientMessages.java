/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.repository.service;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ClientMessages {

    /** The message, from the bundle loaded through the class's class loader; "!key!" if missing. */
    public static String getString(Class<?> type, String bundleName, String key) {
        try {
            return ResourceBundle.getBundle(bundleName, Locale.getDefault(), type.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
