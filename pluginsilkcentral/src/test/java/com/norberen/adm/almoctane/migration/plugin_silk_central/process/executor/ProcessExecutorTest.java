/*
 * Runs ProcessExecutor.main with the string "null" first, then a test name, a timestamp and the
 * command with its arguments. Optionally, isLastIteration and the iteration number come before the
 * command. Results are read from testResults/<name>_<timestamp>. Each command goes through sh -c,
 * so these tests need a POSIX shell.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.process.executor;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.ExecutionUtils;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestCase;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestSuite;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProcessExecutorTest {

    /**
     * Every result file checked here must hold exactly one test case.
     */
    private static TestCase onlyTestCase(File resultFile) throws Exception {
        TestSuite suite = ExecutionUtils.deserializeOutputFileToTestSuite(resultFile, new XmlMapper());
        assertEquals(1, suite.getTestCases().size());
        return suite.getTestCases().get(0);
    }

    @Test
    void failingCommandIsReportedWithItsStderrAndAllOfItsOutputAndTime() throws Exception {
        String timestamp = String.valueOf(System.nanoTime());
        // The sleeps add up to 3 seconds, so the recorded time must be at least 3. Stderr written
        // after the 2-second pause must still be captured. The two stderr lines are joined with no
        // separator, while stdout and the exit code go only to log.txt.
        ProcessExecutor.main(new String[]{"null", "Proc", timestamp, "sh", "-c",
                "sleep 1; echo to-out; echo to-err >&2; sleep 2; echo late-out; echo late-err >&2; exit 3"});

        File folder = new File("testResults/Proc_" + timestamp);
        TestCase testCase = onlyTestCase(new File(folder, "Results.xml"));
        assertEquals("Proc", testCase.getName());
        assertEquals("to-errlate-err", testCase.getError().getContent());
        assertTrue(testCase.getTime() >= 3, String.valueOf(testCase.getTime()));
        String log = new String(Files.readAllBytes(new File(folder, "log.txt").toPath()));
        assertTrue(log.contains("to-out") && log.contains("late-out") && log.contains("exit code 3"), log);
    }

    @Test
    void failingCommandWithoutStderrIsReportedWithItsExitCode() throws Exception {
        String timestamp = String.valueOf(System.nanoTime());
        // With nothing on stderr, the error content falls back to a message naming the exit code,
        // here 5.
        ProcessExecutor.main(new String[]{"null", "Silent", timestamp, "sh", "-c", "echo to-out; exit 5"});

        TestCase testCase = onlyTestCase(new File("testResults/Silent_" + timestamp + "/Results.xml"));
        assertEquals("Process exited with exit code 5", testCase.getError().getContent());
    }

    @Test
    void commandThatCannotStartIsReportedWithTheException() throws Exception {
        String timestamp = String.valueOf(System.nanoTime());
        // A command that cannot start must still give a result file, with an error naming
        // IOException and the command.
        ProcessExecutor.main(new String[]{"null", "NoCommand", timestamp, "no-such-command-here"});

        TestCase testCase = onlyTestCase(new File("testResults/NoCommand_" + timestamp + "/Results.xml"));
        String content = testCase.getError().getContent();
        assertTrue(content.contains("IOException") && content.contains("no-such-command-here"), content);
    }

    @Test
    void lastIterationMergesTheIterationsIntoResults() throws Exception {
        String timestamp = String.valueOf(System.nanoTime());
        // Both calls share the timestamp, so both iterations write into one folder. The second
        // call writes to stderr but exits 0.
        ProcessExecutor.main(new String[]{"null", "Iter", timestamp, "false", "1", "sh", "-c", "echo out; echo first-failed >&2; exit 1"});
        ProcessExecutor.main(new String[]{"null", "Iter", timestamp, "true", "2", "sh", "-c", "echo out; echo second-passed >&2"});

        File folder = new File("testResults/Iter_" + timestamp);
        // Stderr output alone does not fail an iteration; only the exit code does.
        assertNull(onlyTestCase(new File(folder, "Iter_iteration2/output.xml")).getError());
        TestCase testCase = onlyTestCase(new File(folder, "Results.xml"));
        assertEquals("Iter", testCase.getName());
        String content = testCase.getError().getContent();
        // The merged error labels iteration 1's stderr, while passing iteration 2 leaves no entry.
        assertTrue(content.contains("iteration1: first-failed"), content);
        assertFalse(content.contains("iteration2"), content);
    }
}
