/*
 * Stand-in for the signature library's XML signature Context (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the document and configuration that an XML signature works in.
 */
package tr.gov.norverix.uekae.esya.api.xmlsignature;

import org.w3c.dom.Document;

import tr.gov.norverix.uekae.esya.api.xmlsignature.config.Config;

public class Context {

    private Config config;
    private Document document;

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }
}
