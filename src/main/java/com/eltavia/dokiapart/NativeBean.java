/*
 * Holds a function name and a parameter string for a native call; Gson maps them to and from the
 * JSON keys "FunctionName" and "Params" through the SerializedName annotations.
 */
package com.eltavia.dokiapart;

import com.google.gson.annotations.SerializedName;

public class NativeBean {
    @SerializedName("FunctionName")
    private String mFuncName;
    @SerializedName("Params")
    private String mParams;

    public NativeBean(String funcName, String params) {
        mFuncName = funcName;
        mParams = params;
    }

    public String getFuncName() {
        return mFuncName;
    }

    public void setFuncName(String funcName) {
        mFuncName = funcName;
    }

    public String getParams() {
        return mParams;
    }

    public void setParams(String params) {
        mParams = params;
    }
}
