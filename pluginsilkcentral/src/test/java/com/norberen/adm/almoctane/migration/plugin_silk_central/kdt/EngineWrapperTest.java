/*
 * Builds a source folder holding keywords.json and SC_parameters.csv for each test, then runs
 * EngineWrapper.main. It checks the keyword files, log and output.xml written under
 * testResults/<testName>_<timestamp>. One iteration's parameter row must be placed into the
 * generated files with XML escaping. The keywords must run in order, with a nested sequence
 * expanded in place.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.kdt;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.ExecutionUtils;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestCase;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestSuite;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EngineWrapperTest {

    @TempDir
    Path sources;

    private final PrintStream out = System.out;

    @BeforeEach
    void writeSources() throws Exception {
        // current_version 2 selects versions."2". Login mixes a ${user} reference with a literal
        // password, and Checkout is a sequence with sequence_id 7 whose Pay keyword uses
        // ${amount]. Logout has no parameters.
        write(sources.resolve("keywords.json"), "{\"current_version\": 2, \"versions\": {\"2\": {\"keywords\": {\n"
                + "  \"login\": {\"name\": \"Login\", \"parameters\": {\"user\": \"${user}\", \"password\": \"secret\"}},\n"
                + "  \"checkout\": {\"name\": \"Checkout\", \"sequence_id\": 7, \"keywords\": {\n"
                + "    \"1\": {\"name\": \"Pay\", \"parameters\": {\"amount\": \"${amount}\"}}}},\n"
                + "  \"logout\": {\"name\": \"Logout\", \"parameters\": {}}}}}}");
        // Header row user,amount, then two data rows. The second row contains & and < to test
        // escaping.
        write(sources.resolve("SC_parameters.csv"), "\"user\",\"amount\"\n\"ann\",\"10\"\n\"bob & <co>\",\"20\"\n");
    }

    @AfterEach
    void restoreOut() {
        System.setOut(out);
    }

    private static void write(Path file, String text) throws Exception {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void iterationWritesItsParameterRowAndRunsTheKeywordsInOrder() throws Exception {
        // An archive with one empty entry is all this test provides as the keyword library;
        // missingLibraryFailsTheTest shows that leaving it out fails the run.
        try (OutputStream file = Files.newOutputStream(sources.resolve("library.zip")); ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry("keywords.class"));
        }
        String timestamp = String.valueOf(System.nanoTime());
        // Arguments are: the source folder, the test name, the timestamp, isLastIteration false,
        // and iteration 1. Iteration 1 is expected to take the second data row: bob & <co>, 20.
        EngineWrapper.main(new String[]{sources.toString(), "Shop_42", timestamp, "false", "1"});

        File folder = new File("testResults/Shop_42_" + timestamp + "/Shop_42_iteration1");
        // The file number 42 comes from the test name Shop_42. In the attribute, & and < are
        // escaped while > is left as is.
        assertTrue(read(new File(folder, "KeywordDrivenTest_42.kdt")).contains("<Argument value=\"bob &amp; &lt;co>\"/>"));
        // The sequence file is named after sequence_id 7, and ${amount} becomes 20 from the chosen
        // row.
        assertTrue(read(new File(folder, "MidLevelKeyword_7.kseq")).contains("<Argument value=\"20\"/>"));
        String log = read(new File(folder, "log.txt"));
        // The positions must increase, so Pay from the nested sequence runs between Login and
        // Logout, in the place of Checkout.
        int login = log.indexOf("Login bob & <co> secret"), pay = log.indexOf("Pay 20"), logout = log.indexOf("Logout");
        assertTrue(login >= 0 && login < pay && pay < logout, log);
        TestSuite suite = ExecutionUtils.deserializeOutputFileToTestSuite(new File(folder, "output.xml"), new XmlMapper());
        TestCase testCase = suite.getTestCases().get(0);
        assertEquals("Shop_42", testCase.getName());
        assertNull(testCase.getError());
    }

    @Test
    void missingLibraryFailsTheTest() throws Exception {
        String timestamp = String.valueOf(System.nanoTime());
        // With only three arguments and no library.zip in the folder, the run must report one
        // error and one failure, and still write output.xml.
        EngineWrapper.main(new String[]{sources.toString(), "Shop_43", timestamp});

        File output = new File("testResults/Shop_43_" + timestamp + "/output.xml");
        TestSuite suite = ExecutionUtils.deserializeOutputFileToTestSuite(output, new XmlMapper());
        assertEquals(1, suite.getErrors());
        assertEquals(1, suite.getFailures());
        assertNotNull(suite.getTestCases().get(0).getError());
    }

    @Test
    void parameterReferencesKeepUnknownNamesAndInsertValuesLiterally() {
        // With a set to "$1\x", "${a}-${b}" must become "$1\x-${b}". The $ and backslash, which
        // are special in java.util.regex replacement strings, come out unchanged, and the unknown
        // ${b} stays as written.
        assertEquals("$1\\x-${b}",
                ExecutionUtils.replaceParameterReferences("${a}-${b}", Collections.singletonMap("a", "$1\\x")));
    }
}
