/*
 * Stand-in for Flutter's BasicMessageChannel (io.flutter.plugin.common): sends encoded messages to
 * the Dart side of its engine (see DartExecutor).
 */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public final class BasicMessageChannel<T> {
    private final DartExecutor messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(DartExecutor messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message) {
        messenger.send(name, codec.encodeMessage(message));
    }
}
