/*
 * Tracks activity lifecycle events to decide when the app enters the foreground, goes to the
 * background, or returns, and tells registered listeners about each change. State moves from
 * INITIAL to FOREGROUND when the first activity is resumed. enterBackground moves it to
 * BACKGROUND_PENDING and arms a scheduler, and onBackgroundTimer completes the move to BACKGROUND
 * only if nothing brought the app back in the meantime. State changes happen under this object's
 * monitor, while listener callbacks run after the lock is released. A listener added later is
 * first replayed the last announced phase.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements ResultCallback, AppLifecycleMonitor
{
  /**
   * Assigned at the end of the static block, after the string table is built.
   */
  private static final String logTag;

  private final ScopedTaskRunner runtime;
  private final CrashGuard guard;

  /**
   * Built in the constructor around a BackgroundTimerTask for this tracker and armed by
   * enterBackground.
   */
  private DelayedScheduler backgroundTimer;

  /**
   * Held weakly so the tracker never keeps an activity alive; once it is cleared, no phase is
   * replayed.
   */
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);
  /**
   * Last transition announced to listeners, kept only so dispatchToListener can replay it.
   */
  private LifecyclePhase phase = LifecyclePhase.NONE;

  /**
   * Weak keys let collected activities drop out; an empty set means the next resume brings the app
   * to the foreground.
   */
  Set<Activity> resumedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
  private Set<Activity> startedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
  private AppState state;
  /**
   * Copy-on-write lets notification loops run without a lock while onResult adds listeners.
   */
  private List<GuardedActivityListener> listeners = new CopyOnWriteArrayList<>();
  
  public ActivityTracker(ActivityLifecycle lifecycle, final ScopedTaskRunner runtime, CrashGuard guard)
  {
    this.guard = guard;
    this.runtime = runtime;
    this.backgroundTimer = runtime.getSettings().createScheduler(new BackgroundTimerTask(this));
    state = AppState.INITIAL;

    // With no lifecycle, no callbacks are registered and the state changes only through direct
    // calls.
    if (lifecycle != null) {
      lifecycle.addHandler(new LifecycleCallbacks(this));
    }
  }

  @Override
  public void onResult(ActivityLifecycleListener listener) {
    // Replays first, then stores a guard-wrapped listener, so later notifications pass through
    // GuardedActivityListener.
    dispatchToListener(listener);
    listeners.add(new GuardedActivityListener(guard, listener));
  }

  // Replays the current phase to a newly added listener.
  private void dispatchToListener(ActivityLifecycleListener listener) {
    Activity activity = currentActivity.get();

    if (activity != null) {
      // NONE has no case, so a listener added before the first foreground gets nothing.
      switch (phase) {
        case RETURNED:
          listener.onReturnToForeground(activity);
          break;
        case BACKGROUNDED:
          listener.onBackground();
          break;
        case STARTED:
          listener.onActivityResumed(activity);
          break;
      }
    }
  }

  final void onBackgroundTimer() {
    // Checking and switching under the lock lets a resume win the race: enterBackground arms the
    // timer, an activity resumes and sets FOREGROUND, and the timer then finds FOREGROUND and
    // returns.
    synchronized(this) {
      if (state == AppState.BACKGROUND_PENDING) {
        state = AppState.BACKGROUND;
      } else {
        return;
      }
    }

    phase = LifecyclePhase.BACKGROUNDED;

    for (ActivityLifecycleListener listener : listeners) {
      listener.onBackground();
    }
  }

  synchronized void enterBackground(boolean immediate)
  {
    // Repeated calls only warn; the timer is not re-armed.
    if (state == AppState.BACKGROUND_PENDING || state == AppState.BACKGROUND) {
      Logger.warn(logTag, strings[2]);
      return;
    }
    state = AppState.BACKGROUND_PENDING;

    if (immediate) {
      backgroundTimer.scheduleNow();
    } else {
      // The delay gives a quickly resumed activity time to cancel the pending switch in
      // enterForeground.
      backgroundTimer.scheduleAtLeast(600L);
    }
  }

  private void enterForeground(Activity activity) {
    // Decisions are captured under the lock, and listeners are called after it is released.
    boolean foreground = false;
    boolean returning = false;
    synchronized(this) {
      switch (state) {
        // Nothing changes here; currentActivity keeps its old value.
        case FOREGROUND:
          Logger.debug(logTag, strings[3]);
          break;
        case BACKGROUND_PENDING:
          // Back before the background timer fired: no listener is notified.
          state = AppState.FOREGROUND;
          break;
        case BACKGROUND:
          state = AppState.FOREGROUND;
          foreground = true;
          returning = true;
          break;
        // A first start announces STARTED through onActivityResumed, while a return from
        // BACKGROUND announces RETURNED through onReturnToForeground.
        case INITIAL:
          state = AppState.FOREGROUND;
          foreground = true;
          break;
      }
    }

    if (foreground) {
      phase = returning ? LifecyclePhase.RETURNED : LifecyclePhase.STARTED;

      currentActivity = new WeakReference<>(activity);
      for (ActivityLifecycleListener listener : listeners) {
        if (returning) {
          listener.onReturnToForeground(activity);
        } else {
          listener.onActivityResumed(activity);
        }
      }
    }
  }

  /**
   * Returns true if the current call stack contains the method named by strings[1]
   * of the class named by strings[0].
   * @return true if such a frame was found, false otherwise
   */
  final boolean isInvokedByLifecycle() {
    // Every frame is compared with both the class name and the method name, and the first full
    // match ends the search.
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    for(StackTraceElement trace : stackTrace) {
      if(trace.getClassName().equals(strings[0]) &&
          trace.getMethodName().equals(strings[1])) {
        return true;
      }
    }
    return false;
  }

  @Override
  public synchronized boolean isBackground() {
    return state == AppState.BACKGROUND_PENDING || state == AppState.BACKGROUND;
  }

  final void addResumedActivity(Activity activity) {
    boolean foreground;

    // First identify, if we will become foreground.
    synchronized(this) {
      // The emptiness test and the add share one lock, so only one of two concurrent first resumes
      // enters the foreground.
      foreground = resumedActivities.isEmpty();
      resumedActivities.add(activity);
    }

    // Then trigger the handler outside of the synchronized block.
    if (foreground) {
      enterForeground(activity);
    }
  }

  synchronized void addStartedActivity(Activity activity) {
    startedActivities.add(activity);
  }

  synchronized void removeStartedActivity(Activity activity) {
    startedActivities.remove(activity);
  }
  
  private static final String[] strings;
  static {
    // Decodes the masked string table.
    String[] encoded = { "", "", "", "" };
    char[] key = { 11, 112, 37, 67, 25 };
    strings = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] chars = encoded[n].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        // The five-element key repeats, so character 7 uses key[2].
        chars[j] ^= key[j % 5];
      }
      strings[n] = new String(chars).intern();
    }
    logTag = ActivityTracker.class.getSimpleName();
  }
}
