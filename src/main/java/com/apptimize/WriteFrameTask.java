package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class WriteFrameTask extends BaseTask {
    final SocketConnection writer;
    final byte[] frame;

    WriteFrameTask(SocketConnection writer, byte[] frame) {
        this.writer=writer;
        this.frame=frame;
    }

    @Override
    public void run() {
        try {
            synchronized (writer.lock) {
                if(writer.socket == null)
                    return;
                OutputStream outputStream = writer.socket.getOutputStream();
                outputStream.write(frame);
                outputStream.flush();
            }
        } catch (IOException e) {
            writer.errorListener.onError(e);
        } catch (RuntimeException e) {
            writer.errorListener.onError(e);
        }
    }
}
