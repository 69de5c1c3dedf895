package com.apptimize;

import java.util.concurrent.Future;

/**
 * Storage interface for low level persistence of serialized data to device.
 */
public interface Storage {

    /**
     * Reads serialized data from device.
     *
     * @param data  serialized data.
     */
    void readBytes(final byte[] data);

    /**
     * Delete all previously saved data.
     */
    void clear();

    /**
     * Writes serialized data to device.
     *
     * @param data  serialized data.
     */
    void writeBytes(final byte[] data);

    /**
     * Close active files and resource.
     */
    void close();

    /**
     * Get snapshot of current storage state.
     *
     * @return future to get snapshot from.
     */
    Future<byte[]> getSnapshot();

}
