package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.util.List;

import javax.smartcardio.CardException;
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
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileDescriptor;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileTypes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Manufacturer;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PIN;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SDOHeader;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SymmetricKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

/**
 *
 * Akis 2.0 komutlarini gerceklestirmeyi saglar.
 *
 */
public class CommandsV20 extends AbstractAkisCommands {

    protected byte                       deletableKeyType        = (byte)0x00;
    protected byte                       undeletableKeyType      = (byte)0x01;

    /**
     * Secure-messaging session state. generateSecureMessagingKey replaces these arrays and
     * deactivateSecureMsging zeroes them.
     */
    protected byte[]                     K_SM_ENC                = new byte[32];
    protected byte[]                     K_SM_MAC                = new byte[32];
    protected byte[]                     SSC                     = new byte[16];

	public CommandsV20(ICommandTransmitter trans, Version vers) {
		super(trans, vers);

        // getLifeCycle reads the phase byte at this index of the memory info.
        this.phaseBytePosition          = 3;
        fileAccessRules                 = new FileAccessRules((byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x00);
        fileTypes                       = new FileTypes((byte) 0x01, (byte) 0x01, (byte) 0x01, (byte) 0x01);

        putDataParam.cardLabel          = new P1P2((byte) 0x01, (byte) 0x06);
        putDataParam.userInfo           = new P1P2((byte) 0x01, (byte) 0x09);
        putDataParam.setBaudRate        = new P1P2((byte) 0x01, (byte) 0x0A);
        putDataParam.company            = new P1P2((byte) 0x01, (byte) 0x0D);
        putDataParam.applicationUnit    = new P1P2((byte) 0x01, (byte) 0x0E);
        putDataParam.cardSerialNumber   = new P1P2((byte) 0x01, (byte) 0x0F);
        putDataParam.currentDate        = new P1P2((byte) 0x01, (byte) 0x10);
        putDataParam.atrOptionalBytes   = new P1P2((byte) 0x01, (byte) 0x11);

        // These pairs are read by sign (cds), decrypt (dec) and verifyCertificate (cer) through
        // pso.
        pso_param.cds                   = new P1P2((byte) 0x9E, (byte) 0x9A);
        pso_param.vds                   = new P1P2((byte) 0x00, (byte) 0xA8);
        pso_param.ccc                   = new P1P2((byte) 0x8E, (byte) 0x80);
        pso_param.vcc                   = new P1P2((byte) 0x00, (byte) 0xA2);
        pso_param.enc                   = new P1P2((byte) 0x86, (byte) 0x80);
        pso_param.dec                   = new P1P2((byte) 0x80, (byte) 0x82);
        pso_param.hash                  = new P1P2((byte) 0x90, (byte) 0x80);
        pso_param.cer                   = new P1P2((byte) 0x00, (byte) 0xAE);
	}


    /**
     * Dosya, dizin yaratmak icin kullanilir.
	 * @param fci File Control Information (Dosya Kontrol Bilgisi).
	 * @throws AkisException
	 * @throws CardException
	 * @throws UnsupportedVersionException
	 */
    public void createFile(FCI fci) throws AkisException, CardException, UnsupportedVersionException {

        // Paket başındaki standart değerler
        byte[] createFileTmpl = new byte[] {(byte) 0x00, (byte) 0xE0, (byte) 0x00, (byte) 0x00, 0};
        // The whole FCP is built in this fixed 100-byte buffer, so all tags added below together
        // have to fit in it.
        byte[] taggedFci = new byte[100];

        int i = 0, len = 0;
        
        // FDB and ARR are required. FID, FCI_FID, DF name, SFI and length are optional.
        if(fci == null || fci.getFDB() == null || fci.getARR() == null)
            throw new RuntimeException("Invalid parameter");

        byte fileType = fci.getFDB()[0];
        
        //FCP
        taggedFci[i++] = FCI.FCP_62;
        // Placeholder for the FCP length, filled in at the end once i is known.
        taggedFci[i++] = 0x00;

        taggedFci[i++] = (byte)0x82;
        // The FDB is copied whole using its array length, but fileType only looks at its first
        // byte.
        taggedFci[i++] = (byte)fci.getFDB().length;
        System.arraycopy(fci.getFDB(), 0, taggedFci, i, fci.getFDB().length);
        i += fci.getFDB().length;

        // Fid
        if(fci.getFID() != null) {
            taggedFci[i++] = (byte)0x83;
            taggedFci[i++] = (byte)0x02;
            // Only the first two bytes of FID are used.
            taggedFci[i++] = fci.getFID()[0];
            taggedFci[i++] = fci.getFID()[1];
        }

        // File control informations
        if(fci.getFCI_FID() != null) {
            taggedFci[i++] = (byte)0x87;
            taggedFci[i++] = (byte)0x02;
            taggedFci[i++] = fci.getFCI_FID()[0];
            taggedFci[i++] = fci.getFCI_FID()[1];
        }
        
        //ARR With 0xA1
        taggedFci[i++] = (byte)0xA1;
        // The ARR is serialised twice (for the length, then for the copy), so both calls have to
        // produce the same bytes.
        len = fci.getARR().toByteArray().length;
	    taggedFci[i++] = (byte)len;
	    System.arraycopy(fci.getARR().toByteArray(), 0, taggedFci, i, len );
	    i+=len;

        // DF olusturuluyor ise DF ismi ataniyor.
        if(fileType == FileDescriptor.DedicatedFile.getValue() && fci.getDFName() != null) {
            taggedFci[i++] = (byte)0x84; //Dedicated File (DF) Name
            taggedFci[i++] = (byte)(fci.getDFName().length);
            System.arraycopy(fci.getDFName(), 0, taggedFci, i, fci.getDFName().length);
            i+=fci.getDFName().length;
        }
        
        // EF olusturuluyor ise EF'e ait SFI ve boyut ataniyor.
        if(fileType == FileDescriptor.Binary.getValue() || fileType == FileDescriptor.FixedRecord.getValue() ||
           fileType == FileDescriptor.VarRecord.getValue() || fileType == FileDescriptor.FixedCycRecord.getValue() ) {

            // An EF always gets an SFI tag: 88 01 with the value when SFI is nonzero, or an empty
            // 88 00 when it is zero.
            if ( fci.getSFI() != 0x00 ) {
                taggedFci[i++] = (byte)0x88;
                taggedFci[i++] = (byte)0x01;
                taggedFci[i++] = fci.getSFI();
            }
            else {
                taggedFci[i++] = (byte)0x88;
                taggedFci[i++] = (byte)0x00;
            }

            // -1 means no size is given. Otherwise the length goes out in two bytes, high byte
            // first.
            if(fci.getFileLength() != -1) {
                taggedFci[i++] = (byte)0x81;
                taggedFci[i++] = (byte)0x02;
                taggedFci[i++] = (byte)(fci.getFileLength()>>8);
                taggedFci[i++] = (byte)(fci.getFileLength());
            }
        }
        // The FCP length excludes the 62 tag and its own length byte, while Lc covers the whole
        // template. For example, a 1-byte FDB, a FID and a 3-byte ARR give i = 2 + 3 + 4 + 5 = 14,
        // so 0x62 gets length 12 and Lc is 14.
        taggedFci[1] = (byte)(i-2);
        byte[] createFile = new byte[createFileTmpl.length+i];
        System.arraycopy(createFileTmpl, 0, createFile, 0, createFileTmpl.length);
        // Lc goes at index 4 of the header. No Le is appended.
        createFile[createFileTmpl.length-1] = (byte)(i);
        System.arraycopy(taggedFci, 0, createFile, createFileTmpl.length, i);
        sendCommand(createFile);
    }

    /**
     * Belirtilen requirement ve ARR ile birlikte ikili dosya (EF) yaratmak icin kullanilir.
	 * Dosya isminin belirtildigi yapida yarama islemi gerceklesir.
	 *
     * @param FID 2 byte olarak EF dosya ismi.
     * @param ft Fcb degerleri.
     * @param far ARR degerleri.
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
    public void createBinaryEFbyFID(byte[] FID, FileTypes.FileType ft, FileAccessRules.FileAccessRule far) throws AkisException, CardException, UnsupportedVersionException {
        // Not available in this command set; always throws UnsupportedVersionException.
        throw new UnsupportedVersionException();
    }

    /**
     * Belirtilen requirement ve ARR ile birlikte ikili dosya (EF) yaratmak icin kullanilir.
	 * Dosya isminin belirtildigi yapida yarama islemi gerceklesir.
	 *
     * @param FID 2 byte olarak EF dosya ismi.
     * @param SFI 1 byte olarak SFI degeri
     * @param ft Fcb degerleri.
     * @param far ARR degerleri.
     * @throws AkisException
     * @throws CardException
     * @throws UnsupportedVersionException
     */
    public void createBinaryEFbySFI(byte[] FID, byte SFI, FileTypes.FileType ft, FileAccessRules.FileAccessRule far) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }    
    
    /**
     * Belirtilen requirement ve ARR ile birlikte dizin dosyasi (DF) yaratmak icin kullanilir.
	 * Dosya isminin belirtildigi yapida yaratma islemi gerceklesir.
	 * Verilen FID requirement. Kullanim dokumanlarinda belirtilmis
	 * degerlerin disinda secilemez.
	 *
     * @param FID 2 byte olarak dizin dosya ismi.
     * @param ft Fcb degeri
     * @param far ARR degerleri.
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void createDFbyFID(byte[] FID, FileTypes.FileType ft, FileAccessRules.FileAccessRule far) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
	}
    
    /**
     * Belirtilen requirement, ARR ve isim ile birlikte dizin dosyasi (DF) yaratmak icin kullanilir.
	 * Dosya isminin belirtildigi yapida yaratma islemi gerceklesir.
	 * Verilen FID requirement. Kullanim dokumanlarinda belirtilmis
	 * degerlerin disinda secilemez.
	 *
     * @param FID 2 byte olarak dizin dosya ismi.
     * @param name Dosyanin ismi.
     * @param ft Fcb degeri
     * @param far ARR degerleri.
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void createDFbyName(byte[] FID, byte[] name, FileTypes.FileType ft, FileAccessRules.FileAccessRule far) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
	}

    /**
     * Aktif olan dizin dosyasi (EF/DF) silmek icin kullanilir.
	 * Aktif olan dizin dosyasi (EF/DF) altindaki dosyalari da siler.
	 *
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void deleteCurrent() throws AkisException, CardException, UnsupportedVersionException {
            byte[] deleteCurrentTempl = new byte[]{(byte) 0x00, (byte)0xE4, (byte) 0x00, (byte) 0x00, (byte)0x00};
    	byte[] deleteCurrent = deleteCurrentTempl;
        sendCommand(deleteCurrent);
    }

    /**
     * Dosya silmek icin kullanilir.
	 * MF altinda aranan dosyayi MF ve aktif DF altinda arar, ilk
	 * bulduguyu siler.
	 *
     * @param FID 2 byte olarak dosya ismi.
     * @param fl FileLevel seviyesi (MF, DF, EF).
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void deleteByFIDUnderMF(byte[] FID, FileLevel fl) throws AkisException, CardException, UnsupportedVersionException {
            deleteByFIDUnderDF(FID, fl);
	}

    /**
     * Silinmek istenen dosyanin icinde bulundugu dizin dosyasini aktif yaparak
	 * dosya silmek icin kullanilir.
	 * MF altinda aranan dosyayi MF ve aktif DF altinda arar, ilk
	 * bulduguyu siler.
	 *
     * @param FID 2 byte olarak dosya ismi.
     * @param fl FileLevel seviyesi (MF, DF, EF).
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void deleteByFIDUnderDF(byte[] FID, FileLevel fl) throws AkisException, CardException, UnsupportedVersionException {
            // P1 1 deletes a child DF and anything else sends 2 for an EF under the current DF.
            // This is the same P1 coding as selectChildDF and selectEFUnderDF.
            byte p1 = fl == FileLevel.DF ? (byte)0x01 : (byte)0x02;
            byte[] delfile = new byte[]{(byte)0x00, (byte)0xE4, p1, (byte)0x00, (byte)0x02, FID[0], FID[1], (byte)0x00};
            sendCommand(delfile);
	}

    /**
     * Dosya silmek icin kullanilir.
	 * MF altinda aranan dosyayi MF ve aktif DF altinda arar, ilk
	 * bulduguyu siler.
     * P1 degerinin Dedicated Name yapisinda oldugu belirtilmistir.
	 *
     * @param name Dosya ismi.
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void deleteDFByName(byte[] name) throws AkisException, CardException, UnsupportedVersionException {
		byte[] deleteNameTmpl = new byte[]{(byte)0x00, (byte)0xE4, (byte)0x04, (byte) 0x00, (byte)0x00};
        byte[] deleteName = deleteNameTmpl;
        deleteName = new byte[name.length + deleteNameTmpl.length + 1];
        // Lc has to be set in the template before it is copied. Le 0x00 follows the name; for
        // example, a 7-byte name gives a 13-byte command.
        deleteNameTmpl[4] = (byte)(name.length);
        System.arraycopy(deleteNameTmpl, 0, deleteName, 0, deleteNameTmpl.length);
        System.arraycopy(name, 0, deleteName, deleteNameTmpl.length, name.length);
        deleteName[deleteName.length - 1] = (byte)0x00;
        sendCommand(deleteName);
	}
    
    /**
     * Verilen path 2 byte'lik dizi bit seklinde alinir ve dosya icin kullanilir.
	 * Pathler icindeki (1-n) n>=2 seviyeden direkt olarak 2. seviye dizin dosyalari (DF)
	 * ile baslar. Path sonunda ulasilmak istenen (EF) ve (DF) dosyas isminin 2 byte'ı
	 * yer alir.
	 *
     * @param path Path degeri
     * @param fl FileLevel seviyesi (MF, DF, EF).
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void deleteByFIDPathFromMF(byte[] path, FileLevel fl) throws AkisException, CardException, UnsupportedVersionException {

		// P1 0x08 addresses by path from the MF. The path is a run of 2-byte FIDs, and Lc is its
		// byte length.
		byte[] deletePathTmpl = new byte[]{(byte)0x00, (byte)0xE4, (byte)0x08, (byte) 0x00, (byte)0x00};
        byte[] deletePath = deletePathTmpl;
        deletePath = new byte[path.length + deletePathTmpl.length + 1];
        deletePathTmpl[4] = (byte)(path.length);
        System.arraycopy(deletePathTmpl, 0, deletePath, 0, deletePathTmpl.length);
        System.arraycopy(path, 0, deletePath, deletePathTmpl.length, path.length);
        deletePath[deletePath.length - 1] = (byte)0x00;
        sendCommand(deletePath);
	}

    /**
     * Verilen path 2 byte'lik dizi bit seklinde alinir ve dosya icin kullanilir.
	 * Pathler icindeki (1-n) n>=2 seviyede istenilen dosya icin kullanilir.
	 * Path sonunda ulasilmak istenen (EF) ve (DF) dosyas isminin 2 byte'ı
	 * yer alir.
	 *
     * @param path Path degeri
     * @param fl FileLevel seviyesi (MF, DF, EF).
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void deleteByFIDPathFromDF(byte[] path, FileLevel fl) throws AkisException, CardException, UnsupportedVersionException {

		// P1 0x09 addresses by path from the current DF.
		byte[] deletePathTmpl = new byte[]{(byte)0x00, (byte)0xE4, (byte)0x09, (byte) 0x00, (byte)0x00};
        byte[] deletePath = deletePathTmpl;
        deletePath = new byte[path.length + deletePathTmpl.length + 1];
        deletePathTmpl[4] = (byte)(path.length);
        System.arraycopy(deletePathTmpl, 0, deletePath, 0, deletePathTmpl.length);
        System.arraycopy(path, 0, deletePath, deletePathTmpl.length, path.length);
        deletePath[deletePath.length - 1] = (byte)0x00;
        sendCommand(deletePath);
	}

    /**
     * Verilen path 2 byte'lik dizi bit seklinde alinir ve dosya icin kullanilir.
	 * Pathler icindeki (1-n) n>=2 seviyeden direkt olarak 2. seviye dizin dosyalari (DF)
	 * ile baslar. Path sonunda ulasilmak istenen (EF) ve (DF) dosyas isminin 2 byte'ı
	 * yer alir.
     * P1 degerinin Dedicated Name yapisinda oldugu belirtilmistir.
	 *
     * @param path Path degeri
     * @param fl FileLevel seviyesi (MF, DF, EF).
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void deleteByNamePathFromMF(byte[] path, FileLevel fl) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
	}

    /**
     * Verilen path 2 byte'lik dizi bit seklinde alinir ve dosya icin kullanilir.
	 * Pathler icindeki (1-n) n>=2 seviyede istenilen dosya icin kullanilir.
	 * Path sonunda ulasilmak istenen (EF) ve (DF) dosyas isminin 2 byte'ı
	 * yer alir.
     * P1 degerinin Dedicated Name yapisinda oldugu belirtilmistir.
	 *
      * @param path Path degeri
     * @param fl FileLevel seviyesi (MF, DF, EF).
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
        
	public void deleteByNamePathFromDF(byte[] path, FileLevel fl) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
	}

    /**
     * Dizin dosyasini (DF) silmek icin kullanilir. Dizin altindaki dosyalarida silinir.
     *
     * @throws AkisException
     * @throws CardException
 	 * @throws UnsupportedVersionException
     */
    public void deleteParentDF() throws AkisException, CardException, UnsupportedVersionException {
        // Same P1 0x03 as selectParentDF.
        byte[] deleteParentTempl = new byte[]{(byte) 0x00, (byte)0xE4, (byte)0x03 , (byte) 0x00, (byte)0x00};
        byte[] deleteParent = deleteParentTempl;
        sendCommand(deleteParent);
    }

    /**
     * Master File (MF) secimi yapmak icin kullanilir.
	 *
     * @return Select File komutunun FCI donusu.
     * @throws AkisException
     * @throws CardException
     */
    public FCI selectMF() throws AkisException, CardException {
        byte[] selectFileTmpl = new byte[]{(byte) 0x00, (byte)0xA4, (byte) 0x00, (byte) 0x00, (byte)0x00};
        byte[] selectFile = selectFileTmpl;
        ResponseAPDU resp = sendCommand(selectFile);
        byte[] data = resp.getData();
		
		// Every successful select overwrites lastFCI, and readBinaryFile and ReadRecord rely on
		// it. If the select throws, the previous lastFCI stays.
		lastFCI.setFCI(data);
		return new FCI(data);
    }

    /**
     * Dosya secimi yapmak icin kullanilir.
	 * Yalnizca Master Dosya altinda secim gerceklestirebilir.
	 *
     * @param FID 2 byte olarak dosya ismi.
     * @return Select File komutunun FCI donusu.
     * @throws AkisException
     * @throws CardException
     */
    public FCI selectFileUnderMF(byte[] FID) throws AkisException, CardException {
        byte[] selectFileTmpl = new byte[]{(byte) 0x00, (byte)0xA4, (byte) 0x00, (byte) 0x00, (byte)0x02, 0, 0, 0};
 		byte[] selectFile = selectFileTmpl;
		selectFile[5] = FID[0];
		selectFile[6] = FID[1];
        ResponseAPDU resp = sendCommand(selectFile);
        byte[] data = resp.getData();
		
		lastFCI.setFCI(data);
        return new FCI(data);
    }

    /**
     * Alt dizin dosya secimini gerceklestirir.
	 * Bulundugu dizin altindaki dizin dosyayi secmek icin kullanilir.
	 *
     * @param FID 2 byte olarak dosya ismi.
     * @return Select File komutunun FCI donusu.
     * @throws CardException
     * @throws AkisException
     */
    public FCI selectChildDF(byte[] FID) throws AkisException, CardException {
        byte[] selectFileTmpl = new byte[]{(byte) 0x00, (byte)0xA4, (byte) 0x01, (byte) 0x00, (byte)0x02, 0, 0, 0};
 		byte[] selectFile = selectFileTmpl;
		selectFile[5] = FID[0];
		selectFile[6] = FID[1];

        ResponseAPDU resp = sendCommand(selectFile);
        byte[] data = resp.getData();

        lastFCI.setFCI(data);
        return new FCI(data);
    }

    /**
     * Aktif dizin altindaki EF dosyayi secmek icin kullanilir.
	 * Yalnizca alt dizin altindaki dosyalari secmek icin kullanilir.
	 *
     * @param FID 2 byte olarak dosya ismi.
     * @return Select File komutunun FCI donusu.
     * @throws CardException
     * @throws AkisException
     */

    public FCI selectEFUnderDF(byte[] FID) throws AkisException, CardException {
        byte[] selectFileTmpl = new byte[]{(byte) 0x00, (byte)0xA4, (byte) 0x02, (byte) 0x00, (byte)0x02, 0, 0, 0};
 		byte[] selectFile = selectFileTmpl;
		selectFile[5] = FID[0];
		selectFile[6] = FID[1];
        ResponseAPDU resp = sendCommand(selectFile);
        byte[] data = resp.getData();

		lastFCI.setFCI(data);
        return new FCI(data);
    }
	
    /**
     * Alt dizin altindan ana dizin dosyayi secmek icin kullanilir.
	 *
     * @return Select File komutunun FCI donusu.
     * @throws AkisException
     * @throws CardException
     */
	
    public FCI selectParentDF() throws AkisException, CardException {
        byte[] selectFileTmpl = new byte[]{(byte) 0x00, (byte)0xA4, (byte) 0x03 , (byte) 0x00, (byte)0x00};
 		byte[] selectFile = selectFileTmpl;
        ResponseAPDU resp = sendCommand(selectFile);
        byte[] data = resp.getData();

		lastFCI.setFCI(data);
        return new FCI(data);
    }

    /**
     * Master dizin dosya altini isim ile secmek icin kullanilir.
	 * Dosya isminin belirtildigi yapida secim islemi gerceklesir.
	 *
     * @param name Dosya ismi.
     * @return Select File komutunun FCI donusu.
     * @throws AkisException
     * @throws CardException
     */
	
    public FCI selectDFByName(byte[] name) throws AkisException, CardException {
        // P1 0x04 selects by DF name. The command is the header, Lc equal to the name length, the
        // name, then Le 0.
        byte[] selectNameTmpl = new byte[]{(byte)0x00, (byte)0xA4, (byte)0x04, (byte) 0x00, (byte)0x00};
        byte[] selectName = null;
        selectName = new byte[name.length + selectNameTmpl.length + 1];
        selectNameTmpl[4] = (byte)(name.length);
        int index = 0;
        System.arraycopy(selectNameTmpl,  0, selectName, index, selectNameTmpl.length);
        index += selectNameTmpl.length;
        System.arraycopy(name, 0, selectName, index, name.length);
        index += name.length;
        selectName[index] = (byte)0x00;
        ResponseAPDU resp = sendCommand(selectName);
        byte[] data = resp.getData();

		lastFCI.setFCI(data);
        return new FCI(data);
    }

    /**
     * Verilen path 2 byte'lik dizi bit seklinde alinir ve dosya secimi icin kullanilir.
	 * Pathler icindeki (1-n) n>=2 seviyeden direkt olarak 2. seviye dizin dosyalari (DF)
	 * ile baslar. Path sonunda ulasilmak istenen (EF) ve (DF) dosyas isminin 2 byte'ı
	 * yer alir.
	 *
     * @param path Path degeri
     * @return Select File komutunun FCI donusu.
     * @throws AkisException
     * @throws CardException
     */
    public FCI selectFromMFByPath(byte[] path) throws AkisException, CardException {
        // P1 0x08 selects by path from the MF. The path is concatenated 2-byte FIDs, followed by
        // Le 0.
        byte[] selectPathTmpl = new byte[]{(byte)0x00, (byte)0xA4, (byte)0x08, (byte) 0x00, (byte)0x00};
        byte[] selectPath = null;
        selectPath = new byte[path.length + selectPathTmpl.length + 1];
        selectPathTmpl[4] = (byte)(path.length);
        int index = 0;
        System.arraycopy(selectPathTmpl,  0, selectPath, index, selectPathTmpl.length);
        index += selectPathTmpl.length;
        System.arraycopy(path, 0, selectPath, index, path.length);
        index += path.length;
        selectPath[index] = (byte)0x00;
        ResponseAPDU resp = sendCommand(selectPath);
        byte[] data = resp.getData();

		lastFCI.setFCI(data);
        return new FCI(data);
    }

    /**
     * Verilen path 2 byte'lik dizi bit seklinde alinir ve dosya secimi icin kullanilir.
	 * Pathler icindeki (1-n) n>=2 seviyede istenilen dosya icin kullanilir.
	 * Path sonunda ulasilmak istenen (EF) ve (DF) dosyas isminin 2 byte'ı
	 * yer alir.
	 *
     * @param path Path degeri
     * @return Select File komutunun FCI donusu.
     * @throws AkisException
     * @throws CardException
      */

    public FCI selectFromDFByPath(byte[] path) throws AkisException, CardException  {
        // P1 0x09 selects by path from the current DF.
        byte[] selectPathTmpl = new byte[]{(byte)0x00, (byte)0xA4, (byte)0x09, (byte) 0x00, (byte)0x00};
        byte[] selectPath = null;
        selectPath = new byte[path.length + selectPathTmpl.length + 1];
        selectPathTmpl[4] = (byte)(path.length);
        int index = 0;
        System.arraycopy(selectPathTmpl,  0, selectPath, index, selectPathTmpl.length);
        index += selectPathTmpl.length;
        System.arraycopy(path, 0, selectPath, index, path.length);
        index += path.length;
        selectPath[index] = (byte)0x00;
        ResponseAPDU resp = sendCommand(selectPath);
        byte[] data = resp.getData();

		lastFCI.setFCI(data);
        return new FCI(data);
    }

    /**
     * FID ile dosya secimi yapar ve okumak icin kullanilir.
	 * Yalnizca aktif dizin altindaki dosyalar (EF) secilebilir.
	 *
     * @param FID 2 byte olarak okunmak istenen dosyanin ismi.
     * @return Okunan dosya degeri.
     * @throws AkisException
     * @throws CardException
     */
    public byte[] readFileBySelectingUnderActiveDF(byte[] FID) throws AkisException, CardException {
        byte[] data = null;
        int fileLength = 0;

        // Selecting first refreshes lastFCI, which readBinaryFile uses to clip the length. A file
        // length of 0 or less returns null.
        fileLength = selectEFUnderDF(FID).getFileLength();

        if(fileLength > 0) {
            data = new byte[fileLength];
		data = readBinaryFile(fileLength);
        }

        return data;
    }

    /**
     * Dosya okumak icin kullanilir.
	 * Yalnizca aktif dosyalar icin okuma gerceklesir.
	 *
     * @param len Okunacak dosyanin uzunlugu.
     * @return Okunan dosya degeri.
     * @throws AkisException
     * @throws CardException
     */
    public byte[] readBinaryFile(int len) throws AkisException, CardException {
        // Always starts at offset 0.
        return readBinaryFile(0, len);
    }

    /**
     * Dosya okumak icin kullanilir.
	 * Yalnizca aktif dosyalar icin okuma gerceklesir.
	 *
     * @param start Dosya icerisindeki okuma offset'ini(kaydirma miktari) belirtir.
     * @param len Okunacak verinin uzunlugu.
     * @return Okunan dosya degeri.
     * @throws AkisException
     * @throws CardException
     */
    public byte[] readBinaryFile(int start, int len) throws AkisException, CardException {
        byte[] data = null;
        int    offset = 0;
        int    fileLen = lastFCI.getFileLength();

        if(fileLen<(start+len))
            len = fileLen - start;

        int    unReadDataLength = len;
        int    index = 0;

        offset = start;

        //READ BINARY
        if(start + len >= 0x8000) {
            //0x8000 ve otesindeki offsetlere uzanan okumalarda
            data = new byte[len];
            byte[] readOddTmpl = new byte[]{(byte)0x00, (byte)0xB1, 0, 0, (byte)0x04, (byte)0x54, (byte)0x02, 0, 0, (byte)0x00};
            byte[] readOdd = readOddTmpl;

            while(unReadDataLength > 0) {
                readOdd[7] = (byte)(offset >> 8);
                readOdd[8] = (byte)offset;

                int dataLenInCommand = 0;
                // Each command asks for at most 0xD0 (208) bytes; for example, 500 bytes take 208,
                // 208 and 84. The card may return fewer, so index and offset advance by what
                // actually came back.
                if(unReadDataLength > MAX_IO_READ_DATALEN){
					dataLenInCommand = MAX_IO_READ_DATALEN;
                } else {
					dataLenInCommand = unReadDataLength;
                }
                readOdd[readOdd.length-1] = (byte)dataLenInCommand;

                ResponseAPDU responseApdu = sendCommand(readOdd);

                int readDataLength = responseApdu.getData().length;
                byte[] responseData = responseApdu.getData();

                //Okunan veriyi data dizisine yaziyoruz
                if ( unReadDataLength > readDataLength ){
                    System.arraycopy(responseData, 0, data, index, readDataLength);
                } else {
                    System.arraycopy(responseData, 0, data, index, unReadDataLength);
                }

                unReadDataLength -= readDataLength;
                index += readDataLength;
                offset += readDataLength;
            }
        } else if(len>0) {
            //0x8000'den kucuk offsetler okunurken
            data = new byte[len];
            byte[] readEvenTmpl = new byte[]{(byte) 0x00, (byte) 0xB0, 0, 0, 0};
            byte[] readEven = readEvenTmpl;
            while(unReadDataLength > 0) {
                // P1P2 carry the offset here. The high bit of P1 has to stay clear because it
                // switches to SFI addressing.
                readEven[2] = (byte) ((offset & 0xFF00) >> 8);
                readEven[3] = (byte) (offset & 0x00FF);

                int dataLenInCommand = 0;
                if ( unReadDataLength > MAX_IO_READ_DATALEN ){
                    dataLenInCommand = MAX_IO_READ_DATALEN;
                } else {
                    dataLenInCommand = unReadDataLength;
                }
                readEven[4] = (byte)dataLenInCommand;

                ResponseAPDU responseApdu = sendCommand(readEven);

                int readDataLength = responseApdu.getData().length;
                byte[] responseData = responseApdu.getData();

                //Okunan veriyi data dizisine yaziyoruz
                if ( unReadDataLength > readDataLength ){
                    System.arraycopy(responseData, 0, data, index, readDataLength);
                } else {
                    System.arraycopy(responseData, 0, data, index, unReadDataLength);
                }

                unReadDataLength -= readDataLength;
                index += readDataLength;
                offset += readDataLength;
            }
        }

        return data;
    }

    /**
     * Dosya okumak icin kullanilir.
	 *
     * @param start Dosya icerisindeki okuma offset'ini(kaydirma miktari) belirtir.
     * @param len Okunacak verinin uzunlugu.
     * @param SFI 1 byte olarak short file identifier bilgisi.
     * @return Okunan dosya degeri.
     * @throws AkisException
     * @throws CardException
     */
    public byte[] readBinaryFile(int start, int len, byte SFI) throws AkisException, CardException {
        // The SFI goes in the low byte with the high byte left 0, which passes the SFI check in
        // the byte[] overload.
        byte[] FID = new byte[2];
        FID[1] = SFI;
        return readBinaryFile(start, len, FID);
    }

    /**
     * Dosya okumak icin kullanilir.
	 *
     * @param start Dosya icerisindeki okuma offset'ini(kaydirma miktari) belirtir.
     * @param len Okunacak verinin uzunlugu.
     * @param FID 2 byte olarak SFI yada dosya ismi.
     * @return Okunan dosya degeri.
     * @throws AkisException
     * @throws CardException
     */
    public byte[] readBinaryFile(int start, int len, byte[] FID) throws AkisException, CardException {
        byte[] data = null;

        int    unReadDataLength = len;
        int    index = 0;
        
        int    offset = start;

        //READ BINARY
        if(start + len > 0x100) {
            data = new byte[len];
				byte[] readOddTmpl = new byte[]{(byte)0x00, (byte)0xB1, 0, 0, (byte)0x04, (byte)0x54, (byte)0x02, 0, 0, (byte)0x00};
            byte[] readOdd = readOddTmpl;

            readOdd[2] = FID[0];
            readOdd[3] = FID[1];
            while(unReadDataLength > 0) {
                readOdd[7] = (byte)(offset >> 8);
                readOdd[8] = (byte)offset;

                int dataLenInCommand = 0;
                if(unReadDataLength > MAX_IO_READ_DATALEN){
					dataLenInCommand = MAX_IO_READ_DATALEN;
                } else {
					dataLenInCommand = unReadDataLength;
                }
                readOdd[readOdd.length-1] = (byte)dataLenInCommand;

                ResponseAPDU responseApdu = sendCommand(readOdd);

                int readDataLength = responseApdu.getData().length;
                byte[] responseData = responseApdu.getData();

                //Okunan veriyi data dizisine yaziyoruz
                if ( unReadDataLength > readDataLength ){
                    System.arraycopy(responseData, 0, data, index, readDataLength);
                } else {
                    System.arraycopy(responseData, 0, data, index, unReadDataLength);
                }

                unReadDataLength -= readDataLength;
                index += readDataLength;
                offset += readDataLength;
            }
        } else if(len > 0) {
            // The SFI form needs FID[0] == 0 and FID[1] in 0..31. Anything else throws before any
            // command is sent.
            if(FID[0] != 0 || (FID[1] & 0xE0) != 0)
                throw new RuntimeException("Invalid parameter");
            data = new byte[len];
            byte[] readEvenTmpl = new byte[]{(byte) 0x00, (byte) 0xB0, 0, 0, 0};
            byte[] readEven = readEvenTmpl;
            while(unReadDataLength > 0) {
                // P1 = 0x80 | SFI reads by short file identifier, and P2 then carries only the low
                // byte of the offset.
                readEven[2] = (byte)(FID[1] | 0x80);
                readEven[3] = (byte)(offset);

                int dataLenInCommand = 0;
                if ( unReadDataLength > MAX_IO_READ_DATALEN ){
                    dataLenInCommand = MAX_IO_READ_DATALEN;
                } else {
                    dataLenInCommand = unReadDataLength;
                }
                readEven[4] = (byte)dataLenInCommand;

                ResponseAPDU responseApdu = sendCommand(readEven);

                int readDataLength = responseApdu.getData().length;
                byte[] responseData = responseApdu.getData();

                //Okunan veriyi data dizisine yaziyoruz
                if ( unReadDataLength > readDataLength ){
                    System.arraycopy(responseData, 0, data, index, readDataLength);
                } else {
                    System.arraycopy(responseData, 0, data, index, unReadDataLength);
                }

                unReadDataLength -= readDataLength;
                index += readDataLength;
                offset += readDataLength;
            }
        }
        return data;
    }

    /**
     * Dosya okumak icin kullanilir.
	 * Kayitli dosya okumak icin kullanilir. Dosya aktif olmalidir.
	 *
     * @param recNo Kayit no(0:sifir eger tum dosya okunmak istenirse).
     * @return Okunan dosya degeri.
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
    public byte[] readRecordFile(byte recNo) throws AkisException, CardException, UnsupportedVersionException {
       return ReadRecord(recNo, (byte) 0x00 );
    }

    /**
     * Dosya okumak icin kullanilir.
	 * Kayitli dosya okumak icin kullanilir, daha once
     * SFI belirtilmelidir. recNo belirtilmemisse direkt SFI verilmesi de yeterlidir.
	 * Dosya aktif olmaya gerek yoktur.
	 *
     * @param recNo kayit no(0:sifir eger tum dosya okunmak istenirse).
     * @param SFI 1 byte olarak SFI degeri.
     * @return Okunan dosya degeri.
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
    public byte[] readRecordFile(byte recNo, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
       return ReadRecord(recNo, SFI );
    }

    /**
     * P2 = (SFI << 3) | 4 reads the record numbered in P1. For example, SFI 2 gives 0x14, and SFI
     * 0 gives 0x04, which addresses the current EF.
     */
    protected byte[] ReadRecord(byte recNo, byte SFI) throws AkisException, CardException {
        byte[] data=null;
        int eflen  = 0;
        int index  = 0;
        int i=0;
        // recNo 0 means the whole file. Records are read from number 1 upwards and appended until
        // their total reaches lastFCI's file length.
        if(recNo == 0) {
            eflen = lastFCI.getFileLength();
            data = new byte[eflen];
            while(index <eflen){
                byte[] record = A_ReadRecord((byte)++i, (byte)((SFI << 3) | 4));
                System.arraycopy(record, 0, data, index, record.length);
                index+=record.length;
            }
            return data;
        } else {
            data = A_ReadRecord(recNo, (byte)((SFI << 3) | 4));
        }
        return data;
    }

    protected byte[] A_ReadRecord(byte recNo, byte type) throws AkisException, CardException {
        byte[] readRecordTmpl = new byte[]{(byte)0x00, (byte)0xB2, 0x00, 0x00, 0x00};
        byte[] readRecord = readRecordTmpl;

        int responseDataLen = 0;

        readRecord[2] = recNo;
        readRecord[3] = type;
        ResponseAPDU responseApdu = sendCommand(readRecord);
        responseDataLen = responseApdu.getData().length;
        byte[] data = new byte[responseDataLen];
        data = responseApdu.getData();
        return data;
    }

    /**
     * Dosyaya yazmak icin kullanilir. Dosya aktif olmalidir.
	 *
     * @param data Yazilmak istenen veri.
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void updateBinaryFile(byte[] data) throws AkisException, CardException, UnsupportedVersionException {
        updateBinaryFile(data, 0);
    }

    /**
     * Dosyaya yazmak icin kullanilir. Dosya aktif olmalidir.
	 *
     * @param data Yazilmak istenen veri.
     * @param start Yazilmaya baslanliacak offsetin belirtilmesi.
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void updateBinaryFile(byte[] data, int start) throws AkisException, CardException, UnsupportedVersionException {

        int    unWrittenDataLength = data.length;
        int    index = 0;
        int    offset = start;

		//UPDATE BINARY
		if(start + unWrittenDataLength >= 0x8000) {
                byte[] updateOddTmpl = new byte[]{(byte)0x00, (byte)0xD7, 0, 0, 0, (byte)0x54, (byte)0x02, 0, 0, (byte)0x53, 0};
            byte[] updateOdd = updateOddTmpl;

            while(unWrittenDataLength > 0) {
                updateOdd[7] = (byte)(offset >> 8);
                updateOdd[8] = (byte)offset;

                int dataLenInCommand = 0;
                // 0xBE (190) data bytes plus the 6 bytes of 54 02 off off 53 len make Lc 196, the
                // same ceiling as the 0xC4 blocks of the even form.
                if(unWrittenDataLength > 0xbe)
                    dataLenInCommand = 0xbe;
                else
                    dataLenInCommand = unWrittenDataLength;
                updateOdd[10] = (byte)dataLenInCommand;
                // Lc is the data length plus everything after the 5-byte header in the 11-byte
                // template. For example, 190 data bytes give Lc 196.
                updateOdd[4] = (byte)(dataLenInCommand + updateOdd.length - 5);

                byte[] updateOddCommand = new byte[updateOdd.length + dataLenInCommand];
                System.arraycopy(updateOdd, 0, updateOddCommand, 0, updateOdd.length);
                System.arraycopy(data, index, updateOddCommand, updateOdd.length, dataLenInCommand);

                sendCommand(updateOddCommand);

                index += dataLenInCommand;
                unWrittenDataLength -= dataLenInCommand;
                offset += dataLenInCommand;
            }
		} else if(unWrittenDataLength > 0) {
            byte[] updateEvenTmpl = new byte[]{0, (byte)0xD6, 0, 0, 0};
            byte[] updateEven = updateEvenTmpl;

            while(unWrittenDataLength > 0) {
                updateEven[2] = (byte)((offset & 0xFF00) >> 8);
                updateEven[3] = (byte)(offset & 0xFF);

                int dataLenInCommand = 0;
                // Each even-form block carries at most 0xC4 (196) bytes; for example, 500 bytes go
                // as 196, 196 and 108.
                if(unWrittenDataLength > MAX_IO_DATALEN)
                    dataLenInCommand = MAX_IO_DATALEN;
                else
                    dataLenInCommand = unWrittenDataLength;

                updateEven[4] = (byte)dataLenInCommand;

                byte[] updateBinaryCommand = new byte[updateEven.length + dataLenInCommand];
                System.arraycopy(updateEven, 0, updateBinaryCommand, 0, updateEven.length);
                System.arraycopy(data, index, updateBinaryCommand, updateEven.length, dataLenInCommand);

                sendCommand(updateBinaryCommand);

                index += dataLenInCommand;
                unWrittenDataLength -= dataLenInCommand;
                offset += dataLenInCommand;
            }
        }
    }

    /**
     * Dosyaya yazmak icin kullanilir.
	 * Daha once SFI belirtilmelidir.
	 *
     * @param data Yazilmak istenen veri.
     * @param SFI 1 byte olarak SFI degeri.
     * @param start Yazilmaya baslanliacak offsetin belirtilmesi.
     * @throws AkisException
     * @throws CardException
     * @throws UnsupportedVersionException
     */
	public void updateBinaryFile(byte[] data, int start, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        byte[] FID = new byte[2];
        FID[1] = SFI;
		updateBinaryFile(data, start, FID);
	}

    /**
     * Dosyaya yazmak icin kullanilir.
	 *
     * @param data Yazilmak istenen veri.
     * @param start Yazilmaya baslanliacak offsetin belirtilmesi.
     * @param FID 2 byte olarak sfi yada dosya ismi.
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void updateBinaryFile(byte[] data, int start, byte[] FID) throws AkisException, CardException, UnsupportedVersionException {
        int    unWrittenDataLength = data.length;
        int    index = 0;
        int    offset = start;

		//UPDATE BINARY
		if(start + unWrittenDataLength > 0x100) {
			byte[] updateOddTmpl = new byte[]{(byte)0x00, (byte)0xD7, 0, 0, 0, (byte)0x54, (byte)0x02, 0, 0, (byte)0x53, 0};
            byte[] updateOdd = updateOddTmpl;

            while(unWrittenDataLength > 0) {
                updateOdd[2] = FID[0];
                updateOdd[3] = FID[1];
                updateOdd[7] = (byte)(offset >> 8);
                updateOdd[8] = (byte)offset;

                int dataLenInCommand = 0;
                if(unWrittenDataLength > 0xbe)
                    dataLenInCommand = 0xbe;
                else
                    dataLenInCommand = unWrittenDataLength;
                updateOdd[10] = (byte)dataLenInCommand;
                updateOdd[4] = (byte)(dataLenInCommand + updateOdd.length - 5);

                byte[] updateOddCommand = new byte[updateOdd.length + dataLenInCommand];
                System.arraycopy(updateOdd, 0, updateOddCommand, 0, updateOdd.length);
                System.arraycopy(data, index, updateOddCommand, updateOdd.length, dataLenInCommand);

                sendCommand(updateOddCommand);

                index += dataLenInCommand;
                unWrittenDataLength -= dataLenInCommand;
                offset += dataLenInCommand;
            }
		} else if(unWrittenDataLength > 0) {
            byte[] updateEvenTmpl = new byte[]{0, (byte)0xD6, 0, 0, 0};
            byte[] updateEven = updateEvenTmpl;

            // The SFI form needs FID[0] == 0 and FID[1] in 0..31, as for reading. Otherwise it
            // throws before sending.
            if(FID[0] != 0 || (FID[1] & 0xE0) != 0)
                throw new RuntimeException("Invalid parameter");
            while(unWrittenDataLength > 0) {
                // P1 = 0x80 | SFI, and P2 carries only the low byte of the offset.
                updateEven[2] = (byte)(FID[1] | 0x80);
                updateEven[3] = (byte)(offset);

                int dataLenInCommand = 0;
                if(unWrittenDataLength > MAX_IO_DATALEN)
                    dataLenInCommand = MAX_IO_DATALEN;
                else
                    dataLenInCommand = unWrittenDataLength;

                updateEven[4] = (byte)dataLenInCommand;

                byte[] updateBinaryCommand = new byte[updateEven.length + dataLenInCommand];
                System.arraycopy(updateEven, 0, updateBinaryCommand, 0, updateEven.length);
                System.arraycopy(data, index, updateBinaryCommand, updateEven.length, dataLenInCommand);

                sendCommand(updateBinaryCommand);

                index += dataLenInCommand;
                unWrittenDataLength -= dataLenInCommand;
                offset += dataLenInCommand;
            }
        }
	}

    /**
     * Secili dosyaya kayit yazmak icin kullanilir. Dosya aktif olmalidir.
	 *
     * @param recNo kayit degeri.
     * @param record yazilmak istenen kayit degeri.
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
    public void updateRecordFile(byte recNo, byte[] record) throws AkisException, CardException, UnsupportedVersionException {
        UpdateRecord(recNo, record , (byte )0x00);
    }

    /**
     * Secili dosyaya kayit yazmak icin kullanilir. Dosya aktif olmalidir.
	 *
     * @param recNo kayit degeri.
     * @param record yazilmak istenen kayit degeri.
     * @param SFI 1 byte olarak SFI degeri.
     * @throws AkisException
     * @throws CardException
     * @throws UnsupportedVersionException
     */
	public void updateRecordFile(byte recNo, byte[] record, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        UpdateRecord(recNo, record , SFI);
    }

    protected void UpdateRecord(byte recNo, byte[] record, byte SFI) throws AkisException, CardException {
        byte[] upRecCmdTmpl = new byte[]{0x00, (byte)0xDC, 0x00, 0x00, 0x00};

        if(record == null)
            throw new RuntimeException("Invalid parameter");

        upRecCmdTmpl[2] = recNo;
        // Uses the same P2 coding as ReadRecord, so SFI 0 addresses the current EF. The whole
        // record goes in one command with a one-byte Lc.
        upRecCmdTmpl[3] = (byte)(SFI << 3 | 0x04);
        upRecCmdTmpl[4] = (byte)record.length;

        byte[] upRecCmd = new byte[upRecCmdTmpl.length + record.length];
        System.arraycopy(upRecCmdTmpl, 0, upRecCmd, 0, upRecCmdTmpl.length);
        System.arraycopy(record, 0, upRecCmd, upRecCmdTmpl.length, record.length);

        sendCommand(upRecCmd);
    }

    /**
     * Secili dosyaya kayit eklemek icin kullanilir. Dosya aktif olmalidir.
	 *
     * @param record yazilmak istenen kayit degeri.
     * @throws AkisException
     *@throws CardException
	 * @throws UnsupportedVersionException
     */
	public void appendRecordFile(byte[] record) throws AkisException, CardException, UnsupportedVersionException {
        AppendRecord(record, (byte) 0x00);
    }

    /**
     * Secili dosyaya kayit eklemek icin kullanilir. Dosya aktif olmalidir.
	 *
     * @param record yazilmak istenen kayit degeri.
     * @param SFI 1 byte olarak SFI degeri.
     * @throws AkisException
     *@throws CardException
	 * @throws UnsupportedVersionException
     */
	public void appendRecordFile(byte[] record, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        AppendRecord(record, SFI);
    }

    protected void AppendRecord(byte[] record, byte SFI) throws AkisException, CardException {
        // P2 = SFI << 3 with the low bits 0, so SFI 0 appends to the current EF.
        byte[] appRecCmdTmpl = new byte[]{0x00, (byte)0xE2, 0x00, (byte)(SFI << 3), 0x00};

        if(record == null)
            throw new RuntimeException("Invalid parameter");

        appRecCmdTmpl[4] = (byte)record.length;

        byte[] appRecCmd = new byte[appRecCmdTmpl.length + record.length];
        System.arraycopy(appRecCmdTmpl, 0, appRecCmd, 0, appRecCmdTmpl.length);
        System.arraycopy(record, 0, appRecCmd, appRecCmdTmpl.length, record.length);

        sendCommand(appRecCmd);
    }

    /**
     * Secili dosyanin (EF) icerigini silmek icin kullanilir.
	 * Dosya aktif olmalidir.
	 *
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void eraseBinaryFile() throws AkisException, CardException, UnsupportedVersionException {
        eraseBinaryFile(0);
    }

    /**
     * Secili dosyanin (EF) icerigini silmek icin kullanilir.
	 * Dosya aktif olmalidir.
	 *
     * @param start silme baslangic adresi.
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void eraseBinaryFile(int start) throws AkisException, CardException, UnsupportedVersionException {
        eraseBinaryFile(start, 0);
    }

    /**
     * Secili dosyanin (EF) icerigini silmek icin kullanilir.
	 * Dosya aktif olmalidir.
	 *
     * @param start silme baslangic adresi.
     * @param len silinecek uzunluk.
     * @throws AkisException
     * @throws CardException
	 * @throws UnsupportedVersionException
     */
	public void eraseBinaryFile(int start, int len) throws AkisException, CardException, UnsupportedVersionException {
        // The card receives the end offset start + len, not len itself. With len 0 only the start
        // offset is sent.
        int end = start + len;
        // Offsets of 0x8000 or more need the odd form (0x0F), which sends start and end as tag
        // 0x54 two-byte values. Smaller offsets use 0x0E with start in P1P2.
        if(start >= 0x8000) {
			byte[] eraseOdd1OffTmpl = new byte[]{(byte)0x00, (byte)0x0F, 0, 0, 0x04, 0x54, 0x02, 0, 0};
            byte[] eraseOdd1Off = eraseOdd1OffTmpl;
            byte[] eraseOdd2OffTmpl = new byte[]{(byte)0x00, (byte)0x0F, 0, 0, 0x08, 0x54, 0x02, 0, 0, (byte)0x54, 0x02, 0, 0, 0};
            byte[] eraseOdd2Off = eraseOdd2OffTmpl;

            // For these two versions CLA becomes 0x80.
            if(this.version == Version.V22_UEKAE_INF || this.version == Version.V22_UEKAE_NXP) {
                eraseOdd1Off[0] = (byte)0x80;
                eraseOdd2Off[0] = (byte)0x80;
            }

            if(len == 0) {
                eraseOdd1Off[7] = (byte)(start >> 8);
                eraseOdd1Off[8] = (byte)start;
                sendCommand(eraseOdd1Off);
            }
            else {
                eraseOdd2Off[7] = (byte)(start >> 8);
                eraseOdd2Off[8] = (byte)start;
                eraseOdd2Off[11] = (byte)(end >> 8);
                eraseOdd2Off[12] = (byte)end;
                sendCommand(eraseOdd2Off);
            }
        } else if(start >= 0) {
            byte[] eraseEven1Tmpl = new byte[]{(byte)0x80, (byte)0x0E, 0, 0, 0};
            byte[] eraseEven1 = eraseEven1Tmpl;

            byte[] eraseEven2Tmpl = new byte[]{(byte)0x80, (byte)0x0E, 0, 0, 0, 0, 0};
            byte[] eraseEven2 = eraseEven2Tmpl;

            if(this.version == Version.V22_UEKAE_INF || this.version == Version.V22_UEKAE_NXP) {
                eraseEven1[0] = (byte)0x80;
                eraseEven2[0] = (byte)0x80;
            }

            if(len == 0) {
                eraseEven1[2] = (byte)((start & 0xFF00) >> 8);
                eraseEven1[3] = (byte)(start & 0xFF);
                sendCommand(eraseEven1);
            }
            else {
                eraseEven2[2] = (byte)((start & 0xFF00) >> 8);
                eraseEven2[3] = (byte)(start & 0xFF);
                // The end offset is sent in one byte when it fits, otherwise in two, with Lc set
                // to 1 or 2. For example, start 0x10 and len 0x20 send end 0x30 as one byte.
                if (end <= 0xFF) {
                    eraseEven2[4] = (byte)1;
                    eraseEven2[5] = (byte)end;
                }
                else {
                    eraseEven2[4] = (byte)2;
                    eraseEven2[5] = (byte)(end >> 8);
                    eraseEven2[6] = (byte)end;
                }
                sendCommand(eraseEven2);
            }
        }
    }

    /**
     * Erases the content of an elemantary file, identied by its SFI.
     * 
     * @param start Erase start offset (byte position) 0-32767
     * @param len Erase length
     * @param SFI The SFI of the EF which shall be erased. Valid for SFI 0-31.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public void eraseBinaryFile(int start, int len, byte SFI) throws AkisException, CardException, UnsupportedVersionException {
        byte[] FID = new byte[2];
        FID[1] = SFI;
        eraseBinaryFile(start, len, FID);
    }

    /**
     * Erases the content of an elemantary file, identied by its file number.
     *
     * @param start Erase start offset (byte position)
     * @param len Erase length
     * @param FID The file identifier (or SFI) of the file which shall be erased.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public void eraseBinaryFile(int start, int len, byte[] FID) throws AkisException, CardException, UnsupportedVersionException {
        int end = start + len;
        if(FID == null)
			throw new RuntimeException("Invalid parameter");
        // In this overload the odd form always sends both start and end, even when len is 0.
        if(start > 0xFF) {
            byte[] eraseOddTmpl = new byte[]{(byte)0x80, (byte)0x0F, 0,0, 0x08, 0x54, 0x02, 0, 0, (byte)0x54, 0x02, 0, 0, 0};
            byte[] eraseOdd = eraseOddTmpl;
            if(this.version == Version.V22_UEKAE_INF || this.version == Version.V22_UEKAE_NXP)
                eraseOdd[0] = (byte)0x80;
            eraseOdd[2] = FID[0];
            eraseOdd[3] = FID[1];
            eraseOdd[7] = (byte)(start >> 8);
            eraseOdd[8] = (byte)start;
            eraseOdd[11] = (byte)(end >> 8);
            eraseOdd[12] = (byte)end;
            sendCommand(eraseOdd);
        } else if(start >= 0) {
            // The SFI form needs FID[0] == 0 and FID[1] in 0..31. P2 carries only the low byte of
            // start.
            if(FID[0] != 0 || (FID[1] & 0xE0) != 0)
                throw new RuntimeException("Invalid parameter");
            byte[] eraseEvenTmpl = new byte[]{(byte)0x80, (byte)0x0E, 0, 0, 0, 0, 0};
            byte[] eraseEven = eraseEvenTmpl;
            if(this.version == Version.V22_UEKAE_INF || this.version == Version.V22_UEKAE_NXP)
                eraseEven[0] = (byte)0x80;
            eraseEven[2] = (byte)(FID[1] | 0x80);
            eraseEven[3] = (byte)(start & 0xFF);
            if (end <= 0xFF) {
                eraseEven[4] = (byte)1;
                eraseEven[5] = (byte)end;
            }
            else {
                eraseEven[4] = (byte)2;
                eraseEven[5] = (byte)(end >> 8);
                eraseEven[6] = (byte)end;
            }
            sendCommand(eraseEven);
        }
    }
    
	/**
	 * Aktif EF'i kapatmamizi saglar.
	 *
	 * @throws CardException
	 * @throws UnsupportedVersionException
	 */
	public void closeEF() throws CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	/**
     * Aktif dizin altında ana dizin, ardından EF ve alt dizinlere ait fcp içerigini döner.
     * Tüm dosyaları derinlik öncelikli bir yapı altında tarar.
     *
     * @return EF,DF ve alt dizin lokasyonlari bilgisi (DERINLIK ONCELIKLI)
     * @throws AkisException, CardException, UnsupportedVersionException
     */
    public List<DF_EF> dir() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Bu fonksiyon, kartta saklanan maximum anahtar ID degerini dondurur.
     *
     * @return Maksimum anahtar ID degeri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public int getMaxKeyID() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Bu fonksiyon, o karttaki tum anahtarlar icin anahtar bilgilerini dondurur.
     *
     * @return Anahtar bilgileri dizisi.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public AkisKey[] getKeyInfos() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Eger anahtar varsa KeyID'si belirtilen anahtarin public exponent degerini dondurur.
     *
     * @param keyID Anahtar ID degeri.
     * @return Public exponent degeri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    public byte[] getPublicExponent(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Eger anahtar varsa KeyID'si belirtilen anahtarin RSA modulus degerini dondurur.
     *
     * @param keyID Anahtar ID degeri.
     * @return RSA modulus degeri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    public byte[] getModulus(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Belirtilen keyID ile private anahtari kart uzerine yazar.
     *
     * @param akisKey Private parametreleri iceren nesne.
     * @param keyID Private veya public key pairine ait anahtar ID degeri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    public void writePrivateKey(RSAKeyFields  akisKey, int keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Belirtilen keyID ile public anahtari kart uzerine yazar.
     *
     * @param akisKey Public parametreleri iceren nesne.
     * @param keyID Private veya public key pairine ait anahtar ID degeri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    public void writePublicKey(RSAKeyFields akisKey, int keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Bu fonksiyon BAC anahtarini kart uzerine yazar.
     *
     * @param key BAC anahtari.
     * @param passportKeyProp Anahtar ozelligi.
     * @param passportKeyId Anahtar ID degeri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    public void writeBACKey(byte[] key, byte passportKeyProp, byte passportKeyId) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }
    
    /**
     * Eger kart uzerinde verilen keyID ile anahtar var ise direk kart uzerinden silinir.
     *
     * @param keyID Anahtarin sahip oldugu anahtar ID degeri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    public void deleteKey(int keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Bu fonksiyon, belirtilmis anahtar ID degerine sahip public, private veya
     * simetrik (gizli) anahtarin kart uzerinden silinmesini saglar.
     *
     * @param keyType Anahtar tipi (0x90 private, 0xA0 public, 0x8A simetrik).
     * @param keyID Anahtarin sahip oldugu anahtar ID degeri.
     * @throws AkisException
     * @throws UnsupportedVersionException
     */

    public void deleteKey(int keyType, byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        // Only the three key-type tags 0x90, 0xA0 and 0x8A are accepted. Any other value throws
        // before anything is sent.
        if(keyType != 0x90 && keyType != 0xA0 && keyType != 0x8A)
            throw new RuntimeException("Invalid parameter");

        // The data field is BF, key type, key ID, so Lc is 3.
        byte[] deleteKeyTemplate  = new byte[]{(byte)0x80, (byte)0x1E, 0, 0, 0x03, (byte)0xBF, (byte)keyType, keyID};
        byte[] deleteKey = deleteKeyTemplate;

        sendCommand(deleteKey);
    }

    /**
     * Bu fonksiyon belirtilmis anahtar ID degerine sahip public anahtarin kart uzerine
     * yazilmasini saglar.
     *
     * @param akisKey Public anahtar bilgilerini iceren nesne.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public void writePublicKey(RSAKey akisKey) throws AkisException, CardException, UnsupportedVersionException {

        // The header list is sent twice, first with false and then with true. After that,
        // components 0x81 and 0x82 each go in their own PUT DATA, with 0x20 and 0x4C only when
        // present. Keep this order.
        byte[] data = akisKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, false);
        putDataSDO(data);

        data = akisKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, true);
        putDataSDO(data);

        data = akisKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x81);
        putDataSDO(data);
        data = akisKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x82);
        putDataSDO(data);

        if(akisKey.isCHRExists()) {
            data = akisKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x20);
            putDataSDO(data);
        }

        if(akisKey.isCHAExists()) {
            data = akisKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x4C);
            putDataSDO(data);
        }
    }

    /**
     * Bu fonksiyon belirtilmis anahtar ID degerine sahip private anahtarin kart uzerine
     * yazilmasini saglar.
     *
     * @param akisKey Private anahtar bilgilerini iceren nesne.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public void writePrivateKey(RSAKey akisKey) throws AkisException, CardException, UnsupportedVersionException {

        // Same header sequence as the public key, then components 0x92 to 0x96, with 0x81 last.
        byte[] data = akisKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, false);
        putDataSDO(data);

        data = akisKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, true);
        putDataSDO(data);

        data = akisKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x92);
        putDataSDO(data);
        data = akisKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x93);
        putDataSDO(data);
        data = akisKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x94);
        putDataSDO(data);
        data = akisKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x95);
        putDataSDO(data);
        data = akisKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x96);
        putDataSDO(data);

        data = akisKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x81);
        putDataSDO(data);
    }

    /**
     * Bu fonksiyon belirtilmis anahtar ID degerine sahip simetrik anahtarin kart uzerine
     * yazilmasini saglar.
     *
     * @param akisKey Simetrik anahtar bilgilerini iceren nesne.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public void writeSymmetricKey(SymmetricKey akisKey) throws AkisException, CardException, UnsupportedVersionException {

        // Header list twice (false, then true), then 0x91 before 0x90.
        byte[] data = akisKey.CreateSDOHeaderList(KeyType.SYMMETRIC, false);
        putDataSDO(data);

        data = akisKey.CreateSDOHeaderList(KeyType.SYMMETRIC, true);
        putDataSDO(data);

        data = akisKey.SDOUpdate(0x91);
        putDataSDO(data);
        data = akisKey.SDOUpdate(0x90);
        putDataSDO(data);
    }

    /**
     * Bu fonksiyon belirtilmis PIN ID degerine sahip PIN'in kart uzerine yazilmasini saglar.
     *
     * @param akisKey PIN bilgilerini iceren nesne.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public void writePIN(PIN akisKey) throws AkisException, CardException, UnsupportedVersionException {

        byte[] data = akisKey.CreateSDOHeaderList(false);
        putDataSDO(data);

        data = akisKey.CreateSDOHeaderList(true);
        putDataSDO(data);

        data = akisKey.SDOUpdate();
        putDataSDO(data);
    }

    /**
     * Bu fonksiyon belirtilmis anahtar ID degerine sahip public anahtarin kart uzerinden
     * okunmasini saglar.
     *
     * @param keyID Public anahtara ait key ID degeri.
     * @return Public anahtar bilgilerini iceren nesne.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    public RSAKey readPublicKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        byte[] hdr      = new byte[] { (byte) 0x4D, (byte) 0x06, (byte) 0xBF, (byte) 0xA0, 0x00, (byte) 0x02, (byte) 0xA0, (byte) 0x80};
        byte[] pub      = new byte[] { (byte) 0x4D, (byte) 0x09, (byte) 0xBF, (byte) 0xA0, 0x00, (byte) 0x05, (byte) 0x7F, (byte) 0x49, (byte) 0x02, (byte) 0x81, (byte) 0x80};
        byte[] cha      = new byte[] { (byte) 0x4D, (byte) 0x0A, (byte) 0xBF, (byte) 0xA0, 0x00, (byte) 0x06, (byte) 0x7F, (byte) 0x49, (byte) 0x03, (byte) 0x5F, (byte) 0x4C, (byte) 0x80};
        byte[] chr      = new byte[] { (byte) 0x4D, (byte) 0x0A, (byte) 0xBF, (byte) 0xA0, 0x00, (byte) 0x06, (byte) 0x7F, (byte) 0x49, (byte) 0x03, (byte) 0x5F, (byte) 0x20, (byte) 0x80};
        RSAKey key = new RSAKey();
        key.header.keyID = keyID;

        // Byte 4 of each template is the key ID. Each reply is merged into key in turn.
        hdr[4]= keyID;
        byte[] data = getDataSDO(hdr);
        key.CreateKeyFromSDO(data);

        pub[4]= keyID;
        data = getDataSDO(pub);
        key.CreateKeyFromSDO(data);
        // The same template is sent again with 0x82 in place of 0x81 to fetch the second
        // component.
        pub[9]= (byte)0x82;
        data = getDataSDO(pub);
        key.CreateKeyFromSDO(data);

        cha[4]= keyID;
        data = getDataSDO(cha);
        key.CreateKeyFromSDO(data);

        chr[4]= keyID;
        data = getDataSDO(chr);
        key.CreateKeyFromSDO(data);

        return key;
    }

    /**
     * Bu fonksiyon belirtilmis anahtar ID degerine sahip private anahtarin baslik bilgisinin
     * kart uzerinden okunmasini saglar.
     *
     * @param keyID Private anahtara ait key ID degeri.
     * @return Private anahtar baslik bilgisini iceren nesne.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    public RSAKey readPrivateKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        RSAKey key = new RSAKey();
        key.header = readHeader(keyID, (byte)0x90);
        return key;
    }

    /**
     * This class calls it with 0x90 for private keys, 0x8A for symmetric keys and 0x81 for PINs.
     * Byte 4 carries the ID.
     */
    protected SDOHeader readHeader(byte keyID, byte keyType) throws AkisException, CardException {
        byte[] hdr      = new byte[] { (byte) 0x4D, (byte) 0x06, (byte) 0xBF, keyType, 0x00, (byte) 0x02, (byte) 0xA0, (byte) 0x80};
        SDOHeader header = new SDOHeader();

        header.keyID = keyID;
        hdr[4]= keyID;
        byte[] data = getDataSDO(hdr);
        header.CreateHeaderFromSDO(data);
        return header;
    }

    /**
     * Bu fonksiyon belirtilmis anahtar ID degerine sahip simetrik anahtarin baslik bilgisinin
     * kart uzerinden okunmasini saglar.
     *
     * @param keyID Simetrik anahtara ait key ID degeri.
     * @return Simetrik anahtar bilgilerini iceren nesne.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    public SymmetricKey readSymmetricKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        SymmetricKey key = new SymmetricKey();
        key.header = readHeader(keyID, (byte)0x8A);
        return key;
    }

    /**
     * Bu fonksiyon belirtilmis PIN ID degerine sahip PIN'in kart uzerinden okunmasini saglar.
     *
     * @param pinID PIN'e ait PIN ID degeri.
     * @return PIN bilgilerini iceren nesne.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public PIN readPIN(byte pinID) throws AkisException, CardException, UnsupportedVersionException {
        byte[] pinProp   = new byte[] { (byte) 0x4D, 0x0B, (byte) 0xBF, (byte) 0x81, 0x00, 0x07, (byte) 0x7F, (byte) 0x41, 0x04, (byte) 0x80, (byte) 0x80, (byte)0x81, (byte)0x80};
        PIN pin = new PIN();

        pin.header = readHeader(pinID, (byte)0x81);

        pinProp[4]= pinID;
        byte[] data = getDataSDO(pinProp);
        pin.CreateKeyFromSDO(data);
        return pin;
    }

	/**
	 * Bu fonksiyon belirtilmis nesnenin kart uzerinde bulunup bulunmadigini kontrol eder,
	 * bulunmuyorsa hata firlatir.
	 *
     * @param keyType
     * @param keyID Key ID degeri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */

    public void deactivateObject(int keyType, byte keyID) throws AkisException, CardException {
        // Throws a RuntimeException when the object is absent. No other command is sent.
        if(this.queryObject(keyType, keyID) == false)
            throw new RuntimeException("Object is not present.");
    }

    /**
     * Bu fonksiyon belirtilmis anahtar ID degerine sahip nesnenin kart uzerinde
     * bulunup bulunmadiginin sorgulanmasi icin kullanilir.
     *
     * @param keyType
     * @param keyID Key ID degeri.
     * @return Nesne varsa true, yoksa false.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */

    public boolean queryObject(int keyType, byte keyID) throws AkisException, CardException {
        byte[] queryObjectTmpl = new byte[]{
            (byte)0x00, (byte)0xCB, (byte)0x3F, (byte)0xFF, (byte)0x08, (byte)0x4D,
                (byte)0x06, (byte)0xBF, (byte)keyType, keyID, (byte)0x02, (byte)0xA0, (byte)0x80, (byte)0x00
        };
        byte[] queryObject = queryObjectTmpl;
        boolean rv = false;
        try{
            sendCommand(queryObject);
            rv = true;
        }
        catch(AkisException akx) {
            // 0x6A88 means the object is absent and yields false. Any other card error propagates.
            if(akx.mAkisErrorCode == 0x6A88L)
                rv = false;
            else
                throw akx;
        }
        return rv;
    }

    protected void putDataSDO(byte[] data) throws AkisException, CardException {
        byte[] putDataSDOTmpl = new byte[]{(byte) 0x00, (byte) 0xDB, (byte) 0x3F, (byte) 0xFF};
        byte[] commandTmpl = putDataSDOTmpl;

        // Data over 0xC4 (196) bytes is split into chained blocks, with CLA bit 0x10 on every
        // block except the last. For example, 450 bytes go as 196, 196 and 58. Each block is the
        // header plus Lc, with no Le.
        if (data.length > MAX_IO_DATALEN) {
            int remaining = data.length;
            int offset = 0;
            do {
                int dataPartLen = (remaining > MAX_IO_DATALEN) ? MAX_IO_DATALEN : remaining;
                byte[] command = new byte[commandTmpl.length + 1 + dataPartLen];
                System.arraycopy(commandTmpl, 0, command, 0, commandTmpl.length);
                command[commandTmpl.length] = (byte)(dataPartLen);
                System.arraycopy(data, offset, command, commandTmpl.length + 1, dataPartLen);
                if (remaining > MAX_IO_DATALEN)
                    command[0] = (byte)(command[0] | 0x10);
                sendCommand(command);
                // A full 196 is subtracted even on the last block; remaining just drops to zero or
                // below, which ends the loop.
                remaining -= MAX_IO_DATALEN;
                offset += dataPartLen;
            } while (remaining > 0);
        } else {
            byte[] command = new byte[commandTmpl.length + 1 + data.length];
            // Lc is written before the header copy. The copy only covers indices 0 to 3, so the
            // length survives.
            command[commandTmpl.length] = (byte)(data.length);
            System.arraycopy(commandTmpl, 0, command, 0, commandTmpl.length);
            System.arraycopy(data, 0, command, commandTmpl.length + 1, data.length);
            sendCommand(command);
        }
    }

    /**
     * Wraps a tag template in GET DATA with P1P2 3FFF: Lc equal to the template length, the
     * template itself, then Le 0x00. Only the reply data is returned.
     */
    protected byte[] getDataSDO(byte[] tamplate) throws AkisException, CardException{
        byte[] getDataSDOTmpl = new byte[]{(byte) 0x00, (byte) 0xCB, (byte) 0x3F, (byte) 0xFF, (byte) 0x00};
        byte[] getDataSDOTemplate = getDataSDOTmpl;
        byte[] getData = new byte[getDataSDOTemplate.length + tamplate.length + 1];

        int i = 0;

        System.arraycopy(getDataSDOTemplate, 0, getData, i, getDataSDOTemplate.length);
        i+=getDataSDOTemplate.length;

        // i is 5 at this point, so index 4 is Lc.
        getData[i - 1] = (byte)tamplate.length;
        System.arraycopy(tamplate, 0, getData, i, tamplate.length);
        i+=tamplate.length;
        getData[i] = (byte)0x00;

        ResponseAPDU resdata = sendCommand(getData);
        return resdata.getData();
    }

    /**
     * Bu fonksiyon kart uzerinde RSA anahtar cifti uretmek icin kullanilir.
     *
     * @param modLen - Uretilecek RSA modulusunun bayt uzunlugu.
     * @param publicExp - Public exponent degeri.
     * @param arr - ARR rec dosyasi
     * @param keyID - New private and public key pair key id
     * @return Uretilen public anahtar.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */

    public RSAKey genKeyPair(int modLen, byte[] publicExp, ARR arr, byte keyID)throws AkisException, CardException {
		// This 512-byte buffer holds BF A0, the key ID, a BER length and the reply, so the reply
		// has to leave room for those bytes.
		byte[] pubKeyData = new byte[512];
        byte[] mod      = new byte[modLen];
        // Zero-filled placeholders sized for the key; a modLen of 256 gives 256- and 128-byte
        // arrays.
        byte[] p        = new byte[modLen/2];
        // GENERATE (0x47) with data 4D 03 BF 90 keyID and Le 0.
        byte[] genApduTmpl = new byte[]{(byte) 0x00, (byte) 0x47, (byte) 0x00, (byte) 0x00, (byte) 0x05, (byte) 0x4D, (byte) 0x03,
                (byte) 0xBF, (byte) 0x90, keyID, (byte) 0x00};
        byte[] genApdu = genApduTmpl;

        SDOHeader hdr = new SDOHeader(keyID, null, 0, 0, 0, 0,arr,null, null);
        RSAKey pub = new RSAKey(hdr, mod, publicExp, null, (byte)0x00);
        RSAKey pri = new RSAKey(hdr, p, p, p, p, p, mod);
        // Both public and private objects are declared before GENERATE. Only the public exponent
        // (0x82) is written with real data.
        byte[] data = pub.CreateSDOHeaderList(KeyType.PUBLIC_RSA, false);
        putDataSDO(data);
        data = pub.CreateSDOHeaderList(KeyType.PUBLIC_RSA, true);
        putDataSDO(data);
        data = pub.SDOUpdate(KeyType.PUBLIC_RSA, 0x82);
        putDataSDO(data);

        data = pri.CreateSDOHeaderList(KeyType.PRIVATE_RSA, false);
        putDataSDO(data);
        data = pri.CreateSDOHeaderList(KeyType.PRIVATE_RSA, true);
        putDataSDO(data);

        ResponseAPDU resdata = sendCommand(genApdu);
        // The reply is wrapped as BF A0 keyID plus a BER length so CreateKeyFromSDO parses it the
        // same way as a GET DATA reply.
        byte[] temp = Conversions.GetBerLen( resdata.getData().length );

        int i = 0;
        pubKeyData[i++] = (byte) 0xBF;
        pubKeyData[i++] = (byte) 0xA0;
        pubKeyData[i++] = keyID;
        System.arraycopy(temp, 0, pubKeyData, i, temp.length);
        i+=temp.length;
        System.arraycopy(resdata.getData(), 0, pubKeyData, i, resdata.getData().length);
        i+=resdata.getData().length;

        byte[] pubKeyData1 = new byte[i];
        System.arraycopy(pubKeyData, 0, pubKeyData1, 0, i);

        pub.CreateKeyFromSDO(pubKeyData1);
        return pub;
    }

    /**
     * Bu fonksiyon kullanicinin akilli karti aktiflestirmesini saglamak icin kullanilir.
     *
     * @param encryptedRandomNumber - Challenge mekanizmasi için kullanilan random sayi.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */

    public void activate(byte[] encryptedRandomNumber) throws AkisException, CardException {
    	exchangeChallenge(encryptedRandomNumber);
    }

    public void activate(byte[] encryptedRandomNumber, ActivationType activationType) throws AkisException, CardException {
    	byte p2 = 0;
		if(activationType == ActivationType.GEM)
    		p2 = 1;
    	
		exchangeChallengeWithP2(encryptedRandomNumber, p2);
    }

    /**
     * Init anahtarini dogrulamak icin kullanilir.
     *
     * @param initKey 16 baytlik init anahtari.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */

    public void verifyInit(byte[] initKey) throws AkisException, CardException {
        // 22 bytes are the 5 header bytes, the 16 key bytes and Le. Only the first 16 bytes of
        // initKey go out, and a shorter key throws.
        byte[] startInit = new byte[22];
        byte[] startInit_part1 = new byte[]{(byte)0x80, 0x02, (byte) 0xFF, (byte) 0xFF ,0x10};
        System.arraycopy(startInit_part1, 0, startInit, 0, startInit_part1.length);
        System.arraycopy(initKey, 0, startInit, startInit_part1.length, 16);
        startInit[21] = (byte)0x00;
        sendCommand(startInit);
    }
   
    /**
     * Perso anahtarini dogrulamak icin kullanilir.
     *
     * @param persoKey 16 baytlik perso anahtari.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */

    public void verifyPerso(byte[] persoKey) throws AkisException, CardException {
        // Same layout as verifyInit: the 16 key bytes after the header, then Le.
        byte[] verifyPerso = new byte[22];
        byte[] verifyPerso_part1 = new byte[]{(byte)0x80, 0x08, (byte) 0xFF, (byte) 0xFF ,0x10};
        System.arraycopy(verifyPerso_part1, 0, verifyPerso, 0, verifyPerso_part1.length);
        System.arraycopy(persoKey, 0, verifyPerso, verifyPerso_part1.length, 16);
        verifyPerso[21] = (byte)0x00;
        sendCommand(verifyPerso);
    }    
    
    /**
     * Bu fonksiyon degeri (bazı degisken ifadelere) kart uzerine yazmak icin kullanilir.
     *
     * @param putDataParameters  P1P2 data
     * @param data Kart uzerine yazilacak data.
     * @throws javax.smartcardio.CardException
     */

    public void putData(P1P2 putDataParameters, byte[] data) throws CardException {

        // Null parameters or empty data are rejected.
        if(putDataParameters == null || data == null || data.length == 0)
            throw new RuntimeException("Invalid input parameter");

        byte[] putData = new byte[5 + data.length];
        byte[] putDataPart1 = new byte[]{(byte)0x00, (byte) 0xDA, 0, 0};
        putDataPart1[2] = putDataParameters.getp1();
        putDataPart1[3] = putDataParameters.getp2();
        System.arraycopy(putDataPart1, 0, putData, 0, putDataPart1.length);
        // Byte.valueOf on the decimal string throws NumberFormatException above 127, so data has
        // to be 1 to 127 bytes.
        putData[4] = Byte.valueOf(Integer.toString(data.length));
        System.arraycopy(data, 0, putData, 5, data.length);
        sendCommand(putData);
    }

    /**
     * Bu fonksiyon degeri (bazı degisken ifadelere) kart uzerinden okumak icin kullanilir.
     *
     * @param getDataParams Okunacak verinin modu.
     * @return Moda gore okunan deger.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */
    public byte[] getData(byte getDataParams) throws AkisException, CardException {
        byte[] getDataTmpl = new byte[]{(byte)0x00, (byte) 0xCA, 1, 0, 0};
        byte[] getDataCommand = getDataTmpl;

        byte le=0;

        // Le is the expected reply length for each mode. A mode not listed leaves Le at 0.
        if(getDataParams == GetDataModes.copyright)
            le = 28;
        else if(getDataParams == GetDataModes.chip)
            le = 2;
        else if(getDataParams == GetDataModes.atr)
            le = 23;
        else if(getDataParams == GetDataModes.memory)
            le = 7;
        else if(getDataParams == GetDataModes.cardType)
            le = 1;
        else if(getDataParams == GetDataModes.cardLabel)
            le = 32;
        else if(getDataParams == GetDataModes.romCheckSum)
            le = 2;
        else if(getDataParams == GetDataModes.userInfo)
            le = 16;
        else if(getDataParams == GetDataModes.versionInfo) {
            // The version info length depends on the chip manufacturer.
            if(this.manufacturer == Manufacturer.INF)
                le = 31;
            else if(this.manufacturer == Manufacturer.NXP)
                le = 24;
            else
                le = 27;
        }
        else if(getDataParams == GetDataModes.serialNumber)
            le = 8;
        else if(getDataParams == GetDataModes.oaoaPublicKey)
            le = (byte)0x87;
        else if(getDataParams == GetDataModes.company)
                le = 16;
        else if(getDataParams == GetDataModes.applicationUnit)
            le = 8;
        else if(getDataParams == GetDataModes.cardSerialNumber)
            le = 8;
        else if(getDataParams == GetDataModes.currentDate)
            le = 4;
        else if(getDataParams == GetDataModes.atrOptionalBytes)
            le = 2;
        else if(getDataParams == GetDataModes.gemKeySeeds)
            le = 80;

        // P2 carries the mode itself, with P1 fixed at 1.
        getDataCommand[3]                       = getDataParams;
        getDataCommand[getDataCommand.length-1] = le;

        ResponseAPDU resdata = sendCommand(getDataCommand);
        return resdata.getData();
    }

    /**
     * Bu fonksiyon kartin seri numarasini okumak icin kullanilir.
     *
     * @return Kartin seri numarasi bilgisi.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */
    public byte[] getSerial() throws AkisException, CardException {

        // In the activation phase GET DATA is answered with 0x6D00 (see getLifeCycle), so the
        // serial is read with the 0x1B command instead.
        if(getLifeCycle() == LifeCycle.ACTIVATION)
            return getSerialByKartTest();
        else
            return getData(GetDataModes.serialNumber);

    }
    
    /**
     * Bu fonksiyon aktivasyon modunda kartin seri numarasini okumak icin kullaniliyor.
     *
     * @return   Kartin seri numarasi bilgisi.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */
    
    public byte[] getSerialForActivation() throws AkisException, CardException{
        
        return getSerialByKartTest();
    }
    
    
    /**
     * Bu fonksiyon kartin seri numarasini okumak icin kullanilir.
     *
     * @return  Kartin seri numarasi.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */

    protected byte[] getSerialByKartTest()
            throws AkisException, CardException {
        ResponseAPDU resdata = null;
        byte[] ins_1b = new byte[]{(byte)0x80,(byte)0x1B,0x00,0x11,0x00};
        resdata = sendCommand(ins_1b);
        return resdata.getData();
    }

    protected byte[] getSerialGetData() throws AkisException, CardException {
        return getData(GetDataModes.serialNumber);
    }
    
    /**
     * Activation modunda kartin seri numarasini okumak icin kullaniliyor.
     *
     * @return  Kartin seri numarasi.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */
    
    protected byte[] getSerialGetDataForActivation() throws AkisException, CardException{
        if(getLifeCycle() == LifeCycle.ACTIVATION)
            return getSerialByKartTest();
        else
            return getData(GetDataModes.serialNumber);
    }
    
    /**
     * Bu fonksiyon kart uzerinde bulunan bos alan miktarini okumak icin kullanilir.
     * Donen degerler buyukten kucuge dogru yerleştirilmiş olarak doner.
     *
     * @return Bos kart alani miktari.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */

    public int getEmptyMemory() throws AkisException, CardException {
        int emptyMemory=0;

        byte[] cardMemoryInfo = getData(GetDataModes.memory);

        // Fewer than 7 bytes throws a RuntimeException.
        if(cardMemoryInfo.length<7)
            throw new RuntimeException("Phase can not be recognized. Returned data is not in expected length.");

        // Bytes 4 to 6 form a 24-bit big-endian count; for example, 01 02 03 gives 66051.
        emptyMemory = 0x000000FF&cardMemoryInfo[4];
        emptyMemory <<=8;
        emptyMemory += 0x000000FF&cardMemoryInfo[5];
        emptyMemory <<=8;
        emptyMemory += 0x000000FF&cardMemoryInfo[6];

        return emptyMemory;
    }

    /**
     * Bu fonksiyon kartin lifecycle (faz) bilgisini okumak icin kullanilir.
     *
     * @return Kart operasyonu icin lifecycle (fazi) bilgisi.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */

    public LifeCycle getLifeCycle() throws AkisException, CardException {

        byte bLifeCycle = 0;
        byte[] cardMemoryInfo = null;
        try{
            cardMemoryInfo = getData(GetDataModes.memory);

            if(cardMemoryInfo.length<7)
                throw new RuntimeException("Phase can not be recognized. Returned data is not in expected length.");

            // The index is phaseBytePosition, which this class sets to 3.
            bLifeCycle = cardMemoryInfo[phaseBytePosition];

            LifeCycle faz = LifeCycle.getLifeCycle(bLifeCycle);

            // An unrecognised phase byte throws a RuntimeException.
            if(faz == null)
                throw new RuntimeException("Phase can not be recognized.");

            return faz;
        }
        catch(AkisException akx) {
            // 0x6D00 (instruction not supported) on GET DATA is read as the ACTIVATION phase.
            // Other errors propagate.
            if(akx.mAkisErrorCode == 0x6D00L)
                return LifeCycle.ACTIVATION;
            else
                throw akx;
        }
    }

    /**
     * Bu fonksiyon uygulamada bulunan dosyalarin FID degeri bilgisini aramak icin kullanilir.
     *
     * @param AID Bulunmak istenen dosya ismi.
     * @return FID degeri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */

    public byte[] getFID(byte[] AID) throws AkisException, CardException {
        FCI retFCI;
        byte[] FID;

        // The MF is selected first so the name select starts there. Afterwards lastFCI describes
        // the found DF.
        selectMF();

        retFCI = selectDFByName(AID);

        // The FID is taken from tag 0x83 of the returned FCI. If it is missing, a RuntimeException
        // is thrown.
        FID = retFCI.getTagValue((byte)0x83);

        if(FID != null)
            return FID;
        else
            throw new RuntimeException("FID cannot be read parsed from returned FCI.");
    }

    /**
     * Karti formatlamak icin kullanilir.
     *
     * @param arrMFR Sifreli format verisi.
     * @param toInitialization Initialization fazina gecilip gecilmeyecegini belirler.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     *
     */
    public void format(byte[] arrMFR, boolean toInitialization) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Karti formatlayip MF'i verilen ARR dosyasi ile yeniden olusturmak icin kullanilir.
     * @param arrMFR MF'e ait ARR dosyasinin 2 byte'lik FID degeri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    public void format(byte[] arrMFR) throws AkisException, CardException, UnsupportedVersionException{
        // Lc 0x18 (24) and the FCP length 0x16 (22) match this fixed 29-byte template, so resizing
        // it means updating both.
        byte[] formatTmpl = new byte[]{ (byte)0x80, 0x40, 0x00, 0x00, 0x18, 0x62, 0x16, (byte)0x82, 1, 0x38, (byte)0x83, 2, 0x3F, 0x00,
                                (byte)0x8A, 1,  5, (byte)0xA1, 10, (byte)0xCB, 3, 0x2F,0, 0x01, (byte)0xCC, 3, 0x2F, 0, 0x01};
        byte[] format = formatTmpl;

       // The 2-byte ARR FID is copied into both 3-byte references (indices 21-23 and 26-28). This
       // overload keeps record number 1.
       format[21] = arrMFR[0];
       format[22] = arrMFR[1];
       format[26] = arrMFR[0];
       format[27] = arrMFR[1];

       sendCommand(format);
    }

    /**
     * Karti formatlayip MF'i verilen ARR dosyasi ve kayit numarasi ile yeniden olusturmak icin kullanilir.
     * @param arrMFR MF'e ait ARR dosyasinin 2 byte'lik FID degeri.
     * @param recIndex ARR dosyasindaki kayit numarasi.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    public void format(byte[] arrMFR, byte recIndex) throws AkisException, CardException, UnsupportedVersionException {
        byte[] formatTmpl = new byte[]{ (byte)0x80, 0x40, 0x00, 0x00, 0x18, 0x62, 0x16, (byte)0x82, 1, 0x38, (byte)0x83, 2, 0x3F, 0x00,
                                (byte)0x8A, 1,  5, (byte)0xA1, 10, (byte)0xCB, 3, 0x2F,0, 0x01, (byte)0xCC, 3, 0x2F, 0, 0x01};
        byte[] format = formatTmpl;

        format[21] = arrMFR[0];
        format[22] = arrMFR[1];
        // recIndex replaces the record number in both references.
        format[23] = recIndex;
        format[26] = arrMFR[0];
        format[27] = arrMFR[1];
        format[28] = recIndex;
        
        sendCommand(format);
    }    
    
    /**
     * Bu fonksiyon operasyonel faz icin kullanici modundan, admin moduna gecmek icin kullanilir.
     *
     * @param adminPIN Admin Pin.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public void changePhaseToAdmin(byte[] adminPIN) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Bu fonksiyon operasyonel faz icin admin modundan, kullanici moduna gecmek icin kullanilir.
     *
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public void changePhaseToOperation() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Bu fonksiyon kartin kullanimini sonlandirmak icin kullanilir.
     *
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     */

    public void terminateCardUsage() throws AkisException, CardException {
        byte[] terminateTmpl = new byte[]{(byte)0x00, (byte)0xFE, (byte)0x00, (byte)0x00};
        byte[] terminateCommand = terminateTmpl;
        sendCommand(terminateCommand);
    }
    
    /**
     * Bu komut random challenge uretmek icin kullanilir.
     * Istenen uzunluk icin gerekirse birden fazla komut gonderilir.
     *
     * @param len Uzunluk degeri.
     * @return Challenge dizisini dondurur.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
	 * @throws UnsupportedVersionException
     */
    
    public byte[] getChallenge(int len) throws AkisException, CardException, UnsupportedVersionException {
        byte[] getChTmpl = new byte[]{(byte)0x00, (byte)0x84, (byte)0x00, (byte)0x00, (byte)0x00};
        byte[] getCh = getChTmpl;
        byte[] data=null;
        if(len>0){

            data = new byte[len];
            int responseDataLen=0,expectedLen=0;
            int remainingLen = len;
            int offset = 0;

            while(remainingLen > 0){
                // Asks for at most 0xC4 bytes per request, advancing by the bytes actually
                // returned. For example, 400 bytes take 196, 196 and 8. A len of 0 or less returns
                // null.
                if(remainingLen < 0xc4)
                    expectedLen = remainingLen;
                else
                    expectedLen = 0xc4;
                getCh[4] = (byte)expectedLen;
                
                ResponseAPDU response = sendCommand(getCh);
                responseDataLen = response.getData().length;
                byte[] responseData = response.getData();
                System.arraycopy(responseData, 0, data, offset, responseDataLen);

                offset += responseDataLen;
                remainingLen -= responseDataLen;
            }//while
        } else
            return data;

        return data;
    }

    /**
     * Bu fonksiyon mevcut degerle PIN'i dogrulamak icin kullanilir.
     *
     * @param pin PIN degeri.
	 * @param isMF True degeri master dosya uzerinde islem yapmak anlamindadir.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
	 * @throws UnsupportedVersionException
     */
    
    public void verify(byte[] pin, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {
    	throw new UnsupportedVersionException();
    }

    /**
     * Bu fonksiyon mevcut degerle PIN'i dogrulamak icin kullanilir.
	 *
     * @param pinNo 1 byte olarak PIN numarasi.
     * @param pin PIN degeri.
	 * @param isMF True degeri master dosya uzerinde, false degeri aktif dizin uzerinde
	 *             islem yapmak anlamindadir.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
	 * @throws UnsupportedVersionException
     */
    
    public void verify(byte pinNo, byte[] pin, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {
        byte[] verifyTempl = new byte[]{(byte)0x00, (byte)0x20, (byte)0x00, (byte)0x00};
        byte[] verifyCommand = verifyTempl;

        verifyCommand[3] = pinNo;

        // Bit 0x80 in P2 makes the PIN reference local to the current DF. Without it the reference
        // is global (MF).
        if(!isMF)
          verifyCommand[3] |= (byte)0x80;

        if(pin != null) {
            // The command is the header, Lc and the PIN, with no Le.
            verifyCommand = new byte[verifyTempl.length + pin.length + 1];
            System.arraycopy(verifyTempl, 0, verifyCommand, 0, verifyTempl.length);

            verifyCommand[4] = (byte)pin.length;
            System.arraycopy(pin, 0, verifyCommand, 5, pin.length);

            sendCommand(verifyCommand);
        } else {
            throw new RuntimeException("Invalid parameter");
        }
    }

    /**
     * Bu fonksiyon PIN'i pin pad uzerinden dogrulamak icin kullanilir.
     * Hatalar yakalanip yazdirilir.
     *
     * @param pinNo 1 byte olarak PIN numarasi.
     * @param isMF True degeri master dosya uzerinde, false degeri aktif dizin uzerinde
     *             islem yapmak anlamindadir.
     */
    
    public void verifyWithPinPad(byte pinNo, boolean isMF) {
        byte[] verifyCommandTemplate = new byte[]{
            0x1E, 0x00, (byte)0x82, 0x00, 0x00,
            0x10, 0x06, 0x02, 0x01, 0x04, 0x09, 0x00, 0x00, 0x00, 0x00, 0x05, 0x00, 0x00, 0x00, 0x00,
            0x20, 0x00, 0x00, 0x00
        };

        // Bytes 20 to 23 hold the VERIFY header, and P2 at index 22 takes the PIN reference.
        verifyCommandTemplate[22] = pinNo;

        if(!isMF)
            verifyCommandTemplate[22] |= (byte)0x80;

        // PIN SDO bilgisi sorgulaniyor
        byte[] queryCounter = new byte[]{ 0x4D, 0x0A, (byte)0xBF, (byte)0x81, 0x01, 0x06, (byte)0xA0, 0x04, (byte)0x9B, (byte)0x80, (byte)0x9D, (byte)0x80};
        byte[] remainingTryCounter = null;

        try {
            remainingTryCounter = getDataSDO(queryCounter);
            // When byte 8 of the PIN SDO reply is 0x01, bytes 5 and 6 of the control block are
            // replaced.
            if(remainingTryCounter[8] ==  (byte)0x01) {
                verifyCommandTemplate[5] = 0x16; verifyCommandTemplate[6] = 0x0C;
            }

            sendCommandWithControl(verifyCommandTemplate);
        }
        catch (AkisException ex) {
            ex.printStackTrace();
        }
        catch (CardException ex) {
            ex.printStackTrace();
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Bu fonksiyon aktif dizin için kart uzerindeki uygulamadan cikmak icin kullanilir.
     *
     * @throws CardException 
     * @throws UnsupportedVersionException 
     */
    
    public void logout() throws CardException, UnsupportedVersionException {
    	throw new UnsupportedVersionException();
    }

    /**
     * Bu fonksiyon dizin dosyasina ait PIN'in degistirilmesi icin kullanilir.
     *
     * @param dfFID 2 byte olarak DF ismi.
	 * @param oldPin Eski PIN degeri.
	 * @param newPin Yeni PIN degeri.
	 * @throws AkisException
	 * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     * @deprecated
	 */
	
	@Deprecated
	public void changeDFPIN(byte[] dfFID, byte[] oldPin, byte[] newPin) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
	}

    /**
     * Bu fonksiyon dizin dosyasina ait PUK'un degistirilmesi icin kullanilir.
     *
     * @param dfFID 2 byte olarak DF ismi.
	 * @param oldPuk Eski PUK degeri.
	 * @param newPuk Yeni PUK degeri.
	 * @throws AkisException
	 * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public void changeDFPUK(byte[] dfFID, byte[] oldPuk, byte[] newPuk) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }
    
    /**
     * Bu fonksiyon master dosya altinda bulunan PIN degerini degistirmek icin kullanilir.
     *
     * @param oldPin Eski PIN degeri.
	 * @param newPin Yeni PIN degeri.
	 * @throws AkisException
	 * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public void changeMFPIN(byte[] oldPin, byte[] newPin) throws AkisException, CardException, UnsupportedVersionException {
    	throw new UnsupportedVersionException();
    }

    /**
     * Bu fonksiyon master dosya altinda bulunan PUK degerini degistirmek icin kullanilir.
     *
	 * @param mfPin MF PIN degeri.
     * @param oldPuk Eski PUK degeri.
	 * @param newPuk Yeni PUK degeri.
	 * @throws AkisException
	 * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public void changeMFPUK(byte[] mfPin, byte[] oldPuk, byte[] newPuk) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }
    
    /**
     * Bu fonksiyon dizin dosyasina ait PIN'in degistirilmesi icin kullanilir.
     *
	 * @param pinNo 1 byte olarak PIN numarasi.
     * @param oldPin Eski PIN degeri.
	 * @param newPin Yeni PIN degeri.
	 * @throws AkisException
	 * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
        
    public void changeDFPIN(byte pinNo, byte[] oldPin, byte[] newPin) throws AkisException, CardException, UnsupportedVersionException {
    	changePIN(pinNo, oldPin, newPin, false);
    }

	/**
     * Bu fonksiyon master dosya altindaki PIN'i degistirmek icin kullanilir.
	 *
	 * @param pinNo 1 byte olarak PIN numarasi.
     * @param oldPin Eski PIN degeri.
	 * @param newPin Yeni PIN degeri.
	 * @throws AkisException
	 * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public void changeMFPIN(byte pinNo, byte[] oldPin, byte[] newPin) throws AkisException, CardException, UnsupportedVersionException {
        
    	changePIN(pinNo, oldPin, newPin, true);
    }
    
    protected void changePIN(byte pinNo, byte[] oldPin, byte[] newPin, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {
    	// In the OPERATION phase, CHANGE REFERENCE DATA (0x24) sends old and new PIN concatenated,
    	// with Lc their total length. In any other phase the new PIN is written as an SDO and
    	// oldPin is ignored.
    	LifeCycle lc = getLifeCycle();
    	if(lc == LifeCycle.OPERATION) {
            byte[] changepinTempl = new byte[]{(byte)0x00, (byte)0x24, (byte)0x00, (byte)0x00, (byte)0x00};
            if(oldPin != null && newPin != null) {
                byte[] changepin = new byte[changepinTempl.length + oldPin.length + newPin.length];

                changepinTempl[3] = pinNo;

                if(!isMF)
                    changepinTempl[3] |= 0x80;

                changepinTempl[4] = (byte)(newPin.length + oldPin.length);

                int index = 0;
                System.arraycopy(changepinTempl, 0, changepin, index, changepinTempl.length);
                index += changepinTempl.length;

                System.arraycopy(oldPin, 0, changepin, index, oldPin.length);
                index += oldPin.length;

                System.arraycopy(newPin, 0, changepin, index, newPin.length);

                sendCommand(changepin);
            } else
              throw new RuntimeException("Invalid parameter");
    	} else {//initialization
            if(newPin != null) {
                byte pinRef = pinNo;
                if(!isMF)
                    pinRef |= 0x80;

                byte[] updatePin = PIN.UpdatePIN(pinRef, newPin);
                putDataSDO(updatePin);
            } else
               throw new RuntimeException("Invalid parameter");
        }
    }
    
    /**
     * Bu fonksiyon dizin dosyasinin(DF) PIN'ini unblock yapmak icin kullanilir.
     *
     * @param dfFID 2 byte olarak DF ismi.
     * @param puk PUK degeri.
     * @param newPin Yeni PIN degeri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public void unlockDFPIN(byte[] dfFID, byte[] puk, byte[] newPin) throws AkisException, CardException, UnsupportedVersionException {
    	throw new UnsupportedVersionException();
    }
    
    /**
     * Bu fonksiyon master dosya altinda bulunan PIN'i unblock yapmak icin kullanilir.
     *
	 * @param puk PUK degeri.
     * @param newPin Yeni PIN degeri.
	 * @throws AkisException
	 * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public void unlockMFPIN(byte[] puk, byte[] newPin) throws AkisException, CardException, UnsupportedVersionException {
    	throw new UnsupportedVersionException();
    }
    
    /**
     * Bu fonksiyon dizin dosyasina ait PIN'in unblock edilmesi icin kullanilir.
     *
	 * @param pukNo 1 byte olarak PUK numarasi.
     * @param puk PUK degeri.
	 * @param pinNo 1 byte olarak PIN numarasi.
     * @param newPin Yeni PIN degeri.
	 * @throws AkisException
	 * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public void unlockDFPIN(byte pukNo, byte[] puk, byte pinNo, byte[] newPin) throws AkisException, CardException, UnsupportedVersionException {
    	unlockPIN(pukNo, puk, pinNo, newPin, false);
    }
    
    /**
     * Bu fonksiyon master dosya altinda bulunan PIN'i unblock etmek icin kullanilir.
     *
	 * @param pukNo 1 byte olarak PUK numarasi.
     * @param puk PUK degeri.
	 * @param pinNo 1 byte olarak PIN numarasi.
     * @param newPin Yeni PIN degeri.
     * @throws AkisException
	 * @throws javax.smartcardio.CardException
	 * @throws UnsupportedVersionException
     */
    
    public void unlockMFPIN(byte pukNo, byte[] puk, byte pinNo, byte[] newPin) throws AkisException, CardException, UnsupportedVersionException {
    	unlockPIN(pukNo, puk, pinNo, newPin, true);
    }
    
    protected void unlockPIN(byte pukNo, byte[] puk, byte pinNo, byte[] newPin, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {

        byte[] resetRetryTempl = new byte[]{(byte)0x00, (byte)0x2C, (byte)0x00, (byte)0x00};
        byte[] resetRetry = null;

    	resetRetryTempl[3] = pinNo;

        // The PUK is checked with its own VERIFY before the reset. A null puk skips it, so an
        // earlier verification has to cover it.
        if(puk != null){
            verify(pukNo, puk, isMF);
        }

        if(!isMF)
            resetRetryTempl[3] |= 0x80;
    	
        if(newPin != null) {
            // P1 2 resets with the new PIN as the only data. P1 3 resets with no data.
            resetRetryTempl[2] = 2;
            resetRetry = new byte[resetRetryTempl.length + newPin.length + 1];
            // Lc goes into the new array first. The template holds only 4 bytes, so the copy
            // leaves index 4 intact and the PIN starts at index 5.
            resetRetry[4] = (byte)newPin.length;

            int index = 0;
            System.arraycopy(resetRetryTempl, 0, resetRetry, index, resetRetryTempl.length);
            index += (resetRetryTempl.length + 1);

            System.arraycopy(newPin, 0, resetRetry, index, newPin.length);
            sendCommand(resetRetry);
        }
        else {
            resetRetryTempl[2] = 3;
            sendCommand(resetRetryTempl);
        }
    }
    
    /**
     * Bu fonksiyon MUTUAL AUTHENTICATE komutunu gondermek icin kullanilir.
     * @param data Komutla gonderilecek veri (40 bayt).
     * @return Kartin cevap verisi.
     */
    public byte[] mutualAuthenticate(byte[] data) throws AkisException, CardException{
        byte[] mauth1Tmpl = new byte[]{(byte)0x00, (byte)0x82, (byte)0x00, (byte)0x00,(byte)0x28};
        byte[] mauth1 = mauth1Tmpl;
        // 46 bytes are the 5 header bytes, 40 data bytes and Le 0x28, so data has to be exactly 40
        // bytes.
        byte[] mauth = new byte[46];

                // Le is set before the data copy; 40 data bytes end at index 44, so Le survives.
                mauth[mauth.length-1] = (byte)0x28;
                System.arraycopy(mauth1, 0, mauth, 0, mauth1.length);
                System.arraycopy(data, 0, mauth, mauth1.length, data.length);

                ResponseAPDU resp =sendCommand(mauth);
                return resp.getData();
    }
    
    /**
     * Bu fonksiyon MSE ile algoritma ve anahtarlari ayarlayip INTERNAL AUTHENTICATE komutunu gonderir.
     *
     * @param signAlg Imza algoritmasi.
     * @param hashAlg Hash algoritmasi.
     * @param publicKeyIFD IFD public anahtar referansi (12 bayt).
     * @param privateKeyICC kartin private anahtar ID degeri
     * @param data Karta gonderilecek 16 baytlik veri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, byte[] data)
           throws AkisException, CardException, UnsupportedVersionException {
        
        byte[] internalAuthTempl = new byte[]{(byte)0x00, (byte)0x88, (byte)0x00, (byte)0x00, (byte)0x10};
        byte[] internalAuthTmpl = internalAuthTempl;

        // Exactly 16 bytes are required. The check runs before MSE, so invalid input sends
        // nothing.
        if(data.length != 16)
            throw new RuntimeException("Invalid length");

        byte[] mseData = generateMseData(signAlg, hashAlg, publicKeyIFD, privateKeyICC, AuthenticationType.ASYM_DEVICE_AUTH_SM);
        // MSE SET with P1 0x41 and P2 0xA4 has to precede INTERNAL AUTHENTICATE.
        mseSet((byte)0x41, (byte)0xA4 ,mseData);

        byte[] internalAuth = new byte[internalAuthTmpl.length+data.length+1];

        System.arraycopy(internalAuthTmpl, 0, internalAuth, 0, internalAuthTmpl.length);
        System.arraycopy(data, 0, internalAuth, internalAuthTmpl.length, data.length);
        internalAuth[internalAuth.length-1] = (byte)0x00;

        ResponseAPDU resp = sendCommand(internalAuth);
        return resp.getData();
    }

    /**
     * Bu fonksiyon MSE ile algoritma ve anahtari ayarlayip INTERNAL AUTHENTICATE komutunu gonderir.
     *
     * @param signAlg Imza algoritmasi.
     * @param hashAlg Hash algoritmasi.
     * @param privateKeyICC kart icindeki private anahtar ID degeri
     * @param data Karta gonderilecek 16 baytlik veri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte privateKeyICC, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
        byte[] internalAuthTempl = new byte[]{(byte)0x00, (byte)0x88, (byte)0x00, (byte)0x00, (byte)0x10};
        byte[] internalAuthTmpl = internalAuthTempl;

        if(data.length != 16)
            throw new RuntimeException("Invalid length");
        
        byte[] mseData = generateMseData(signAlg, hashAlg, null, privateKeyICC, AuthenticationType.ASYM_DEVICE_AUTH_CDS);
        mseSet((byte)0x41, (byte)0xA4 ,mseData);
        
        byte[] internalAuth = new byte[internalAuthTmpl.length+data.length+1];
        
        System.arraycopy(internalAuthTmpl, 0, internalAuth, 0, internalAuthTmpl.length);
        System.arraycopy(data, 0, internalAuth, internalAuthTmpl.length, data.length);
        internalAuth[internalAuth.length-1] = (byte)0x00;
        ResponseAPDU resp = sendCommand(internalAuth);
        return resp.getData();
    }

    /**
     * Bu fonksiyon MSE ile algoritma ve anahtarlari ayarlayip EXTERNAL AUTHENTICATE komutunu gonderir.
     *
     * @param signAlg Imza algoritmasi.
     * @param hashAlg Hash algoritmasi.
     * @param publicKeyIFD IFD public anahtar referansi (12 bayt).
     * @param privateKeyICC kartin private anahtar ID degeri
     * @param data Karta gonderilecek dogrulama verisi.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, byte[] data) 
            throws AkisException, CardException, UnsupportedVersionException {
        byte[] externalAuthTempl = new byte[]{(byte)0x00, (byte)0x82, (byte)0x00, (byte)0x00};
        byte[] externalAuthTmpl = externalAuthTempl;

        byte[] mseData = generateMseData(signAlg, hashAlg, publicKeyIFD, privateKeyICC, AuthenticationType.ASYM_DEVICE_AUTH_SM);
        // External authentication uses MSE P1 0x81, where internal authentication uses 0x41.
        mseSet((byte)0x81, (byte)0xA4 ,mseData);

        byte[] externalAuth ;

        // Same 0xC4 chaining as pso, with Le 0x00 at the end of every block.
        if(data.length > MAX_IO_DATALEN) {
            int remaining = data.length;
            int offset = 0;
            do{
                int dataPartLen = (remaining > MAX_IO_DATALEN) ? MAX_IO_DATALEN : remaining;
                externalAuth = new byte[externalAuthTmpl.length+dataPartLen+2];
                System.arraycopy(externalAuthTmpl, 0, externalAuth, 0, externalAuthTmpl.length);
                externalAuth[externalAuthTmpl.length] = (byte)dataPartLen;
                System.arraycopy(data, offset, externalAuth, externalAuthTmpl.length+1, dataPartLen);
                externalAuth[externalAuth.length-1] = (byte)0x00;
                if(remaining > MAX_IO_DATALEN)
                    externalAuth[0] |= 0x10;
                sendCommand(externalAuth);
                remaining -= MAX_IO_DATALEN;
                offset += dataPartLen;
            }while(remaining>0);
        }
        else {
            externalAuth = new byte[externalAuthTmpl.length + data.length + 2];
            externalAuth[externalAuthTmpl.length] = (byte)data.length;
            System.arraycopy(externalAuthTmpl, 0, externalAuth, 0, externalAuthTmpl.length);
            System.arraycopy(data, 0, externalAuth, externalAuthTmpl.length+1, data.length);
            externalAuth[externalAuth.length-1] = (byte)0x00;
            sendCommand(externalAuth);
        }
    }

    public void externalAuthenticatePure(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, byte[] data)
            throws Exception {
        // No MSE SET is sent here. The security environment from an earlier call applies.
        byte[] externalAuthTempl = new byte[]{(byte)0x00, (byte)0x82, (byte)0x00, (byte)0x00};
        byte[] externalAuthTmpl = externalAuthTempl;

        byte[] externalAuth ;

        if(data.length > MAX_IO_DATALEN) {
            int remaining = data.length;
            int offset = 0;
            do{
                int dataPartLen = (remaining > MAX_IO_DATALEN) ? MAX_IO_DATALEN : remaining;
                externalAuth = new byte[externalAuthTmpl.length+dataPartLen+2];
                System.arraycopy(externalAuthTmpl, 0, externalAuth, 0, externalAuthTmpl.length);
                externalAuth[externalAuthTmpl.length] = (byte)dataPartLen;
                System.arraycopy(data, offset, externalAuth, externalAuthTmpl.length+1, dataPartLen);
                externalAuth[externalAuth.length-1] = (byte)0x00;
                if(remaining > MAX_IO_DATALEN)
                    externalAuth[0] |= 0x10;
                sendCommand(externalAuth);
                remaining -= MAX_IO_DATALEN;
                offset += dataPartLen;
            }while(remaining>0);
        }
        else {
            externalAuth = new byte[externalAuthTmpl.length + data.length + 2];
            externalAuth[externalAuthTmpl.length] = (byte)data.length;
            System.arraycopy(externalAuthTmpl, 0, externalAuth, 0, externalAuthTmpl.length);
            System.arraycopy(data, 0, externalAuth, externalAuthTmpl.length+1, data.length);
            externalAuth[externalAuth.length-1] = (byte)0x00;
            sendCommand(externalAuth);
        }
    }

    /**
     * Bu fonksiyon MSE ile algoritma ve rol anahtarini ayarlayip EXTERNAL AUTHENTICATE komutunu gonderir.
     *
     * @param signAlg Imza algoritmasi.
     * @param hashAlg Hash algoritmasi.
     * @param publicKeyRole Rol public anahtar referansi (12 bayt).
     * @param data Karta gonderilecek dogrulama verisi.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyRole, byte[] data)
               throws AkisException, CardException, UnsupportedVersionException {
        
        byte[] externalAuthTempl = new byte[]{(byte)0x00, (byte)0x82, (byte)0x00, (byte)0x00};
        byte[] externalAuthTmpl = externalAuthTempl;

        byte[] mseData = generateMseData(signAlg, hashAlg, publicKeyRole, (byte)0x00, AuthenticationType.ROLE_AUTH_SM);
        mseSet((byte)0x81, (byte)0xA4 ,mseData);

        byte[] externalAuth ;

        if(data.length > MAX_IO_DATALEN) {
            int remaining = data.length;
            int offset = 0;
            do{
                int dataPartLen = (remaining > MAX_IO_DATALEN) ? MAX_IO_DATALEN : remaining;
                externalAuth = new byte[externalAuthTmpl.length+dataPartLen+2];
                System.arraycopy(externalAuthTmpl, 0, externalAuth, 0, externalAuthTmpl.length);
                externalAuth[externalAuthTmpl.length] = (byte)dataPartLen;
                System.arraycopy(data, offset, externalAuth, externalAuthTmpl.length+1, dataPartLen);
                externalAuth[externalAuth.length-1] = (byte)0x00;
                if(remaining > MAX_IO_DATALEN)
                    externalAuth[0] |= 0x10;
                sendCommand(externalAuth);
                remaining -= MAX_IO_DATALEN;
                offset += dataPartLen;
            }while(remaining>0);
        }
        else {
            externalAuth = new byte[externalAuthTmpl.length + data.length + 2];
            externalAuth[externalAuthTmpl.length] = (byte)data.length;
            System.arraycopy(externalAuthTmpl, 0, externalAuth, 0, externalAuthTmpl.length);
            System.arraycopy(data, 0, externalAuth, externalAuthTmpl.length+1, data.length);
            externalAuth[externalAuth.length-1] = (byte)0x00;
            sendCommand(externalAuth);
        }
    }
    
    /**
     * Bu fonksiyon MSE ile algoritma ve anahtari ayarlayip, challenge alip EXTERNAL AUTHENTICATE komutunu gonderir.
     *
     * @param signAlg Imza algoritmasi.
     * @param hashAlg Hash algoritmasi.
     * @param privateKeyICC kart icindeki private anahtar ID degeri
     * @param data Karta gonderilecek dogrulama verisi.
     * @return Kartin cevap verisi.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public byte[] externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte privateKeyICC, byte[] data) 
            throws AkisException, CardException, UnsupportedVersionException {
        byte[] externalAuthTempl = new byte[]{(byte)0x00, (byte)0x82, (byte)0x00, (byte)0x00};
        byte[] externalAuthTmpl = externalAuthTempl;

        byte[] mseData = generateMseData(signAlg, hashAlg, null, privateKeyICC, AuthenticationType.ASYM_DEVICE_AUTH_SM_CDS);
        mseSet((byte)0x81, (byte)0xA4 ,mseData);

        ResponseAPDU resp;

        // An 8-byte challenge is requested between MSE and EXTERNAL AUTHENTICATE. Its value is not
        // kept.
        getChallenge(8);

        byte[] externalAuth ;

        if(data.length > MAX_IO_DATALEN) {
            int remaining = data.length;
            int offset = 0;
            do{
                int dataPartLen = (remaining > MAX_IO_DATALEN) ? MAX_IO_DATALEN : remaining;
                externalAuth = new byte[externalAuthTmpl.length+dataPartLen+2];
                System.arraycopy(externalAuthTmpl, 0, externalAuth, 0, externalAuthTmpl.length);
                externalAuth[externalAuthTmpl.length] = (byte)dataPartLen;
                System.arraycopy(data, offset, externalAuth, externalAuthTmpl.length+1, dataPartLen);
                externalAuth[externalAuth.length-1] = (byte)0x00;
                if(remaining > MAX_IO_DATALEN)
                    externalAuth[0] |= 0x10;
                resp = sendCommand(externalAuth);
                remaining -= MAX_IO_DATALEN;
                offset += dataPartLen;
            }while(remaining>0);
        }
        else {
            externalAuth = new byte[externalAuthTmpl.length + data.length + 2];
            externalAuth[externalAuthTmpl.length] = (byte)data.length;
            System.arraycopy(externalAuthTmpl, 0, externalAuth, 0, externalAuthTmpl.length);
            System.arraycopy(data, 0, externalAuth, externalAuthTmpl.length+1, data.length);
            externalAuth[externalAuth.length-1] = (byte)0x00;
            resp = sendCommand(externalAuth);
        }
        return resp.getData();
    }

    /**
     * Bu fonksiyon MSE komutunda kullanilacak veriyi (algoritma, private ve public anahtar referanslari)
     * olusturur.
     *
     * @param signAlg Imza algoritmasi.
     * @param hashAlg Hash algoritmasi.
     * @param publicKeyIFD IFD public anahtar referansi (12 bayt) veya null.
     * @param privateKeyICC kart icindeki private anahtar ID degeri, 0 ise eklenmez.
     * @param authType Dogrulama tipi; algoritma baytinin ust bitlerini belirler.
     * @return MSE verisi.
     */

    public byte[] generateMseData(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, AuthenticationType authType) {
    	// Builds at most 20 bytes: 80 01 alg, then 84 01 key if privateKeyICC is nonzero, then 83
    	// 0C and the 12-byte reference if one is given. For example, key 0x05 with no reference
    	// gives 6 bytes.
    	byte[] algorithm = new byte[]{(byte)0x80, (byte)0x01, (byte)0x00};
    	byte[] publicKey = new byte[]{(byte)0x83, (byte)0x0C, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
                                         (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
        byte[] privateKey = new byte[]{(byte)0x84, (byte)0x01, (byte)0x00};
        
    	if(publicKeyIFD != null && publicKeyIFD.length != 12)
            throw new RuntimeException("Invalid length");

    	byte algID = 0;
    	
        // The low bits of the algorithm byte encode the signature/hash pair. Any other pair
        // throws.
        if(signAlg == Algorithm.ISO_9796_2_S_1 && hashAlg == Algorithm.SHA_1)
            algID = 0x09;
        else if(signAlg == Algorithm.ISO_9796_2_S_1 && hashAlg == Algorithm.SHA_256)
            algID = 0x0A;
        else if(signAlg == Algorithm.ISO_9796_2_S_2 && hashAlg == Algorithm.SHA_1)
            algID = 0x0D;
        else if(signAlg == Algorithm.ISO_9796_2_S_2 && hashAlg == Algorithm.SHA_256)
            algID = 0x0E;
        else
            throw new RuntimeException("Invalid parameter");
        
        // The high nibble comes from authType. An authType not listed leaves the algorithm byte at
        // 0x00.
        if(authType == AuthenticationType.ASYM_DEVICE_AUTH_SM)
            algorithm[2] = (byte)(algID | 0xE0);
        else if(authType ==  AuthenticationType.ROLE_AUTH_SM)
            algorithm[2] = (byte)(algID | 0x60);
        else if(authType ==  AuthenticationType.ASYM_DEVICE_AUTH_CDS)
            algorithm[2] = (byte)(algID | 0xD0);
        else if(authType ==  AuthenticationType.ASYM_DEVICE_AUTH_SM_CDS)
            algorithm[2] = (byte)(algID | 0xF0);

        byte[] mseTemp = new byte[20];
        System.arraycopy(algorithm, 0, mseTemp, 0, 3);
        int index = 3;
        // 0 means no key reference, so key ID 0 cannot be sent through this method.
        if(privateKeyICC != 0) {
            privateKey[2] = privateKeyICC;
            System.arraycopy(privateKey, 0, mseTemp, 3, 3);
            index += 3;
        }
        if(publicKeyIFD != null){
            System.arraycopy(publicKeyIFD, 0, publicKey, 2, 12);
            System.arraycopy(publicKey, 0, mseTemp, index, 14);
            index += 14;
        }

        byte[] mseData = new byte[index];
        System.arraycopy(mseTemp, 0, mseData, 0, index);
    	return mseData;
    }
    
    /**
     * Bu fonksiyon dijital imzalama ve benzeri islemler icin secilen anahtar ID degerini belirlemek icin kullanilir.
     *
     * @param keyID  Anahtar ID degeri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    public void mse(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    /**
     * Bu fonskiyon MSE SET komutunu gonderir.
     *
     * @param mseP1         - #x41 veya #x81
     * @param mseP2         - #xA4, #xB6 veya #xB8
     * @param data          - Komutun data kisminda gonderilecek degerler.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public void mseSet(byte mseP1, byte mseP2, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
        // Lc is the data length. No Le is sent.
        byte[] mseTempl = new byte[]{(byte)0x00, (byte)0x22, mseP1, mseP2, (byte)0x00};

        byte[] mse = new byte[mseTempl.length + data.length];

        System.arraycopy(mseTempl, 0, mse, 0, mseTempl.length);
        mse[mseTempl.length-1] = (byte)data.length;
        System.arraycopy(data, 0, mse, mseTempl.length, data.length);
        sendCommand(mse);
    }

    /**
     * Bu fonskiyon PSO (Perform Security Operation) komutunu gonderir. Veri 0xC4 bayttan
     * uzunsa zincirleme komutlarla gonderilir.
     *
     * @param psoMode         - PSO P1P2 degeri.
     * @param data          - Isleme sokulacak veri.
     * @return byte[]
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public byte[] pso(P1P2 psoMode, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
        // P1 and P2 come from pso_param, which the constructor fills, so sign, decrypt and
        // verifyCertificate follow those values.
        byte[] psoTempl = new byte[]{(byte) 0x00, (byte) 0x2A, (byte) 0x00, (byte) 0x00};

        byte[] pso = null;
        ResponseAPDU resp;

        psoTempl[2] = psoMode.getp1();
        psoTempl[3] = psoMode.getp2();

        // Uses the same chaining as putDataSDO, except each block also ends in Le 0x00. Only the
        // last reply's data is returned.
        if(data.length > MAX_IO_DATALEN) {
            int remaining = data.length;
            int offset = 0;
            do{
                int dataPartLen = (remaining > MAX_IO_DATALEN) ? MAX_IO_DATALEN : remaining;
                pso = new byte[psoTempl.length + dataPartLen + 2];
                System.arraycopy(psoTempl, 0, pso, 0, psoTempl.length);
                pso[psoTempl.length] = (byte)dataPartLen;
                System.arraycopy(data, offset, pso, psoTempl.length+1, dataPartLen);
                pso[pso.length-1] = (byte)0x00;
                if(remaining > MAX_IO_DATALEN)
                    pso[0] |= 0x10;
                resp = sendCommand(pso);
                remaining -= MAX_IO_DATALEN;
                offset += dataPartLen;
            }while(remaining>0);

        }
        else {
            pso = new byte[psoTempl.length + data.length + 2];
            pso[psoTempl.length] = (byte)data.length;
            System.arraycopy(psoTempl, 0, pso, 0, psoTempl.length);
            System.arraycopy(data, 0, pso, psoTempl.length+1, data.length);
            pso[pso.length-1] = (byte)0x00;
            resp = sendCommand(pso);
        }
        return resp.getData();
    }

    /**
     * Bu fonksiyon imza islemi icin kullanilir.
     *
     * @param data          - Imzalanacak veri.
     * @param keyID         - Imza icin kullanilacak kart uzerindeki private key ID degeri.
     * @return byte[] imzadan gelen sonuc.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public byte[] sign(byte[] data, byte keyID)  throws AkisException, CardException, UnsupportedVersionException {
    	throw new UnsupportedVersionException();
    }

    /**
     * Bu fonksiyon imza islemi icin kullanilir.
     *
     * @param signAlg         - Imza icin kullanilacak algoritma (PKCS_1_5 veya PKCS_PSS).
     * @param hashAlg         - PKCS_PSS icin kullanilacak hash algoritmasi.
     * @param keyID         - Imza icin kullanilacak kart uzerindeki private key ID degeri.
     * @param data          - Imzalanacak veri.
     * @return byte[] imzadan gelen sonuc.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public byte[] sign(Algorithm signAlg, Algorithm hashAlg, byte keyID, byte[] data)  throws AkisException, CardException, UnsupportedVersionException {
    	byte[] mseDataTempl = new byte[]{(byte)0x80, (byte)0x01, (byte)0x00, (byte)0x84, (byte)0x01, (byte)0x00};

    	byte algID = 0;
    	
        // The algorithm byte is 0x82 for PKCS#1 v1.5, or 0x81 for PSS combined with 0x08 (SHA-1)
        // or 0x10 (SHA-256).
        if(signAlg == Algorithm.PKCS_1_5)
            algID = (byte)0x82;
        else if(signAlg == Algorithm.PKCS_PSS)
            algID = (byte)0x81;
        else
            throw new RuntimeException("Invalid parameter");
        
        if(signAlg == Algorithm.PKCS_PSS) {
            if(hashAlg == Algorithm.SHA_1)
                algID |= 0x08;
            else if(hashAlg == Algorithm.SHA_256)
                algID |= 0x10;
            else
                throw new RuntimeException("Invalid parameter");
        }
        
    	mseDataTempl[2] = algID;
    	mseDataTempl[5] = keyID;
        
    	// MSE P2 0xB6 sets the signing environment, and 84 01 keyID names the private key.
    	mseSet((byte)0x41, (byte)0xB6, mseDataTempl);

    	return pso(pso_param.cds, data);
    }

    /**
     * Bu fonksiyon cipher text uzerinden decryption islemi icin kullanilir.
     *
     * @param decAlg         - decryption icin kullanilacak algoritma, OAEP veya PKCS_1_5.
     * @param hashAlg         - OAEP icin kullanilacak hash algoritmasi.
     * @param keyID         - Decryption islemi icin kullanilacak kart uzerindeki private key ID degeri.
     * @param cipherText          - Icerisinde cozulecek veri.
     * @return byte[] Cozulmus veri.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    public byte[] decrypt(Algorithm decAlg, Algorithm hashAlg, byte keyID, byte[] cipherText)  throws AkisException, CardException, UnsupportedVersionException {
    	byte[] mseDataTempl = new byte[]{(byte)0x80, (byte)0x01, (byte)0x00, (byte)0x84, (byte)0x01, (byte)0x00};

    	byte algID = 0;
    	
        // The algorithm byte is 0xA0 for PKCS#1 v1.5, or 0xC0 for OAEP combined with 0x04 (SHA-1)
        // or 0x08 (SHA-256).
        if(decAlg == Algorithm.OAEP)
            algID = (byte)0xC0;
        else if(decAlg == Algorithm.PKCS_1_5)
            algID = (byte)0xA0;
        else
            throw new RuntimeException("Invalid parameter");
        
        if(decAlg == Algorithm.OAEP) {
            if(hashAlg == Algorithm.SHA_1)
                algID |= 0x04;
            else if(hashAlg == Algorithm.SHA_256)
                algID |= 0x08;
            else
                throw new RuntimeException("Invalid parameter");
        }
        
        mseDataTempl[2] = algID;
        mseDataTempl[5] = keyID;
        
        // MSE P2 0xB8 is sent before the decrypting PSO.
        mseSet((byte)0x41, (byte)0xB8, mseDataTempl);        
    	return pso(pso_param.dec, cipherText);
    }

    /**
     * Bu fonksiyon CV sertifika dogrulamak icin kullanilir.
     *
     * @param signAlg         - Sertifikanin imza algoritmasi.
     * @param hashAlg         - Sertifikanin hash algoritmasi.
     * @param cvCert          - Valide edilecek sertifika.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public void verifyCertificate(Algorithm signAlg, Algorithm hashAlg, byte[] cvCert) throws AkisException, CardException, UnsupportedVersionException {
    	// With no reference given, the one-byte key reference 1 is used.
    	byte[] key = {1};
    	VerifyCertificate(signAlg, hashAlg, key, cvCert);
    }

    /**
     * Bu fonksiyon CV sertifika dogrulamak icin kullanilir.
     *
     * @param signAlg         - Sertifikanin imza algoritmasi.
     * @param hashAlg         - Sertifikanin hash algoritmasi.
     * @param keyref - Dogrulamada kullanilacak 12 baytlik public anahtar referansi.
     * @param cvCert          - Valide edilecek sertifika.
     * @throws AkisException
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public void verifyCertificate(Algorithm signAlg, Algorithm hashAlg,  byte[] keyref, byte[] cvCert) throws AkisException, CardException, UnsupportedVersionException {
        if(keyref.length != 12)
            throw new RuntimeException("Invalid length");
    	VerifyCertificate(signAlg, hashAlg, keyref, cvCert);
    }

    protected void VerifyCertificate(Algorithm signAlg, Algorithm hashAlg,  byte[] key, byte[] cvCert) throws AkisException, CardException, UnsupportedVersionException {
        byte[] dataTempl = new byte[]{(byte)0x80, (byte)0x01, (byte)0x00, (byte)0x83, (byte)0x01, (byte)0x00};
        byte[] data;
        int dataLen=0;
    	byte algID = 0;
    	
        // The low bits select the signature scheme and 0x08 or 0x10 adds the hash. Anything else
        // throws.
        if(signAlg == Algorithm.ISO_9796_2_S_1)
            algID |= 0x05;
        else if(signAlg == Algorithm.ISO_9796_2_S_2)
            algID |= 0x06;
        else
            throw new RuntimeException("Invalid parameter");
        
        if(hashAlg == Algorithm.SHA_1)
            algID |= 0x08;
        else if(hashAlg == Algorithm.SHA_256)
            algID |= 0x10;
        else
            throw new RuntimeException("Invalid parameter");

        dataTempl[2] = algID;

        // A one-byte key gives 83 01 id (6 bytes in total). Anything else gives 83 0C with the
        // 12-byte reference (17 bytes).
        if(key.length == 1){
            dataTempl[5] = key[0];
            dataLen = 6;
            data = new byte[dataLen];
            System.arraycopy(dataTempl, 0, data, 0, dataLen);
        } else {
            dataTempl[4] = 0x0C;
            dataLen = 17;
            data = new byte[dataLen];
            System.arraycopy(dataTempl, 0, data, 0, 5);
            System.arraycopy(key, 0, data, 5, 12);
        }

    	// MSE with P1 0x81 and P2 0xB6 has to precede the certificate PSO.
    	mseSet((byte)0x81, (byte)0xB6, data);
    	pso(pso_param.cer, cvCert);
    }

    /**
     * Bu fonksiyon kartin destekledigi mekanizmalari dondurmek icin kullanilir.
     *
     * @return Mekanizma listesi.
     */
    
    public long[] getMechanisms(){
        // A fixed list, built fresh on each call; the card is not queried.
        long[] mechanisms = new long[]{0x0D , 0x01, 0x09, 0x220, 0x250};
        return mechanisms;
    }

    /**
     * Cihaz dogrulamasi sonrasi secure messaging anahtarlarini uretip secure messaging'e gecilmesini saglar.
     *
     * @param K_ICC Kartin anahtar bileseni.
     * @param R_ICC Kartin random degeri.
     * @param K_IFD Sistemin anahtar bileseni.
     * @param R_IFD Sistemin random degeri.
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */
    
    public void activateSecureMsgingDeviceAuth(byte[] K_ICC, byte[] R_ICC, byte[] K_IFD, byte[] R_IFD) throws CardException, UnsupportedVersionException {
        // Keys are derived before the flag is set, so an exception during derivation leaves secure
        // messaging off.
        generateSecureMessagingKey(K_ICC, R_ICC, K_IFD, R_IFD);
        isSecureMessagingActive = true;
    }

    /**
     * Bu fonksiyon secure messaging modunu kapatir ve oturum anahtarlarini ile sayaci sifirlar.
     *
     * @throws javax.smartcardio.CardException
     * @throws UnsupportedVersionException
     */

    public void deactivateSecureMsging() throws CardException, UnsupportedVersionException {
        isSecureMessagingActive = false;

        // Zeroes the current arrays in place. One loop clears both keys, which relies on both
        // being 32 bytes long.
        for(int i = 0; i < K_SM_ENC.length; i++) {
            K_SM_ENC[i] = 0;
            K_SM_MAC[i] = 0;
        }
        for(int i = 0; i < SSC.length; i++)
            SSC[i] = 0;
    }

    /**
     * Session keys are derived as K = K_IFD XOR K_ICC over 32 bytes, K_SM_ENC = SHA-256(K || 00 00
     * 00 01) and K_SM_MAC = SHA-256(K || 00 00 00 02). Both key components need at least 32 bytes
     * and both random values at least 8.
     */
    protected void generateSecureMessagingKey(byte[] K_ICC, byte[] R_ICC, byte[] K_IFD, byte[] R_IFD) throws AkisException, CardException, UnsupportedVersionException {
        byte[] K = new byte[32];

        for(int i = 0; i < 32; i++) {
            K[i] = (byte)(K_IFD[i] ^ K_ICC[i]);
        }

        byte[] counter = new byte[]{0, 0, 0, 1};
        byte[] dataForHash = new byte[K.length + counter.length];
        System.arraycopy(K, 0, dataForHash, 0, K.length);
        System.arraycopy(counter, 0, dataForHash, K.length, counter.length);
        K_SM_ENC = Crypto.computeHashValue(dataForHash,"SHA-256");

        counter[3] = (byte)0x02;
        System.arraycopy(K, 0, dataForHash, 0, K.length);
        System.arraycopy(counter, 0, dataForHash, K.length, counter.length);
        K_SM_MAC = Crypto.computeHashValue(dataForHash,"SHA-256");

        // SSC starts as the first 8 bytes of R_ICC followed by the first 8 bytes of R_IFD. A new
        // array replaces the old one.
        SSC = new byte[16];
        System.arraycopy(R_ICC, 0, SSC, 0, 8);
        System.arraycopy(R_IFD, 0, SSC, 8, 8);
    }

    protected void decideSecureMessageKeyGeneratingKey() throws AkisException, CardException {
    }

    protected void generateSecureMessagingKey() throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    protected void generateSecureMessagingKey(String documentNumber, String dateOfBirth, String expireDate) throws AkisException, CardException, UnsupportedVersionException {
        throw new UnsupportedVersionException();
    }

    protected byte[] exchangeChallenge(byte[] encryptedRandomNumber)throws AkisException, CardException {
        byte p2 = 0;
		return exchangeChallengeWithP2(encryptedRandomNumber, p2);
    }
    
    private byte[] exchangeChallengeWithP2(byte[] encryptedRandomNumber, byte p2)throws AkisException, CardException {
    	byte[] commandTempl = new byte[]{(byte)0x80, (byte)0x86, (byte)0x00, (byte)0x00};
    	byte[] commandTemplate = commandTempl;
    	// P2 selects the activation variant. activate with GEM sends 1; every other call sends 0.
    	commandTemplate[3] = p2;

        ResponseAPDU response= null;

        // Data over 0xF8 (248) bytes is sent in blocks, with CLA bit 0x10 on every block but the
        // last. For example, 600 bytes go as 248, 248 and 104. Only the last reply's data is
        // returned.
        if(encryptedRandomNumber.length > 0xf8){
            int remaining = encryptedRandomNumber.length;
            int offset = 0;
            do{
                int dataPartLen = (remaining > 0xf8) ? 0xf8 : remaining;
                byte[] command = new byte[commandTemplate.length + 1 + dataPartLen];
                System.arraycopy(commandTemplate, 0, command, 0, commandTemplate.length);
                command[commandTemplate.length] = (byte)(dataPartLen);
                System.arraycopy(encryptedRandomNumber, offset, command, commandTemplate.length + 1, dataPartLen);
                if(remaining > 0xf8)
                command[0] = (byte)(command[0] | 0x10);
                response = sendCommand(command);
                remaining -= 0xf8;
                offset += dataPartLen;
            }while(remaining > 0);
        } else {
            byte[] command = new byte[commandTemplate.length + 1 + encryptedRandomNumber.length];
            command[commandTemplate.length] = (byte)(encryptedRandomNumber.length);
            System.arraycopy(commandTemplate, 0, command, 0, commandTemplate.length);
            System.arraycopy(encryptedRandomNumber, 0, command, commandTemplate.length + 1 , encryptedRandomNumber.length);
            response = sendCommand(command);
        }
        return response.getData();
    }

    protected byte[] createEncryptedCommand(byte[] command)throws AkisException{

        int     plainCommandLen = command.length;
        int     dataBlock87Len = 0;
        int     dataBlock97Len = 0;
        int     dataBlock8ELen = 16 + 2;

        byte[]  dataBlock87 = null;
        byte[]  dataBlock97 = null;

        // Only a command longer than the 5 header bytes carries plain data. Padding always adds 1
        // to 16 bytes, so an aligned length grows by a whole block. For example, 20 data bytes pad
        // to 32; adding the 0x01 indicator gives 33, which is under 128, so DO87 takes 35 bytes
        // with a one-byte length.
        if(plainCommandLen > 5) {
            int dataLen = ((int)command[4]&0xFF);
            int encdDataLen = (16-(dataLen%16)) + dataLen + 1;
            if(encdDataLen >= 256)
                dataBlock87Len = (16-(dataLen%16)) + dataLen + 5;
            else if(encdDataLen >= 128)
                dataBlock87Len = (16-(dataLen%16)) + dataLen + 4;
            else
                dataBlock87Len = (16-(dataLen%16)) + dataLen + 3;
        }

        // DO97 (expected length) is added in two cases: a 5-byte command (header plus Le), or a
        // command whose size is Lc + 6 (header, Lc, data, Le). A command of exactly Lc + 5 bytes
        // carries no Le and gets no DO97.
        if((plainCommandLen >= 5) && (plainCommandLen == 5 || (plainCommandLen == ((int)command[4]&0xFF)+6)))
            dataBlock97Len = 3;

        int arrayIndex = 0;
        // Layout is the 5 header bytes, then DO87, then DO97, then the 18-byte DO8E (tag, length,
        // 16-byte MAC), then a trailing Le of 0x00.
        byte[] createdCommand = new byte[5+dataBlock87Len+dataBlock97Len+dataBlock8ELen+1];

        // Bits 0x0C in CLA mark the command as secure-messaging protected. This modified CLA is
        // also what gets MACed, because the header is copied out of createdCommand further down.
        createdCommand[0] = (byte)(command[0] | 0x0C);
        arrayIndex++;

        System.arraycopy(command, 1, createdCommand, arrayIndex, 3);
        arrayIndex = arrayIndex + 3;
        // Placeholder for Lc. The real length of the protected body is written at index 4 once
        // every block is known.
        createdCommand[arrayIndex++ ]= 0x00; //p3 =0

        // The counter is bumped before any block is built, because the DO87 IV and the DO8E MAC
        // both use the incremented SSC. createDecryptedCommand bumps it again for the reply, so
        // each protected command/response pair advances SSC by two and the card has to stay in
        // step.
        incrementSSC();

        if(dataBlock87Len > 0) {
            dataBlock87 = createDataBlock87(command);
            System.arraycopy(dataBlock87, 0, createdCommand, arrayIndex, dataBlock87Len);
            arrayIndex = arrayIndex + dataBlock87Len;
        }
        if(dataBlock97Len > 0) {
            dataBlock97 = createDataBlock97(command);
            System.arraycopy(dataBlock97, 0, createdCommand, arrayIndex, dataBlock97Len);
            arrayIndex = arrayIndex + dataBlock97Len;
        }

        // The MAC input starts with the first four bytes of the protected command (CLA with 0x0C,
        // INS, P1, P2), padded to 16 bytes.
        byte[] header = new byte[4];
        System.arraycopy(createdCommand, 0, header, 0, 4);
        byte[] paddedHeader = Crypto.padData(header, 16);

        if(dataBlock8ELen > 0) {
            byte[] dataBlock8E = createDataBlock8E(paddedHeader, dataBlock87, dataBlock97);
            System.arraycopy(dataBlock8E, 0, createdCommand, arrayIndex, dataBlock8ELen);
            arrayIndex = arrayIndex + dataBlock8ELen;
        }

        // For example, DO87 of 35, DO97 of 3 and DO8E of 18 give Lc 56.
        int lc = dataBlock87Len + dataBlock97Len + dataBlock8ELen;

        createdCommand[4] = (byte)lc;

        createdCommand[createdCommand.length-1] = (byte)0x00; //END

        return createdCommand;
    }

    /**
     * Encrypts the command's data field. The IV is SSC encrypted under K_SM_ENC, followed by
     * AES-CBC over the padded data. Expects command[4] to be Lc with the data starting at index 5.
     */
    protected byte[] createDataBlock87(byte[] command) throws AkisException {
        byte[] data = new byte[((int)command[4]&0xFF)];
        System.arraycopy(command, 5, data, 0, data.length);
        byte[] paddeddata = Crypto.padData(data, 16);
        byte[] IV = Crypto.aes(K_SM_ENC, SSC, true);
        byte[] aesData = Crypto.aesCBC(K_SM_ENC, IV, paddeddata, true);

        int dataIndex = 0;
        int dataLen = aesData.length;
        // aesData is always a multiple of 16, so dataLen and dataLen + 1 cross the 128 and 256
        // thresholds together. The header is the tag, the BER length of dataLen + 1, then the
        // indicator. For example, 128 encrypted bytes need a two-byte length, so the header is 4
        // bytes.
        if(dataLen >= 256)
            dataIndex = 5;
        else if(dataLen >= 128)
            dataIndex = 4;
        else
            dataIndex = 3;

        byte[] DOB87 = new byte[aesData.length + dataIndex];
        System.arraycopy(aesData, 0, DOB87, dataIndex, aesData.length);
        DOB87[0] = (byte)0x87;
        byte[] berLen = Conversions.GetBerLen(dataLen+1);
        int berLenCount = berLen.length;
        System.arraycopy(berLen, 0, DOB87, 1, berLenCount);
        // The 0x01 after the length marks the content as padded. The ciphertext starts right after
        // it, at dataIndex.
        DOB87[berLenCount+1] = (byte)0x01;
        return DOB87;
    }

    protected byte[] createDataBlock97 (byte[] command) throws AkisException{
        // Le is taken from the last byte of the plain command, so this block is only meaningful
        // for commands that end in Le.
        byte Le = command[command.length-1];
        byte[] DOB97 = new byte[3];
        DOB97[0] = (byte)0x97;
        DOB97[1] = (byte)0x01;
        DOB97[2] = Le;
        return DOB97;
    }

    /**
     * The MAC is computed with K_SM_MAC over SSC, then the padded header, DO87 and DO97. Absent
     * blocks are skipped.
     */
    protected byte[] createDataBlock8E(byte[] paddedHeader, byte[] DOB87, byte[] DOB97) throws AkisException{
        int inputLen = paddedHeader.length;
        if(DOB87 != null)
            inputLen += DOB87.length;
        if(DOB97 != null)
            inputLen += DOB97.length;
        byte[] checkSumInput = new byte[inputLen];
        int arrayIndex =  0;
        System.arraycopy(paddedHeader, 0, checkSumInput, arrayIndex, paddedHeader.length);
        arrayIndex += paddedHeader.length;
        if(DOB87 != null) {
            System.arraycopy(DOB87, 0, checkSumInput, arrayIndex, DOB87.length);
            arrayIndex += DOB87.length;
        }
        if(DOB97 != null) {
            System.arraycopy(DOB97, 0, checkSumInput, arrayIndex, DOB97.length);
            arrayIndex += DOB97.length;
        }
        byte[] datawithSSC = new byte [checkSumInput.length + SSC.length];
        System.arraycopy(SSC, 0, datawithSSC, 0, SSC.length);
        System.arraycopy(checkSumInput, 0, datawithSSC, SSC.length, checkSumInput.length);

        byte[] mac = Crypto.retailMacAes(datawithSSC, K_SM_MAC);
        byte[] block8E = new byte[mac.length + 2];
        block8E[0] = (byte)0x8E;
        // The length byte follows the MAC size. createEncryptedCommand reserves 18 bytes for this
        // block, so the MAC has to be 16 bytes.
        block8E[1] = (byte)mac.length;
        System.arraycopy(mac, 0, block8E, 2, mac.length);
        return block8E;
    }

    /**
     * Unwraps a protected reply, which holds an optional DO87 with encrypted data, DO99 with the
     * status word, DO8E with a 16-byte MAC, then the outer 2-byte status. Returns the plain data
     * followed by the two status bytes taken from DO99.
     */
    protected byte[] createDecryptedCommand(byte[] response)throws AkisException {
        int responseLen = response.length;
        byte[] openData = null;
        byte[] SW = new byte[2];
        byte[] CC = new byte[16];
        byte[] paddedOpenData= null;

        int dataBlock87Len = 0;
        int encryptedDataIndex = 0;
        // Without DO87, DO99 sits at offset 0 (status at 2) and DO8E at offset 4 (MAC at 6). A
        // DO87 shifts both by its full size.
        int indexSW = 2;
        int indexCC = 6;

        incrementSSC();
        // Replies of 16 bytes or fewer are taken to carry no DO87.
        if(responseLen > 16) {
            if (response[0] == (byte)0x87) {
                if(response[1] == (byte)0x82) {
                    // In the 82 form the length takes two bytes, so the block is length + 4 and
                    // the ciphertext starts after tag, 82, two length bytes and the indicator
                    // (index 5). The 81 and short forms follow the same rule with one byte fewer
                    // each.
                    dataBlock87Len = ((int)response[2]&0xff)*256 + ((int)response[3]&0xFF) + 4;
                    encryptedDataIndex = 5;
                }
                else if(response[1] == (byte)0x81) {
                    dataBlock87Len = ((int)response[2]&0xFF) + 3;
                    encryptedDataIndex = 4;
                }
                else {
                    dataBlock87Len = ((int)response[1]&0xFF) + 2;
                    encryptedDataIndex = 3;
                }
                indexSW += dataBlock87Len;
                indexCC += dataBlock87Len;
                byte[] toBeDecryptedData = new byte[dataBlock87Len - encryptedDataIndex];

                System.arraycopy(response, encryptedDataIndex, toBeDecryptedData, 0, dataBlock87Len - encryptedDataIndex);
                // The IV comes from the already incremented SSC, the same as on the command side.
                byte[] IV = Crypto.aes(K_SM_ENC, SSC, true);
                paddedOpenData = Crypto.aesCBC(K_SM_ENC, IV, toBeDecryptedData, false);
                openData = Crypto.unPadData(paddedOpenData);
            }//87
        }

        if(response[indexSW-2] == SECURE_MSG_SW) {
            System.arraycopy(response, indexSW, SW, 0, 2);
            if(response[indexCC-2] == (byte)0x8E) {
                System.arraycopy(response, indexCC, CC, 0, 16);
                // The MAC input is SSC followed by the reply minus its last 20 bytes: the 18-byte
                // DO8E and the trailing 2-byte status word.
                byte[] toBeCC = new byte[16 + response.length - 16 - 2 - 2];
                System.arraycopy(SSC, 0, toBeCC, 0, 16);
                System.arraycopy(response, 0, toBeCC, 16, response.length - 16 - 2 - 2);
                byte[] CC_Expected = Crypto.retailMacAes(toBeCC, K_SM_MAC);

                // A mismatch in any of the 16 bytes fails the whole reply with a RuntimeException,
                // and no data is returned.
                for(int i = 0; i < 16; i++) {
                    if(CC_Expected[i] != CC[i])
                        throw new RuntimeException("Checksum is not valid.");
                }

                byte[] openResponse = null;
                if(openData != null) {
                    openResponse = new byte[openData.length + 2];
                    System.arraycopy(openData, 0, openResponse, 0, openData.length);
                    System.arraycopy(SW, 0, openResponse, openData.length, 2);
                }
                else {
                    openResponse = new byte[2];
                    System.arraycopy(SW, 0, openResponse, 0, 2);
                }
                return openResponse;
            }//8E
            else {
                throw new RuntimeException("Checksum datablock is not found.");
            }
        }//99
        else {
            throw new RuntimeException("Status Word is not found.");
        }
    }

    /**
     * Treats SSC as one 16-byte big-endian counter. It adds one to the last byte and carries left
     * while a byte wraps to zero, so ...00 FF becomes ...01 00 and all 0xFF wraps to all zero.
     */
    protected void incrementSSC() {

        int len = SSC.length;
        for(int i = 0; i < len; i++) {
            SSC[len - 1 - i]++;
            if(SSC[len - 1 - i] != 0x00)
                break;
        }
    }
}
