/*
 * Pairs a UDPMsg with whether it was received, failed to send, or was confirmed.
 */
package fellow.gochat.service;

import fellow.gochat.model.UDPMsg;

public class MsgEvent {
    public UDPMsg message;
    public enum EventType {
        RECEIVE, SEND_FAILED, SEND_SUCCESS,
    }
    public MsgEvent(UDPMsg message, EventType eventType) {
        this.message = message;
        this.type = eventType;
    }

    public EventType type;
}
