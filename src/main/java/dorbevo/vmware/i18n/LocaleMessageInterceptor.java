package dorbevo.vmware.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import dorbevo.vmware.VCPStatusAndErrorCodes;

/**
 * Resolves status and error messages for the default locale.
 */
public final class LocaleMessageInterceptor {


    /**
     * @param vcpStatusAndErrorCode the status or error code
     * @return errorOrStatusMessage
     */
    public static String getErrorOrStatusMessage(final VCPStatusAndErrorCodes vcpStatusAndErrorCode) {
        // Uses the JVM default locale, not the caller's. The bundle key is the code's toString().
        final Locale locale = getLocale();
        return getErrorOrStatusMessage(locale, vcpStatusAndErrorCode.toString());
    }

    /**
     * @param locale the locale
     * @param key the message key
     * @return errorOrStatusMessage
     */
    private static String getErrorOrStatusMessage(final Locale locale, final String key) {
        final ResourceBundle resourceBundle = getVCPMessageBundle(locale);
        // Throws MissingResourceException if the key is absent from the bundle.
        return resourceBundle.getString(key);
    }

    /**
     * @param locale the locale
     * @return resourceBundle
     */
    private static ResourceBundle getVCPMessageBundle(final Locale locale) {
        // Looks up vcp-messages on the classpath. A missing bundle also throws
        // MissingResourceException.
        return ResourceBundle.getBundle("vcp-messages", locale);
    }

    /**
     * @return default locale
     */
    public static Locale getLocale() {
        return Locale.getDefault();
    }

    private LocaleMessageInterceptor() {
    }
}
