/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): the virtual card's file commands
 * (ISO 7816-4 SELECT, READ/UPDATE/ERASE BINARY, CREATE FILE, DELETE FILE).
 */
package virtualpcsc;

import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CommandAPDU;

/**
 * Works on the card's file tree, its current DF and its current EF. Offsets of 8000 and above use
 * the odd instructions (B1, D7, 0F), whose data carry the offset in tag 54.
 */
class FileCommands {
    private final AkisCard card;

    FileCommands(AkisCard card) {
        this.card = card;
    }

    /** SELECT (A4): P1 00 MF or FID under MF, 01 child DF, 02 EF under current DF, 03 parent, 04 DF name, 08/09 path from MF/current DF. */
    byte[] select(CommandAPDU c) {
        CardFile f = resolve(c.getP1(), c.getData());
        if (f.isDF()) {
            card.currentDF = f;
            card.currentEF = null;
        } else {
            card.currentDF = f.parent;
            card.currentEF = f;
        }
        return c.getP2() == 0x0C ? new byte[0] : f.fci();
    }

    private CardFile resolve(int p1, byte[] data) {
        CardFile f;
        switch (p1) {
        case 0x00:
            f = data.length == 0 || fid(data, 0) == 0x3F00 ? card.mf : card.mf.child(fid(data, 0));
            break;
        case 0x01:
            f = card.currentDF.child(fid(data, 0));
            f = f != null && f.isDF() ? f : null;
            break;
        case 0x02:
            f = card.currentDF.child(fid(data, 0));
            f = f != null && !f.isDF() ? f : null;
            break;
        case 0x03:
            f = card.currentDF.parent;
            break;
        case 0x04:
            f = card.mf.findByName(data);
            break;
        case 0x08:
        case 0x09:
            f = p1 == 0x08 ? card.mf : card.currentDF;
            for (int i = 0; i < data.length && f != null; i += 2) {
                f = f.child(fid(data, i));
            }
            break;
        default:
            throw new CardStatus(0x6A86);
        }
        return notFound(f);
    }

    private static int fid(byte[] data, int off) {
        if (data.length < off + 2) {
            throw new CardStatus(0x6700);
        }
        return ((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF);
    }

    /** READ BINARY (B0, B1). */
    byte[] read(CommandAPDU c) {
        int[] off = new int[1];
        CardFile ef = target(c, off);
        int from = off[0];
        if (from > ef.data.length) {
            throw new CardStatus(0x6B00);
        }
        int n = Math.min(c.getNe() == 0 ? 256 : c.getNe(), ef.data.length - from);
        return Arrays.copyOfRange(ef.data, from, from + n);
    }

    /** UPDATE BINARY (D6, D7; D7 data: 54 offset, 53 bytes). */
    byte[] update(CommandAPDU c) {
        int[] off = new int[1];
        CardFile ef = target(c, off);
        byte[] bytes = c.getINS() == 0xD7 ? Tlv.find(Tlv.parseSimple(c.getData()), 0x53) : c.getData();
        if (bytes == null) {
            throw new CardStatus(0x6A80);
        }
        if (off[0] + bytes.length > ef.data.length) {
            throw new CardStatus(0x6A84);
        }
        System.arraycopy(bytes, 0, ef.data, off[0], bytes.length);
        return new byte[0];
    }

    /** ERASE BINARY (0E: data = end offset, 1 or 2 bytes; 0F: data = 54 start [54 end]); no end erases to the end of the file. */
    byte[] erase(CommandAPDU c) {
        int[] off = new int[1];
        CardFile ef = target(c, off);
        int end = ef.data.length;
        byte[] d = c.getData();
        if (c.getINS() == 0x0F) {
            List<Tlv> offsets = Tlv.parseSimple(d);
            if (offsets.size() > 1) {
                end = number(offsets.get(1).value);
            }
        } else if (d.length > 0) {
            end = number(d);
        }
        if (off[0] > end || end > ef.data.length) {
            throw new CardStatus(0x6B00);
        }
        Arrays.fill(ef.data, off[0], end, (byte) 0);
        return new byte[0];
    }

    private static int number(byte[] b) {
        int n = 0;
        for (byte x : b) {
            n = (n << 8) | (x & 0xFF);
        }
        return n;
    }

    /**
     * The binary EF that a read, update or erase works on, with its offset in off[0]. Even
     * instructions: P1 bit 8 set gives SFI in P1 and offset in P2, else the current EF at offset
     * P1P2. Odd instructions: P1P2 0000 current EF, 0001 to 001F SFI, else FID; offset in tag 54.
     */
    private CardFile target(CommandAPDU c, int[] off) {
        int p1p2 = (c.getP1() << 8) | c.getP2();
        CardFile ef = card.currentEF;
        if ((c.getINS() & 1) == 1) {
            byte[] o = Tlv.find(Tlv.parseSimple(c.getData()), 0x54);
            if (o == null) {
                throw new CardStatus(0x6A80);
            }
            off[0] = number(o);
            if (p1p2 != 0) {
                ef = p1p2 <= 0x1F ? bySfi(p1p2) : card.currentDF.child(p1p2);
                notFound(ef);
            }
        } else if ((c.getP1() & 0x80) != 0) {
            off[0] = c.getP2();
            ef = notFound(bySfi(c.getP1() & 0x1F));
        } else {
            off[0] = p1p2;
        }
        if (ef == null) {
            throw new CardStatus(0x6986);
        }
        if (ef.isDF()) {
            throw new CardStatus(0x6981);
        }
        card.currentEF = ef;
        return ef;
    }

    private static CardFile notFound(CardFile f) {
        if (f == null) {
            throw new CardStatus(0x6A82);
        }
        return f;
    }

    private CardFile bySfi(int sfi) {
        for (CardFile f : card.currentDF.children) {
            if (!f.isDF() && f.sfi >> 3 == sfi) {
                return f;
            }
        }
        return null;
    }

    /** CREATE FILE (E0), data 62 {82 FDB, 83 FID, 84 DF name, 88 SFI, 81 size, A1 ARR}; the new file becomes current. */
    byte[] create(CommandAPDU c) {
        List<Tlv> fcp = Tlv.parse(c.getData());
        if (fcp.size() != 1 || fcp.get(0).tag != 0x62) {
            throw new CardStatus(0x6A80);
        }
        List<Tlv> tags = Tlv.parse(fcp.get(0).value);
        byte[] fdb = Tlv.find(tags, 0x82);
        byte[] fid = Tlv.find(tags, 0x83);
        byte[] name = Tlv.find(tags, 0x84);
        byte[] size = Tlv.find(tags, 0x81);
        byte[] sfi = Tlv.find(tags, 0x88);
        if (fdb == null || fdb.length == 0 || fid == null) {
            throw new CardStatus(0x6A80);
        }
        int type = fdb[0] & 0xFF;
        if (type != CardFile.FDB_DF && type != CardFile.FDB_BINARY) {
            throw new CardStatus(0x6A81);
        }
        int length = type == CardFile.FDB_DF || size == null ? 0 : number(size);
        if (card.currentDF.child(fid(fid, 0)) != null) {
            throw new CardStatus(0x6A89);
        }
        if (name != null && card.mf.findByName(name) != null) {
            throw new CardStatus(0x6A8A);
        }
        if (length > card.freeMemory()) {
            throw new CardStatus(0x6A84);
        }
        CardFile f = new CardFile(fid(fid, 0), type, type == CardFile.FDB_DF ? name : null, length);
        f.sfi = sfi != null && sfi.length == 1 ? sfi[0] & 0xF8 : 0;
        f.arr = Tlv.find(tags, 0xA1);
        card.currentDF.add(f);
        if (f.isDF()) {
            card.currentDF = f;
            card.currentEF = null;
        } else {
            card.currentEF = f;
        }
        return new byte[0];
    }

    /** DELETE FILE (E4): P1 00 without data the current file, otherwise the file that SELECT with that P1 would find. */
    byte[] delete(CommandAPDU c) {
        CardFile f = c.getP1() == 0 && c.getData().length == 0
                ? (card.currentEF != null ? card.currentEF : card.currentDF)
                : resolve(c.getP1(), c.getData());
        if (f == card.mf) {
            throw new CardStatus(0x6985);
        }
        f.parent.children.remove(f);
        if (f.contains(card.currentDF)) {
            card.currentDF = f.parent;
        }
        if (card.currentEF != null && f.contains(card.currentEF)) {
            card.currentEF = null;
        }
        return new byte[0];
    }
}
