/*
 * The kinds of exception Rifle records; JAVA marks uncaught Java throwables.
 */
package com.mm.rifle.exception;

public enum RifleExceptionType {
    JAVA
}
