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

	@TempDir
	Path dir;

	private int run(StringBuilder output, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-jar", new File("target/signer-helper.jar").getAbsolutePath()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		output.append(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		return process.waitFor();
	}

	@Test
	void missingRequiredOptionPrintsHelpAndExits2() throws Exception {
		StringBuilder output = new StringBuilder();
		assertEquals(2, run(output, "-c", "sign", "-i", "doc.xml"));
		assertTrue(output.toString().contains("Missing required option"), output.toString());
		assertTrue(output.toString().contains("usage: signer-helper.jar"), output.toString());
	}

	@Test
	void unknownOptionPrintsHelpAndExits2() throws Exception {
		StringBuilder output = new StringBuilder();
		assertEquals(2, run(output, "-c", "sign", "-i", "doc.xml", "-o", "out.xml", "-x", "1"));
		assertTrue(output.toString().contains("usage: signer-helper.jar"), output.toString());
	}

	@Test
	void goodArgumentsAreStoppedByTheLicenceAndWriteNothing() throws Exception {
		Files.writeString(dir.resolve("doc.xml"), "<doc/>");
		StringBuilder output = new StringBuilder();
		assertEquals(1, run(output, "-c", "sign", "-i", "doc.xml", "-o", "out.xml", "-m", "si.bin"));
		assertFalse(Files.exists(dir.resolve("out.xml")));
		assertFalse(Files.exists(dir.resolve("si.bin")));
	}
}
