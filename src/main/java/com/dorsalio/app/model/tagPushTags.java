/*
 * TagList holds the tag strings as a plain list.
 */
package com.dorsalio.app.model;

import java.util.List;

/*
接收用户设置的push标签
 */
public class tagPushTags {
    public List<String> TagList;

}
