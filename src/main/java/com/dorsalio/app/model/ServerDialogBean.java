/*
 * Describes a server-sent dialog: a title and a body, each with its own text type and alignment,
 * plus a list of buttons, each with colors, an action and an optional url. backAction sets what
 * the back key does.
 */
package com.dorsalio.app.model;

import java.util.List;

/**
 * 服务端返回《弹窗》内容的数据实体
 */
public class ServerDialogBean {

    public int backAction;//返回操作：0、无任何响应；1、弹窗消失；

    public DialogText title;//标题

    public DialogText content;//详情

    public List<DialogBtn> btns;//弹窗按钮集合

    public static class DialogText {
        public int type;//文本类型：1、单纯文本格式；2、超链接格式；
        public String text;//内容
        public String align;//内容对其方式：左、中、右对齐，分别为：left、center、right
    }

    public static class DialogBtn {
        public int action;//0:弹窗消失；1:网页跳转：跳出APP使用外部浏览器或跳转到应用内置浏览器显示；
        public String align;//按钮对齐方式：左、中、右对齐，分别为：left、center、right
        public String text;//按钮名称
        public String bgColor;//按钮颜色
        public String url;//跳转网页用
        public String textColor;//字体颜色
    }

}
