/*
 * Stand-in for Flutter's StringCodec (io.flutter.plugin.common): strings as UTF-8 bytes.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class StringCodec implements MessageCodec<String> {
    public static final StringCodec INSTANCE = new StringCodec();

    @Override
    public ByteBuffer encodeMessage(String message) {
        // Wraps a heap array here; Flutter's StringCodec copies the bytes into a direct buffer.
        return message == null ? null : ByteBuffer.wrap(message.getBytes(StandardCharsets.UTF_8));
    }
}
