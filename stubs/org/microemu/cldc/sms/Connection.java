/*
 * Stand-in SMS centre, not part of the game: MicroEmulator's own sms connection sends nothing.
 * Each text sent through "sms://<address>" is appended to the outbox file named by the system
 * property "sms.outbox" (default "sms-outbox.txt") as one line: the address, a tab, the text.
 * Nothing is ever received, so no purchase is ever reported.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements javax.wireless.messaging.MessageConnection, ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    /**
     * A binary type is rejected here, while WMA's MessageConnection also creates binary messages.
     */
    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    public int numberOfSegments(Message message) {
        String text = ((TextMessage) message).getPayloadText();
        return text == null || text.length() <= 160 ? 1 : (text.length() + 152) / 153;
    }

    /**
     * Throws on every call, where WMA's receive blocks until a message arrives.
     */
    public Message receive() throws IOException, InterruptedIOException {
        throw new IOException("this SMS centre delivers no messages");
    }

    public void send(Message message) throws IOException, InterruptedIOException {
        String text = ((TextMessage) message).getPayloadText();
        String to = message.getAddress();
        if (to.startsWith("sms://")) {
            to = to.substring(6);
        }
        OutputStream out = new FileOutputStream(System.getProperty("sms.outbox", "sms-outbox.txt"), true);
        try {
            out.write((to + "\t" + text + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
        ((Text) message).timestamp = new Date();
    }

    /**
     * The listener is dropped, so unlike WMA no incoming message is ever announced.
     */
    public void setMessageListener(MessageListener listener) throws IOException {
    }

    public void close() throws IOException {
    }

    static class Text implements TextMessage {
        String address, payload;
        Date timestamp;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
