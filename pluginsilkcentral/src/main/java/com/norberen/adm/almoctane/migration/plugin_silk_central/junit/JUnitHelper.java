/*
 * Runs JUnit 4 or JUnit 5 test classes, either named in a space-separated list or found by
 * scanning jars on the classpath. It turns their results into a single JUnit-4-style output.xml in
 * a per-test working folder, and sends System.out and System.err to a log.txt in that folder.
 * JUnit 5 classes go through the Platform launcher, whose report file is then moved onto
 * output.xml. JUnit 4 classes write output.xml directly through an XML formatter. After each
 * class, output.xml is read back into a TestSuite, reshaped, and either written back (one class)
 * or kept in memory and deleted (several classes, merged and written once at the end). Because
 * output.xml is shared by every class in a run, it must be gone before the next class runs.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.junit;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.ExecutionUtils;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.Printer;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestCase;
import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.TestSuite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.tools.ant.taskdefs.optional.junit.JUnitTest;
import org.apache.tools.ant.taskdefs.optional.junit.XMLJUnitResultFormatter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.engine.discovery.predicates.IsTestClassWithTests;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.platform.commons.JUnitException;
import org.junit.platform.commons.util.AnnotationUtils;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.Launcher;
import org.junit.platform.launcher.LauncherDiscoveryRequest;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.reporting.legacy.xml.LegacyXmlReportGeneratingListener;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;

public class JUnitHelper {

    /**
     * Jupiter engine predicate for classes holding Jupiter tests; it both routes a class to the
     * JUnit 5 path and admits classes during jar scanning.
     */
    private static final Predicate<Class<?>> isTestClassWithTests = new IsTestClassWithTests();
    private static final Predicate<Method> isTestableMethod = testMethod -> (
            AnnotationUtils.isAnnotated(testMethod, ParameterizedTest.class) ||
                    AnnotationUtils.isAnnotated(testMethod, Test.class));

    /**
     * Passing this exact value as testClassesNames makes the run scan classpath jars instead of
     * loading named classes.
     */
    private static final String JAR_BASED_CONFIGURATION_IDENTIFIER = "RunMeAsAJar";

    /**
     * Output folder is EXECUTION_RESULTS_PATH/<octaneTestName>_<timestamp>, plus a subfolder per
     * iteration; e.g. "Login", "T", index 2 gives .../Login_T/Login_iteration2.
     */
    public static void executeJUnitTestClassOrMethodOnly(String testClassesNames, String methodName, String octaneTestName, String timestamp, Boolean isLastIteration, Integer iterationIndex) throws IOException, ClassNotFoundException {

        // Iteration mode needs both values; if either is null, the run is treated as a single run.
        Boolean isTestIteration = isLastIteration != null && iterationIndex != null;
        String testWorkingFolderPath = ExecutionUtils.EXECUTION_RESULTS_PATH + File.separator + octaneTestName + "_" + timestamp;
        String workingFolderPath;

        if (isTestIteration) {
            workingFolderPath = testWorkingFolderPath + File.separator + octaneTestName + "_iteration" + iterationIndex;
        } else {
            workingFolderPath = testWorkingFolderPath;
        }

        File workingFolder = new File(workingFolderPath);
        workingFolder.mkdirs();

        String logFilePath = workingFolderPath + File.separator + "log.txt";
        Printer printStream = new Printer(logFilePath);
        // The redirect is global and is not restored here, so any later output in the JVM also
        // lands in this log.
        System.setOut(printStream);
        System.setErr(printStream);
        List<Class<?>> testClasses = new ArrayList<Class<?>>();
        if (testClassesNames.equals(JAR_BASED_CONFIGURATION_IDENTIFIER)) {
            addClassesFromClasspath(testClasses);
        } else {
            // Each token must be a fully qualified class name; one unknown name throws
            // ClassNotFoundException and stops the whole run before anything executes.
            StringTokenizer tokenizer = new StringTokenizer(testClassesNames, " ");
            while (tokenizer.hasMoreTokens()) {
                testClasses.add(Class.forName(tokenizer.nextToken()));
            }
        }
        // Fails before any result file is written, for example when no scanned jar held a test
        // class.
        if (testClasses.isEmpty()) {
            throw new RuntimeException("No test classes found.");
        }
        List<TestSuite> jarTestSuites = new ArrayList<>();

        if (!testClasses.isEmpty()) {
            File outputFile = new File(workingFolderPath + File.separator + "output.xml");
            XmlMapper xmlMapper = new XmlMapper();
            // The literal "NULL", in any letter case, means no method was chosen, so whole classes
            // run.
            if ("NULL".equalsIgnoreCase(methodName)) {
                methodName = null;
            }
            for (Class<?> testClass : testClasses) {
                if (isJUnit5TestCase(testClass)) {
                    try {
                        executeJUnit5TestCase(methodName, testClass, workingFolder, printStream);
                        // The move throws if output.xml still exists, which is why the file is
                        // deleted after each class in a multi-class run.
                        renameOutputFile(outputFile, workingFolder);
                    } catch (JUnitException exception) {
                        // Launcher failures become a one-case failed suite in output.xml, so the
                        // parsing below still finds a result for this class.
                        collectExceptionAsTestResultFile(octaneTestName, outputFile, xmlMapper, testClass, exception);
                        printStream.println(Objects.isNull(exception.getCause()) ? exception.getMessage() : exception.getCause().getMessage());
                        printStream.println("failed");
                    }
                } else {
                    // Truncates and rewrites output.xml, so no delete is needed before a JUnit 4
                    // class.
                    executeJunit4TestCase(methodName, testClass, outputFile);
                }
                // A length of 0 also covers a missing file, e.g. when no JUnit 5 report was
                // produced; such a class adds nothing.
                if (outputFile.length() != 0) {
                    TestSuite testSuite = ExecutionUtils.deserializeOutputFileToTestSuite(outputFile, xmlMapper);
                    if (testSuite == null) {
                        // Removed as below, so that the next class does not find it in its way.
                        if (testClasses.size() > 1) {
                            outputFile.delete();
                        }
                        continue;
                    }
                    // A single method of a single class that was not skipped is reported under the
                    // Octane test name, with no class name.
                    if (methodName != null && testClasses.size() == 1 && testSuite.getSkipped() < 1) {
                        testSuite.getTestCases().get(0).setName(octaneTestName);
                        //Remove the class name
                        testSuite.getTestCases().get(0).setClassname("");
                        ExecutionUtils.writeResultToXML(outputFile, xmlMapper, testSuite);
                    } else if (testSuite.getTestCases() != null && !testSuite.getTestCases().isEmpty()) {
                        //If it's a junit5 test class - set the TestSuite name to the test class (Junit4 xml format)
                        if (isJUnit5TestCase(testClass)) {
                            // Takes the suite name from the first case's classname.
                            testSuite.setName(testSuite.getTestCases().get(0).getClassname());
                        }
                        testSuite.compressTestCases(octaneTestName);
                    }
                    // With several classes, suites are kept for the final merge and the shared
                    // file is removed; a lone class is written straight back.
                    if (testClasses.size() > 1) {
                        jarTestSuites.add(testSuite);
                        outputFile.delete();
                    } else {
                        if (testSuite.getTestCases() != null && !testSuite.getTestCases().isEmpty()) {
                            testSuite.getTestCases().get(0).setClassname("");
                        }
                        ExecutionUtils.writeResultToXML(outputFile, xmlMapper, testSuite);
                    }

                }
            }
            if (!jarTestSuites.isEmpty()) {
                // Merges every collected suite under the Octane test name into the folder's
                // output.xml.
                TestSuite jarTestSuite = ExecutionUtils.convertTestSuiteListAsSingleTestSuite(jarTestSuites, octaneTestName);
                ExecutionUtils.writeResultToXML(outputFile, xmlMapper, jarTestSuite);
            }

            if (isTestIteration) {
                // Unboxing is fine here because isTestIteration has already checked for null.
                if (isLastIteration) {
                    ExecutionUtils.handleTestIterations(octaneTestName, xmlMapper, testWorkingFolderPath);
                }
            }
        }
    }

    private static void addClassesFromClasspath(List<Class<?>> testClasses) {
        String classpath = System.getProperty("java.class.path");
        List<String> classpathList = Arrays.asList(classpath.split(File.pathSeparator));
        // Starts at index 1, so the first classpath entry is never scanned; entries that are not
        // jars are logged and skipped by getTestClassesFromJar.
        for (int i = 1; i < classpathList.size(); i++) {
            testClasses.addAll(getTestClassesFromJar(new File(classpathList.get(i))));
        }
    }

    protected static boolean isJUnit5TestCase(Class<?> clazz) {
        return isTestClassWithTests.test(clazz);
    }

    private static void executeJUnit5TestCase(String methodName, Class<?> testClass, File workingFolder, Printer printer) {
        // The report listener writes into the working folder, and its messages go to the same log
        // through the PrintWriter.
        LegacyXmlReportGeneratingListener xmlListener = new Junit5XmlReportListener(workingFolder.toPath(), new PrintWriter(printer));
        LauncherDiscoveryRequest request = LauncherDiscoveryRequestBuilder.request()
                .selectors(getSelector(methodName, testClass))
                .build();
        Launcher launcher = LauncherFactory.create();
        SummaryGeneratingListener listener = new SummaryGeneratingListener();
        launcher.registerTestExecutionListeners(listener);
        launcher.registerTestExecutionListeners(xmlListener);
        // execute blocks until the run finishes, so the report file exists by the time
        // renameOutputFile runs.
        launcher.execute(request);
    }

    private static void renameOutputFile(File outputFile, File workingFolder) throws IOException {
        // rename Junit5 report according to Junit4 standard output:
        Path standardOutputFilePath = Paths.get(workingFolder.getPath() + File.separator + "TEST-junit-jupiter.xml");
        // If the report is absent, output.xml is left untouched and may stay empty, which the
        // caller then skips.
        if (Files.exists(standardOutputFilePath)) {
            Files.move(standardOutputFilePath, outputFile.toPath());
        }
    }

    /**
     * Builds a suite with tests, errors and failures all set to 1; the error holds the exception
     * message, the exception class name, and the cause message or null.
     */
    private static void collectExceptionAsTestResultFile(String octaneTestName, File resultFile, XmlMapper xmlMapper, Class<?> testClass, JUnitException exception) throws IOException {
        TestSuite testSuite = new TestSuite();
        testSuite.setName(testClass.getName());
        testSuite.setTests(1);
        testSuite.setErrors(1);
        testSuite.setFailures(1);
        TestCase testCase = new TestCase();
        testCase.setClassname("");
        testCase.setName(octaneTestName);
        testCase.setError(new com.norberen.adm.almoctane.migration.plugin_silk_central.utils.Error(exception.getMessage(), exception.getClass().getName(),
                Objects.isNull(exception.getCause()) ? null : exception.getCause().getMessage()));
        List<TestCase> testCases = new ArrayList<>();
        testCases.add(testCase);
        testSuite.setTestCases(testCases);
        ExecutionUtils.writeResultToXML(resultFile, xmlMapper, testSuite);
    }

    /**
     * Executes single junit4 test class
     *
     * @throws IOException
     */
    private static void executeJunit4TestCase(String methodName, Class<?> testClass, File file) throws IOException {
        JUnitCore jUnitCore = new JUnitCore();
        // Opened with append false, so each JUnit 4 class starts from an empty output.xml; the
        // stream is closed once the run returns.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
            jUnitCore.addListener(new JUnitResultFormatterAsRunListener(new XMLJUnitResultFormatter()) {
                @Override
                public void testRunStarted(Description description) {
                    JUnitTest suite = new JUnitTest(testClass.getName());
                    formatter.setOutput(fileOutputStream);
                    formatter.startTestSuite(suite);
                }
            });
            executeJunitTest(methodName, testClass, jUnitCore);
        }
    }

    /**
     * Collects and returns test classes or suites in a jar package.
     */
    public static Collection<Class<?>> getTestClassesFromJar(File jar) {
        // LinkedHashSet keeps jar entry order and drops repeats.
        Collection<Class<?>> classes = new LinkedHashSet<>();
        try (JarFile jarFile = new JarFile(jar)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String fullQualifiedFileName = entry.getName();
                // Only the last path segment is checked for the suffix; "com/a/B.class" gives
                // class name "com.a.B", and "com/a/B$C.class" gives "com.a.B$C".
                String name = fullQualifiedFileName.substring(fullQualifiedFileName.lastIndexOf('/') + 1);
                if (name.endsWith(".class")) {
                    String className = fullQualifiedFileName.substring(0, fullQualifiedFileName.length() - ".class".length());
                    Class<?> clazz = null;
                    try {
                        // Class.forName initializes the class, running its static initializers,
                        // and resolves it through this class's loader, so the jar must be on that
                        // loader's classpath.
                        clazz = Class.forName(className.replace("/", "."));
                    } catch (ClassNotFoundException | LinkageError ex) {
                        // LinkageError covers a missing dependency and a failing static initializer.
                        System.out.println("class " + className + " can not be found. please check your classpath.");
                    }
                    // clazz is null when loading failed, and isTestClass rejects it.
                    if (isTestClass(clazz)) {
                        classes.add(clazz);
                    }
                }
            }
        } catch (IOException e) {
            // An unreadable jar yields whatever classes were collected before the failure, which
            // is nothing if opening it failed.
            System.out.println("The following jar file could not be opened and will be ignored: " + jar.getPath());
        }
        return classes;
    }

    /**
     * Supplies a DiscoverySelector for the test class or method
     *
     * @return DiscoverySelector for the whole test class when no method name is given, otherwise DiscoverySelector for the method name with the parameters of that method
     */
    private static DiscoverySelector getSelector(String methodName, Class<?> testClass) {
        if (methodName == null) {
            return DiscoverySelectors.selectClass(testClass);
        }
        String methodParameterTypes = "";
        // Only methods declared on the class itself are searched, and the first name match wins
        // among overloads; with no match the parameter list stays empty, which selects a
        // no-argument method.
        for (Method testMethod : testClass.getDeclaredMethods()) {
            if (testMethod.getName().equals(methodName) && isTestableMethod.test(testMethod)) {
                for (Class<?> parameterType : testMethod.getParameterTypes()) {
                    // E.g. run(String, int) builds "java.lang.String,int," and the trailing comma
                    // is cut below.
                    methodParameterTypes += parameterType.getCanonicalName() + ",";
                }
                methodParameterTypes = methodParameterTypes.isEmpty() ? methodParameterTypes : methodParameterTypes.substring(0, methodParameterTypes.length() - 1);
                break;
            }
        }
        return DiscoverySelectors.selectMethod(testClass, methodName, methodParameterTypes);
    }

    /**
     * Executes a junit4 single methods or full test classes.
     */
    static void executeJunitTest(String methodName, Class<?> testClass, JUnitCore jUnitCore) {
        if (methodName != null) {
            // Request.method narrows the run to methods with that name in the class.
            Request request = Request.method(testClass, methodName);
            jUnitCore.run(request);
        } else {
            jUnitCore.run(testClass);
        }
    }

    /**
     * Determines if a class should run as part of execution.
     */
    private static boolean isTestClass(Class<?> clazz) {
        // Order matters: the null and interface checks come first so that isJUnitTestCase never
        // walks an interface's superclass chain.
        return (clazz != null) && !clazz.isInterface() && !clazz.isAnonymousClass() &&
                (isTestClassWithTests.test(clazz) || isJUnitTestCase(clazz));
    }

    /**
     * Determines if a class is a version 3 test class or has methods annotated with the junit4 Test annotation.
     */
    private static boolean isJUnitTestCase(Class<?> clazz) {
        // Callers must not pass an interface, since its superclass chain ends in null before
        // reaching Object. isTestClass filters interfaces out first.
        if (isJunit3TestCase(clazz)) {
            return true;
        }
        // getMethods includes inherited public methods, so a subclass of an annotated base class
        // counts as a test class.
        Method[] methods = clazz.getMethods();
        for (Method method : methods) {
            if (method.isAnnotationPresent(org.junit.Test.class)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if a class is a version 3 test class.
     */
    private static boolean isJunit3TestCase(Class<?> clazz) {
        // TestCase itself is rejected; any subclass is found by walking superclasses, e.g. MyTest
        // extends Base extends TestCase returns true at the second step.
        if (clazz.equals(junit.framework.TestCase.class)) {
            return false;
        }
        Class<?> currentClass = clazz;
        while (!currentClass.equals(Object.class)) {
            if (currentClass.equals(junit.framework.TestCase.class)) {
                return true;
            }
            currentClass = currentClass.getSuperclass();
        }
        return false;
    }
}
