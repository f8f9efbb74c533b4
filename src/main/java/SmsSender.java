import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
    /**
     * Callers get no result: any failure is dropped, and the finally block closes whatever
     * connection was opened.
     */
    static void sendText(String text, String address) {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(new StringBuffer().append("sms://").append(address).toString());
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
        } catch (Exception e) {
            // intentionally ignored
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    // intentionally ignored
                }
            }
        }
    }
}
