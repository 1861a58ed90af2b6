/*
 * Decides whether the host app holds a license for the plugin and caches the answer in a lazily
 * created singleton. registerPlugin stores the plugin id in TSConfig under a decoded event name
 * and then runs checkLicense. checkLicense reads the id back, maps it to a manifest meta-data key
 * and calls verifySignature. verifySignature hashes that key together with the package name and
 * fixed decoded text, formats the digest and compares it with the meta-data value, ignoring case.
 * Each literal is decoded at its point of use by passing KeyedStringDecryptor output through
 * StringDecryptor.
 */
package com.dorbefen.locationmanager.licensing;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

public class LicenseChecker {
    public static final int LICENSE_PLUGIN_ID = 1;

    /**
     * Decoded during class initialization, before any instance exists.
     */
    private static final String prefixLabel = StringDecryptor.decrypt(KeyedStringDecryptor.decrypt(""));
    private static final String suffixLabel = StringDecryptor.decrypt(KeyedStringDecryptor.decrypt(""));
    private static final String hashLabel   = StringDecryptor.decrypt(KeyedStringDecryptor.decrypt(""));

    private static LicenseChecker instance;

    /**
     * Once true, checkLicense returns at once; a false result lets the next call verify again.
     */
    private Boolean verified = false;
    /**
     * Null until isDebuggable first runs, after which its answer is kept for the life of the
     * singleton.
     */
    private Boolean debuggable = null;

    /**
     * A first call, or racing first calls, falls through to createInstance, which checks again
     * while holding the class lock.
     */
    public static LicenseChecker getInstance() {
        if (instance == null) {
            instance = createInstance();
        }
        return instance;
    }

    private void logWarning(String label, String key) {
        TSLog.logger.warn(TSLog.error(label + StringDecryptor.decrypt(KeyedStringDecryptor.decrypt("")) + key));
    }
    private boolean verifySignature(Context context, String metaKey) {
        String packageName = context.getPackageName();
        // A missing meta-data entry fails the check before any hashing.
        String signature = readMetaData(context, metaKey);
        if (signature == null) {
            logWarning(StringDecryptor.decrypt(KeyedStringDecryptor.decrypt("")) + metaKey, StringDecryptor.decrypt(KeyedStringDecryptor.decrypt("")) + metaKey + StringDecryptor.decrypt(KeyedStringDecryptor.decrypt("")));
            return false;
        }
        MessageDigest md;
        try {
            // If the platform lacks the decoded algorithm, the failure is logged and false
            // returned.
            md = MessageDigest.getInstance(StringDecryptor.decrypt(KeyedStringDecryptor.decrypt("")));
        } catch (Exception e) {
            logWarning(StringDecryptor.decrypt(KeyedStringDecryptor.decrypt("")) + metaKey, packageName);
            return false;
        }
        try {
            // The hashed text places metaKey and packageName between decoded fragments and is
            // encoded with a decoded charset name, so the expected value depends on the package
            // name.
            byte[] digest = md.digest((metaKey + StringDecryptor.decrypt(KeyedStringDecryptor.decrypt("")) + packageName + StringDecryptor.decrypt(KeyedStringDecryptor.decrypt("")) + StringDecryptor.decrypt(KeyedStringDecryptor.decrypt(""))).getBytes(StringDecryptor.decrypt(KeyedStringDecryptor.decrypt(""))));
            // BigInteger(1, digest) treats the digest as non-negative; the width is twice the byte
            // count, 64 for a 32-byte digest.
            String digestHex = String.format(StringDecryptor.decrypt(KeyedStringDecryptor.decrypt("")) + (digest.length * 2) + StringDecryptor.decrypt(KeyedStringDecryptor.decrypt("")), new BigInteger(1, digest));
            if (digestHex.equalsIgnoreCase(signature)) {
                return true;
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(KeyedStringDecryptor.decrypt(""))));
        }
        // Reached on a mismatch and after an exception while hashing or formatting.
        logWarning(StringDecryptor.decrypt(KeyedStringDecryptor.decrypt("")) + metaKey, packageName);
        return false;
    }

    private static synchronized LicenseChecker createInstance() {
        if (instance == null) {
            instance = new LicenseChecker();
        }
        return instance;
    }

    /**
     * Read a string value embedded within AndroidManifest.xml <meta-data>
     * @return The value for the given key, or null.
     */
    private String readMetaData(Context context, String key) {
        String value = null;
        try {
            PackageManager pm = context.getPackageManager();
            // An unknown package name is caught below and yields null like a missing key.
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return null;
            }
            value = ai.metaData.getString(key);

            if (value == null) {
                return null;
            }

        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return value;
    }

    private boolean isDebuggable(Context context) {
        if (debuggable != null) {
            return debuggable;
        }

        String appPackageName = context.getPackageName();
        boolean debuggableFlag = false;
        try
        {
            // The flag constant is found by reflection on ApplicationInfo using a decoded field
            // name.
            final String METHOD_CHECK_FIELD_IN_FLAG_NAME = StringDecryptor.decrypt(KeyedStringDecryptor.decrypt(""));

            Class<?> clazz = ApplicationInfo.class;
            Field field = clazz.getDeclaredField(METHOD_CHECK_FIELD_IN_FLAG_NAME);

            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(appPackageName, 0);
            // For a static field getInt ignores its object argument.
            int flagValue = field.getInt(field);

            debuggableFlag = (appInfo.flags & flagValue) != 0;

        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }

        // A lookup failure leaves false, and that value is cached too, so it is not retried.
        debuggable = debuggableFlag;
        return debuggable;
    }

    /**
     * Only LICENSE_PLUGIN_ID is stored and checked; any other id returns with no effect.
     */
    public void registerPlugin(Context context, int pluginId) {
        switch(pluginId) {
            case LICENSE_PLUGIN_ID:
                TSConfig.getInstance(context).setPluginForEvent(LICENSE_PLUGIN_ID, StringDecryptor.decrypt(KeyedStringDecryptor.decrypt("")));
                break;
            default:
                return;
        }
        checkLicense(context);
    }

    /**
     * Verifies the manifest key of the registered plugin; debuggable apps always pass.
     */
    public boolean checkLicense(Context context) {
        if (verified) {
            return verified;
        }
        // Reads back the id that registerPlugin stored under the same decoded event name; a value
        // of 0 or less skips signature verification.
        int pluginId = TSConfig.getInstance(context).getPluginForEvent(StringDecryptor.decrypt(KeyedStringDecryptor.decrypt("")));
        if (pluginId > 0) {
            String metaKey = null;
            switch(pluginId) {
                case LICENSE_PLUGIN_ID:
                    metaKey = StringDecryptor.decrypt(KeyedStringDecryptor.decrypt(""));
                    break;
            }
            if (metaKey != null) {
                verified = verifySignature(context, metaKey);
            }
        }
        // The debuggable flag is read only after verification fails, and a true result is also
        // kept in verified.
        if (!verified && isDebuggable(context)) {
            verified = true;
        }
        return verified;
    }
}
