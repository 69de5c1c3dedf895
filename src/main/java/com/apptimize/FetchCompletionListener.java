/*
 * Counts down a shared fetch tally as each fetch reports back, passing each successful result to
 * the owner's listener and firing the completion callback when the tally reaches zero. Several
 * listeners can share one AtomicInteger, and only the call that brings it to zero triggers
 * completion.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class FetchCompletionListener implements FetchCallback {

    final FetchRequest owner;
    /**
     * Shared by all fetches of one request; its starting value must equal the number of fetches
     * for completion to fire after the last one.
     */
    final AtomicInteger fetchesRemaining;
    final BaseTask completionCallback;
    final FailurePolicy failurePolicy;
    private static final String warning = decode("");

    // XOR-decodes a masked string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        // Each character is XORed with a key picked by its position modulo five; empty input skips
        // the loop and yields an empty string.
        if (chars.length > 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    FetchCompletionListener(FetchRequest owner, AtomicInteger fetchesRemaining,
            BaseTask callback, FailurePolicy failurePolicy) {
        this.owner = owner;
        this.fetchesRemaining = fetchesRemaining;
        this.completionCallback = callback;
        this.failurePolicy = failurePolicy;
    }

    @Override
    public void onFetchComplete(String url, Set<String> ids) {
        owner.listener.handleFetchResult(url, ids);
        // A success always counts toward completion, after its result has been handed on.
        if (fetchesRemaining.decrementAndGet() == 0) {
            owner.listener.completionNotifier.complete(completionCallback);
        }
    }

    @Override
    public void onFetchFailed(String url) {
        // Under any other policy a failure neither decrements the tally nor completes, so this
        // listener then never invokes the completion callback.
        if (failurePolicy == FailurePolicy.IGNORE) {
            Logger.warn(ConfigManager.TAG, warning);
            if (fetchesRemaining.decrementAndGet() == 0) {
                owner.listener.completionNotifier.complete(completionCallback);
            }
        }
    }

}
