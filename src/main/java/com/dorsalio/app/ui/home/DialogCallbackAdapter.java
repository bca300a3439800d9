/*
 * Package-private subclass of DialogCallback that adds nothing to its parent.
 */
package com.dorsalio.app.ui.home;

import com.dorsalio.app.ui.dialog.DialogCallback;

class DialogCallbackAdapter extends DialogCallback {
    DialogCallbackAdapter() {
    }
}
