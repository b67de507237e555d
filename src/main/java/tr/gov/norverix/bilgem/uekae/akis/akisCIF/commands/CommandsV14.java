/*
 * Builds ISO 7816-4 command APDUs for one card version and sends each through sendCommand,
 * inherited from AbstractAkisCommands. The operations cover file creation, deletion and selection,
 * binary reads and writes, RSA and 3DES key loading, card data queries and activation; each fills
 * a fixed byte template with the caller's arguments. Operations this version lacks throw
 * UnsupportedVersionException without contacting the card. The second half runs ICAO Basic Access
 * Control. It leaves session keys in bacKeyENC, bacKeyMAC and secureMessagingKey_ABA and a counter
 * in SSC; createEncryptedCommand and createDecryptedCommand wrap and unwrap APDUs with them, so
 * the handshake must run first.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.security.SecureRandom;

import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ActivationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AuthenticationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileAccessRules;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileTypes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

public class CommandsV14 extends AbstractAkisCommands
{

    /**
     * Application identifier selected by generateSecureMessagingKey before the BAC handshake
     * starts.
     */
    protected static byte[] icaoAID =      {(byte)0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01};



    /**
     * Sent as P2 of the key-write command by writePrivateKey and writePublicKey through writeKey;
     * undeletableKeyType is the alternative value for that byte.
     */
    protected byte deletableKeyType=0;
	protected byte undeletableKeyType=1;

     /**
      * Four-byte counters appended to the key seed in generateBACKeys: 1 yields the encryption key
      * and 2 the MAC key, so the same seed gives two different SHA-1 inputs.
      */
     protected byte[] c_ENC = {0,0,0,1};
    protected byte[] c_MAC = {0,0,0,2};

    /**
     * Eight-byte DES halves and their 24-byte K1|K2|K1 forms. They first hold the keys derived
     * from the MRZ; after mutual authentication generateBACKeys overwrites them with the session
     * keys that the wrapping code uses.
     */
    protected byte[] bacKeyENC_a = new byte[8];
    protected byte[] bacKeyENC_b = new byte[8];
    protected byte[] bacKeyENC   = new byte[24];
    protected byte[] bacKeyMAC_a = new byte[8];
    protected byte[] bacKeyMAC_b = new byte[8];
    protected byte[] bacKeyMAC   = new byte[24];

    /**
     * Eight-byte send sequence counter, set at the end of the handshake and advanced by
     * incrementSSC once per wrapped command and once per unwrapped response.
     */
    protected byte[] SSC = new byte[8];
    

    /**
     * The P1P2 pairs set here are the PUT DATA parameters that callers pass to putData for each
     * data item.
     */
    public CommandsV14(ICommandTransmitter transmitter,Version vers)
	{
		super(transmitter,vers);
		phaseBytePosition  = 8;

		fileAccessRules = new FileAccessRules((byte)0x30,
											  (byte)0x30,
                                              (byte)0x30,
                                              (byte)0x00);
		fileTypes       = new FileTypes((byte)0x01,
										(byte)0x01,
                                        (byte)0x01,
                                        (byte)0x01);
		putDataParam.flag1            = new P1P2((byte)0x01,(byte)0x01);
        putDataParam.flag2            = new P1P2((byte)0x01,(byte)0x02);
		putDataParam.flag3            = new P1P2((byte)0x01,(byte)0x06);
		putDataParam.configuration1   = new P1P2((byte)0x01,(byte)0x04);
        putDataParam.configuration2   = new P1P2((byte)0x01,(byte)0x05);
        putDataParam.bacErrorInfo     = new P1P2((byte)0x01,(byte)0x07);
        putDataParam.cardTag          = new P1P2((byte)0x01,(byte)0x03);
        putDataParam.AtsPrivateSpaceInfo = new P1P2((byte)0x01,(byte)0x09);
        putDataParam.userInfo = new P1P2((byte)0x01, (byte)0x08);

        // GetDataModes.atr is a static field, so this assignment changes the value for every user
        // of GetDataModes once any instance of this class is built; getData compares against it to
        // pick Le 18.
        GetDataModes.atr=(byte)0x0C;
	}


	@Override
	public void createBinaryEFbyFID(byte[] FID, FileTypes.FileType type, FileAccessRules.FileAccessRule access)
		throws AkisException, CardException,UnsupportedVersionException
	{
		// CREATE FILE (INS E0) carrying an FCP template 62 of 10 bytes: descriptor 82 01 01, file
		// ID 83 02 FID, security attribute 86 01 30. Lc 0x0C is those 10 bytes plus the 62 tag and
		// its length byte. FID must hold at least two bytes.
		byte[] createF =
			{   0x00,
				(byte) 0xE0,
                0x00,
                0x00,
				0x0C,
				FCI.FCP_62,
                0x0A,
				(byte) 0x82,
                0x01,
                0x01,
				(byte) 0x83,
                0x02,
				FID[0],
                FID[1],
				(byte) 0x86,
                0x01,
				(byte)0x30};

		sendCommand(createF);
	}

	@Override
	public void createBinaryEFbySFI(byte[] FID,byte SFI, FileTypes.FileType type, FileAccessRules.FileAccessRule access)
		throws AkisException, CardException
	{

        // The SFI goes into the upper five bits of the tag-88 value, so SFI 1 is sent as 0x08 and
        // SFI 3 as 0x18.
        SFI <<= 3;

        // Same layout as createBinaryEFbyFID plus the three bytes 88 01 SFI; Lc grows to 0x0F and
        // the 62 length to 0x0D.
        byte[] createF =
            {     (byte)0x00,
                  (byte)0xE0,
                  (byte)0x00,
                  (byte)0x00,
                  (byte)0x0F,
                  FCI.FCP_62,
                  (byte)0x0D,
                  (byte)0x82,
                  (byte)0x01,
                  (byte)0x01,
                  (byte)0x83,
                  (byte)0x02,
                  FID[0],
                  FID[1],
                  (byte)0x86,
                  (byte)0x01,
                  (byte)0x30,
                  (byte)0x88,
                  (byte)0x01,
                  SFI};

		sendCommand(createF);
	}

	@Override
	public void createDFbyFID(byte[] FID, FileTypes.FileType type, FileAccessRules.FileAccessRule access)
		throws AkisException, CardException
	{
		// Same template as the binary EF but with descriptor value 0x38, which marks a dedicated
		// file in ISO 7816-4 coding.
		byte[] createF =
			{   0x00,
				(byte) 0xE0,
                0x00,
                0x00,
				0x0C,
				FCI.FCP_62,
                0x0A,
				(byte) 0x82,
                0x01,
                0x38,
				(byte) 0x83,
                0x02,
				FID[0],
                FID[1],
				(byte) 0x86,
                0x01,
				(byte)0x30};

		sendCommand(createF);
	}

	@Override
	public void createDFbyName(byte[] FID, byte[] name, FileTypes.FileType type, FileAccessRules.FileAccessRule access)
		throws AkisException, CardException
	{
		// Tag 84 carries the DF name; its length byte is a single byte, so the name must be
		// shorter than 256 bytes.
		byte[] AIDTag = new byte[name.length + 2];
		AIDTag[0] = (byte)0x84;
		AIDTag[1] = (byte)name.length;
		System.arraycopy(name, 0, AIDTag, 2,name.length);

        byte[] commandHeader = new byte[]
            {   (byte)0x00,
                (byte)0xE0,
                (byte)0x00,
                (byte)0x00,
                (byte)0x00,
                FCI.FCP_62,
                (byte)0x00};


        byte[] FCP_part1 =new byte[]{(byte) 0x82,   1,   (byte)0x38,  (byte) 0x83,    2, FID[0], FID[1]};
		byte[] FCP_part3 =new byte[]{(byte) 0x86,   1,   (byte)0x30};

		// Both lengths are filled in after the parts are known. For a 7-byte name: 7 + 9 + 3 = 19
		// bytes of FCP, so the 62 length is 19 and Lc is 21, covering the 62 tag and its length
		// byte as well.
		int FCPDataLen = FCP_part1.length + AIDTag.length + FCP_part3.length;
		commandHeader[4] = (byte) (FCPDataLen + 2);
		commandHeader[6] = (byte) (FCPDataLen);
		byte createDf [] = new byte[commandHeader.length + FCPDataLen];
		int index = 0;
		System.arraycopy(commandHeader,0,createDf,index,commandHeader.length);index += commandHeader.length;
		System.arraycopy(FCP_part1,0,createDf,index,FCP_part1.length);index += FCP_part1.length;
		System.arraycopy(AIDTag,0,createDf,index,AIDTag.length);index += AIDTag.length;
		System.arraycopy(FCP_part3,0,createDf,index,FCP_part3.length);

		sendCommand(createDf);
	}

    @Override
    public void deleteCurrent()
		throws AkisException, CardException,UnsupportedVersionException
	{
		// DELETE FILE (INS E4) with no data acts on the currently selected file.
		byte[] eraseF =
			{   (byte) 0x00,
				(byte) 0xE4,
                (byte) 0x00,
                (byte) 0x00};
		sendCommand(eraseF);
	}

	@Override
	public void deleteByFIDUnderMF(byte[] FID, FileLevel level)
		throws AkisException, CardException,UnsupportedVersionException
	{
		// Sends exactly the same command as deleteByFIDUnderDF; the card resolves the FID against
		// the current DF.
		deleteByFIDUnderDF(FID, level);
	}

	@Override
	public void deleteByFIDUnderDF(byte[] FID, FileLevel level)
		throws AkisException, CardException,UnsupportedVersionException
	{
		// P1 is 01 to delete a child DF and 02 for any other level, mirroring the P1 values the
		// select methods use for DFs and EFs.
		byte p1 = (byte) (level == FileLevel.DF ? 0x01 : 0x02);
		byte[] eraseF =
			{   (byte) 0x00,
				(byte) 0xE4,
                p1,
                (byte) 0x00,
                (byte) 0x02,
                FID [0],
                FID [1]};
		sendCommand(eraseF);
	}

	@Override
	public void deleteDFByName(byte[] name)
		throws AkisException, CardException,UnsupportedVersionException
	{
		byte[] eraseF =
			{   (byte) 0x00,
				(byte) 0xE4,
                (byte) 0x04,
                (byte) 0x00,
                (byte) 0x00};
		byte[] eraseCommand = new byte[eraseF.length + name.length];
		eraseF[4] = (byte) name.length;
		System.arraycopy(eraseF,0,eraseCommand,0, eraseF.length);
		System.arraycopy(name,0,eraseCommand,eraseF.length, name.length);
		sendCommand(eraseCommand);
	}

	@Override
	public void deleteByFIDPathFromMF(byte[] path, FileLevel level)
		throws AkisException, CardException,UnsupportedVersionException
	{
		// P1 08 treats the data as a FID path from the MF, P1 09 (next method) as a path from the
		// current DF; both paths are sent as given.
		byte[] eraseF =
			{   (byte) 0x00,
				(byte) 0xE4,
                (byte) 0x08,
                (byte) 0x00,
                (byte) 0x00};
		byte[] eraseCommand = new byte[eraseF.length + path.length];
		eraseF[4] = (byte) path.length;
		System.arraycopy(eraseF,0,eraseCommand,0, eraseF.length);
		System.arraycopy(path,0,eraseCommand,eraseF.length, path.length);
		sendCommand(eraseCommand);
	}

	@Override
	public void deleteByFIDPathFromDF(byte[] path, FileLevel level)
		throws AkisException, CardException,UnsupportedVersionException
	{
		byte[] eraseF =
			{   (byte) 0x00,
				(byte) 0xE4,
                (byte) 0x09,
                (byte) 0x00,
                (byte) 0x00};
		byte[] eraseCommand = new byte[eraseF.length + path.length];
		eraseF[4] = (byte) path.length;
		System.arraycopy(eraseF,0,eraseCommand,0, eraseF.length);
		System.arraycopy(path,0,eraseCommand,eraseF.length, path.length);
		sendCommand(eraseCommand);
	}

	@Override
	public void deleteByNamePathFromMF(byte[] path, FileLevel level)
		throws AkisException, CardException,UnsupportedVersionException
	{
        // Deletion by a path of names has no command here; callers get UnsupportedVersionException
        // and nothing reaches the card.
        throw new UnsupportedVersionException();
	}

	@Override
	public void deleteByNamePathFromDF(byte[] path, FileLevel level)
		throws AkisException, CardException,UnsupportedVersionException
	{
        throw new UnsupportedVersionException();
	}

	@Override
	public void deleteParentDF()
		throws AkisException, CardException,UnsupportedVersionException
	{
		// P1 03 deletes the parent of the current DF.
		byte[] eraseF =
			{   (byte) 0x00,
				(byte) 0xE4,
                (byte) 0x03,
                (byte) 0x00};
		sendCommand(eraseF);
	}

	@Override
	public void closeEF()
		throws CardException,UnsupportedVersionException
	{ throw new UnsupportedVersionException(); }

	@Override
	public FCI selectMF()
		throws AkisException, CardException
	{
		// SELECT (INS A4) with P1 P2 00 00 and an empty body; the response data is parsed into an
		// FCI.
		byte[] selectF =                  { 0x00,(byte) 0xA4,0x00,0x00,0x00};
		ResponseAPDU response = sendCommand(selectF);
		byte[] responseData = response.getData();
		return new FCI(responseData);
	}


	@Override
	public FCI selectFileUnderMF (byte[] FID)
		throws AkisException, CardException
	{
		// P1 00 selects by FID from the MF; the trailing 00 is Le, asking for the whole FCI. Only
		// the first two bytes of FID are used.
		byte[] selectF  =            { 0x00,(byte) 0xA4,
										   0x00,0x00,0x02,0x00,0x00,0x00};
		selectF[5] = FID[0];
		selectF[6] = FID[1];
		ResponseAPDU response = sendCommand(selectF);
		byte[] responseData = response.getData();
		return new FCI(responseData);
	}

	@Override
	public FCI selectChildDF (byte[] FID)
		throws AkisException, CardException
	{
		// P1 01 selects a child DF of the current DF by FID.
		byte[] selectF  =           { 0x00,(byte) 0xA4,
                                          0x01,0x00,
                                          0x02,
                                          0x00,0x00,0x00};
		selectF[5] = FID[0];
		selectF[6] = FID[1];
		ResponseAPDU response = sendCommand(selectF);
		byte[] responseData = response.getData();
		return new FCI(responseData);
	}

	@Override
	public FCI selectEFUnderDF (byte[] FID)
		throws AkisException, CardException
	{
		// P1 02 selects an EF under the current DF; readFileBySelectingUnderActiveDF relies on the
		// returned FCI for the file length.
		byte[] selectF  =           { 0x00,(byte) 0xA4,
                                       (byte)0x02,(byte)0x00,
                                       (byte)0x02,
                                       0x00,0x00,0x00};
		selectF[5] = FID[0];
		selectF[6] = FID[1];
		ResponseAPDU response = sendCommand(selectF);
		byte[] responseData = response.getData();
		return new FCI(responseData);
	}

	@Override
	public FCI selectParentDF ()
		throws AkisException, CardException
	{
		// P1 03 moves to the parent DF and returns its FCI.
		byte[] selectF  =             { 0x00, (byte)0xA4,
                                         (byte)0x03,(byte)0x00,0x00};
		ResponseAPDU response = sendCommand(selectF);
		byte[] responseData = response.getData();
		return new FCI(responseData);
	}

	@Override
	public FCI selectDFByName (byte[] name)
		throws AkisException, CardException
	{
		// SELECT by DF name (P1 04). The command array is one byte longer than header plus name so
		// the final byte can carry Le 00.
		byte[] selectF  =      { 0x00, (byte)0xA4,(byte)0x04,0x00,
                                  0x00};
        byte selectCommand[]=null;
		selectF[4] = (byte) name.length;
        selectCommand = new byte[selectF.length + name.length + 1];
		int index = 0;
				System.arraycopy(selectF,0,selectCommand,index,selectF.length);
		index += selectF.length;
		System.arraycopy(name,0,selectCommand,index,name.length);
		index += name.length;
				selectCommand[index] = (byte)0x00;

        ResponseAPDU response = sendCommand(selectCommand);
		byte[] responseData = response.getData();
		return new FCI(responseData);
	}

	@Override
	public FCI selectFromMFByPath (byte[] path)
		throws AkisException, CardException
	{
		// Path select from the MF (P1 08), built like selectDFByName: header, Lc = path length,
		// path, then Le 00.
		byte[] selectF  =      { 0x00, (byte) 0xA4,(byte) 0x08,0x00,
                                  0x00};
        byte selectCommand[]=null;
		selectF[4] = (byte) path.length;
        selectCommand = new byte[selectF.length + path.length + 1];
		int index = 0;
				System.arraycopy(selectF,0,selectCommand,index,selectF.length);
		index += selectF.length;
		System.arraycopy(path,0,selectCommand,index,path.length);
		index += path.length;
				selectCommand[index] = (byte)0x00;

        ResponseAPDU response = sendCommand(selectCommand);
		byte[] responseData = response.getData();
		return new FCI(responseData);
	}

	@Override
	public FCI selectFromDFByPath (byte[] path)
		throws AkisException, CardException
	{
		// Path select relative to the current DF (P1 09), laid out the same way as
		// selectFromMFByPath.
		byte[] selectF  =      { 0x00, (byte) 0xA4,(byte) 0x09,0x00,
                                  0x00};
		byte selectCommand[]=null;
		selectF[4] = (byte) path.length;
        selectCommand = new byte[selectF.length + path.length + 1];

        int index = 0;

				System.arraycopy(selectF,0,selectCommand,index,selectF.length);
		index += selectF.length;
		System.arraycopy(path,0,selectCommand,index,path.length);
		index += path.length;
				selectCommand[index] = (byte)0x00;

        ResponseAPDU response = sendCommand(selectCommand);
		byte[] responseData = response.getData();
		return new FCI(responseData);
	}


	/**
	 * Returns null when the selected EF reports length 0 or less, since data is only allocated for
	 * a positive length.
	 */
	@Override
	public byte[] readFileBySelectingUnderActiveDF(byte[] FID)
		throws AkisException, CardException
	{
		byte[] data = null;
		int fileLength = selectEFUnderDF(FID).getFileLength();

		if(fileLength > 0)
		{
			data = new byte[fileLength];

			int unReadDataLength = fileLength;
			int index = 0;
			int readDataLength;

			// READ BINARY (INS B0) with the offset split into P1 (high byte) and P2 (low byte) and
			// Le 00, so the card decides each chunk size. The loop advances by however many bytes
			// came back: a 600-byte file read in 256-byte replies is read at offsets 0, 256 and
			// 512, the last reply bringing 88 bytes.
			while(unReadDataLength > 0)
			{
				byte MSB = (byte) ((index & 0xFF00) >> 8);
				byte LSB = (byte) (index & 0x00FF);
				byte[] readF =
					{   (byte)0x00,
						(byte) 0xB0,
						MSB,
						LSB,
                        (byte)0x00};

                        ResponseAPDU response = sendCommand(readF);

				readDataLength = response.getData().length;
				byte[] responseData = response.getData();
				System.arraycopy(responseData,0,data,index,readDataLength);
				unReadDataLength -= readDataLength;
				index += readDataLength;
			}

		}
		return data;
	}


	@Override
	public void updateBinaryFile(byte[] binary)
		throws AkisException, CardException
	{
		int index = 0;
		int unWritenDataLength = binary.length;
		int dataLenInCommand ;
		// UPDATE BINARY (INS D6) in chunks of at most MAX_IO_DATALEN, each written at the running
		// offset carried in P1P2. An empty array sends no command.
		while(unWritenDataLength > 0)
		{
			byte MSB = (byte) ((index & 0xFF00) >> 8);
			byte LSB = (byte) (index & 0x00FF);
			byte[] updateBinary ={  (byte)0x00,
									(byte) 0xD6,
									MSB,
									LSB,
									(byte) 0x00};
			dataLenInCommand = unWritenDataLength > MAX_IO_DATALEN ? MAX_IO_DATALEN : unWritenDataLength;

			updateBinary[4] = (byte) dataLenInCommand;
			byte[] updateBinaryCommand =
				new byte[updateBinary.length + dataLenInCommand];
			System.arraycopy(updateBinary,0,updateBinaryCommand,0,updateBinary.length);
			System.arraycopy(binary,index,updateBinaryCommand,updateBinary.length,dataLenInCommand);
			sendCommand(updateBinaryCommand);
			index += dataLenInCommand;
			unWritenDataLength -= dataLenInCommand;
		}
	}
	
	@Override
	public AkisKey[] getKeyInfos()
		throws AkisException, CardException, UnsupportedVersionException
	{	
		  
		// CLA 80 INS 1F with P1 00 lists the keys. The reply's byte 2 is the key count, and 4-byte
		// entries start at byte 5, with the key ID at offset 0 and a status byte at offset 2 of
		// each entry.
		byte[] readKeysCommand = {(byte) 0x80,0x1F,0x00,0x00,0x00};
		byte[] data = sendCommand(readKeysCommand).getData();
		
		int keyCount = data[2];
		int arrayCounter = 0;

		int startIndex = 5;
		AkisKey [] keys = new AkisKey[keyCount];

		for (int i = 0; i < keyCount; i++)
		{
			byte keyID  = data[startIndex + 4*i];
			byte durumBilgisi = data[startIndex + 2 + 4*i];
			KeyType type = null;

			// The private check comes first, so a status with its low five bits all set, such as
			// 0x7F, is reported as PRIVATE_RSA even though bits 0x60 are also set.
			if ((durumBilgisi & 0x1F) == 0x1F)
				type = KeyType.PRIVATE_RSA;
			else if ((durumBilgisi & 0x60) == 0x60)
				type = KeyType.PUBLIC_RSA;
			else
				type = KeyType.UNKNOWN;

			keys[arrayCounter] = new AkisKey(keyID,type);
			arrayCounter++;
		}

		return keys;
	}
	
	@Override
	public byte[] getPublicExponent(byte keyID)
		throws AkisException, CardException, UnsupportedVersionException
	{
		// Same INS 1F as the key list; P1 40 asks for the public exponent of the key named in P2,
		// and getModulus uses P1 20.
		byte[] gpe = new byte[] { 				   (byte) 0x80,
			(byte)   0x1F,
			(byte)   0x40,				
			keyID,
			(byte)   0x00
			};

		return sendCommand(gpe).getData();
	}
	
	@Override
	public byte[] getModulus(byte keyID)
		throws AkisException, CardException, UnsupportedVersionException
	{
		byte[] gme = new byte[] { 				   (byte) 0x80,
			(byte)   0x1F,
			(byte)   0x20,				
			keyID,
			(byte)   0x00
			};
		
		return sendCommand(gme).getData(); 
	}
	
	@Override
	public int getMaxKeyID()
	throws AkisException, CardException, UnsupportedVersionException
	{	
		byte[] readKeysCommand = {(byte) 0x80,0x1F,0x00,0x00,0x00};
		ResponseAPDU response = null;
		try{
			response = sendCommand(readKeysCommand);
		}catch (AkisException e){
			// Status 0x6419 from the key-list command is taken to mean no keys, so 0 is returned
			// instead of the exception.
			if(e.getErrorCode() == 0x6419 )
				return 0;
			else
				throw e;
		}
		byte[] keyAttr = response.getData();
		int max = 0;
		// Walks the same 4-byte entries as getKeyInfos and keeps the largest key ID byte.
		for (int i = 0; i < keyAttr[2]; i++){
			max = keyAttr[i*4+5] >  max ? keyAttr[i*4+5] : max;
		}
		return max;
	}

	@Override
	public void writePrivateKey(RSAKeyFields fields, int keyID)
		throws AkisException, CardException, UnsupportedVersionException
	{
		// Each CRT component goes in its own write as tag D1 to D5 followed by a one-byte length
		// and the value, always in the order p, q, dp, dq, qInv.
		byte[] oneField = new byte[2 + fields.prime_1.length];
		oneField[0] = (byte) 0xD1;
		oneField[1] = (byte) fields.prime_1.length;
		System.arraycopy(fields.prime_1,0,oneField,2,fields.prime_1.length);
		writeKey(oneField,deletableKeyType,keyID);
		
		oneField = new byte[2 + fields.prime_2.length];
		oneField[0] = (byte) 0xD2;
		oneField[1] = (byte) fields.prime_2.length;
		System.arraycopy(fields.prime_2,0,oneField,2,fields.prime_2.length);
		writeKey(oneField,deletableKeyType,keyID);
		
		oneField = new byte[2 + fields.exponent_1.length];
		oneField[0] = (byte) 0xD3;
		oneField[1] = (byte) fields.exponent_1.length;
		System.arraycopy(fields.exponent_1,0,oneField,2,fields.exponent_1.length);
		writeKey(oneField,deletableKeyType,keyID);
		
		oneField = new byte[2 + fields.exponent_2.length];
		oneField[0] = (byte) 0xD4;
		oneField[1] = (byte) fields.exponent_2.length;
		System.arraycopy(fields.exponent_2,0,oneField,2,fields.exponent_2.length);
		writeKey(oneField,deletableKeyType,keyID);
		
		oneField = new byte[2 + fields.coefficient.length];
		oneField[0] = (byte) 0xD5;
		oneField[1] = (byte) fields.coefficient.length;
		System.arraycopy(fields.coefficient,0,oneField,2,fields.coefficient.length);
		writeKey(oneField,deletableKeyType,keyID);
	}
	
	@Override
	public void writePublicKey(RSAKeyFields fields, int keyID)
    throws AkisException, CardException, UnsupportedVersionException
	{
		byte[] oneField = new byte[2 + fields.public_Exponent.length];
		oneField[0] = (byte) 0xD6;
		// A 256-byte value (2048-bit modulus) cannot have its length in one byte, so 0 is written
		// in its place; other lengths are written as they are.
		oneField[1] = (byte) (fields.public_Exponent.length==256?0:fields.public_Exponent.length);
		System.arraycopy(fields.public_Exponent,0,oneField,2,fields.public_Exponent.length);
		writeKey(oneField,deletableKeyType,keyID);
		
		oneField = new byte[2 + fields.modBytes.length];
		oneField[0] = (byte) 0xD7;
		oneField[1] = (byte) (fields.modBytes.length==256?0:fields.modBytes.length);
		System.arraycopy(fields.modBytes,0,oneField,2,fields.modBytes.length);
		writeKey(oneField,deletableKeyType,keyID);
	
	}
	
	protected void writeKey(byte[] data,byte isUnDeletable,int keyID)
		throws AkisException,CardException
	{
		// INS 1E writes key material: P1 is the key ID with bit 0x80 set, and P2 is the deletable
		// flag. deleteKey sends the same INS with the bit clear.
		byte[] wk1 = new byte[] {                  (byte) 0x80,
								   (byte)   0x1E,
								   (byte) (keyID | 0x80),
								   isUnDeletable
		};
		// Data longer than 0xE6 (230) bytes is split using ISO command chaining: every chunk
		// except the last has CLA 0x90 (bit 0x10 added). A 300-byte field goes out as 230 bytes
		// with CLA 90, then 70 bytes with CLA 80.
		if(data.length > 0xE6)
		{
			int remaining = data.length;
			int offset = 0;
			do{
				int dataPartLen = remaining > 0xE6 ? 0xE6 : remaining;
				byte[] wk = new byte[wk1.length + 1 + dataPartLen];
				System.arraycopy(wk1,0,wk,0,wk1.length);
				wk[wk1.length] = (byte) dataPartLen;
				System.arraycopy(data,offset,wk,wk1.length+1,dataPartLen);
				if(remaining > 0xE6) wk[0] |= (byte) 0x10;
				// remaining drops by a full 0xE6 even on the last, shorter chunk; it then goes to
				// zero or below, and the loop stops either way.
				sendCommand(wk); remaining -= 0xE6 ; offset += dataPartLen ;
			}while(remaining > 0);
		}else{
			byte[] wk = new byte[wk1.length + 1 + data.length];
			wk[wk1.length] = (byte) data.length;
			System.arraycopy(wk1,0,wk,0,wk1.length);
			System.arraycopy(data,0,wk,wk1.length+1,data.length);
			sendCommand(wk);
		}
	}

	
	@Override
	public void writeBACKey(byte[] key,byte passportKeyProp ,byte passportKeyId)
	throws AkisException, CardException, UnsupportedVersionException
{
	   // Expects a 16-byte key: the buffer gets B1 08 and the first half at offset 2, then B3 08
	   // and the second half at offset 12. The tag positions 10 and 11 are fixed, so any other key
	   // length misplaces them.
	   byte[] des3data= new byte[key.length+4];
	   des3data[0]=(byte) 0xB1;
	   des3data[1]=(byte) 0x08;
	   des3data[10]=(byte) 0xB3;
	   des3data[11]=(byte) 0x08;
	   System.arraycopy(key,0,des3data,2,key.length/2);
	   System.arraycopy(key,key.length/2,des3data,12,key.length/2);

	   // Same key-write command as writeKey, but P2 is the caller's key property byte and the data
	   // always goes in one command.
	   byte[] wk1 = new byte[] { 				   (byte) 0x80,
								(byte)   0x1E,
								(byte) (passportKeyId | 0x80),
								passportKeyProp
		};

		   byte[] wk = new byte[wk1.length + 1 + des3data.length];
		   wk[wk1.length] = (byte) des3data.length;
		   System.arraycopy(wk1,0,wk,0,wk1.length);
		   System.arraycopy(des3data,0,wk,wk1.length+1,des3data.length);
		   sendCommand(wk);
     }
	
	@Override
	public void deleteKey(int keyID)
		throws AkisException, CardException
	{
		// INS 1E with the 0x80 bit of P1 clear and no data deletes the key.
		byte[] delK = new byte[]
		                         {
		                        	(byte) 0x80,
		                        	0x1E,
		                        	(byte)keyID,
		                        	0x00 };
		sendCommand(delK);
	}
	
	@Override
	public void putData(P1P2 putDataParam,byte[] data)
	throws CardException
	{
		// Null or empty input throws before anything is sent.
		if((putDataParam == null) || (data == null)||(data.length == 0))
			throw new RuntimeException("Invalid input parameter");
		else{
			byte[] putFlag = new byte[5 + data.length];
			byte[] putFlag1 = new byte[]{		(byte) 0x00,
											(byte) 0xDA,
											putDataParam.getp1(),
											putDataParam.getp2()};
			System.arraycopy(putFlag1,0,putFlag,0,putFlag1.length);
			putFlag[putFlag1.length] = (byte) data.length;
			// The loop below copies every data byte after Lc, byte 0 included.
			System.arraycopy(data,0,putFlag,putFlag1.length + 1,1);
			for(int i = 0;i < data.length; i++)
				putFlag[putFlag1.length + 1 + i] = data[i];
			sendCommand(putFlag);
		}
	}
	
	@Override
	public byte[] getData(byte getDataMode)
	throws AkisException, CardException
	{
		byte[] getFlag = new byte[]{	(byte) 0x00,
										(byte) 0xCA,
										(byte) 0x01,
										(byte) 0x00,
										(byte) 0x00};
		byte Le = 0x00;
		// Each known mode gets the fixed Le of its reply; an unrecognised mode leaves Le 00. P1 is
		// 01 and P2 is the mode byte.
		if(getDataMode == GetDataModes.copyright)
		{
			Le = 23;
		}else if(getDataMode == GetDataModes.chip){
			Le = 2;
		}else if(getDataMode == GetDataModes.atr){
			Le = 18;
		}else if(getDataMode == GetDataModes.memory){
			Le = 11;
		}else if(getDataMode == GetDataModes.cardType){
			Le = 1;
		}else if(getDataMode == GetDataModes.system){
			Le = 81;
		}else if(getDataMode == GetDataModes.romCheckSum){
			Le = 2;
		}
		getFlag[3] = getDataMode;
		getFlag[getFlag.length - 1] = Le;
		ResponseAPDU response = sendCommand(getFlag);
		return response.getData();
	}

	@Override
	protected byte[] getSerialGetData() throws AkisException, CardException {
		// The serial is the 8 bytes at offset 57 of the system GET DATA reply; replies shorter
		// than 69 bytes are rejected with a RuntimeException.
		byte[] getDatabytes = getData(GetDataModes.system);
		byte[] serial = new byte[8];  			  
        if (getDatabytes.length < 69) {  			  	
            throw new RuntimeException("Serial number can not be read. Get Data command returned insufficient length data.");
        }
		System.arraycopy(getDatabytes, 57, serial, 0, 8);  				 				  			      
        return serial;
    }

    @Override
    protected byte[] getSerialGetDataForActivation() throws AkisException,
            CardException
    {
        return getSerialGetData();
    }

	@Override
	public int getEmptyMemory()
	throws AkisException, CardException
	{
		int emptyMemory = 0;
		byte[] cardSystemInfo = getData(GetDataModes.system);
		// Free memory is the 24-bit big-endian number in bytes 76 to 78 of the system data: bytes
		// 01 02 03 give 0x010203 = 66051.
		emptyMemory = cardSystemInfo[76] & 0xFF;
		emptyMemory = emptyMemory << 8;
		emptyMemory += (cardSystemInfo[77] & 0xFF);
		emptyMemory = emptyMemory << 8;
		emptyMemory += (cardSystemInfo[78] & 0xFF);
		return emptyMemory;
	}
	
	
	@Override
	public void activate(byte[] data, ActivationType activationType)
		throws AkisException, CardException
	{
		// The activation type does not change the command; both overloads send the same data.
		activate(data);
	}

	@Override
	public void activate(byte[] data)
		throws AkisException, CardException
	{
		// Same chaining scheme as writeKey but with a 0xF8 (248) byte limit per chunk: 500 bytes
		// go out as 248 and 248 with CLA 90, then 4 with CLA 80.
		byte[] commandTemplate =  { (byte) 0x80, (byte) 0x86, (byte) 0x02,(byte) 0x02};
		if(data.length > 0xF8)
		{
			int remaining = data.length;
			int offset = 0;
			do{
				int dataPartLen = remaining > 0xF8 ? 0xF8 : remaining;
				byte[] command = new byte[commandTemplate.length + 1 + dataPartLen];
				System.arraycopy(commandTemplate,0,command,0,commandTemplate.length);
				command[commandTemplate.length] = (byte) dataPartLen;
				System.arraycopy(data,offset,command,commandTemplate.length+1,dataPartLen);
				if(remaining > 0xF8) command[0] |= (byte) 0x10;
				sendCommand(command); remaining -= 0xF8 ; offset += dataPartLen ;
			}while(remaining > 0);
		}else{
			byte[] command = new byte[commandTemplate.length + 1 + data.length];
			command[commandTemplate.length] = (byte) data.length;
			System.arraycopy(commandTemplate,0,command,0,commandTemplate.length);
			System.arraycopy(data,0,command,commandTemplate.length+1,data.length);
			sendCommand(command);
		}
	}
	
	
	@Override
	public void verifyInit(byte[] initKey)
		throws AkisException, CardException
	{
		// Takes the first 16 bytes of initKey (at least 16 are needed) after header 80 02 FF FF
		// and Lc 0x10; verifyPerso is the same with INS 08.
		byte[] verifyInit        = new byte[21];
		byte[] verifyInit_part1  = new byte[] 	{  (byte) 0x80,
														(byte) 0x02,
														(byte) 0xFF,
														(byte) 0xFF,
														(byte) 0x10 };
		System.arraycopy(verifyInit_part1,0,verifyInit,0,verifyInit_part1.length);
		System.arraycopy(initKey,0,verifyInit,verifyInit_part1.length,16);
		sendCommand(verifyInit);
	}

	@Override
	public void verifyPerso(byte[] persoKey)
		throws AkisException, CardException
	{
		byte[] verifyPerso        = new byte[21];
		byte[] verifyPerso_part1  = new byte[] 	{  (byte) 0x80,
														(byte) 0x08,
														(byte) 0xFF,
														(byte) 0xFF,
														(byte) 0x10 };
		System.arraycopy(verifyPerso_part1,0,verifyPerso,0,verifyPerso_part1.length);
		System.arraycopy(persoKey,0,verifyPerso,verifyPerso_part1.length,16);
		sendCommand(verifyPerso);
	}
	
	@Override
	protected byte[] exchangeChallenge(byte[] encryptedRandomNumber)
		throws AkisException, CardException
	{
		// encryptedRandomNumber is expected to be 128 bytes: Lc is fixed at 0x80, and the Le byte
		// 0x10 is written at index 133, which is 5 + 128.
		byte[] exCommand = new byte[ 1 + 5 +encryptedRandomNumber.length];
		exCommand[0] = (byte) 0x80;
		exCommand[1] = (byte) 0x86;
		exCommand[2] = (byte) 0x00;
		exCommand[3] = (byte) 0x00;
		exCommand[4] = (byte) 0x80;
		exCommand[133] = (byte) 0x10;
		System.arraycopy(encryptedRandomNumber,0,exCommand,5,encryptedRandomNumber.length);
		ResponseAPDU response = sendCommand(exCommand);
		return response.getData();
	}

	@Override
	public void externalAuthenticatePure(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, byte[] data)
	throws Exception
	{
		// This version has no external authentication; the call throws before anything is sent.
		throw new UnsupportedVersionException();
	}
	
	
	@Override
	public byte[] getChallenge(int len)
		throws AkisException, CardException, UnsupportedVersionException
	{
		byte[] getChallengeTemplate  = new byte[]{   (byte) 0x00,
				(byte) 0x84,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x08};
		
		// getCh is the same array as the template, so the requested length simply overwrites Le;
		// the reply is that many random bytes from the card.
		byte[] getCh = getChallengeTemplate;
		getCh[4] = (byte) len;

		return sendCommand(getCh).getData();
	}
	
	@Override
	public byte[] generateMseData(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, AuthenticationType authType)
	throws Exception
	{
		// MSE data, PIN verification, PIN and PUK changes and unblocking below are not offered by
		// this version; each throws UnsupportedVersionException without contacting the card.
		throw new UnsupportedVersionException();
	}
	
	
	
	@Override
	public void verifyWithPinPad(byte pinNo, boolean isMF)
	throws AkisException, CardException, UnsupportedVersionException
	{
		throw new UnsupportedVersionException();
	} 
	
	@Override
	public void verify(byte[] pin, boolean isMF)
	throws AkisException, CardException, UnsupportedVersionException
	{
		throw new UnsupportedVersionException();
	}
	
	@Override
	public void verify(byte pinNo, byte[] pin, boolean isMF)
	throws AkisException, CardException, UnsupportedVersionException
	{
		throw new UnsupportedVersionException();
	}
	
	@Override
	public void unlockDFPIN(byte[] fid, byte[] PUK, byte[] newPIN)
	throws AkisException, CardException, UnsupportedVersionException
	{
		throw new UnsupportedVersionException();
	}
	
	@Override
	public void unlockMFPIN(byte[] PUK, byte[] newPIN)
	throws AkisException, CardException, UnsupportedVersionException
{
	throw new UnsupportedVersionException();
}
	
	@Override
	public void changeDFPIN(byte[] fid, byte[] oldPIN, byte[] newPIN)
	throws AkisException, CardException, UnsupportedVersionException
{
	throw new UnsupportedVersionException();
}
	
	@Override
	public void changeDFPUK(byte[] fid, byte[] oldPIN, byte[] newPIN)
	throws AkisException, CardException, UnsupportedVersionException
{
	throw new UnsupportedVersionException();
}
	
	@Override
	public void changeMFPIN(byte[] oldPIN, byte[] newPIN)
	throws AkisException, CardException, UnsupportedVersionException
{
	throw new UnsupportedVersionException();
}
	
	@Override
	public void changeMFPUK(byte[] mfPIN, byte[] oldPIN, byte[] newPIN)
	throws AkisException, CardException, UnsupportedVersionException
{
	throw new UnsupportedVersionException();
}
	
	public byte[] mutualAuthenticate(byte[] data)
		throws AkisException, CardException
	{
	    // MUTUAL AUTHENTICATE (INS 82) with Lc 0x28 and Le 0x28. data must be exactly the 40 bytes
	    // E.IFD||M.IFD; the 46-byte buffer leaves no room for more.
	    byte[] mutualAuthTemplate   = new byte[]{   (byte) 0x00,
			(byte) 0x82,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x28};
	    byte[] mauth = mutualAuthTemplate;
	    byte[] mauth1 = new byte[46];
	    mauth1[45] = 0x28;
	    System.arraycopy(mauth,0,mauth1,0,mauth.length);
	    System.arraycopy(data,0,mauth1,mauth.length,data.length);
		ResponseAPDU r = sendCommand(mauth1);
	    return r.getData();
	}
	
	@Override
	public void mse(byte keyID)
	throws AkisException, CardException,UnsupportedVersionException
{
	// MSE, PSO and sign are not offered by this version either.
	throw new UnsupportedVersionException();
}
	
    @Override
    public byte[] pso(P1P2 psoMode, byte[] data)
	throws AkisException, CardException, UnsupportedVersionException
	{
		throw new UnsupportedVersionException();
	}
	@Override
	public byte[] sign(byte[] data, byte keyID)
	throws AkisException, CardException, UnsupportedVersionException
{
	throw new UnsupportedVersionException();
}
	@Override
	public void activateSecureMsging(String documentNumber, String DOB, String DOE)
		throws CardException, UnsupportedVersionException
	{
		// The flag is set only after key generation returns; an exception from any handshake step
		// leaves secure messaging off.
		decideSecureMessageKeyGeneratingKey();
		generateSecureMessagingKey(documentNumber, DOB , DOE);
	    isSecureMessagingActive = true;
	}

	@Override
	protected void decideSecureMessageKeyGeneratingKey()
	throws AkisException, CardException
{ }
	
	@Override
	protected void generateSecureMessagingKey()
	throws AkisException, CardException, UnsupportedVersionException
{
    throw new UnsupportedVersionException();
    }
    
    @Override
    protected void generateSecureMessagingKey(String documentNumber, String DOB , String DOE)
    	    throws AkisException, CardException, UnsupportedVersionException
    	{
    	     // The BAC application must be selected before GET CHALLENGE so the challenge and the
    	     // handshake belong to it.
    	     selectMF();
    	     selectDFByName(icaoAID);

    	     // Derives the key seed from the MRZ fields and the first encryption and MAC keys from
    	     // it; the 8-byte card challenge is RND.ICC.
    	     byte[] kSeed = calculateKSeed( documentNumber,  DOB,  DOE);
    	     generateBACKeys(kSeed);

    	     byte[] response = getChallenge(8);
    	     byte[] RND_IFD = new byte[8];
    	     SecureRandom r = new SecureRandom();

    	     r.nextBytes(RND_IFD);

    	     byte[] K_IFD = new byte[16];
    	     r.nextBytes(K_IFD);

    	     // S = RND.IFD || RND.ICC || K.IFD (8 + 8 + 16 bytes), encrypted with the derived 3DES
    	     // key and MACed with the derived MAC key to form the 40 bytes sent to the card.
    	     byte[] S = new byte[32];
    	     System.arraycopy(RND_IFD, 0, S, 0, 8);
    	     System.arraycopy(response, 0, S, 8, 8);
    	     System.arraycopy(K_IFD, 0, S, 16, 16);

    	     byte[] E_IFD = Crypto.triDesCBC(bacKeyENC, S, true);

    	     byte[] M_IFD = Crypto.retailMacDes(E_IFD, bacKeyMAC);

    	     byte[] mutualAuthData = new byte[40];
    	     System.arraycopy(E_IFD, 0, mutualAuthData, 0, 32);
    	     System.arraycopy(M_IFD, 0, mutualAuthData, 32, 8);
    	     byte[] cardReturn  = mutualAuthenticate(mutualAuthData);

    	     byte[] E_ICC = new byte[32];
    	     byte[] M_ICC = new byte[8];
    	     System.arraycopy(cardReturn, 0, E_ICC, 0, 32);
    	     System.arraycopy(cardReturn, 32, M_ICC, 0, 8);

    	     // The card's reply decrypts to RND.ICC || RND.IFD || K.ICC; its key half sits at
    	     // offset 16.
    	     byte[] R = Crypto.triDesCBC(bacKeyENC, E_ICC, false);
    	     byte[] K_ICC = new byte[16];

    	     System.arraycopy(R, 16, K_ICC, 0, 16);


    	     // The card's MAC over E.ICC must match the one computed here, or the handshake stops
    	     // with a RuntimeException.
    	     byte[] M_ICC_Expected = Crypto.retailMacDes(E_ICC, bacKeyMAC);

    	        for(int i=0; i < 8; i++)
    	            if(M_ICC_Expected[i] != M_ICC[i])
    	                throw new RuntimeException("Hash in Mutual Authentication return data is not correct");

    	        // The card must return the RND_IFD sent in this authentication, else the reply is
    	        // not an answer to it.
    	        for(int i=0; i < 8; i++)
    	            if(R[8 + i] != RND_IFD[i])
    	                throw new RuntimeException("RND.IFD in Mutual Authentication return data is not correct");



            // The session seed is K.IFD xor K.ICC, and generateBACKeys overwrites bacKeyENC and
            // bacKeyMAC with session keys; from here on the MAC key used for secure messaging is
            // the session one.
            byte[] K_SEED = Conversions.xor(K_IFD, K_ICC);
            generateBACKeys(K_SEED);

            // Fills secureMessagingKey_ABA with the 24-byte K1|K2|K1 session encryption key.
            System.arraycopy(bacKeyENC, 0, secureMessagingKey_ABA, 0, 16);
            System.arraycopy(bacKeyENC_a, 0, secureMessagingKey_ABA, 16, 8);

            // The starting counter is the last four bytes of RND.ICC followed by the last four
            // bytes of RND.IFD.
            System.arraycopy(response, 4, SSC, 0, 4);
            System.arraycopy(RND_IFD, 4, SSC, 4, 4);

           }

	@Override
	protected byte[] createDecryptedCommand(byte[] response)
		throws AkisException
	{

		 int responseLen = response.length;

		 byte[] SW = new byte[2];
		 byte[] CC = new byte[8];
		 byte[] openData = null;
		 int indexSW = 2;
		 int indexCC = 6;
		 int dataBlock87Len = 0;
	     int encryptedDataIndex = 0;

		 // A reply is read as [87 data][99 02 SW][8E 08 MAC] plus the trailing 2-byte status.
		 // Without data that is 4 + 10 + 2 = 16 bytes, so only a longer reply beginning with 87 is
		 // taken to carry data.
		 if(responseLen>16 && response[0] == (byte) 0x87)
		 {
			 dataBlock87Len = (response[1] & 0xff)  + 2;

			 // encryptedDataIndex skips the tag, the length bytes and the padding-indicator byte.
			 // For 87 11 01 followed by 16 bytes: block length 0x11 + 2 = 19, ciphertext starts at
			 // 3 and is 16 bytes.
			 if (response[1] == (byte) 0x82)
			 {
				 dataBlock87Len = ((response[2] & 0xff) * 256) + (response[3] & 0xff) + 4;
		         encryptedDataIndex = 5;
			 }
			 else if (response[1] == (byte) 0x81)
			 {
				 dataBlock87Len = (response[2] & 0xff) + 3;
		         encryptedDataIndex = 4;
			 }
			 else{
				 dataBlock87Len = (response[1] & 0xff) + 2;
		         encryptedDataIndex = 3;
			 }

			 // Both offsets move past the 87 block; in the 19-byte example the status is read at
			 // 21 after its tag at 19, and the MAC at 25 after tag 8E at 23.
			 indexSW += dataBlock87Len;
			 indexCC += dataBlock87Len;

			 byte[] toBeDecryptedData = new byte[dataBlock87Len - encryptedDataIndex];

			 System.arraycopy(response, encryptedDataIndex, toBeDecryptedData , 0, dataBlock87Len - encryptedDataIndex);


			 openData = Crypto.unPadData(Crypto.triDesCBC(secureMessagingKey_ABA,	 toBeDecryptedData, false));

		}

		 // SECURE_MSG_SW is the tag expected just before the two status bytes; a reply without it
		 // is rejected.
		 if(response[indexSW - 2] == SECURE_MSG_SW)
		 {
			 System.arraycopy(response, indexSW , SW , 0 , 2);}
		 else throw new RuntimeException("Status Word is not found.");

		 if(response[indexCC - 2] == (byte) 0x8E)
		 {
			 System.arraycopy(response, indexCC , CC , 0 , 8);

			 // The counter is advanced before the check, so each response uses the value after the
			 // command's own increment; skipping this breaks every later MAC.
			 incrementSSC();
			 // The MAC covers SSC followed by the reply minus its last 12 bytes (8E 08, the 8 MAC
			 // bytes and the trailing status), that is, everything before the MAC block.
			 byte[] toBeCC = new byte[8 + response.length - 12];
			 byte[]  repsonsewithoutCC = new byte[response.length - 12];
			 System.arraycopy(response, 0, repsonsewithoutCC , 0 , response.length - 12);
			 System.arraycopy(SSC, 0, toBeCC , 0 , 8);
			 System.arraycopy(repsonsewithoutCC, 0, toBeCC , 8 , repsonsewithoutCC.length);
			 byte[] CC_Expected = Crypto.retailMacDes(toBeCC, bacKeyMAC);
			 for(int i = 0 ; i < 8 ; i++){
				 if(CC_Expected[i] != CC[i])
				 throw new RuntimeException("Checksum is not valid.");
			 }
		}
		 else throw new RuntimeException("Checksum datablock is not found.");

		 // The unwrapped reply is the decrypted data, or nothing, followed by the 2-byte status
		 // taken from the 99 block.
		 byte[] openResponse = null;
		 if(openData != null)
		 {
			 openResponse = new byte[openData.length + 2];
			 System.arraycopy(openData, 0 , openResponse , 0 , openData.length);
			 System.arraycopy(SW, 0 , openResponse , openData.length , 2);
		 }
		 else{
			 openResponse = new byte[2];
			 System.arraycopy(SW, 0 , openResponse , 0 , 2);
		 }

		 return openResponse;

	}

	@Override
	protected byte[] createEncryptedCommand(byte[] command)
		throws AkisException
	{
		int plainCommandLen = command.length;
		int dataBlock87Len  = 0;
		int dataBlock97Len  = 0;
		int dataBlock8ELen  = 10;
		byte[] dataBlock87 = null;
		byte[] dataBlock97 = null;

		// Plain data length is padded up to a multiple of 8, always adding 1 to 8 bytes, then one
		// byte is added for the indicator plus tag and BER length bytes. A 10-byte body gives 16 +
		// 1 = 17 < 128, so 16 + 3 = 19 bytes: 87 11 01 and 16 bytes of ciphertext.
		if(plainCommandLen > 5)
		{
			int dataLen = command[4] & 0xff;
			dataBlock87Len = (8 - dataLen % 8) + dataLen + 3;
		}
		if(plainCommandLen > 5)
		{
			int dataLen = command[4] & 0xff;
			if ((8 - dataLen % 8) + dataLen + 1 >= 256){
				dataBlock87Len = (8 - dataLen % 8) + dataLen + 5;
			}
			else if ((8 - dataLen % 8) + dataLen + 1 >= 128){
				dataBlock87Len = (8 - dataLen % 8) + dataLen + 4;
			}
			else{
			dataBlock87Len = (8 - dataLen % 8) + dataLen + 3;
			}
		}
		// A DO97 carrying Le is added for a 5-byte command with Le only, or for one whose length
		// is Lc + 6, that is, data followed by Le.
		if((plainCommandLen >= 5) && ((plainCommandLen == 5) || (plainCommandLen == (command[4] & 0xff) + 6)))
		{
			dataBlock97Len = 3;
		}

		int arrayIndex = 0;

		byte[] createdCommand = new byte[5 + dataBlock87Len + dataBlock97Len + dataBlock8ELen + 1];
		// CLA 0C marks secure messaging; INS, P1 and P2 are copied unchanged and Lc is filled in
		// once the blocks are known.
		createdCommand[arrayIndex++] = (byte) 0x0C;
		System.arraycopy(command, 1, createdCommand, arrayIndex, 3);
		arrayIndex += 3;
		createdCommand[arrayIndex++] = (byte) 0x00;

		if(dataBlock87Len > 0)
		{
			dataBlock87 = createDataBlock87(command);
			System.arraycopy(dataBlock87, 0, createdCommand, arrayIndex, dataBlock87Len);
			arrayIndex += dataBlock87Len;
		}

		if(dataBlock97Len > 0)
		{
			dataBlock97 = createDataBlock97(command);
			System.arraycopy(dataBlock97, 0, createdCommand, arrayIndex, dataBlock97Len);
			arrayIndex += dataBlock97Len;
		}

		// The counter must be incremented before the MAC block is built, since createDataBlock8E
		// reads SSC; the reply then takes the next value.
		incrementSSC();

		byte[] header = new byte[4];
		System.arraycopy(createdCommand, 0 , header, 0 , 4);

		byte[] paddedHeader = Crypto.padData(header, 8);

		if(dataBlock8ELen > 0)
		{
			byte[] dataBlock8E = createDataBlock8E(paddedHeader, dataBlock87, dataBlock97);
			System.arraycopy(dataBlock8E, 0, createdCommand, arrayIndex, dataBlock8ELen);
			arrayIndex += dataBlock8ELen;
		}

		// Lc is the sum of the three block lengths, and the last byte is Le 00 so the card may
		// return any length.
		int lc = dataBlock87Len + dataBlock97Len + dataBlock8ELen;
		createdCommand[4] = (byte) lc;

		createdCommand[createdCommand.length - 1] = (byte) 0x00;

		return createdCommand;
	}

    protected byte[] createDataBlock87(byte[] command)
		throws AkisException
	{
		// Takes Lc bytes of body starting right after the 5-byte header; these are padded and
		// encrypted with the session key.
		byte[] data = new byte[command[4] & 0xff];

		System.arraycopy(command, 5, data, 0, data.length);

		byte[] paddeddata = Crypto.padData(data, 8);
		byte[] tDesData = Crypto.triDesCBC(secureMessagingKey_ABA ,paddeddata, true);

		int dataIndex = 0;

		int dataLen = tDesData.length;

		// Ciphertext length is a multiple of 8, so dataLen >= 128 exactly when dataLen + 1 needs
		// the 81 length form and >= 256 when it needs 82. dataIndex reserves the tag, the length
		// bytes GetBerLen returns and the indicator byte.
		if (dataLen >= 256){
			dataIndex = 5;}
		else if (dataLen >= 128){
				dataIndex = 4;}
		else{
				dataIndex = 3;}

		byte[] DOB87 = new byte[tDesData.length + dataIndex];
		System.arraycopy(tDesData, 0, DOB87, dataIndex, tDesData.length);

		DOB87[0] = (byte) 0x87;
		byte[] berLen = Conversions.GetBerLen(dataLen + 1);
		int berLenCount = berLen.length;
		System.arraycopy(berLen, 0, DOB87, 1, berLenCount);

		DOB87[berLenCount + 1] = 0x01;

		return DOB87;
	}

    protected byte[] createDataBlock97(byte[] command)
		throws AkisException
	{
		// Le is taken as the command's last byte; for a 5-byte command that is byte 4.
		byte Le = command[command.length - 1];
		byte[] DOB97 = new byte[3];
		DOB97[0] = (byte) 0x97;
		DOB97[1] = (byte) 0x01;
		DOB97[2] = Le;
		return DOB97;
	}

    protected byte[] createDataBlock8E(byte[] paddedHeader, byte[] DOB87, byte[] DOB97)
		throws AkisException
	{

		// The MAC input is SSC || padded header || DO87 || DO97, each block only when present; the
		// resulting retail MAC becomes the 8E block.
		int inputLen = paddedHeader.length;
		if(DOB87 != null) inputLen += DOB87.length;
		if(DOB97 != null) inputLen += DOB97.length;

		byte[] checkSumInput = new byte[inputLen];

		int arrayIndex = 0;
		System.arraycopy(paddedHeader, 0, checkSumInput, arrayIndex, paddedHeader.length);
		arrayIndex += paddedHeader.length;

		if(DOB87 != null)
		{
			System.arraycopy(DOB87, 0, checkSumInput, arrayIndex, DOB87.length);
			arrayIndex += DOB87.length;
		}

		if(DOB97 != null)
		{
			System.arraycopy(DOB97, 0, checkSumInput, arrayIndex, DOB97.length);
			arrayIndex += DOB97.length;
		}

		byte[] dataWithSSC = new byte[checkSumInput.length + SSC.length];
		System.arraycopy(SSC, 0, dataWithSSC, 0, SSC.length);
		System.arraycopy(checkSumInput, 0, dataWithSSC, SSC.length, checkSumInput.length);

		byte[] mac = Crypto.retailMacDes(dataWithSSC, bacKeyMAC);

		byte[] block8E = new byte[2 + mac.length];
		block8E[0] = (byte) 0x8E;
		block8E[1] = (byte) mac.length;
		System.arraycopy(mac, 0, block8E, 2, mac.length);
		return block8E;
	}

	protected String computeCheckDigit(String data) {
		  // Check digit with repeating weights 7, 3, 1: digits count as their value, A to Z as 10
		  // to 35, any other character (such as '<') as 0. "123" gives 1*7 + 2*3 + 3*1 = 16, so
		  // "6".
		  int[] mul = new int[] { 7, 3, 1 };
		  int counter = 0, sum = 0, temp = 0;
		  char c;
		  for (int i = 0; i < data.length(); i++) {
		   c = data.charAt(i);
		   if (c >= '0' && c <= '9') {
		    temp = c - '0';
		   } else if (c >= 'A' && c <= 'Z') {
		    temp = c - 65 + 10;
		   } else
		    temp = 0;
		   sum += temp * mul[counter];
		   counter++;
		   if (counter >= mul.length)
		    counter = 0;
		  }
		  sum %= 10;
		  return String.valueOf(sum);
		 }

	 protected byte[] adjustParityBitsofBACKeys(byte[] key)
	 {
		 byte[] adjustedKey = new byte[key.length];

		 // Forces each byte to an odd number of set bits: 'even' toggles for each set bit, and if
		 // the count is even the bit at index 0 of the array from byteTobitArray is flipped. 0x00
		 // has zero set bits, so it ends with exactly one.
		 for(int i=0; i<key.length; i++) {
			 boolean[] bitArray = Conversions.byteTobitArray(key[i]);
			 boolean even = true;

			 for(int m=0; m<8; m++) {
				 if(bitArray[m])
					 even = !even;
			 }

			 if(even)
				 bitArray[0] = !bitArray[0];
			 adjustedKey[i] = Conversions.bitArraytoByte(bitArray);
		 }

		 return adjustedKey;
	}

	 protected byte[] calculateKSeed(String documentNumber, String DOB , String DOE) {

		 byte[] seed = new byte[16];
		 String MRZ_Information = "";

		 // Builds document number padded with '<' to 9 characters, its check digit, the birth
		 // date, its check digit, the expiry date and its check digit. The check digit of the
		 // unpadded number matches the padded one because '<' counts as 0; longer numbers are not
		 // cut.
		 MRZ_Information = MRZ_Information.concat(documentNumber);
		 while((MRZ_Information).length()<9)
		  MRZ_Information = MRZ_Information.concat("<");
		 MRZ_Information = MRZ_Information.concat(computeCheckDigit(documentNumber));
		 MRZ_Information = MRZ_Information.concat(DOB);
		 MRZ_Information = MRZ_Information.concat(computeCheckDigit(DOB));
		 MRZ_Information = MRZ_Information.concat(DOE);
		 MRZ_Information = MRZ_Information.concat(computeCheckDigit(DOE));

		 byte[] mrz_info = Conversions.asciiStringtoHexArray(MRZ_Information);

		 // The seed is the first 16 of the 20 SHA-1 bytes.
		 byte[] seed_notyet = Crypto.computeHashValue(mrz_info, "SHA-1");
		 System.arraycopy(seed_notyet, 0, seed, 0, 16);

		 return seed;
	 }

	 protected void generateBACKeys(byte[] kSeed) {
		 // Each key input is the seed followed by its 4-byte counter; SHA-1 bytes 0 to 7 become Ka
		 // and 8 to 15 become Kb after parity adjustment.
		 byte[] D_ENC = new byte[kSeed.length + 4];
		 byte[] D_MAC = new byte[kSeed.length + 4];


		 System.arraycopy(kSeed, 0, D_ENC, 0, kSeed.length);
		 System.arraycopy(c_ENC, 0, D_ENC, kSeed.length, c_ENC.length);

		 System.arraycopy(kSeed, 0, D_MAC, 0, kSeed.length);
		 System.arraycopy(c_MAC, 0, D_MAC, kSeed.length, c_MAC.length);

		 byte[] hash_D_ENC = Crypto.computeHashValue(D_ENC, "SHA-1");
		 System.arraycopy(hash_D_ENC, 0, bacKeyENC_a, 0, 8);
		 System.arraycopy(hash_D_ENC, 8, bacKeyENC_b, 0, 8);

		 byte[] hash_D_MAC = Crypto.computeHashValue(D_MAC, "SHA-1");
		 System.arraycopy(hash_D_MAC, 0, bacKeyMAC_a, 0, 8);
		 System.arraycopy(hash_D_MAC, 8, bacKeyMAC_b, 0, 8);

		 bacKeyENC_a = adjustParityBitsofBACKeys(bacKeyENC_a);
		 bacKeyENC_b = adjustParityBitsofBACKeys(bacKeyENC_b);
		 bacKeyMAC_a = adjustParityBitsofBACKeys(bacKeyMAC_a);
		 bacKeyMAC_b = adjustParityBitsofBACKeys(bacKeyMAC_b);

		 // Both 24-byte keys are laid out as Ka|Kb|Ka, the two-key form of 3DES, which
		 // Crypto.triDesCBC and retailMacDes receive.
		 System.arraycopy(bacKeyENC_a, 0, bacKeyENC, 0, 8);
		 System.arraycopy(bacKeyENC_b, 0, bacKeyENC, 8, 8);
		 System.arraycopy(bacKeyENC_a, 0, bacKeyENC, 16, 8);

		 System.arraycopy(bacKeyMAC_a, 0, bacKeyMAC, 0, 8);
		 System.arraycopy(bacKeyMAC_b, 0, bacKeyMAC, 8, 8);
		 System.arraycopy(bacKeyMAC_a, 0, bacKeyMAC, 16, 8);
	 }

	 /**
	  * Adds one to the counter as a big-endian number: the rightmost byte that is not 0xFF is
	  * incremented and the 0xFF bytes to its right become zero. If all eight bytes are 0xFF, the
	  * counter is reset to zero.
	  */
	 protected void incrementSSC() {
		 // Walks from the last byte toward the first; i stays non-negative only if some byte took
		 // the increment.
		 int i = SSC.length - 1;
		 while(i >=0){
			 if(SSC[i] != (byte) 0xFF)
			 {
				 SSC[i] = (byte)(SSC[i] + 1);
				 break;
			 }
			 SSC[i] = 0;
			 i--;
		 }
		 if(i<0){
			 i = SSC.length -1;
			 while(i>=0)
			  SSC[i--] = 0;
		}
	 }

}
