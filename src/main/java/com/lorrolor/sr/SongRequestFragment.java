/*
 * Lets the user pick a project, enter name, email, song, comments and, when the project asks for
 * it, an amount and card, then posts a song request to a server. On creation it fetches the
 * project list from a URL built from string resources and selects the default project. The
 * selected project's min_amount decides whether the amount and card inputs are shown and required.
 * Submitting validates the fields in order, stops at the first failure, then either posts directly
 * or first gets a payment token from Stripe card tokenization or Google Pay. The server reply
 * arrives in postDataTaskComplete, which on status code 0 saves name and email to shared
 * preferences and swaps in a confirmation fragment.
 */
package com.lorrolor.sr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.ListviewActivity;
import com.lorrolor.PostDataTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.util.SoftKeyboardUtils;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.soundcloud.api.Http;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.GooglePayConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class SongRequestFragment extends Fragment implements
		PostDataTask.PostDataTaskTaskDelegate {

	/**
	 * Host activity captured in onCreateView; many methods skip their UI work or return early when
	 * it is null.
	 */
	private Activity activity = null;
	/**
	 * Shown while the project list loads; the feed callback dismisses it whether parsing succeeds
	 * or throws.
	 */
	private ProgressDialog loadingDialog;

	/**
	 * True from showSignupProgressBar until hideSignupProgressBar; validateFieldsBeforeSubmitting
	 * returns while it is set, so a second tap cannot start a second request.
	 */
	private boolean mIsAttemptingSignup;
	/**
	 * Set once setupSignupProgressBar has sized the bar, so the sizing runs only on the first
	 * display.
	 */
	private boolean mIsSignupProgressBarSetup;
	private AppCompatButton btnSubmit = null;

	/**
	 * Formats amounts with grouping and at most two decimals, for example 1234.5 becomes "1,234.5"
	 * and 2.0 becomes "2".
	 */
	private static final DecimalFormat amountFormat = new DecimalFormat("#,###.##");
	private ProgressBar mSignupProgressBar = null;
	/**
	 * Project records from the server response; changeProject reads "project", "projectid" and
	 * "min_amount" from each chosen record.
	 */
	private JSONArray jProjects = null;
	private TextInputEditText tvName = null;
	private TextInputEditText tvEmailAddress = null;
	private TextInputEditText tvSongRequest = null;
	private TextInputEditText tvComments = null;
	private TextInputEditText tvAmount = null;
	private TextInputEditText tvProjects = null;
	private TextInputLayout tlAmount = null;
	private TextView tvTopMessage = null;
	/**
	 * Read from the response options and sent back as "client_key" in performRequest.
	 */
	private String strClientKey;
	/**
	 * Original field background, which removeFieldError puts back to clear the error tint.
	 */
	private Drawable mDefaultEditTextDrawable;
	/**
	 * Index into jProjects of the chosen project; stays -1 until changeProject succeeds, and is
	 * passed to the picker as the current selection.
	 */
	private int iSelectedProject = -1;
	/**
	 * The chosen record's projectid, posted as "projectid".
	 */
	private String strSelectedProjectId = "";
	private CardInputWidget mCardInputWidget;

	/**
	 * Parsed from the chosen project's min_amount and null until a project is chosen; any value
	 * above zero makes amount and card required.
	 */
	private Double minAmount;

	/**
	 * Shown and hidden together with the card widget.
	 */
	private View mCardInputWidgetLine;

	/**
	 * The two request codes tell the Google Pay result apart from the project picker result in
	 * onActivityResult.
	 */
	private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 1000;
	private static final int LOAD_PROJECTS = 900;

	private PaymentsClient paymentsClient;
	/**
	 * Chooses between the Google Pay flow and the Stripe card token flow when a payment is needed.
	 */
	private boolean bUseGooglePay = false;

	/**
	 * Binds views, starts the project fetch, restores the saved name and email, attaches listeners
	 * and builds the Google Pay client.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_song_requests, container, false);

		tvProjects = view.findViewById(R.id.etProjects);
		tvTopMessage = view.findViewById(R.id.tvTopMessage);
		tvName = view.findViewById(R.id.etName);
		tvEmailAddress = view.findViewById(R.id.etEmail);
		tvSongRequest = view.findViewById(R.id.etRequest);
		tvComments = view.findViewById(R.id.etComments);
		tvAmount = view.findViewById(R.id.etAmount);
		mSignupProgressBar = view.findViewById(R.id.pbSubmit);
		btnSubmit = view.findViewById(R.id.btnSubmit);
		tlAmount = view.findViewById(R.id.tlAmount);

		// Captured before any error tint is applied so it holds the untinted background.
		mDefaultEditTextDrawable = tvName.getBackground();

		this.mCardInputWidget = view.findViewById(R.id.card_input_widget);

		this.mCardInputWidgetLine = view.findViewById(R.id.card_input_widget_line);

		this.activity = getActivity();

		String url = "";

		if (this.activity != null) {

			loadingDialog = new ProgressDialog(this.activity);
			loadingDialog.setCancelable(true);
			loadingDialog.setMessage("Loading...");
			loadingDialog.show();

			// The USERID and USERNAME placeholders in the URL are filled from string resources;
			// without an activity the URL stays empty.
			url = this.activity.getResources().getString(R.string.url_getSRProjects);
			url = url.replace("USERID", this.activity.getResources().getString(R.string.userid));
			url = url.replace("USERNAME", this.activity.getResources().getString(R.string.username));

		}

		// The callback receives the fetched response text as serverPath and applies options and
		// projects from it.
		new RetrieveFeedTask(serverPath -> {

			try {

				int iDefaultProjectId = 0;

				// The text goes through Http.formatJSON before it is parsed as a JSON object.
				serverPath = Http.formatJSON(serverPath);

				JSONObject jsonRootObject = new JSONObject(serverPath);

				// Each options key is read only when present, so a missing message leaves the top
				// text unchanged.
				if (jsonRootObject.has("response")
						&& jsonRootObject.getJSONObject("response").has("options")) {

					JSONObject jOptions = jsonRootObject.getJSONObject("response").getJSONObject("options");

					if (jOptions.has("message")) {
						tvTopMessage.setText(jOptions.getString("message"));
					}

					// Defaults to 0 when absent, so only a project whose projectid is 0 would then
					// match.
					if (jOptions.has("default_projectid")) {
						iDefaultProjectId = jOptions.getInt("default_projectid");
					}

					if (jOptions.has("client_key")) {
						strClientKey = jOptions.getString("client_key");
					}

				}

				if (jsonRootObject.has("response")
						&& jsonRootObject.getJSONObject("response").has("projects")) {

					jProjects = jsonRootObject.getJSONObject("response").getJSONArray("projects");

					if (jProjects.length() > 0) {

						// changeProject runs for every matching record, so if several share the
						// default id the last one stays selected.
						for (int i = 0; i < jProjects.length(); ++i) {

							JSONObject rec = jProjects.optJSONObject(i);

							if (rec.has("projectid")
									&& rec.has("project")
									&& rec.getInt("projectid") == iDefaultProjectId) {
								changeProject(i);
							}

						}

						// No record matched the default id: falls back to the first record, for
						// example a default_projectid of 7 that is absent from the list selects
						// index 0.
						if (iSelectedProject == -1) {

							JSONObject rec = jProjects.optJSONObject(0);

							if (rec.has("project")) {
								changeProject(0);
							}

						}

					}

				}

				loadingDialog.dismiss();

			} catch (Exception e) {

				// Any JSON or parse error is only logged and the dialog dismissed, which can leave
				// no project selected.
				e.printStackTrace();

				loadingDialog.dismiss();

			}

		}, null, "", "", "").execute(url);

		if (this.activity != null) {

			// Restores the name and email that showConfirmationFragment saved after the last
			// successful submission.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);

			String strName = preferences.getString("SONG_REQUEST_NAME", "");
			tvName.setText(strName);

			String strEmailAddress = preferences.getString("SONG_REQUEST_EMAIL", "");
			tvEmailAddress.setText(strEmailAddress);

		}

		final RelativeLayout layout = view.findViewById(R.id.main_content);
		if (layout != null) {

			// Touching the background hides the keyboard and takes focus, which fires the
			// focus-loss validation of the field being edited; returning false leaves the touch
			// unconsumed.
			layout.setOnTouchListener((v, event) -> {

				if (SongRequestFragment.this.activity != null) {
					SoftKeyboardUtils.HideSoftKeyboard(SongRequestFragment.this.activity);
				}

				layout.requestFocus();

				return false;
			});

		}

		final TextInputLayout tlProjects = view.findViewById(R.id.tlProjects);
		// Opens ListviewActivity with every project name and the current index; the choice comes
		// back under LOAD_PROJECTS. A record without "project" leaves a null entry in the array.
		tlProjects.setEndIconOnClickListener(v -> {

			if (jProjects != null
					&& jProjects.length() > 0) {

				try {

					String[] projectsList = new String[jProjects.length()];

					for (int i = 0; i < jProjects.length(); ++i) {

						JSONObject rec = jProjects.optJSONObject(i);

						if (rec.has("project")) {
							projectsList[i] = rec.getString("project");
						}

					}

					startActivityForResult(new Intent(activity, ListviewActivity.class)
							.putExtra("title", activity.getResources().getString(R.string.songRequestProjects))
							.putExtra("selected", iSelectedProject)
							.putExtra("list", projectsList), LOAD_PROJECTS);

				} catch (Exception e) {

					e.printStackTrace();

				}

			}

			// Logged on every tap of the icon, even when there are no projects to show.
			CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(),
					getString(R.string.GA_SONGREQUEST_PROJECTS));


		});

		// Losing focus with text validates the name; gaining focus, or leaving the field empty,
		// clears the saved name preference while the text itself stays.
		tvName.setOnFocusChangeListener((vW, hasFocus) -> {

			if (!hasFocus
					&& tvName.getText() != null
					&& !tvName.getText().toString().isEmpty()) {

				//Validate name and show errors if necessary
				validateName();

			} else {

				//Clear preferences
				if (SongRequestFragment.this.activity != null) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SongRequestFragment.this.activity);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("SONG_REQUEST_NAME", "");
					editor.apply();
				}

			}

		});

		// Same pattern as the name field: validate on leaving with text, otherwise clear the saved
		// email preference.
		tvEmailAddress.setOnFocusChangeListener((view12, hasFocus) -> {

			if (!hasFocus
					&& tvEmailAddress.getText() != null
					&& !tvEmailAddress.getText().toString().isEmpty()) {

				//Validate fields and show errors if necessary
				validateEmailAddress();

			} else {

				//Clear preferences
				if (SongRequestFragment.this.activity != null) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SongRequestFragment.this.activity);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("SONG_REQUEST_EMAIL", "");
					editor.apply();
				}

			}

		});

		// The request text is validated only when the field loses focus and is not empty; no
		// preference is touched.
		tvSongRequest.setOnFocusChangeListener((view1, hasFocus) -> {

			if (!hasFocus
					&& tvSongRequest.getText() != null
					&& !tvSongRequest.getText().toString().isEmpty()) {

				//Validate fields and show errors if necessary
				validateRequest();

			}

		});

		// The amount is validated only when the field loses focus with text in it.
		tvAmount.setOnFocusChangeListener((view15, hasFocus) -> {

			if (!hasFocus
					&& tvAmount.getText() != null
					&& !tvAmount.getText().toString().isEmpty()) {

				//Validate fields and show errors if necessary
				validateAmount();


			}

		});

		btnSubmit.setOnClickListener(view14 -> {

			//Validate fields and post data
			validateFieldsBeforeSubmitting();

		});

		// The client uses the production wallet environment.
		Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
				.setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
				.build();

		paymentsClient = Wallet.getPaymentsClient(this.activity, walletOptions);

		// Hiding the keyboard and focusing the layout keeps any text field from starting focused.
		if (this.activity != null) {

			//Make sure no lingering keyboards
			SoftKeyboardUtils.HideSoftKeyboard(this.activity);

		}

		if (layout != null) {

			layout.requestFocus();

		}

		CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(),
				getString(R.string.GA_SONGREQUEST));

		return view;

	}

	/**
	 * Clears the tint when the address is non-null and matches the email pattern, otherwise shows
	 * the invalid email error.
	 */
	private void validateEmailAddress() {

		if (tvEmailAddress.getText() != null
				&& isValidEmail(tvEmailAddress.getText().toString())) {

			this.removeFieldError(tvEmailAddress);

		} else {

			this.showFieldError(tvEmailAddress,
					this.getString(R.string.error_email_invalid));

		}

	}

	/**
	 * Empty shows the enter-name prompt, more than 50 characters shows the length error (51 fails,
	 * 50 passes), anything else clears the tint.
	 */
	private void validateName() {

		if (tvName.getText() != null
				&& tvName.getText().toString().isEmpty()) {

			this.showFieldError(tvName,
					this.getString(R.string.info_enter_name));

		} else if (tvName.getText() != null
				&& tvName.getText().toString().length() > 50) {

			this.showFieldError(tvName,
					this.getString(R.string.error_name));

		} else {

			this.removeFieldError(tvName);

		}

	}

	/**
	 * Same rule as validateName but with a 100-character limit on the request.
	 */
	private void validateRequest() {

		if (tvSongRequest.getText() != null
				&& tvSongRequest.getText().toString().isEmpty()) {

			this.showFieldError(tvSongRequest,
					this.getString(R.string.info_enter_request));

		} else if (tvSongRequest.getText() != null
				&& tvSongRequest.getText().toString().length() > 100) {

			this.showFieldError(tvSongRequest,
					this.getString(R.string.error_request));

		} else {

			this.removeFieldError(tvSongRequest);

		}

	}

	/**
	 * Checked only when the selected project has a minimum above zero. A trimmed value that does
	 * not parse shows error_amount; one below the minimum shows the minimum formatted by
	 * amountFormat, so a minimum of 5 with input "4.5" reports "5".
	 */
	private void validateAmount() {

		if (this.minAmount != null && this.minAmount > 0) {

			if (tvAmount.getText() != null
					&& tvAmount.getText().toString().isEmpty()) {

				this.showFieldError(tvSongRequest,
						this.getString(R.string.info_enter_amount));

			} else {

				double songRequestAmount = 00;

				try {

					if (tvAmount.getText() != null) {
						songRequestAmount = Double.parseDouble(tvAmount.getText().toString().trim());
					}

				} catch (Exception e) {

					e.printStackTrace();

					this.showFieldError(tvAmount,
							this.getString(R.string.error_amount));

					return;

				}

				if (songRequestAmount < this.minAmount) {

					this.showFieldError(tvAmount,
							this.getString(R.string.error_amount_min, amountFormat.format(this.minAmount)));

					return;

				}

				this.removeFieldError(tvAmount);

			}

		}

	}

	/**
	 * Sizes the bar to the button height less 20dp converted to pixels; at density 2 a 120px
	 * button gives a 40px margin and an 80px bar. getHeight reads the laid-out size of btnSubmit.
	 */
	private void setupSignupProgressBar() {

		if (activity == null) return;

		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				activity.getResources().getDisplayMetrics());

		int progressBarDimension = btnSubmit.getHeight() - margin;

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mSignupProgressBar
				.getLayoutParams();
		layoutParams.height = progressBarDimension;
		mSignupProgressBar.setLayoutParams(layoutParams);

		// White tint and a high Z value draw the spinner visibly on top of the button.
		mSignupProgressBar.getIndeterminateDrawable().setColorFilter(
				Color.WHITE, PorterDuff.Mode.SRC_IN);

		ViewCompat.setZ(mSignupProgressBar, 999);

		mIsSignupProgressBarSetup = true;
	}

	private void showSignupProgressBar() {

		if (!mIsSignupProgressBarSetup) {
			setupSignupProgressBar();
		}

		mIsAttemptingSignup = true;
		// The label is cleared so only the spinner shows on the button.
		btnSubmit.setText("");
		mSignupProgressBar.setVisibility(View.VISIBLE);

	}

	private void hideSignupProgressBar() {

		mIsAttemptingSignup = false;

		mSignupProgressBar.setVisibility(View.GONE);

		btnSubmit.setText(R.string.songRequestSubmit);

	}

	/**
	 * Callers pass text fields, which the cast to TextView needs. It also hides the progress bar,
	 * so every validation failure puts the submit button back into its idle state.
	 */
	private void showFieldError(View view, String error) {

		((TextView) view).setError(error);

		view.setBackgroundColor(Color.parseColor("#33f68792"));

		//Hide the progress bar if necessary
		this.hideSignupProgressBar();

	}

	/**
	 * Only the background is restored; the setError message set by showFieldError is not cleared
	 * here.
	 */
	private void removeFieldError(View view) {

		view.setBackground(mDefaultEditTextDrawable);

	}

	/**
	 * Null or empty input fails before the pattern is tried.
	 */
	private static boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Checks in order: project, name, name length, email, email format, request, request length,
	 * comments, and when payment is needed amount, parse, minimum, card and merchant settings. The
	 * first failure shows its error, focuses the field and returns. Then come the duplicate guard,
	 * the progress bar and the connectivity check.
	 */
	private void validateFieldsBeforeSubmitting() {

		if (tvProjects.getText() == null
				|| tvProjects.getText().toString().isEmpty()) {

			this.showFieldError(tvProjects,
					this.getString(R.string.info_enter_projects));

			tvProjects.requestFocus();

			return;

		}

		if (tvName.getText() == null
				|| tvName.getText().toString().isEmpty()) {

			this.showFieldError(tvName,
					this.getString(R.string.info_enter_name));

			tvName.requestFocus();

			return;

		}

		if (tvName.getText() != null
				&& tvName.getText().toString().length() > 50) {

			this.showFieldError(tvName,
					this.getString(R.string.error_name));

			tvName.requestFocus();

			return;

		}

		if (tvEmailAddress.getText() == null
				|| tvEmailAddress.getText().toString().isEmpty()) {

			this.showFieldError(tvEmailAddress,
					this.getString(R.string.info_enter_email));

			tvEmailAddress.requestFocus();

			return;

		}

		if (tvEmailAddress.getText() != null
				&& !isValidEmail(tvEmailAddress.getText().toString())) {

			this.showFieldError(tvEmailAddress,
					this.getString(R.string.error_email_invalid));

			tvEmailAddress.requestFocus();

			return;

		}

		if (tvSongRequest.getText() == null
				|| tvSongRequest.getText().toString().isEmpty()) {

			this.showFieldError(tvSongRequest,
					this.getString(R.string.info_enter_request));

			tvSongRequest.requestFocus();

			return;

		}

		if (tvSongRequest.getText() != null
				&& tvSongRequest.getText().toString().length() > 100) {

			this.showFieldError(tvSongRequest,
					this.getString(R.string.error_request));

			tvSongRequest.requestFocus();

			return;

		}

		// Comments are optional but capped at 500 characters; null text is reported with the same
		// error.
		if (tvComments.getText() == null
				|| tvComments.getText().toString().length() > 500) {

			this.showFieldError(tvComments,
					this.getString(R.string.error_comments));

			tvComments.requestFocus();

			return;

		}

		if (this.minAmount != null && this.minAmount > 0) {

			if (tvAmount.getText() == null
					|| tvAmount.getText().toString().isEmpty()) {

				this.showFieldError(tvAmount,
						this.getString(R.string.info_enter_amount));

				tvAmount.requestFocus();

				return;

			}

			double amount = 00;

			try {

				if (tvAmount.getText() != null) {
					amount = Double.parseDouble(tvAmount.getText().toString().trim());
				}

			} catch (Exception e) {

				e.printStackTrace();

				this.showFieldError(tvAmount,
						this.getString(R.string.error_amount));

				tvAmount.requestFocus();

				return;

			}

			if (amount < this.minAmount) {

				this.showFieldError(tvAmount,
						this.getString(R.string.error_amount_min, amountFormat.format(this.minAmount)));

				tvAmount.requestFocus();

				return;

			}

			// The Stripe widget returns null from getCard when the entered card is incomplete or
			// invalid.
			if (this.mCardInputWidget.getCard() == null) {

				this.showSnack(this.getString(R.string.info_enter_card));

				this.mCardInputWidget.requestFocus();

				return;

			}

			// Both the merchant name and key must be stored in preferences; the error for either
			// is attached to the amount field.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
			String strMerchantName = preferences.getString("OWNER_MERCHANT_NAME", "");
			String strMerchantKey = preferences.getString("OWNER_MERCHANT_KEY", "");

			if (strMerchantName.equalsIgnoreCase("")
					|| strMerchantKey.equalsIgnoreCase("")) {

				this.showFieldError(tvAmount, this.getString(R.string.info_merchant_not_setup));

				return;

			}

		}

		//Ignore the submit while a request is already in progress
		if (mIsAttemptingSignup) {

			return;

		}

		// The keyboard and progress bar are handled only when an activity is present.
		if (activity != null) {

			//Make sure no lingering keyboards
			SoftKeyboardUtils.HideSoftKeyboard(this.activity);

			this.showSignupProgressBar();

		}

		// Without a connection the progress bar is hidden and a snack bar explains why.
		if (CommonFunctions.HasInternetConnection(requireContext())) {

			if (this.minAmount != null && this.minAmount > 0) {

				try {

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);

					String strMerchantName = preferences.getString("OWNER_MERCHANT_NAME", "");
					String strMerchantKey = preferences.getString("OWNER_MERCHANT_KEY", "");

					if (bUseGooglePay) {

						// The isReadyToPay request is built before transactionInfo and
						// merchantInfo are added, so it carries only the base fields; the extended
						// object then becomes the PaymentDataRequest.
						JSONObject paymentDataRequestJson = baseConfigurationJson();

						IsReadyToPayRequest isReadyToPayRequestJson = IsReadyToPayRequest
								.fromJson(paymentDataRequestJson.toString());

						// Currency is fixed to USD with a FINAL price status; totalPrice is the
						// project minimum formatted by amountFormat.
						paymentDataRequestJson.put("transactionInfo", new JSONObject()
								.put("totalPrice", amountFormat.format(this.minAmount))
								.put("totalPriceStatus", "FINAL").put("checkoutOption",
										"COMPLETE_IMMEDIATE_PURCHASE").put("currencyCode", "USD"));
						paymentDataRequestJson.put("merchantInfo",
								new JSONObject().put("merchantName", strMerchantName));

						Task<Boolean> isReadyToPayTask = paymentsClient.isReadyToPay(isReadyToPayRequestJson);

						// The listener is bound to the activity's lifecycle. On success
						// AutoResolveHelper shows the payment sheet and its result returns under
						// LOAD_PAYMENT_DATA_REQUEST_CODE; otherwise error -100 is shown.
						isReadyToPayTask.addOnCompleteListener(activity, task -> {

							if (task.isSuccessful()) {

								PaymentDataRequest paymentRequest = PaymentDataRequest.fromJson(paymentDataRequestJson.toString());

								if (activity != null) {

									AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(paymentRequest),
											activity, LOAD_PAYMENT_DATA_REQUEST_CODE);

								}

							} else {

								this.showPaymentError(-100);

							}

						});

					} else {

						if (this.mCardInputWidget != null
								&& this.mCardInputWidget.getCard() != null) {

							// The merchant key from preferences is installed as the Stripe
							// publishable key, then the card is tokenized asynchronously.
							PaymentConfiguration.init(this.activity.getApplicationContext(), strMerchantKey);

							Stripe stripe = new Stripe(this.activity.getApplicationContext(),
									PaymentConfiguration.getInstance(this.activity.getApplicationContext()).getPublishableKey());

							// Success passes the token id to performRequest; failure hides the bar
							// and shows the exception message in an alert.
							stripe.createCardToken(this.mCardInputWidget.getCard(), new ApiResultCallback<Token>() {

								@Override
								public void onSuccess(Token token) {

									String strToken = token.getId();

									performRequest(strToken);

								}

								@Override
								public void onError(Exception e) {

									hideSignupProgressBar();

									if (activity != null) {

										new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
												.setTitle("Unable to Process Payment")
												.setMessage(e.getMessage())
												.setPositiveButton("OK", null)
												.show();

									}

									e.printStackTrace();

								}

							});

						}

					}

				} catch (Exception e) {

					// A JSON or setup exception hides the bar and reports code -200.
					e.printStackTrace();

					this.hideSignupProgressBar();

					this.showPaymentError(-200);

				}

			} else {

				// No payment is needed, so the request is posted without a token.
				this.performRequest(null);

			}

		} else {
			this.hideSignupProgressBar();
			showSnack(this.getString(R.string.info_no_internet_connection));
		}

	}

	/**
	 * Codes used in this class: -100 readiness failure or missing status, -200 payment setup
	 * exception, -300 missing PaymentData, -400 token extraction failure; otherwise a Google
	 * status code.
	 */
	private void showPaymentError(int errorCode) {

		if (activity != null) {

			new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
					.setTitle("Payment Error")
					.setMessage("Unable to Process Payment On This Device ("
							+ String.valueOf(errorCode) + ")")
					.setPositiveButton("OK", null)
					.show();

		}

	}

	/**
	 * Base Google Pay request: API version 2.0 with card as the only allowed payment method.
	 */
	private JSONObject baseConfigurationJson() throws JSONException {

		return new JSONObject()
				.put("apiVersion", 2)
				.put("apiVersionMinor", 0)
				.put("allowedPaymentMethods", new JSONArray()
						.put(getCardPaymentMethod()));

	}

	/**
	 * Allows three card networks and both auth methods; the tokenization specification comes from
	 * Stripe's GooglePayConfig built with the merchant key in preferences.
	 */
	private JSONObject getCardPaymentMethod() throws JSONException {

		List<String> supportedCardNetworks = Arrays.asList(
				"VISA",
				"MASTERCARD",
				"AMEX");

		List<String> supportedAuthMethods = Arrays.asList(
				"PAN_ONLY",
				"CRYPTOGRAM_3DS");

		String merchantKey = PreferenceManager.getDefaultSharedPreferences(activity).getString("OWNER_MERCHANT_KEY", "");

		JSONObject cardPaymentMethod = new JSONObject();
		cardPaymentMethod.put("type", "CARD");
		cardPaymentMethod.put("tokenizationSpecification", new GooglePayConfig(merchantKey).getTokenizationSpecification());
		cardPaymentMethod.put("parameters", new JSONObject()
				.put("allowedAuthMethods", new JSONArray(supportedAuthMethods))
				.put("allowedCardNetworks", new JSONArray(supportedCardNetworks)));

		return cardPaymentMethod;

	}

	/**
	 * Builds the form map from trimmed field text, using "" for null text, and posts it with this
	 * fragment as delegate, so the reply lands in postDataTaskComplete.
	 */
	private void performRequest(String stripToken) {

		if (this.activity == null) {

			return;

		}

		Map<String, String> mapVals = new HashMap<>();

		mapVals.put("userid", this.activity.getResources().getString(R.string.userid));
		mapVals.put("username", this.activity.getResources().getString(R.string.username));
		mapVals.put("projectid", this.strSelectedProjectId);
		mapVals.put("name", tvName.getText() != null ?
				tvName.getText().toString().trim() : "");
		mapVals.put("email", tvEmailAddress.getText() != null ?
				tvEmailAddress.getText().toString().trim() : "");
		mapVals.put("song", tvSongRequest.getText() != null ?
				tvSongRequest.getText().toString().trim() : "");
		mapVals.put("comments", tvComments.getText() != null ?
				tvComments.getText().toString().trim() : "");
		mapVals.put("amount", tvAmount.getText() != null ?
				tvAmount.getText().toString().trim() : "");

		// client_secret comes from CommonFunctions.getAPIKey under the name BV_SECRET_KEY.
		mapVals.put("client_key", this.strClientKey);
		mapVals.put("client_secret", CommonFunctions.getAPIKey(this.activity, "BV_SECRET_KEY"));

		// Both the Stripe card token and the Google Pay token are sent under stripe_token; free
		// requests omit the key.
		if (stripToken != null) {
			mapVals.put("stripe_token", stripToken);
		}

		new PostDataTask(this.activity, this, mapVals)
				.execute(this.activity.getResources().getString(R.string.url_postSongRequest));

	}

	/**
	 * Saves the untrimmed name and email for the next visit, then replaces the content with the
	 * confirmation fragment.
	 */
	private void showConfirmationFragment(String strConfirmationText) {

		if (this.activity != null) {

			//Save preferences
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.activity);

			String strMiniPlayerPreference = preferences.getString("OWNER_MINI_PLAYER", "");
			if (strMiniPlayerPreference == null) strMiniPlayerPreference = "";

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("SONG_REQUEST_NAME",
					tvName.getText() != null ?
							tvName.getText().toString() : "");
			editor.putString("SONG_REQUEST_EMAIL",
					tvEmailAddress.getText() != null ?
							tvEmailAddress.getText().toString() : "");
			editor.apply();

			//Validate successful
			FragmentManager fm = ((BVActivity) this.activity).getSupportFragmentManager();

			FragmentTransaction ft = fm.beginTransaction();

			// The confirmation receives the requested song text and the server's confirm text.
			Fragment newFrag = SongRequestConfirmFragment.newInstance(
					tvSongRequest.getText() != null ?
							tvSongRequest.getText().toString() : "", strConfirmationText);

			// When the mini player is enabled, either by resource or by owner preference, the
			// confirmation replaces the content SongRequestActivity added under id 1996 (not the mini
			// player frame). Otherwise it replaces the main frame.
			// The cast assumes the host is a BVActivity.
			if (this.activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")
					|| strMiniPlayerPreference.equalsIgnoreCase("Y")) {

				ft.replace(BVActivity.MAIN_LAYOUT_ID, newFrag);

			} else {

				ft.replace(R.id.mainFrame, newFrag);

			}

			ft.commit();

		}

	}

	/**
	 * The progress bar is hidden first, so every outcome returns the button to its idle state.
	 */
	@Override
	public void postDataTaskComplete(int errorCode, String serverPath) {

		//Hide the progress bar if necessary
		SongRequestFragment.this.hideSignupProgressBar();

		// 0 means the transport succeeded; the server's own verdict is the status_code in the
		// JSON.
		if (errorCode == 0) {

			try {

				serverPath = Http.formatJSON(serverPath);

				JSONObject jsonRootObject = new JSONObject(serverPath);

				if (jsonRootObject.has("status")
						&& jsonRootObject.getJSONObject("status").has("status_code")) {

					// status_code is compared as a string with "0"; confirm_text is optional and
					// defaults to "".
					if (jsonRootObject.getJSONObject("status").getString("status_code")
							.equalsIgnoreCase(String.valueOf(0))) {

						String strConfirmationText = "";

						if (jsonRootObject.has("response")
								&& jsonRootObject.getJSONObject("response").has("confirm_text")) {

							strConfirmationText = jsonRootObject.getJSONObject("response").getString("confirm_text");

						}

						//Validate successful
						SongRequestFragment.this.showConfirmationFragment(strConfirmationText);

					} else {

						// The error reads as "code: desc" when a description exists, for example
						// "12: Invalid" for code 12, or just the code.
						String strTempError = jsonRootObject
								.getJSONObject("status").getString("status_code");

						if (jsonRootObject.has("status")
								&& jsonRootObject.getJSONObject("status").has("status_desc")) {

							strTempError += ": " + jsonRootObject
									.getJSONObject("status").getString("status_desc");

						}

						//Validate error
						if (this.getView() != null) {
							this.showSnack(strTempError);
						}

					}

				} else {

					//Validate error
					if (this.getView() != null) {
						this.showSnack("Error Occurred With Response. Please Try Again");
					}

				}

			} catch (Exception e) {

				e.printStackTrace();

				this.showSnack("Error Occurred Processing Response. Please Check Email For Confirmation.");

			}

		} else {

			String strTempError = "Error Occurred";

			// Only -1, -2 and -3 get specific messages; any other code keeps "Error Occurred".
			switch (errorCode) {
				case -1: {
					strTempError = "No Internet Connection.  Please try again";
					break;
				}
				case -2: {
					strTempError = "An error occurred in the app.  Please close the app and try again.";
					break;
				}
				case -3: {
					strTempError = "The server didn't response.  Please try again";
					break;
				}
			}

			//Show error message
			if (this.getView() != null) {
				this.showSnack(strTempError);
			}

		}

	}

	/**
	 * Creates an instance of this fragment.
	 */
	public static SongRequestFragment newInstance() {
		// The arguments bundle is empty; the fragment reads no arguments in the code here.
		SongRequestFragment fragment = new SongRequestFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Sets the index, fills the project name, stores the id and parses min_amount in that order,
	 * and exceptions are only logged. A record without min_amount therefore leaves the new name
	 * and id with the previous minimum.
	 */
	private void changeProject(int i) {

		try {

			// Only the upper bound of the index is checked here.
			if (jProjects != null
					&& jProjects.length() > i) {

				iSelectedProject = i;

				JSONObject rec;

				rec = jProjects.optJSONObject(iSelectedProject);
				tvProjects.setText(rec.getString("project"));

				rec = jProjects.optJSONObject(iSelectedProject);
				strSelectedProjectId = rec.getString("projectid");

				rec = jProjects.optJSONObject(iSelectedProject);
				minAmount = Double.parseDouble(rec.getString("min_amount"));

				// A zero minimum clears and hides the amount and card inputs, so validation and
				// submission skip payment.
				if (this.minAmount == 00) {

					tvAmount.setText("");
					tvAmount.setEnabled(false);
					tlAmount.setBackgroundColor(Color.GRAY);
					tlAmount.setVisibility(View.GONE);
					tlAmount.setHelperText("Not Required");

					this.mCardInputWidget.clear();
					this.mCardInputWidget.setEnabled(false);
					this.mCardInputWidget.setVisibility(View.GONE);
					this.mCardInputWidget.setBackgroundColor(Color.GRAY);
					this.mCardInputWidgetLine.setVisibility(View.GONE);

				} else {

					tvAmount.setEnabled(true);
					tlAmount.setBackgroundColor(Color.WHITE);
					tlAmount.setVisibility(View.VISIBLE);
					// The helper shows the minimum, for example "Min Amount = $2.5" for 2.50.
					tlAmount.setHelperText("Min Amount = $"
							+ amountFormat.format(this.minAmount));

					this.mCardInputWidget.setEnabled(true);
					this.mCardInputWidget.setVisibility(View.VISIBLE);
					this.mCardInputWidget.setBackgroundColor(Color.WHITE);
					this.mCardInputWidgetLine.setVisibility(View.VISIBLE);

				}

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * Handles the Google Pay sheet result and the project picker result, told apart by request
	 * code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

			case LOAD_PAYMENT_DATA_REQUEST_CODE: {

				switch (resultCode) {

					case Activity.RESULT_OK:
						PaymentData paymentData = PaymentData.getFromIntent(data);

						if (paymentData != null) {

							try {

								JSONObject paymentMethodData = new JSONObject(paymentData.toJson());

								// The Google Pay token is read from
								// paymentMethodData.tokenizationData.token; a missing key throws
								// and reports -400.
								final String token = paymentMethodData
										.getJSONObject("paymentMethodData")
										.getJSONObject("tokenizationData")
										.getString("token");

								this.performRequest(token);

							} catch (Exception e) {

								e.printStackTrace();

								this.hideSignupProgressBar();

								this.showPaymentError(-400);

							}

						} else {

							this.hideSignupProgressBar();

							this.showPaymentError(-300);

						}

						break;
					// Cancelling the sheet only resets the button, with no message.
					case Activity.RESULT_CANCELED:

						this.hideSignupProgressBar();

						break;
					case AutoResolveHelper.RESULT_ERROR:
						// The status from the intent supplies the error code, or -100 if there is
						// none.
						Status status = AutoResolveHelper.getStatusFromIntent(data);

						this.hideSignupProgressBar();

						this.showPaymentError(status != null ? status.getStatusCode() : -100);

						break;
					default:
						// Do nothing.
				}

				break;
			}

			case LOAD_PROJECTS: {

				if (resultCode == Activity.RESULT_OK) {

					if (data != null
							&& data.getExtras() != null) {

						try {

							// ListviewActivity returns the chosen index as a string extra; text
							// that is not a number throws and is only logged.
							String selected = data.getExtras().getString("selected");

							if (selected != null) {
								changeProject(Integer.parseInt(selected));
							}

						} catch (Exception e) {

							e.printStackTrace();

						}

					}

				}

			}

			default:
				// Do nothing.

		}

	}

	/*
	 * Show snack bar message
	 */
	private void showSnack(String strMessage) {

		// requireView needs the fragment's view to exist; the text color is forced to white.
		Snackbar mSnack = Snackbar.make(this.requireView(), strMessage, Snackbar.LENGTH_LONG);

		TextView textView = mSnack.getView().findViewById(com.google.android.material.R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);

		mSnack.show();

	}

}
