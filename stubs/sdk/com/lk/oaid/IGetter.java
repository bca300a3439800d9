/*
 * Stand-in for the OAID helper SDK (com.lk.oaid), which no registry serves: the callback of its OAID queries.
 */
package com.lk.oaid;

public interface IGetter {

    void onOAIDGetComplete(String oaid);

    void onOAIDGetError(ErrorCode errorCode, Exception e);
}
