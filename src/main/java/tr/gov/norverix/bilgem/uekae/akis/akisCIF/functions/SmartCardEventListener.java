package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import javax.smartcardio.CardTerminal;

/**
 * Receives the card events that CardEventGenerator finds after each change of the readers.
 */
public interface SmartCardEventListener {

    /**
     * A card was taken out of the terminal since the previous change.
     */
    void cardRemoved(CardTerminal terminal);

    /**
     * The terminal holds no card.
     */
    void cardAbsent(CardTerminal terminal);

    /**
     * A card was put into the terminal since the previous change.
     */
    void cardInserted(CardTerminal terminal);

    /**
     * The terminal holds a card.
     */
    void cardPresent(CardTerminal terminal);
}
