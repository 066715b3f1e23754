/*
 * Renders a content node as an editable text field, with the node chosen by the NodeID argument.
 * bindTextInput restores saved text and sets the input type from the node's password, read-only
 * and string-type settings. From then on it writes every edit to AppData under the node's id.
 * Styling comes from a cached node style or the node's tags, and HideLabel false switches to a
 * 60%-wide form-control layout. With both autocomplete tags present, pauses in typing refresh
 * nodes from the postback URI while a progress bar shows; onDestroy disposes that subscription and
 * clears the saved text once the page is finishing.
 */
package net.synoto.android.render.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.flexbox.FlexboxLayout;

import java.util.concurrent.TimeUnit;

import net.synoto.android.intents.Callback;
import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.StyleCacheHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.Triplet;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.AssetReader;
import net.synoto.android.util.DisplayUtils;
import net.synoto.lothianbuses.R;

public class TextInputCell extends BaseCellFragment {

	/**
	 * Holds the autocomplete refresh subscription added in bindTextInput; disposed in onDestroy.
	 */
	io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
	/**
	 * Created in onCreateView before binding; only the refresh observer uses it.
	 */
	private NavigationEngine navigator;
	EditText textInput;
	ProgressBar progressBar;

	boolean hideLabel;
	/**
	 * Set only when both the AutoCompleteParentID and PostbackUri tags are present, and read by
	 * each refresh.
	 */
	String postbackUri;


	/**
	 * Applies alignment, colour, size and font in that order, each only when its style field is
	 * non-null.
	 */
	private void applyStyle(NodeStyle style) {


		if (style.titleTextAlign != null) {
			if (style.titleTextAlign.equalsIgnoreCase("left")) {
				textInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			} else if (style.titleTextAlign.equalsIgnoreCase("right")) {
				textInput.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			} else if (style.titleTextAlign.equalsIgnoreCase("center")) {
				textInput.setGravity(Gravity.CENTER);
			}
		}

		if (style.titleFontColour != null) {
			textInput.setTextColor(Color.parseColor(style.titleFontColour));
		}

		if (style.titleFontSize != null) {
			textInput.setTextSize(style.titleFontSize);
		}

		if (style.titleFontName != null) {
			Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), style.titleFontName + ".ttf");
			if (typeface != null && textInput != null)
				textInput.setTypeface(typeface, Typeface.NORMAL);
		}

	}


	private void applyCellStyles() {
		for(Triplet tag : cell.getTags()) {
			if (tag.getSecond().equalsIgnoreCase("Style.Cell.TextAlign")) {
				String align = tag.getThird();
				if (align.equalsIgnoreCase("left")) textInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
				if (align.equalsIgnoreCase("right")) textInput.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
				if (align.equalsIgnoreCase("center")) textInput.setGravity(Gravity.CENTER);
			} else if (tag.getSecond().equalsIgnoreCase("Style.Cell.ForegroundColor")) {
				textInput.setTextColor(Color.parseColor(tag.getThird()));
				// When the layout has a progress bar, the same colour also tints its spinner by
				// multiplying.
				if (progressBar != null)
					progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(tag.getThird()), android.graphics.PorterDuff.Mode.MULTIPLY);
			} else if (tag.getSecond().equalsIgnoreCase("Style.Cell.HintTextColor")) {
				textInput.setHintTextColor(Color.parseColor(tag.getThird()));
			} else if (tag.getSecond().equalsIgnoreCase("Style.Cell.FontSize")) {
				// FitWidth has no auto-resizing view here and becomes a fixed 25 dip; any other
				// value goes through parseFontSize and is set in scaled pixels.
				if(tag.getThird().equalsIgnoreCase("FitWidth")) {
					textInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
					timber.log.Timber.e("Random DP setting FIX IT!");
				}
				else {
					float textSize = AssetReader.parseFontSize(cell.getTagValue("Style.Cell.FontSize"));
					textInput.setTextSize(textSize);
				}
			}
			else if (tag.getSecond().equalsIgnoreCase("Style.Cell.FontName")) {
				try {
					Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), cell.getTagValue("Style.Cell.FontName") + ".ttf");
					if (typeface != null && textInput != null)
						textInput.setTypeface(typeface, Typeface.NORMAL);
				}
				catch (Exception e) {
					timber.log.Timber.e("Cannot find font asset");
				}
			} else if(tag.getSecond().equalsIgnoreCase("Style.Accessibility.Label")) {
				textInput.setContentDescription( tag.getThird() );
			}
		}
	}

	/**
	 * Only key-down events are handled. DPAD_CENTER has no break, so it falls into the ENTER case.
	 * Both return true, which consumes the key so the field does not act on it, and every other
	 * key is passed on.
	 */
	View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if ((event.getAction() != KeyEvent.ACTION_DOWN)) return false;

			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				timber.log.Timber.i("KEYCODE_DPAD_CENTER");
			case KeyEvent.KEYCODE_ENTER:
				timber.log.Timber.i("KEYCODE_ENTER");
				return true;
			default:
				break;
			}
			return false;
		}
	};


	private void bindTextInput(final ContentNode cell) {

		textInput = rootView.findViewById(R.id.FormControlTextBox);

		textInput.setOnKeyListener(keyListener);

		textInput.setHint(cell.getName());
		textInput.setEllipsize(TextUtils.TruncateAt.START);
		textInput.setVisibility(View.VISIBLE);
		progressBar = rootView.findViewById(R.id.progressBar);

		// Runs before the text watcher is attached, so restoring text does not mark the field as
		// focused or rewrite the preference through onTextChanged. It needs textInput and the cell
		// field, both already set.
		restoreSavedText();

		textInput.setMaxLines(cell.getLines());
		textInput.setInputType(InputType.TYPE_CLASS_TEXT);

		// A read-only node gives a disabled field, which still shows its restored text.
		textInput.setEnabled(!cell.getReadOnly());

		// Each branch replaces the input type set just above. A password field takes precedence over
		// a Numeric or Email string type.
		if (cell.isPassword()) {
			textInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			textInput.setTransformationMethod(new PasswordTransformationMethod());
			

		} else if (cell.getStringType().equalsIgnoreCase("Numeric")) {
			textInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (cell.getStringType().equalsIgnoreCase("Email")) {
			textInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}

		// Removes the default background, so the later form-control tint applies only if a
		// background exists again by then.
		textInput.setBackground(null);


		// Fires on every change, including each keystroke, so the saved text follows the field and
		// this node becomes the focused control.
		textInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				AppData.putPreference(cell.getNodeId(), s.toString());
				AppData.setFocusedControlId(cell.getNodeId());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,  int after) {
			}

    		@Override
    		public void afterTextChanged(Editable s) {
    		}
    	});


		bindCell(cell);
		//Style Handling
		if(ConfigFactory.createConfig().useNodeStyles()) {

			String styleUID = cell.getTagValue("Style.Id");
			NodeStyle style = StyleCacheHolder.getInstance().findStyle(styleUID);
			if(style != null) {
				applyStyle(style);
			} else {
				applyCellStyles();
			}
		} else {
			applyCellStyles();
		}


		// Width is 60% of the screen, computed multiply first: 1080 px gives 648. The hint is
		// cleared and start alignment restored, overriding any style alignment.
		if (!hideLabel) { //detail binding for FormControl
			
			
			int width = DisplayUtils.getScreenWidth(getActivity());

			// Flexbox params when the parent is a FlexboxLayout; otherwise the cast throws and the
			// width goes through LinearLayout params.
			try {
				FlexboxLayout.LayoutParams p =
						(FlexboxLayout.LayoutParams) rootView.findViewById(R.id.layoutWidth).getLayoutParams();
				p.width = width *60/100;
			}
			catch (Exception e) {
				LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) rootView.findViewById(R.id.layoutWidth).getLayoutParams();
				p.width = width *60/100;
			}
			
			textInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			textInput.setHint("");
			if(textInput.getBackground() != null) {
				textInput.getBackground().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rootView.findViewById(R.id.cell_background).getLayoutParams();
			// Only the background's left margin is zeroed.
			params.setMargins(0, params.topMargin, params.rightMargin, params.bottomMargin);
		}

		if (cell.hasTag("Style.Cell.AutoCompleteParentID") && cell.hasTag("Style.Cell.PostbackUri")) {

			postbackUri = cell.getTagValue("Style.Cell.PostbackUri");
			// Refresh from the postback URI as the user types
			io.reactivex.observers.DisposableObserver<com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent> refreshObserver = createRefreshObserver();
			// skipInitialValue ignores the text present at subscription, debounce waits for 300 ms
			// without changes, and distinctUntilChanged drops an event equal to the one before.
			// Typing two letters quickly and then pausing gives one refresh. Results arrive on the
			// main thread, so the observer can update views.
			com.jakewharton.rxbinding2.widget.RxTextView.afterTextChangeEvents(textInput)
					.skipInitialValue()
					.debounce(300L, TimeUnit.MILLISECONDS)
					.distinctUntilChanged()
					.subscribeOn(io.reactivex.schedulers.Schedulers.io())
					.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
					.subscribeWith(refreshObserver);
			// The observer is tracked so onDestroy can dispose of it when the fragment goes away.
			disposables.add(refreshObserver);
		}

		// Keeps the soft keyboard shown for this window; the focus listener below re-applies the
		// same mode each time the field gains focus.
		if(cell.hasTag("Style.Cell.RetainFocus")) {
			final Window window = getActivity().getWindow();
			window.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		// Puts the cursor after the restored text: for "abcd", both selection ends are 4.
		int pos = textInput.getText().length();
		textInput.setSelection(pos,pos);

		textInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus) {
					final Window window = getActivity().getWindow();
					window.setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

	}

	/**
	 * Each debounced edit shows the progress bar and asks the navigator to refresh nodes from
	 * postbackUri. When the callback completes, the bar is hidden and the soft keyboard is
	 * toggled. Errors and completion are only logged, and under Rx rules either one ends the
	 * stream, so later edits trigger no refresh.
	 */
	private io.reactivex.observers.DisposableObserver<com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent> createRefreshObserver() {

		return new io.reactivex.observers.DisposableObserver<com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent>() {


			@Override
			public void onComplete() {
				timber.log.Timber.d("onComplete");

			}

			@Override
			public void onError(Throwable e) {
				timber.log.Timber.d("onError");

			}

			@Override
			public void onNext(com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent textViewAfterTextChangeEvent) {
				timber.log.Timber.d("onNext");

				progressBar.setVisibility(View.VISIBLE);

				Callback callback = new Callback() {

					@Override
					public void onComplete() {
						progressBar.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
								getActivity().INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
								InputMethodManager.HIDE_IMPLICIT_ONLY);


					}
				};

				navigator.refreshNodes(postbackUri, callback);



			}

		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_main_layout, container, false);
		cellContainer = rootView.findViewById(R.id.cell_background);

		imageView = rootView.findViewById(R.id.layout_image_background);

		Bundle extras = getArguments();

		String cellid = extras.getString("NodeID");
		// HideLabel defaults to true, so the form-control layout runs only when it is passed as
		// false.
		hideLabel = extras.getBoolean("HideLabel", true);

		// The navigator must exist before bindTextInput, whose refresh observer calls it.
		navigator = new NavigationEngine(getActivity());

		ContentNode cell = ModelHolder.getInstance().findNode(cellid);

		this.cell = cell;
		// With no node, nothing is bound and onDestroy skips clearing the preference because cell
		// is null.
		if(cell != null) {
			bindTextInput(cell);
		}

		rootView.setClickable(true);
		rootView.setOnClickListener(this);


		return  rootView;
	}


	/**
	 * Disposes any pending refresh subscription, then clears the saved text for this node once its
	 * page closes. A redraw of the page keeps it.
	 */
	@Override
	public void onDestroy() {
		disposables.dispose();
		if (getActivity().isFinishing() && cell != null) AppData.putPreference(cell.getNodeId(), "");
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * A non-empty saved preference wins over the node's own value, which is used only when nothing
	 * non-empty was saved; whatever ends up in the field is written back. For example, nothing
	 * saved and a node value of 42 shows 42 and saves it.
	 */
	public void restoreSavedText()  {
		String text = AppData.getPreference(this.cell.getNodeId());
		if (!text.isEmpty()) {
			textInput.setText(text);
		} else if (!this.cell.getValue().isEmpty()) {
			textInput.setText(this.cell.getValue());
		}
		if (!textInput.getText().toString().isEmpty()) {
			AppData.putPreference(this.cell.getNodeId(), textInput.getText().toString());
		}
	}
}
