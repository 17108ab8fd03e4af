package org.briviro.plugin.device;

import java.io.InterruptedIOException;

/**
 * STAND-IN for the carrier's SMS service that MIDPDevice's "sms://" connections send through (SMS
 * billing). No message leaves the app: every send is refused unless a test's own call to
 * setAccepting(true) lets sends succeed.
 */
public final class SmsTransport {
    private static volatile boolean accepting;

    public static void setAccepting(final boolean accepting) {
        SmsTransport.accepting = accepting;
    }

    static void send(final String address, final String text) throws InterruptedIOException {
        if (!SmsTransport.accepting) {
            throw new InterruptedIOException("SMS refused: " + address);
        }
    }
}
