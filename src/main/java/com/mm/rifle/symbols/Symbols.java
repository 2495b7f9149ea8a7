/*
 * Pairs a library path with its uuid, plus an optional short name and a type that are set after
 * construction. RifleApi matches server answers by uuid and sends toJson both as the check body
 * and as the upload query.
 */
package com.mm.rifle.symbols;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A library and its build id (uuid), as the native reader returns it and the symbol server takes it.
 */
public class Symbols {
    private final String libName;
    private final String uuid;
    private String simpleLibName;
    private int type;

    public Symbols(String libName, String uuid) {
        this.libName = libName;
        this.uuid = uuid;
    }

    public String getLibName() {
        return libName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setSimpleLibName(String simpleLibName) {
        this.simpleLibName = simpleLibName;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * An unset simpleLibName is null, and org.json's put drops a key whose value is null, so that
     * key is then absent. type defaults to 0.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("libName", libName).put("simpleLibName", simpleLibName)
                .put("uuid", uuid).put("type", type);
    }

    @Override
    public String toString() {
        return "Symbols{" + libName + ", " + uuid + ", type=" + type + "}";
    }
}
