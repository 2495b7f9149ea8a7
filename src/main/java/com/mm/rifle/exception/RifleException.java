/*
 * Immutable description of the kind of exception caught, built through its Builder, whose only
 * field is the type passed to its constructor.
 */
package com.mm.rifle.exception;

/**
 * Describes a recorded exception: for now only its type.
 */
public class RifleException {
    private final RifleExceptionType type;

    private RifleException(Builder builder) {
        this.type = builder.type;
    }

    public RifleExceptionType getType() {
        return type;
    }

    public static class Builder {
        private final RifleExceptionType type;

        public Builder(RifleExceptionType type) {
            this.type = type;
        }

        public RifleException build() {
            return new RifleException(this);
        }
    }
}
