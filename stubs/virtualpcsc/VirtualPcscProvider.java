/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): the JCA provider of the "Virtual"
 * javax.smartcardio TerminalFactory, whose one reader is VirtualTerminal.READER.
 */
package virtualpcsc;

import java.security.Provider;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * TerminalFactory.getDefault() returns the virtual factory when the system property
 * javax.smartcardio.TerminalFactory.DefaultType is "Virtual" and this provider is registered
 * before TerminalFactory is first used, e.g. with -Djava.security.properties=virtual-pcsc.security.
 */
public final class VirtualPcscProvider extends Provider {
    public static final String TYPE = "Virtual";

    public VirtualPcscProvider() {
        super("VirtualPCSC", "1.0", "In-memory PC/SC reader holding an AKIS card");
        put("TerminalFactory." + TYPE, Spi.class.getName());
    }

    public static final class Spi extends TerminalFactorySpi {
        public Spi(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new VirtualTerminals();
        }
    }
}
