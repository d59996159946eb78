package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the SMS billing service behind "sms://": the emulator's Connector finds it by the
 * scheme. Every payment is refused (unpaid) unless a test's own call to setPaying(true) makes it
 * pay.
 */
public final class Connection implements ClosedConnection, MessageConnection {
    private static boolean paying = false;

    public static void setPaying(boolean pay) {
        paying = pay;
    }

    @Override
    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    @Override
    public Message newMessage(String type) {
        return new Text();
    }

    @Override
    public void send(Message message) throws IOException {
        if (!paying) {
            throw new IOException("payment refused");
        }
    }

    @Override
    public void close() {
    }

    private static final class Text implements TextMessage {
        @Override
        public void setAddress(String address) {
        }

        @Override
        public void setPayloadText(String text) {
        }
    }
}
