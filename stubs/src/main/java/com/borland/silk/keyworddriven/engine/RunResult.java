// Stand-in for the keyword-driven engine's run result.
package com.borland.silk.keyworddriven.engine;

import java.util.List;

public class RunResult {

    private final List<TestResult> testResults;

    public RunResult(List<TestResult> testResults) {
        this.testResults = testResults;
    }

    public boolean didAllTestPass() {
        return testResults.stream().allMatch(testResult -> testResult.getException() == null);
    }

    public List<TestResult> getTestResults() {
        return testResults;
    }
}
