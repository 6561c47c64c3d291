/*
 * Event with an integer code and optional text, carried over EventBus.
 */
package event;

public final class ScanEvent {

    public final int code;
    public String text;

    public ScanEvent(final int code) {
        this.code = code;
    }
}
