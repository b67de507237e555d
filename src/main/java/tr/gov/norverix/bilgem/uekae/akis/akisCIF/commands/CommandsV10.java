/*
 * Builds command APDUs in the ISO 7816-4 style for one card version and sends them through the
 * inherited sendCommand. It covers file creation, deletion and selection, binary reads and writes,
 * key listing and RSA key loading, PIN handling, signing through MSE and PSO, and secure
 * messaging. The constructor fills the inherited PSO parameter pairs, access rules and file types
 * that pso and sign then read, and several operations only throw UnsupportedVersionException
 * without sending anything. The PIN methods turn ASCII digit arrays into digit values before
 * sending, and the change and unlock paths first select the target file or enter the admin phase.
 * Secure messaging needs a call order: decideSecureMessageKeyGeneratingKey fills OAOA_ABA, then
 * generateSecureMessagingKey uses it in a challenge exchange to fill secureMessagingKey_ABA. Only
 * after that do createEncryptedCommand and createDecryptedCommand work with a negotiated key.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AuthenticationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileAccessRules;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileIDs;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileTypes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

/**
 * Public operations build their APDU bytes locally and pass them to the inherited sendCommand.
 * Only exchangeChallenge reads the status word from a response; the others use the response data
 * or ignore the response.
 */
public class CommandsV10 extends AbstractAkisCommands {

    /**
     * A 24-byte triple-DES key-generating key in A|B|A layout. decideSecureMessageKeyGeneratingKey
     * replaces it and generateSecureMessagingKey reads it, so the first has to run before the
     * second.
     */
    protected byte[] OAOA_ABA = new byte[24];

    /**
     * Only stores version-specific tables and sends no APDU. pso compares its psoMode against
     * these P1P2 pairs with equals to choose Le, and sign passes the cds pair for the signature
     * operation.
     */
    public CommandsV10(ICommandTransmitter transmitter, Version vers) {
        super(transmitter, vers);
        phaseBytePosition = 6;
        pso_param.cds = new P1P2((byte) 0x9e, (byte) 0x9a);
        pso_param.ccc = new P1P2((byte) 0x8e, (byte) 0x80);
        pso_param.vcc = new P1P2((byte) 0x00, (byte) 0xa2);
        pso_param.enc = new P1P2((byte) 0x86, (byte) 0x80);
        pso_param.dec = new P1P2((byte) 0x80, (byte) 0x86);
        pso_param.hash = new P1P2((byte) 0x90, (byte) 0x80);
        pso_param.vds = new P1P2((byte) 0x00, (byte) 0xa8);
        fileAccessRules = new FileAccessRules((byte) 0xFF, (byte) 0xBE, (byte) 0xBE, (byte) 0x00);
        fileTypes = new FileTypes((byte) 0x80, (byte) 0x41/*A*/, (byte) 0x43/*C*/, (byte) 0x45/*E*/);
    }

    /**
     * This version has no command for this operation, so it throws before anything is sent; the
     * other methods here whose body is only this throw behave the same way.
     */
    @Override
    public void createBinaryEFbySFI(byte[] FID, byte SFI, FileTypes.FileType type, FileAccessRules.FileAccessRule access) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void createDFbyFID(byte[] FID, FileTypes.FileType type, FileAccessRules.FileAccessRule access) throws AkisException, CardException, UnsupportedVersionException {
        // Fixed 7-byte create APDU with Lc 2. Only the first two FID bytes go into positions 5 and
        // 6, so FID must hold at least two bytes or an ArrayIndexOutOfBoundsException is thrown
        // before sending.
        byte[] command = {(byte) 0x80, (byte) 0x10, (byte) 0x00, (byte) 0xB7, (byte) 0x02, (byte) 0x00, (byte) 0x00};
        command[5] = FID[0];
        command[6] = FID[1];
        sendCommand(command);
    }

    @Override
    public void createDFbyName(byte[] FID, byte[] name, FileTypes.FileType type, FileAccessRules.FileAccessRule access) throws AkisException, CardException, UnsupportedVersionException {
        // The name becomes the whole data field and its length the Lc byte. For example, a 7-byte
        // name gives a 12-byte APDU with Lc 0x07.
        byte[] command = {(byte) 0x80, (byte) 0x10, (byte) 0x00, (byte) 0x37, (byte) 0x00};
        byte[] complete = null;
        command[4] = (byte) name.length;
        complete = new byte[name.length + command.length];
        System.arraycopy(command, 0, complete, 0, command.length);
        System.arraycopy(name, 0, complete, command.length, name.length);
        sendCommand(complete);
    }

    @Override
    public void deleteCurrent() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void deleteByFIDUnderMF(byte[] FID, FileLevel level) throws AkisException, CardException, UnsupportedVersionException {
        // INS 0x11 is used for FileLevel.DF and 0x16 for every other level. P1 0 marks deletion
        // relative to the MF, while deleteByFIDUnderDF below sets P1 to 1 or 2.
        byte ins = (byte) ((level == FileLevel.DF) ? 0x11 : 0x16);
        byte[] command = {(byte) 0x80, ins, (byte) 0x00, (byte) 0x00, (byte) 0x02, FID[0], FID[1]};
        sendCommand(command);
    }

    @Override
    public void deleteByFIDUnderDF(byte[] FID, FileLevel level) throws AkisException, CardException, UnsupportedVersionException {
        byte ins = (byte) ((level == FileLevel.DF) ? 0x11 : 0x16);
        // Here P1 also depends on the level: 1 for a DF and 2 for anything else. The INS choice is
        // the same as in the MF variant.
        byte p1 = (byte) ((level == FileLevel.DF) ? 0x01 : 0x02);
        byte[] command = {(byte) 0x80, ins, p1, (byte) 0x00, (byte) 0x02, FID[0], FID[1]};
        sendCommand(command);
    }

    @Override
    public void deleteDFByName(byte[] name) throws AkisException, CardException, UnsupportedVersionException {
        // P1 0x04 selects deletion by DF name, with INS fixed at 0x11. Lc is filled from the name
        // length before the header and the name are joined.
        byte[] erase = {(byte) 0x80, (byte) 0x11, (byte) 0x04, (byte) 0x00, (byte) 0x00};
        byte[] command = null;
        erase[4] = (byte) name.length;
        command = new byte[erase.length + name.length];
        System.arraycopy(erase, 0, command, 0, erase.length);
        System.arraycopy(name, 0, command, erase.length, name.length);
        sendCommand(command);
    }

    @Override
    public void deleteByFIDPathFromMF(byte[] path, FileLevel level) throws AkisException, CardException, UnsupportedVersionException {
        byte ins = (byte) ((level == FileLevel.DF) ? 0x11 : 0x16);
        // The four path variants differ only in P1: 0x08 for an FID path from the MF, 0x09 from
        // the current DF, and 0x0C and 0x0D for the name-path counterparts. Each one copies the
        // whole path as data, with its length as Lc.
        byte[] erase = {(byte) 0x80, ins, (byte) 0x08, (byte) 0x00, (byte) 0x00};
        byte[] command = null;
        erase[4] = (byte) path.length;
        command = new byte[erase.length + path.length];
        System.arraycopy(erase, 0, command, 0, erase.length);
        System.arraycopy(path, 0, command, erase.length, path.length);
        sendCommand(command);
    }

    @Override
    public void deleteByFIDPathFromDF(byte[] path, FileLevel level) throws AkisException, CardException, UnsupportedVersionException {
        byte ins = (byte) ((level == FileLevel.DF) ? 0x11 : 0x16);
        byte[] erase = {(byte) 0x80, ins, (byte) 0x09, (byte) 0x00, (byte) 0x00};
        byte[] command = null;
        erase[4] = (byte) path.length;
        command = new byte[erase.length + path.length];
        System.arraycopy(erase, 0, command, 0, erase.length);
        System.arraycopy(path, 0, command, erase.length, path.length);
        sendCommand(command);
    }

    @Override
    public void deleteByNamePathFromMF(byte[] path, FileLevel level) throws AkisException, CardException, UnsupportedVersionException {
        byte ins = (byte) ((level == FileLevel.DF) ? 0x11 : 0x16);
        byte[] erase = {(byte) 0x80, ins, (byte) 0x0C, (byte) 0x00, (byte) 0x00};
        byte[] command = null;
        erase[4] = (byte) path.length;
        command = new byte[erase.length + path.length];
        System.arraycopy(erase, 0, command, 0, erase.length);
        System.arraycopy(path, 0, command, erase.length, path.length);
        sendCommand(command);
    }

    @Override
    public void deleteByNamePathFromDF(byte[] path, FileLevel level) throws AkisException, CardException, UnsupportedVersionException {
        byte ins = (byte) ((level == FileLevel.DF) ? 0x11 : 0x16);
        byte[] erase = {(byte) 0x80, ins, (byte) 0x0D, (byte) 0x00, (byte) 0x00};
        byte[] command = null;
        erase[4] = (byte) path.length;
        command = new byte[erase.length + path.length];
        System.arraycopy(erase, 0, command, 0, erase.length);
        System.arraycopy(path, 0, command, erase.length, path.length);
        sendCommand(command);
    }

    @Override
    public void deleteParentDF() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Reuses the plain FID select with the MF identifier, so it shares its P1 0 form and its FCI
     * parsing.
     */
    @Override
    public FCI selectMF() throws AkisException, CardException {
        return selectFileUnderMF(FileIDs.MF);
    }

    @Override
    public FCI selectFileUnderMF(byte[] FID) throws AkisException, CardException {
        // ISO 7816-4 SELECT (INS 0xA4) with P1 0; the response data, whatever its length, goes to
        // the FCI constructor. The child-DF, EF and parent variants below use P1 1, 2 and 3, and
        // the parent one also carries no data field.
        byte[] command = {(byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, FID[0], FID[1]};
        ResponseAPDU response = sendCommand(command);
        byte[] responseData = response.getData();
        return new FCI(responseData);
    }

    @Override
    public FCI selectChildDF(byte[] FID) throws AkisException, CardException {
        byte[] command = {(byte) 0x00, (byte) 0xA4, (byte) 0x01, (byte) 0x00, (byte) 0x02, FID[0], FID[1]};
        ResponseAPDU response = sendCommand(command);
        byte[] responseData = response.getData();
        return new FCI(responseData);
    }

    @Override
    public FCI selectEFUnderDF(byte[] FID) throws AkisException, CardException {
        byte[] command = {(byte) 0x00, (byte) 0xA4, (byte) 0x02, (byte) 0x00, (byte) 0x02, FID[0], FID[1]};
        ResponseAPDU response = sendCommand(command);
        byte[] responseData = response.getData();
        return new FCI(responseData);
    }

    @Override
    public FCI selectParentDF() throws AkisException, CardException {
        // Four-byte APDU with no Lc, data or Le, since selecting the parent needs no identifier.
        byte[] command = {(byte) 0x00, (byte) 0xA4, (byte) 0x03, (byte) 0x00};
        ResponseAPDU response = sendCommand(command);
        byte[] responseData = response.getData();
        return new FCI(responseData);
    }

    @Override
    public FCI selectDFByName(byte[] name) throws AkisException, CardException {
        // P1 0x04 selects by DF name. The next two methods use P1 0x08 and 0x09 to take a path
        // from the MF or from the current DF, built the same way with Lc taken from the array
        // length.
        byte[] command = {(byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) 0x00};
        byte[] complete = null;
        command[4] = (byte) name.length;
        complete = new byte[command.length + name.length];
        System.arraycopy(command, 0, complete, 0, command.length);
        System.arraycopy(name, 0, complete, command.length, name.length);
        ResponseAPDU response = sendCommand(complete);
        byte[] responseData = response.getData();
        return new FCI(responseData);
    }

    @Override
    public FCI selectFromMFByPath(byte[] path) throws AkisException, CardException {
        byte[] command = {(byte) 0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x00, (byte) 0x00};
        byte[] complete = null;
        command[4] = (byte) path.length;
        complete = new byte[command.length + path.length];
        System.arraycopy(command, 0, complete, 0, command.length);
        System.arraycopy(path, 0, complete, command.length, path.length);
        ResponseAPDU response = sendCommand(complete);
        byte[] responseData = response.getData();
        return new FCI(responseData);
    }

    @Override
    public FCI selectFromDFByPath(byte[] path) throws AkisException, CardException {
        byte[] command = {(byte) 0x00, (byte) 0xA4, (byte) 0x09, (byte) 0x00, (byte) 0x00};
        byte[] complete = null;
        command[4] = (byte) path.length;
        complete = new byte[command.length + path.length];
        System.arraycopy(command, 0, complete, 0, command.length);
        System.arraycopy(path, 0, complete, command.length, path.length);
        ResponseAPDU response = sendCommand(complete);
        byte[] responseData = response.getData();
        return new FCI(responseData);
    }

    @Override
    public byte[] readFileBySelectingUnderActiveDF(byte[] FID) throws AkisException, CardException {
        byte[] command = null;
        byte[] data = null;
        // Selecting first makes the EF current for READ BINARY and also gives its size from the
        // FCI. A size of zero or less returns null without any read.
        int fileLength = selectEFUnderDF(FID).getFileLength();
        if (fileLength > 0) {
            data = new byte[fileLength];
            int unReadDataLength = fileLength;
            int index = 0;
            while (unReadDataLength > 0) {
                // The running offset goes into P1 and P2 in big-endian order; for example, offset
                // 510 gives P1 0x01 and P2 0xFE.
                byte MSB = (byte) ((index & (0xFF00)) >> 8);
                byte LSB = (byte) (index & 0x00FF);
                // Each chunk asks for 255 bytes, or for the exact remainder when fewer than 255
                // are left. A 600-byte file reads 255, 255 and then 90, provided the card returns
                // what was asked.
                byte Le = (byte) 0xFF;
                if (unReadDataLength < 255) {
                    Le = (byte) unReadDataLength;
                }
                command = new byte[]{(byte) 0x00, (byte) 0xB0, MSB, LSB, Le};

                ResponseAPDU response = null;
                try {
                    response = sendCommand(command);
                } catch (AkisException ex) {
                    // Error code -126 is retried with the same read command
                    if (ex.getErrorCode() != -126L) {
                        throw ex;
                    } else {
                        continue;
                    }
                }
                // Offset and remaining count advance by what the card actually returned, not by
                // Le, so a shorter reply is continued from where it stopped on the next pass.
                int readDataLength = response.getData().length;
                byte[] responseData = response.getData();
                System.arraycopy(responseData, 0, data, index, readDataLength);
                unReadDataLength = unReadDataLength - readDataLength;
                index = index + readDataLength;
            }
            return data;
        } else {
            return data;
        }
    }

    @Override
    public void updateBinaryFile(byte[] data) throws AkisException, CardException {
        byte[] updateBinaryTemplate = null;
        byte[] updateBinaryCommand = null;
        int index = 0;
        int dataLenInCommand;
        // Writes into the currently selected EF starting at offset 0. Nothing is selected here, so
        // the caller must select the target file first. An empty array sends no command.
        int unWritenDataLength = data.length;
        while (unWritenDataLength > 0) {
            byte MSB = (byte) ((index & (0xFF00)) >> 8);
            byte LSB = (byte) (index & 0x00FF);
            updateBinaryTemplate = new byte[]{(byte) 0x00, (byte) 0xD6, MSB, LSB, (byte) 0};
            dataLenInCommand = 0;
            // Chunks are capped at the inherited MAX_IO_DATALEN. Each chunk's offset goes into P1
            // and P2, and its length into the one-byte Lc.
            if (unWritenDataLength > MAX_IO_DATALEN) {
                dataLenInCommand = MAX_IO_DATALEN;
            } else {
                dataLenInCommand = unWritenDataLength;
            }
            updateBinaryTemplate[4] = (byte) dataLenInCommand;
            updateBinaryCommand = new byte[updateBinaryTemplate.length + dataLenInCommand];
            System.arraycopy(updateBinaryTemplate, 0, updateBinaryCommand, 0, updateBinaryTemplate.length);
            System.arraycopy(data, index, updateBinaryCommand, updateBinaryTemplate.length, dataLenInCommand);
            sendCommand(updateBinaryCommand);
            unWritenDataLength = unWritenDataLength - dataLenInCommand;
            index = index + dataLenInCommand;
        }
    }

    @Override
    public AkisKey[] getKeyInfos() throws AkisException, CardException, UnsupportedVersionException {
        int i;
        byte[] readKeysCommand = null;
        // With secure messaging the command carries an explicit Le starting at 8; without it the
        // APDU ends after P2.
        if (isSecureMessagingActive == true) {
            readKeysCommand = new byte[]{(byte) 0x80, (byte) 0x1F, (byte) 0, (byte) 0, (byte) 8};
        } else {
            readKeysCommand = new byte[]{(byte) 0x80, (byte) 0x1F, (byte) 0, (byte) 0};
        }
        byte[] data = null;
        for (i = 0; i < 5; i++) {
            try {
                data = sendCommand(readKeysCommand).getData();
                break;
            } catch (AkisException ex) {
                // On status 0x6982 under secure messaging, Le grows by 8 and the loop retries,
                // giving Le values 8, 16, 24, 32 and 40 over at most five attempts. The exception
                // is rethrown on the fifth failure, on any other status, and whenever secure
                // messaging is off.
                if (ex.getErrorCode() == 0x00006982 && isSecureMessagingActive && i < 4) {
                    readKeysCommand[4] += 8;
                } else {
                    throw ex;
                }
            }
        }

        // Response layout: byte 2 holds the key count, and three-byte records start at index 5,
        // with the key ID in the first byte and the status in the third. For example, the second
        // key's ID is data[8] and its status is data[10].
        int keyCount = data[2];
        int startIndex = 5;
        AkisKey[] keys = new AkisKey[keyCount];
        int keyIndex;
        for (keyIndex = 0; keyIndex < keyCount; keyIndex++) {
            byte keyID = data[startIndex + (3 * keyIndex)];
            byte durumBilgisi = data[startIndex + 2 + (3 * keyIndex)];
            KeyType type = null;
            // The private test runs first, so any status whose low five bits are all set counts as
            // private even when the 0x60 bits are also set. The 0x60 bits alone give public, and
            // anything else gives UNKNOWN.
            if ((durumBilgisi & 0x1F) == 0x1F) {
                type = KeyType.PRIVATE_RSA;
            } else if ((durumBilgisi & 0x60) == 0x60) {
                type = KeyType.PUBLIC_RSA;
            } else {
                type = KeyType.UNKNOWN;
            }
            keys[keyIndex] = new AkisKey(keyID, type);
        }

        return keys;
    }

    @Override
    public int getMaxKeyID() throws AkisException, CardException, UnsupportedVersionException {
        // Same key-list command as getKeyInfos but with Le 0 and no secure-messaging retries.
        // Status 0x6419 is taken to mean no keys and yields 0.
        byte[] readKeysCommand = {(byte) 0x80, (byte) 0x1F, (byte) 0, (byte) 0, (byte) 0};
        int max = 0;
        ResponseAPDU response = null;
        try {
            response = sendCommand(readKeysCommand);
        } catch (AkisException e) {
            if (e.getErrorCode() == 0x00006419L) {
                return 0;
            }
            throw e;
        }
        byte[] keyAttr = response.getData();
        // Scans the same three-byte records as getKeyInfos and keeps the largest ID byte, starting
        // from 0, so an empty list also returns 0.
        for (int i = 0; i < keyAttr[2]; i++) {
            max = (keyAttr[(i * 3) + 5] > max) ? keyAttr[(i * 3) + 5] : max;
        }
        return max;
    }

    @Override
    public byte[] getPublicExponent(byte keyID) throws AkisException, CardException, UnsupportedVersionException {

        // P1 0x40 with the key ID in P2 and Le 1 asks for the public exponent; on a normal reply
        // the response data is returned unchanged.
        byte[] command = new byte[]{(byte) 0x80, (byte) 0x1F, (byte) 0x40, keyID, (byte) 1};
        ResponseAPDU response = null;
        List<Byte> data = new ArrayList<Byte>();
        try {
            response = sendCommand(command);
        } catch (AkisException ex) {
            while (ex.getErrorCode() < -1L && ex.getErrorCode() > 0) {
                data.add(response.getData()[0]);
                response = sendCommand(command);
            }
            if (data.isEmpty()) {
                throw ex;
            }

            byte[] d = new byte[data.size()];
            for (int i = 0; i < data.size(); i++) {
                d[0] = data.get(i);
            }
            return d;
        }
        return response.getData();
    }

    @Override
    public byte[] getModulus(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        // P1 0x20 with the key ID in P2 and Le 0x80 (128) asks for the modulus; on a normal reply
        // the response data is returned unchanged.
        byte[] command = new byte[]{(byte) 0x80, (byte) 0x1F, (byte) 0x20, keyID, (byte) 0x80};
        byte[] data = new byte[256];
        ResponseAPDU response = null;
        try {
            response = sendCommand(command);
        } catch (AkisException ex) {
            if (ex.getErrorCode() < -1L && ex.getErrorCode() > 0) {

                System.arraycopy(response.getBytes(), 0, data, 0, 128);
                response = sendCommand(command);
                System.arraycopy(response.getBytes(), 0, data, 128, 128);
                return data;
            }
            throw ex;
        }
        return response.getData();
    }

    @Override
    public void writePublicKey(RSAKeyFields fields, int keyID) throws AkisException, CardException, UnsupportedVersionException {
        // Each field is sent as a tag byte, a one-byte length and the value, and a length of 256
        // is written as 0 because it cannot fit in a byte. For example, a 256-byte modulus becomes
        // a 258-byte field with length byte 0, which writeKey splits into 230 and 28 bytes.
        byte[] oneField = new byte[fields.public_Exponent.length + 2];
        oneField[0] = (byte) 0xd6;
        oneField[1] = (byte) ((fields.public_Exponent.length == 256) ? 0 : fields.public_Exponent.length);
        System.arraycopy(fields.public_Exponent, 0, oneField, 2, fields.public_Exponent.length);
        // The exponent goes first with P2 0x4C, then the modulus with P2 0x2C. If the first write
        // throws, the modulus is never sent.
        writeKey(oneField, (byte) 0x4C, keyID);

        oneField = new byte[fields.modBytes.length + 2];
        oneField[0] = (byte) 0xd7;
        oneField[1] = (byte) ((fields.modBytes.length == 256) ? 0 : fields.modBytes.length);
        System.arraycopy(fields.modBytes, 0, oneField, 2, fields.modBytes.length);
        writeKey(oneField, (byte) 0x2C, keyID);
    }

    @Override
    public void writePrivateKey(RSAKeyFields fields, int keyID) throws AkisException, CardException, UnsupportedVersionException {
        // Five CRT components are sent with tags 0xd1 to 0xd5 and P2 values 0x9c to 0xdc, then the
        // modulus. Each is a separate writeKey call, so a failure stops the sequence and leaves
        // only the earlier fields sent. Their lengths are cast directly to a byte.
        byte[] oneField = new byte[fields.prime_1.length + 2];
        oneField[0] = (byte) 0xd1;
        oneField[1] = (byte) fields.prime_1.length;
        System.arraycopy(fields.prime_1, 0, oneField, 2, fields.prime_1.length);
        writeKey(oneField, (byte) 0x9c, keyID);

        oneField = new byte[fields.prime_2.length + 2];
        oneField[0] = (byte) 0xd2;
        oneField[1] = (byte) fields.prime_2.length;
        System.arraycopy(fields.prime_2, 0, oneField, 2, fields.prime_2.length);
        writeKey(oneField, (byte) 0xac, keyID);

        oneField = new byte[fields.exponent_1.length + 2];
        oneField[0] = (byte) 0xd3;
        oneField[1] = (byte) fields.exponent_1.length;
        System.arraycopy(fields.exponent_1, 0, oneField, 2, fields.exponent_1.length);
        writeKey(oneField, (byte) 0xbc, keyID);

        oneField = new byte[fields.exponent_2.length + 2];
        oneField[0] = (byte) 0xd4;
        oneField[1] = (byte) fields.exponent_2.length;
        System.arraycopy(fields.exponent_2, 0, oneField, 2, fields.exponent_2.length);
        writeKey(oneField, (byte) 0xcc, keyID);

        oneField = new byte[fields.coefficient.length + 2];
        oneField[0] = (byte) 0xd5;
        oneField[1] = (byte) fields.coefficient.length;
        System.arraycopy(fields.coefficient, 0, oneField, 2, fields.coefficient.length);
        writeKey(oneField, (byte) 0xdc, keyID);

        oneField = new byte[fields.modBytes.length + 2];
        oneField[0] = (byte) 0xd7;
        // For a 256-byte modulus both branches give 0, because (byte) 256 is already 0, so this
        // matches the public-key encoding.
        oneField[1] = (byte) ((fields.modBytes.length > 256) ? 0 : fields.modBytes.length);
        System.arraycopy(fields.modBytes, 0, oneField, 2, fields.modBytes.length);
        writeKey(oneField, (byte) 0x2C, keyID);
    }

    protected void writeKey(byte[] data, byte type, int keyID) throws AkisException, CardException {
        // P1 is the key ID with bit 0x80 set, and P2 is the field type; for example, key ID 3
        // gives P1 0x83. deleteKey below uses the same INS without that bit.
        byte[] wkHeader = new byte[]{(byte) 0x80, (byte) 0x1E, (byte) (0x80 | keyID), type};

        // Fields over 230 bytes are split into 230-byte parts, each with its own Lc byte.
        if (data.length > 230) {
            int remaining = data.length;
            int offset = 0;
            do {
                int dataPartLen = (remaining > 230) ? 230 : remaining;
                byte[] wk = new byte[wkHeader.length + 1 + dataPartLen];

                System.arraycopy(wkHeader, 0, wk, 0, wkHeader.length);
                wk[wkHeader.length] = (byte) dataPartLen;
                System.arraycopy(data, offset, wk, wkHeader.length + 1, dataPartLen);

                // Command chaining bit for all but the last part
                if (remaining > 230) {
                    wk[0] |= (byte) 0x10;
                }

                // For the 258-byte example this sends 230 bytes with CLA 0x90 and then 28 bytes
                // with CLA 0x80.
                sendCommand(wk);

                // remaining drops by a full 230 even on the last part, which only affects when the
                // loop ends: 258 goes to 28 and then to -202.
                remaining -= 230;
                offset += dataPartLen;
            } while (remaining > 0);

        } else {
            byte[] wk = new byte[wkHeader.length + 1 + data.length];
            // Lc is set before the header copy, which is harmless because the header fills only
            // indices 0 to 3.
            wk[wkHeader.length] = (byte) data.length;
            System.arraycopy(wkHeader, 0, wk, 0, wkHeader.length);
            System.arraycopy(data, 0, wk, wkHeader.length + 1, data.length);
            sendCommand(wk);
        }
    }

    @Override
    public void writeBACKey(byte[] key, byte passportKeyProp, byte passportKeyId) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void deleteKey(int keyID) throws AkisException, CardException {
        // Four-byte APDU with no data. The key ID sits in P1 without the 0x80 bit that writeKey
        // sets, and P2 is 0.
        byte[] wk = new byte[]{(byte) 0x80, (byte) 0x1E, (byte) keyID, (byte) 0x00};
        sendCommand(wk);
    }

    @Override
    public void putData(P1P2 params, byte[] data) throws CardException {
        throw new RuntimeException("Not implemented yet");
    }

    @Override
    public byte[] getData(byte mode) throws AkisException, CardException {
        // GET DATA with P1 1 and the mode in P2. Le is looked up per mode, and a mode not listed
        // keeps Le 0.
        byte[] command = {(byte) 0x00, (byte) 0xCA, (byte) 0x01, (byte) 0, (byte) 0};
        byte Le = (byte) 0;

        // For example, GetDataModes.system requests 77 bytes, which getSerialGetData and
        // getEmptyMemory then index into.
        if (mode == GetDataModes.copyright) {
            Le = (byte) 23;
        } else if (mode == GetDataModes.chip) {
            Le = (byte) 2;
        } else if (mode == GetDataModes.atr) {
            Le = (byte) 18;
        } else if (mode == GetDataModes.memory) {
            Le = (byte) 10;
        } else if (mode == GetDataModes.cardType) {
            Le = (byte) 1;
        } else if (mode == GetDataModes.system) {
            Le = (byte) 77;
        } else if (mode == GetDataModes.romCheckSum) {
            Le = (byte) 2;
        }
        command[3] = mode;
        command[command.length - 1] = Le;

        ResponseAPDU response = sendCommand(command);
        return response.getData();
    }

    @Override
    protected byte[] getSerialGetData() throws AkisException, CardException {
        byte[] getDatabytes = getData(GetDataModes.system);
        byte[] serial = new byte[8];
        // At least 67 bytes are needed because the last serial byte comes from index 66. The
        // serial joins two bytes from indices 57 and 58 with six bytes from indices 61 to 66.
        if (getDatabytes.length < 67) {
            throw new RuntimeException("Serial number can not be read. Get Data command returned insufficient length data.");
        } else {
            System.arraycopy(getDatabytes, 57, serial, 0, 2);
            System.arraycopy(getDatabytes, 61, serial, 2, 6);
        }
        return serial;
    }

    @Override
    protected byte[] getSerialGetDataForActivation() throws AkisException, CardException {
        // Activation uses the same serial as getSerialGetData in this version.
        return getSerialGetData();
    }

    @Override
    public int getEmptyMemory() throws AkisException, CardException {
        int emptyMemory = 0;
        byte[] cardSystemInfo = getData(GetDataModes.system);
        // Free memory is the unsigned big-endian value of system bytes 73 and 74, so the reply
        // must be at least 75 bytes long; for example, 0x01 and 0x2C give 300.
        emptyMemory = 0x000000FF & cardSystemInfo[73];
        emptyMemory <<= 8;
        emptyMemory = emptyMemory + (0x000000FF & cardSystemInfo[74]);

        return emptyMemory;

    }

    @Override
    public void activate(byte[] data) throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void verifyInit(byte[] initKey) throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void verifyPerso(byte[] persoKey) throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    protected byte[] exchangeChallenge(byte[] encryptedRandomNumber) throws AkisException, CardException {
        // Case 4 APDU: header, Lc, the cryptogram, then Le 8 as the last byte. For example, an
        // 8-byte cryptogram gives a 14-byte command with Le at index 13.
        byte[] command = new byte[encryptedRandomNumber.length + 6];
        command[0] = (byte) 0x80;
        command[1] = (byte) 0x86;
        command[2] = (byte) 0x00;
        command[3] = (byte) 0x00;
        command[4] = (byte) encryptedRandomNumber.length;
        command[encryptedRandomNumber.length + 5] = 8;
        System.arraycopy(encryptedRandomNumber, 0, command, 5, encryptedRandomNumber.length);
        ResponseAPDU response = sendCommand(command);
        // Any status word other than 0x9000 that reaches this check becomes an AkisException
        // carrying that status.
        if (response.getSW() == 0x9000) {
            return response.getData();
        } else {
            throw new AkisException(response.getSW());
        }
    }

    @Override
    public void externalAuthenticatePure(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, byte[] data) throws Exception {
        throw new UnsupportedVersionException();
    }

    @Override
    public byte[] generateMseData(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, AuthenticationType authType) throws Exception {
        throw new UnsupportedVersionException();
    }

    @Override
    public byte[] getChallenge(int len) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void verifyWithPinPad(byte pinNo, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void verify(byte[] pin, boolean isMF) throws AkisException, CardException {
        // Cloning keeps the caller's array intact while 0x30 is subtracted from each ASCII digit;
        // for example, the PIN "1234" is sent as 01 02 03 04.
        pin = pin.clone();
        for (int i = 0; i < pin.length; i++) {
            pin[i] = (byte)(pin[i] - 0x30);
        }
        byte[] verifyCommandTemplate = new byte[]{(byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x80, (byte) 0};
        // P2 is 0x80 for the DF PIN and 0x01 when isMF is true.
        if (isMF) {
            verifyCommandTemplate[3] = (byte) 0x01;
        }
        verifyCommandTemplate[4] = (byte) pin.length;
        byte[] verifyCommand = new byte[verifyCommandTemplate.length + (pin.length)];
        System.arraycopy(verifyCommandTemplate, 0, verifyCommand, 0, verifyCommandTemplate.length);
        System.arraycopy(pin, 0, verifyCommand, verifyCommandTemplate.length, pin.length);
        sendCommand(verifyCommand);
    }

    @Override
    public void verify(byte pinNo, byte[] pin, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void unlockDFPIN(byte[] fid, byte[] PUK, byte[] yeniPIN) throws AkisException, CardException, UnsupportedVersionException {
        // The converted digits go into the APDU, but changePhaseToAdmin receives the PUK still in
        // ASCII.
        byte[] oldPIN = new byte[PUK.length];
        byte[] newPIN = new byte[yeniPIN.length];
        int i = 0;
        for (i = 0; i < PUK.length; i++) {
            oldPIN[i] = (byte) (PUK[i] - 0x30);
        }
        for (i = 0; i < yeniPIN.length; i++) {
            newPIN[i] = (byte) (yeniPIN[i] - 0x30);
        }
        // The steps run in a fixed order: enter the admin phase with the PUK, select the DF if fid
        // is given, reset the counter, and only then set the new PIN.
        changePhaseToAdmin(PUK);
        if (fid != null) {
            selectFileUnderMF(fid);
        }

        // With a fid, its two bytes replace data bytes 5 and 6; with a null fid the default data
        // bytes stay in place.
        byte[] resetCounter = new byte[]{(byte) 0x80, (byte) 0x19, (byte) 5, (byte) 0x3D, (byte) 0x02, (byte) 0x3D, (byte) 0x00};
        if (fid != null) {
            resetCounter[5] = fid[0];
            resetCounter[6] = fid[1];
        }

        sendCommand(resetCounter);
        // CHANGE REFERENCE DATA with P1 2, whose data is the length-prefixed PUK followed by the
        // length-prefixed new PIN, so Lc is both lengths plus 2. For example, an 8-digit PUK and a
        // 6-digit PIN give Lc 16 and a 21-byte APDU.
        byte[] setPIN_part1 = new byte[]{(byte) 0x00, (byte) 0x24, (byte) 2, (byte) 0};
        byte[] setPIN = new byte[5 + 1 + PUK.length + 1 + newPIN.length];
        System.arraycopy(setPIN_part1, 0, setPIN, 0, setPIN_part1.length);
        int lengthOfCommand = PUK.length + newPIN.length + 2;
        setPIN[4] = (byte) lengthOfCommand;
        setPIN[5] = (byte) (PUK.length);
        System.arraycopy(oldPIN, 0, setPIN, 6, PUK.length);
        setPIN[6 + PUK.length] = (byte) newPIN.length;
        System.arraycopy(newPIN, 0, setPIN, 6 + PUK.length + 1, newPIN.length);
        sendCommand(setPIN);
    }

    @Override
    public void unlockMFPIN(byte[] PUK, byte[] newPIN) throws AkisException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void changeDFPIN(byte[] fid, byte[] eskiPIN, byte[] yeniPIN) throws AkisException, CardException {
        int i = 0;
        byte[] oldPIN = new byte[eskiPIN.length];
        byte[] newPIN = new byte[yeniPIN.length];
        for (i = 0; i < eskiPIN.length; i++) {
            oldPIN[i] = (byte) (eskiPIN[i] - 0x30);
        }
        for (i = 0; i < yeniPIN.length; i++) {
            newPIN[i] = (byte) (yeniPIN[i] - 0x30);
        }
        // Layout is header, Lc, old length, old digits, new length, new digits, hence 7 bytes of
        // overhead. For example, two 6-digit PINs give Lc 14 and a 19-byte APDU.
        byte[] changepin = new byte[7 + oldPIN.length + newPIN.length];
        byte[] changepinHeader = new byte[]{(byte) 0x00, (byte) 0x24, (byte) 2, (byte) 0x00};
        byte[] lengthOfCommand = new byte[]{(byte) (newPIN.length + oldPIN.length + 2)};
        System.arraycopy(changepinHeader, 0, changepin, 0, 4);
        System.arraycopy(lengthOfCommand, 0, changepin, 4, 1);
        byte[] len = new byte[2];
        len[0] = (byte) oldPIN.length;
        System.arraycopy(len, 0, changepin, 5, 1);
        System.arraycopy(oldPIN, 0, changepin, 6, len[0]);
        len[1] = (byte) newPIN.length;
        System.arraycopy(len, 1, changepin, 6 + len[0], 1);
        System.arraycopy(newPIN, 0, changepin, 6 + len[0] + 1, len[1]);

        // Selects the MF and then fid so the change applies under that DF. Unlike changeMFPIN, no
        // admin phase is entered first.
        selectMF();
        selectFileUnderMF(fid);
        sendCommand(changepin);
    }

    @Override
    public void changeDFPUK(byte[] fid, byte[] oldPIN, byte[] newPIN) throws AkisException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    public void changeMFPIN(byte[] eskiPIN, byte[] yeniPIN) throws AkisException, CardException, UnsupportedVersionException {
        byte[] oldPIN = new byte[eskiPIN.length];
        byte[] newPIN = new byte[yeniPIN.length];
        int i = 0;
        for (i = 0; i < eskiPIN.length; i++) {
            oldPIN[i] = (byte) (eskiPIN[i] - 0x30);
        }
        for (i = 0; i < yeniPIN.length; i++) {
            newPIN[i] = (byte) (yeniPIN[i] - 0x30);
        }
        byte[] changepin = new byte[7 + oldPIN.length + newPIN.length];
        // P1 1 marks the MF PIN, where changeDFPIN uses P1 2; the APDU layout is otherwise the
        // same.
        byte[] changepinHeader = new byte[]{(byte) 0x00, (byte) 0x24, (byte) 1, (byte) 00};
        byte[] lengthOfCommand = new byte[]{(byte) (newPIN.length + oldPIN.length + 2)};
        System.arraycopy(changepinHeader, 0, changepin, 0, 4);
        System.arraycopy(lengthOfCommand, 0, changepin, 4, 1);
        byte[] len = new byte[2];
        len[0] = (byte) oldPIN.length;
        System.arraycopy(len, 0, changepin, 5, 1);
        System.arraycopy(oldPIN, 0, changepin, 6, len[0]);
        len[1] = (byte) newPIN.length;
        System.arraycopy(len, 1, changepin, 6 + len[0], 1);
        System.arraycopy(newPIN, 0, changepin, 6 + len[0] + 1, len[1]);

        selectMF();
        // The MF is selected and the admin phase entered with the old PIN still in ASCII, before
        // the converted old and new PINs are sent.
        changePhaseToAdmin(eskiPIN);
        sendCommand(changepin);
    }

    @Override
    public void changeMFPUK(byte[] mfPIN, byte[] oldPIN, byte[] newPIN) throws AkisException, UnsupportedVersionException {
        throw new UnsupportedVersionException();

    }

    @Override
    public void mse(byte keyID) throws AkisException, CardException {
        // MSE with P1 0xC3 and the key ID in P2, sent with no data; sign calls this right before
        // the PSO.
        byte[] command = {(byte) 0x00, (byte) 0x22, (byte) 0xC3, keyID};
        sendCommand(command);
    }

    @Override
    public byte[] pso(P1P2 psoMode, byte[] data) throws AkisException, CardException {
        // An le of -1 means no Le byte is appended. Only the ccc pair sets 8 and the hash pair
        // sets 20. The cds, enc, dec and vcc pairs restate -1, and vds or any unmatched pair keeps
        // the default.
        byte le = (byte) -1;

        if (psoMode.equals(pso_param.ccc)) {
            le = 8;
        }
        if (psoMode.equals(pso_param.cds)) {
            le = -1;
        }
        if (psoMode.equals(pso_param.enc)) {
            le = -1;
        }
        if (psoMode.equals(pso_param.dec)) {
            le = -1;
        }
        if (psoMode.equals(pso_param.vcc)) {
            le = -1;
        }
        if (psoMode.equals(pso_param.hash)) {
            le = 20;
        }

        byte[] pso1 = new byte[]{(byte) 0x00, (byte) 0x2A, psoMode.getp1(), psoMode.getp2()};
        // Length is header, Lc and data, plus one for Le when present. For example, a hash request
        // with 20 data bytes builds 00 2A 90 80 14, the data, then 14, for 26 bytes in all.
        int len = pso1.length + data.length + 1;
        if (le > -1) {
            len += 1;
        }
        byte[] pso = new byte[len];

        System.arraycopy(pso1, 0, pso, 0, pso1.length);
        pso[pso1.length] = (byte) data.length;
        System.arraycopy(data, 0, pso, pso1.length + 1, data.length);
        if (le > -1) {
            pso[pso.length - 1] = le;
        }
        return sendCommand(pso).getData();
    }

    @Override
    public byte[] sign(byte[] data, byte keyID) throws CardException {
        // Sets the key with mse first, then sends a PSO with the cds pair, which carries no Le
        // byte.
        mse(keyID);
        return pso(pso_param.cds, data);
    }

    @Override
    public void decideSecureMessageKeyGeneratingKey() throws AkisException, CardException {
        // Key-generating key halves (placeholder values)
        byte[] OAOA_A = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] OAOA_B = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // OAOA_A fills the first and last 8 bytes and OAOA_B the middle, giving the 24-byte
        // two-key triple-DES layout. A fresh array replaces the old one on each call.
        OAOA_ABA = new byte[24];
        System.arraycopy(OAOA_A, 0, OAOA_ABA, 0, 8);
        System.arraycopy(OAOA_B, 0, OAOA_ABA, 8, 8);
        System.arraycopy(OAOA_A, 0, OAOA_ABA, 16, 8);
    }

    @Override
    public void generateSecureMessagingKey() throws AkisException, CardException, UnsupportedVersionException {
        byte[] OA_A = new byte[8];
        byte[] OA_B = new byte[8];
        // The host's 8 random bytes are encrypted with triple DES under OAOA_ABA and exchanged for
        // the card's encrypted value.
        Random rnd = new SecureRandom();
        byte[] rand8bytes = new byte[8];
        rnd.nextBytes(rand8bytes);

        byte[] cipherText_A = new byte[16];
        cipherText_A = Crypto.triDes(OAOA_ABA, rand8bytes, true);

        byte[] alinanRandom = new byte[8];
        alinanRandom = exchangeChallenge(cipherText_A);
        if (alinanRandom == null || alinanRandom.length != 8) {
            throw new RuntimeException("Exchange Challange returned data with unexpected length (not 16 byte)");
        }
        byte[] cipherText_B = new byte[16];
        // The card's reply is decrypted under the same key-generating key.
        cipherText_B = Crypto.triDes(OAOA_ABA, alinanRandom, false);

        // The session key takes the first 8 bytes of the host random as halves one and three, and
        // the first 8 decrypted card bytes as half two. It is written into the existing
        // secureMessagingKey_ABA array.
        System.arraycopy(rand8bytes, 0, OA_A, 0, 8);
        System.arraycopy(cipherText_B, 0, OA_B, 0, 8);
        System.arraycopy(OA_A, 0, secureMessagingKey_ABA, 0, 8);
        System.arraycopy(OA_B, 0, secureMessagingKey_ABA, 8, 8);
        System.arraycopy(OA_A, 0, secureMessagingKey_ABA, 16, 8);
    }

    @Override
    public void generateSecureMessagingKey(String documentNumber, String dateOfBirth, String expireDate) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    @Override
    protected byte[] createEncryptedCommand(byte[] command) throws AkisException {
        // mode 0 covers header-only and header-plus-Le APDUs, and mode 1 covers those with data.
        // The value -2 in Le, intLE and returnLe marks that no Le is present, and 1000 in
        // inputCommandLc marks that there is no Lc byte.
        int mode = 0;//Without Data, With Data
        int index = 0;
        int secDataLen = 0;
        int dataLen = 0;
        byte Le = (byte) -2;
        int intLE = -2;
        byte returnLe = -2;
        int inputCommandLc = 1000;
        if (command.length > 4) {
            inputCommandLc = (command[4] & 0xFF);
        }
        // In a 5-byte APDU the last byte is Le. A longer one has an Le byte only when its Lc is
        // smaller than the number of bytes after the header: 7 bytes with Lc 2 has no Le, and 8
        // bytes with Lc 2 has one.
        if (command.length >= 5) {
            if (command.length == 5) {
                Le = command[command.length - 1];
                intLE = ((int) Le) & 0xFF;
            } else if (command.length > 5 && inputCommandLc >= command.length - 5) {
                // APDU contains data but has no Le field
            } else //APDU contains data followed by an Le field
            {
                Le = command[command.length - 1];
                intLE = ((int) Le) & 0xFF;
            }
        }
        // Le 0 and 0xFF pass unchanged; otherwise the expected encrypted length is enlarged. A
        // multiple of 8 gains 8 (8 becomes 16), a remainder of 1 goes to the next multiple plus 8
        // (9 becomes 24), and other remainders round up (20 becomes 24, 7 becomes 8).
        if (intLE != 0 && intLE != 0xFF) {
            if (intLE > -2 && intLE % 8 == 0) {
                returnLe = (byte) (intLE + 8);
            } else if (intLE > -2 && intLE % 8 < 2) {
                returnLe = (byte) (intLE + (16 - (intLE % 8)));
            } else if (intLE > -2) {
                returnLe = (byte) (intLE + (8 - (intLE % 8)));
            }
        } else {
            returnLe = Le;
        }
        if (command.length <= 5) {
            mode = 0;
        } else if (command.length > 5) {
            mode = 1;
        }

        // A 256-byte working buffer starts as a copy of the command, and bit 0x04 of CLA is set on
        // every APDU built here.
        byte[] createdCommand = new byte[256];
        System.arraycopy(command, 0, createdCommand, 0, command.length);
        createdCommand[0] = (byte) (createdCommand[0] | 0x04);
        int createdCommandLen = 0;

        // Without data nothing is encrypted: only the CLA bit changes, and a present Le is
        // replaced by returnLe, with the length unchanged.
        if (mode == 0) {
            index = 4;
            createdCommandLen = command.length;
            if (intLE > -2) {
                createdCommand[index++] = returnLe;
            }

        } else if (mode == 1) {
            int komutBoyu = 5;
            if (intLE > -2) {
                komutBoyu++;
            }
            // dataLen comes from the total length rather than from Lc. The secured body is tag,
            // length and data, padded up to a multiple of 8: 2 data bytes give 4, rounded to 8,
            // and 6 data bytes give exactly 8.
            dataLen = command.length - komutBoyu;
            if ((dataLen + 2) % 8 > 0) {
                secDataLen = dataLen + 2 + (8 - (dataLen + 2) % 8);
            } else {
                secDataLen = dataLen + 2;
            }

            index = 4;
            createdCommand[index++] = (byte) (secDataLen);
            createdCommand[index++] = SECURE_MSG_TAG;
            createdCommand[index++] = (byte) dataLen;
            int i;
            for (i = 0; i < dataLen; i++) {
                createdCommand[index++] = command[i + 5];
            }
            // The new length is header, Lc, padded body and Le if there is one. The Le is written
            // at the very end, outside the range zeroed for padding.
            createdCommandLen = secDataLen + komutBoyu;
            if (intLE > -2) {
                createdCommand[createdCommandLen - 1] = returnLe;
            }
        }

        if (secDataLen > 0) {
            // Padding positions still hold bytes copied from the original command, so they are
            // zeroed before encryption. For example, a 7-byte APDU with 2 data bytes becomes 13
            // bytes, with indices 9 to 12 zeroed and bytes 5 to 12 encrypted.
            for (int j = index; j < 5 + secDataLen; j++) {
                createdCommand[j] = 0x00;
            }
            byte[] plainData = new byte[secDataLen];
            System.arraycopy(createdCommand, 5, plainData, 0, secDataLen);
            byte[] cipherData = Crypto.triDes(secureMessagingKey_ABA, plainData, true);
            // A null result from Crypto.triDes makes the whole method return null.
            if (cipherData == null) {
                return null;
            } else {
                System.arraycopy(cipherData, 0, createdCommand, 5, cipherData.length);
            }
        }

        byte[] newCommand = new byte[createdCommandLen];
        System.arraycopy(createdCommand, 0, newCommand, 0, createdCommandLen);
        return newCommand;
    }

    @Override
    protected byte[] createDecryptedCommand(byte[] response) throws AkisException {
        byte[] plain = null;
        byte[] plainWithSW = null;
        int len;
        // Replies shorter than 3 bytes, such as a bare status word, are returned without
        // decryption.
        if (response.length < 3) {
            return response;
        } else {
            // Lengths whose remainder mod 8 is 0, 1 or 2 are accepted, and the cipher block is the
            // length with that remainder removed; for example, an 18-byte reply decrypts its first
            // 16 bytes.
            if (response.length % 8 > 2) {
                throw new RuntimeException("Secure Messaging Decrypt Error: data length is not multiple of 8.");
            } else {
                plain = null;
                if (response.length % 8 <= 2) {
                    byte[] cipher = new byte[response.length - (response.length % 8)];
                    System.arraycopy(response, 0, cipher, 0, cipher.length);
                    plain = Crypto.triDes(secureMessagingKey_ABA, cipher, false);
                } else {
                    byte[] cipher = new byte[response.length - (response.length % 8)];
                    System.arraycopy(response, response.length - ((response.length - (response.length % 8)) + 2), cipher, 0, cipher.length);
                    plain = Crypto.triDes(secureMessagingKey_ABA, cipher, false);
                }
                if (plain == null || plain.length == 0) {
                    return null;
                } else {
                    int i = 0;
                    // The decrypted plaintext starts with the tag and a data length, with data
                    // from index 2. A 256-byte plaintext that does not start with the tag is
                    // instead taken whole as data.
                    len = plain[1] & 0xFF;

                    int dataIndexInMessage = 2;
                    if (!(plain[0] == SECURE_MSG_TAG) && plain.length == 256) {
                        len = 256;
                        dataIndexInMessage = 0;
                    }
                    plainWithSW = new byte[len + 2];
                    for (i = 0; i < plainWithSW.length - 2; i++) {
                        plainWithSW[i] = plain[dataIndexInMessage++];
                    }
                    // The last two bytes of the raw reply, the status word, are appended
                    // unencrypted after the data. For example, a plaintext of tag, 05, five data
                    // bytes and padding yields those five bytes plus the two status bytes.
                    plainWithSW[plainWithSW.length - 2] = response[response.length - 2];
                    plainWithSW[plainWithSW.length - 1] = response[response.length - 1];
                }
            }
        }
        return plainWithSW;
    }
}
