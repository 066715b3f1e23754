/*
 * Declares a one-method callback, onComplete, taking no arguments and returning nothing.
 */
package net.synoto.android.intents;

public interface Callback {

    void onComplete();

}
