/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): a connection to the card in the
 * virtual reader (javax.smartcardio.Card) and its basic channel.
 */
package virtualpcsc;

import java.nio.ByteBuffer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Valid while its card stays in the reader. As with the JDK's PC/SC provider, the first use after
 * a removal fails with CardException "...PCSCException: SCARD_W_REMOVED_CARD" and later uses with
 * IllegalStateException "Card has been removed".
 */
class VirtualConnection extends Card {
    private final VirtualTerminal terminal;
    private final AkisCard card;
    private final int insertion;
    private final String protocol;
    private final CardChannel basicChannel = new BasicChannel();
    /** null while usable, else the reason it is not. */
    private String state;

    VirtualConnection(VirtualTerminal terminal, AkisCard card, int insertion, String protocol) {
        this.terminal = terminal;
        this.card = card;
        this.insertion = insertion;
        this.protocol = protocol;
    }

    private void checkState() {
        if (state != null) {
            throw new IllegalStateException(state);
        }
    }

    private void checkPresent() throws CardException {
        checkState();
        if (!terminal.holds(card, insertion)) {
            state = "Card has been removed";
            throw new CardException("sun.security.smartcardio.PCSCException: SCARD_W_REMOVED_CARD");
        }
    }

    @Override
    public ATR getATR() {
        return new ATR(card.getATR());
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public CardChannel getBasicChannel() {
        checkState();
        return basicChannel;
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        checkPresent();
        throw new CardException("The virtual card has no logical channels");
    }

    @Override
    public void beginExclusive() throws CardException {
        checkPresent();
        terminal.claim(this);
    }

    @Override
    public void endExclusive() throws CardException {
        checkState();
        terminal.release(this);
    }

    /** The virtual reader has no PIN pad or other escape functions. */
    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        checkPresent();
        throw new CardException("transmitControlCommand() failed: control code " + controlCode + " is not supported by the virtual reader");
    }

    @Override
    public void disconnect(boolean reset) throws CardException {
        if (state != null) {
            return;
        }
        terminal.release(this);
        if (reset && terminal.holds(card, insertion)) {
            card.reset();
        }
        state = "Card has been disconnected";
    }

    private class BasicChannel extends CardChannel {
        @Override
        public Card getCard() {
            return VirtualConnection.this;
        }

        @Override
        public int getChannelNumber() {
            checkState();
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            checkPresent();
            if (!terminal.usableBy(VirtualConnection.this)) {
                throw new CardException("Exclusive access established by another connection");
            }
            return new ResponseAPDU(card.transmit(command.getBytes()));
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] c = new byte[command.remaining()];
            command.get(c);
            byte[] r = transmit(new CommandAPDU(c)).getBytes();
            response.put(r);
            return r.length;
        }

        @Override
        public void close() throws CardException {
            throw new IllegalStateException("Cannot close basic logical channel");
        }
    }
}
