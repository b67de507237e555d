/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): the in-memory card. It answers the
 * plain (unprotected) APDUs of the card version 2.0 command set and keeps its life cycle phase;
 * anything else answers 6D00. Protected APDUs go through its secure messaging (SecureMessaging, or
 * SecureMessagingV1 on a version 1.0 or 1.1 card).
 */
package virtualpcsc;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.smartcardio.CommandAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;

/**
 * An AKIS card whose ATR (and so its version) and serial number are set when it is made. It starts
 * with an empty MF, in the operation phase unless made in another; put it into
 * {@link VirtualTerminal#READER}. Files, keys, PINs and the phase persist while the card is out of
 * the reader; the selection and the security state do not. Answers longer than Le are sent in parts
 * through GET RESPONSE (61xx); chained commands (CLA bit 10) are joined, protected or not.
 */
public class AkisCard {
    public static final String ATR_V20 = "3B898001805755454B41452012B2";
    public static final String ATR_V14 = "3B898001805755454B4145141387";
    /** A version 1.0 card: it exchanges challenges (80 86) and takes protected commands by {@link SecureMessagingV1}. */
    public static final String ATR_V10 = "3BBA11008131FE4D55454B41452056312E30AE";

    /** GET DATA (00 CA 01 P2) codes of the values the card works out itself. */
    static final int DATA_MEMORY = 0x04;
    static final int DATA_SERIAL = 0x12;
    /** P2 codes that PUT DATA (00 DA 01 P2) may write: label, user info, baud rate, company, unit, card serial, date, ATR bytes. */
    private static final Set<Integer> WRITABLE = Set.of(0x06, 0x09, 0x0A, 0x0D, 0x0E, 0x0F, 0x10, 0x11);
    /** Life cycle phases (the phase byte of GET DATA memory). */
    public static final int ACTIVATION_PHASE = 0x00;
    private static final int INITIALIZATION_PHASE = 0x55;
    private static final int OPERATION_PHASE = 0xA5;
    private static final int DEATH_PHASE = 0xAA;

    private final byte[] atr;
    private final Map<Integer, byte[]> dataObjects = new HashMap<>();
    private final byte[] initKey;
    private final byte[] persoKey;
    private final byte[] activationKey;
    private int phase;
    final int capacity = 0x10000;
    CardFile mf = new CardFile(0x3F00, CardFile.FDB_DF, null, 0);
    CardFile currentDF = mf;
    CardFile currentEF;
    final SecureRandom random = new SecureRandom();
    /** The last GET CHALLENGE answer. */
    byte[] challenge;
    private final FileCommands files = new FileCommands(this);
    private final SecurityCommands security = new SecurityCommands(this);
    private final SecureMessaging secureMessaging = new SecureMessaging(this);
    /** The secure messaging of a version 1.0 or 1.1 card; null on the others. */
    SecureMessagingV1 secureMessagingV1;
    private byte[] pending;
    private ByteArrayOutputStream chain;
    private int chainIns;

    /**
     * @param atrHex       the ATR in hex, e.g. {@link #ATR_V20} (version 2.0)
     * @param serialNumber the 8-byte serial number
     */
    public AkisCard(String atrHex, byte[] serialNumber) {
        this(atrHex, serialNumber, OPERATION_PHASE, null, null, null);
    }

    /**
     * A card made in a life cycle phase, e.g. {@link #ACTIVATION_PHASE}, with the keys that its
     * admin commands check (null: none, so the command is refused).
     *
     * @param phase         the phase byte, e.g. 00 activation, A5 operation
     * @param initKey       the 16-byte init key (VERIFY INIT)
     * @param persoKey      the 16-byte perso key (VERIFY PERSO)
     * @param activationKey the 32-byte AES key of ACTIVATE
     */
    public AkisCard(String atrHex, byte[] serialNumber, int phase, byte[] initKey, byte[] persoKey, byte[] activationKey) {
        this.atr = HexFormat.of().parseHex(atrHex);
        dataObjects.put(DATA_SERIAL, serialNumber.clone());
        this.phase = phase;
        this.initKey = initKey;
        this.persoKey = persoKey;
        this.activationKey = activationKey;
        secureMessagingV1 = atrHex.equals(ATR_V10) ? new SecureMessagingV1(this, null) : null;
    }

    /**
     * A card that also does ICAO 9303 basic access control, e.g. with {@link #ATR_V14}: it holds the
     * application DF A0 00 00 02 47 10 01 (FID 0100) and the BAC keys of the MRZ data.
     *
     * @param documentNumber the document number (up to 9 characters)
     * @param birthDate      the date of birth, YYMMDD
     * @param expiryDate     the date of expiry, YYMMDD
     */
    public AkisCard(String atrHex, byte[] serialNumber, String documentNumber, String birthDate, String expiryDate) {
        this(atrHex, serialNumber);
        mf.add(new CardFile(0x0100, CardFile.FDB_DF, SecureMessaging.ICAO_AID, 0));
        secureMessaging.setMrz(documentNumber, birthDate, expiryDate);
    }

    /**
     * Starts the AES secure messaging session that a version 2.0 card holds after device
     * authentication, from the same four values that the host's session is made of.
     */
    public synchronized void startSecureMessaging(byte[] kIcc, byte[] rIcc, byte[] kIfd, byte[] rIfd) {
        secureMessaging.startAes(kIcc, rIcc, kIfd, rIfd);
    }

    public byte[] getATR() {
        return atr.clone();
    }

    /** Power-up: MF selected, no security state, no pending answer. */
    synchronized void reset() {
        currentDF = mf;
        currentEF = null;
        pending = null;
        chain = null;
        challenge = null;
        security.reset();
        secureMessaging.reset();
        if (secureMessagingV1 != null) {
            secureMessagingV1.reset();
        }
    }

    int freeMemory() {
        return capacity - mf.used();
    }

    /** Processes one command APDU and returns the response APDU (data and status word). */
    synchronized byte[] transmit(byte[] apdu) {
        CommandAPDU c = new CommandAPDU(apdu);
        try {
            if (c.getINS() != 0xC0) {
                pending = null;
            }
            if ((c.getCLA() & 0x0C) != 0) {
                return secureMessagingV1 != null ? secureMessagingV1.transmit(c) : secureMessaging.transmit(c);
            }
            c = join(c);
            return c == null ? status(0x9000) : respond(process(c), c.getNe());
        } catch (CardStatus s) {
            return status(s.sw);
        }
    }

    /** Gathers the pieces of a chained command (CLA bit 10): null for each piece but the last, then the whole command. */
    CommandAPDU join(CommandAPDU c) {
        if (chain != null && c.getINS() != chainIns) {
            chain = null;
            throw new CardStatus(0x6883);
        }
        if ((c.getCLA() & 0x10) != 0) {
            if (chain == null) {
                chain = new ByteArrayOutputStream();
                chainIns = c.getINS();
            }
            chain.writeBytes(c.getData());
            return null;
        }
        if (chain != null) {
            chain.writeBytes(c.getData());
            byte[] data = chain.toByteArray();
            chain = null;
            c = c.getNe() == 0 ? new CommandAPDU(c.getCLA(), c.getINS(), c.getP1(), c.getP2(), data)
                    : new CommandAPDU(c.getCLA(), c.getINS(), c.getP1(), c.getP2(), data, c.getNe());
        }
        return c;
    }

    /**
     * Runs one (unchained) command and returns its answer data, or ends it with a status word. A
     * terminated card answers only GET DATA (and GET RESPONSE); others get 6985.
     */
    protected byte[] process(CommandAPDU c) {
        if (phase == DEATH_PHASE && c.getINS() != 0xCA && c.getINS() != 0xC0) {
            throw new CardStatus(0x6985);
        }
        switch (c.getINS()) {
        case 0xA4:
            return files.select(c);
        case 0xB0:
        case 0xB1:
            return files.read(c);
        case 0xD6:
        case 0xD7:
            return files.update(c);
        case 0x0E:
        case 0x0F:
            return files.erase(c);
        case 0xE0:
            return files.create(c);
        case 0xE4:
            return files.delete(c);
        case 0xCA:
            return getData(c);
        case 0xDA:
            return putData(c);
        case 0xCB:
            return security.getData(c);
        case 0xDB:
            return security.putData(c);
        case 0x47:
            return security.generate(c);
        case 0x1E:
            return security.deleteObject(c);
        case 0x20:
            return security.verify(c);
        case 0x24:
            return security.change(c);
        case 0x2C:
            return security.resetRetryCounter(c);
        case 0x22:
            return security.mse(c);
        case 0x2A:
            return security.pso(c);
        case 0x84:
            challenge = new byte[c.getNe() == 0 ? 256 : c.getNe()];
            random.nextBytes(challenge);
            return challenge.clone();
        case 0x88:
            return security.internalAuthenticate(c);
        case 0x82:
            return security.externalAuthentication() ? security.externalAuthenticate(c) : secureMessaging.mutualAuthenticate(c);
        case 0x86:
            return secureMessagingV1 != null ? secureMessagingV1.exchangeChallenge(c) : activate(c);
        case 0x1B:
            if (c.getP1() != 0x00 || c.getP2() != 0x11) {
                throw new CardStatus(0x6A86);
            }
            return dataObjects.get(DATA_SERIAL).clone();
        case 0x02:
            return verifyKey(initKey, c.getData());
        case 0x08:
            return verifyKey(persoKey, c.getData());
        case 0x40:
            return format(c);
        case 0xFE:
            phase = DEATH_PHASE;
            return new byte[0];
        case 0xC0:
            return getResponse();
        default:
            throw new CardStatus(0x6D00);
        }
    }

    /**
     * ACTIVATE (80 86, P2 00 or 01) in the activation phase: the data must be the card's last
     * challenge (16 bytes) enciphered by AES-256 with the activation key, else 6982. Then the card
     * is in the operation phase.
     */
    private byte[] activate(CommandAPDU c) {
        if (c.getP1() != 0x00 || c.getP2() > 0x01) {
            throw new CardStatus(0x6A86);
        }
        if (phase != ACTIVATION_PHASE || challenge == null || challenge.length != 16) {
            throw new CardStatus(0x6985);
        }
        if (activationKey == null || !Arrays.equals(Crypto.aes(activationKey, challenge, true), c.getData())) {
            throw new CardStatus(0x6982);
        }
        phase = OPERATION_PHASE;
        return new byte[0];
    }

    /** VERIFY INIT (80 02) and VERIFY PERSO (80 08): the 16 key bytes must be the card's key, else 6982. */
    private static byte[] verifyKey(byte[] key, byte[] given) {
        if (key == null || !Arrays.equals(key, given)) {
            throw new CardStatus(0x6982);
        }
        return new byte[0];
    }

    /**
     * FORMAT (80 40 00 00, data 62 {.. A1 ARR}): every file, key and PIN goes; a new empty MF with
     * that access rule reference is selected, and the card is in the initialization phase.
     */
    private byte[] format(CommandAPDU c) {
        List<Tlv> fcp = Tlv.parse(c.getData());
        if (fcp.size() != 1 || fcp.get(0).tag != 0x62) {
            throw new CardStatus(0x6A80);
        }
        mf = new CardFile(0x3F00, CardFile.FDB_DF, null, 0);
        mf.arr = Tlv.find(Tlv.parse(fcp.get(0).value), 0xA1);
        currentDF = mf;
        currentEF = null;
        phase = INITIALIZATION_PHASE;
        return new byte[0];
    }

    /**
     * GET DATA (00 CA 01 P2). Memory (04) is 3 bytes capacity, the life cycle phase, 3 bytes free
     * memory; serial number (12) is set when the card is made; the others are as PUT DATA wrote them.
     * In the activation phase GET DATA answers 6D00, which the library takes for that phase.
     */
    private byte[] getData(CommandAPDU c) {
        if (phase == ACTIVATION_PHASE) {
            throw new CardStatus(0x6D00);
        }
        if (c.getP1() != 0x01) {
            throw new CardStatus(0x6A86);
        }
        if (c.getP2() == DATA_MEMORY) {
            int free = freeMemory();
            return new byte[] {(byte) (capacity >> 16), (byte) (capacity >> 8), (byte) capacity, (byte) phase,
                    (byte) (free >> 16), (byte) (free >> 8), (byte) free};
        }
        byte[] value = dataObjects.get(c.getP2());
        if (value == null) {
            throw new CardStatus(0x6A88);
        }
        return value.clone();
    }

    /** PUT DATA (00 DA 01 P2) for the writable codes. */
    private byte[] putData(CommandAPDU c) {
        if (c.getP1() != 0x01 || !WRITABLE.contains(c.getP2())) {
            throw new CardStatus(0x6A86);
        }
        dataObjects.put(c.getP2(), c.getData());
        return new byte[0];
    }

    private byte[] getResponse() {
        if (pending == null) {
            throw new CardStatus(0x6985);
        }
        byte[] rest = pending;
        pending = null;
        return rest;
    }

    /** Sends at most Le bytes (256 when Le is absent or 00); the rest waits for GET RESPONSE behind 61xx. */
    private byte[] respond(byte[] data, int ne) {
        int limit = ne == 0 ? 256 : ne;
        if (data.length <= limit) {
            return concat(data, 0x9000);
        }
        pending = Arrays.copyOfRange(data, limit, data.length);
        return concat(Arrays.copyOf(data, limit), 0x6100 | Math.min(pending.length, 0x100) & 0xFF);
    }

    private static byte[] concat(byte[] data, int sw) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    private static byte[] status(int sw) {
        return concat(new byte[0], sw);
    }
}
