/*
 * Checks the program's command-line behaviour by launching the built jar in a separate JVM and
 * asserting its exit status, its output and the files it leaves behind. run builds the command
 * from the current JDK and starts it inside the per-test temporary directory, so every test starts
 * from an empty directory.
 */
package tr.com.zalmerex.digitalsignature.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the built jar in a child process, because Main ends the JVM with System.exit.
 */
class MainJarTest {

	/**
	 * Absolute because the child process runs in the temporary directory, where a relative path
	 * would not find the jar; the jar must be built before these tests run.
	 */
	private static final String JAR = new File("target/signer-helper.jar").getAbsolutePath();

	@TempDir
	Path dir;

	/** Runs java with start (how the program is found) and args in dir. */
	private int run(StringBuilder output, List<String> start, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"));
		command.addAll(start);
		command.addAll(List.of(args));
		// Standard error is merged into standard output so one read collects both the usage and
		// the error text; reading to the end before waitFor keeps the child from blocking on a
		// full pipe.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		output.append(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		return process.waitFor();
	}

	@Test
	void missingRequiredOptionPrintsHelpAndExits2() throws Exception {
		StringBuilder output = new StringBuilder();
		// Only -c and -i are given, so option parsing fails before any work starts and the process
		// exits with code 2 after printing usage.
		assertEquals(2, run(output, List.of("-jar", JAR), "-c", "sign", "-i", "doc.xml"));
		assertTrue(output.toString().contains("Missing required option"), output.toString());
		assertTrue(output.toString().contains("usage: signer-helper.jar"), output.toString());
	}

	@Test
	void goodArgumentsAreStoppedByTheLicenceAndWriteNothing() throws Exception {
		// a license resource before the jar on the class path reaches LicenseUtil, which refuses it
		Files.writeString(dir.resolve("license"), "<license/>");
		Files.writeString(dir.resolve("doc.xml"), "<doc/>");
		StringBuilder output = new StringBuilder();
		// Exit code 1, together with the absence of out.xml and si.bin, shows that the refusal
		// happens before either output file is written.
		assertEquals(1, run(output, List.of("-cp", dir + File.pathSeparator + JAR, Main.class.getName()),
				"-c", "sign", "-i", "doc.xml", "-o", "out.xml", "-m", "si.bin"));
		assertTrue(output.toString().contains("Licence refused"), output.toString());
		assertFalse(Files.exists(dir.resolve("out.xml")));
		assertFalse(Files.exists(dir.resolve("si.bin")));
	}
}
