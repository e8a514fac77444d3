/*
 * Runs one keyword-driven test from a migrated test's source folder and records its outcome as
 * XML. main builds a working folder for the run and picks one row of parameter values from an
 * optional CSV. If that folder is newly created, it redirects standard output to a log there and
 * turns the current version's keyword tree from the JSON file into a test file, plus one sequence
 * file per nested keyword. It then passes the folder, the keyword library archive and the test
 * name to the keyword engine, and wraps the engine's result in a one-case test suite written to
 * output.xml. After the last iteration of an iterated test, the shared test folder is handed to
 * ExecutionUtils.handleTestIterations.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.kdt;

import com.borland.silk.keyworddriven.engine.Engine;
import com.borland.silk.keyworddriven.engine.RunResult;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.ExecutionUtils;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.Printer;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestCase;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestSuite;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class EngineWrapper {

    private static final String KEYWORDS_LIBRARY = "library.zip";
    private static final String KEYWORDS_JSON = "keywords.json";
    private static final String PARAMETERS_CSV = "SC_parameters.csv";

    /**
     * Needs at least three arguments: source folder, test name and timestamp. The iteration flag
     * and index are read only when five or more arguments are given, so a fourth argument on its
     * own is ignored.
     */
    public static void main(String[] args) throws IOException {
        String testSourcesPath = args[0];
        String octaneTestName = args[1];
        String timestamp = args[2];

        Boolean isLastIteration = null;
        Integer iterationIndex = null;
        if (args.length > 4) {
            isLastIteration = ExecutionUtils.getBooleanValue(args[3]);
            iterationIndex = ExecutionUtils.getIntValue(args[4]);
        }
        Boolean isTestIteration = isLastIteration != null && iterationIndex != null;

        String testWorkingFolderPath = ExecutionUtils.EXECUTION_RESULTS_PATH + File.separator + octaneTestName + "_" + timestamp;
        String workingFolderPath;
        // Each iteration gets its own subfolder inside the shared test folder; for example test
        // Login_42, timestamp T and index 2 give <results>/Login_42_T/Login_42_iteration2.
        if (isTestIteration) {
            workingFolderPath = testWorkingFolderPath + File.separator + octaneTestName + "_iteration" + iterationIndex;
        } else {
            workingFolderPath = testWorkingFolderPath;
        }

        File workingFolder = new File(workingFolderPath);
        File outputFile = new File(workingFolderPath + File.separator + "output.xml");
        String logFilePath = workingFolderPath + File.separator + "log.txt";
        String libraryZipAbsolutePath = testSourcesPath + File.separator + KEYWORDS_LIBRARY;
        String keywordsJsonAbsolutePath = testSourcesPath + File.separator + KEYWORDS_JSON;
        String parametersCsvAbsolutePath = testSourcesPath + File.separator + PARAMETERS_CSV;

        Map<String, String> currentParameterIteration = new HashMap<>();
        // Without the CSV the map stays empty, so parameter references are resolved against no
        // values.
        if (Files.exists(Paths.get(parametersCsvAbsolutePath))) {
            List<Map<String, String>> parameterIterations = getParameterIterationsFromCsv(parametersCsvAbsolutePath);
            currentParameterIteration = getParametersMap(parameterIterations, iterationIndex);
        }

        // Splits at the last underscore, so "Login_Flow_42" gives name "Login_Flow" and id "42".
        // The name must contain an underscore, otherwise lastIndexOf returns -1 and substring(0,
        // -1) throws.
        int separatorIndex = octaneTestName.lastIndexOf("_");
        String silkTestName = octaneTestName.substring(0, separatorIndex);
        String silkTestId = octaneTestName.substring(separatorIndex + 1);

        // read keywords from keywords.json
        String keywordsJson = ExecutionUtils.readFileFromPath(keywordsJsonAbsolutePath);

        // mkdirs returns false both when the folder already exists and when it cannot be created.
        // In either case no log redirection and no test file generation happen, and the engine
        // runs on whatever the folder already holds.
        if (workingFolder.mkdirs()) {
            Printer printStream = new Printer(logFilePath);
            // From here System.out output goes to log.txt, including the error messages printed by
            // writeToFile.
            System.setOut(printStream);

            // Jackson keeps the keywords and their parameters in the order of the file, which is
            // the order they run in.
            JsonNode json = new ObjectMapper().readTree(keywordsJson);
            // current_version must be a JSON integer.
            int currentVersion = json.get("current_version").intValue();
            JsonNode versions = json.get("versions");
            // Versions are keyed by text, so a current_version of 3 selects versions["3"].
            JsonNode currentVersionDetails = versions.get(String.valueOf(currentVersion));
            JsonNode currentVersionKeywords = currentVersionDetails.get("keywords");

            String testFileName = "KeywordDrivenTest_" + silkTestId + ".kdt";
            writeKeywordToXML(currentVersionKeywords, workingFolderPath, testFileName, silkTestId, silkTestName, currentParameterIteration);
        }

        // The engine receives the working folder, the library archive as a file URI and the Silk
        // test name, in that order. The same folder is also published as a system property before
        // the run.
        List<String> executionItemsArray = new ArrayList<>();
        executionItemsArray.add(workingFolder.getAbsolutePath());
        System.setProperty("#sctm_test_results_dir", workingFolder.getAbsolutePath());

        String libraryZipFilePath = new File(libraryZipAbsolutePath).toURI().toString();
        executionItemsArray.add(libraryZipFilePath);
        executionItemsArray.add(silkTestName);

        // define kdt/ksq file and run it
        RunResult runResult = Engine.run(executionItemsArray.toArray(new String[0]));
        TestSuite testSuiteResult = getTestSuiteFromRunResult(octaneTestName, runResult);

        // add result in output.xml
        XmlMapper xmlMapper = new XmlMapper();
        ExecutionUtils.writeResultToXML(outputFile, xmlMapper, testSuiteResult);
        // Unboxing isLastIteration is reached only when isTestIteration is true, and that already
        // guarantees it is non-null.
        if (isTestIteration && isLastIteration) {
            ExecutionUtils.handleTestIterations(octaneTestName, xmlMapper, testWorkingFolderPath);
        }
    }

    /**
     * With an index and more than one row, the index is zero-based, so index 2 over three rows
     * picks the third row. With a single row, row 0 is used whatever the index. An index past the
     * end, or a CSV with a header but no rows, makes get throw IndexOutOfBoundsException.
     */
    private static Map<String, String> getParametersMap(List<Map<String, String>> parameterIterations, Integer iterationIndex) {
        Map<String, String> currentParameterIteration;
        if (iterationIndex != null && parameterIterations.size() > 1) {
            currentParameterIteration = parameterIterations.get(iterationIndex);
        } else {
            currentParameterIteration = parameterIterations.get(0);
        }
        return currentParameterIteration;
    }

    /**
     * The first line supplies the keys. Quote handling is off, so quote characters stay in keys
     * and values and every comma splits a field. getMapWithRemovedQuotes then strips the outer
     * characters.
     */
    private static List<Map<String, String>> getParameterIterationsFromCsv(String parametersCsvAbsolutePath) throws IOException {
        Reader in = new FileReader(parametersCsvAbsolutePath);
        Iterable<CSVRecord> records = CSVFormat.DEFAULT
                .withFirstRecordAsHeader()
                .withQuote(null)
                .parse(in);
        List<Map<String, String>> listOfMaps = new ArrayList<>();
        for (CSVRecord record : records) {
            listOfMaps.add(getMapWithRemovedQuotes(record.toMap()));
        }
        in.close();
        return listOfMaps;
    }

    /**
     * Drops the first and last character of every key and value, so a quoted "user" becomes user.
     * Each key and value must be at least two characters long, since substring(1, length-1) throws
     * for shorter strings. Two keys that become equal after stripping make Collectors.toMap throw
     * IllegalStateException.
     */
    public static Map<String, String> getMapWithRemovedQuotes(Map<String, String> mapToBeTransformed) {
        return mapToBeTransformed.entrySet()
                .stream()
                .collect(Collectors.toMap(e -> e.getKey().substring(1, e.getKey().length()-1), e-> e.getValue().substring(1, e.getValue().length()-1)));
    }

    /**
     * Always reports exactly one test case, named after the Octane test, with an empty first field
     * and zero time. On failure, only the first test result's exception is used: its message and
     * stack trace go into the error, and the error and failure counts are both set to 1.
     */
    private static TestSuite getTestSuiteFromRunResult(String octaneName, RunResult runResult) {
        TestSuite testSuite = new TestSuite();
        TestCase testCase = new TestCase("", octaneName, 0F);

        if (!runResult.didAllTestPass()) {
            Throwable exception = runResult.getTestResults().get(0).getException();
            com.norberen.adm.almoctane.migration.plugin_silk_central.utils.Error error =
                    new com.norberen.adm.almoctane.migration.plugin_silk_central.utils.Error(exception.getMessage(), "", Arrays.toString(exception.getStackTrace()));
            testCase.setError(error);

            testSuite.setErrors(1);
            testSuite.setFailures(1);
        }
        List<TestCase> testCases = new ArrayList<>();
        testCases.add(testCase);
        testSuite.setTestCases(testCases);
        testSuite.setTests(1);

        return testSuite;
    }

    // generate kdt file
    private static void writeKeywordToXML(JsonNode keywords, String testFolder, String testFile, String id, String name, Map<String, String> parametersMap) {
        //Creating File
        writeToFile(testFolder, testFile, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>", false);
        // Name and id are placed into the attributes unescaped, unlike argument values.
        writeToFile(testFolder, testFile, "<Keyword name=\"" + name + "\" id=\"" + id + "\"> ", true);
        // A keyword holding its own keywords object is a nested sequence. The current file gets
        // only a self-closing reference carrying its sequence_id, and the recursion writes the
        // children to MidLevelKeyword_<sequence_id>.kseq in the same folder with the same
        // parameter map.
        keywords.fieldNames().forEachRemaining(key -> {
            JsonNode keyword = keywords.get(key);
            if (keyword.has("keywords")) {
                String sequenceFilename = "MidLevelKeyword_" + keyword.get("sequence_id").asText() + ".kseq";
                writeToFile(testFolder, testFile, "<InvokeKeyword name=\"" + keyword.get("name").asText() + "\" id=\"" + keyword.get("sequence_id").asText() + "\"/>", true);
                writeKeywordToXML(keyword.get("keywords"), testFolder, sequenceFilename, keyword.get("sequence_id").asText(), keyword.get("name").asText(), parametersMap);
            } else {
                // The tag is left open on purpose; writeParameters closes it on the same line with
                // "/>" or ">".
                writeToFile(testFolder, testFile, "<InvokeKeyword name=\"" + keyword.get("name").asText() + "\"", true);
                writeParameters(testFolder, testFile, keyword, parametersMap);
            }
        });
        writeToFile(testFolder, testFile, "</Keyword>", true);
    }

    /**
     * Every leaf keyword needs a parameters node. For an array or object node, isEmpty means it
     * has no elements.
     */
    private static void writeParameters(String testFolder, String testFile, JsonNode keyword, Map<String, String> parametersMap) {
        JsonNode parameters = keyword.get("parameters");
        if (parameters.isEmpty()) {
            writeToFile(testFolder, testFile, "/>", false);
        } else {
            writeToFile(testFolder, testFile, ">", false);
            // References are resolved before escaping, so substituted values are escaped too. The
            // ampersand is replaced first so the entities added afterwards are not escaped again,
            // e.g. a"b & c becomes a&quot;b &amp; c.
            parameters.forEach(parameter -> {
                // Each parameter value is a JSON string. It is escaped for the attribute.
                writeToFile(testFolder, testFile, "<Argument value=\"" + ExecutionUtils.replaceParameterReferences(parameter.asText(), parametersMap)
                        .replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>", true);
            });
            // Closes the element opened by the caller after the last argument.
            writeToFile(testFolder, testFile, "</InvokeKeyword>", true);
        }
    }

    // append text to a file in the test folder
    private static void writeToFile(String testFolder, String testFile, String text, boolean writeNewLine) {
        // The file is opened in append mode on every call, even for the XML declaration. The
        // newline is written before the text, so each element starts a new line except the
        // declaration and the closers written with writeNewLine false.
        try (FileWriter writer = new FileWriter(testFolder + File.separator + testFile, true)) {
            if (writeNewLine) {
                writer.write("\n");
            }
            writer.write(text);
        } catch (IOException e) {
            // Write errors are printed and swallowed, so generation carries on and the engine may
            // receive an incomplete file.
            System.out.println("An error occurred while trying to write to file " + testFolder + File.separator + testFile);
            e.printStackTrace();
        }
    }
}
