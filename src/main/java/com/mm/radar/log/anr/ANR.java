/*
 * Holds a snapshot of one detected ANR: the thread stacks, the raw system message, the parsed CPU
 * rates and reason, and an availability flag. Values are gathered on the nested Builder and copied
 * field by field into the private constructor, so build() is the only way to create an ANR. There
 * are no setters, so the values cannot change after construction.
 */
package com.mm.radar.log.anr;

public class ANR {

    private IANRStackTraceProvider allStackInfo;
    private String ANRMessage;
    private boolean isAvailable;
    /**
     * This is a fraction, not a percent. ANRUtil.ConfirmANR divides the parsed figure by 100, so
     * "37%" is stored as 0.37, and the value stays 0.0 when no figure was found.
     */
    private double cpuRateBefore;
    private double cpuRateAfter;
    private String reason;

    private ANR(Builder builder) {
        allStackInfo = builder.allStackInfo;
        ANRMessage = builder.ANRMessage;
        isAvailable = builder.isAvailable;
        cpuRateBefore = builder.cpuRateBefore;
        cpuRateAfter = builder.cpuRateAfter;
        reason = builder.reason;
    }

    public IANRStackTraceProvider getAllStackInfo() {
        return allStackInfo;
    }

    public String getANRMessage() {
        return ANRMessage;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public double getCpuRateBefore() {
        return cpuRateBefore;
    }

    public double getCpuRateAfter() {
        return cpuRateAfter;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "ANR{" +
                "allStackInfo=" + allStackInfo +
                ", ANRMessage='" + ANRMessage + '\'' +
                ", isAvailable=" + isAvailable +
                ", cpuRateBefore=" + cpuRateBefore +
                ", cpuRateAfter=" + cpuRateAfter +
                ", reason='" + reason + '\'' +
                '}';
    }

    /**
     * Each setter returns the same Builder for chaining. Any value never set stays at its Java
     * default (null, false or 0.0) in the built ANR. build() can be called more than once, and
     * each call creates a separate ANR from the current values.
     */
    public static final class Builder {
        private IANRStackTraceProvider allStackInfo;
        private String ANRMessage;
        private boolean isAvailable;
        private double cpuRateBefore;
        private double cpuRateAfter;
        private String reason;

        public Builder() {
        }

        public Builder ANRMessage(String val) {
            ANRMessage = val;
            return this;
        }

        public Builder isAvailable(boolean val) {
            isAvailable = val;
            return this;
        }

        public Builder cpuRateBefore(double val) {
            cpuRateBefore = val;
            return this;
        }

        public Builder cpuRateAfter(double val) {
            cpuRateAfter = val;
            return this;
        }

        public ANR build() {
            return new ANR(this);
        }

        public Builder allStackInfo(IANRStackTraceProvider val) {
            allStackInfo = val;
            return this;
        }

        /**
         * Stores into the reason field, which is read back through getReason().
         */
        public Builder ANRReason(String val) {
            reason = val;
            return this;
        }
    }
}
