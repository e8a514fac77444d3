/*
 * Two tests, one passing and one failing with "junit5 sum"; with Junit4Sample's three, both
 * together give five.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.junit;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Run by JUnitCmdLineWrapperTest, not by Surefire.
 */
public class Junit5Sample {

    @Test
    public void passes() {
        Assertions.assertEquals(2, 1 + 1);
    }

    @Test
    public void fails() {
        Assertions.assertEquals(3, 1 + 1, "junit5 sum");
    }
}
