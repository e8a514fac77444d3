// Stand-in for the keyword-driven engine's result of one test.
package com.borland.silk.keyworddriven.engine;

public class TestResult {

    private final Throwable exception;

    public TestResult(Throwable exception) {
        this.exception = exception;
    }

    public Throwable getException() {
        return exception;
    }
}
