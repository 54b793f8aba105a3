/*
 * Reacts to any editor action, whatever its id or event, by ending editing on the owning EditLine
 * and consuming the event.
 */
package com.arellomobile.gameengine;

import android.view.KeyEvent;
import android.widget.TextView;

class EnterListener implements TextView.OnEditorActionListener {

    private EditLine parent = null;

    EnterListener(EditLine parent) {
        this.parent = parent;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        parent.onEditFinished();
        return true;
    }
}
