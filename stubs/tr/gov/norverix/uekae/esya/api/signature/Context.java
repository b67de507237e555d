/*
 * Stand-in for the signature library's signature Context (tr.gov.norverix.uekae.esya.api), which can't
 * be had: the configuration that a signature container works in.
 */
package tr.gov.norverix.uekae.esya.api.signature;

import tr.gov.norverix.uekae.esya.api.signature.config.Config;

public class Context {

    private Config config;

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }
}
