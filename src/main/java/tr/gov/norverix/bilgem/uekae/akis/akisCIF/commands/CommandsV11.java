/*
 * Builds the raw APDU byte arrays for one card command set and sends each through the inherited
 * sendCommand. The commands cover file creation, deletion and selection, chunked binary reads and
 * writes, RSA key writing and reading, GET DATA queries, PIN verify, change and unlock, and
 * signing. Select commands wrap the response data in an FCI, which
 * readFileBySelectingUnderActiveDF uses for the file length. For secure messaging,
 * decideSecureMessageKeyGeneratingKey must run first to set the RSA key that
 * generateSecureMessagingKey uses to agree a triple-DES key with the card. The protected overrides
 * createEncryptedCommand and createDecryptedCommand then wrap and unwrap APDUs with that key.
 * Operations this command set lacks throw UnsupportedVersionException.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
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
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Manufacturer;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

public class CommandsV11 extends AbstractAkisCommands {
	
	/**
	 * Set only by decideSecureMessageKeyGeneratingKey and read by generateSecureMessagingKey. It
	 * stays null until the first method runs, and the RSA cipher cannot be initialised with a null
	 * key.
	 */
	protected PublicKey currentSecureMessagingGeneratingKey = null;

	/**
	 * Fills the inherited protocol tables with this command set's values: the phase byte offset,
	 * the P1/P2 pairs for each PSO operation, and the access-rule and file-type codes. sign later
	 * reads pso_param.cds from here.
	 */
	public CommandsV11(ICommandTransmitter transmitter, Version vers) {
		super(transmitter, vers);
		phaseBytePosition = 8;
		pso_param.cds = new P1P2((byte)0x9E, (byte)0x9A);
		pso_param.vds = new P1P2((byte)0x00, (byte)0xA8);
		pso_param.enc = new P1P2((byte)0x86, (byte)0x80);
		pso_param.dec = new P1P2((byte)0x80, (byte)0x86);
		pso_param.ccc = new P1P2((byte)0x8E, (byte)0x80);
		pso_param.vcc = new P1P2((byte)0x00, (byte)0xA2);
		fileAccessRules = new FileAccessRules((byte) 0xBF, (byte) 0xB3, (byte) 0xFF, (byte) 0x00);
		fileTypes = new FileTypes((byte) 0x80, (byte) 0x41, (byte) 0x43, (byte) 0x45);
	}

	@Override
	public void createBinaryEFbySFI(byte[] FID, byte SFI, FileTypes.FileType type,
			FileAccessRules.FileAccessRule access) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	/**
	 * Sends only the two FID bytes as data (Lc 0x02). The type and access arguments do not reach
	 * the card, and FID must hold at least two bytes.
	 */
	@Override
	public void createDFbyFID(byte[] FID, FileTypes.FileType type, FileAccessRules.FileAccessRule access)
			throws AkisException, CardException, UnsupportedVersionException {
		byte[] commandBytes = { (byte) 0x80, (byte) 0x10, (byte) 0x00, (byte) 0xB7, (byte) 0x02, FID[0], FID[1] };
		sendCommand(commandBytes);
	}

	/**
	 * Only the DF name is sent, with P2 0x37; FID, type and access are not encoded. The name
	 * length becomes the one-byte Lc, so names longer than 255 bytes would wrap around.
	 */
	@Override
	public void createDFbyName(byte[] FID, byte[] name, FileTypes.FileType type,
			FileAccessRules.FileAccessRule access) throws AkisException, CardException, UnsupportedVersionException {
		byte[] commandBytes = { (byte) 0x80, (byte) 0x10, (byte) 0x00, (byte) 0x37, (byte) 0x00 };
		byte[] createCommand = null;
		// The placeholder Lc byte is patched before the header is copied, so the copy carries the
		// real length. A 5-byte name gives 80 10 00 37 05 followed by the name.
		commandBytes[4] = (byte) name.length;
		createCommand = new byte[name.length + commandBytes.length];
		System.arraycopy(commandBytes, 0, createCommand, 0,
				commandBytes.length);
		System.arraycopy(name, 0, createCommand, commandBytes.length,
				name.length);
		sendCommand(createCommand);
	}

	@Override
	public void deleteCurrent() throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void deleteByFIDUnderMF(byte[] FID, FileLevel level)
			throws AkisException, CardException, UnsupportedVersionException {
		// One INS byte tells the card what kind of file to erase: 0x11 for a DF and 0x16 for any
		// other level. The same choice recurs in every delete variant below.
		byte INS = (byte) (level == FileLevel.DF ? 0x11 : 0x16);

		byte[] eraseCommand = new byte[7];
		eraseCommand[0] = (byte) 0x80;
		eraseCommand[1] = INS;
		eraseCommand[2] = (byte) 0x00;
		eraseCommand[3] = (byte) 0x00;
		eraseCommand[4] = (byte) 0x02;
		// Copies exactly two bytes, so FID must be at least two bytes long; any extra bytes are
		// ignored.
		System.arraycopy(FID, 0, eraseCommand, 5, 2);
		sendCommand(eraseCommand);
	}

	@Override
	public void deleteByFIDUnderDF(byte[] FID, FileLevel level)
			throws AkisException, CardException, UnsupportedVersionException {
		byte INS = (byte) (level == FileLevel.DF ? 0x11 : 0x16);
		// Unlike the MF variant, which sends P1 0x00, this variant marks the file as under the
		// current DF: P1 0x01 for a DF and 0x02 otherwise.
		byte P1 = (byte) (level == FileLevel.DF ? 0x01 : 0x02);

		byte[] eraseCommand = new byte[7];
		eraseCommand[0] = (byte) 0x80;
		eraseCommand[1] = INS;
		eraseCommand[2] = P1;
		eraseCommand[3] = (byte) 0x00;
		eraseCommand[4] = (byte) 0x02;
		System.arraycopy(FID, 0, eraseCommand, 5, 2);
		sendCommand(eraseCommand);
	}

	@Override
	public void deleteDFByName(byte[] name) throws AkisException, CardException, UnsupportedVersionException {
		// P1 0x04 selects erase-by-DF-name; Lc at index 4 is filled in from the name length before
		// the header is copied into the command.
		byte[] eraseCommandHeader = {(byte)0x80, (byte)0x11, (byte)0x04, 0x00, 0x00};
		byte[] eraseCommand = new byte[eraseCommandHeader.length + name.length];
		eraseCommandHeader[4] = (byte)name.length;
		System.arraycopy(eraseCommandHeader, 0, eraseCommand, 0, eraseCommandHeader.length);
		System.arraycopy(name, 0, eraseCommand, eraseCommandHeader.length, name.length);
		sendCommand(eraseCommand);
	}
	
	@Override
	public void deleteByFIDPathFromMF(byte[] path, FileLevel level)
			throws AkisException, CardException, UnsupportedVersionException {
		byte INS = (byte) (level == FileLevel.DF ? 0x11 : 0x16);
		// P1 0x08 makes the data a FID path starting at the MF. The path bytes follow the header
		// unchanged, and their count becomes Lc.
		byte[] eraseCommandHeader = {(byte)0x80, INS, (byte)0x08, 0x00, 0x00};
		byte[] eraseCommand = new byte[eraseCommandHeader.length + path.length];
		eraseCommandHeader[4] = (byte)path.length;
		System.arraycopy(eraseCommandHeader, 0, eraseCommand, 0, eraseCommandHeader.length);
		System.arraycopy(path, 0, eraseCommand, eraseCommandHeader.length, path.length);
		sendCommand(eraseCommand);

	}

	@Override
	public void deleteByFIDPathFromDF(byte[] path, FileLevel level)
			throws AkisException, CardException, UnsupportedVersionException {
		byte INS = (byte) (level == FileLevel.DF ? 0x11 : 0x16);
		// P1 0x09 is the same FID-path erase, but the path starts at the current DF.
		byte[] eraseCommandHeader = {(byte)0x80, INS, 0x09, 0x00, 0x00};
		byte[] eraseCommand = new byte[eraseCommandHeader.length + path.length];
		eraseCommandHeader[4] = (byte)path.length;
		System.arraycopy(eraseCommandHeader, 0, eraseCommand, 0, eraseCommandHeader.length);
		System.arraycopy(path, 0, eraseCommand, eraseCommandHeader.length, path.length);
		sendCommand(eraseCommand);
	}

	@Override
	public void deleteByNamePathFromMF(byte[] path, FileLevel level)
			throws AkisException, CardException, UnsupportedVersionException {
		byte INS = (byte) (level == FileLevel.DF ? 0x11 : 0x16);
		// P1 0x0C takes a path of names starting at the MF; the data layout matches the FID-path
		// variants.
		byte[] eraseCommandHeader = {(byte)0x80, INS, 0x0C, 0x00, 0x00};
		byte[] eraseCommand = new byte[eraseCommandHeader.length + path.length];
		eraseCommandHeader[4] = (byte)path.length;
		System.arraycopy(eraseCommandHeader, 0, eraseCommand, 0, eraseCommandHeader.length);
		System.arraycopy(path, 0, eraseCommand, eraseCommandHeader.length, path.length);
		sendCommand(eraseCommand);

	}

	@Override
	public void deleteByNamePathFromDF(byte[] path, FileLevel level)
			throws AkisException, CardException, UnsupportedVersionException {
		byte INS = (byte) (level == FileLevel.DF ? 0x11 : 0x16);
		// P1 0x0D takes a path of names starting at the current DF.
		byte[] eraseCommandHeader = {(byte)0x80, INS, 0x0D, 0x00, 0x00};
		byte[] eraseCommand = new byte[eraseCommandHeader.length + path.length];
		eraseCommandHeader[4] = (byte)path.length;
		System.arraycopy(eraseCommandHeader, 0, eraseCommand, 0, eraseCommandHeader.length);
		System.arraycopy(path, 0, eraseCommand, eraseCommandHeader.length, path.length);
		sendCommand(eraseCommand);
	}

	@Override
	public void deleteParentDF() throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	/**
	 * Builds header, Lc and name with no Le byte, so no FCI is requested and nothing is returned.
	 * A 3-byte name yields 00 A4 0D 00 03 n1 n2 n3.
	 */
	public void selectFileByNameUnderActiveDF(byte[] name) throws AkisException, CardException {
		byte[] SELECT_FILE_BY_NAME_TEMPLATE = { 0x00, (byte) 0xA4, (byte) 0x0D, 0x00 };
		byte[] selectFileByNameTemplate = SELECT_FILE_BY_NAME_TEMPLATE;
		// The extra byte holds Lc, which sits between the 4-byte header and the name.
		byte[] selectFileByNameCommand = new byte[selectFileByNameTemplate.length + name.length + 1];
		int index = 0;
		System.arraycopy(selectFileByNameTemplate, 0, selectFileByNameCommand, index, selectFileByNameTemplate.length);
		index += selectFileByNameTemplate.length;
		selectFileByNameCommand[index] = (byte) name.length;
		++index;
		System.arraycopy(name, 0, selectFileByNameCommand, index, name.length);

		sendCommand(selectFileByNameCommand);
	}
	
	@Override
	public FCI selectMF() throws AkisException, CardException {
		// Selects through the FID path with the MF identifier, so the MF's FCI comes back like any
		// other select.
		return selectFileUnderMF(FileIDs.MF);
	}
	
	@Override
	public FCI selectFileUnderMF(byte[] FID) throws AkisException, CardException {
		// The template is header, Lc 0x02, two FID bytes and Le 0x00, so the card returns the FCI.
		// P1 0x00 is the ISO 7816-4 select by file identifier.
		byte[] selectFileCommand = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x00, 0x00 };
		selectFileCommand[5] = FID[0];
		selectFileCommand[6] = FID[1];

		ResponseAPDU response = sendCommand(selectFileCommand);
		byte[] responseData = response.getData();

		return new FCI(	responseData);
	}

	@Override
	public FCI selectChildDF(byte[] FID) throws AkisException, CardException {
		// Same layout as selectFileUnderMF, but with P1 0x01, the ISO select of a child DF under
		// the current DF.
		byte[] selectFileCommand = { 0x00, (byte) 0xA4, 0x01, 0x00, 0x02, 0x00, 0x00, 0x00 };
		selectFileCommand[5] = FID[0];
		selectFileCommand[6] = FID[1];

		ResponseAPDU response = sendCommand(selectFileCommand);
		byte[] responseData = response.getData();

		return new FCI(	responseData);
	}

	@Override
	public FCI selectEFUnderDF(byte[] FID) throws AkisException, CardException {
		// P1 0x02 is the ISO select of an EF under the current DF.
		// readFileBySelectingUnderActiveDF relies on this method for the file length.
		byte[] selectFileCommand = { 0x00, (byte) 0xA4, 0x02, 0x00, 0x02, 0x00, 0x00, 0x00 };
		selectFileCommand[5] = FID[0];
		selectFileCommand[6] = FID[1];

		ResponseAPDU response = sendCommand(selectFileCommand);
		byte[] responseData = response.getData();

		return new FCI(	responseData);
	}
	
	@Override
	public FCI selectParentDF() throws AkisException, CardException {
		// P1 0x03 selects the parent DF. There is no data, and the fifth byte is Le 0x00 asking
		// for the FCI.
		byte[] selectFileCommand = { 0x00, (byte) 0xA4, 0x03, 0x00, 0x00 };

		ResponseAPDU response = sendCommand(selectFileCommand);
		byte[] responseData = response.getData();
		return new FCI(	responseData);
	}
	
	@Override
	public FCI selectDFByName(byte[] name) throws AkisException, CardException {
		byte[] commandBytes = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x00 };
		byte[] selectFileCommand = null;
		commandBytes[4] = (byte) name.length;
		// Six is the 5-byte header plus the trailing Le 0x00. A 7-byte name therefore makes a
		// 13-byte command.
		selectFileCommand = new byte[name.length + 6];
		int index = 0;
		System.arraycopy(commandBytes, 0, selectFileCommand, index, commandBytes.length);
		index += commandBytes.length;
		System.arraycopy(name, 0, selectFileCommand, index, name.length);
		index += name.length;
		selectFileCommand[index] = 0x00;

		ResponseAPDU response = sendCommand(selectFileCommand);
		byte[] responseData = response.getData();
		return new FCI(	responseData);
	}

	@Override
	public FCI selectFromMFByPath(byte[] path) throws AkisException, CardException {
		// P1 0x08 is the ISO select by path from the MF. The layout is header, Lc = path length,
		// the path, then Le 0x00.
		byte[] commandBytes = { 0x00, (byte) 0xA4, 0x08, 0x00, 0x00 };
		byte[] selectFileCommand = null;
		commandBytes[4] = (byte) path.length;
		selectFileCommand = new byte[path.length + 6];
		int index = 0;
		System.arraycopy(commandBytes, 0, selectFileCommand, index, commandBytes.length);
		index += commandBytes.length;
		System.arraycopy(path, 0, selectFileCommand, index, path.length);
		index += path.length;
		selectFileCommand[index] = 0x00;

		ResponseAPDU response = sendCommand(selectFileCommand);
		byte[] responseData = response.getData();
		return new FCI(	responseData);
	}

	@Override
	public FCI selectFromDFByPath(byte[] path) throws AkisException, CardException {
		// P1 0x09 is the ISO select by path from the current DF; the command layout matches
		// selectFromMFByPath.
		byte[] commandBytes = { 0x00, (byte) 0xA4, 0x09, 0x00, 0x00 };
		byte[] selectFileCommand = null;
		commandBytes[4] = (byte) path.length;
		selectFileCommand = new byte[path.length + 6];
		int index = 0;
		System.arraycopy(commandBytes, 0, selectFileCommand, index, commandBytes.length);
		index += commandBytes.length;
		System.arraycopy(path, 0, selectFileCommand, index, path.length);
		index += path.length;
		selectFileCommand[index] = 0x00;

		ResponseAPDU response = sendCommand(selectFileCommand);
		byte[] responseData = response.getData();
		return new FCI(	responseData);
	}

	@Override
	public byte[] readFileBySelectingUnderActiveDF(byte[] FID)
			throws AkisException, CardException {
		byte[] data = null;
		// Selecting the EF both makes it current for the READ BINARY loop and yields its size from
		// the FCI.
		int fileLength = selectEFUnderDF(FID).getFileLength();

		if (fileLength > 0) {
			data = new byte[fileLength];
		}
		else {
			// A zero or negative length returns null, not an empty array, so callers must check
			// for null.
			return data;
		}

		int unReadDataLength = fileLength;
		int index = 0;

		while (unReadDataLength > 0) {
			// The running offset goes into P1/P2 as a big-endian pair. Offset 300 (0x012C) gives
			// P1 0x01 and P2 0x2C.
			byte MSB = (byte) ((index & 0xFF00) >> 8);
			byte LSB = (byte) (index & 0x00FF);

			byte[] readFileCommand = { 0x00, (byte) 0xB0, MSB, LSB, 0x00 };

			// Le 0x00 lets the card choose how many bytes to return. The loop advances by however
			// many came back, so chunk size is never fixed here.
			ResponseAPDU response = sendCommand(readFileCommand);
			int readDataLength = response.getData().length;

			byte[] responseData = response.getData();
			// Copies at the current offset into the buffer sized from the FCI. A response longer
			// than the remaining space would overflow the array.
			System.arraycopy(responseData, 0, data, index, readDataLength);

			unReadDataLength -= readDataLength;
			index += readDataLength;
		}
		return data;
	}

	@Override
	public void updateBinaryFile(byte[] data) throws AkisException, CardException {
		// Writes the data in order, starting at offset 0 of the currently selected EF. No file is
		// selected here, so the caller must select the target first.
		int index = 0;
		int unWritenDataLength = data.length;
		byte[] updateBinaryCommand;
		byte[] updateBinaryTemplate;

		while (unWritenDataLength > 0) {
			// Offset encoding matches the read loop: offset 300 (0x012C) gives P1 0x01 and P2
			// 0x2C.
			byte MSB = (byte) ((index & 0xFF00) >> 8);
			byte LSB = (byte) (index & 0x00FF);
			updateBinaryTemplate = new byte[] { 0x00, (byte) 0xD6, MSB, LSB, 0x00 };
			int dataLenInCommand = 0;
			// Each UPDATE BINARY carries at most the inherited MAX_IO_DATALEN bytes; the last
			// chunk takes whatever remains.
			if (unWritenDataLength > MAX_IO_DATALEN)
				dataLenInCommand = MAX_IO_DATALEN;
			else
				dataLenInCommand = unWritenDataLength;
			// Lc is a single byte, so this relies on MAX_IO_DATALEN fitting in one byte.
			updateBinaryTemplate[4] = (byte) dataLenInCommand;

			updateBinaryCommand = new byte[updateBinaryTemplate.length + dataLenInCommand];
			System.arraycopy(updateBinaryTemplate, 0, updateBinaryCommand, 0, updateBinaryTemplate.length);
			System.arraycopy(data, index, updateBinaryCommand, updateBinaryTemplate.length, dataLenInCommand);

			sendCommand(updateBinaryCommand);
			index += dataLenInCommand;
			unWritenDataLength -= dataLenInCommand;
		}
	}
	
	@Override
	public AkisKey[] getKeyInfos() throws AkisException, CardException, UnsupportedVersionException {
		// One key-list query feeds the whole method. Byte 2 of the response holds the key count,
		// and 4-byte records start at offset 5.
		byte[] readKeysCommand = new byte[] { (byte) 0x80, (byte) 0x1F, 0x00, 0x00, 0x00 };
		byte[] data = sendCommand(readKeysCommand).getData();
		int keyCount = data[2];
		int startIndex = 5;
		AkisKey[] keys = new AkisKey[keyCount];
		for (int i = 0; i < keyCount; i++) {
			// In each record the first byte is the key ID and the third byte is the status. Record
			// 1, for example, reads bytes 9 and 11.
			byte keyID = data[startIndex + 4 * i];
			byte durumBilgisi = data[startIndex + 2 + 4 * i];
			KeyType type = null;
			// The low-5-bit test runs first, so a status such as 0x7F counts as private even
			// though it also has 0x60 set. A status of 0x60 is public, and 0x40 is unknown.
			if ((durumBilgisi & 0x1F) == 0x1F)
				type = KeyType.PRIVATE_RSA;
			else if ((durumBilgisi & 0x60) == 0x60)
				type = KeyType.PUBLIC_RSA;
			else
				type = KeyType.UNKNOWN;
			keys[i] = new AkisKey(keyID, type);
		}
		return keys;
	}
	
	
	@Override
	public int getMaxKeyID() throws AkisException, CardException, UnsupportedVersionException {
		byte[] readKeysCommand = new byte[] { (byte) 0x80, (byte) 0x1F, 0x00, 0x00, 0x00 };
		int max = 0;
		ResponseAPDU response = null;
		// This is the key-list query of getKeyInfos again. Only the status code 0x6419 is turned
		// into a result of 0; every other card error is rethrown.
		try {
			response = sendCommand(readKeysCommand);
		} catch (AkisException e) {
			if (e.getErrorCode() == 0x6419L)
				return 0;
			throw e;
		}
		byte[] keyAttr = response.getData();
		for (int i = 0; i < keyAttr[2]; i++)
		{
			// Takes the largest ID byte over all records, comparing signed Java bytes. With IDs 1,
			// 4 and 2 the result is 4.
			max = (keyAttr[(i * 4 + 5)] > max) ? keyAttr[(i * 4 + 5)] : max;
		}
		return max;
	}

	@Override
	public byte[] getPublicExponent(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
		// The same INS as the key list, with P1 0x40 and the key ID in P2. The response data is
		// returned as the card sent it.
		byte[] gpe = new byte[] { (byte) 0x80, (byte) 0x1F, (byte) 0x40, keyID, 0x00 };
		ResponseAPDU response = sendCommand(gpe);
		return response.getData();
	}

	@Override
	public byte[] getModulus(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
		// P1 0x20 requests the modulus of the key named in P2. The bytes are returned unparsed.
		byte[] gme = new byte[] { (byte) 0x80, (byte) 0x1F, (byte) 0x20, keyID, 0x00 };
		ResponseAPDU response = sendCommand(gme);
		return response.getData();
	}

	@Override
	public void writePrivateKey(RSAKeyFields fields, int keyID)  throws AkisException, CardException, UnsupportedVersionException{
		// Each CRT component goes in its own writeKey call, framed as a one-byte tag, a one-byte
		// length and the value.
		byte[] oneField;

		// Prime 1
		oneField = new byte[2 + fields.prime_1.length];
		oneField[0] = (byte) 0xD1;
		oneField[1] = (byte) fields.prime_1.length;
		System.arraycopy(fields.prime_1, 0, oneField, 2, fields.prime_1.length);
		writeKey(oneField, (byte) 0xF0, keyID);

		// Prime 2
		oneField = new byte[2 + fields.prime_2.length];
		oneField[0] = (byte) 0xD2;
		oneField[1] = (byte) fields.prime_2.length;
		System.arraycopy(fields.prime_2, 0, oneField, 2, fields.prime_2.length);
		writeKey(oneField, (byte) 0xF0, keyID);

		// Exponent 1
		oneField = new byte[2 + fields.exponent_1.length];
		oneField[0] = (byte) 0xD3;
		oneField[1] = (byte) fields.exponent_1.length;
		System.arraycopy(fields.exponent_1, 0, oneField, 2, fields.exponent_1.length);
		writeKey(oneField, (byte) 0xF0, keyID);

		// Exponent 2
		oneField = new byte[2 + fields.exponent_2.length];
		oneField[0] = (byte) 0xD4;
		oneField[1] = (byte) fields.exponent_2.length;
		System.arraycopy(fields.exponent_2, 0, oneField, 2, fields.exponent_2.length);
		writeKey(oneField, (byte) 0xF0, keyID);

		// Coefficient
		oneField = new byte[2 + fields.coefficient.length];
		oneField[0] = (byte) 0xD5;
		oneField[1] = (byte) fields.coefficient.length;
		System.arraycopy(fields.coefficient, 0, oneField, 2, fields.coefficient.length);
		writeKey(oneField, (byte) 0xF0, keyID);

		// Modulus
		oneField = new byte[2 + fields.modBytes.length];
		oneField[0] = (byte) 0xD7;
		// A length of 256 does not fit in a byte. Lengths over 256 are forced to 0x00, and exactly
		// 256 also ends up 0x00 because the byte cast wraps it.
		oneField[1] = (byte) ((fields.modBytes.length > 256) ? 0x00 : fields.modBytes.length);
		System.arraycopy(fields.modBytes, 0, oneField, 2, fields.modBytes.length);
		writeKey(oneField, (byte) 0xF0, keyID);
	}

	@Override
	public void writePublicKey(RSAKeyFields fields, int keyID) throws AkisException, CardException, UnsupportedVersionException {
		byte[] oneField;

		// Public Exponent
		oneField = new byte[2 + fields.public_Exponent.length];
		oneField[0] = (byte) 0xD6;
		// 256 is written as 0x00, and any other length is cast straight to a byte.
		oneField[1] = (byte) ((fields.public_Exponent.length == 256) ? 0x00 : fields.public_Exponent.length);
		System.arraycopy(fields.public_Exponent, 0, oneField, 2, fields.public_Exponent.length);
		writeKey(oneField, (byte) 0xF0, keyID);

		// Modulus
		oneField = new byte[2 + fields.modBytes.length];
		oneField[0] = (byte) 0xD7;
		oneField[1] = (byte) ((fields.modBytes.length == 256) ? 0x00 : fields.modBytes.length);
		System.arraycopy(fields.modBytes, 0, oneField, 2, fields.modBytes.length);
		writeKey(oneField, (byte) 0xF0, keyID);
	}

	/**
	 * Header CLA 0x80, INS 0x1E, P1 = 0x80 OR'd with the key ID, and P2 = the field type, followed
	 * by a length byte and data. Key ID 3 gives P1 0x83.
	 */
	protected void writeKey(byte[] data, byte type, int keyID) throws AkisException, CardException {
		byte[] wk1 = new byte[] { (byte) 0x80, (byte) 0x1E, (byte) (0x80 | keyID), type };
		if (data.length > 230) {
			int remaining = data.length;
			int offset = 0;

			// Long key fields are sent in chained parts of at most 230 bytes
			do {
				// A 258-byte field (256-byte modulus plus tag and length) goes as a 230-byte part
				// and then a 28-byte part.
				int dataPartLen = (remaining > 230) ? 230 : remaining;
				byte[] wk = new byte[wk1.length + 1 + dataPartLen];

				System.arraycopy(wk1, 0, wk, 0, wk1.length);
				wk[wk1.length] = (byte) dataPartLen;
				System.arraycopy(data, offset, wk, wk1.length + 1, dataPartLen);

				// Every part except the last gets CLA bit 0x10 set, the ISO 7816 command-chaining
				// flag, so the first part above goes out with CLA 0x90.
				if (remaining > 230) {
					wk[0] |= 0x10;
				}

				sendCommand(wk);
				// Subtracting the full 230 even on the last part is harmless: it drives remaining
				// to zero or below and ends the loop.
				remaining -= 230;
				offset += dataPartLen;
			} while (remaining > 0);
		} else {
			// The length byte is written before the header copy, which only touches indices 0 to
			// 3, so it is not overwritten.
			byte[] wk = new byte[wk1.length + 1 + data.length];
			wk[wk1.length] = (byte) data.length;

			System.arraycopy(wk1, 0, wk, 0, wk1.length);
			System.arraycopy(data, 0, wk, wk1.length + 1, data.length);

			sendCommand(wk);
		}

	}

	@Override
	public void writeBACKey(byte[] key, byte passportKeyProp, byte passportKeyId) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void deleteKey(int keyID) throws AkisException, CardException {
		// Same INS as writeKey, but P1 is the bare key ID without the 0x80 bit, and there is no
		// data.
		byte[] deleteKey = new byte[] { (byte) 0x80, (byte) 0x1E, (byte) keyID, 0x00 };
		sendCommand(deleteKey);
	}

	@Override
	public void putData(P1P2 params, byte[] data) throws CardException {
		throw new RuntimeException("Not implemented yet");
	}

	@Override
	public byte[] getData(byte mode) throws AkisException, CardException {
		// GET DATA with P1 0x01. P2 takes the mode, and Le is chosen per mode so the card returns
		// that item's fixed length.
		byte[] getDataCommand = new byte[] { 0, (byte) 0xCA, 0x01, 0x00, 0x00 };
		byte Le = 0x00;
		// A mode with no match keeps Le 0x00. The system mode asks for 0x51 (81) bytes, which the
		// serial and memory readers below index into.
		if (mode == GetDataModes.copyright)
			Le = 0x17;
		else if (mode == GetDataModes.chip)
			Le = 0x02;
		else if (mode == GetDataModes.atr)
			Le = 0x12;
		else if (mode == GetDataModes.memory)
			Le = 0x0B;
		else if (mode == GetDataModes.cardType)
			Le = 0x01;
		else if (mode == GetDataModes.system)
			Le = 0x51;
		else if (mode == GetDataModes.romCheckSum)
			Le = 0x02;

		// P2 is the mode byte itself, and Le goes in the last of the five bytes.
		getDataCommand[3] = mode;
		getDataCommand[(getDataCommand.length - 1)] = Le;
		ResponseAPDU response = sendCommand(getDataCommand);
		return response.getData();
	}

	@Override
	protected byte[] getSerialGetData() throws AkisException, CardException {
		byte[] serial;
		byte[] getDatabytes = getData(GetDataModes.system);

		serial = new byte[8];
		// 0x45 (69) bytes must be present. Fewer raises a RuntimeException, not an AkisException.
		if (getDatabytes.length < 0x45)
			throw new RuntimeException("Serial number can not be read. Get Data command returned insufficient length data.");
		
		// The serial is the 8 bytes at offsets 0x39 to 0x40 of the system data.
		System.arraycopy(getDatabytes, 0x39, serial, 0, 8);
		return serial;
	}

	@Override
	protected byte[] getSerialGetDataForActivation()
			throws AkisException, CardException {
		byte[] serial;
		byte[] getDatabytes = getData(GetDataModes.system);

		serial = new byte[8];
		if (getDatabytes.length < 0x45)
			throw new RuntimeException("Serial number can not be read. Get Data command returned insufficient length data.");
		
		// The activation serial depends on the manufacturer. INF takes 2 bytes at 0x3B plus 6 at
		// 0x3F, skipping 0x3D and 0x3E; all others take 8 bytes from 0x3D.
		if (this.manufacturer.equals(Manufacturer.INF)) {
			System.arraycopy(getDatabytes, 0x3b, serial, 0, 2);
			System.arraycopy(getDatabytes, 0x3f, serial, 2, 6);
		} else {
			System.arraycopy(getDatabytes, 0x3d, serial, 0, 8);
		}
		return serial;
	}

	@Override
	public int getEmptyMemory() throws AkisException, CardException {
		int emptyMemory = 0;

		byte[] cardSystemInfo = getData(GetDataModes.system);

		// Bytes 76 to 78 of the system data form a 24-bit big-endian count. 0x01 0x02 0x03 yields
		// 0x010203 = 66051, and masking with 0xFF stops sign extension.
		emptyMemory = 0x000000FF & cardSystemInfo[76];
		emptyMemory <<= 8;
		emptyMemory += 0x000000FF & cardSystemInfo[77];
		emptyMemory <<= 8;
		emptyMemory += 0x000000FF & cardSystemInfo[78];

		return emptyMemory;
	}
	
	@Override
	protected byte[] exchangeChallenge(byte[] encryptedRandomNumber) throws AkisException, CardException {
		// The layout assumes a 128-byte cipher text: 5 header bytes, 128 data bytes and one Le
		// byte make 134 bytes.
		byte[] command = new byte[6 + encryptedRandomNumber.length];
		command[0x00] = (byte) 0x80;
		command[0x01] = (byte) 0x86;
		command[0x02] = 0;
		command[0x03] = 0;
		// Lc is fixed at 0x80 (128), matching the RSA cipher text that generateSecureMessagingKey
		// produces.
		command[0x04] = (byte) 0x80;
		// With 128 data bytes, index 0x85 (133) is the last byte, so this sets Le to 16, the size
		// of the random value the card returns.
		command[0x85] = 0x10;
		System.arraycopy(encryptedRandomNumber, 0, command, 0x05, encryptedRandomNumber.length);
		ResponseAPDU response = sendCommand(command);
		return response.getData();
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
	public void verifyWithPinPad(byte pinNo, boolean isMF)
		throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	@Override
	public void verify(byte[] pin, boolean isMF) throws AkisException, CardException {
		// P2 0x81 addresses the DF-level PIN, and isMF switches it to 0x01. Lc is the PIN length,
		// so a 6-byte PIN gives 00 20 00 81 06 followed by the PIN.
		byte[] verifyCommandTemplate = { 0x00, 0x20, 0x00, (byte) 0x81, 0x00 };
		if (isMF)
			verifyCommandTemplate[3] = 0x01;
		verifyCommandTemplate[4] = (byte) pin.length;

		byte[] verifyCommand = new byte[verifyCommandTemplate.length + pin.length];
		System.arraycopy(verifyCommandTemplate, 0, verifyCommand, 0,
				verifyCommandTemplate.length);
		System.arraycopy(pin, 0, verifyCommand, verifyCommandTemplate.length,	pin.length);

		sendCommand(verifyCommand);
	}

	@Override
	public void verify(byte pinNo, byte[] pin, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	private void changeDFPINPUK(byte[] fid, boolean isPUK, byte[] oldPIN, byte[] newPIN)
			throws AkisException, CardException {
		// The body is old length, old PIN, new length, new PIN. A 4-byte old and 6-byte new PIN
		// give Lc 12 and a 17-byte command.
		byte[] changepin = new byte[7 + oldPIN.length + newPIN.length];
		// P2 0x81 changes the DF PIN, and isPUK switches it to 0x82.
		byte[] changepin1 = { 0x00, 0x24, 0x00, (byte) 0x81 };
		if (isPUK)
			changepin1[3] = (byte) 0x82;
		byte[] lc = { (byte) (newPIN.length + oldPIN.length + 2) };
		System.arraycopy(changepin1, 0, changepin, 0, 4);
		System.arraycopy(lc, 0, changepin, 4, 1);
		byte[] len = new byte[2];
		len[0] = (byte) (oldPIN.length);
		System.arraycopy(len, 0, changepin, 5, 1);
		// The old PIN starts right after its length byte at index 5. The new PIN's length byte
		// follows at 6 + old length.
		System.arraycopy(oldPIN, 0, changepin, 6, len[0]);

		len[1] = (byte) (newPIN.length);
		System.arraycopy(len, 1, changepin, 6 + len[0], 1);
		System.arraycopy(newPIN, 0, changepin, 7 + len[0], len[1]);

		// The MF is selected first, then the DF by its FID under the MF. The change command goes
		// out last so it acts on that DF.
		selectMF();
		selectFileUnderMF(fid);
		sendCommand(changepin);
	}

	@Override
	public void unlockDFPIN(byte[] fid, byte[] PUK, byte[] newPIN)
			throws AkisException, CardException {
		// RESET RETRY COUNTER (INS 0x2C) with P2 0x81. The body mirrors the change command, with
		// PUK length, PUK, new length and new PIN, and the same select-then-send order.
		byte[] resetRetry = new byte[7 + newPIN.length + PUK.length];
		byte[] resetRetry_part1 = { 0x00, 0x2C, 0x00, (byte) 0x81 };
		// Lc is set before the header copy, which writes only indices 0 to 3, so the value
		// survives.
		resetRetry[4] = (byte) (newPIN.length + PUK.length + 2);
		System.arraycopy(resetRetry_part1, 0, resetRetry, 0, 4);
		byte[] len = new byte[2];
		len[0] = (byte) (PUK.length);
		System.arraycopy(len, 0, resetRetry, 5, 1);
		System.arraycopy(PUK, 0, resetRetry, 6, len[0]);
		len[1] = (byte) (newPIN.length);
		System.arraycopy(len, 1, resetRetry, 6 + len[0], 1);
		System.arraycopy(newPIN, 0, resetRetry, 7 + len[0], len[1]);

		selectMF();
		selectFileUnderMF(fid);
		sendCommand(resetRetry);
	}
	
	/**
	 * The MF-level twin of changeDFPINPUK, with P2 0x01 for the PIN and 0x02 for the PUK. It needs
	 * mfPin to reach the admin phase.
	 */
	private void changeMFPINPUK(boolean isPUK, byte[] mfPin, byte[] oldPIN,	byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {

		byte[] changepin = new byte[7 + oldPIN.length + newPIN.length];
		byte[] changepin1 = { 0x00, 0x24, 0x00, 0x01 };
		if (isPUK)
			changepin1[3] = 0x02;
		byte[] lc = { (byte) (newPIN.length + oldPIN.length + 2) };
		System.arraycopy(changepin1, 0, changepin, 0, 4);
		System.arraycopy(lc, 0, changepin, 4, 1);
		byte[] len = new byte[2];
		len[0] = (byte) (oldPIN.length);
		System.arraycopy(len, 0, changepin, 5, 1);
		System.arraycopy(oldPIN, 0, changepin, 6, len[0]);

		len[1] = (byte) (newPIN.length);
		System.arraycopy(len, 1, changepin, 6 + len[0], 1);
		System.arraycopy(newPIN, 0, changepin, 7 + len[0], len[1]);

		selectMF();
		// The inherited phase change must follow the MF select and precede the change command;
		// mfPin is the credential passed to it.
		changePhaseToAdmin(mfPin);
		sendCommand(changepin);
	}

	@Override
	public void unlockMFPIN(byte[] PUK, byte[] newPIN) throws AkisException, CardException {
		byte[] resetRetry = new byte[7 + newPIN.length + PUK.length];
		byte[] resetRetry_part1 = { 0x00, 0x2C, 0x00, 0x01 };
		resetRetry[4] = (byte) (newPIN.length + PUK.length + 2);
		System.arraycopy(resetRetry_part1, 0, resetRetry, 0, 4);
		byte[] len = new byte[2];
		len[0] = (byte) (PUK.length);
		System.arraycopy(len, 0, resetRetry, 5, 1);
		System.arraycopy(PUK, 0, resetRetry, 6, len[0]);
		len[1] = (byte) (newPIN.length);
		System.arraycopy(len, 1, resetRetry, 6 + len[0], 1);
		System.arraycopy(newPIN, 0, resetRetry, 7 + len[0], len[1]);

		selectMF();
		sendCommand(resetRetry);
	}

	@Override
	public void changeDFPIN(byte[] fid, byte[] oldPIN, byte[] newPIN)
			throws AkisException, CardException {
		changeDFPINPUK(fid, false, oldPIN, newPIN);
	}

	@Override
	public void changeDFPUK(byte[] fid, byte[] oldPIN, byte[] newPIN)
			throws AkisException, CardException {
		changeDFPINPUK(fid, true, oldPIN, newPIN);
	}

	@Override
	public void changeMFPIN(byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
		// The old PIN serves both as the admin-phase credential and as the old value in the
		// command body.
		changeMFPINPUK(false, oldPIN, oldPIN, newPIN);
	}

	@Override
	public void changeMFPUK(byte[] mfPIN, byte[] oldPUK, byte[] newPUK) throws AkisException, CardException, UnsupportedVersionException {
		changeMFPINPUK(true, mfPIN, oldPUK, newPUK);
	}
	
	@Override
	public void mse(byte keyID) throws AkisException, CardException {
		// MANAGE SECURITY ENVIRONMENT with P1 0xC3 and the key ID in P2. There is no Lc or data,
		// so the command is 4 bytes.
		byte[] mse = new byte[] { 0, 0x22, (byte) 0xC3, keyID };
		sendCommand(mse);
	}

	@Override
	public byte[] pso(P1P2 psoMode, byte[] data) throws AkisException, CardException {
		// PERFORM SECURITY OPERATION, with P1/P2 taken from the chosen pso_param entry.
		byte[] pso1 = { 0x00, 0x2A, psoMode.getp1(),
				psoMode.getp2() };
		// Two extra bytes hold Lc and the trailing Le 0x00. A 20-byte input makes a 26-byte
		// command.
		byte[] pso = new byte[pso1.length + data.length + 2];
		System.arraycopy(pso1, 0, pso, 0, pso1.length);
		pso[pso1.length] = (byte) (data.length);
		System.arraycopy(data, 0, pso, pso1.length + 1, data.length);
		pso[pso.length - 1] = 0x00;
		
		return sendCommand(pso).getData();
	}

	@Override
	public byte[] sign(byte[] data, byte keyID) throws AkisException, CardException {
		// The key has to be set in the security environment before the PSO runs, so mse always
		// goes first.
		mse(keyID);
		return pso(pso_param.cds, data);
	}
		

	@Override
	public void decideSecureMessageKeyGeneratingKey() throws AkisException, UnsupportedVersionException {
		byte[] bytesOfPublicKey = null;
		// Picks one of the built-in RSA public keys by card version, with several versions sharing
		// a key. Any other version throws, leaving the current key unchanged.
		if (version == Version.V11_UEKAE_INF || version == Version.V12_UEKAE_INF || version == Version.V12_UEKAE_NXP)
			bytesOfPublicKey = PublicKeys.RSAPubKey1024_Akis12;
		else if (version == Version.V121_UEKAE_INF || version == Version.V121_UEKAE_NXP)
			bytesOfPublicKey = PublicKeys.RSAPubKey1024_Akis121;
		else if (version == Version.V122_UEKAE_INF || version == Version.V122_UEKAE_NXP)
			bytesOfPublicKey = PublicKeys.RSAPubKey1024_Akis122;
		else if (version == Version.V13_UEKAE_INF)
			bytesOfPublicKey = PublicKeys.RSAPubKey1024_Akis13;
		else throw new UnsupportedVersionException();

		try {
			// The stored bytes are decoded as X.509 SubjectPublicKeyInfo. Any decoding failure
			// becomes a RuntimeException.
			X509EncodedKeySpec keyspec = new X509EncodedKeySpec(bytesOfPublicKey);
			KeyFactory keyFact = KeyFactory.getInstance("RSA");
			currentSecureMessagingGeneratingKey = keyFact.generatePublic(keyspec);
		} catch (Exception ex) {
			throw new RuntimeException("X509 Encoding Failed: " + ex.toString());
		}
	}

	@Override
	public void generateSecureMessagingKey() throws AkisException, CardException, UnsupportedVersionException {

		// Sixteen fresh random bytes are this side's half of the shared key.
		SecureRandom rnd = new SecureRandom();
		byte[] rand16bytes = new byte[16];
		rnd.nextBytes(rand16bytes);
		
		Cipher rsacipher = null;
		byte[] cipherText = new byte[128];
		try {
			rsacipher = Cipher.getInstance("RSA");
			// Requires decideSecureMessageKeyGeneratingKey to have run first; a null key fails
			// here and becomes a RuntimeException. Under the 1024-bit keys the cipher text is 128
			// bytes, which is what exchangeChallenge expects.
			rsacipher.init(Cipher.ENCRYPT_MODE, currentSecureMessagingGeneratingKey);
			cipherText = rsacipher.doFinal(rand16bytes);
		} catch (Exception ex) {
			throw new RuntimeException("Encryption Failed: " + ex.toString());
		}
		
		byte[] alinanRandom = new byte[16];
		// The card returns its own random value. The preset 16-byte array is replaced by whatever
		// the card sends, and at least 16 bytes are read from it.
		alinanRandom = exchangeChallenge(cipherText);
		if (alinanRandom == null) {
			throw new RuntimeException("Exchange Challange returns NULL");
		}
		
		for (int i = 0; i < 16; i++) {	
			// Key bytes 0 to 15 are the XOR of the two random values, so both sides contribute.
			secureMessagingKey_ABA[i] = (byte) (rand16bytes[i] ^ alinanRandom[i]);
		}
		// Bytes 16 to 23 repeat bytes 0 to 7, giving a 24-byte K1|K2|K1 key in the two-key
		// triple-DES layout.
		for (int i = 0; i < 8; i++) {
			secureMessagingKey_ABA[i + 16] = (byte) (rand16bytes[i] ^ alinanRandom[i]);
		}
	}

	@Override
	public void generateSecureMessagingKey(String documentNumber, String dateOfBirth, String expireDate) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();		
	}
	
	@Override
	protected byte[] createEncryptedCommand(byte[] command) throws AkisException {
		int mode = 0x0;
		int index = 0, secDataLen = 0;
		int dataLen = 0, Le = -1;
				
		// Finds Le. A command of exactly 5 bytes has Le as its last byte. A longer one has Le only
		// when Lc at index 4 is less than the bytes after the header, as in 8 bytes with Lc 2 (5 +
		// 2 + Le).
		if (command.length >= 0x5) {
			if (command.length == 0x5)
				Le = command[command.length-1];
			else if (command.length > 0x5 && (command[4] & 0xFF) < command.length - 5)
				Le = command[command.length - 1];
		}

		// The mode follows the ISO case: 0 is header only, 1 is header and Le, 2 is header and
		// data, and 3 is header, data and Le.
		if ((command.length <= 0x5) && (Le < 0x0))
			mode = 0;
		else if ((command.length <= 0x5) && (Le >= 0x0))
			mode = 1;
		else if ((command.length > 0x5) && (Le < 0x0))
			mode = 2;
		else if ((command.length > 0x5) && (Le >= 0x0))
			mode = 3;
		
		// Works in a fixed 256-byte buffer, so the wrapped command must fit in 256 bytes.
		byte[] createdCommand = new byte[256];				
		System.arraycopy(command, 0x0, createdCommand, 0x0, command.length); 
		// The 0x04 bit of CLA flags the command as secure-messaging. Mode 0 gets only this change,
		// with no encryption.
		createdCommand[0x0] = (byte) (createdCommand[0x0] | 0x4); // update CLA byte	
		int createdCommandLen = 0;
		
		switch (mode) {
		case 0x0:
			index = 0x5;
			createdCommandLen = command.length;
			break;
		// The body is SECURE_MSG_LE, 0x01 and Le, padded with zeros to one 8-byte block. Lc
		// becomes 8, and the wrapped command is 14 bytes.
		case 0x1:
			index = 0x4;
			
			createdCommand[index++] = (byte) 0x8;
			createdCommand[index++] = SECURE_MSG_LE;
			createdCommand[index++] = (byte) 0x1;
			createdCommand[index++] = (byte) Le;
			secDataLen = 0x8;			
			// Offset 13 holds the new trailing Le 0x00, just after the 8 encrypted bytes.
			createdCommand[secDataLen + 0x5] = (byte) 0x0;
			createdCommandLen = secDataLen + 0x6;
			break;
		case 0x2:
			dataLen = command.length - 0x5;
			
			// The body is the tag, a length byte and the data, zero-padded to a multiple of 8. Ten
			// data bytes make 12, which pad to 16, so Lc 16 and the command is 21 bytes.
			if ((dataLen + 0x2) % 8 > 0x0)
				secDataLen = dataLen + 0x2 + (8 - ((dataLen + 0x2) % 8));
			else 
				secDataLen = dataLen + 0x2;
			
			index = 0x4;
			createdCommand[index++] = (byte) secDataLen; // set length byte			
									
			createdCommand[index++] = SECURE_MSG_TAG;
			createdCommand[index++] = (byte) dataLen;
			
			for (int i = 0; i < dataLen; i++)	
				createdCommand[index + i] = command[i + 0x5];							
			index = index + dataLen;
			createdCommandLen = secDataLen + 0x5;
			break;
		case 0x3:
			// Six, not five, is subtracted because the last byte is Le and not data.
			dataLen = command.length - 0x6;
			
			// Five extra bytes are the data tag and its length plus SECURE_MSG_LE, 0x01 and Le.
			// Three data bytes make 8, which is exactly one block, for a 14-byte command.
			if ((dataLen + 0x5) % 8 > 0x0)
				secDataLen = dataLen + 0x5 + (8 - ((dataLen + 0x5) % 8));
			else 
				secDataLen = dataLen + 0x5;		
			
			index = 0x4;
			createdCommand[index++] = (byte) secDataLen;
			
			createdCommand[index++] = SECURE_MSG_TAG;
			createdCommand[index++] = (byte) dataLen;												
			
			for (int i = 0; i < dataLen; i++)	
				createdCommand[index + i] = command[i + 0x5];
			
			index = index + dataLen;
			createdCommand[index++] = SECURE_MSG_LE;
			createdCommand[index++] = (byte) 0x1;
			createdCommand[index++] = (byte) Le;
			// The zero after Le falls inside the padding or on the trailing Le position, and both
			// must be zero anyway.
			createdCommand[index++] = (byte) 0x0;
			createdCommandLen = secDataLen + 0x6;
			break;
		}
		
		// Zeroes the rest of the block, then encrypts Lc bytes starting at offset 5 in place with
		// the shared key. A null cipher result makes the whole method return null.
		if (secDataLen > 0) {
			for (int j = index; j < secDataLen + 0x5; j++)
				createdCommand[j] = (byte) 0x0;
		
			byte[] plainData = new byte[secDataLen];
			System.arraycopy(createdCommand, 0x5, plainData, 0, secDataLen);

			byte[] cipherData = Crypto.triDes(secureMessagingKey_ABA, plainData, true);
			if (cipherData == null)
				return null;
			System.arraycopy(cipherData, 0, createdCommand, 0x5, cipherData.length);
		}
		
		byte[] newCommand = new byte[createdCommandLen];
		System.arraycopy(createdCommand, 0, newCommand, 0, createdCommandLen); 
		
		return newCommand;
	}

	@Override
	protected byte[] createDecryptedCommand(byte[] response) throws AkisException {
		// Responses under 3 bytes can only be a bare status word, so they pass through
		// undecrypted.
		if (response.length < 0x3)
			return response;
	
		// A remainder of 0, 1 or 2 means 8-byte cipher blocks, possibly followed by a plain status
		// word. Any larger remainder returns just the last two bytes as the status.
		if (response.length % 8 <= 0x2) {
			byte[] plain = new byte[256];
			byte[] elected_plain = null;

			// A remainder of 0 or 1 decrypts the largest whole-block prefix. An 17-byte response,
			// for example, decrypts its first 16 bytes.
			if (response.length % 8 < 0x2) {
				byte[] cipher = new byte[response.length - (response.length % 8)];
				System.arraycopy(response, 0, cipher, 0, cipher.length);
				plain = Crypto.triDes(secureMessagingKey_ABA, cipher, false);		
			} else {
				// With a remainder of 2, the trailing status word is dropped before decryption: 18
				// bytes leave 16 to decrypt.
				byte[] cipher = new byte[response.length - 2];
				System.arraycopy(response, 0, cipher, 0, cipher.length);
				plain = Crypto.triDes(secureMessagingKey_ABA, cipher, false);
			}

			if (plain == null || plain.length == 0)
				return null;
			
			int i=0;
			// Tagged data returns the data followed by the status. Plain text TAG 05 d1 to d5, the
			// status tag, a byte, then 90 00 yields d1 to d5 followed by 90 00.
			if (plain[0] == SECURE_MSG_TAG) {
				int len = (int)plain[1] & 0x000000FF;			
				elected_plain = new byte[len + 2];
				for (i = 0; i < elected_plain.length - 2; i++) {
					elected_plain[i] = plain[i+2];
				}
				// The status bytes are taken two places after the status tag, skipping the byte
				// that follows it.
				if (plain[i+2] == SECURE_MSG_SW) {
					elected_plain[i] = plain[i+4];
					elected_plain[i+1] = plain[i+5];
				}
				return elected_plain;
			}
			else if (plain[0] == SECURE_MSG_SW) {
				elected_plain = new byte[2];
				for (i = 0; i < elected_plain.length; i++) {
					elected_plain[i] = plain[i+2];
				}
				return elected_plain; 
			} else {
				elected_plain = new byte[plain.length];
				elected_plain = plain;
				return elected_plain;
			}
		} else {
			byte[] error = new byte[2];
			error[0] = response[response.length - 2];
			error[1] = response[response.length - 1];
			return error;
		}		
	}

}
