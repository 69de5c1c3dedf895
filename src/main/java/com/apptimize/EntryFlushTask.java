package com.apptimize;

class EntryFlushTask extends BaseTask {
    static final String entryKey;

    final EventUploader uploader;
    final RequestBuilder entryToAddBuilder;
    final FlushMode entryStoreFlushing;

    // decodes the obfuscated entry key
    static {
        char[] chars = "".toCharArray();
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
        entryKey = new String(chars).intern();
    }

    EntryFlushTask(EventUploader uploader, RequestBuilder entryToAddBuilder, FlushMode entryStoreFlushing) {
        this.uploader = uploader;
        this.entryToAddBuilder = entryToAddBuilder;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    @Override
    public void run() {
        if (uploader.hub.isPrimary()) {
            uploader.ensureHandler();
            uploader.processEvent(entryToAddBuilder, entryStoreFlushing);
            if (!RuntimeFlags.enabled) {
                return;
            }
        }
        uploader.hub.sink.invoke(entryKey, uploader.hub.getChecksum(), entryToAddBuilder, entryStoreFlushing);
    }
}
