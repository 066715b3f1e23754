package net.synoto.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import net.synoto.android.bridge.ScriptBridge;
import net.synoto.android.comms.NodeJsonParser;
import net.synoto.android.comms.ResponseCallback;
import net.synoto.android.crypto.KeyManager;
import net.synoto.android.locator.ApiClientFactory;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.VoucherFilter;
import net.synoto.android.storage.AppData;

public class TicketUtils {
	public static class ActivationInfo {
		public String title = "";
		public String message = "";
		public boolean cancelable = true;

		ActivationInfo() {}
	};
	
	/***
	 * Calculate the base 64 encoded SH1 hash of string + salt prepended to string with a | between.
	 * @param name the node id.
	 * @param salt the salt value.
	 * @return String containing the hash and the node id.
	 */
	public static String getHashKey(String name, String salt) {
		// The salt is appended directly to the name with no separator before hashing; only the
		// name follows the "|" in the result.
		String hashKey = sha1Base64(name + salt);
		return hashKey + "|" + name;
	}
	
	/***
	 * Wrapper for getting the MD5 hash of a string that handles the exception.
	 *
	 * @param msg the string to hash
	 */
	public static String md5Hex(String msg) {
		// getBytes() uses the platform default charset, so non-ASCII input can hash differently
		// across devices.
		byte[] bytes = msg.getBytes();
		StringBuilder digest = new StringBuilder();
		
		try {
			MessageDigest md5Digest = MessageDigest.getInstance("MD5");
			byte[] msgDigest = md5Digest.digest(bytes);		
			for (int i = 0; i < msgDigest.length; i++) {
				// Adding 0x100 forces three hex digits, and taking characters 1 to 3 keeps a
				// two-digit, zero-padded byte. For example 0x0A gives "10a", which becomes "0a".
				digest.append(Integer.toHexString(0x0100 + (msgDigest[i] & 0x00FF)).substring(1, 3));
			}
		} catch (Exception e) {
			timber.log.Timber.e("Exception generating MD5");
		}
		
		return digest.toString();
	}
	
	/***
	 * Get the base 64 encoded SH1 hash of a string that handles the exception.
	 *
	 * @param msg the string to hash
	 */
	private static String sha1Base64(String msg) {
		String outString = null;

		try {
			// Characters outside US-ASCII are replaced before hashing; on failure the method
			// returns null.
			byte[] bytes = msg.getBytes("US-ASCII");
			byte[] data = org.apache.commons.codec.binary.Base64.encodeBase64(org.apache.commons.codec.digest.DigestUtils.sha1(bytes));
			outString = new String(data);	
		} catch (Exception e) {
			timber.log.Timber.d("Exception generating SH1");
		}
		
		return outString;
	}

	/***
	 * Read the Android asset containing the ticket wordlist.
	 * @param activity the generating activity.
	 * @param filename the word list filename.
	 */
	private static String[] readWordList(Context activity, String filename) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();	
		
		try {
			InputStream file = activity.getResources().getAssets().open(filename);	
			int b = 0;
			
			// The asset is copied byte by byte and decoded with the default charset when split
			// into lines.
			while ((b = file.read()) != -1) {
				out.write(b);
			}			
			
			file.close();		
		} catch (IOException e) {
			timber.log.Timber.e("Exception reading asset file");	
		}
		
		// Lines are split on "\n" only, so any "\r" left by CRLF line endings stays on each word.
		return TextUtils.split(out.toString(), "\n");
	}
	
	/***
	 * Calculate the ticket word and colour based on the current date and the update resolution.
	 * @param activity the generating activity.
	 * @param currentDate the date to calculate the word and colour for.
	 * @param node the ticket node.
	 */
	public static androidx.core.util.Pair<String, String> getTicketWordAndColour(Context activity, Date currentDate, ContentNode node) {	
		int resolutionInHours = node.getUpdateResolution();
		String encodedSeed = "";

		String seedFromNode = node.getSeed();
		if (seedFromNode != null && !node.getSeed().isEmpty()) {
			encodedSeed = node.getSeed();
		}
		
		TicketStyle style = getTicketStyle(node.getPassType());
		
		/* Test if ticket contains encrypted wrapper data */
		if (node.hasTag("Security.HasEncryptedData")) {
			/* Bail if voucher timestamp does not match config timestamp */
			if (!TicketUtils.hasValidSecurityTimeStamp(node)) {
				// A null pair tells callers that no word or colour may be shown for this ticket.
				return new androidx.core.util.Pair<>(null, null);
			}
			
			/* Get encrypted tags */
			String sEncryptedData = node.getTagValue("Security.EncryptedData");
			String sEncryptedKey = node.getTagValue("Security.EncryptedKey");
			String sNonce = node.getTagValue("Security.Nonce");
			String sName = node.getName();
			
			/* Instantiate key manager */
			KeyManager km = new KeyManager(AppContextHolder.getContext());
			km.initKeyStore();
			
			/* Extract AES key from encrypted key tag */
			String aesKey = km.decryptRsa(sEncryptedKey);
			
			/* Decrypt node data with AES key */
			String sDecryptedData = km.decryptAes(aesKey,  sNonce, sEncryptedData, sName);
			
			/* Get sensitive data from decrypted string */
			String sDecryptedSeed = null;

			if (sDecryptedData == null) {
				return new androidx.core.util.Pair<>(null, null);
			}	
			
			if (sDecryptedData.startsWith("<Tag key=\"Ticket_Seed\"")) {
				sDecryptedSeed = TicketUtils.getSubstringBetween(sDecryptedData
						, "<Tag key=\"Ticket_Seed\">"
						, "</Tag>");
			}
			
			// With encrypted data the decrypted seed replaces the seed read from the node, and it
			// is left null when the decrypted text does not start with the Ticket_Seed tag.
			encodedSeed = sDecryptedSeed;
		}

		Date epoch = new Date(0);
		// Date(0) has time 0, so diff is simply milliseconds since the epoch in UTC;
		// daysSinceEpoch is computed but not used afterwards.
		long diff = currentDate.getTime() - epoch.getTime();
		long seconds = diff / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long daysSinceEpoch = hours / 24;
		
		String colour = "";
		String currentWord = "";
		
		if (style != null) { 				
			if (style == TicketStyle.BASIC || style == TicketStyle.TWOTONE || style == TicketStyle.TWOTONE_GEN2) {
				int index = 0;

				// The word and colour change only when hours / resolutionInHours changes, so every
				// device with the same seed shows the same pair within one window. Example:
				// resolution 4 at hour 100001 gives window 25000 for hours 100000 to 100003. A
				// resolution of zero throws ArithmeticException here.
				String digest = md5Hex(String.format("%d|%d|%s", hours / resolutionInHours, resolutionInHours, encodedSeed));
				// The first hex digit (0 to 15) picks the colour and the next two digits (0 to
				// 255) pick the word, so the word list needs at least 256 lines or the lookup
				// below throws.
				String firstHex = digest.substring(0, 1);
				String secondHex = digest.substring(1, 3);
				int firstInt = Integer.parseInt(firstHex, 16);			
				index = firstInt;
				
				// Reflect colour index back
				if (index > 7) {
					index -= 8;
				}
				
				colour = TICKET_COLORS[index];
				
				// Alter retrieved colour to two tone list if 2 Tone style
				if (style == TicketStyle.TWOTONE || style == TicketStyle.TWOTONE_GEN2) {
					// Re-calculate index
					if (index > 3) {
						index -= 4;
					}
					
					colour = TWO_TONE_NAMES[index];
				}

				int wordIndex = Integer.parseInt(secondHex, 16);

				String filename = (style == TicketStyle.TWOTONE_GEN2) ? "ticketwords_gen2.txt" : "ticketwords.txt";
				// The list is read from the asset on every call; an empty or short asset makes
				// this index throw rather than fall back.
				currentWord = readWordList(activity, filename)[wordIndex].toUpperCase();
			} else if (style == TicketStyle.LOTHIANNUMERIC || style == TicketStyle.TWOTONE_NUMERIC) {
				try {
					int intSeed = Integer.parseInt(encodedSeed);
					org.joda.time.LocalDate dt = new org.joda.time.LocalDate(currentDate);		
					// The day count is inclusive of the start day, so the first day counted gives
					// 1 rather than 0.
					long dCount = org.joda.time.Days.daysBetween(new org.joda.time.DateTime().withDate(1990, 1, 1), new org.joda.time.DateTime().withDate(dt)).getDays() + 1L;
					// The squared day count divided by the integer seed is rounded to four decimal
					// places. Example: dCount 3 and seed 7 give 9/7 = 1.2857, and the word becomes
					// "2857". Trailing zeros are lost in String.valueOf, so 1.5 yields "5".
					double val = (double)(dCount * dCount) / intSeed;
					val = Math.round(val * 10000.0)  / 10000.0;
					
					String valString = String.valueOf(val);
					String decimal = valString.substring(valString.indexOf('.') + 1);	
					
					if (style == TicketStyle.TWOTONE_NUMERIC) {
						// The integer part of the value, modulo 4, picks one of the four two-tone
						// names, so 1.2857 picks index 1.
						int index = (int)Math.abs(val) % 4;	
						colour = TWO_TONE_NAMES[index];
					} else {
						colour = ConfigFactory.createConfig().getTicketColour();
					}
					
					currentWord = decimal;
					
				} catch (Exception e) {
					colour = "";
					currentWord = "";
				}		
			}
		}

		return new androidx.core.util.Pair<>(currentWord, colour);
	}
	
	/**
	 * Parse the expiry and units from the node before resending to the server.
	 * Set the expiry in the node itself.
	 * @param activity the generating activity.
	 * @param current the node being activated.
	 */
	public static void activateTicket(final Context activity, final ContentNode current, HashMap<String, String> newData, boolean isExternalActivation) {
		String roundDownHour = "";
		boolean roundToDay = false;
		
		if (current.hasTags()) {
			if (current.hasTag("Ticket.RoundExpiryDownToTime")) {
				roundDownHour = current.getTagValue("Ticket.RoundExpiryDownToTime");
			}
			if (current.hasTag("Ticket.RoundDownToPreviousDay")) {
				roundToDay = true;
			}
		}

		// An external activation stores the current time as the expiry instead of a computed
		// lifetime.
		Date expiry = new Date();
		if (!isExternalActivation) {
			expiry = computeExpiry(current.getLifetime()
					, roundDownHour
					, current.getLifetimeUnits()
					, roundToDay
					, ""
					, "");
		} else {
			expiry = DateUtils.now();
		}			
		
		String dtString = DateUtils.formatDate(expiry);
		Date activateddt = DateUtils.toUtc(new Date());	
		String activateddtString = DateUtils.formatDate(activateddt);
				
		// Set ticket expiry and activation date
		current.setExpiry(expiry);
		current.setUpdated(activateddt);
		
		// Update node in model.
		ModelHolder.getInstance().updateNode(current, true);	
		
		// Save details to data cache		
		newData.put("ticketid", current.getNodeId());
		newData.put("todt", dtString);
		newData.put("activateddt", activateddtString);
						
		// The timer is stored under the node id before sending; it is removed only when the server
		// answers OK, and sendPendingTicketExpiries retries whatever remains.
		HashMap<String, HashMap<String, String>> allData = AppData.getTicketTimers();	
		allData.put(current.getNodeId(), newData);	
		AppData.saveTicketTimers(allData);
			
		sendTicketExpiry(activity, newData);
	
		// If node is referenced by any children instances may need to update the Ticket.Timeout tag value
		String instanceTag = current.getTagValue("Ticket.Instance");
		
		// Only instance "1" is treated as the parent whose activation moves the children's
		// timeouts.
		if (instanceTag.contentEquals("1")) {
			updateChildTimeouts(activity, current);
		}			
	}

	/**
	 * Send local ticket renewal to server.	
	 * @param activity Main application activity.
	 * @param ticketTimer Ticket details.
	 */
	public static void sendTicketExpiry(Context activity, final HashMap<String, String> ticketTimer) {
		ResponseCallback cb = new ResponseCallback() {

			@Override
			public void onError(String error) {
				timber.log.Timber.e("Error response from server when activating ticket");
			}

			@Override
			public void onSuccess(String response) {
				// Check the ticket response to ensure it was successful
				List<ContentNode> nodes = NodeJsonParser.parseNodeList(response);
				// Only the first parsed node is checked, and its name must be "OK" to clear the
				// stored timer; an empty reply keeps it.
				ContentNode responseNode = nodes.isEmpty() ? new ContentNode() : nodes.iterator().next();
						
				if (responseNode.getName().equalsIgnoreCase("OK")) {
					// Remove local ticket renewal after successfully communicating with server.
					HashMap<String, HashMap<String, String>> allData = AppData.getTicketTimers();	
					allData.remove(ticketTimer.get("ticketid"));	
					AppData.saveTicketTimers(allData);
				}				
			}
			
		};
			
		ApiClientFactory.getServerClient().sendRequest(AppData.getApiBaseUrl() + "Examplesoft/ClientSupport/SetTicketExpiry_v2", cb, ticketTimer);
	}

	/**
	 * Build ticket activation dialog and send to server on activation.	
	 * @param activity Main application activity.
	 * @param voucher Ticket details.
	 */
	public static void showActivationDialog(Activity activity, final ContentNode voucher) {
		timber.log.Timber.d("activate voucher called");
		
		if (voucher != null) {
			// When a script is given it replaces the dialog entirely; the getNode and saveNode
			// helpers are prepended so the script can read and write nodes through the bridge.
			if (voucher.hasTag("Ticket.ActivationLogic") && !voucher.getTagValue("Ticket.ActivationLogic").equalsIgnoreCase("")) {
				String activationLogic = voucher.getTagValue("Ticket.ActivationLogic");
				
				ScriptBridge bridge = new ScriptBridge();
				
				String overrides = "function getNode(nodeid) { return JSON.parse(getNodeFromNodeStore(nodeid)); } ";
				overrides += "function saveNode(node) { saveNodeToNodeStore(JSON.stringify(node)); } ";
				
				activationLogic = overrides + activationLogic;
				
				bridge.executeScript(activationLogic);
			} else {
				ActivationInfo info = getActivationInfo(voucher);
				
				String title = info.title;
				String message = info.message;
				
				String btnPositiveText = DataCacheHolder.getInstance().getString("OK");
				String btnNegativeText = DataCacheHolder.getInstance().getString("Cancel");
				
				// A non-cancelable dialog has no positive button, so the only button reads OK and
				// just closes the dialog.
				String noButtonText = info.cancelable ? btnNegativeText : btnPositiveText;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				final AlertDialog dialog = builder.create();
				dialog.setTitle(AssetReader.formatText(title));
				dialog.setMessage(AssetReader.formatText(message));
					
				if (info.cancelable) {
					dialog.setButton(AlertDialog.BUTTON_POSITIVE, DataCacheHolder.getInstance().getString("OK"), 
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {

									/* Check if ticket has timed out before activation */
									boolean isTimedOut = false;
									Date timeout = new Date();
									
									try {
										if (voucher.hasTag("Ticket.Timeout")) {
											/* Ticket.Timeout is in ISO 8601 format */
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
											sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
											timeout = sdf.parse(voucher.getTagValue("Ticket.Timeout"));
											
											if (timeout.before(new Date())) {
												isTimedOut = true;
											}
										}									
									} catch (Exception e) {
										timber.log.Timber.e("Exception with ticket timeout.");
									}
																	
									if (!isTimedOut) {
										timber.log.Timber.d("Does not have ticket timeout");
										
										// Activate voucher from node renderer
										voucher.setVoucherState(VoucherFilter.VoucherState.ACTIVE);
										HashMap<String, String> newData = new HashMap<>();
										activateTicket(activity, voucher, newData, false);			
									} else {
										timber.log.Timber.d("Ticket has timed out");
										
										voucher.setExpiry(timeout);												
										voucher.setVoucherState(VoucherFilter.VoucherState.EXPIRED);	
											
										AlertDialog expiredDialog = (new AlertDialog.Builder(activity)).create();
										expiredDialog.setTitle(DataCacheHolder.getInstance().getString("Sorry"));
										expiredDialog.setMessage(DataCacheHolder.getInstance().getString("VoucherHasExpired"));
										expiredDialog.setButton(AlertDialog.BUTTON_POSITIVE, DataCacheHolder.getInstance().getString("OK"), 
												new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface expiredDialogInterface, int which) {
														activity.finish();
													}
											
										});	
										expiredDialog.show();
										
										ModelHolder.getInstance().updateNode(voucher, true);
									}						
								
									/*** Refresh Browser Activity ***/
									((BrowserActivity)activity).clearAllFragments();
									((BrowserActivity)activity).reloadNode(voucher.getNodeId());
									
									dialog.dismiss();
								}
						
					});
				}
				
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, noButtonText, 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								dialog.dismiss();
							}
					
				});
				
				dialog.show();	
			}				
		}
	}

	/**
	 * Determine if a particular ticket can be activated at that point in time.
	 */
	public static ActivationInfo getActivationInfo(ContentNode node) {
		ActivationInfo info = new ActivationInfo();
		String warningMessage = "";
		String title = "";
		String message = "";
		boolean cancelable = true;
		
		/* Check if day and time mask allows ticket activation */
		String dtMask = evaluateDayTimeMask(node);
		
		if (!dtMask.isEmpty()) {
			title = DataCacheHolder.getInstance().getString("TicketNotAvailable");
			message = dtMask;	
			cancelable = false;
		}
		
		/* Check if similar ticket is already active and set warning message */
		boolean similarActiveTicket = false;
		ArrayList<ContentNode> nodes = ModelHolder.getInstance().getVouchers();
			
		for (ContentNode n : nodes) {				
			// Only tickets that have not yet expired with a non-empty comparison hash count as
			// similar, and the ticket being checked can match itself.
			if (n.getExpiry() != null && n.getExpiry().after(DateUtils.toUtc(new Date()))) {
				if (!n.getComparisonHash().equalsIgnoreCase("")) {
					if (n.getComparisonHash().equalsIgnoreCase(node.getComparisonHash())) {
						similarActiveTicket = true;			
					} 
				}										
			}							
		}
				
		// A similar active ticket blocks activation only when the config says so; otherwise it is
		// just prefixed as a warning below.
		if (similarActiveTicket && ConfigFactory.createConfig().isSimilarTicketActivationBlocked()) {	
			title = DataCacheHolder.getInstance().getString("Sorry");
			message = DataCacheHolder.getInstance().getString("YouAlreadyHaveSimilarActiveTickets");	
			cancelable = false;
		}	
		
		/* Check if ticket requires numerical activation order */
		if (node.hasTag("Ticket.Instance.EnforceActivationOrder") 
				&& node.getTagValue("Ticket.Instance.EnforceActivationOrder").equalsIgnoreCase("1")) {
			if (hasUnactivatedLowerInstance(node)) {
				title = DataCacheHolder.getInstance().getString("Sorry");
				message = DataCacheHolder.getInstance().getString("YouMustActivateTheFollowingTicket");	
				cancelable = false;
			}
		}

		if (cancelable) {
			/* Build dialog to display ticket length and expiry */
			if (similarActiveTicket) {
				warningMessage += DataCacheHolder.getInstance().getString("YouAlreadyHaveSimilarActiveTickets");
				warningMessage += " ";
			}
				
			String roundDownHour = "";
			boolean roundToDay = false;
			
			if (node.hasTags()) {
				if (node.hasTag("Ticket.RoundExpiryDownToTime")) {
					roundDownHour = node.getTagValue("Ticket.RoundExpiryDownToTime");
				}
				if (node.hasTag("Ticket.RoundDownToPreviousDay")) {
					roundToDay = true;
				}
			}
			
			Date expiry = computeExpiry(node.getLifetime()
					, roundDownHour
					, node.getLifetimeUnits()
					, roundToDay
					, ""
					, "");
			
			expiry = DateUtils.toLocal(expiry);
			Date now = DateUtils.toLocal(DateUtils.now());
			
			String duration = formatTimeRemaining(expiry, now);
			
			SimpleDateFormat sdf = null;
			
			if (ConfigFactory.createConfig().useLocaleTimeFormat()) {
				// The pattern combines 24-hour HH with an am/pm marker, so an expiry at 14:05
				// shows as "14:05 PM".
				sdf = new SimpleDateFormat("HH:mm a", Locale.getDefault());
			} else {
				sdf = new SimpleDateFormat("HH:mm a");
			}			
					
			String expiryTime = sdf.format(expiry);
			String activationText = DataCacheHolder.getInstance().getString("IfYouActivateThis");
			String atText = DataCacheHolder.getInstance().getString("At");
					
			message = activationText + " " + duration + " " + atText + " " + expiryTime;
					
			title = DataCacheHolder.getInstance().getString("AreYouSure");
			message = warningMessage + message;
		}
		
		info.title = title;
		info.message = message;
		info.cancelable = cancelable;
		
		return info;
	}

	/**
	 * Round an expiry date down to a specified roll back time of day.<br>
	 * If the rolled back time on the previous day is still today and in the future, that time is used.<br>
	 * @param dt Expiry date to round down.
	 * @param rollback Time of day the expiry will be rolled back to.
	 * @param isAutoActivate Flag indicating the expiry must be rolled back by an extra day when it does not fall today.
	 * @return Computed ticket expiry.
	 */
	private static Date roundDownExpiry(Date dt, String rollback, boolean isAutoActivate) {
		Date computedExpiry = new Date(dt.getTime());
		
		if (!rollback.equalsIgnoreCase("")) {	
			Date today = new Date();
			// Shifting by the local offset lets the Calendar fields below be set as local
			// wall-clock time; the offset is removed again at the end.
			long tzOffset = TimeZone.getDefault().getOffset(today.getTime());
			computedExpiry.setTime(computedExpiry.getTime() + tzOffset);			
			
			/* Round down to the supplied hour and minute on the expiry date */
			int rollDownHour = Integer.parseInt(rollback.substring(0, 2));
			int rollDrownMin = Integer.parseInt(rollback.substring(rollback.length() - 2));	
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(computedExpiry);
			
			cal.set(Calendar.HOUR_OF_DAY, rollDownHour);
			cal.set(Calendar.MINUTE, rollDrownMin);
			
			Date rollDownDt = cal.getTime();	
			
			Date firstActivateDate = DateUtils.addDays(rollDownDt, -1);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// If the rollback time one day earlier falls today and is still ahead, it is used, so
			// activating before that time expires today rather than tomorrow.
			if (sdf.format(firstActivateDate).compareTo(sdf.format(new Date())) == 0) {	
				if (firstActivateDate.after(new Date())) {
					rollDownDt = firstActivateDate;
				}
			} else {
				// Outside that case an auto-activated ticket always rolls back one further day.
				if (isAutoActivate)  {
					rollDownDt = DateUtils.addDays(rollDownDt, -1);
				}
			}	
			
			/* Roll back expiry to saved rollback time value */
			if (dt.after(rollDownDt)) {
				computedExpiry = rollDownDt;
			}
			
			/* Remove the local timezone offset again */
			tzOffset = TimeZone.getDefault().getOffset(new Date().getTime());
			computedExpiry.setTime(computedExpiry.getTime() - tzOffset);
		}
		
		return computedExpiry;
	}
	
	/**
	 * Computes the expiry of a ticket given a start date, duration, duration units and round down time.
	 * @param duration Duration added to the start date to generate the end date.
	 * @param rollback Time of day the expiry will be rolled back to.
	 * @param units Units of the duration.
	 * @param isAutoActivate Whether the ticket rounds down to the previous day.
	 * @param autoDt Date from which to start measuring duration. Set to default current date and time if empty.
	 * @param timeout Maximum possible expiry, ignored if empty.
	 * @return Computed ticket expiry.
	 */
	private static Date computeExpiry(int duration, String rollback, String units, boolean isAutoActivate, String autoDt, String timeout) {
		Date computedExpiry, autoActivateDt;

		/* Set default date to now if autoActivateDt is empty */
		if (autoDt.equalsIgnoreCase("")) {
			autoActivateDt = DateUtils.now();
		} else {
			// autoDt is a Ticket.AutoActivate value, a UTC timestamp
			autoActivateDt = DateUtils.toLocal(DateUtils.parseDate(autoDt));
		}
		
		/* Compute ticket expiry date */
		if (units != null && !units.equalsIgnoreCase("") && !units.equalsIgnoreCase("minutes")) {
			if (units.equalsIgnoreCase("calendarmonths")) {
				computedExpiry = DateUtils.addDaysScaled(autoActivateDt, duration);
			} else {
				// Other units leave the start date unchanged
				computedExpiry = autoActivateDt;
			}
		} else {	
			computedExpiry = DateUtils.addMinutes(autoActivateDt, duration);
		}
	
		/* Roll back to round down time */
		computedExpiry = roundDownExpiry(computedExpiry, rollback, isAutoActivate);
		
		/* Truncate expiry to the timeout when that is earlier */
		if (ConfigFactory.createConfig().hasServerTimeout()) {
			if (!timeout.equalsIgnoreCase("")) {
				Date serverDt = DateUtils.toUtc(new Date(timeout));
				
				if (serverDt.before(computedExpiry)) {
					computedExpiry = serverDt;
				}
			}
		}
			
		return computedExpiry;
	}
	
	/**
	 * Update tickets Ticket.Timeout tag value when parent ticket is activated.
	 * @param activity Main application activity.
	 * @param parentNode Ticket being activated that parents children for which timeout must be updated.
	 */
	private static void updateChildTimeouts(final Context activity, final ContentNode parentNode) {
		// Iterate through all tickets in the model to find ticket with instance parents
		ArrayList<ContentNode> childNodes = ModelHolder.getInstance().getVouchers();
		
		for (ContentNode child : childNodes) { 					
			if (child.hasTag("Ticket.Instance") 
					&& child.hasTag("Ticket.Instance.TimeoutAfterParent") 
					&& child.hasTag("Ticket.InstanceParent")
					&& !child.getTagValue("Ticket.Instance").contentEquals("1")
					&& child.getTagValue("Ticket.InstanceParent").contentEquals(parentNode.getNodeId())) {					
				int timeoutAfterDuration = 0;
				
				try {
					// A missing or bad value leaves zero days, so the child's timeout starts from
					// the parent's time.
					timeoutAfterDuration = Integer.parseInt(child.getTagValue("Ticket.Instance.TimeoutAfterParent"));
				} catch (Exception e) {
					timber.log.Timber.e("Error trying to parse a tag value as an integer");	
				}

				/* Instance is a child. Get expiry of first ticket in chain and compute child expiry from here */
				Date parentExpiry = parentNode.getUpdated();
				
				if (parentNode.hasTag("Ticket.AutoActivate")) {
					Date autoActivateDate = DateUtils.parseDate(parentNode.getTagValue("Ticket.AutoActivate"));
					
					// The earlier of the parent's activation time and its auto-activation date is
					// the base for the child timeout.
					if (autoActivateDate.before(parentExpiry))	{
						parentExpiry = autoActivateDate; 	// Parent should be computed from autoActivation date
					}
				}
				
				Date timeout = DateUtils.addDays(parentExpiry, timeoutAfterDuration);
				
				// Only round down if round down hour has a valid value 
				String rollDownHour = child.getTagValue("Ticket.RoundExpiryDownToTime");
				// Ticket.Timeout is written only when rounding applies, but the server is sent the
				// timeout in both cases.
				if (!rollDownHour.isEmpty()) {
					timeout = roundDownExpiry(timeout, rollDownHour, true);
					// Update node with new value as Ticket.Timeout, in the ISO 8601 form activation reads
					child.setTag("Ticket.Timeout", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(timeout));
					ModelHolder.getInstance().updateNode(child, true);
				}	
				
				HashMap<String, String> timeoutData = new HashMap<>();
				timeoutData.put("ticketid", child.getNodeId());
				String dtString = DateUtils.formatDate(timeout);
				timeoutData.put("todt", dtString);
				String atdtString = DateUtils.formatDate(DateUtils.now());
				timeoutData.put("atdt", atdtString);
			
				sendTicketTimeout(activity, timeoutData, parentNode);
			}
		}
	}

	/**
	 * Convert enum from string (taken from node data).
	 * @param klass the enum class.
	 * @param value the string value.
	 * @return the enum.
	 */
	private static <T extends Enum<T>> T parseEnum(Class<T> klass, String value) {
		T enumValue = null;
		
		if (klass != null && value != null) {
			try {
				// Input is trimmed and upper-cased, so "twotone " maps to TWOTONE; unknown or null
				// values give null.
				enumValue = Enum.valueOf(klass, value.trim().toUpperCase());
			} catch (IllegalArgumentException e) {
				timber.log.Timber.e("Failed to convert enum type from node data");
			}
		}

		return enumValue;
	}
	
	/**
	 * Returns true if a lower instance has not been activated yet, otherwise false.
	 * @param node The ticket to check for lower instances.
	 * @return Bool 
	 */
	private static boolean hasUnactivatedLowerInstance(ContentNode node) {
		/* Check if a lower instance is still waiting to be activated */
		String instanceParent = node.getTagValue("Ticket.InstanceParent");
		String instance = node.getTagValue("Ticket.Instance");
		
		if (!instance.isEmpty() && !instanceParent.isEmpty()) {
			try {
				int instanceNumber = Integer.parseInt(instance);
				
				// Instance 1 has no lower instance and can always be activated.
				if (instanceNumber == 1) { 
					return false; 
				}

				/* Check remaining nodes for activated lower instances */
				ArrayList<ContentNode> nodes = ModelHolder.getInstance().getVouchers();
				
				for (ContentNode n : nodes) {
					/* Check for lower instances */
					if (n.getTagValue("Ticket.InstanceParent").contentEquals(instanceParent)) {
						if (!n.getNodeId().equals(node.getNodeId())) {
							// An expiry of Date(0) marks an unactivated ticket.
							if (n.getExpiry().equals(new Date(0))) {
								/* Unactivated node found. Check its instance */
								if (Integer.parseInt(n.getTagValue("Ticket.Instance")) < instanceNumber) {
									/* Lower instance has not been activated yet. Activating this node is not permitted. */
									return true;
								}
							}
						}		
					}
				}			
			} catch (Exception e) {
				// Any parse failure, including a missing instance on a sibling, results in false,
				// so activation is allowed.
				timber.log.Timber.e("Error trying to parse Ticket.Instance tag. Should be an integer.");
			}
		}		
	
		return false;
	}
	
	/**
	 * Automatically activate tickets whose auto-activation date has passed.
	 * @return String containing user message.
	 */
	public static String autoActivateTickets() {
		List<ContentNode> activateNodes = new ArrayList<>();
		String message = "";
		ArrayList<ContentNode> nodes = ModelHolder.getInstance().getVouchers();
		
		try {	
			for (ContentNode node : nodes) {
				String dtMask = evaluateDayTimeMask(node);
				
				if (dtMask.isEmpty()) {								
					/* If auto-activation date is in past and ticket is not activated then auto activate */
					Date autoDt = DateUtils.parseDate(node.getTagValue("Ticket.AutoActivate"));
					
					if (autoDt != null && autoDt.before(DateUtils.toUtc(new Date()))) {
						// Only tickets that have never been activated, marked by a Date(0) expiry,
						// are auto-activated.
						if (node.getExpiry().equals(new Date(0))) {
							activateNodes.add(node);
						}
					}
				}
			}	
			
			if (!activateNodes.isEmpty()) {
				if (activateNodes.size() == 1) {
					message = DataCacheHolder.getInstance().getString("Your");
					message += " " + activateNodes.get(0).getName() + " ";
					message += DataCacheHolder.getInstance().getString("TicketHasBeenAutomaticallyActivated");
				} else {
					message = activateNodes.size() + " ";
					message += DataCacheHolder.getInstance().getString("TicketsHaveBeenAutomaticallyActivated");
				}
					
				for (ContentNode n : activateNodes) {
					String roundDownHour = n.getTagValue("Ticket.RoundExpiryDownToTime");	
					boolean isAutoActivate = false;
					
					if (n.hasTag("Ticket.RoundDownToPreviousDay")) {
						isAutoActivate = true;
					}

					// The lifetime runs from the auto-activation date, not from now
					String originalAutoDt = n.getTagValue("Ticket.AutoActivate");
				
					Date d = computeExpiry(n.getLifetime()
							, roundDownHour
							, n.getLifetimeUnits()
							, isAutoActivate
							, originalAutoDt
							, "");
					
					String dtString = DateUtils.formatDate(d);
					n.setExpiry(d);		
					n.setTag("Ticket.Activated", DateUtils.formatDate(DateUtils.now()));
					n.setPublished(DateUtils.now());
									
					AppData.getLastSyncTimes().put(n.getNodeId(), DateUtils.now());
					n.setTag("Ticket.ExpiryReason", "Auto Activation");
					ModelHolder.getInstance().updateNode(n, true);
					
					HashMap<String, String> ticketTimer = new HashMap<>();
					ticketTimer.put("ticketid", n.getNodeId());
					ticketTimer.put("todt", dtString);
					ticketTimer.put("activateddt", DateUtils.formatDate(new Date()));
					ticketTimer.put("Ticket_ExpiryReason", "Auto activation");
					
					// Kept until the server answers OK, as activateTicket keeps its timer
					HashMap<String, HashMap<String, String>> allData = AppData.getTicketTimers();
					allData.put(n.getNodeId(), ticketTimer);
					AppData.saveTicketTimers(allData);
					sendTicketExpiry(AppContextHolder.getContext(), ticketTimer);
					
					// If node is referenced by any children instances may need to update the Ticket.Timeout tag value
					String instanceTag = n.getTagValue("Ticket.Instance");
					
					if (instanceTag.contentEquals("1")) {
						updateChildTimeouts(AppContextHolder.getContext(), n);
					}	
				}
			}
		} catch (Exception e) {
			timber.log.Timber.e("Error trying to auto-activate vouchers: %s", e.getLocalizedMessage());
		}
		
		return message;
	}
		
	/**
	 * Get enum representing the ticket style to draw.
	 */
	public static TicketStyle getTicketStyle(String s) {
		return parseEnum(TicketStyle.class, s);
	}
	
	/**
	 * Return the substring between two strings.
	 * @param source Source string to search.
	 * @param start Search string to find start of target.
	 * @param stop Search string to find end of target.
	 * @return Substring between the first start and the last stop, or empty if none.
	 */
	public static String getSubstringBetween(String source, String start, String stop) {
		int firstPos = source.indexOf(start);
		
		if (firstPos == -1) {
			return "";
		}
		
		// The end is the last occurrence of stop, so with several closing tags the result spans
		// across them.
		int lastPos = source.lastIndexOf(stop);
		
		if (lastPos == -1) {
			return "";
		}
		
		firstPos += start.length();
		
		// An overlap, or a stop that comes before the end of start, gives empty rather than
		// throwing.
		if (firstPos >= lastPos) {
			return "";
		}
		
		return source.substring(firstPos, lastPos);
	}
	
	/**
	 * Returns a string representing the time remaining until a ticket expires.
	 */
	private static String formatTimeRemaining(Date future, Date present) {
		String timeRemaining = "";				
		String pattern;
		
		long diff = (future.getTime() - present.getTime());
		// The absolute difference is used, so a time in the past is formatted like the same time
		// in the future.
		long seconds = Math.abs(diff) / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;		
		
		if (days > 0) {
			long h = hours - (days * 24);
			long m = minutes - (hours * 60);		
			pattern = "%d %s, %d %s, %d %s";
			timeRemaining = String.format(Locale.getDefault(), pattern, 
				days, days > 1 ? "Days" : "Day",
				h, h > 1 ? "Hours" : "Hour",
				m, m > 1 ? "Minutes" : "Minute");			
		} else if (hours > 0 && minutes == 0) {
			pattern = "%d %s";
			timeRemaining = String.format(Locale.getDefault(), pattern, 
				hours, hours > 1 ? "Hours" : "Hour");			
		} else if (hours > 0) {
			long m = minutes - (hours * 60);
			pattern = "%d %s, %d %s";
			timeRemaining = String.format(Locale.getDefault(), pattern, 
				hours, hours > 1 ? "Hours" : "Hour",
				m, m > 1 ? "Minutes" : "Minute");					
		} else if (minutes > 0) {
			long s = seconds - (minutes * 60);
			long m = minutes - (hours * 60);	
			pattern = "%d %s, %d %s";
			timeRemaining = String.format(Locale.getDefault(), pattern, 
				m, m > 1 ? "Minutes" : "Minute",
				s, s > 1 ? "Seconds" : "Second");				
		} else if (seconds > 0) {
			long s = seconds - (minutes * 60);
			pattern = "%d %s";
			timeRemaining = String.format(Locale.getDefault(), pattern, 
				s, s > 1 ? "Seconds" : "Second");			
		}
		
		return timeRemaining;
	}
	
	/**
	 * Check if day and time mask allows ticket activation.
	 * @param node Ticket node.
	 * @return Empty string if activation is not blocked, otherwise the message to show.
	 */
	private static String evaluateDayTimeMask(ContentNode node) {
		String mask = node.getTagValue("Ticket.DayTimeMask");
		String result = "";
		
		if (!mask.isEmpty()) {
			ScriptBridge bridge = new ScriptBridge();
			
			/** 
			 * Day and time validity is stored as a javascript function isValid() in the
			 * Ticket.DayTimeMask tag value. The function definition is loaded and isValid() evaluated.
			 */	
			if (mask.contains("function") && mask.contains("isValid()")) {
				// Everything before the last "isValid" is run as the function definition; any text
				// after it is dropped.
				int fnIndex = mask.lastIndexOf("isValid");	
				String dtMaskFunction = mask.substring(0, fnIndex).trim();	
				bridge.executeScript(dtMaskFunction);
			}
				
			// The script's return value is the blocking message, so an empty result means
			// activation is allowed.
			result = bridge.evaluateString("isValid();");
		}
		
		return result;		
	}

	public static int dpToPx(int dpValue) {
		// densityDpi / 160 is the dp scale; at 480 dpi one dp becomes three pixels.
		float scale = AppContextHolder.getContext().getResources().getDisplayMetrics().densityDpi / 160f;
		return Math.round(dpValue * scale);
	}
	
	public static int pxToDp(int pixels) {
		float scale = AppContextHolder.getContext().getResources().getDisplayMetrics().densityDpi / 160f;
		return Math.round(pixels / scale);
	}
	
	/**
	 * Send all locally stored ticket expiries to the server.
	 * @param context Refresh activity.
	 */
	public static void sendPendingTicketExpiries(Context context) {	
		try {
			if (AppData.getTicketTimers().size() > 0) {
				Set<String> idSet = AppData.getTicketTimers().keySet();
				Iterator<String> it = idSet.iterator();
				
				while (it.hasNext()) {
					String key = it.next();
					
					/* Send request to server to expire ticket */
					HashMap<String, String> expiryData = AppData.getTicketTimers().get(key);
					sendTicketExpiry(context, expiryData);
				}
			}
		} catch (Exception e) {	
			timber.log.Timber.e("Error expiring activated tickets");
		}
	}

	/**
	 * Send local ticket timeout to server.
	 * @param activity Current activity.
	 * @param ticketTimeouts Ticket timeout details.
	 * @param node Parent ticket whose activation moved the child's timeout.
	 */
	private static void sendTicketTimeout(Context activity, final HashMap<String, String> ticketTimeouts, final ContentNode node) {		
		ResponseCallback cb = new ResponseCallback() {
			
			@Override
			public void onSuccess(String response) {
				// Check the ticket response to ensure it was successful
				List<ContentNode> nodes = NodeJsonParser.parseNodeList(response);
				ContentNode responseNode = nodes.isEmpty() ? new ContentNode() : nodes.iterator().next();
				
				if (responseNode.getName().equalsIgnoreCase("OK")) {
					// Remove local expiry after successfully communicating with server.
					HashMap<String, HashMap<String, String>> allData = AppData.getTicketTimers();			
					allData.remove(ticketTimeouts.get("ticketid"));		
					AppData.saveTicketTimers(allData);
				}	
			}
			
			@Override
			public void onError(String errorMessage) {
				timber.log.Timber.e("Error response from server when setting ticket ticket timeout");	
			}
		};
			
		ApiClientFactory.getServerClient().sendRequest(AppData.getApiBaseUrl() + "Examplesoft/ClientSupport/SetTicketTimeout", cb, ticketTimeouts);			
	}
	
	/**
	 * Determine if the ticket's security timestamp matches the stored config timestamp.
	 * @return true if the timestamps match, false otherwise.
	 */
	public static boolean hasValidSecurityTimeStamp(ContentNode node) {
		/* When the config was downloaded a config timestamp was stored. The node's timestamp
		 * must match it.
		 */
		
		String configTS = StorageHolder.getInstance().getString("SecurityTimeStamp");
		
		// A missing config or node timestamp always fails, so encrypted tickets stay hidden until
		// both exist.
		if (configTS.isEmpty() || !node.hasTag("Security.TimeStamp")) {
			return false;
		}
		
		String nodeTS = node.getTagValue("Security.TimeStamp");
		
		if (configTS.equalsIgnoreCase(nodeTS)) {
			return true;
		}
		
		return false;
	}
	
	public TicketUtils() { }
	
	private static String[] TICKET_COLORS = new String[] { "FF0000", "008000", "0000FF", "FFFF00", "FFA500", "800080", "A52A2A", "808080" };
	private static String[] TWO_TONE_NAMES = new String[] { "redgray", "yellowpurple", "orangegreen", "brownblue" };
	
	public enum TicketStyle {
		BASIC,
		TWOTONE,
		TWOTONE_GEN2,
		LOTHIANNUMERIC,
		TWOTONE_NUMERIC
	}

	/** The text between start and stop, as getSubstringBetween. */
	public static String substringBetween(String source, String start, String stop) {
		return getSubstringBetween(source, start, stop);
	}

	/** Send the locally stored ticket expiries, as sendPendingTicketExpiries. */
	public static void expireActivatedTickets(Context context) {
		sendPendingTicketExpiries(context);
	}

	/** Ask to activate a voucher, as showActivationDialog; the context is the host activity. */
	public static void activateVoucher(Context context, ContentNode voucher) {
		showActivationDialog((Activity) context, voucher);
	}
}
