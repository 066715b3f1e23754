/*
 * Declares a byte-buffer contract: loading base64, UTF-8 or sized integer values, pushing ints,
 * slot-based signing and base64 signature checks, indexed reads, length, clearing and base64
 * export.
 */
package net.synoto.android.javascript.interfaces;

public interface JsEngineByteProcessorInterface {

    //Linking
    public boolean LoadBase64(String base64);
    public boolean LoadUTF8(String utf8data);
    public boolean LoadUInt(int value, int contentBytes);

    public boolean Push(int value);
    public void Sign(int slot);
    public void Sign_Encrypted();
    public boolean VerifyBase64Signature(int slot, String signature);

    //Utilities
    int ValueAtIndex(int index);
    int Length();
    public boolean Clear();
    public String AsBase64();

}
