/*
 * Wraps a list of the WelcomeConfig entries defined in tagLoginInfor.
 */
package com.dorsalio.app.model;

import java.util.List;

public class tagWelcomeData {
    public List<tagLoginInfor.WelcomeConfig>  welcomeCfgList;
}
