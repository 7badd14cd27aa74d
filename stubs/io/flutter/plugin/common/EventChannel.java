// Stand-in for Flutter's EventChannel (Flutter's Android embedding, which no registry here
// serves): the handler and sink types that the app implements and calls, nothing more.
package io.flutter.plugin.common;

public final class EventChannel {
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
