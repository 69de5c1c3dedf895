/*
 * Defers a URL fetch for an IdListDownloader. When run, it builds a FetchUrlRunner from this
 * task's downloader, url and callback, and passes it to Logger.runSafely under the downloader's
 * log tag and a name fixed at class load. The name comes from XOR-ing a stored string with a
 * five-key cycle.
 */
package com.apptimize;

class FetchUrlTask extends BaseTask {
    final IdListDownloader downloader;
    final String url;
    final FetchCallback callback;
    private static final String taskName;
    
    static {
        // Decode the masked name once at class load
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        // The length check before the do-while keeps a zero-length string out of the loop, so it
        // behaves like a plain while loop.
        if (length > 0) do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        taskName = new String(chars).intern();
    }
    
    FetchUrlTask(final IdListDownloader downloader, final String url, final FetchCallback callback) {
        super();
        this.downloader = downloader;
        this.url = url;
        this.callback = callback;
    }
    
    @Override
    public void run() {
        Logger.runSafely(IdListDownloader.LOG_TAG, new FetchUrlRunner(this), FetchUrlTask.taskName);
    }
}
