/*
 * Maps a testsuite element: counters, hostname, time and timestamp as attributes, and each test
 * case as a testcase element directly inside it because wrapping is turned off. ExecutionUtils
 * writes and reads it as XML and, after merging iteration suites, calls compressTestCases to
 * replace all cases with one summary case.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.utils;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@JacksonXmlRootElement(localName = "testsuite")
@XmlAccessorType(XmlAccessType.FIELD)
public class TestSuite {
    @XmlAttribute
    private String name;
    @XmlAttribute
    private int tests;
    @XmlAttribute
    private String hostname;
    @XmlAttribute
    private int errors;
    @XmlAttribute
    private int failures;
    @XmlAttribute
    private int skipped;
    @XmlAttribute
    private float time;
    @XmlAttribute
    private String timestamp;
    /**
     * The testcase elements map straight into this list with no wrapper element; it is null until
     * set, which ExecutionUtils checks before use.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<TestCase> testCases;

    public TestSuite() {
    }

    /**
     * Leaves testCases null, so they must be set before compressTestCases is called.
     */
    public TestSuite(String name, int tests, String hostname, int errors, int failures, int skipped, float time, String timestamp) {
        this.name = name;
        this.tests = tests;
        this.hostname = hostname;
        this.errors = errors;
        this.failures = failures;
        this.skipped = skipped;
        this.time = time;
        this.timestamp = timestamp;
    }

    @JacksonXmlProperty(isAttribute = true)
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @JacksonXmlProperty(isAttribute = true)
    public int getFailures() {
        return failures;
    }

    public void setFailures(int failures) {
        this.failures = failures;
    }

    @JacksonXmlProperty(isAttribute = true)
    public int getSkipped() {
        return skipped;
    }

    public void setSkipped(int skipped) {
        this.skipped = skipped;
    }

    @JacksonXmlProperty(isAttribute = true)
    public float getTime() {
        return time;
    }

    public void setTime(float time) {
        this.time = time;
    }

    @JacksonXmlProperty(isAttribute = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JacksonXmlProperty(isAttribute = true)
    public int getTests() {
        return tests;
    }

    public void setTests(int tests) {
        this.tests = tests;
    }

    @JacksonXmlProperty(isAttribute = true)
    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    @JacksonXmlProperty(isAttribute = true)
    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    @JacksonXmlProperty(localName = "testcase")
    public List<TestCase> getTestCases() {
        return testCases;
    }

    public void setTestCases(List<TestCase> testCases) {
        this.testCases = testCases;
    }

    /**
     * Requires testCases to be non-null. Replaces every case with one named
     * compressedTestCaseName, whose classname is the suite name or "", whose time is the suite
     * time, and which gets an error only if some case had a non-empty message, type or content;
     * the counters stay as they were.
     */
    public void compressTestCases(String compressedTestCaseName){
        StringBuilder message = new StringBuilder();
        StringBuilder type = new StringBuilder();
        StringBuilder content = new StringBuilder();
        getTestCases().forEach(testCase -> {
            if (testCase.getError() != null) {
                if(testCase.getError().getMessage() != null && !testCase.getError().getMessage().isEmpty()) {
                    // Each entry is prefixed "(classname)" when the case carries the compressed
                    // name, else "name:", and ends with a newline; e.g. name T, classname "" and
                    // message "iteration2: boom" give "()iteration2: boom\n", while name U with
                    // message "x" gives "U:x\n".
                    message.append(testCase.getName().equals(compressedTestCaseName) ? "(" + testCase.getClassname() + ")" : testCase.getName() + ":")
                            .append(testCase.getError().getMessage()).append("\n");
                }
                if(testCase.getError().getType() != null && !testCase.getError().getType().isEmpty()) {
                 type.append(testCase.getName().equals(compressedTestCaseName) ? "(" + testCase.getClassname() + ")" : testCase.getName() + ":")
                            .append(testCase.getError().getType()).append("\n");
                }
                if(testCase.getError().getContent() != null && !testCase.getError().getContent().isEmpty()) {
                    // Content differs by putting a newline after "(classname)", so multi-line
                    // output starts on its own line.
                    content.append(testCase.getName().equals(compressedTestCaseName) ? "(" + testCase.getClassname() + ")\n" : testCase.getName() + ":")
                            .append(testCase.getError().getContent()).append("\n");
                }
            }
        });
        List<TestCase> compressedTestCases = new ArrayList<>();

        String className = getName() != null ? getName() : "";
        TestCase compressedTestCase = new TestCase(className, compressedTestCaseName, getTime());
        if (!message.toString().isEmpty() || !type.toString().isEmpty() || !content.toString().isEmpty()) {
            // The joined content gets one extra leading newline, and all three texts keep their
            // last trailing newline.
            Error compressedError = new Error(message.toString(),type.toString(),"\n"+content);
            compressedTestCase.setError(compressedError);
        }
        compressedTestCases.add(compressedTestCase);
        setTestCases(compressedTestCases);
    }
}
