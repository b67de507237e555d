/*
 * Turns a card status word into a short upper-case description string. getAkisErrorMessage first
 * tests for success and for three code ranges whose low byte varies, then falls back to a
 * front-to-back search of errorTable, and returns UNKNOWN_ERROR when nothing matches. Codes are
 * compared as longs, so callers must pass the status word as an unsigned two-byte value such as
 * 0x6A82.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions;

public class CardErrorMessages implements CardErrorCodes	
{
	/**
	 * One status word paired with its description; the constructor is package-private, so entries
	 * can only be created inside this package.
	 */
	public static class errorCode
	{
		public long code;
		public String description;
		
		errorCode(long c, String d) { code = c; description = d;}		
	}		
	
	/**
	 * Searched from the start, so when a code appears twice the earlier entry wins: 0x641F yields
	 * NMI_HATASI, never YETERLI_BELLEK_YOK.
	 */
	public static final errorCode[] errorTable = {
		new errorCode(0x61C0L, "OKUNACAK_DAHA_VERI_VAR"),
		new errorCode(0x6281L, "EDC_HATASI"),
		new errorCode(0x6282L, "LE_DOSYA_SONUNU_GECIYOR"),
		new errorCode(0x6287L, "BELLEK_TEMIZLENDI"),
		new errorCode(0x641FL, "NMI_HATASI"),
		new errorCode(0x63C0L, "PIN/PUK_HATALI"),
		new errorCode(0x6401L, "SIT_TABLOSU_HATALI"),
		new errorCode(0x6402L, "DOSYA_BOYU_HATALI"),
		new errorCode(0x6403L, "BELLEK_DOLU_HATASI"),
		new errorCode(0x6404L, "DIZIN_YOK_HATASI"),
		new errorCode(0x6405L, "DIZIN_DOLU_HATASI"),
		new errorCode(0x6406L, "PIN_GIRILMEDI"),
		new errorCode(0x6410L, "ANAHTAR_HATALI"),
		new errorCode(0x6411L, "DOSYA_ACIK"),
		new errorCode(0x6412L, "HATALI_FID_TIPI"),
		new errorCode(0x6413L, "HATALI_FID_NO"),
		new errorCode(0x6414L, "ANAHTAR_ZATEN_VAR"),
		new errorCode(0x6415L, "ANAHTAR_DOSYASI_HATALI"),
		new errorCode(0x6416L, "ANAHTAR_OKUNAMAZ"),
		new errorCode(0x6417L, "ANAHTAR_DOLDU"),
		new errorCode(0x6418L, "MF_SECILMEDI"),
		new errorCode(0x6419L, "ANAHTAR_YOK"),
		new errorCode(0x641AL, "PIN_YOK"),
		new errorCode(0x641BL, "YASAM_EVRESI_HATALI"),
		new errorCode(0x641CL, "BELLEK_HATASI"),
		new errorCode(0x641DL, "YANLIS_ALANA_YAZILDI"),
		new errorCode(0x641EL, "BASLANGICTA_BELLEK_HATASI"),
		new errorCode(0x641FL, "YETERLI_BELLEK_YOK"),
		new errorCode(0x6420L, "KART_HATALI"),
		new errorCode(0x6421L, "ISIM_HATASI"),
		new errorCode(0x6422L, "ZINCIR_BOYU_HATALI"),
		new errorCode(0x6423L, "ZINCIR_MESAJ_DESTEKLENMIYOR"),		
		new errorCode(0x6425L, "UYUMSUZ_VERI"),
		new errorCode(0x6581L, "EEPROM_YAZMA_HATASI"),
		new errorCode(0x6582L, "EEPROM_ARDES_HATASI"),
		new errorCode(0x6600L, "CANLANDIRMA_EVRESI_HATASI"),
		new errorCode(0x6700L, "LC_HATASI_LE_HATASI"),
		new errorCode(0x6981L, "ERISIM_HATASI_LC_KAYIT_UYUMSUZLUGU_DOSYA_TIPI_UYUMSUZLUGU"),
		new errorCode(0x6982L, "GUVENLIK_KOSULU_SAGLANAMADI"),
		new errorCode(0x6984L, "ALGORITMA_HATASI_ISTENILEN_VERI_GECERSIZ"),
		new errorCode(0x6985L, "KULLANIM_KOSULLARI_SAGLANMIYOR"),
		new errorCode(0x6986L, "DOSYA_YUVASI_BOS"),
		new errorCode(0x6987L, "ISTENILEN_ANAHTAR_YUKLU_DEGIL"),
		new errorCode(0x6A00L, "BILGI_VERILMIYOR"),
		new errorCode(0x6A81L, "FONKSIYON_DESTEKLENMIYOR"),
		new errorCode(0x6A82L, "DOSYA_YOK_HATASI"),
		new errorCode(0x6A83L, "KAYIT_BULUNAMADI"),
		new errorCode(0x6A84L, "DOSYADA_YER_YOK"),
		new errorCode(0x6A85L, "TLV_LC_UYUSMAZLIGI"),
		new errorCode(0x6A86L, "DESTEKLENMEYEN_PARAMETRE_HATALI_PARAMETRE"),
		new errorCode(0x6A87L, "PARAMETRELERLE_UYUSMAYAN_NC"),
		new errorCode(0x6A88L, "BASVURULAN_VERI_YOK"),
		new errorCode(0x6A89L, "DOSYA_ZATEN_VAR"),
		new errorCode(0x6A8AL, "DIZIN_ZATEN_VAR_HATASI"),
		new errorCode(0x6B00L, "KAYIT_YOK"),
		new errorCode(0x6CC0L, "LE_DAHA_UZUN"),
		new errorCode(0x6D00L, "INS_HATASI"),
		new errorCode(0x6E00L, "CLA_HATASI")
	};	
	
	public static String getAkisErrorMessage(long c)
	{		
		// Each pair is an exclusive bound, so the ranges cover 0x6101 to 0x61FE, 0x63C0 to 0x63CF
		// and 0x6CC0 to 0x6CCF; 0x6100 and 0x61FF fall through to the table.
		long OKUNACAK_DAHA_VERI_VAR_UPPER_LIM = 0x61FFL;
		long OKUNACAK_DAHA_VERI_VAR_LOWER_LIM = 0x6100L;
		long PIN_HATALI_UPPER_LIM = 0x63D0L;
		long PIN_HATALI_LOWER_LIM = 0x63BFL;
		long LE_DAHA_UZUN_UPPER_LIM = 0x6CD0L;
		long LE_DAHA_UZUN_LOWER_LIM = 0x6CBFL;

		// Only the exact word 0x9000 maps to BASARILI; other 0x90xx values are not in the table
		// and end as UNKNOWN_ERROR.
		if (c == 0x9000L)
		{
			return "BASARILI";
		}
		else if (c < OKUNACAK_DAHA_VERI_VAR_UPPER_LIM && c > OKUNACAK_DAHA_VERI_VAR_LOWER_LIM)
		{
			return "OKUNACAK_DAHA_VERI_VAR";
		}
		else if (c < PIN_HATALI_UPPER_LIM && c > PIN_HATALI_LOWER_LIM)
		{
			if (c == 0x6301L || c == 0x63C1L)
				return "PIN/PUK_HATALI(SON DENEME)";
			else if (c == 0x6301L || c == 0x63C0L)
				return "PIN/PUK_BLOKE_OLDU";
			return "PIN/PUK_HATALI";	
		}
		else if (c < LE_DAHA_UZUN_UPPER_LIM && c > LE_DAHA_UZUN_LOWER_LIM)
		{
			return "LE_DAHA_UZUN";
		}
		else
		{
			for (int i=0; i<errorTable.length; i++)
			{
				if (errorTable[i].code == c)
					return errorTable[i].description;
			}
			// Reached for any code outside the ranges and absent from the table, for example
			// 0x6100 or 0x9001.
			return "UNKNOWN_ERROR";			
		}
	}
}
