/*
 * Command-line entry point that reads an input file, dispatches by signature type and command to
 * the XML or PDF helper, and writes what the helper filled in. The license is loaded after
 * argument parsing and before any helper runs. Results come back through two Holders: the signed
 * document goes to the output file, and the to-be-signed bytes go to the signed-info file when
 * that option is given. Outcomes are reported through distinct exit statuses.
 */
package tr.com.zalmerex.digitalsignature.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.ws.Holder;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;

import tr.gov.norverix.uekae.esya.api.common.ESYAException;
import tr.gov.norverix.uekae.esya.api.common.util.LicenseUtil;

public class Main {

	public static void main(String[] args) throws Exception {
		Options options = new Options();
		try {
			Option signatureTypeOption = new Option("s", "signature-type", true, "Signature type");
			signatureTypeOption.setRequired(false);
			options.addOption(signatureTypeOption);
			
			Option commandOption = new Option("c", "command", true, "Command to execute. <sign|sign-counter>");
			commandOption.setRequired(true);
			options.addOption(commandOption);
			
			Option inputOption = new Option("i", "input", true, "Input file");
			inputOption.setRequired(true);
			options.addOption(inputOption);
			
			Option signedDocOption = new Option("o", "output", true, "Output file");
			signedDocOption.setRequired(true);
			options.addOption(signedDocOption);
			
			Option certificateOption = new Option("r", "certificate", true, "Certificate file");
			certificateOption.setRequired(false);
			options.addOption(certificateOption);
			
			Option signedInfoOption = new Option("m", "signed-info", true, "Signed info file");
			signedInfoOption.setRequired(false);
			options.addOption(signedInfoOption);
			
			Option tagOption = new Option("t", "tag", true, "Tag file");
			tagOption.setRequired(false);
			options.addOption(tagOption);
			
			CommandLineParser parser = new DefaultParser();
			// Throws ParseException when command, input or output is missing, which leads to the
			// usage text and status 2.
			CommandLine cmd = parser.parse(options, args);
			// Runs only after parsing succeeds, so a bad command line fails without touching the
			// license.
			initialize();
			
			byte[] input = FileUtils.readFileToByteArray(new File(cmd.getOptionValue("input")));
			String certificate = null;
			String optionValue = cmd.getOptionValue("certificate");
			if (optionValue != null) {
				// The certificate file is read as UTF-8 text and passed on as a string; without
				// the option the helper receives null.
				certificate = FileUtils.readFileToString(new File(optionValue), "UTF-8");	
			}
			
			String tag = null;
			optionValue = cmd.getOptionValue("tag");
			if (optionValue != null) {
				tag = FileUtils.readFileToString(new File(optionValue), "UTF-8");
			}
			
			Holder<byte[]> signedH = new Holder<>();
			Holder<byte[]> signedInfoH = new Holder<>();
			
			// A missing signature type defaults to XML.
			if (cmd.getOptionValue("signature-type") == null || cmd.getOptionValue("signature-type").equals("xml")) {
				XmlHelper helper = new XmlHelper();
				if ("sign".equals(cmd.getOptionValue("command"))) {
					helper.sign(certificate, input, tag, signedH, signedInfoH);
				} else if ("sign-counter".equals(cmd.getOptionValue("command"))) {
					helper.signCounter(certificate, input, signedH, signedInfoH);
				} else if ("validate".equals(cmd.getOptionValue("command"))) {
					// Validation writes each certificate's content on its own line in UTF-8,
					// straight to the output file rather than through the holders.
					List<Certificate> certificates = helper.validate(input);
					try (FileOutputStream fos = new FileOutputStream(cmd.getOptionValue("output"))) {
						try (OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8")) {
							for (Certificate c : certificates) {
								writer.write(c.getContent());
								writer.write("\n");
							}
							writer.flush();
						}
					}
				} else {
					throw new ParseException("Invalid command");
				}
			} else if (cmd.getOptionValue("signature-type").equals("pdf")) {
				if ("sign".equals(cmd.getOptionValue("command"))) {
					PdfHelper pdfHelper = new PdfHelper();
					pdfHelper.sign(certificate, input, signedH, signedInfoH);
				} else if ("validate".equals(cmd.getOptionValue("command"))) {
					PdfHelper pdfHelper = new PdfHelper();
					// The holders stay unset here, so nothing is written and only the exit status
					// reports the result.
					pdfHelper.validate(input);
				} else {
					throw new ParseException("Invalid command");
				}
			} else {
				throw new ParseException("Invalid signature type");
			}
			
			// Holders left null, as after any validate command, produce no file.
			if (signedH.value != null && cmd.getOptionValue("output") != null) {
				FileUtils.writeByteArrayToFile(new File(cmd.getOptionValue("output")), signedH.value);
			}
			
			if (signedInfoH.value != null && cmd.getOptionValue("signed-info") != null) {
				FileUtils.writeByteArrayToFile(new File(cmd.getOptionValue("signed-info")), signedInfoH.value);
			}
			
			System.exit(0);
		} catch (ParseException parseException) {
            // Unknown commands or signature types also end here, printing the usage help and
            // exiting with status 2.
            System.err.println(parseException.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("signer-helper.jar", options);
            System.exit(2);
        } catch (OutOfMemoryError oome) {
        	// OutOfMemoryError is not an Exception, so it is caught here before the Throwable
        	// handler and given its own status, 3.
        	oome.printStackTrace();
        	System.err.println("OUT_OF_MEMORY");
        	System.exit(3);
        } catch (HelperException helperException) {
        	// Expected failures signalled by HelperException exit with status 4, with their
        	// message as the last line on stderr.
        	helperException.printStackTrace();
        	System.err.println(helperException.getMessage());
        	System.exit(4);
        } catch (Throwable t) {
        	// Anything else, including a failure while loading the license, is logged with its
        	// stack trace and ends with status 1.
        	Logger.getGlobal().log(Level.SEVERE, "", t);
        	System.err.println("UNKNOWN_ERROR");
        	System.exit(1);
        }
	}
	
	public static void initialize() throws IOException {
		loadLicense();
	}
	
	private static void loadLicense() throws IOException{
		// The license comes from the classpath resource named license, looked up through
		// XmlHelper's class loader.
		InputStream lisansInputStream = XmlHelper.class.getClassLoader().getResourceAsStream("license");
		try{
			LicenseUtil.setLicenseXml(lisansInputStream);
		} catch (ESYAException e) {
			// License errors from the library are rethrown as IOException, which main reports with
			// status 1.
			throw new IOException(e);
		} finally {
			// The stream is closed whether or not the license was accepted.
			lisansInputStream.close();
		}
	}
}
