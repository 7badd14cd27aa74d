// Stand-in for Flutter's EventChannel (Flutter's Android embedding, which no registry here
// serves): registers its handler on the messenger under the channel's name.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    /** Answers the Dart side's listen and cancel on an event channel. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** Delivers events to the Dart side. */
    public interface EventSink {
        void success(Object event);
    }
}
