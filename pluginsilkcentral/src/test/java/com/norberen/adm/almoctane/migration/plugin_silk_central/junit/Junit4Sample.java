/*
 * Three tests, one passing and two failing, one of them with no message; the wrapper tests count
 * on exactly these.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.junit;

import org.junit.Assert;
import org.junit.Test;

/**
 * Run by JUnitCmdLineWrapperTest, not by Surefire.
 */
public class Junit4Sample {

    @Test
    public void passes() {
        Assert.assertEquals(2, 1 + 1);
    }

    @Test
    public void fails() {
        Assert.assertEquals("junit4 sum", 3, 1 + 1);
    }

    @Test
    public void failsWithoutMessage() {
        Assert.fail();
    }
}
