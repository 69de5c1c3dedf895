/*
 * Stores AppEnvironment.getAnonymousId(owner.context, null) in the owner's shared idRef, so anyone
 * holding the same AtomicReference sees the value once the task has run.
 */
package com.apptimize;

// The body of a AnonymousIdThread: reads the app's stored install value into the thread's reference.
class AnonymousIdReadTask extends BaseTask {
    final AnonymousIdThread owner;

    AnonymousIdReadTask(AnonymousIdThread owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.idRef.set(AppEnvironment.getAnonymousId(owner.context, null));
    }
}
