/*
 * Both hooks pass a null view when the reported object is not a View.
 */
package com.apptimize;

import android.view.View;

/** Told when a hooked adapter or view reports an item with its view and page position. */
interface ViewHookListener {
    void onObjectView(Object object, View view, Integer position);
}
