/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): a status word by which the virtual
 * card ends a command.
 */
package virtualpcsc;

/**
 * Ends the command being processed with the given ISO 7816-4 status word, e.g. 6A82.
 */
final class CardStatus extends RuntimeException {
    final int sw;

    CardStatus(int sw) {
        super(String.format("%04X", sw), null, false, false);
        this.sw = sw;
    }
}
