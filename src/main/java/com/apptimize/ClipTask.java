package com.apptimize;

// The body of a ClipboardThread: reads the app's stored install value into the thread's reference.
class ClipTask extends BaseTask {
    final ClipboardThread owner;

    ClipTask(ClipboardThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.idRef.set(AppEnvironment.getAnonymousId(owner.context, null));
    }
}
