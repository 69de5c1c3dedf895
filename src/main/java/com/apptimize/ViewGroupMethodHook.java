/*
 * After the item method returns, maps the returned item to args[1], its position, in
 * hooker.positions and reports it to every listener. The view is null when the item is not a View.
 */
package com.apptimize;

import android.view.View;

/** Hook on an adapter's item method (ViewGroup, int): records the item's position and reports the item. */
class ViewGroupMethodHook implements MethodHook {
    final ViewHooker hooker;

    ViewGroupMethodHook(ViewHooker hooker) {
        this.hooker = hooker;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        Integer position = (Integer) args[1];
        hooker.positions.put(result, position);
        View view = result instanceof View ? (View) result : null;
        for (ViewHookListener listener : hooker.listeners) {
            listener.onObjectView(result, view, position);
        }
    }
}
