/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.repository.common.util;

public class NLS {

    /**
     * Puts binding in place of {0} and bindings[i] in place of {i+1}. Quotes have no special
     * meaning.
     */
    public static String bind(String message, Object binding, Object... bindings) {
        String result = message.replace("{0}", String.valueOf(binding));
        for (int i = 0; i < bindings.length; i++) {
            result = result.replace("{" + (i + 1) + "}", String.valueOf(bindings[i]));
        }
        return result;
    }
}
