/*
 * Both stored and new metadata take the same path through fetchLists. It evaluates the metadata's
 * rules to collect the id-list urls they name and records that set in namedUrls. It then starts a
 * FetchRequest, whose per-url results arrive in handleFetchResult and are stored in the manager as
 * groups. CompletionNotifier later prunes the manager's groups to the recorded set and runs the
 * continuation, so namedUrls is the state shared between starting a fetch and finishing it.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

// Preprocessing step for new metadata: downloads the id lists its rules name, keeps them in the
// ConfigManager, drops the lists no longer named, and then lets processing go on.
class IdListPreprocessor implements MetadataPreprocessor {
    final ConfigManager manager;
    final CompletionNotifier completionNotifier = new CompletionNotifier();
    private final Set<String> namedUrls = new HashSet<String>();

    IdListPreprocessor(ConfigManager manager) {
        this.manager = manager;
    }

    @Override
    public void preprocessStored(StoredMetadata metadata, BaseTask next) {
        fetchLists(metadata, next);
    }

    @Override
    public void preprocessNew(StoredMetadata metadata, BaseTask next) {
        fetchLists(metadata, next);
    }

    private void fetchLists(StoredMetadata metadata, BaseTask next) {
        Set<String> urls;
        try {
            // Only a full Metadata has rules to collect names from; any other StoredMetadata leads
            // to a fetch of an empty set.
            urls = metadata instanceof Metadata
                ? ConfigManager.collectNames((Metadata) metadata, new EvalContext(manager.context.getSyncHub(), null, null,
                    null, null, manager.getGroups(), EvalKind.DEFAULT, metadata.getRevision()))
                : new HashSet<String>();
        } catch (ConditionException e) {
            Logger.warn(ConfigManager.TAG, String.valueOf(e.getMessage()), e);
            // A rule that cannot be evaluated is logged and treated as naming nothing, so the
            // fetch request is still started, just with an empty set.
            urls = new HashSet<String>();
        }
        synchronized (namedUrls) {
            namedUrls.clear();
            namedUrls.addAll(urls);
        }
        new FetchRequest(this, urls, next, FailurePolicy.IGNORE).start();
    }

    void handleFetchResult(String url, Set<String> ids) {
        manager.addGroup(url, ids);
    }

    // Drops the lists that the metadata no longer names, then runs the continuation.
    class CompletionNotifier {
        void complete(BaseTask callback) {
            synchronized (namedUrls) {
                // A copy is handed to the manager so it never holds the live set, which a later
                // fetchLists call clears and refills.
                manager.retainGroups(new HashSet<String>(namedUrls));
            }
            // The continuation runs after the lock is released.
            callback.run();
        }
    }
}
