/*
 * A PrintStream to a file whose String and Object println calls get a bracketed timestamp prefix.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.utils;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Printer extends PrintStream {

    public Printer(String filename) throws FileNotFoundException {
        super(filename);
    }

    @Override
    public void println(String string) {
        // A fresh formatter per call keeps the two printing threads in ProcessExecutor from
        // sharing SimpleDateFormat's mutable state.
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy Z HH:mm:ss");
        super.println("[" + dateFormat.format(new Date()) + "]" + string);
    }

    @Override
    public void println(Object x) {
        this.println(String.valueOf(x));
    }
}
