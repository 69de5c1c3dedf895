/*
 * Processes one event on the primary sync hub and forwards it across the hub's bridge. On the
 * primary hub, the uploader's handler is ensured and the event is processed with its flush mode;
 * the bridge call then follows only if RuntimeFlags.enabled is true. On any other hub the event
 * goes straight to the bridge, with the hub's checksum, under entryKey.
 */
package com.apptimize;

class EntryFlushTask extends BaseTask {
    static final String entryKey;

    final EventUploader uploader;
    final RequestBuilder<?, ?> event;
    final FlushMode flush;

    // decodes the masked entry key
    static {
        char[] chars = "".toCharArray();
        // Each char is XORed with one of five masks picked by index mod 5; for example, index 7
        // takes the case-2 mask 27.
        for (int i = 0, n = chars.length; i < n; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 76;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 27;
                    break;
                case 3:
                    mask = 106;
                    break;
                default:
                    mask = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // intern() makes the key the pool's canonical String instance.
        entryKey = new String(chars).intern();
    }

    EntryFlushTask(EventUploader uploader, RequestBuilder<?, ?> event, FlushMode flush) {
        this.uploader = uploader;
        this.event = event;
        this.flush = flush;
    }

    @Override
    public void run() {
        if (uploader.hub.isPrimary()) {
            uploader.ensureHandler();
            uploader.processEvent(event, flush);
            if (!RuntimeFlags.enabled) {
                return;
            }
        }
        uploader.hub.bridge.invoke(entryKey, uploader.hub.getChecksum(), event, flush);
    }
}
