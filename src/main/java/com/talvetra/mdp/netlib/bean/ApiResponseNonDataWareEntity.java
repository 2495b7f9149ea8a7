package com.talvetra.mdp.netlib.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The envelope every API reply shares: error code and error message. ApiResponseEntity adds "data".
 */
public class ApiResponseNonDataWareEntity {

    @SerializedName("ec")
    protected int ec; // 服务端错误码，0 或 200 为成功

    @SerializedName("em")
    protected String em; // 服务端错误信息

    public int getEc() {
        return ec;
    }

    public void setEc(int ec) {
        this.ec = ec;
    }

    public String getEm() {
        return em;
    }

    public void setEm(String em) {
        this.em = em;
    }
}
