/*
 * Defines the lifecycle of a view tracker. ViewFactory.createChild calls setParent when reusing a
 * tracker and onStart on a new one, and ViewFactory routes property-set callbacks to
 * onPropertySet.
 */
package com.apptimize;

import java.lang.reflect.Method;

public interface ViewNode extends ChildContainer {
    public void onStart();

    public void onStop();

    public void setParent(ChildContainer parent, Integer index);

    public void rescanChildren();

    public <S, T, V> void onPropertySet(ViewProperty<S, T, V> property, Method method);

    public void onPause();

    public void onValuesApplied();

    public void onRefresh();
}
