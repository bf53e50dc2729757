package com.lanviza.network.transport;

/**
 * Makes the Transport for an endpoint. An app may hand in its own (SessionManager.setApiFactory).
 */
public class TransportFactory {
    public Transport create(String endpoint) {
        return new Transport(endpoint);
    }
}
