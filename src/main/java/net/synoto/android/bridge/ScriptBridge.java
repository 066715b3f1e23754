/*
 * Turns script text into calls the embedded JavaScript engine can run, and exposes native
 * callbacks to that engine. registerBindings binds each bridge name as an engine global backed by
 * one shared WebBridge, plus a JsByteProcessor under byteProcessor. rewriteBridgeCalls then turns
 * a bare call such as log(x) into log.log(x) so that it reaches the bound object's method.
 * executeScript rewrites and runs statements, evaluateString returns one expression's value
 * through a temporary global named result, and loadUtilities runs the bundled utilities.js.
 * Bindings must be registered before rewritten scripts run, because log.log fails while log is
 * undefined.
 */
package net.synoto.android.bridge;

import net.synoto.android.javascript.interfaces.JsActivateVoucherInterface;
import net.synoto.android.javascript.interfaces.JsAlertInterface;
import net.synoto.android.javascript.interfaces.JsConfirmInterface;
import net.synoto.android.javascript.interfaces.JsConfirmVoucherActivationInterface;
import net.synoto.android.javascript.interfaces.JsEngineByteProcessorInterface;
import net.synoto.android.javascript.interfaces.JsEngineStringInterface;
import net.synoto.android.javascript.interfaces.JsGetFormControlFocusInterface;
import net.synoto.android.javascript.interfaces.JsGetFormControlInterface;
import net.synoto.android.javascript.interfaces.JsGetNodeFromNodeStoreInterface;
import net.synoto.android.javascript.interfaces.JsGetSecureTicketDataInterface;
import net.synoto.android.javascript.interfaces.JsGetStateInterface;
import net.synoto.android.javascript.interfaces.JsGetTagForNodeInterface;
import net.synoto.android.javascript.interfaces.JsGetTagInterface;
import net.synoto.android.javascript.interfaces.JsLogInterface;
import net.synoto.android.javascript.interfaces.JsRefreshInterface;
import net.synoto.android.javascript.interfaces.JsSaveNodeToNodeStoreInterface;
import net.synoto.android.javascript.interfaces.JsScanBarcodeInterface;
import net.synoto.android.javascript.interfaces.JsSetStateInterface;
import net.synoto.android.javascript.interfaces.JsSetTagForNodeInterface;
import net.synoto.android.javascript.interfaces.JsSetTagInterface;
import net.synoto.android.javascript.interfaces.JsToastInterface;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.JsEngineHolder;
import net.synoto.android.util.AssetReader;
import timber.log.Timber;

public class ScriptBridge {

    // A bridge name is rewritten where it is called: not after a dot or inside a longer name ...
    private static final String CALL = "(?<![\\w.$])";
    // ... and followed by its argument list.
    private static final String OPEN = "(?=\\s*\\()";

    // Qualifies each bridge function name with the engine object it is bound to
    public static String rewriteBridgeCalls(String scriptBlock) {
        // Each name is bound as an object that carries a method of the same name, so "log(x)" must
        // become "log.log(x)". Only a call of the whole name is rewritten (CALL, OPEN), not a name
        // inside another identifier, after a dot, or already qualified.
        String processedScriptBlock = scriptBlock
                .replaceAll(CALL + "getStateValue" + OPEN, "getStateValue.getStateValue")
                .replaceAll(CALL + "setStateValue" + OPEN, "setStateValue.setStateValue")
                .replaceAll(CALL + "getTagValue" + OPEN, "getTagValue.getTagValue")
                .replaceAll(CALL + "setTagValue" + OPEN, "setTagValue.setTagValue")
                .replaceAll(CALL + "getTagValueForNode" + OPEN, "getTagValueForNode.getTagValueForNode")
                .replaceAll(CALL + "setTagValueForNode" + OPEN, "setTagValueForNode.setTagValueForNode")
                .replaceAll(CALL + "log" + OPEN, "log.log")
                .replaceAll(CALL + "sendAlert" + OPEN, "sendAlert.sendAlert")
                .replaceAll(CALL + "refresh" + OPEN, "refresh.refresh")
                .replaceAll(CALL + "toast" + OPEN, "toast.toast")
                .replaceAll(CALL + "getFormControlValue" + OPEN, "getFormControlValue.getFormControlValue")
                .replaceAll(CALL + "getFormControlWithFocus" + OPEN, "getFormControlWithFocus.getFormControlWithFocus");

        // Handle confirmVoucherActivation
        if (processedScriptBlock.contains("confirmVoucherActivation")) {
            // The contains tests only skip a regex pass when the name is absent; the pattern
            // decides what is rewritten. OPEN needs "(" right after the name, so "confirm" + OPEN
            // never matches inside confirmVoucherActivation( and leaves that call alone.
            processedScriptBlock = processedScriptBlock
                    .replaceAll(CALL + "confirmVoucherActivation" + OPEN, "confirmVoucherActivation.confirmVoucherActivation");
        }
        if (processedScriptBlock.contains("confirm")) {
            // Example: confirm(a); x.confirm(b); reconfirm(c) becomes confirm.confirm(a);
            // x.confirm(b); reconfirm(c), because CALL rejects a name after a dot or after a word
            // character.
            processedScriptBlock = processedScriptBlock
                    .replaceAll(CALL + "confirm" + OPEN, "confirm.confirm");
        }

        // Handle additional bridge calls
        processedScriptBlock = processedScriptBlock
                .replaceAll(CALL + "scanBarcode" + OPEN, "scanBarcode.scanBarcode")
                .replaceAll(CALL + "getNodeFromNodeStore" + OPEN, "getNodeFromNodeStore.getNodeFromNodeStore")
                .replaceAll(CALL + "saveNodeToNodeStore" + OPEN, "saveNodeToNodeStore.saveNodeToNodeStore")
                .replaceAll(CALL + "activateVoucher" + OPEN, "activateVoucher.activateVoucher")
                .replaceAll(CALL + "getSecureTicketData" + OPEN, "getSecureTicketData.getSecureTicketData");

        // A qualified call is not a call of the bare name, so rewriting twice changes nothing.
        return processedScriptBlock;
    }

    /**
     * A null script is ignored. Any exception from rewriting or evaluation is logged and
     * swallowed, so the caller cannot tell that the script failed.
     */
    public void executeScript(String script) {
        if (script == null) {
            return;
        }
        try {
            String rewritten = rewriteBridgeCalls(script);
            JsEngineHolder.getEngine().evaluate(rewritten);
        } catch (Exception ex) {
            Timber.e("Something went wrong executing javascript: %s", ex.getLocalizedMessage());
        }
    }

    /**
     * The input is placed after "return" inside getData, so it must be a single expression, not
     * statements, and bridge calls in it are not rewritten. The wrapper replaces any earlier
     * engine global named result and is read back through JsEngineStringInterface. A null input
     * gives null; on any failure the input text itself is returned.
     */
    public String evaluateString(String input) {
        if (input == null) {
            return null;
        }
        try {
            String executionString = "var result = {\n getData: function() { return " + input + "}\n};";
            JsEngineHolder.getEngine().evaluate(executionString);
            return JsEngineHolder.getEngine().get("result", JsEngineStringInterface.class).getData();
        } catch (Exception ex) {
            Timber.e("Something went wrong getting string from javascript: %s", ex.getLocalizedMessage());
            return input;
        }
    }

    /**
     * There is no try here, so exceptions from reading or evaluating the asset reach the caller.
     * Bridge calls in utilities.js are not rewritten.
     */
    public void loadUtilities() {
        String utilities = AssetReader.readAssetText(AppContextHolder.getContext(), "utilities.js");
        JsEngineHolder.getEngine().evaluate(utilities);
    }

    /**
     * Every bridge name except byteProcessor is bound to the same WebBridge instance, so they
     * share its state. byteProcessor has no entry in rewriteBridgeCalls, so a bare
     * byteProcessor(...) call is left unchanged. Calling this method again binds new instances.
     */
    public void registerBindings() {
        WebBridge webBridge = new WebBridge();
        JsByteProcessor jsByteProcessor = new JsByteProcessor();
        JsEngineHolder.getEngine().set("confirm", JsConfirmInterface.class, webBridge);
        JsEngineHolder.getEngine().set("getFormControlWithFocus", JsGetFormControlFocusInterface.class, webBridge);
        JsEngineHolder.getEngine().set("getFormControlValue", JsGetFormControlInterface.class, webBridge);
        JsEngineHolder.getEngine().set("getStateValue", JsGetStateInterface.class, webBridge);
        JsEngineHolder.getEngine().set("getTagValueForNode", JsGetTagForNodeInterface.class, webBridge);
        JsEngineHolder.getEngine().set("getTagValue", JsGetTagInterface.class, webBridge);
        JsEngineHolder.getEngine().set("log", JsLogInterface.class, webBridge);
        JsEngineHolder.getEngine().set("refresh", JsRefreshInterface.class, webBridge);
        JsEngineHolder.getEngine().set("setStateValue", JsSetStateInterface.class, webBridge);
        JsEngineHolder.getEngine().set("setTagValueForNode", JsSetTagForNodeInterface.class, webBridge);
        JsEngineHolder.getEngine().set("setTagValue", JsSetTagInterface.class, webBridge);
        JsEngineHolder.getEngine().set("toast", JsToastInterface.class, webBridge);
        JsEngineHolder.getEngine().set("sendAlert", JsAlertInterface.class, webBridge);
        JsEngineHolder.getEngine().set("byteProcessor", JsEngineByteProcessorInterface.class, jsByteProcessor);

        // Bind additional bridge functions
        JsEngineHolder.getEngine().set("confirmVoucherActivation", JsConfirmVoucherActivationInterface.class, webBridge);
        JsEngineHolder.getEngine().set("scanBarcode", JsScanBarcodeInterface.class, webBridge);
        JsEngineHolder.getEngine().set("getNodeFromNodeStore", JsGetNodeFromNodeStoreInterface.class, webBridge);
        JsEngineHolder.getEngine().set("saveNodeToNodeStore", JsSaveNodeToNodeStoreInterface.class, webBridge);
        JsEngineHolder.getEngine().set("activateVoucher", JsActivateVoucherInterface.class, webBridge);
        JsEngineHolder.getEngine().set("getSecureTicketData", JsGetSecureTicketDataInterface.class, webBridge);
    }
}
