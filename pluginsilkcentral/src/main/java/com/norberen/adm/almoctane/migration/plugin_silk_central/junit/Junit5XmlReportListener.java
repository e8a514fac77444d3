/*
 * Adds nothing to the library listener: all report writing is done by the superclass, using the
 * given folder and writer.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.junit;

import java.io.PrintWriter;
import java.nio.file.Path;

import org.junit.platform.reporting.legacy.xml.LegacyXmlReportGeneratingListener;

/**
 * Writes the JUnit 5 run as TEST-junit-jupiter.xml into reportsDir.
 */
public class Junit5XmlReportListener extends LegacyXmlReportGeneratingListener {

    public Junit5XmlReportListener(Path reportsDir, PrintWriter out) {
        super(reportsDir, out);
    }
}
