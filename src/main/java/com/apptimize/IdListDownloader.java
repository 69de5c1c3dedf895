/*
 * fetch makes one HTTP request and treats any status but 200 as an IOException. It reads the body
 * as UTF-8 lines, trims each one, drops blank lines and collects the rest into a set. The reader
 * and the connection are closed in finally blocks even when reading fails.
 */
package com.apptimize;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

// Downloads a server-hosted id list: one id per line of the response body.
class IdListDownloader {
    static final String LOG_TAG = IdListDownloader.class.getSimpleName();

    Set<String> fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // For example, a 404 throws an IOException whose message is "404", which
            // FetchUrlRunner logs and reports as a failed fetch.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.valueOf(connection.getResponseCode()));
            }
            // A HashSet collapses duplicate ids and keeps no order.
            Set<String> ids = new HashSet<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // For example, the lines " abc ", "" and "abc" give the set {"abc"}.
                    if (line.trim().length() > 0) {
                        ids.add(line.trim());
                    }
                }
            } finally {
                reader.close();
            }
            return ids;
        } finally {
            // Disconnecting here runs even after a non-200 status or a read error.
            connection.disconnect();
        }
    }
}
