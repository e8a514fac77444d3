/*
 * Runs JUnitCmdLineWrapper.main end to end on the sample classes. It reads back the XML written
 * under testResults/<testName>_<timestamp>, checking that every method run is folded into one test
 * case named after the given test name, while the suite keeps the totals. A nanoTime timestamp
 * gives each run its own folder, so results from earlier runs are never read. The standard streams
 * are restored after each test in case a run replaced them.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.junit;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.ExecutionUtils;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestCase;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestSuite;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JUnitCmdLineWrapperTest {

    private static final String JUNIT4 = Junit4Sample.class.getName();
    private static final String JUNIT5 = Junit5Sample.class.getName();

    /**
     * Captured when the test instance is created, before the wrapper runs.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;

    @AfterEach
    void restoreStreams() {
        System.setOut(out);
        System.setErr(err);
    }

    /**
     * Passes four arguments, so no iteration is set and the result is read from output.xml.
     */
    private static TestSuite run(String testClasses, String method, String testName) throws Exception {
        String timestamp = String.valueOf(System.nanoTime());
        JUnitCmdLineWrapper.main(new String[]{testClasses, method, testName, timestamp});
        File output = new File("testResults/" + testName + "_" + timestamp + "/output.xml");
        return ExecutionUtils.deserializeOutputFileToTestSuite(output, new XmlMapper());
    }

    @Test
    void junit4ClassBecomesOneTestCaseNamingTheFailingMethod() throws Exception {
        // Junit4Sample has three tests: passes, fails and failsWithoutMessage. That gives 3 tests
        // with 2 failures. The failure message is prefixed with the method name and a colon.
        TestSuite suite = run(JUNIT4, "NULL", "J4");

        assertEquals(3, suite.getTests());
        assertEquals(2, suite.getFailures());
        assertEquals(1, suite.getTestCases().size());
        TestCase testCase = suite.getTestCases().get(0);
        assertEquals("J4", testCase.getName());
        assertTrue(testCase.getError().getMessage().contains("fails:junit4 sum"), testCase.getError().getMessage());
    }

    @Test
    void junit5MethodKeepsItsFailureMessage() throws Exception {
        // Only the fails method of Junit5Sample runs, yet it still becomes one test case named J5.
        TestSuite suite = run(JUNIT5, "fails", "J5");

        assertEquals(1, suite.getTestCases().size());
        TestCase testCase = suite.getTestCases().get(0);
        assertEquals("J5", testCase.getName());
        assertTrue(testCase.getError().getMessage().contains("junit5 sum"), testCase.getError().getMessage());
    }

    @Test
    void twoClassesAreMergedIntoOneTestCase() throws Exception {
        // Class names are separated by a space; 3 JUnit 4 tests plus 2 JUnit 5 tests give 5.
        TestSuite suite = run(JUNIT4 + " " + JUNIT5, "NULL", "Both");

        assertEquals(5, suite.getTests());
        assertEquals(1, suite.getTestCases().size());
        assertEquals("Both", suite.getTestCases().get(0).getName());
    }

    @Test
    void runMeAsAJarFindsTheTestClassesInTheJarsAfterTheFirstClasspathEntryAndSkipsBrokenClasses(@TempDir Path dir) throws Exception {
        // The jar holds BrokenSample and both samples. Expected totals are 5 tests and 3 failures:
        // 2 from Junit4Sample and 1 from Junit5Sample. BrokenSample, whose static initializer
        // throws, adds nothing.
        Path jar = dir.resolve("tests.jar");
        try (OutputStream file = Files.newOutputStream(jar); JarOutputStream jarStream = new JarOutputStream(file)) {
            for (Class<?> testClass : new Class<?>[]{BrokenSample.class, Junit4Sample.class, Junit5Sample.class}) {
                String entry = testClass.getName().replace('.', '/') + ".class";
                jarStream.putNextEntry(new JarEntry(entry));
                // Reading the class file through a path works only while the compiled classes are
                // plain files, not inside a jar.
                jarStream.write(Files.readAllBytes(Paths.get(testClass.getResource("/" + entry).toURI())));
            }
        }
        String classpath = System.getProperty("java.class.path");
        // Keeps only the first entry and appends the jar, so the scan can only find the tests in
        // the jar.
        System.setProperty("java.class.path", classpath.split(File.pathSeparator)[0] + File.pathSeparator + jar);
        TestSuite suite;
        try {
            suite = run("RunMeAsAJar", "NULL", "Jar");
        } finally {
            // Restored in finally so later tests see the real class path even if the run throws.
            System.setProperty("java.class.path", classpath);
        }

        assertEquals(5, suite.getTests());
        assertEquals(3, suite.getFailures());
    }

    @Test
    void lastIterationMergesAFailureWithoutMessage() throws Exception {
        String timestamp = String.valueOf(System.nanoTime());
        // Arguments "true" and "1" mark iteration 1 as the last one, so the merged Results.xml is
        // written as well. Assert.fail() has no message, yet the iteration label must still
        // appear.
        JUnitCmdLineWrapper.main(new String[]{JUNIT4, "failsWithoutMessage", "Bare", timestamp, "true", "1"});

        File results = new File("testResults/Bare_" + timestamp + "/Results.xml");
        TestCase testCase = ExecutionUtils.deserializeOutputFileToTestSuite(results, new XmlMapper()).getTestCases().get(0);
        assertTrue(testCase.getError().getContent().contains("iteration1: "), testCase.getError().getContent());
    }

    @Test
    void unknownClassIsNotFound() {
        // An unknown class name propagates out of main as ClassNotFoundException, and no result is
        // checked.
        assertThrows(ClassNotFoundException.class,
                () -> JUnitCmdLineWrapper.main(new String[]{"no.such.TestClass", "NULL", "Unknown", "1"}));
    }
}
