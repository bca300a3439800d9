/*
 * Stand-in for the OAID helper SDK (com.lk.oaid), which no registry serves: why an OAID query failed.
 */
package com.lk.oaid;

public enum ErrorCode {
    STATE_MANUFACTURER_NOSUPPORT,
    STATE_DEVICE_NOSUPPORT,
    STATE_CALL_PARAM,
    STATE_OCCUR_EXCEPTION,
    STATE_GET_FAIL,
    STATE_TIME_OUT
}
