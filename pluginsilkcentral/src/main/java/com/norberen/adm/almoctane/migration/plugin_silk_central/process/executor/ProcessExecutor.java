/*
 * Runs one external command as a test and records its outcome as a JUnit-style testsuite XML file.
 * main builds a per-test folder under ExecutionUtils.EXECUTION_RESULTS_PATH, logs through a
 * Printer into log.txt there, starts the command, drains stdout on the main thread and stderr on a
 * helper thread, then writes one TestCase inside a TestSuite via ExecutionUtils.writeResultToXML.
 * In the iteration flow each run writes output.xml into its own subfolder, and a run flagged as
 * last calls ExecutionUtils.handleTestIterations to merge them into Results.xml.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.process.executor;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.ExecutionUtils;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.Printer;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestCase;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestSuite;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.FutureTask;

public class ProcessExecutor {
    /**
     * Needs at least three arguments, since args[0] to args[2] are read unguarded; with exactly
     * three the command list is empty, ProcessBuilder.start throws, and the catch block records
     * that as an error result.
     */
    public static void main(String[] args) throws IOException {

        String octaneTestName = args[1];
        String timestamp = args[2];
        // For test name T and timestamp 42 this is testResults/T_42 with the platform separator,
        // relative to the JVM's current directory.
        String testWorkingFolderPath = ExecutionUtils.EXECUTION_RESULTS_PATH + File.separator + octaneTestName + "_" + timestamp;

        String workingFolderPath = testWorkingFolderPath;
        String resultFileName = "Results.xml";

        //arguments: #0 process directory (or "null"), #1 octaneTestName, #2 timestamp, #3-#end start command
        //for the 'iteration' flow #3 is the isLastIteration flag, #4 the iteration number and #5-#end the start command
        String[] commandArray = Arrays.copyOfRange(args, 3, args.length);
        // Set only when args[3] is exactly "true" or "false"; while null, the merge step at the
        // end is skipped.
        Boolean isLastIteration = null;

        //possible iteration flow
        if (args.length > 4) {
            isLastIteration = ExecutionUtils.getBooleanValue(args[3]);
            Integer iterationIndex = ExecutionUtils.getIntValue(args[4]);
            // Both values must parse, e.g. "true" and "2" give subfolder T_iteration2 and
            // output.xml; otherwise the arguments from index 3 on remain the command.
            if (isLastIteration != null && iterationIndex != null) {
                workingFolderPath = testWorkingFolderPath + File.separator + octaneTestName + "_iteration" + iterationIndex;
                commandArray = Arrays.copyOfRange(args, 5, args.length);
                resultFileName = "output.xml";
            }
        }

        File workingFolder = new File(workingFolderPath);
        File outputFile = new File(workingFolderPath + File.separator + resultFileName);
        String logFilePath = workingFolderPath + File.separator + "log.txt";

        // Must come before the Printer is created, because log.txt lives inside this folder.
        workingFolder.mkdirs();

        Printer printStream = new Printer(logFilePath);
        printStream.println("start '" + String.join(" ", commandArray) + "'");

        ProcessBuilder builder = new ProcessBuilder(Arrays.asList(commandArray));

        File processDirectory;
        // The literal string "null", not a null reference, selects the result folder as the
        // process's working directory.
        if (!args[0].equals("null")) {
            processDirectory = new File(args[0]);
        } else {
            processDirectory = workingFolder;
        }
        builder.directory(processDirectory);

        printStream.println("process is executed in working folder '" + processDirectory.getAbsolutePath() + "'");

        long startMillis = System.currentTimeMillis();
        try {
            Process process = builder.start();

            // write stderr into log file too and in string builder, on its own thread so that
            // neither pipe fills up while the other one is read to its end
            StringBuilder errorContent = new StringBuilder();
            FutureTask<Void> errorReader = new FutureTask<>(() -> {
                writeStream(printStream, process.getErrorStream(), errorContent);
                return null;
            });
            new Thread(errorReader).start();

            // write stdout into log file
            writeStream(printStream, process.getInputStream(), null);
            // Waits until stderr is read to its end, so errorContent is complete and visible here;
            // an IOException from that reader arrives wrapped in an ExecutionException and goes to
            // the catch block.
            errorReader.get();

            int exitCode = process.waitFor();
            long endMillis = System.currentTimeMillis();

            // write test result
            float duration = (endMillis - startMillis) / 1000F;
            TestCase testCase = new TestCase("", octaneTestName, duration);
            // A non-zero exit code is an error, carrying the stderr text or, without any, the exit
            // code.
            if (exitCode != 0) {
                // Stderr text with exit code 0 records no error; only this branch attaches one.
                if (errorContent.length() == 0) {
                    errorContent.append("Process exited with exit code ").append(exitCode);
                }
                com.norberen.adm.almoctane.migration.plugin_silk_central.utils.Error error =
                        new com.norberen.adm.almoctane.migration.plugin_silk_central.utils.Error("", "", errorContent.toString());
                testCase.setError(error);
                printStream.println("Process exited with exit code " + exitCode);
            }

            TestSuite testSuite = new TestSuite();
            testSuite.setTestCases(new ArrayList<>(Collections.singletonList(testCase)));
            testSuite.setTime(duration);
            // Overwrites any earlier file of that name; in the iteration flow this is the
            // output.xml that handleTestIterations later reads.
            ExecutionUtils.writeResultToXML(outputFile, new XmlMapper(), testSuite);

            process.destroy();
        } catch (Exception e) {

            // catch if process is not executable
            long endMillis = System.currentTimeMillis();

            float duration = (endMillis - startMillis) / 1000F;
            TestCase testCase = new TestCase("", octaneTestName, duration);
            com.norberen.adm.almoctane.migration.plugin_silk_central.utils.Error error =
                    new com.norberen.adm.almoctane.migration.plugin_silk_central.utils.Error("", "", e.toString());
            testCase.setError(error);
            TestSuite testSuite = new TestSuite();
            testSuite.setTestCases(new ArrayList<>(Collections.singletonList(testCase)));
            testSuite.setTime(duration);
            ExecutionUtils.writeResultToXML(outputFile, new XmlMapper(), testSuite);

            //additional print for debugging
            e.printStackTrace(printStream);
        }

        // Runs after this run's result is written, so its own output.xml is part of the merge.
        if (isLastIteration != null && isLastIteration.equals(true)) {

            ExecutionUtils.handleTestIterations(
                    octaneTestName,
                    new XmlMapper(),
                    testWorkingFolderPath);
        }
    }

    /**
     * Reads until the stream ends, then closes it. Lines are appended to the builder with no
     * separator.
     */
    private static void writeStream(Printer printStream, InputStream inputStream, StringBuilder stringBuilder) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // stdout gets a null builder and is only logged, while stderr is also collected
                // for the error text.
                if (stringBuilder != null) {
                    stringBuilder.append(line);
                }
                // Both reader threads print through the same Printer, so stdout and stderr lines
                // interleave in log.txt.
                printStream.println(line);
            }
        }
    }
}
