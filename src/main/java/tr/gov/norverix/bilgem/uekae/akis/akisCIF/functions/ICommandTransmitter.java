package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import javax.smartcardio.ATR;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * The channel through which the command classes reach a card.
 */
public interface ICommandTransmitter {

    /**
     * Sends one command APDU to the card and returns its answer.
     */
    ResponseAPDU transmit(CommandAPDU cAPDU) throws CardException;

    /**
     * Sends a control (escape) command to the reader, e.g. for PIN pad entry.
     */
    byte[] control(byte[] bytes) throws Exception;

    /**
     * Releases the connection to the card.
     */
    void closeCardTerminal();

    /**
     * Largest command that the channel carries in one piece.
     */
    int getCommandBufferSize();

    /**
     * Answer To Reset of the card in use.
     */
    ATR atr();
}
