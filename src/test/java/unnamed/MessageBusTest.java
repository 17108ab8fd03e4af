/*
 * Registers three listeners on MessageBus: two override onMessage and one overrides handleMessage.
 * It then sends messages 1 and 2. Nothing is delivered until the main looper idles. Each message
 * then goes to the listeners in the order they were added, until one returns true.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class MessageBusTest {
    @Test
    public void deliversLaterInOrderUntilAListenerConsumes() {
        final List<String> seen = new ArrayList<String>();
        MessageBus.addListener(new MessageBus.MessageListener() {
            @Override
            public boolean onMessage(final Message message) {
                seen.add("first " + message.what);
                return false;
            }
        });
        MessageBus.addListener(new MessageBus.MessageListener() {
            @Override
            public boolean handleMessage(final Message message) {
                seen.add("second " + message.what);
                // Returns true only for message 1, so the third listener never sees that message
                // but does see message 2.
                return message.what == 1;
            }
        });
        MessageBus.addListener(new MessageBus.MessageListener() {
            @Override
            public boolean onMessage(final Message message) {
                seen.add("third " + message.what);
                return false;
            }
        });
        MessageBus.sendEmpty(1);
        MessageBus.send(MessageBus.obtain(2, null));
        // Sending only queues the messages, so no listener has run before the looper idles.
        assertEquals(0, seen.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first 1", "second 1", "first 2", "second 2", "third 2"), seen);
    }
}
