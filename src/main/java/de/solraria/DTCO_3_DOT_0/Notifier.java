/*
 * A lazily created singleton that passes a message string to a MessageListener, doing nothing when
 * the listener is null.
 */
package de.solraria.DTCO_3_DOT_0;

public class Notifier {

    /**
     * The holder class creates the instance on first getInstance call, with thread-safe class
     * initialisation.
     */
    private static class Holder {
        final static Notifier INSTANCE = new Notifier();
    }

    public static Notifier getInstance() {
        return Holder.INSTANCE;
    }

    public interface MessageListener {
        public void onMessage(String msg);
    }

    public void deliver(MessageListener listener, String msg) {
        if (listener != null) {
            listener.onMessage(msg);
        }
    }
}
