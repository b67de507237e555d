/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): the reader list of the virtual
 * TerminalFactory, with the card events between calls of waitForChange.
 */
package virtualpcsc;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

/**
 * Like the JDK's PC/SC list: each instance keeps the reader state seen at its last two calls of
 * waitForChange; CARD_INSERTION and CARD_REMOVAL compare them (before the first call they are read
 * as CARD_PRESENT and CARD_ABSENT). The first call of waitForChange also waits for a change.
 */
class VirtualTerminals extends CardTerminals {
    private boolean initialized;
    private boolean previous;
    private boolean current;
    private int seen;

    @Override
    public synchronized List<CardTerminal> list(State state) throws CardException {
        VirtualTerminal t = VirtualTerminal.READER;
        boolean present = t.isCardPresent();
        boolean match;
        switch (state) {
        case CARD_PRESENT:
            match = present;
            break;
        case CARD_ABSENT:
            match = !present;
            break;
        case CARD_INSERTION:
            match = initialized ? !previous && current : present;
            break;
        case CARD_REMOVAL:
            match = initialized ? previous && !current : !present;
            break;
        default:
            match = true;
        }
        return match ? List.of(t) : List.of();
    }

    @Override
    public synchronized boolean waitForChange(long timeout) throws CardException {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout must not be negative");
        }
        VirtualTerminal t = VirtualTerminal.READER;
        if (!initialized) {
            initialized = true;
            current = t.isCardPresent();
            seen = t.changes();
        }
        int now = t.awaitChange(seen, timeout);
        if (now == seen) {
            return false;
        }
        seen = now;
        previous = current;
        current = t.isCardPresent();
        return true;
    }
}
