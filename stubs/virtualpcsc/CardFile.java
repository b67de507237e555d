/*
 * Stand-in for a PC/SC reader holding an AKIS card (a device): one file of the virtual card's file
 * tree, a DF or a transparent (binary) EF.
 */
package virtualpcsc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A DF holds child files and the security data objects (keys, PINs) created in it; an EF holds its
 * bytes.
 */
class CardFile {
    static final int FDB_DF = 0x38;
    static final int FDB_BINARY = 0x01;

    final int fid;
    final int fdb;
    final byte[] name;
    /** Value of tag 88: SFI in bits 8 to 4, 0 for none. */
    int sfi;
    /** Value of tag A1 (access rule reference), kept as written; the card does not enforce it. */
    byte[] arr;
    byte[] data;
    CardFile parent;
    final List<CardFile> children = new ArrayList<>();
    /** Security data objects of a DF by class and ID, e.g. 0x9001 for private key 1. */
    final Map<Integer, SecurityObject> objects = new LinkedHashMap<>();

    CardFile(int fid, int fdb, byte[] name, int size) {
        this.fid = fid;
        this.fdb = fdb;
        this.name = name;
        this.data = fdb == FDB_DF ? null : new byte[size];
    }

    void add(CardFile child) {
        child.parent = this;
        children.add(child);
    }

    boolean isDF() {
        return fdb == FDB_DF;
    }

    CardFile child(int id) {
        for (CardFile c : children) {
            if (c.fid == id) {
                return c;
            }
        }
        return null;
    }

    /** Depth-first search of this DF and everything under it for a DF name. */
    CardFile findByName(byte[] dfName) {
        if (name != null && Arrays.equals(name, dfName)) {
            return this;
        }
        for (CardFile c : children) {
            CardFile found = c.findByName(dfName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    boolean contains(CardFile f) {
        for (CardFile p = f; p != null; p = p.parent) {
            if (p == this) {
                return true;
            }
        }
        return false;
    }

    /** Bytes taken by this file, its children and its objects. */
    int used() {
        int n = data == null ? 0 : data.length;
        for (SecurityObject o : objects.values()) {
            n += o.size();
        }
        for (CardFile c : children) {
            n += c.used();
        }
        return n;
    }

    /** The FCI that SELECT returns: 6F {80 size (EF), 82 FDB, 83 FID, 84 name, 88 SFI, A1 ARR}. */
    byte[] fci() {
        List<byte[]> tlvs = new ArrayList<>();
        if (!isDF()) {
            tlvs.add(Tlv.encode(0x80, new byte[] {(byte) (data.length >> 8), (byte) data.length}));
        }
        tlvs.add(Tlv.encode(0x82, new byte[] {(byte) fdb}));
        tlvs.add(Tlv.encode(0x83, new byte[] {(byte) (fid >> 8), (byte) fid}));
        if (name != null) {
            tlvs.add(Tlv.encode(0x84, name));
        }
        if (sfi != 0) {
            tlvs.add(Tlv.encode(0x88, new byte[] {(byte) sfi}));
        }
        if (arr != null) {
            tlvs.add(Tlv.encode(0xA1, arr));
        }
        return Tlv.encode(0x6F, Tlv.concat(tlvs));
    }
}
