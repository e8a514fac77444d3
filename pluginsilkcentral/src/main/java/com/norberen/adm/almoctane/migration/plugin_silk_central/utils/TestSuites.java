/*
 * Holds the report root. Because wrapping is off, each testsuite element directly under the root
 * becomes one list entry, with no wrapper element between them. Nothing initializes the list, so
 * it stays null when no testsuite element is present.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.utils;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

/**
 * JUnit-style <testsuites> root holding <testsuite> elements.
 */
@JacksonXmlRootElement(localName = "testsuites")
public class TestSuites {
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "testsuite")
    private List<TestSuite> testSuites;

    public List<TestSuite> getTestSuites() {
        return testSuites;
    }
}
