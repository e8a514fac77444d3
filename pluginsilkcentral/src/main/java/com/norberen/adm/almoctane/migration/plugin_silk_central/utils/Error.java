/*
 * Maps one JUnit-style error element with two sets of annotations. The JAXB annotations on the
 * fields and the Jackson annotations on the getters give the same shape: message and type as
 * attributes, and content as the element's text. Either JAXB or Jackson's XmlMapper can therefore
 * read and write it. Both libraries need the no-argument constructor to build an instance while
 * reading.
 */
package com.norberen.adm.almoctane.migration.plugin_silk_central.utils;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * JUnit-style <error message="..." type="...">content</error>, also read from a <failure> element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Error {
    @XmlAttribute
    private String message;
    @XmlAttribute
    private String type;
    @XmlValue
    private String content;

    public Error() {
    }

    public Error(String message, String type, String content) {
        this.message = message;
        this.type = type;
        this.content = content;
    }

    @JacksonXmlProperty(isAttribute = true)
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @JacksonXmlProperty(isAttribute = true)
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @JacksonXmlText
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
