/*
 * Declares one no-argument method, getSecureTicketData, that returns a String.
 */
package net.synoto.android.javascript.interfaces;

public interface JsGetSecureTicketDataInterface {

    String getSecureTicketData();

}
