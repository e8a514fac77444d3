/*
 * Holds one testcase element of a JUnit-style result file: classname, name and time in seconds as
 * attributes, plus an optional error child, mapped by Jackson XML annotations on the getters and
 * JAXB annotations on the fields.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.utils;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@JacksonXmlRootElement(localName = "testcase")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType
public class TestCase {
    @XmlAttribute
    private String classname;
    @XmlAttribute
    private String name;
    @XmlAttribute
    private float time;
    @XmlElement
    private Error error;

    /**
     * The no-argument constructor lets Jackson create instances when reading result files back.
     */
    public TestCase() {
    }

    /**
     * ProcessExecutor passes an empty classname; TestSuite.compressTestCases later shows a
     * classname in parentheses.
     */
    public TestCase(String classname, String name, float time) {
        this.classname = classname;
        this.name = name;
        this.time = time;
    }

    public TestCase(String classname, String name, float time, Error error) {
        this(classname,name,time);
        this.error = error;
    }

    @JacksonXmlProperty(isAttribute = true)
    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    @JacksonXmlProperty(isAttribute = true)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JacksonXmlProperty(isAttribute = true)
    public float getTime() {
        return time;
    }

    public void setTime(float time) {
        this.time = time;
    }

    @JacksonXmlProperty(isAttribute = true)
    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    /**
     * Writes the same field as setError, so a failure and an error are never held at once;
     * whichever call comes last wins.
     */
    public void setFailure(Error error) {
        this.error = error;
    }

}
