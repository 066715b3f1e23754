/*
 * Reads the node_styles.json asset and parses it with Gson into a NodeStyleList, and serializes a
 * basket or a web payment result to JSON text. loadNodeStyles reads the asset and then parses it.
 * A failed read gives an empty string, which parsing turns into null. The Context comes from the
 * constructor, or from AppContextHolder when none is given.
 */
package net.synoto.android.json;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.models.DynamicBasketEntryList;
import net.synoto.android.models.NodeStyleList;
import net.synoto.android.models.WebPaymentResult;

public class NodeStyleJsonStore {

	private Context context;

	/**
	 * Uses the context held by AppContextHolder, which stays null until AppContextHolder.init has
	 * run.
	 */
	public NodeStyleJsonStore() {
		this(AppContextHolder.getContext());
	}

	public NodeStyleJsonStore(Context context) {
		this.context = context;
	}

	public NodeStyleList loadNodeStyles() {
		NodeStyleList nodeStyles = parseNodeStyles(readNodeStylesAsset());
		return nodeStyles;
	}

	private String readNodeStylesAsset() {
		String result = "";
		try {
			AssetManager am = context.getAssets();
			InputStream inputStream = am.open("node_styles.json");
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();
			// Decodes the whole buffer as UTF-8 JSON text.
			result = new String(buffer, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// On an IOException the empty result is returned, and parseNodeStyles maps it to null.
			Timber.e("Failed to load json file from assets.");
		}

		return result;
	}

	public NodeStyleList parseNodeStyles(String json) {
		NodeStyleList styles = null;

		try {
			Gson gson = new Gson();
			// Null or empty input skips Gson and leaves styles null.
			if (json != null && !json.isEmpty()) {
				styles = gson.fromJson(json, NodeStyleList.class);
			}
		} catch (Exception e) {
			Timber.e("Error parsing node styles with Gson");
		}
		return styles;
	}

	public String serializeBasket(DynamicBasketEntryList basket) {
		String json = "";

		try {
			Gson gson = new Gson();
			// If Gson throws, the caught error leaves the result as an empty string.
			json = gson.toJson(basket, DynamicBasketEntryList.class);
		} catch (Exception e) {
			Timber.e("Failed to serialize dynamic basket");
		}

		return json;

	}

	public String serializeWebPaymentResult(WebPaymentResult paymentResult) {
		String json = "";

		try {
			Gson gson = new Gson();
			// As with the basket, a Gson failure returns an empty string.
			json = gson.toJson(paymentResult, WebPaymentResult.class);
		} catch (Exception e) {
			Timber.e("Failed to serialize dynamic basket");
		}

		return json;

	}

}
