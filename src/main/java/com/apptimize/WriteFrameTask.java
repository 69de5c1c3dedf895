/*
 * Task that writes one byte frame to a connection's socket and flushes it while holding the
 * connection's lock. Any IOException or RuntimeException is reported to the connection's callback.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class WriteFrameTask extends BaseTask {
    final SocketConnection connection;
    final byte[] frame;

    WriteFrameTask(SocketConnection connection, byte[] frame) {
        this.connection=connection;
        this.frame=frame;
    }

    @Override
    public void run() {
        try {
            // The null check and the write happen under one lock, so frames written by tasks that
            // share this lock are not interleaved.
            synchronized (connection.lock) {
                // If there is no socket, the frame is dropped and the callback is not notified.
                if(connection.socket == null)
                    return;
                OutputStream outputStream = connection.socket.getOutputStream();
                outputStream.write(frame);
                outputStream.flush();
            }
        } catch (IOException e) {
            connection.callback.onError(e);
        } catch (RuntimeException e) {
            connection.callback.onError(e);
        }
    }
}
