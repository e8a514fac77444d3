/*
 * Helpers around result files: writing objects as XML with a declaration, reading testsuite files
 * back, merging per-iteration output.xml files into one Results.xml, parsing flag arguments,
 * expanding ${name} references and reading a whole file. handleTestIterations ties them together
 * by reading each iteration's suite, prefixing its error with the iteration, and passing the list
 * to convertTestSuiteListAsSingleTestSuite before writing.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExecutionUtils {
    /**
     * A relative folder name, so results land under the JVM's current directory.
     */
    public static final String EXECUTION_RESULTS_PATH = "testResults";

    /**
     * Precondition: testSuites is non-empty, since the hostname comes from its first element. Sums
     * tests, errors, failures, skipped and time, concatenates all test cases, stamps the current
     * time, then compressTestCases folds them into one case named octaneName; the suite name is
     * never set here, so that case's classname is empty.
     */
    public static TestSuite convertTestSuiteListAsSingleTestSuite(List<TestSuite> testSuites, String octaneName){
        TestSuite singleTestSuite = new TestSuite();
        int tests = 0;
        int errors = 0;
        int failures = 0;
        int skipped = 0;
        float time = 0;
        List<TestCase> testCases = new ArrayList<>();

        for (TestSuite testSuite : testSuites) {
            tests += testSuite.getTests();
            errors += testSuite.getErrors();
            failures += testSuite.getFailures();
            skipped += testSuite.getSkipped();
            time += testSuite.getTime();
            testCases.addAll(testSuite.getTestCases());
        }

        singleTestSuite.setTests(tests);
        singleTestSuite.setErrors(errors);
        singleTestSuite.setFailures(failures);
        singleTestSuite.setSkipped(skipped);
        singleTestSuite.setTime(time);
        singleTestSuite.setHostname(testSuites.get(0).getHostname());
        singleTestSuite.setTimestamp(getCurrentTimestamp().toString());

        singleTestSuite.setTestCases(testCases);
        singleTestSuite.compressTestCases(octaneName);

        return singleTestSuite;
    }

    private static Timestamp getCurrentTimestamp(){
        return new Timestamp(new Date().getTime());
    }

    public static void writeResultToXML(File file, XmlMapper xmlMapper, Object resultObject) throws IOException {
        // FileWriter truncates an existing file; the XML declaration is written by hand before the
        // mapper's output.
        try (FileWriter fw = new FileWriter(file);)  {
            fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
            xmlMapper.writeValue(fw, resultObject);
        } catch (IOException e) {
            throw new IOException("Could not write test classes execution result to output file" + file.getAbsolutePath());
        }
    }

    public static TestSuite deserializeOutputFileToTestSuite(File file, XmlMapper xmlMapper) throws IOException {
        // This changes the caller's mapper for later reads as well, so unknown attributes or
        // elements are skipped instead of failing.
        xmlMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return xmlMapper.readValue(file, TestSuite.class);
    }

    public static TestSuites deserializeOutputFileToTestSuites(File file, XmlMapper xmlMapper) throws IOException {
        xmlMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return xmlMapper.readValue(file, TestSuites.class);
    }

    public static void handleTestIterations(
            String octaneTestName,
            XmlMapper xmlMapper,
            String testWorkingFolderPath) throws IOException {
        File testResultsDirectory = new File(testWorkingFolderPath);
        // Every entry directly under the test folder is treated as an iteration folder and
        // searched for output.xml; entries without one add nothing.
        File[] iterationResultFolders = testResultsDirectory.listFiles();

        List<TestSuite> iterationTestSuites = new ArrayList<>();
        if (iterationResultFolders != null) {
            for (File iterationResultFolder : iterationResultFolders) {
                Optional<File> iterationResultFile = Arrays
                        .stream(Objects.requireNonNull(iterationResultFolder.listFiles(
                                (dir, name) -> name.equals("output.xml"))))
                        .findFirst();
                if (iterationResultFile.isPresent()) {

                    TestSuite iterationResultAsTestSuite = ExecutionUtils.deserializeOutputFileToTestSuite(iterationResultFile.get(), xmlMapper);
                    if (iterationResultAsTestSuite.getTestCases() != null && iterationResultAsTestSuite.getTestCases().size() > 0) {
                        // Keeps the folder name from "iteration" on, so T_iteration2 gives
                        // iteration2; a name without that word makes substring throw.
                        String iteration = iterationResultFolder.getName().substring(iterationResultFolder.getName().indexOf("iteration"));
                        TestCase testCase = iterationResultAsTestSuite.getTestCases().get(0);
                        Error error = testCase.getError();
                        // Only non-empty fields of the first case's error get the prefix, e.g.
                        // "boom" becomes "iteration2: boom", and the suite then keeps just that
                        // case; suites without an error are added unchanged.
                        if (error != null) {
                            if (error.getMessage() != null && !error.getMessage().isEmpty()) {
                                error.setMessage(iteration + ": " + error.getMessage());
                            }
                            if (error.getContent() != null && !error.getContent().isEmpty()) {
                                error.setContent(iteration + ": " + error.getContent());
                            }
                            if (error.getType() != null && !error.getType().isEmpty()) {
                                error.setType(iteration + ": " + error.getType());
                            }

                            testCase.setError(error);
                            iterationResultAsTestSuite.setTestCases(new ArrayList<>(Collections.singletonList(testCase)));
                        }
                    }
                    iterationTestSuites.add(iterationResultAsTestSuite);
                }
            }
        }
        // Without any output.xml no Results.xml is written, which also keeps the merge's non-empty
        // precondition.
        if (!iterationTestSuites.isEmpty()) {
            TestSuite iterationTestSuite = ExecutionUtils.convertTestSuiteListAsSingleTestSuite(
                    iterationTestSuites,
                    octaneTestName);
            ExecutionUtils.writeResultToXML(
                    new File(testWorkingFolderPath + File.separator + "Results.xml"),
                    xmlMapper,
                    iterationTestSuite);
        }

    }

    /**
     * Exact lowercase match only: "TRUE" or "yes" give null; str must not be null.
     */
    public static Boolean getBooleanValue(final String str) {
        if (str.equals("true") || str.equals("false")) {
            return Boolean.parseBoolean(str);
        } else {
            return null;
        }
    }

    /**
     * Returns null for text such as "abc" and for a null string, since Integer.parseInt reports
     * both with NumberFormatException.
     */
    public static Integer getIntValue(String str) {
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }


    private static final Pattern parameterPattern = Pattern.compile("\\$\\{([\\S\\s]+?)}");
    /**
     * Replaces each ${name} whose name is a key of parameters with its value, taken literally via
     * quoteReplacement; unknown references stay as written because appendTail or the next
     * appendReplacement copies them. E.g. "a ${x} ${y}" with x=1 gives "a 1 ${y}".
     */
    public static String replaceParameterReferences(String value, Map<String, String> parameters) {

        if (Objects.isNull(value)) {
            return null;
        } else {

            // matches are captured here
            Matcher m = parameterPattern.matcher(value);

            // true if a valid match is found
            StringBuffer sb = new StringBuffer();
            while (m.find()) {

                // pick the 1st group of the match
                // the 0th group is always the entire match
                for (int i = 1; i < m.groupCount() + 1; i++) {
                    String parameterName = m.group(i);

                    if (!Objects.isNull(parameterName) && parameters.containsKey(parameterName)) {
                        m.appendReplacement(sb, Matcher.quoteReplacement(parameters.get(parameterName)));
                    }
                }

            }
            m.appendTail(sb);
            return sb.toString();
        }
    }

    public static String readFileFromPath(String path) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        // Bytes are decoded with the platform default charset.
        return new String(encoded);
    }



}
