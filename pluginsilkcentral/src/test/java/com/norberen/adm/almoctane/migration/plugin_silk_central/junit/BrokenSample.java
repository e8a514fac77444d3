package com.norberen.adm.almoctane.migration.plugin_silk_central.junit;

/**
 * Put in the scanned jar by JUnitCmdLineWrapperTest: loading it fails in its static initializer.
 */
public class BrokenSample {

    static final int VALUE = Integer.parseInt("not a number");
}
