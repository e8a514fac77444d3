/*
 * Turns JUnit 4 run events into calls on an Ant JUnitResultFormatter, so any Ant formatter can
 * write the report. Each started, finished, failed or ignored test is handed over as the
 * junit.framework Test that the adapter cache maps its Description to. Failures are sorted into
 * assertion failures and errors and counted here. When the run ends, those two counts go into a
 * fresh JUnitTest passed to endTestSuite, together with JUnit's run count, ignore count and run
 * time.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.junit;

import junit.framework.AssertionFailedError;
import junit.framework.JUnit4TestAdapterCache;
import junit.framework.Test;

import org.apache.tools.ant.taskdefs.optional.junit.IgnoredTestListener;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitResultFormatter;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTest;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Reports a JUnit 4 run to an Ant result formatter. The formatter's suite is started by the
 * caller, in testRunStarted, and ended here when the run finishes.
 */
public class JUnitResultFormatterAsRunListener extends RunListener {

    protected final JUnitResultFormatter formatter;
    /**
     * These counts are never reset, so one listener instance covers one run.
     */
    private int failures;
    private int errors;

    public JUnitResultFormatterAsRunListener(JUnitResultFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public void testStarted(Description description) {
        formatter.startTest(asTest(description));
    }

    @Override
    public void testFinished(Description description) {
        formatter.endTest(asTest(description));
    }

    @Override
    public void testFailure(Failure failure) {
        Throwable exception = failure.getException();
        // An assertion failure is rewrapped because the formatter's addFailure takes an
        // AssertionFailedError. Copying the stack trace keeps the report pointing at the failing
        // assert.
        if (exception instanceof AssertionError) {
            failures++;
            AssertionFailedError assertionFailedError = new AssertionFailedError(exception.getMessage());
            assertionFailedError.setStackTrace(exception.getStackTrace());
            formatter.addFailure(asTest(failure.getDescription()), assertionFailedError);
        } else {
            // Any other throwable, such as an exception thrown by the test code, counts as an
            // error and is passed on unchanged.
            errors++;
            formatter.addError(asTest(failure.getDescription()), exception);
        }
    }

    @Override
    public void testIgnored(Description description) {
        // Formatters without this interface never see the test by name; they only get it in the
        // ignore count at the end.
        if (formatter instanceof IgnoredTestListener) {
            ((IgnoredTestListener) formatter).testIgnored(asTest(description));
        }
    }

    @Override
    public void testRunFinished(Result result) {
        JUnitTest suite = new JUnitTest();
        suite.setCounts(result.getRunCount(), failures, errors, result.getIgnoreCount());
        suite.setRunTime(result.getRunTime());
        formatter.endTestSuite(suite);
    }

    /**
     * The cache hands out one Test per description, so the formatter can match a test's start,
     * failure and end.
     */
    private static Test asTest(Description description) {
        return JUnit4TestAdapterCache.getDefault().asTest(description);
    }
}
