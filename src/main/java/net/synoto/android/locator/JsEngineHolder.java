/*
 * Lazily creates one shared Duktape engine and lets callers close it.
 */
package net.synoto.android.locator;

import com.squareup.duktape.Duktape;

public class JsEngineHolder {

	private static Duktape engine;

	public static Duktape getEngine() {
		if (engine == null) {
			synchronized (Duktape.class) {
				if (engine == null) {
					engine = Duktape.create();
				}
			}
		}
		return engine;
	}

	/**
	 * Nulling the field after close makes the next getEngine create a fresh engine.
	 */
	public static void releaseEngine() {
		if (engine != null) {
			engine.close();
			engine = null;
		}
	}

}
