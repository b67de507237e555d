package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * Static-only dispatcher. Loading the class starts a single polling thread, and that thread feeds
 * all registered listeners.
 */
public class CardEventGenerator {

    private CardEventGenerator() {

    }

    // The polling thread walks this list while callers add and remove listeners.
    private static List<SmartCardEventListener> listeners = new CopyOnWriteArrayList<SmartCardEventListener>();

    /**
     * Bu metot event olduğunda alınacak SmartCardEventListener 'ı ekler.
     *
     * @param listener
     */
    public static void addEventListener(SmartCardEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Bu metot aboneliği bitirilecek SmartCardEventListener 'ı siler.
     *
     * @param listener
     */
    public static void removeEventListener(SmartCardEventListener listener) {
        listeners.remove(listener);
    }

    static {
        // event yravrunu olusturuyoruz. Pc/sc kütüphanesine bloklayıcı çağrılar yapıyoruz bloklamaların event yaratmasını
        // sağlıyoruz.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Listeners run on this polling thread. A slow listener delays all later events,
                // and a RuntimeException from a listener ends the thread.
                CardTerminals cardTerminals = TerminalFactory.getDefault().terminals();
                List<CardTerminal> cardTerminal = null;

                // A CardException ends the loop for good. The static block runs once, so nothing
                // restarts the thread.
                try {
                    // blocks and wait state changes
                    while (true) {
                        // Blocks until any terminal changes state. CARD_REMOVAL and CARD_INSERTION
                        // list only the terminals that changed since the previous wait.
                        // CARD_ABSENT and CARD_PRESENT list the current state, so they fire for
                        // every matching terminal on each change.
                        cardTerminals.waitForChange();

                        // get card removed terminals
                        cardTerminal = cardTerminals.list(CardTerminals.State.CARD_REMOVAL);
                        // send to listeners
                        for (CardTerminal terminal : cardTerminal)
                            for (SmartCardEventListener listener : listeners)
                                listener.cardRemoved(terminal);

                        // get card absent terminals
                        cardTerminal = cardTerminals.list(CardTerminals.State.CARD_ABSENT);
                        // send to listeners
                        for (CardTerminal terminal : cardTerminal)
                            for (SmartCardEventListener listener : listeners)
                                listener.cardAbsent(terminal);

                        // get card inserted terminals
                        cardTerminal = cardTerminals.list(CardTerminals.State.CARD_INSERTION);
                        // send to listeners
                        for (CardTerminal terminal : cardTerminal)
                            for (SmartCardEventListener listener : listeners)
                                listener.cardInserted(terminal);

                        // get card present terminals
                        cardTerminal = cardTerminals.list(CardTerminals.State.CARD_PRESENT);
                        // send to listeners
                        for (CardTerminal terminal : cardTerminal)
                            for (SmartCardEventListener listener : listeners)
                                listener.cardPresent(terminal);

                    }
                }
                catch (CardException e) {
                    // empty, this thread will stop
                }
            }
        });
        // A daemon thread, so that it does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }
}
