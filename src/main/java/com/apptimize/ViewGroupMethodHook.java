package com.apptimize;

import android.view.View;

/** Hook on PagerAdapter.instantiateItem(ViewGroup, int): records the item's position and reports the item. */
class ViewGroupMethodHook implements MethodHook {
    final ViewHooker hooker;

    ViewGroupMethodHook(ViewHooker hooker) {
        this.hooker = hooker;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        Integer position = (Integer) args[1];
        hooker.viewIds.put(result, position);
        View view = result instanceof View ? (View) result : null;
        for (ViewHookListener listener : hooker.listeners) {
            listener.onObjectView(result, view, position);
        }
    }
}
