/*
 * Reads one setting from an XML file, parsing the whole file on each call and evaluating the XPath
 * to its string value. Read failures pass through unchanged; parse and XPath errors are wrapped in
 * an IOException naming the file and expression.
 */
package com.schema.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class FileSettings {

    /**
     * Returns the text at the XPath expression in the XML file.
     */
    public static String getValue(String fileName, String xpath) throws IOException {
        try {
            Document documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
            return XPathFactory.newInstance().newXPath().evaluate(xpath, documento);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(new StringBuffer("FileSettings: ").append(fileName).append(" ").append(xpath).toString(), ex);
        }
    }
}
