/*
 * Declares the connection states and events as enums that a StateMachine can use. The nested State
 * and Event enums share their names with the package interfaces they implement, so those
 * interfaces need fully qualified names.
 */
package com.oblevex.justinmobile.obscured;

/**
 * States and events of the connection to a lock.
 */
public class ConnectionFlow {

    public enum State implements com.oblevex.justinmobile.obscured.State {
        IDLE,
        CONNECTING,
        CONNECTED_WITH_SERVICES,
        WRITE_APP_PROTOCOL,
        READ_PROTOCOL_INFO,
        HANDLE_PROTOCOL_VERSION
    }

    public enum Event implements com.oblevex.justinmobile.obscured.Event {
        connectedWithServices,
        writeAppProtocol,
        readProtocolInfo,
        receivedProtocolInfo,
        unexpectedResponse,
        disconnect
    }
}
