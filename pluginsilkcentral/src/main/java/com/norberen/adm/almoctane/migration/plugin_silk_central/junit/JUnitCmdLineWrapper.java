package com.norberen.adm.almoctane.migration.plugin_silk_central.junit;

import com.norberen.adm.almoctane.migration.plugin_silk_central.utils.ExecutionUtils;

import java.io.IOException;

/**
 * Runs JUnit test classes or one method and writes output.xml in the test's working folder.
 */
public class JUnitCmdLineWrapper {

    //arguments: #0 test class names separated by spaces (or RunMeAsAJar), #1 method name (or NULL),
    //#2 octaneTestName, #3 timestamp, optionally #4 isLastIteration and #5 iteration number
    public static void main(String[] args) throws IOException, ClassNotFoundException {
        Boolean isLastIteration = null;
        Integer iterationIndex = null;
        if (args.length > 4) {
            isLastIteration = ExecutionUtils.getBooleanValue(args[4]);
            iterationIndex = ExecutionUtils.getIntValue(args[5]);
        }
        JUnitHelper.executeJUnitTestClassOrMethodOnly(args[0], args[1], args[2], args[3], isLastIteration, iterationIndex);
    }
}
