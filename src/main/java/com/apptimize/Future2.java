package com.apptimize;

import java.util.concurrent.Future;

/**
 * A pending snapshot of a Storage's bytes.
 */
interface Future2 extends Future<byte[]> {
}
