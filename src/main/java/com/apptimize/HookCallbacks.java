package com.apptimize;

import java.lang.reflect.Method;

public interface HookCallbacks extends ChildContainer {
    public void onStart();

    public void onStop();

    public void attachChild(ChildContainer child, Integer index);

    public void onDestroy();

    public <S, T, V> void bindMethod(ViewProperty<S, T, V> property, Method method);

    public void onPause();

    public void onCreate();

    public void onRefresh();
}
