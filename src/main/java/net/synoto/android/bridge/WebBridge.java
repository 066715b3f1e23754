/*
 * Carries the Java side of the calls a page's script makes into the app. Most methods read or
 * write shared app state through AppData and ModelHolder, or act on the activity at the front of
 * AppData's activity stack. confirm, confirmVoucherActivation and scanBarcode must return a result
 * synchronously. Each creates a Handler on the calling thread whose handleMessage throws, shows
 * its UI, and runs a nested Looper.loop. A button, cancel or scan result posts a message, the
 * throw unwinds the nested loop, the catch swallows it, and the method returns the field or
 * activity value that the listener set.
 */
package net.synoto.android.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.synoto.android.javascript.interfaces.JsActivateVoucherInterface;
import net.synoto.android.javascript.interfaces.JsAlertInterface;
import net.synoto.android.javascript.interfaces.JsConfirmInterface;
import net.synoto.android.javascript.interfaces.JsConfirmVoucherActivationInterface;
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
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.VoucherFilter;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.AssetReader;
import net.synoto.android.util.TicketUtils;

public class WebBridge implements JsAlertInterface, JsConfirmInterface,
		JsGetFormControlFocusInterface, JsGetFormControlInterface,
		JsGetStateInterface, JsGetTagForNodeInterface, JsGetTagInterface,
		JsLogInterface, JsRefreshInterface, JsSetStateInterface,
		JsSetTagForNodeInterface, JsSetTagInterface, JsToastInterface,
		JsConfirmVoucherActivationInterface, JsScanBarcodeInterface,
		JsGetNodeFromNodeStoreInterface, JsSaveNodeToNodeStoreInterface,
		JsActivateVoucherInterface, JsGetSecureTicketDataInterface {

	/**
	 * Set to true only by confirm's OK button; reset at the start of each confirm call.
	 */
	private boolean confirmResult = false;
	/**
	 * Set by the voucher dialog's buttons; reset before each voucher dialog is shown.
	 */
	private boolean voucherConfirmResult = false;

	@Override
	public boolean activateVoucher(String data) {
		Gson gson = new GsonBuilder().create();
		// data must be a JSON object, for which Gson returns a LinkedTreeMap; its entries are
		// copied into a map of string pairs for TicketUtils.
		LinkedTreeMap map = (LinkedTreeMap) gson.fromJson(data, Object.class);
		HashMap<String, String> mMap = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) map
				.entrySet()) {
			System.out.println("Key = " + entry.getKey() + ", Value = "
					+ entry.getValue());
			mMap.put(entry.getKey(), entry.getValue());
		}
		// The activity at the front of the stack is taken as a BrowserActivity, and its current
		// node is the voucher being activated.
		BrowserActivity activity = (BrowserActivity) AppData
				.getActivityStack().getFirst();
		ContentNode node = activity.currentNode;
		// Defaults to now and is only used as the expiry when the node is found to have timed out.
		Date timeout = new Date();
		boolean timedOut = false;
		// A missing tag, or a value that does not match the UTC ISO pattern, leaves timedOut
		// false, so activation goes ahead.
		try {
			if (node.hasTag("Ticket.Timeout")) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss'Z'");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				timeout = sdf.parse(node.getTagValue("Ticket.Timeout"));
				if (timeout.before(new Date())) {
					timedOut = true;
				}
			}
		} catch (Exception e) {
			timber.log.Timber.e("Exception with ticket timeout.");
		}
		if (!timedOut) {
			timber.log.Timber.d("Does not have ticket timeout");

			// The node is marked active before TicketUtils activates it with the parsed map.
			node.setVoucherState(VoucherFilter.VoucherState.ACTIVE);
			TicketUtils.activateTicket(activity, node, mMap, false);
		} else {
			timber.log.Timber.d("Ticket has timed out");
			// Records the parsed timeout as the expiry, then shows an alert whose OK finishes the
			// activity.
			node.setExpiry(timeout);
			node.setVoucherState(VoucherFilter.VoucherState.EXPIRED);
			androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(activity).create();
			dialog.setTitle(DataCacheHolder.getInstance().getString("Sorry"));
			dialog.setMessage(DataCacheHolder.getInstance().getString("VoucherHasExpired"));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, DataCacheHolder.getInstance().getString("OK"),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
						}
					});
			dialog.show();
			// The expired state is saved as soon as the dialog is shown, without waiting for OK;
			// the method returns true on both paths.
			ModelHolder.getInstance().saveNode(node, true);
		}

		return true;
	}

	@Override
	public boolean confirm(String message) {
		// Reset so that a dismissal without OK reports false.
		confirmResult = false;
		Activity currentActivity = AppData.getActivityStack()
				.getFirst();
		// Only a BrowserActivity gets a dialog; any other front activity makes confirm return
		// false at once.
		if (currentActivity instanceof BrowserActivity) {
			final AlertDialog dialog = new AlertDialog.Builder(currentActivity)
					.create();
			// Bound to the calling thread's Looper; the thrown exception is what ends the nested
			// Looper.loop below.
			final Handler resultHandler = new Handler() {
				@Override
				public void handleMessage(Message mesg) {
					throw new RuntimeException();
				}
			};
			dialog.setMessage(message);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							confirmResult = true;
							resultHandler.sendMessage(resultHandler
									.obtainMessage());
						}
					});
			// Cancel posts without touching confirmResult, so it stays false.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resultHandler.sendMessage(resultHandler
									.obtainMessage());
							dialog.dismiss();
						}
					});
			// A back press or outside tap also posts a message, so the nested loop always ends,
			// returning false.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					resultHandler.sendMessage(resultHandler.obtainMessage());
				}
			});
			dialog.show();
			try {
				Looper.loop(); // Blocks here until a dialog button or a cancel
								// posts a message to the handler defined above
			} catch (RuntimeException e2) {
				// Here we catch the exception thrown above, the alert has
				// returned
			}
			return confirmResult;
		}
		return false;
	}

	@Override
	public boolean confirmVoucherActivation() {
		BrowserActivity currentActivity = (BrowserActivity) AppData
				.getActivityStack().getFirst();
		if (currentActivity != null) {
			final Handler resultHandler = new Handler() {
				@Override
				public void handleMessage(Message mesg) {
					throw new RuntimeException();
				}
			};

			// The title, message and cancelable flag come from the current node's activation info.
			TicketUtils.ActivationInfo activationInfo = TicketUtils
					.getActivationInfo(currentActivity.currentNode);
			String title = activationInfo.title;
			String message = activationInfo.message;
			String cancelText = activationInfo.cancelable ? DataCacheHolder
					.getInstance().getString("Cancel") : DataCacheHolder
					.getInstance().getString("OK");

			// When activation is not cancelable no dialog is shown and false is returned.
			if (activationInfo.cancelable) {
				final AlertDialog dialog = new AlertDialog.Builder(
						currentActivity).create();
				dialog.setTitle(AssetReader.resolveText(title));
				dialog.setMessage(AssetReader.resolveText(message));

				voucherConfirmResult = false;
				// OK is the only path that yields true; Cancel and a dialog cancel leave
				// voucherConfirmResult false.
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, DataCacheHolder
						.getInstance().getString("OK"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								voucherConfirmResult = true;
								resultHandler.sendMessage(resultHandler
										.obtainMessage());
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, 
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								voucherConfirmResult = false;
								resultHandler.sendMessage(resultHandler
										.obtainMessage());
							}
						});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						resultHandler.sendMessage(resultHandler.obtainMessage());
					}
				});
				dialog.show();
				try {
					Looper.loop(); // Blocks here until a dialog button or a cancel
									// posts a message to the handler defined above
				} catch (RuntimeException e2) {
					// Here we catch the exception thrown above, the alert has
					// returned
				}
				return voucherConfirmResult;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public String getFormControlValue(String formControlName) {
		// Form control values are read from stored preferences, keyed by the control name.
		return AppData.getPreference(formControlName);
	}

	@Override
	public String getFormControlWithFocus() {
		return AppData.getFocusedControlId();
	}

	@Override
	public String getNodeFromNodeStore(String nodeId) {
		ContentNode node = ModelHolder.getInstance().getNode(
				nodeId);
		// Returns the stored node serialised as JSON for the script.
		return node.toJson();
	}

	@Override
	public String getSecureTicketData() {
		return AppData.getTicketData();
	}

	@Override
	public String getStateValue(String key) {
		// Returns null for a key that was never set.
		return AppData.getStateValues().get(key);
	}

	@Override
	public String getTagValue(String key) {
		ContentNode node = AppData.getCurrentNode();
		// With no current node the script gets an empty string rather than null.
		if (node != null) {
			return node.getTagValue(key);
		}
		return "";
	}

	@Override
	public String getTagValueForNode(String nodeId, String key) {
		ContentNode node = ModelHolder.getInstance().getNode(nodeId);
		if (node != null) {
			return node.getTagValue(key);
		}
		return "";
	}

	@Override
	public void log(String message) {
		timber.log.Timber.d(message);
	}

	@Override
	public boolean refresh() {
		Activity currentActivity = AppData.getActivityStack()
				.getFirst();
		// Fragments are cleared before the current node is reloaded by its id; any other front
		// activity is left untouched.
		if (currentActivity instanceof BrowserActivity) {
			((BrowserActivity) currentActivity).clearAllFragments();
			((BrowserActivity) currentActivity)
					.reloadNode(((BrowserActivity) currentActivity).currentNode
							.getNodeId());
		}
		return true;
	}

	@Override
	public boolean saveNodeToNodeStore(String content) {
		Gson gson = new Gson();
		// content must be a ContentNode in JSON form; it is saved with the flag set to true.
		ContentNode node = gson.fromJson(content, ContentNode.class);
		ModelHolder.getInstance().saveNode(node, true);
		return true;
	}

	@Override
	public String scanBarcode(String title) {
		final BrowserActivity currentActivity = ((BrowserActivity) AppData
				.getActivityStack().getFirst());
		if (currentActivity != null) {
			final Handler resultHandler = new Handler() {
				@Override
				public void handleMessage(Message mesg) {
					throw new RuntimeException();
				}
			};
			// startScan receives the handler so the scan can post to it and end the nested loop
			// below.
			currentActivity.startScan(currentActivity, resultHandler, title);
			try {
				Looper.loop(); // Blocks here until the scan posts a message
								// to the handler defined above
			} catch (RuntimeException e2) {
				// Here we catch the exception thrown above, the scan has
				// returned
			}
			// title doubles as the default: if the scan yields nothing, the passed title comes
			// back unchanged.
			if (currentActivity.scanResult != null
					&& !currentActivity.scanResult.isEmpty()) {
				title = currentActivity.scanResult;
				// Cleared so the next scan cannot return this result again.
				currentActivity.scanResult = "";
			}
		}
		return title;
	}

	@Override
	public void sendAlert(String message) {
		Activity currentActivity = AppData.getActivityStack()
				.getFirst();
		if (currentActivity instanceof BrowserActivity) {
			// An alert that follows a cancelled scan is suppressed; the flag is then reset, so
			// only that one alert is skipped.
			if (!((BrowserActivity) currentActivity).scanCancelled) {
				final AlertDialog dialog = new AlertDialog.Builder(
						currentActivity).create();
				dialog.setMessage(message);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, DataCacheHolder
						.getInstance().getString("Close"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
			((BrowserActivity) currentActivity).scanCancelled = false;
		}
	}

	@Override
	public void setStateValue(String key, String value) {
		// The state map is shared app-wide, so values persist across pages until overwritten.
		AppData.getStateValues().put(key, value);
	}

	@Override
	public void setTagValue(String key, String value) {
		ContentNode node = AppData.getCurrentNode();
		List<Triplet> tagList = node.getTags();
		// The tag id is the node id followed by the key, e.g. node "N1" and key "Color" give
		// "N1Color". The tag is appended without removing an earlier tag with the same key.
		tagList.add(new Triplet(node.getNodeId() + key, key, value));
		node.setTags(tagList);
		// Stored back as the current node only; it is not saved through ModelHolder.
		AppData.setCurrentNode(node);
	}

	@Override
	public void setTagValueForNode(String nodeId, String key, String value) {
		ContentNode node = ModelHolder.getInstance().getNode(nodeId);
		// Same id scheme as setTagValue, but the node is saved through ModelHolder, with the flag
		// set to false.
		node.getTags().add(new Triplet(node.getNodeId() + key, key, value));
		ModelHolder.getInstance().saveNode(node, false);
	}

	@Override
	public boolean toast(String message) {
		// Uses the application context, so it needs no activity in front.
		Toast toast = Toast.makeText(AppContextHolder.getContext(), message,
				Toast.LENGTH_LONG);
		toast.show();
		return true;
	}

}
