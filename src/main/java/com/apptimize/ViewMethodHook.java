/*
 * Reports the receiver rather than the call's result to every listener, with the position that
 * hooker.getPosition gives for it. The view is null for a non-View receiver.
 */
package com.apptimize;

import android.view.View;

/** Hook on a trackable view's method: reports the view with the page position recorded for it. */
class ViewMethodHook implements MethodHook {
    final ViewHooker hooker;

    ViewMethodHook(ViewHooker hooker) {
        this.hooker = hooker;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        View view = thisObject instanceof View ? (View) thisObject : null;
        for (ViewHookListener listener : hooker.listeners) {
            listener.onObjectView(thisObject, view, hooker.getPosition(thisObject));
        }
    }
}
