/*
 * Wraps a javax.smartcardio connection to one terminal over the T=1 protocol, optionally holding
 * the card exclusively. The constructor connects at once, and transmit sends APDUs on the basic
 * channel. If the card is reported removed or disconnected while the terminal still shows a card
 * present, transmit reconnects through initialize and resends the command a single time.
 * closeCardTerminal gives up the exclusive hold and disconnects without resetting the card.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class CommandTransmitterPCSC implements ICommandTransmitter {

    public Card card;
    public CardChannel channel;
    private final boolean exclusive;
    private final CardTerminal cardTerminal;
    Thread th;

    public CommandTransmitterPCSC(CardTerminal terminal, boolean exclusive) throws CardException {
        this.cardTerminal = terminal;
        this.exclusive = exclusive;
        // channel is always null inside the constructor, so every new instance connects
        // immediately and a failed connection surfaces as a CardException from the constructor.
        if (channel == null) {
            initialize();
        }
    }

    private void initialize() throws CardException {
        // Releases any earlier connection first, so a reconnect from transmit does not leave the
        // old card handle open.
        closeCardTerminal();

        card = cardTerminal.connect("T=1");
        if (exclusive) {
            card.beginExclusive();
        }
        channel = card.getBasicChannel();

    }

    @Override
    public void closeCardTerminal() {
        if (card == null) {
            return;
        }
        if (exclusive) {
            try {
                card.endExclusive();
            } catch (Exception e) {
            }
        }
        try {
            // Passing false asks for no card reset on disconnect. Errors while closing are
            // swallowed, so this method never throws.
            card.disconnect(false);
        } catch (CardException e) {
        }
    }

    @Override
    public byte[] control(byte[] bytes) throws Exception {

        try {
            return card.transmitControlCommand(3223564, bytes);
        } catch (Exception ex) {
            throw ex;
        }
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU cAPDU) throws CardException {
        try {
            return channel.transmit(cAPDU);
        } catch (CardException ex) {
            // The match is on the exact message text. Any other CardException, or a removed card
            // when the terminal shows no card, reaches the caller unchanged. The resend sits
            // outside the try, so a second failure is thrown rather than retried.
            if ("sun.security.smartcardio.PCSCException: SCARD_W_REMOVED_CARD".equals(ex.getMessage())) {
                if (cardTerminal.isCardPresent()) {
                    if (exclusive) {
                        try {
                            card.endExclusive();
                        } catch (Exception ex1) {
                            // do not throw
                        }
                    }
                    initialize();
                    return channel.transmit(cAPDU);
                } else {
                    throw ex;
                }
            } else {
                throw ex;
            }

        } catch (IllegalStateException ex) {
            // Applies the same one-time reconnect and resend when javax.smartcardio reports the
            // removal as an IllegalStateException with either of these messages.
            if ("Card has been removed".equals(ex.getMessage())
                    || "Card has been disconnected".equals(ex.getMessage())) {
                if (cardTerminal.isCardPresent()) {
                    if (exclusive) {
                        try {
                            card.endExclusive();
                        } catch (Exception ex1) {
                            // do not throw
                        }
                    }
                    initialize();
                    return channel.transmit(cAPDU);
                } else {
                    throw ex;
                }
            } else {
                throw ex;
            }
        }

    }

    @Override
    public int getCommandBufferSize() {
        return 244;
    }

    @Override
    public ATR atr() {
        return card.getATR();
    }
}
