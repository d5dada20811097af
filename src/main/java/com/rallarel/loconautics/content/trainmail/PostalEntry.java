package com.rallarel.loconautics.content.trainmail;

/** The two postal verbs' shared field shape: an address filter plus a delivery post. */
public interface PostalEntry {
    /**
     * true for the delivery verb. address is a filter, and post names the delivery post.
     */
    boolean loconautics$delivers();
    String loconautics$address();
    String loconautics$post();
}
