package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ActivationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AuthenticationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.DF_EF;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileAccessRules;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileTypes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Manufacturer;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PIN;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PSOParameters;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PutDataParameters;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SymmetricKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.LogFormatter;

/* Executes the Akis access commands. The access is done by an ICommandTransmitter. */
public abstract class AbstractAkisCommands
{
    /**
     * Every command leaves through this channel: sendCommand uses transmit and
     * sendCommandWithControl uses control.
     */
    public ICommandTransmitter mCardChannel; /* Smart card to be used */
    /**
     * getLifeCycle only checks that the data holds 7 bytes, so a position from 0 to 6 is always in
     * range.
     */
    protected int phaseBytePosition; /* The index of the byte in the data returned by GET DATA command that contains the life cycle information. */
    protected Version version; /* Avestos card version */
    protected Manufacturer manufacturer; /* Card manufacturer */
    public FileAccessRules fileAccessRules; /* File Access rules */
    public FileTypes fileTypes; /* File types */
    public PSOParameters pso_param = new PSOParameters();	/* PSOParameters */
    public PutDataParameters putDataParam = new PutDataParameters();	/* PutData Parameters */
    public static ResponseAPDU successResponse;
    /**
     * Read on every send. While true, sendCommand and sendCommandWithControl pass each command
     * through createEncryptedCommand before it reaches the channel.
     */
    public boolean isSecureMessagingActive = false; /* Set when secure messaging is activated */
    /**
     * The static logger is only created by activateCommandLogging. Setting this flag directly
     * while logger is null makes the first log call throw NullPointerException.
     */
    public boolean isLoggingActive = false; /* Will be used for APDU command logging */
    
    protected int[] rsa_enc = new int[] {1, 2, 840, 113549, 1, 1, 1};
    protected byte[] secureMessagingKey_ABA = new byte[24]; /* Used for secure messaging session. */

    protected final byte SECURE_MSG_LE = (byte)0x96; /* Default Le value for encrypted communication */
    protected final byte SECURE_MSG_TAG = (byte) 0x86; /* Used for desencryption operation */
	protected final byte SECURE_MSG_SW = (byte) 0x99; /* Used for decrypted response operation */
    
	/* stands for the constants to be used for the command APDU. */
	protected final int CLASS = 0;
    /**
     * With CLASS at 0, these give the layout of a raw command: INS at 1, P1 at 2, P2 at 3, Lc at 4
     * and data from 5. sendCommand reads the INS byte at the same offset 1.
     */
    protected final int INS = 1;
    protected final int P1 = 2;
    protected final int P2 = 3;
    protected final int LC = 4;
    protected final int DATAPOS = 5; 
 
    /**
     * Plain and secure messaging commands share the same 196-byte data limit.
     */
    protected final int MAX_IO_DATALEN = 196; /* max plain data length of a command */
    protected final int MAX_IO_SM_DATALEN = 196; /* max command: 5 + 196(enc data) + 1 */
    /**
     * 208 is 0xD0, the Le value noted here.
     */
    protected final int MAX_IO_READ_DATALEN = 208; /* cla:00, ins:B0, P1P2:max: 7FFF, Le:D0 */
	
	/* stores the File Control Information for the last selected file. */
	protected FCI lastFCI = new FCI(); 

	/* Logging file if the card logging is activated. */
	public static Logger logger;

    static
    {
        // A shared 9000 response with no data.
        byte[] successBytes = new byte[]{(byte)0x90, (byte)0x00};
        successResponse = new ResponseAPDU(successBytes);
    }

    /**
     * Card constructor. Stores the smart card object, avestos card version and returns the manufacturer of the
     * card according to the version.
     *
     * @param transmitter The Card object that communicates with the card.
     * @param vers Version of the card that is used.
     */
    public AbstractAkisCommands(ICommandTransmitter transmitter, Version vers)
    {
        // manufacturer is derived from the version once, here. getVersion and getManufacturer
        // return these stored values.
        mCardChannel = transmitter;
        version = vers;
        manufacturer = Manufacturer.getManufacturer(version);
    }

    /**
     * Creates a file under the current directory and marks it as current. Arguments are decided from its FCI template.
     *
     * @param FCI FCI template for the file
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
    public void createFile(FCI fci) throws AkisException, CardException, UnsupportedVersionException
    {
        // Default for card versions without this command. Subclasses that support it override the
        // method, as they do for the other methods here that only throw.
        throw new UnsupportedVersionException();
    }

    /**
     * Creates a binary file from its file identifier.
     *
     * @param FID FID of the file
     * @param FileType Type of the file
     * @param accessRule Access rule of the file
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
    public void createBinaryEFbyFID(byte[] FID, FileTypes.FileType FileType, FileAccessRules.FileAccessRule accessRule) throws AkisException, CardException, UnsupportedVersionException
    {
        // Lc is fixed at 0x02, so FID is expected to hold exactly two bytes. The file type goes in
        // P1 and the access rule in P2; with FID {2F, 02} the command is 80 15 <type> <rule> 02 2F
        // 02, seven bytes.
        byte[] createEFCommandTemplate = new byte[]{(byte)0x80, 0x15, FileType.value, accessRule.value, 0x02};
        byte[] createEFCommand = new byte[createEFCommandTemplate.length + FID.length];
        System.arraycopy(createEFCommandTemplate, 0, createEFCommand, 0, createEFCommandTemplate.length);
        System.arraycopy(FID, 0, createEFCommand, createEFCommandTemplate.length, FID.length);
        sendCommand(createEFCommand);
    }

    /**
     * Creates a binary file from its DF name and Short File Identifier(SFI).
     *
     * @param name DF name of the file to be created
     * @param SFI Short File Identifier of the file to be created
     * @param fileType Type of the file of the file to be created
     * @param accessRule Access rule of the file to be created
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
    public abstract void createBinaryEFbySFI(byte[] name, byte SFI, FileTypes.FileType fileType, FileAccessRules.FileAccessRule accessRule) throws AkisException, CardException, UnsupportedVersionException;
    
    /**
     * Creates a DF with the given name.
     *
     * @param name DF name to be used
     * @param attributes DF attributes to be used
     * @param fileType Type of the file of the file to be created
     * @param accessRule Access rule of the file to be created
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
    public abstract void createDFbyName(byte[] name, byte[] attributes, FileTypes.FileType fileType, FileAccessRules.FileAccessRule accessRule) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Creates a DF from its file identifier.
     * @param FID FID of the file to be created
     * @param fileType Type of the file of the file to be created
     * @param accessRule Access rule of the file to be created
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
    public abstract void createDFbyFID(byte[] FID, FileTypes.FileType fileType, FileAccessRules.FileAccessRule accessRule) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Deletes the last selected EF/DF.
     *
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
    public abstract void deleteCurrent() throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Deletes a file under the MF.
     *
     * @param fileID FID of the file under MF that needs to be deleted
     * @param level File level of the deletion
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
    public abstract void deleteByFIDUnderMF(byte[] fileID, FileLevel level) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Deletes a file under the internally activated DF.
     *
     * @param fileID FID of the file under the DF that needs to be deleted
     * @param level File level of the deletion
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
    public abstract void deleteByFIDUnderDF(byte[] fileID, FileLevel level) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Deletes the DF with the name given as argument.
     *
     * @param DFName Name of the DF that is to be deleted
     * @throws CardException
     */
    public abstract void deleteDFByName(byte[] DFName) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Deletes the file from the MF with given file ID path.
     *
     * @param path FID path of the FID. (Path must be an even length byte array)
     * @param level File level of the deletion
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
    public abstract void deleteByFIDPathFromMF(byte[] path, FileLevel level) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Deletes the file from the internally active DF with given file ID path.
     *
     * @param level File level of the deletion
     * @param path FID path of the FID. (Path must be an even length byte array)
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
    public abstract void deleteByFIDPathFromDF(byte[] path, FileLevel level) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Deletes the file from the MF with its DF name path.
     *
     * @param path DF name path of the FID. (DF name path is a byte array with length multiples of 16)
     * @param level File level of the deletion
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
    public abstract void deleteByNamePathFromMF(byte[] path, FileLevel level) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Deletes the file from the internally active DF with its DF name path.
     *
     * @param level File level of the deletion
     * @param path DFname path of the FID. (Path must be an multiple of 16 length byte array)
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
    public abstract void deleteByNamePathFromDF(byte[] path, FileLevel level) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Deletes the parent DF of the active DF.
     *
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
    public abstract void deleteParentDF() throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Selects the MF.
     *
     * @return FCI of the MF
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     */
    public abstract FCI selectMF() throws AkisException, CardException;

    /**
     * Selects a file under the MF with its FID.
     *
     * @param FID FID of the file to be selected
     * @return FCI of the file to be selected
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     */
    public abstract FCI selectFileUnderMF(byte[] FID) throws AkisException, CardException;

    /**
     * Selects a child DF under the internally active DF.
     *
     * @param FID FID of the DF that is to be selected
     * @return FCI of the file to be selected
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     */
    public abstract FCI selectChildDF(byte[] FID) throws AkisException, CardException;

    /**
     * Selects an elementary file under internally active DF with its FID.
     *
     * @param FID FID of the file to be selected
     * @return FCI of the file to be selected
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     */
    public abstract FCI selectEFUnderDF(byte[] FID) throws AkisException, CardException;
    
    /**
     * Selects the parent DF of the internally active DF.
     *
     * @return FCI of the parent DF
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     */
    public abstract FCI selectParentDF() throws AkisException, CardException;

    /**
     * Selects a DF with its name.
     *
     * @param DFName DF name
     * @return FCI of the file to be selected
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     */
    public abstract FCI selectDFByName(byte[] DFName) throws AkisException, CardException;

    /**
     * Selects a file from MF with its FID path.
     *
     * @param path FID path of the file to be selected (even number of elements in an array. Ex: { (byte)0x2F, (byte)0x02 })
     * @return File Control Information of the file to be selected
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card
     */
    public abstract FCI selectFromMFByPath(byte[] path) throws AkisException, CardException;

	  /**
	 * Selects a file from internally active DF with its FID path.
	 *
     * @param path FID path of the file to be selected (even number of elements in an array. Ex: { (byte)0x2F, (byte)0x02 })
     * @return FCI of the file to be selected
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
    public abstract FCI selectFromDFByPath(byte[] path) throws AkisException, CardException;
    
    
    /** 
     * Read a file starting from given file Id under internally 
     * activated DF by using Select File command with P1 = 02 (Selection under current DF)
     * and then Read Binary with P1P2 = 0000
     * 
     * @param fid : Identifier of the file to be read
     * @return Content of the file read by Read Binary command after Select file
     * @throws AkisException If card returns an error during the operation
     * @throws CardException If an error occurs because of the smart card 
     */
    public abstract byte[] readFileBySelectingUnderActiveDF(byte[] fid) throws AkisException, CardException; 

	/**
	 * Reads 'len' bytes from a transparent file.
	 *
	 * @param len Length of the expected data to be read
	 * @return File content/message portion read from the file
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public byte[] readBinaryFile(int len) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Reads a transparent file starting from offset offset and reads 'len' bytes.
	 *
	 * @param offset Offset info to start to read from
	 * @param len Length of the expected data to be read
	 * @return File content/message portion read from the file
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public byte[] readBinaryFile(int offset, int len) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Reads a transparent file starting from start byte and reads 'len' bytes from the file which has a SFI
	 *
	 * @param start Offset info to start to read from
	 * @param len Length of the expected data to be read
	 * @param sfi Short file identifier
	 * @return File content/message portion read from the file
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public byte[] readBinaryFile(int start, int len, byte sfi) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Reads a transparent file starting from start byte and reads 'len' bytes from the file which has a FID
	 *
	 * @param start Offset info to start to read from
	 * @param len Length of the expected data to be read
	 * @param fid File identifier
	 * @return File content/message portion read from the file
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public byte[] readBinaryFile(int start, int len, byte[] fid) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Sends Update Binary command to write data to the current file from the beginning (offset = 0)
	 *
	 * @param data Data to be written to the file
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract void updateBinaryFile(byte[] data) throws AkisException, CardException, UnsupportedVersionException;

	/**
	 * Sends Update Binary command to write data to the current file from the offset offset
	 *
	 * @param data Data to be written to the file
	 * @param offset Offset to be written to the data
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void updateBinaryFile(byte[] data, int offset) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Sends Update Binary command to write data to the current file from the offset offset
	 *
	 * @param data Data to be written to the file
	 * @param offset Offset to be written to the data
	 * @param sfi Short file identifier
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void updateBinaryFile(byte[] data, int offset, byte sfi) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Sends Update Binary command to write data to the current file from the offset offset
	 *
	 * @param data Data to be written to the file
	 * @param offset Offset to be written to the data
	 * @param fid File identifier
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void updateBinaryFile(byte[] data, int offset, byte[] fid) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Sends Read Record command to read data from the current file.
	 *
	 * @param recordNo Record number to be read
	 * @return Data to be read from the card file
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public byte[] readRecordFile(byte recordNo) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Sends Read Record command to read data from the given file.
	 *
	 * @param recordNo Record number to be read
	 * @param sfi The SFI code of the file to be read
	 * @return Data to be read from the card file
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public byte[] readRecordFile(byte recordNo, byte sfi) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Sends Update Record command to update data of a specific recordNo on the current file.
	 *
	 * @param recordNo Record number to be updated
	 * @param data Data to be entered for a new record
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void updateRecordFile(byte recordNo, byte[] data) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Sends Update Record command to update data of a specific recordNo on the given file.
	 *
	 * @param recordNo Record number to be updated
	 * @param data Data to be entered for a new record
	 * @param sfi The SFI code of the file to be write
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
 	 */
	public void updateRecordFile(byte recordNo, byte[] data, byte sfi) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Sends Append Record command to add a new record on the current file.
	 *
	 * @param data Data to new appended record
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
 	 */
	public void appendRecordFile(byte[] data) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Sends Append Record command to add a new record on the given file.
	 *
	 * @param data Data to new appended record
	 * @param sfi The SFI code of the file to be append
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
 	 */
	public void appendRecordFile(byte[] data, byte sfi) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Erases the current binary file.
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void eraseBinaryFile() throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Erases the file starting from the given offset.
	 *
	 * @param offset Offset of the file to start from
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void eraseBinaryFile(int offset) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
	}

	/**
	 * Erasing the file which starting point as an offset and lenght as bytes to be erased
	 *
	 * @param offset Offset of the file to start from
	 * @param len Length of the file to be erased
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void eraseBinaryFile(int offset, int len) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Erasing the file which starting point as an offset and lenght as bytes to be erased
	 *
	 * @param offset Offset of the file to start from
	 * @param len Length of the file to be erased
	 * @param sfi The SFI code of the file to be erased
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void eraseBinaryFile(int offset, int len, byte sfi) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Erasing the file which starting point as an offset and lenght as bytes to be erased
	 *
	 * @param offset Offset of the file to start from
	 * @param len Length of the file to be erased
	 * @param fid The FID of the file to be erased
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void eraseBinaryFile(int offset, int len, byte[] fid) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }


	/**
	 * Gets the child list of the active DF.
	 *
	 * @return List of children under the active DF
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public List<DF_EF> dir() throws AkisException, CardException, UnsupportedVersionException {
		// Reads the child records of the active DF with GET DIRECTORY (80 18). sendCommand does
		// not chain 61xx answers for this instruction, so the paging is done here.
		ResponseAPDU response = null;
		// data and temp hold 2000 bytes, room for 100 records of 20 bytes. A block copied past
		// that end makes System.arraycopy throw IndexOutOfBoundsException.
		byte[] data = new byte[2000];
		byte[] temp = new byte[2000];
		List<DF_EF> children = new ArrayList<DF_EF>();
		byte[] getDir = new byte[5];
		getDir[0] = (byte)0x80;
		getDir[1] = (byte)0x18;
		if(version==Version.V10_UEKAE) {
			// Only V10_UEKAE cards get Le 0xFF; other versions send Le 0x00. P1 starts at 0 and is
			// used below as the position to continue from.
			getDir[4] = (byte)0xFF;
		}
		try {
			// A status other than 9000 or 61xx arrives here as an AkisException, which is rethrown
			// unchanged.
			response = sendCommand(getDir);
			if(response.getSW()==0x9000)
				data = response.getData();
		}catch(AkisException ex) {
			throw ex;
		}

		//Get all child records if it returns SW=61xx
		if(response.getData()==null || response.getData().length==0) {
			// An answer with no data ends in a RuntimeException whatever its status, rather than
			// in an empty list.
			throw new RuntimeException("Get Directory command returns NULL.");
		}else if(response!=null&&response.getSW1()==0x61){
			int count = 0;
			System.arraycopy(response.getData(), 0, temp, count, response.getData().length);
			// count starts at the offset where the next block will be copied: SW2 records of 20
			// bytes each. For example, SW2 0x05 gives 100.
			count += response.getSW2()*20;
			while(response!=null && response.getSW1()==0x61){
				// P1 carries the SW2 of the previous answer, and the block it returns is copied at
				// P1*20 in temp; P1 5 lands at byte 100. The loop ends when an answer has an SW1
				// other than 0x61.
				getDir[2] = (byte)(response.getSW2());
				response = sendCommand(getDir);
				System.arraycopy(response.getData(), 0, temp, getDir[2]*20, response.getData().length);
				// count grows by each block's length. data is then cut to count bytes, and that
				// length decides how many records are parsed.
				count+=response.getData().length;
			}
			data = new byte[count];
			System.arraycopy(temp, 0, data, 0, count);
		} else if(response!=null && response.getSW()==0x6D00){
			int len=0;
			int toplamLen=0;
			int count =0;
			// records are requested in blocks of 12
			while(response.getSW()==0x6D00) {
				// P1 advances by 12 per request: 0, 12, 24 and so on. Blocks are placed one after
				// another in data, tracked by toplamLen.
				getDir[2] = (byte)(12*count);
				response = sendCommand(getDir);
				len = response.getData().length;
				System.arraycopy(response.getData(), 0, data, toplamLen, len);
				toplamLen+=len;
				count++;
			}

		}
		int lastIndexinData=0;
		// Trailing bytes short of a full 20-byte record are dropped by the integer division; 105
		// bytes give 5 records.
		int length = data.length/20;
		if(lastIndexinData!=0)
			length =lastIndexinData/20;
		// each child record is 20 bytes: type, FID(2), name(16), access condition
		for(int i = 0; i<length; i++){
			DF_EF tempChild = new DF_EF();
			// Record i starts at byte 20*i. For i = 2 the type is at 40, the FID at 41..42, the
			// name at 43..58 and the access byte at 59.
			tempChild.type = data[20*i];
			tempChild.FID[0] = data[20*i+1];
			tempChild.FID[1] = data[20*i+2];
			System.arraycopy(data, 20*i+3, tempChild.name, 0, 16);
			tempChild.erisimKosulu = data[20*i+19];
			children.add(tempChild);
		}
		
		return children;
	}
	
	/**
	 * Closes the last selected EF with the Close EF command.
	 * @throws CardException 
	 */
	public void closeEF() throws CardException, UnsupportedVersionException{
		// Four-byte case 1 command 80 17 00 00, with no data and no Le.
		byte[] closeEFCommand = new byte[4];
		closeEFCommand[0] = (byte)0x80;
		closeEFCommand[1] = (byte) 0x17;
		sendCommand(closeEFCommand);
	}

	/**
	 * Gets the list of the keys stored in the internally active DF.
	 *
	 * @return Infos of the keys
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract AkisKey[] getKeyInfos() throws AkisException, CardException, UnsupportedVersionException;

    /**
	 * Gets the key no that has maximum value.
	 * @return max keyID
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract int getMaxKeyID() throws AkisException, CardException, UnsupportedVersionException;

	/**
	 * Gets the public exponent of an RSA Key, which is used in active DF.
	 *
	 * @param keyNo Specification number of the wanted Public Key to be read
	 * @return valid public exponent if it can be read
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract byte[] getPublicExponent(byte keyNo) throws AkisException, CardException, UnsupportedVersionException;

	/**
	 * Gets the modulus of an RSA Key, which is used in active DF.
	 *
	 * @param rsaKeyID Specification number of the wanted Public Key to be read
	 * @return valid modulus if it can be read
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract byte[] getModulus(byte rsaKeyID) throws AkisException, CardException, UnsupportedVersionException;

	/**
	 * Writes the private key value to card as akis private key rsa key object.
	 *
	 * @param fields Fields for the private exponent and modulus
	 * @param keyNo Key number to be used in operation
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
	public abstract void writePrivateKey(RSAKeyFields fields, int keyNo) throws AkisException, CardException, UnsupportedVersionException;

	/**
	 * Writes public key to card.
	 *
	 * @param fields Fields for the public exponent and modulus
	 * @param keyNo Key number to be used in operation
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
	public abstract void writePublicKey(RSAKeyFields fields, int keyNo) throws AkisException, CardException, UnsupportedVersionException;

	/**
	 * Writes the value of a B.A. Key to a key file.
	 *
	 * @param keyName Fields for the value of B.A. Key
     * @param keyNo Key number of the B.A. Key
     * @param retry Retry count
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
     */
	public abstract void writeBACKey(byte[] keyName, byte keyNo, byte retry) throws AkisException, CardException, UnsupportedVersionException;

	/**
	 * Writes the public key value to card as akis public key rsa object.
	 * @param pub Public Key object to be written to the card file
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 */	
	public void writePublicKey(RSAKey pub) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
    }

	/**
	 * Write the private key value to card as akis private rsa key object.
	 *
	 * @param pri Private Key object to be written to the card file
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 */
	public void writePrivateKey(RSAKey pri) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

	/**
	 * Writes a symmetric key (A.K.A secret key) value on a card.
	 *
	 * @param sec Symmetric Key object to be written to the card file
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void writeSymmetricKey(SymmetricKey sec) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

	/**
	 * Writes a password value on a card file.
	 *
	 * @param pin PIN object to be written to the card file
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void writePIN(PIN pin) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

	/**
	 * Reads an RSA public key with specification value from the selected file.
	 *
	 * @param keyID Specification number of the wanted Public Key to be read
	 * @return RSA Key object to be read from the card
	 * @throws CardException If an error occurs because of the smart card
	 */
	public RSAKey readPublicKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

	/**
	 * Reads an RSA private key with specification value from the selected file.
	 *
	 * @param keyID Specification number of the wanted Private Key to be read
	 * @return RSA Key object to be read from the card
	 * @throws CardException If an error occurs because of the smart card
	 */
	public RSAKey readPrivateKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

	/**
	 * Reads a symmetric key by its ID.
	 *
	 * @param keyID ID number of the Symmetric Key to be read
	 * @return Symmetric Key object read from the file
	 * @throws CardException If an error occurs because of the smart card
	 */
	public SymmetricKey readSymmetricKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

	/**
	 * Reads a password from the selected file.
	 *
	 * @param pinID ID number of either the PIN or the PUK to be read
	 * @return PIN/PUK object read from the card
	 * @throws CardException If an error occurs because of the smart card
	 */
	public PIN readPIN(byte pinID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

	/**
	 * Deactivates the status of an object (A.K.A. object blocking, rather than deletion) on a card.
	 *
	 * @param objectType Type of the object to be deactivated
	 * @param objectID ID of the object to be deactivated
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void deactivateObject(int objectType, byte objectID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Queries if the object corresponding to objectType and ID is active or not.
	 *
	 * @param objectType Type of the object to be queried
	 * @param objectID ID of the object to be queried
	 * @return boolean value that depends if the object is active or not.
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public boolean queryObject(int objectType, byte objectID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Deletes key by specification value in the currently activated DF.
	 *
	 * @param keyID Specification number of the wanted DF Key to be deleted
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract void deleteKey(int keyID) throws AkisException, CardException, UnsupportedVersionException;

	/**
	 * Deletes key by keyType and keyID values.
	 *
	 * @param keyType KeyType
	 * @param keyID Specification number of the wanted DF Key to be deleted
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void deleteKey(int keyType, byte keyID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Generates RSA KeyPair with modLen and Public Exponent value
	 *
	 * @param modLen Length of the modulus in bits
	 * @param pubExp Public Exponent of the Public key to be generated
	 * @param arrRec Access rule to be set by card
	 * @param specNumber ID of the key to be generated
	 * @return Object that carries public key value
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public RSAKey genKeyPair(int modLen, byte[] pubExp, ARR arrRec, byte specNumber) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

	/**
	 * Activates card by entering the "admin pin" on the card.
	 *
	 * @param admin Admin PIN to be entered to the card
	 * @throws CardException If an error occurs because of the smart card.
	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 */
	public abstract void activate(byte[] admin) throws CardException, UnsupportedVersionException;

	/**
	 * Activates card by entering the "admin pin" on the card.
	 *
	 * @param admin Admin PIN to be entered to the card
	 * @param type Activation type
	 * @throws CardException If an error occurs because of the smart card.
	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 */
	public void activate(byte[] admin,ActivationType type) throws CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

	/**
	 * Inserts the init PIN to the card
	 *
	 * @param init Initialization PIN
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract void verifyInit(byte[] init) throws CardException, UnsupportedVersionException;

	/**
	 * Inserts the Perso PIN to the card
	 *
	 * @param perso Personalization PIN
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract void verifyPerso(byte[] perso)throws CardException, UnsupportedVersionException;

	/**
	 * PUT DATA command is used for loading data (such as a cryptographic key) into an entity.
	 *
	 * @param p1p2 P1:P2 of the command
	 * @param data Data to be placed onto the card
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract void putData(P1P2 p1p2, byte[] data) throws CardException;

	/**
	 * The GET DATA command retrieves the data contained in a single primitive BER-TLV data object.
	 *
	 * @param tag the BER-TLV tag whose data content object is to be retrieved
	 * @return The data returned from the smart card that is requested by the tag
	 * @throws AkisException If card returns an error during the operation
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract byte[] getData(byte tag) throws AkisException, CardException;

	/*
	 * Returns the serial # of the Akis card. Falls back to GET DATA if the card rejects the KartTest command.
	 */
	public byte[] getSerial() throws AkisException, CardException {
		// Only an AkisException from KartTest leads to the fallback; a CardException goes straight
		// to the caller. The fallback here is getSerialGetData.
		byte[] serial;
		try{
			serial = getSerialByKartTest();
		}catch(AkisException ex){
			serial = getSerialGetData();
		}
		return serial;
	}
	/*
	 * Returns Avestos card serial which can be used in activation 
	 */	
	public byte[] getSerialForActivation() throws AkisException, CardException {
		// Same order as getSerial, but the fallback here is getSerialGetDataForActivation.
		byte[] serial;
		try{
			serial = getSerialByKartTest();
		}catch(AkisException ex){
			serial = getSerialGetDataForActivation();
		}
		return serial;
	}
	// Reads the serial with the KartTest command (INS 1B)
	protected byte[] getSerialByKartTest() throws AkisException, CardException {
		ResponseAPDU response = null;
		// Case 2 command 80 1B 00 11 00: no data and Le 0x00, so the card may return up to 256
		// bytes.
		byte[] getSerialCommand = new byte[5];
		getSerialCommand[0] = (byte)0x80;
		getSerialCommand[1] = (byte)0x1B;
		getSerialCommand[3] = (byte)0x11;
		response = sendCommand(getSerialCommand);
		return response.getData();
	}

	protected abstract byte[] getSerialGetData()throws AkisException, CardException;
	protected abstract byte[] getSerialGetDataForActivation()throws AkisException, CardException;
	
	/**
	 * Returns the life cycle of the Akis card.
	 * @return LifeCycle
	 * @throws AkisException
	 * @throws CardException
	 */
	public LifeCycle getLifeCycle() throws AkisException, CardException{	
		byte bLifeCycle = 0;
		byte[] bellekData = null; // holds data returned by card.
		/* 
		 * The card answers GET DATA with 6E00 while it is in the activation phase.
		 */
		try{
			// The card answers 6E00 in the activation phase, which the handler below maps to
			// ACTIVATION.
			bellekData = getData(GetDataModes.memory);			
			// Memory data shorter than 7 bytes is rejected, so a phaseBytePosition from 0 to 6
			// always indexes inside the array. This RuntimeException is not caught by the
			// AkisException handler below.
			if(bellekData.length < 7)
				throw new RuntimeException("Phase can not be recognized. Returned data is not in expected length.");
		}catch(AkisException ex){
			// 6E00 is read as the activation phase only when a version is set. With a null
			// version, or for any other status, the AkisException goes to the caller.
			if(ex.getErrorCode()==0x6E00 && version != null)
				return LifeCycle.ACTIVATION;
			throw ex;
		}
		// phaseBytePosition is set by the subclass. A value of 7 or more can still run past data
		// that is only 7 bytes long.
		bLifeCycle = bellekData[phaseBytePosition];
		LifeCycle faz = LifeCycle.getLifeCycle(bLifeCycle);
		// A byte that LifeCycle does not recognise ends in a RuntimeException rather than a null
		// result.
		if(faz==null)
            throw new RuntimeException("Phase can not be recognized.");
		
		return faz;
	}
	
	/**
	 * Returns the number of free bytes currently present in the card.
	 * @return int number of free bytes
	 * @throws AkisException
	 * @throws CardException
	 */
	public abstract int getEmptyMemory() throws AkisException, CardException;
	
	/**
	 * Returns the avestos card version
	 * @return Avestos card version
	 */
	public Version getVersion() {
		return version;
	}

	/**
	 * Returns the card manufacturer.
	 * @see Manufacturer
	 * @return Card manufacturer
	 */
	public Manufacturer getManufacturer() {
		return manufacturer;
	}

	
	/**
	 * Gets the FID of the file selected by its AID
	 * @param AID AID of the file
	 * @return FID of the selected file
	 * @throws AkisException
	 * @throws CardException
	 */
	public byte[] getFID(byte[] AID) throws AkisException, CardException{
		// Selects a file by name (SELECT with P1 04) and takes its FID from the returned FCI. For
		// example, a 7-byte AID gives a 13-byte command: 00 A4 04 00 07 <AID> FF.
		int len = AID.length;
		byte[] selectFileByAID = new byte[6+len];
		byte[] selectHeader = new byte[4];
		selectHeader[1] = (byte)0xA4;
		selectHeader[2] = (byte)0x04;
		// The length is cast to a byte, so the AID is expected to be at most 255 bytes. This local
		// LC also hides the LC offset field inside this method.
		byte LC = (byte)len;
		byte LE = (byte)0xFF;
		System.arraycopy(selectHeader, 0, selectFileByAID, 0, 4);
		selectFileByAID[4] = LC;
		System.arraycopy(AID, 0, selectFileByAID, 5, len);
		selectFileByAID[5+len] = LE;
		byte [] data = null;	
		byte [] FID = null;
		// The current selection is reset to the MF before the select by name is sent.
		selectMF();
		
		ResponseAPDU response = sendCommand(selectFileByAID);
		data = response.getData();
		if(data==null){
			throw new RuntimeException("FID cannot be read. Select File Response data is NULL.");
		}	
		// The first byte equal to 0x83 is taken as the FID tag. The byte after it is skipped as
		// the length, and the next two bytes form the FID. A 0x83 among the last three bytes makes
		// data[i+2] or data[i+3] throw ArrayIndexOutOfBoundsException.
		for(int i = 0; i<data.length; i++){
			if(data[i] == (byte) 0x83){ // FID tag of the FCI, followed by length and the 2 byte FID
				FID = new byte[2];
				FID[0] = data[i+2];
				FID[1] = data[i+3];
				break;
			}		
		}
			
		// An FCI with no 0x83 ends in a RuntimeException, not an AkisException.
		if(FID != null)
			return FID;
		else
			throw new RuntimeException("FID cannot be read parsed from returned FCI.");
	}
	
	// Returns the first FID between 2F10 and 2F2F that has no file under the active DF
	public byte[] getNextCertFID () throws CardException
	{
		// Probes FIDs 2F10 up to 2F2F under the active DF and returns the first one whose select
		// fails with 6A82. A probe that succeeds selects that file, so the current selection may
		// change as a side effect of this call.
		boolean fileFound = false;
		byte[] certValueFID = {0x2f, 0x0f};
		while(fileFound == false)
		{
			// The counter is incremented before the first probe, so the search starts at 2F10, not
			// 2F0F.
			certValueFID[1]++;
			// After 2F2F the next value is 0x30, which ends the search with AkisException code
			// 0x6403. The byte cannot overflow, since it stops at 0x30.
			if(certValueFID[1] >= 0x30)
				throw new AkisException(0x6403L);
			try
				{
				// Any other AkisException status is passed over and the next FID is tried; only
				// 6A82 counts as free. A CardException from the reader ends the search.
				selectEFUnderDF(certValueFID);
				}
			catch(AkisException e)
				{
					// file not found: this FID is free
					if(e.getErrorCode() == 0x6A82L)
						fileFound = true;
				}
		}
		// The probed array itself is returned. It is created fresh on each call.
		return certValueFID;
	}
	
	/**
	* Formats the card
	* @param encrypted_ba 16 byte key data sent with the format command
	* @param toInitialization defines if card will be formatted to initialization phase(true) or not
	* @throws AkisException
	* @throws CardException
	* @throws UnsupportedVersionException
	*/
	public void format(byte[] encrypted_ba, boolean toInitialization) throws AkisException, CardException, UnsupportedVersionException{
		// Fixed 21-byte command: header 80 40 00 P2, Lc 0x10, then 16 key bytes.
		byte[] formatCommand = new byte[21];
		formatCommand[0] = (byte)0x80;
		formatCommand[1] = (byte)0x40;
		formatCommand[2] = (byte)0x00;
		// P2 0x01 formats to the initialization phase; 0x02 is used otherwise.
		if(toInitialization) 
			formatCommand[3] = (byte)0x01;
		else 
			formatCommand[3] = (byte)0x02;
		formatCommand[4] = (byte)0x10;
		// Only the first 16 bytes of encrypted_ba are sent. A shorter array makes System.arraycopy
		// throw IndexOutOfBoundsException before anything reaches the card.
		System.arraycopy(encrypted_ba, 0, formatCommand, 5, 16);
		sendCommand(formatCommand);
	}
	
	/**
	* Formats the card to initalization phase.
	* @param arrMF MF information to be used in format command
	* @throws AkisException
	* @throws CardException
	* @throws UnsupportedVersionException
	*/
	public void format(byte[] arrMF) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

	/**
	* Formats the card to initalization phase.
	* @param arrMF MF information to be used in format command
	* @param recordNo Record number
	* @throws AkisException
	* @throws CardException
	* @throws UnsupportedVersionException
	*/
	public void format(byte[] arrMF, byte recordNo) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

	/**
	 * Changes the card phase to admin after verifying the admin PIN.
	 *
	 * @param adminPIN Administrator PIN
	 * @throws AkisException
	 * @throws CardException
	 * @throws UnsupportedVersionException
	 */
	public void changePhaseToAdmin(byte[] adminPIN) throws AkisException, CardException, UnsupportedVersionException{
		// Order matters: the MF is selected, then the admin PIN is verified as already formatted,
		// and only then is 80 09 00 02 sent. A failing verify throws, so no phase change is
		// attempted.
		selectMF();
		verify(adminPIN, true);
		byte[] changePhase = new byte[4];
		changePhase[0] = (byte)0x80;
		changePhase[1] = (byte)0x09;
		changePhase[3] = (byte)0x02;
		sendCommand(changePhase);
	}

	/**
	 * Changes the card phase to operation.
	 *
	 * @throws AkisException
	 * @throws CardException
	 * @throws UnsupportedVersionException
	 */
	public void changePhaseToOperation() throws AkisException, CardException, UnsupportedVersionException{
		// Unlike changePhaseToAdmin, no PIN is verified here. P2 0x01 is sent instead of 0x02.
		selectMF();
		byte[] changePhase = new byte[4];
		changePhase[0] = (byte)0x80;
		changePhase[1] = (byte)0x09;
		changePhase[3] = (byte)0x01;
		sendCommand(changePhase);
	}
    
    /**
	 * Terminate card usage. Please note that it is different from changePhaseToOperation 
	 * @throws AkisException
	 * @throws CardException
	 */
	public void terminateCardUsage() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

	/**
	 * The command returns challenge.
	 *
	 * @param challengeLength length of the challenge
	 * @return byte array that holds random bytes
	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract byte[] getChallenge(int challengeLength) throws AkisException, CardException, UnsupportedVersionException;
	
	/**
	 * The command verifies PIN value.
	 *
	 * @param pin value
	 * @param isFormatted true if pin is formatted according to ISO7816
	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract void verify(byte[] pin, boolean isFormatted) throws AkisException, CardException, UnsupportedVersionException;

	/**
	 * The command verifies PIN value by using the pinpad of the reader.
	 *
	 * @param pinNo reference no of PIN
	 * @param isFormatted true if pin is formatted according to ISO7816
	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract void verifyWithPinPad(byte pinNo, boolean isFormatted) throws AkisException, CardException, UnsupportedVersionException;

	/**
	 * The command verifies submitted PIN value. isFormatted determines whether smart card software 
	 * needs to format the PIN value before sending to the smart card.
	 *
	 * @param pinNo PIN number of one of the password objects in the card
	 * @param pin value
	 * @param isFormatted true if pin is formatted according to ISO7816
	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
 	 */
	public abstract void verify(byte pinNo, byte[] pin, boolean isFormatted) throws AkisException, CardException, UnsupportedVersionException;
	
	/**
	 * Resets the user authentication by sending a logout command to the card.
	 *
	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void logout() throws CardException, UnsupportedVersionException {
		// Case 1 command 80 1A 01 00, with P1 0x01 and no data.
		byte[] logout = new byte[4];
		logout[0] = (byte)0x80;
		logout[1] = 0x1A;
		logout[2] = 0x01;
		sendCommand(logout);
	}

	/**
	 * Changes the DF password specified by PIN number
	 *
	 * @param pinNo PIN number of one of the DF Password objects in the card (except admin password)
	 * @param oldPIN Old PIN of the password in the card's one of the DF Passwords (objects) 
	 * @param newPIN New PIN of the password in the card's one of the DF Passwords (objects)
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 * 
	 */
	public abstract void changeDFPIN(byte[] pinNo, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException;
	
	/**
	 * Changes the DF PUK specified by PUK number
	 *
	 * @param pukNo PUK number of one of the DF PUK objects in the card
	 * @param oldPUK Old PUK of the PUK in the card's one of the DF PUKs (objects) 
	 * @param newPUK New PUK of the PUK in the card's one of the DF PUKs (objects)
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 * 
	 */
	public abstract void changeDFPUK(byte[] pukNo, byte[] oldPUK, byte[] newPUK) throws AkisException, CardException, UnsupportedVersionException; 

	/**
	 * Changes the MF password specified by PIN number
	 *
	 * @param pinNo PIN number of one of the MF Password objects in the card (except admin password)
	 * @param pin PIN data of the MF password to change
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 * 
	 */
	public abstract void changeMFPIN(byte[] pinNo, byte[] pin) throws AkisException, CardException, UnsupportedVersionException; 
	
	/**
	 * Changes the MF PUK specified by PUK number
	 *
	 * @param pukNo PUK number of one of the MF PUK objects in the card
	 * @param oldPUK Old PUK of the PUK in the card's one of the MF PUKs (objects) 
	 * @param newPUK New PUK of the PUK in the card's one of the MF PUKs (objects)
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 * 
	 */
	public abstract void changeMFPUK(byte[] pukNo, byte[] oldPUK, byte[] newPUK) throws AkisException, CardException, UnsupportedVersionException;

	/**
	 * Changes the DF password specified by PIN number
	 *
	 * @param pinNo PIN number of one of the DF Password objects in the card (except admin password)
	 * @param oldPIN Old PIN of the password in the card's one of the DF Passwords (objects) 
	 * @param newPIN New PIN of the password in the card's one of the DF Passwords (objects)
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 * 
	 */
	public void changeDFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}

	/**
	 * Changes the MF password specified by PIN number.
	 *
	 * @param pinNo PIN number of one of the MF Password objects in the card (except admin password)
	 * @param oldPIN Old PIN of the password in the card's one of the MF Passwords (objects) 
	 * @param newPIN New PIN of the password in the card's one of the MF Passwords (objects)
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 * 
	 */
	public void changeMFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}

	/**
	 * Unlocks the DF PIN with the given PUK
	 *
	 * @param pukNo PUK number of one of the DF PUK objects in the card
	 * @param PUK PUK value
	 * @param newPIN New PIN value
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
 	 * 
	 */
	public abstract void unlockDFPIN(byte[] pukNo, byte[] PUK, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException;
	
	/**
	 * Unlocks the MF PIN with the given PUK
	 *
	 * @param pukNo PUK number of one of the MF PUK objects in the card
	 * @param PUK PUK value
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
 	 * 
	 */
	public abstract void unlockMFPIN(byte[] pukNo, byte[] PUK) throws AkisException, CardException, UnsupportedVersionException; 
	
	/**
	 * Unlocks the DF PIN specified by PIN number with the given PUK
	 *
	 * @param pukNo PUK number of one of the DF PUK objects in the card
	 * @param PUK PUK value
	 * @param pinNo PIN number of one of the DF PIN objects in the card (except admin password)
	 * @param newPIN New PIN value
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
 	 * 
	 */
	public void unlockDFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}
	
	/**
	 * Unlocks the MF PIN specified by PIN number with the given PUK
	 *
	 * @param pukNo PUK number of one of the MF PUK objects in the card
	 * @param PUK PUK value
	 * @param pinNo PIN number of one of the MF PIN objects in the card (except admin PIN)
	 * @param newPIN New PIN value
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
 	 * 
	 */
	public void unlockMFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}
	
	/**
	 * Internal authentication with the given algorithms and keys.
	 * @param signAlg PKI algorithm type
	 * @param hashAlg HASH Algorithm type
	 * @param pub Public Key of the Message sender 
	 * @param keyNo Key number used for decryption or signature at the card
	 * @param data	Data to be signed
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 * @return	authentication result returned by the card
	 */
	public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] pub, byte keyNo, byte[] data) throws AkisException, CardException, UnsupportedVersionException{
        throw new UnsupportedVersionException();
    }

	/**
	 * Internal authentication with the given algorithms and key.
	 * @param signAlg PKI algorithm type
	 * @param hashAlg HASH Algorithm type
	 * @param keyNo Key number used for decryption or signature at the card
	 * @param data	Data to be signed
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 * @return	authentication result returned by the card
	 */
	public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte keyNo, byte[] data) throws AkisException, CardException, UnsupportedVersionException{
        throw new UnsupportedVersionException();
    }
	
	/**
	 * External authentication with the given algorithms and keys.
	 * @param signAlg PKI algorithm type
	 * @param hashAlg HASH Algorithm type
	 * @param pub Public Key of this Message sender 
	 * @param keyRef Key number used for decryption or signature at the card
	 * @param data	Data to be signed
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 */
	public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] pub, byte keyRef, byte[] data) throws AkisException, CardException, UnsupportedVersionException{
        throw new UnsupportedVersionException();
    }
	
	/**
	 * External authentication with the given algorithms and role key.
	 * @param signAlg PKI algorithm type
	 * @param hashAlg HASH Algorithm type
	 * @param pubRole Public Key of the role
	 * @param data	Data to be signed
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 */
	public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] pubRole, byte[] data) throws AkisException, CardException, UnsupportedVersionException{
        throw new UnsupportedVersionException();
    }
	
	/**
	 * External authentication with the given algorithms and key.
	 * @param signAlg PKI algorithm type
	 * @param hashAlg HASH Algorithm type
	 * @param keyId Key number used for decryption or signature at the card
	 * @param data	Data to be signed
 	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 * @return	authentication result returned by the card
	 */
	public byte[] externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte keyId, byte[] data) throws AkisException, CardException, UnsupportedVersionException{
        throw new UnsupportedVersionException();
    }
	
	/**
	 * Manage security environment command.
	 *
	 * @param data reference data of the command
	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
	 */
	public abstract void mse(byte data) throws AkisException, CardException, UnsupportedVersionException;
	
	/**
	 * Manage security environment SET command. Tag values if there are any must be respected while constructing the data byte array.
	 *
	 * @param p1
	 * @param p2
	 * @param data
	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void mseSet(byte p1, byte p2, byte[] data) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}
	
	/**
	 * The command is used to perform an operation on the data contained in the command or response data unit and to generate a response data unit for the command. The data specific to the operation is in the data field of the command data unit or response data unit. Examples of operations are signing, decrypting, encrypting, and generating hash-code.
	 *
	 * @param p1p2 P1:P2 for PSO commands. It can be different for different cards or firmwares.
	 * @param data data to be processed
	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
	 * @return result of the operation
	 */
	public abstract byte[] pso(P1P2 p1p2, byte[] data) throws AkisException, CardException, UnsupportedVersionException;
	
	/**
	 * The command returns a Signed value.
	 *
	 * @param data
	 *			  byte array of digest information
	 * @param keyID key reference for the key to be used
	 * @return Signed value
	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 */
	public abstract byte[] sign(byte[] data, byte keyID) throws AkisException, CardException, UnsupportedVersionException;
	
	public byte[] sign(Algorithm signAlg, Algorithm hashAlg, byte keyID, byte[] data) throws AkisException, CardException, UnsupportedVersionException{
        throw new UnsupportedVersionException();
    }

	/**
	 * Decrypts data with a key on the smart card.
	 *
	 * @param decAlg decryption algorithm id
	 * @param hashAlg Hash algorithm id
	 * @param keyID key reference
	 * @param data data to be decrypted
	 * @throws AkisException If card returns an error during the operation.
	 * @throws CardException If an error occurs because of the smart card
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 * @return decrypted data
	 */
	public byte[] decrypt(Algorithm decAlg, Algorithm hashAlg, byte keyID, byte[] data) throws AkisException, CardException, UnsupportedVersionException{
        throw new UnsupportedVersionException();
    }
	
	/**
	 * Verifies a CV certificate
	 * @param signAlg
	 * @param hashAlg
	 * @param mf_cvc CV certificate to be verified
	 * @throws AkisException
	 * @throws CardException
	 * @throws UnsupportedVersionException
	 */
	public void verifyCertificate(Algorithm signAlg, Algorithm hashAlg, byte[] mf_cvc) throws AkisException, CardException, UnsupportedVersionException{
        throw new UnsupportedVersionException();
    }

	/**
	 * Verifies a CV certificate with the given public key reference
     * @param signAlg
     * @param hashAlg
	 * @param keyref Public key Reference
	 * @param cv_cert CV certificate to be verified
	 * @throws AkisException
	 * @throws CardException
	 * @throws UnsupportedVersionException
	 */
	public void verifyCertificate(Algorithm signAlg, Algorithm hashAlg, byte[] keyref, byte[] cv_cert) throws AkisException, CardException, UnsupportedVersionException{
        throw new UnsupportedVersionException();
    }

	/**
	 * Returns the supported mechanism identifiers. The last entry is left 0.
	 * @return mechanism identifiers
	 */
	public long[] getMechanisms() {
		// Nine slots but only eight are filled; slot 8 keeps the 0 from array creation. Slots 0
		// and 1 hold the same value, so there are seven distinct non-zero identifiers. A new array
		// is built on each call.
		long[] mechanisms = new long[9];
		mechanisms[0] = 0x1L;
		mechanisms[1] = 0x1L;
		mechanisms[2] = 0x121L;
		mechanisms[3] = 0x132L;
		mechanisms[4] = 0x220L;
		mechanisms[5] = 0x250L;
		mechanisms[6] = 0x270L;
		mechanisms[7] = 0x210L;
		return mechanisms;
	}
	
	/**
	 * Activates the secure messaging by generating the secure messaging key.
	 *
	 * @throws CardException
	 */
	public void activateSecureMsging() throws CardException, UnsupportedVersionException{
		// Order matters: the key-generating key is chosen before the session key is derived. The
		// flag is set only after both steps succeed. Any command sent during these steps therefore
		// goes out unencrypted through sendCommand, and an exception leaves secure messaging off.
		decideSecureMessageKeyGeneratingKey();
		generateSecureMessagingKey();
        isSecureMessagingActive = true;
	}
	
	/**
	 * Activates the secure messaging by generating the secure messaging key from the document data.
	 *
     * @param documentNumber Document number
	 * @param birthDate Date of Birth
	 * @param expireDate Date of Expiry
	 * @throws CardException
	 */
	public void activateSecureMsging(String documentNumber, String birthDate, String expireDate) throws CardException, UnsupportedVersionException{
        throw new UnsupportedVersionException();
	}

	/** 
	 * Activates the secure messaging with device authentication.
	 * @param KICC key data of the ICC
     * @param RICC random of the ICC
     * @param KIFD key data of the IFD
     * @param RIFD random of the IFD
	 * @throws CardException If an error occurs because of the smart card
	 */
	public void activateSecureMsgingDeviceAuth(byte[] KICC, byte[] RICC, byte[] KIFD, byte[] RIFD) throws CardException, UnsupportedVersionException{
        throw new UnsupportedVersionException();
	}

	/**
	 * Disables the secure messaging for secure operations.
	 * @throws CardException
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 */
	public void deactivateSecureMsging() throws CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}

	/**
	 * Activates the secure messaging by generating the secure messaging key.
	 * @throws CardException
 	 * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 */
	public void activateSecureMsgingMethod2(byte refPrKICC) throws CardException, UnsupportedVersionException{
		// Same as activateSecureMsging but without choosing the key-generating key first. The flag
		// is again set only after key generation succeeds.
		generateSecureMessagingKey();
        isSecureMessagingActive = true;
	}
	
	/**
	 * Decides the key used for generating the secure messaging key.
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 */
	protected abstract void decideSecureMessageKeyGeneratingKey() throws AkisException, CardException, UnsupportedVersionException;
	
	
	/**
	 * Creates and stores the secure messaging key.
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 */
	protected abstract void generateSecureMessagingKey() throws AkisException, CardException, UnsupportedVersionException;
	
	/**
	 * Creates and stores the secure messaging key from the document data.
	 * 
     * @param   documentNumber Document number
	 * @param   birthDate Date of Birth
	 * @param   expireDate Date of Expiry
	 * @throws AkisException
	 * @throws CardException
     * @throws UnsupportedVersionException If the operation is not supported on the card version.
	 */
	protected abstract void generateSecureMessagingKey(String documentNumber, String birthDate, String expireDate) throws AkisException, CardException, UnsupportedVersionException;
	
	/**
	 * Creates the byte array that is going to be sent to the card as a command for secure messaging session.
     * @param challenge random value retrieved by get challenge
	 * @return byte array to be sent to card for mutual authentication
	 * @throws AkisException
	 * @throws CardException
	 */
	protected abstract byte[] exchangeChallenge(byte[] challenge) throws AkisException, CardException;
	
	/**
	 * Creates the decrypted command due to the encrypted message retrieved from the card
	 * @param encrypted encrypted response
	 * @return decrypted data
	 * @throws AkisException
	 */
	protected abstract byte[] createDecryptedCommand(byte[] encrypted) throws AkisException;

    /**
	 * Creates the encrypted command due to the unencrypted message to be sent
     * @param command byte array to be encrypted
	 * @return encrypted command
	 * @throws AkisException
	 */
	protected abstract byte[] createEncryptedCommand(byte[] command) throws AkisException;
	
	/**
	 * Sends custom command through the control channel.
     * @param command byte array to be sent
     * @return response bytes
	 * @throws Exception if any
	 */
	public byte[] sendCommandWithControl(byte[] command) throws Exception {
		// Goes through the channel's control path instead of transmit. No status-word check or GET
		// RESPONSE chaining happens here, and the bytes from control() are returned as they come.
		byte[] response = null;
		
		if(isLoggingActive)
			logger.log(Level.INFO,"COMMAND: " + Conversions.hexBytetoHexString(command));
		
		if(isSecureMessagingActive) {
			byte[] encrypted = createEncryptedCommand(command);
			if(isLoggingActive)
				logger.log(Level.INFO,"ENC_COMMAND: " + Conversions.hexBytetoHexString(encrypted));
			// In this branch the response is not logged.
			response = mCardChannel.control(encrypted);
			
			
		} else {
			response = mCardChannel.control(command);
			if(isLoggingActive)
				logger.log(Level.INFO,"RESPONSE: " + Conversions.hexBytetoHexString(response));
		}
		
		return response;
	}

	/**
	 * Sends the information to the card according to the command type. 
	 * 
     * @param command byte array to be sent
     * @return response of the card
     * @throws CardException If an error occurs because of the smart card
     * @throws AkisException if card returns an error during the operation
     */
	public ResponseAPDU sendCommand(byte[] command) throws CardException, AkisException {
		// Every command of this class ends here. Callers only ever get back a 9000 response, with
		// one exception: GET DIRECTORY (INS 0x18) returns its 61xx answers so that dir() can page
		// through them itself. Any other status word becomes an AkisException carrying that
		// status.
		ResponseAPDU response = null;
		
		// The plain command is logged before any encryption, so the log shows the command as built
		// even under secure messaging.
		if(isLoggingActive)
			logger.log(Level.INFO," COMMAND: " + Conversions.hexBytetoHexString(command));

		if(isSecureMessagingActive) {
			byte[] encrypted = createEncryptedCommand(command);
			if(isLoggingActive)
				logger.log(Level.INFO,"ENC_COMMAND: " + Conversions.hexBytetoHexString(encrypted));
			response = mCardChannel.transmit(new CommandAPDU(encrypted));
			// A bare two-byte answer holds only a status word and no protected payload, so a
			// non-9000 status is raised here before decryption. A bare 9000 still goes through
			// createDecryptedCommand.
			if(response.getBytes().length == 2 && response.getSW() != 0x9000)
				throw new AkisException(response.getSW());
			
			if(isLoggingActive)
				logger.log(Level.INFO,"ENC_RESPONSE: " + Conversions.hexBytetoHexString(response.getBytes()));
			// From here on the response is the decrypted form, and the status-word checks below
			// run on it, not on the bytes from the channel.
			response = new ResponseAPDU(createDecryptedCommand(response.getBytes()));
		} else {
			response = mCardChannel.transmit(new CommandAPDU(command));
		}
		
		if(isLoggingActive)
			logger.log(Level.INFO,"RESPONSE: " + Conversions.hexBytetoHexString(response.getBytes()));

		if(response == null) {
			throw new RuntimeException("Response is NULL");
		}
		
		byte[] returnData = null;
		
		/* Fetch the remaining data with GET RESPONSE while the card answers 61xx, except for GET DIRECTORY */
		while(response.getSW() >= 0x6100 && response.getSW() <= 0x61FF && command[INS] != (byte) 0x18) {
			ResponseAPDU getResp;
			{
				// getResponse goes back through sendCommand. Chained 61xx answers to the GET
				// RESPONSE itself are therefore gathered in that nested call, and a failing status
				// is thrown from there, so this loop normally runs once. Under secure messaging
				// the GET RESPONSE is encrypted like any other command.
				getResp = getResponse((byte) (response.getSW2()));
				byte[] temp = getResp.getData();
				byte[] tempReturnData = response.getData();
				// For example, a first answer of 10 data bytes with 6120, followed by 32 bytes
				// with 9000, gives returnData of 42 bytes.
				returnData = new byte[tempReturnData.length + temp.length];
				System.arraycopy(tempReturnData, 0, returnData, 0, tempReturnData.length);
				System.arraycopy(temp, 0, returnData, tempReturnData.length, temp.length);
			}
			response = new ResponseAPDU(getResp.getBytes());
		}

		if(returnData != null) {
			// The status words of the partial answers are not kept, so a 9000 is appended to the
			// merged data; 42 data bytes become a 44-byte response.
			byte[] resp = new byte[returnData.length + 2];
			System.arraycopy(returnData, 0, resp, 0, returnData.length);
			resp[resp.length - 2] = (byte) 0x90;
			resp[resp.length - 1] = (byte) 0x00;
			response = new ResponseAPDU(resp);
		}

		// Only GET DIRECTORY may leave with SW1 0x61. dir() reads SW2 from it to request the next
		// block.
		if(command[INS] == (byte) 0x18 && response.getSW1() == 0x61){
			return response;
		}

		if(response.getSW() != 0x9000) {
			throw new AkisException(response.getSW());
		}
			
		return response;
	}
	
	/**
	 * Sends GET RESPONSE to fetch the remaining response data
     * @param Le : Le
	 * @return response from card
	 * @throws AkisException
	 * @throws CardException
	 */
	public ResponseAPDU getResponse (byte Le) throws  AkisException, CardException{
		// GET RESPONSE is 00 C0 00 00 Le. With Le 0x00 the card may return up to 256 bytes, as ISO
		// 7816-4 defines.
		byte[] getResponse = new byte[5];
		getResponse[1] = (byte)0xC0;
		getResponse[4] = Le;
		return sendCommand(getResponse);
	}

	/**
	 * initializes logging attributes, creates file handler to be used and start logging the APDU sends and receives
     * @param logPath : destination location to be used in creating file handler
	 */
	public void activateCommandLogging(String logPath) {
		// logger is static, so all instances share it. Each call adds one more FileHandler to the
		// "AkisLog" logger.
		logger = Logger.getLogger("AkisLog");
		FileHandler fh;
	      try {

	        // This block configure the logger with handler and formatter
	        fh = new FileHandler(logPath, true);
	        logger.addHandler(fh);
	        logger.setLevel(Level.INFO);
	        fh.setFormatter(new LogFormatter());

	      } catch (Exception e) {
	      }
		// If the FileHandler cannot be created, the exception is ignored and logging still turns
		// on, using the logger's other handlers.
		logger.info("\n\n #####  START  ##### \n\n");
		isLoggingActive = true;
	}

    public abstract void externalAuthenticatePure(Algorithm signAlg, Algorithm hashAlg, byte[] pub, byte keyRef, byte[] data) throws Exception;
    public abstract byte[] generateMseData(Algorithm signAlg, Algorithm hashAlg,byte[] pub, byte keyRef, AuthenticationType authType) throws Exception;
}
