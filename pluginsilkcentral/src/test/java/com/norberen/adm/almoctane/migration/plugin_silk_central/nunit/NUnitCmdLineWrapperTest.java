/*
 * Places a JUnit-style result in testResults/Calc_<timestamp>/output_nunit.xml, then calls
 * NUnitCmdLineWrapper.main with the test name and timestamp. It reads output.xml back from the
 * same folder. The suite totals must be copied: 2 tests, 1 failure. The cases must collapse into
 * one test case named Calc with an empty classname, whose message joins the failing case's name
 * and its message with a colon.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.nunit;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.ExecutionUtils;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestCase;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestSuite;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NUnitCmdLineWrapperTest {

    @Test
    void nunitResultBecomesOneTestCaseWithTheLabelledFailure() throws Exception {
        String timestamp = String.valueOf(System.nanoTime());
        File folder = new File("testResults/Calc_" + timestamp);
        // The folder must exist before the input file is written, because main reads from it.
        folder.mkdirs();
        // Two cases: Adds passes and Divides fails with message "Expected 2" and a stack-like text
        // as content.
        String nunitResult = "<testsuites>\n"
                + "  <testsuite name=\"Calc\" tests=\"2\" errors=\"0\" failures=\"1\" skipped=\"0\" time=\"0.3\">\n"
                + "    <testcase classname=\"Demo.CalcTests\" name=\"Adds\" time=\"0.1\"/>\n"
                + "    <testcase classname=\"Demo.CalcTests\" name=\"Divides\" time=\"0.2\">\n"
                + "      <failure message=\"Expected 2\" type=\"Assert\">at Demo.CalcTests.Divides()</failure>\n"
                + "    </testcase>\n"
                + "  </testsuite>\n"
                + "</testsuites>\n";
        Files.write(new File(folder, "output_nunit.xml").toPath(), nunitResult.getBytes(StandardCharsets.UTF_8));

        NUnitCmdLineWrapper.main(new String[]{"Calc", timestamp});

        TestSuite suite = ExecutionUtils.deserializeOutputFileToTestSuite(new File(folder, "output.xml"), new XmlMapper());
        assertEquals(2, suite.getTests());
        assertEquals(1, suite.getFailures());
        assertEquals(1, suite.getTestCases().size());
        TestCase testCase = suite.getTestCases().get(0);
        assertEquals("Calc", testCase.getName());
        assertEquals("", testCase.getClassname());
        assertTrue(testCase.getError().getMessage().contains("Divides:Expected 2"), testCase.getError().getMessage());
    }
}
