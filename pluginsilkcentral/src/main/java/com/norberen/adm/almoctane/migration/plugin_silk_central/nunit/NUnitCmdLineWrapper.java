/*
 * Turns the NUnit result file output_nunit.xml into output.xml for one Octane test. main takes the
 * test name, a timestamp and the optional iteration arguments, and builds both paths from them.
 * getCompressedTestSuite reads the NUnit file, renames and compresses each suite, and merges them
 * into one suite through ExecutionUtils. main renames the first test case and writes the suite
 * with writeResultToFile. On the last iteration, handleTestIterations then aggregates the
 * per-iteration results under the test working folder.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.nunit;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.ExecutionUtils;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestCase;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestSuite;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestSuites;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites an NUnit result file as output.xml, holding one test case named after the Octane test.
 */
public class NUnitCmdLineWrapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(NUnitCmdLineWrapper.class);

    /**
     * Arguments are the Octane test name, the timestamp and, optionally, isLastIteration and
     * iterationIndex. Unlike EngineWrapper, no sources path is passed, because the NUnit file is
     * already in the working folder.
     */
    public static void main(String[] args) throws IOException {
        LOGGER.info("Changing the run result file...");

        String octaneTestName = args[0];
        String timestamp = args[1];

        Boolean isLastIteration = null;
        Integer iterationIndex = null;
        // When more than two arguments are given, args[3] must also be present.
        if (args.length > 2) {
            isLastIteration = ExecutionUtils.getBooleanValue(args[2]);
            iterationIndex = ExecutionUtils.getIntValue(args[3]);
        }
        Boolean isTestIteration = isLastIteration != null && iterationIndex != null;

        String testWorkingFolderPath = ExecutionUtils.EXECUTION_RESULTS_PATH + File.separator + octaneTestName + "_" + timestamp;
        String outputFilePath;
        String nunitOutputFilePath;
        // The folder layout matches EngineWrapper's, including the per-iteration subfolder.
        if (isTestIteration) {
            // For example, name "Login_7", timestamp "123" and index 2 give
            // EXECUTION_RESULTS_PATH/Login_7_123/Login_7_iteration2/output.xml.
            outputFilePath = testWorkingFolderPath + File.separator + octaneTestName + "_iteration" + iterationIndex + File.separator + "output.xml";
            nunitOutputFilePath = testWorkingFolderPath + File.separator + octaneTestName + "_iteration" + iterationIndex + File.separator + "output_nunit.xml";
        } else {
            outputFilePath = testWorkingFolderPath + File.separator + "output.xml";
            nunitOutputFilePath = testWorkingFolderPath + File.separator + "output_nunit.xml";
        }
        File outputFile = new File(outputFilePath);
        File nunitFile = new File(nunitOutputFilePath);
        XmlMapper xmlMapper = new XmlMapper();
        TestSuite testSuite = getCompressedTestSuite(octaneTestName, nunitFile, xmlMapper);
        // testSuite is null when the NUnit file has no suites. Then output.xml is not written, but
        // iteration aggregation below still runs.
        if (testSuite != null) {
            // Only the first test case of the merged suite is renamed, and get(0) throws if that
            // suite has no test cases.
            testSuite.getTestCases().get(0).setClassname("");
            testSuite.getTestCases().get(0).setName(octaneTestName);
            writeResultToFile(outputFile, xmlMapper, testSuite);
        }

        if (isTestIteration && isLastIteration) {
            ExecutionUtils.handleTestIterations(octaneTestName, xmlMapper, testWorkingFolderPath);
        }
    }

    /**
     * Returns null when the deserialized file has a null or empty suite list. Otherwise it changes
     * the deserialized suites in place before merging them, so their names and test cases no
     * longer match the file.
     */
    public static TestSuite getCompressedTestSuite(String octaneTestName, File nunitFile, XmlMapper xmlMapper) throws IOException {
        TestSuites allTestSuites = ExecutionUtils.deserializeOutputFileToTestSuites(nunitFile, xmlMapper);

        List<TestSuite> testSuites = allTestSuites.getTestSuites();
        if (testSuites != null && !testSuites.isEmpty()) {
            testSuites.forEach(testSuite -> {
                List<TestCase> testCases = testSuite.getTestCases();
                // Each suite is named after its first test case's classname. Empty suites keep
                // their current name.
                if (!testCases.isEmpty()) {
                    testSuite.setName(testCases.get(0).getClassname());
                }
                testSuite.compressTestCases(octaneTestName);
            });
            return ExecutionUtils.convertTestSuiteListAsSingleTestSuite(testSuites, octaneTestName);
        }
        return null;
    }

    private static void writeResultToFile(File file, XmlMapper xmlMapper, TestSuite compressedTestSuite) throws IOException {
        // FileWriter is opened without append, so any existing output.xml is replaced. The XML
        // declaration is written by hand before Jackson serializes the suite.
        try(FileWriter writer = new FileWriter(file)) {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
            xmlMapper.writeValue(writer, compressedTestSuite);
        } catch (IOException e) {
            // The rethrown IOException carries only the output path in its message, and the
            // original exception is not attached to it.
            throw new IOException("Could not write test classes execution result to output file" + file.getAbsolutePath());
        }
    }
}
