/*
 * Keeps custom key/value attributes supplied by the app in one JSONObject, which is created
 * together with its two Validators on the first put. Both put overloads are synchronized on the
 * instance and follow the same rules. Null keys or values are dropped, and no new entries are
 * stored once 50 keys exist. Keys, and for the string overload values, go through Validators built
 * with length limits. A key keeps its first value, and re-putting it with a value of the other
 * type throws a RuntimeException.
 */
package com.mm.rifle;

import org.json.JSONException;
import org.json.JSONObject;

class UserAttributes {
    private static final int LENGTH_USER_ATTRIBUTES = 50;
    private static final int LENGTH_KEY = 100;
    private static final int LENGTH_VALUE = 500;

    private JSONObject userAttributes;

    private Validator keyValidator;
    private Validator valueValidator;

    public synchronized void putUserKeyValue(String key, String value) {
        // Lazy creation reads Global.debuggable at the moment of the first put on either overload;
        // later changes to that flag do not reach the Validators.
        if (userAttributes == null) {
            keyValidator = new Validator(LENGTH_KEY, Global.debuggable);
            valueValidator = new Validator(LENGTH_VALUE, Global.debuggable);
            userAttributes = new JSONObject();
        }
        if (!keyValidator.isNull(key, "key") && !keyValidator.isNull(value, "value")) {
            // The cap is checked before the key lookup, so once 50 keys exist, even a put for an
            // existing key returns here without any type check.
            if (userAttributes.length() >= LENGTH_USER_ATTRIBUTES) { // 达到上限了就不要保存新的了
                return;
            }

            key = keyValidator.limitStringLength(key);
            value = valueValidator.limitStringLength(value);

            // JSONObject.has matches the processed key, so a key that only matches after the
            // Validator has changed it still counts as already present.
            if (!userAttributes.has(key)) {
                try {
                    userAttributes.put(key, value);
                } catch (JSONException e) {
                    CrashLog.printErrStackTrace(e);
                }
            } else {
                Object old = null;

                try {
                    old = userAttributes.get(key);
                } catch (JSONException e) {
                    CrashLog.printErrStackTrace(e);
                }

                // An existing String value is never replaced and the new value is dropped
                // silently. Anything else throws, including an old value left null because get
                // failed.
                if (old instanceof String) {
                    return;
                } else {
                    throw new RuntimeException("value type can not be changed");
                }
            }
        }
    }

    public synchronized void putUserKeyValue(String key, Number value) {
        if (userAttributes == null) {
            keyValidator = new Validator(LENGTH_KEY, Global.debuggable);
            valueValidator = new Validator(LENGTH_VALUE, Global.debuggable);
            userAttributes = new JSONObject();
        }
        // The Number value is null-checked but not passed through valueValidator, so numbers have
        // no length limit.
        if (!keyValidator.isNull(key, "key") && !keyValidator.isNull(value, "value")) {

            if (userAttributes.length() >= LENGTH_USER_ATTRIBUTES) { // 达到上限了就不要保存新的了
                return;
            }

            key = keyValidator.limitStringLength(key);

            if (!userAttributes.has(key)) {
                try {
                    userAttributes.put(key, value);
                } catch (JSONException e) {
                    CrashLog.printErrStackTrace(e);
                }
            } else {
                Object old = null;

                try {
                    old = userAttributes.get(key);
                } catch (JSONException e) {
                    CrashLog.printErrStackTrace(e);
                }

                // Mirrors the string overload: a key first stored with a Number keeps it, and a
                // key first stored with a String makes this throw.
                if (old instanceof Number) {
                    return;
                } else {
                    throw new RuntimeException("value type can not be changed");
                }
            }
        }
    }

    /**
     * Returns the live object rather than a copy, and null before any put; this getter is not
     * synchronized.
     */
    public JSONObject getUserAttributes() {
        return userAttributes;
    }
}
