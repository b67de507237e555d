/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): the one virtual card reader, into
 * which an AkisCard can be inserted and from which it can be removed.
 */
package virtualpcsc;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

/**
 * The reader that the "Virtual" TerminalFactory lists. Connections made before a removal stay
 * dead after the card comes back, as with a real reader.
 */
public class VirtualTerminal extends CardTerminal {
    public static final VirtualTerminal READER = new VirtualTerminal("Virtual PC/SC Reader 0");

    private final String name;
    private AkisCard card;
    /** Counts insertions and removals, so that waiters and connections see every change. */
    private int changes;
    private VirtualConnection exclusiveOwner;

    private VirtualTerminal(String name) {
        this.name = name;
    }

    /** Puts a card into the reader; the card is powered up afresh. */
    public synchronized void insert(AkisCard newCard) {
        if (card != null) {
            throw new IllegalStateException("A card is already in the reader");
        }
        card = newCard;
        newCard.reset();
        changes++;
        notifyAll();
    }

    /** Takes the card out of the reader and returns it (null if there was none). */
    public synchronized AkisCard remove() {
        AkisCard old = card;
        if (old != null) {
            card = null;
            exclusiveOwner = null;
            changes++;
            notifyAll();
        }
        return old;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized Card connect(String protocol) throws CardException {
        if (!protocol.equals("*") && !protocol.equals("T=1") && !protocol.equals("T=0")) {
            throw new IllegalArgumentException("Unsupported protocol " + protocol);
        }
        if (card == null) {
            throw new CardNotPresentException("No card present");
        }
        return new VirtualConnection(this, card, changes, protocol.equals("*") ? "T=1" : protocol);
    }

    @Override
    public synchronized boolean isCardPresent() {
        return card != null;
    }

    /** True while the card is the one that was in the reader at the given change count. */
    synchronized boolean holds(AkisCard c, int atChange) {
        return card == c && changes == atChange;
    }

    synchronized int changes() {
        return changes;
    }

    /** Waits until the change count differs from seen, or the timeout (0: none) ends; returns the count. */
    synchronized int awaitChange(int seen, long timeout) throws CardException {
        long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
        try {
            while (changes == seen && System.currentTimeMillis() < end) {
                wait(timeout == 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CardException("Interrupted", e);
        }
        return changes;
    }

    private boolean waitFor(boolean present, long timeout) throws CardException {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must not be negative");
        }
        synchronized (this) {
            long end = timeout == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
            while (isCardPresent() != present) {
                if (System.currentTimeMillis() >= end) {
                    return false;
                }
                awaitChange(changes, timeout == 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
            }
            return true;
        }
    }

    @Override
    public boolean waitForCardPresent(long timeout) throws CardException {
        return waitFor(true, timeout);
    }

    @Override
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return waitFor(false, timeout);
    }

    /** Exclusive access for one connection at a time (Card.beginExclusive). */
    synchronized void claim(VirtualConnection c) throws CardException {
        if (exclusiveOwner != null && exclusiveOwner != c) {
            throw new CardException("Exclusive access established by another connection");
        }
        exclusiveOwner = c;
    }

    synchronized void release(VirtualConnection c) {
        if (exclusiveOwner == c) {
            exclusiveOwner = null;
        }
    }

    synchronized boolean usableBy(VirtualConnection c) {
        return exclusiveOwner == null || exclusiveOwner == c;
    }
}
