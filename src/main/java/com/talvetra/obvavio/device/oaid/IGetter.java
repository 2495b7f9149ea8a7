/*
 * Receives the outcome of one OAID lookup: either the id or the error that stopped it.
 */
package com.talvetra.obvavio.device.oaid;

public interface IGetter {
    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
