// Stand-in for the keyword-driven engine that comes with the test runner's installation: it walks
// a test's keywords and prints them, but does not run the keywords' code in the library.
package com.borland.silk.keyworddriven.engine;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.Collections;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Engine {

    /**
     * items: #0 the folder holding the .kdt and .kseq files, #1 the file: URI of the keyword
     * library archive, #2 the name of the test to run.
     */
    public static RunResult run(String[] items) {
        Throwable exception = null;
        try {
            File folder = new File(items[0]);
            new ZipFile(new File(new URI(items[1]))).close();
            runKeywords(findTest(folder, items[2]), folder);
        } catch (Exception e) {
            exception = e;
        }
        return new RunResult(Collections.singletonList(new TestResult(exception)));
    }

    private static Element findTest(File folder, String testName) throws Exception {
        File[] tests = folder.listFiles((dir, name) -> name.endsWith(".kdt"));
        if (tests != null) {
            for (File test : tests) {
                Element keyword = parse(test);
                if (testName.equals(keyword.getAttribute("name"))) {
                    return keyword;
                }
            }
        }
        throw new FileNotFoundException("No keyword-driven test " + testName + " in " + folder);
    }

    private static void runKeywords(Element keyword, File folder) throws Exception {
        NodeList invocations = keyword.getElementsByTagName("InvokeKeyword");
        for (int i = 0; i < invocations.getLength(); i++) {
            Element invocation = (Element) invocations.item(i);
            StringBuilder line = new StringBuilder(invocation.getAttribute("name"));
            NodeList arguments = invocation.getElementsByTagName("Argument");
            for (int j = 0; j < arguments.getLength(); j++) {
                line.append(' ').append(((Element) arguments.item(j)).getAttribute("value"));
            }
            System.out.println(line);
            if (invocation.hasAttribute("id")) {
                File sequence = new File(folder, "MidLevelKeyword_" + invocation.getAttribute("id") + ".kseq");
                runKeywords(parse(sequence), folder);
            }
        }
    }

    private static Element parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }
}
