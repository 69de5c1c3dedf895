/*
 * Both methods run Adler32 over bytes: ofMap over ChecksumUtils.hash of the map, returning the
 * number, and ofText over the UTF-8 bytes of the text, returning it in hex.
 */
package com.apptimize;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.Adler32;

// Short digests: the checksum of a synced map, and a hex tag of a text.
class Digest {
    static long ofMap(Map<?, ?> map) {
        Adler32 adler = new Adler32();
        ChecksumUtils.update(adler, ChecksumUtils.hash(map));
        return adler.getValue();
    }

    static String ofText(String text) {
        Adler32 adler = new Adler32();
        ChecksumUtils.update(adler, text.getBytes(Charset.forName("UTF-8")));
        return Long.toHexString(adler.getValue());
    }
}
