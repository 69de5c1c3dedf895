package com.apptimize;

import java.util.concurrent.Future;

/**
 * A pending snapshot of a Storage's bytes.
 */
interface BytesFuture extends Future<byte[]> {
}
