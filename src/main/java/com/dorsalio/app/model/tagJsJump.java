/*
 * Wraps a tagJsAction, so an action can nest inside another through rightTopBtn.
 */
package com.dorsalio.app.model;

public class tagJsJump {
    public tagJsAction data;

    public int type;//1,数据 2，原生
}
