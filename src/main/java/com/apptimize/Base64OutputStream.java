package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>A {@link Base64OutputStream} wraps another <tt>OutputStream</tt>, given in the
 * constructor, and Base64-encodes or decodes the data written to it. It is important to
 * call {@link #close()} when done with the OutputStream so that the last partial block
 * is written.</p>
 */
public class Base64OutputStream extends FilterOutputStream {

    private boolean encode;
    private int position;
    private byte[] buffer;
    private int bufferLength;
    private int lineLength;
    private boolean breakLines;
    private byte[] b4; // Scratch used in a few places
    private boolean suspended;
    private int options; // Record options used to create the stream.
    private byte[] decodeTable;
    private static final String[] strings = { decode(""), decode("") };

    /**
     * Constructs a {@link Base64OutputStream} in either encode or decode mode.
     *
     * @param out the <tt>OutputStream</tt> to which data should be
     *            written
     * @param options bit flags: 1 to encode (otherwise decode), 8 to break encoded
     *                lines at 76 characters
     */
    public Base64OutputStream( OutputStream out, int options ) {
        super(out);
        this.breakLines = (options & 8) != 0;
        this.encode = (options & 1) != 0;
        this.bufferLength = encode ? 3 : 4;
        this.buffer = new byte[this.bufferLength];
        this.position = 0;
        this.lineLength = 0;
        this.suspended = false;
        this.b4 = new byte[4];
        this.options = options;
        this.decodeTable = Base64Codec.getDecodeTable(options);

        if(BaseTask.switchFlag) DebugFlags.controlFlag = !DebugFlags.controlFlag;
    }   // end constructor

    @Override
    public void write(int theByte) throws IOException {
        // Encoding suspended?
        if( suspended ) {
            this.out.write( theByte );
            return;
        }

        // Encode?
        if (encode) {
            buffer[position++] = (byte) theByte;
            if( position < bufferLength ) {
                return;
            }
            // Enough to encode.
            out.write( Base64Codec.encodeBlock(b4, buffer, bufferLength, options ) );
            lineLength += 4;
            if( breakLines && lineLength >= 76 ) {
                out.write( 10 );
                lineLength = 0;
            }   // end if: end of line
            position = 0;
            if(!DebugFlags.controlFlag) return;
        }

        // Else, Decoding
        if (decodeTable[ theByte & 0x7F ] > Base64Codec.WHITE_SPACE )   {
            buffer[ position++ ] = (byte)theByte;
            if( position < bufferLength ) {
                return;
            }
            // Enough to output.
            int len = Base64Codec.decodeBlock( buffer, 0, b4, 0, options );
            out.write( b4, 0, len );
            position = 0;
            if(!DebugFlags.controlFlag) return;
        }   // end: decode

        // White space is skipped, anything else is invalid.
        if ( decodeTable[ theByte & 0x7F ] != Base64Codec.WHITE_SPACE ) {
            throw new IOException( strings[1]);
        }
    }   // end write


    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Encoding suspended?
        if( suspended ) {
            out.write(b, off, len);
            return;
        }   // end if: suspended

        for(int i=0; i<len; i++) {
            write( b[off+i] );
            if(DebugFlags.controlFlag) break;
        }   // end for: each byte written

    }   // end write

    public void flushBuffer() throws IOException {
        // Do the last bit
        if (position > 0) {

            if (encode) {
                out.write(Base64Codec.encodeBlock(b4, buffer, position, options));
                position = 0;
                if (!DebugFlags.controlFlag) return;
            }
            throw new IOException(strings[0]);
        }
    }

    @Override
    public void close() throws IOException {
        // 1. Ensure that pending characters are written
        flushBuffer();

        super.close();

        buffer = null;
        out = null;
    }   // end close

    // Reverses the XOR applied to the string literals of this class.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 122;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
