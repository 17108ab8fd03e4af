/*
 * Carries messages between the Android side and the runtime. Senders build messages with obtain or
 * obtainMessage and post them with send or sendEmpty, all through one Handler on the main looper,
 * whose callback passes each message to dispatch. Listeners added through register or addListener
 * are kept in an insertion-ordered set guarded by its own lock, so adding the same listener twice
 * keeps it once.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.LinkedHashSet;

/**
 * Queues messages on the main looper and hands each to the listeners in the order they were added,
 * until one returns true.
 */
public final class MessageBus {
    private static final LinkedHashSet listeners = new LinkedHashSet();
    /**
     * The callback reports every message as handled, even one no listener takes, so the Handler's
     * own handleMessage never runs for these messages.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public final boolean handleMessage(final Message message) {
            MessageBus.dispatch(message);
            return true;
        }
    });

    /**
     * Names a message code; nothing reads the names.
     */
    public static void register(final int what, final String name) {
    }

    public static void register(final MessageListener listener) {
        addListener(listener);
    }

    public static void addListener(final MessageListener listener) {
        synchronized (MessageBus.listeners) {
            MessageBus.listeners.add(listener);
        }
    }

    public static Message obtain(final int what, final Object obj) {
        return MessageBus.handler.obtainMessage(what, obj);
    }

    /**
     * The argument order differs from Handler.obtainMessage, which takes the object last.
     */
    public static Message obtainMessage(final int what, final Object obj, final int arg1, final int arg2) {
        return MessageBus.handler.obtainMessage(what, arg1, arg2, obj);
    }

    public static boolean send(final Message message) {
        return MessageBus.handler.sendMessage(message);
    }

    public static boolean sendEmpty(final int what) {
        return MessageBus.handler.sendEmptyMessage(what);
    }

    static boolean dispatch(final Message message) {
        // The set is copied under the lock, so listeners can register others during dispatch
        // without a ConcurrentModificationException; a listener added meanwhile first sees the
        // next message.
        Object[] snapshot;
        synchronized (MessageBus.listeners) {
            snapshot = MessageBus.listeners.toArray();
        }
        for (final Object item : snapshot) {
            final MessageListener listener = (MessageListener) item;
            // onMessage is asked first, and handleMessage only when it returns false. The first
            // true stops every later listener from seeing the message.
            if (listener.onMessage(message) || listener.handleMessage(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Listeners implement either name; both are asked.
     */
    public interface MessageListener {
        default boolean onMessage(final Message message) {
            return false;
        }

        default boolean handleMessage(final Message message) {
            return false;
        }
    }
}
