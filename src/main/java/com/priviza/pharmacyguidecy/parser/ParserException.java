/*
 * Checked exception that Parser.fromJSON throws when the response status is not "ok".
 */
package com.priviza.pharmacyguidecy.parser;

public class ParserException extends Exception {
    public ParserException() {
        super();
    }

    public ParserException(String msg) {
        super(msg);
    }
}
