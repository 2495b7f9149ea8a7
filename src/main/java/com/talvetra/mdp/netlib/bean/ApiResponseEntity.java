/*
 * Response wrapper that adds a generic data payload, mapped from the JSON "data" field, to the
 * base entity.
 */
package com.talvetra.mdp.netlib.bean;

import com.google.gson.annotations.SerializedName;

public class ApiResponseEntity<Data> extends ApiResponseNonDataWareEntity {

    @SerializedName("data")
    protected Data data; // 服务端API响应数据部分

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
