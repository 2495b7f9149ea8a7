package com.talvetra.location;

import android.app.Activity;
import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class LocationConfig {
    private int model;// 1:高精度   2:低功耗  3:仅用设备
    private int scanSpan;// 定位请求时间间隔
    private Context context;
    private int type;//2:google

    private LocationConfig(Builder builder) {
        model = builder.model;
        scanSpan = builder.scanSpan;
        context = builder.context;
        type = builder.type;
    }

    public int getModel() {
        return model;
    }

    public int getScanSpan() {
        return scanSpan;
    }

    public Context getContext() {
        return context;
    }

    public int getType() {
        return type;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface LocationModel {

    }

    public static final int MODEL_HIGHT_ACCURACY = 1;//高精度模式(Battery_Saving、Device_Sensors、Hight_Accuracy)
    public static final int MODEL_LOW_POWER = 2;//低功耗模式(Battery_Saving)
    public static final int MODEL_DEVICE = 3;//仅用设备(Device_Sensors)


    @Retention(RetentionPolicy.SOURCE)
    public @interface LocationType {

    }

    public static final int TYPE_GMAP = 2;//谷歌地图


    public static class Builder {
        private int model;
        private int scanSpan;
        private Context context;
        private int type;

        public Builder() {
        }

        private Builder(LocationConfig config) {
            this.model = config.model;
            this.scanSpan = config.scanSpan;
            this.context = config.context;
            this.type = config.type;
        }

        /**
         * 设置定位精度
         *
         * @param model 1:高精度   2:低功耗模式   3:仅用设备
         */
        public Builder setModel(@LocationModel int model) {
            this.model = model;
            return this;
        }

        /**
         * 设置定位请求时间间隔
         *
         * @param scanSpan 定位请求时间间隔
         */
        public Builder setScanSpan(int scanSpan) {
            this.scanSpan = scanSpan;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context instanceof Activity ? context.getApplicationContext() : context;
            return this;
        }

        /**
         * 定位类型
         */
        public Builder setType(@LocationType int type) {
            this.type = type;
            return this;
        }

        public LocationConfig build() {
            return new LocationConfig(this);
        }
    }
}
