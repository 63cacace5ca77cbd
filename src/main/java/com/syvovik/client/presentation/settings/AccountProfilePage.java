/*
 * Runs an account-profile form in which the user edits name, birth date, title, company and
 * country, and can refill it from a chosen sign-in service. On creation it binds six text views to
 * one shared change watcher, then asks for the list of auth services and for a client config, from
 * cache or network. The config fills a code-to-name country map and a maximum input length and
 * builds the sorted country spinner; then the profile is loaded and each loaded value is stored as
 * its view's tag, which serves as the baseline. The watcher compares each view's text with its
 * tag, bolds changed fields, records them in updatedFields and enables the update button only
 * while some field differs. Tapping a service either starts an external auth activity or reloads
 * the profile for that service, and submitting sends the form's values back.
 */
package com.syvovik.client.presentation.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvovik.client.R;
import com.syvovik.client.business.SyvoVikLogic;
import com.syvovik.client.business.analytics.Tracker;
import com.syvovik.client.business.callback.GenericResponseHandler;
import com.syvovik.client.business.exception.SyvoVikException;
import com.syvovik.client.business.task.BackgroundTaskExecutor;
import com.syvovik.client.business.task.ClientConfigTask;
import com.syvovik.client.business.task.GetSupportedServicesTask;
import com.syvovik.client.business.task.GetUserProfileTask;
import com.syvovik.client.business.task.UpdateUserProfileTask;
import com.syvovik.client.business.webclient.model.dto.ClientConfigDto;
import com.syvovik.client.business.webclient.model.dto.SupportedAuthServicesDto;
import com.syvovik.client.business.webclient.model.dto.UserProfileDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.EventController;
import com.syvovik.client.notification.NotificationContext;
import com.syvovik.client.presentation.PhoneApplication;
import com.syvovik.client.presentation.dialog.DatePickerFrgDialog;
import com.syvovik.client.presentation.dialog.DialogProvider;
import com.syvovik.client.presentation.navigation.SyvoVikSlidingActivity;
import com.syvovik.client.presentation.navigation.SlidingBasePage;
import com.syvovik.client.presentation.util.KeyboardUtil;
import com.syvovik.client.presentation.widget.ProgressHud;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Page for viewing/editing of user account information
 */
public class AccountProfilePage extends SlidingBasePage {

	private static final Logger LOGGER = Logger.getInstance(AccountProfilePage.class);

	/**
	 * When loading the profile fails with this code and the service list is known, the user is
	 * sent into the auth flow instead of the default error handling.
	 */
	public static final int INVALID_TOKEN_ERROR = 1350;
	/**
	 * Field length limit used until the client config supplies its own value.
	 */
	private static final int DEFAULT_UNPUT_LENGTH = 70;
	/**
	 * Bundle key under which selectedServiceId is kept when the page is recreated.
	 */
	private static final String SELECTED_SERVICE_ID = "selected_service_id";

	private GridView servicesGridView;
	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private EditText companyEdit;
	private EditText titleEdit;
	private TextView birthDatePickerLabel;
	private Spinner countrySpinner;
	private TextView countryLabel;
	private Button updateBtn;
	private DateFormat dateFormat;
	private Locale currentLocale;

	/**
	 * Maps country code to display name; the spinner shows only names, so updateUserProfileData
	 * maps a name back to its code by searching the entries.
	 */
	private Map<String, String> countryMap = new HashMap<String, String>();
	private SupportedAuthServicesDto supportedServices;
	/**
	 * Passed to GetUserProfileTask on every load, restored from the saved state, and cleared when
	 * auth is not completed.
	 */
	private String selectedServiceId;
	/**
	 * Taken from the loaded profile and sent back unchanged on update, since the form has no field
	 * for it.
	 */
	private String imageUrl;
	private int maxInputLength = DEFAULT_UNPUT_LENGTH;
	/**
	 * Lowercased hints of the fields that currently differ from their baseline; it is logged after
	 * a successful update.
	 */
	private Set<String> updatedFields = new HashSet<String>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		currentLocale = getResources().getConfiguration().locale;
		// One long, locale-dependent format both shows and parses the birth date, so text written
		// by the picker can be parsed again on update.
		dateFormat = DateFormat.getDateInstance(DateFormat.LONG, currentLocale);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restores the service chosen before recreation, so later profile loads still use it.
		if (null != savedInstanceState) {
			selectedServiceId = savedInstanceState.getString(SELECTED_SERVICE_ID);
		}
		servicesGridView = (GridView) findViewById(R.id.ap_auth_services_grid);
		// The HUD stays up until a profile load finishes or a service-list or config request
		// fails.
		ProgressHud.instance().showProgressHud(2131624000, activity);
		BoldTextWatcher boldTextWatcher = new BoldTextWatcher();
		firstNameEdit = (EditText) findViewById(R.id.ap_first_name);
		firstNameEdit.addTextChangedListener(boldTextWatcher);
		lastNameEdit = (EditText) findViewById(R.id.ap_last_name);
		lastNameEdit.addTextChangedListener(boldTextWatcher);
		birthDatePickerLabel = (TextView) findViewById(R.id.ap_birthdate);
		birthDatePickerLabel.addTextChangedListener(boldTextWatcher);
		titleEdit = (EditText) findViewById(R.id.ap_title);
		titleEdit.addTextChangedListener(boldTextWatcher);
		companyEdit = (EditText) findViewById(R.id.ap_company);
		companyEdit.addTextChangedListener(boldTextWatcher);
		countrySpinner = (Spinner) findViewById(R.id.ap_country_spinner);
		countrySpinner.setOnItemSelectedListener(new BoldItemSelectedListener());
		countryLabel = (TextView) findViewById(R.id.ap_country_label);
		countryLabel.addTextChangedListener(boldTextWatcher);
		// The label is the visible country field; a tap opens the hidden spinner, whose later
		// selections are copied back into the label.
		countryLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				countrySpinner.performClick();
			}
		});

		updateBtn = (Button) findViewById(R.id.ap_update);
		// Stays disabled until the watcher or refreshUpdateBtn finds a field that differs from its
		// tag.
		updateBtn.setEnabled(false);

		// setup listeners
		birthDatePickerLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or unparsable label leaves this null, and the picker receives null.
				Date currentDate = null;
				try {
					currentDate = dateFormat.parse(birthDatePickerLabel.getText().toString());
				} catch (ParseException e) {
					LOGGER.w("Unable to parse birthdate field", e);
				}
				DialogProvider dialogProvider = new DialogProvider(activity);
				dialogProvider.showDatePickerDialog(currentDate, new DatePickerFrgDialog.DateSetListener() {
					@Override
					public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
						// GregorianCalendar counts months from zero, so onDateSet(1990, 0, 15)
						// gives 15 January 1990, which is then shown in the long format.
						birthDatePickerLabel.setText(dateFormat.format(new GregorianCalendar(year, monthOfYear,
								dayOfMonth).getTime()));
					}
				});
			}
		});
		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateUserProfileData();
				KeyboardUtil.hideKeyboard(activity);
			}
		});
		// Runs last because the config handling applies filters and an adapter to the views bound
		// above.
		performInitOperations();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SELECTED_SERVICE_ID, selectedServiceId);
	}

	/**
	 * Runs all the operations that should be performed at the page initialization step
	 */
	private void performInitOperations() {
		// get services list
		getSupportedAuthServices();

		// get cached config
		final ClientConfigDto cachedConfig = SyvoVikLogic.getInstance().getUserRequests().getCachedClientConfig();
		// With a cached config the form is set up at once, without a network round trip.
		if (null != cachedConfig) {
			handleClientConfig(cachedConfig);
		} else {
			// no cached config - retrieve it
			ClientConfigTask configTask = new ClientConfigTask("accountProfile");
			configTask.setResponseHandler(new GenericResponseHandler<ClientConfigDto>(activity) {
				@Override
				public void onSuccess(ClientConfigDto result) {
					handleClientConfig(result);
				}

				@Override
				public void onError(SyvoVikException errorCause) {
					super.onError(errorCause);
					// The profile load starts only after the config arrives, so on failure the HUD
					// must be hidden here.
					ProgressHud.instance().hideProgressHud(activity);
				}
			});
			BackgroundTaskExecutor.getInstance().executeBackgroundTask(configTask, activity);
		}
	}
	
	@Override
	public void onStart() {
		// The notification context is switched to settings before the base start logic runs.
		EventController.getInstance().setNotificationContext(NotificationContext.SETTINGS);
		super.onStart();
	}

	/**
	 * Order matters: countryMap must be filled before the spinner is built and before the profile
	 * loads, because populateForm turns the code into a name and then into a spinner position;
	 * loading with true makes the loaded values the baseline tags.
	 */
	private void handleClientConfig(final ClientConfigDto config) {
		// save received countries map
		for (ClientConfigDto.Country country : config.countries) {
			// If two entries share a code, the later display name replaces the earlier one.
			countryMap.put(country.code, country.displayName);
		}
		// The config's length replaces the default of 70 before the filters are built from it.
		maxInputLength = config.defaultTextFieldLength;
		setLengthFilter(firstNameEdit);
		setLengthFilter(lastNameEdit);
		setLengthFilter(titleEdit);
		setLengthFilter(companyEdit);

		// populate country spinner with country names
		initCountrySpinner();

		// now we are ready to request initial user profile data and populate
		// form with it
		getUserProfileData(true);
	}

	private void setLengthFilter(TextView inputView) {
		// setFilters replaces any filters the view already has with this single length limit.
		InputFilter[] filters = { new InputFilter.LengthFilter(maxInputLength) };
		inputView.setFilters(filters);
	}
	
	/**
	 * Initiate Sorted Spinner
	 * */
	private void initCountrySpinner() {
		// The TreeSet sorts names in natural String order and drops duplicate display names, so
		// positions in the adapter follow that sorted order.
		Set<String> spinnerArraySet = new TreeSet<String>(countryMap.values());
		String[] adapterData = spinnerArraySet.toArray(new String[spinnerArraySet.size()]);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				android.R.id.text1, adapterData);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.countrySpinner.setAdapter(spinnerArrayAdapter);
	}

	/**
	 * Performs initial request to the list of available auth services
	 */
	private void getSupportedAuthServices() {
		GetSupportedServicesTask getSupportedServicesTask = new GetSupportedServicesTask();
		getSupportedServicesTask.setResponseHandler(new GenericResponseHandler<SupportedAuthServicesDto>(activity) {
			@Override
			public void onSuccess(SupportedAuthServicesDto supportedServices) {
				// Kept for grid clicks and for the invalid-token case in getUserProfileData.
				AccountProfilePage.this.supportedServices = supportedServices;
				initServicesGridView();
			}

			@Override
			public void onError(SyvoVikException errorCause) {
				super.onError(errorCause);
				ProgressHud.instance().hideProgressHud(activity);
			}
		});
		BackgroundTaskExecutor.getInstance().executeBackgroundTask(getSupportedServicesTask, activity);
	}

	private void initServicesGridView() {
		// init grid adapter
		AuthServicesAdapter adapter = new AuthServicesAdapter(supportedServices.services, activity);
		servicesGridView.setAdapter(adapter);
		// set click listener that is used to trigger auth data populate
		servicesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list the adapter was built from.
				SupportedAuthServicesDto.AuthServiceDto selectedService = supportedServices.services.get(position);
				selectedServiceId = selectedService.authServiceId;
				Tracker.get()
						.add("provider", selectedServiceId.toString())
						.logEventWithParams("Account Profile - Provider Selected");
				// Without a token the external auth activity runs and onActivityResult continues
				// from there; with a token the profile is reloaded with false, so the fetched
				// values show as bold edits against the current baseline.
				if (!selectedService.hasToken) {
					startAuthProcess(supportedServices.authType);
				} else {
					getUserProfileData(false);
				}
			}
		});
	}

	private void startAuthProcess(String authType) {
		Intent loginAuthService = new Intent(activity, AuthServiceAuthenticationActivity.class);
		loginAuthService.putExtra("authType", authType);
		loginAuthService.putExtra("serviceId", selectedServiceId);
		// The result arrives in onActivityResult under this request code.
		startActivityForResult(loginAuthService, AuthServiceAuthenticationActivity.REQ_CODE_AUTH_SERVICE);
	}

	private void updateUserProfileData() {
		ProgressHud.instance().showProgressHud(2131624000, activity);
		// An empty or unparsable birth date label sends a null birthdate.
		Date currentDate = null;
		try {
			currentDate = dateFormat.parse(birthDatePickerLabel.getText().toString());
		} catch (ParseException e) {
			LOGGER.w("Unable to parse birthdate field", e);
		}

		UserProfileDto.ProfileDto userProfile = new UserProfileDto.ProfileDto();
		userProfile.firstName = firstNameEdit.getText().toString();
		userProfile.lastName = lastNameEdit.getText().toString();
		userProfile.company = companyEdit.getText().toString();
		userProfile.title = titleEdit.getText().toString();
		// Reverse lookup that takes the first code whose name equals the label; if no name
		// matches, country is left unset.
		for (Map.Entry<String, String> entry : countryMap.entrySet()) {
			if (entry.getValue().equals(countryLabel.getText().toString())) {
				userProfile.country = entry.getKey();
				break;
			}
		}
		userProfile.birthdate = currentDate;
		userProfile.imageUrl = imageUrl;
		UpdateUserProfileTask updateUserProfileTask = new UpdateUserProfileTask(userProfile);
		updateUserProfileTask.setResponseHandler(new GenericResponseHandler<Void>(activity) {

			@Override
			public void onSuccess(Void result) {
				ProgressHud.instance().hideProgressHud(activity);
				Tracker.get().logEventWithParams("Account Profile - Updated Successfully");
				Tracker.get()
						.add("updated fields",
								Arrays.toString(updatedFields.toArray()))
						.logEventWithParams(
								"Account Profile - Updated fields");
				// After a successful save the page closes.
				goBack();
			}

			@Override
			public void onError(SyvoVikException errorCause) {
				super.onError(errorCause);
				ProgressHud.instance().hideProgressHud(activity);
				Tracker.get()
						.add("Updated Error",
								errorCause.toString())
						.logEventWithParams("Account Profile - Update Error");
			}
		});
		BackgroundTaskExecutor.getInstance().executeBackgroundTask(updateUserProfileTask, activity);
	}

	/**
	 * With true, the loaded values become the baseline tags, so nothing is bold and update stays
	 * disabled; with false only the text changes, so values that differ from the baseline turn
	 * bold and enable update.
	 */
	private void getUserProfileData(final boolean isDataConfirmed) {
		// create task to get user profile data
		GetUserProfileTask getUserProfileTask = new GetUserProfileTask(selectedServiceId);
		getUserProfileTask.setResponseHandler(new GenericResponseHandler<UserProfileDto>(activity) {
			@Override
			public void onSuccess(UserProfileDto result) {
				// A response without a profile leaves the form as it is, but the HUD is still
				// hidden.
				if (null != result.profile) {
					populateForm(result.profile, isDataConfirmed);
				}
				ProgressHud.instance().hideProgressHud(activity);
			}

			@Override
			public void onError(SyvoVikException errorCause) {
				// An invalid token with a known service list restarts auth for the current
				// service; every other error gets the default handling, and the HUD is hidden
				// either way.
				if (INVALID_TOKEN_ERROR == errorCause.getErrorCode() && null != supportedServices) {
					startAuthProcess(supportedServices.authType);
				} else {
					super.onError(errorCause);
				}
				ProgressHud.instance().hideProgressHud(activity);
			}
		});
		BackgroundTaskExecutor.getInstance().executeBackgroundTask(getUserProfileTask, activity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A completed auth reloads the profile from the newly authorized service; a cancelled one
		// clears the selection so later loads carry no service id.
		if (AuthServiceAuthenticationActivity.REQ_CODE_AUTH_SERVICE == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				getUserProfileData(false);
			} else {
				selectedServiceId = null;
			}
		}
	}

	private void populateForm(UserProfileDto.ProfileDto profile, boolean isDataConfirmed) {
		String birthdate = null;
		if (null != profile.birthdate) {
			birthdate = dateFormat.format(profile.birthdate);
		}
		// An unknown or null code gives a null name, for which getPosition returns -1.
		String country = countryMap.get(profile.country);
		int countryId = ((ArrayAdapter<String>) countrySpinner.getAdapter()).getPosition(country);
		// Tags are set before the texts, because each setText fires the watcher, which must
		// compare against the new baseline to clear bold.
		if (isDataConfirmed) {
			firstNameEdit.setTag(profile.firstName);
			lastNameEdit.setTag(profile.lastName);
			birthDatePickerLabel.setTag(birthdate);
			titleEdit.setTag(profile.title);
			companyEdit.setTag(profile.company);
			countryLabel.setTag(country);
		}
		firstNameEdit.setText(profile.firstName);
		lastNameEdit.setText(profile.lastName);
		birthDatePickerLabel.setText(birthdate);
		titleEdit.setText(profile.title);
		companyEdit.setText(profile.company);
		// The spinner selection and the label are both set here, so the label shows the profile's
		// country.
		countrySpinner.setSelection(countryId);
		countryLabel.setText(country);

		// Stored so the next update sends the same image URL back.
		imageUrl = profile.imageUrl;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.account_profile_lt;
	}

	@Override
	public String getTitleEdit() {
		return PhoneApplication.getInstance().getString(R.string.account_profile);
	}

	/**
	 * The first callback is skipped so the label is not filled with the first sorted name; later
	 * selections write the chosen name into countryLabel, which in turn fires the text watcher.
	 */
	private class BoldItemSelectedListener implements AdapterView.OnItemSelectedListener {
		private boolean firstRun = true;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (firstRun) {
				firstRun = false;
			} else {
				countryLabel.setText(String.valueOf(countrySpinner.getSelectedItem()));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private class BoldTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			TextView edit = null;
			// One watcher is shared by six views, so the changed view is found by matching the
			// changed text object against each view's current text object.
			if (firstNameEdit.getText() == s) {
				edit = firstNameEdit;
			} else if (lastNameEdit.getText() == s) {
				edit = lastNameEdit;
			} else if (birthDatePickerLabel.getText() == s) {
				edit = birthDatePickerLabel;
			} else if (titleEdit.getText() == s) {
				edit = titleEdit;
			} else if (companyEdit.getText() == s) {
				edit = companyEdit;
			} else if (countryLabel.getText() == s) {
				edit = countryLabel;
			}
			// The tag holds the baseline text, which is null until a load with true has run.
			String originalText = (String) edit.getTag();
			// Empty text and an empty or null baseline count as equal: text "" with tag null is
			// not a change, while "Ann" with tag null is.
			if (!s.toString().equals(originalText)
					&& !(TextUtils.isEmpty(s) && TextUtils.isEmpty(originalText))) {
				edit.setTypeface(Typeface.DEFAULT_BOLD);
				updateBtn.setEnabled(true);
				// Hints double as field names, and the set keeps each changed field once.
				updatedFields.add(edit.getHint().toString().toLowerCase());
			} else {
				edit.setTypeface(Typeface.DEFAULT);
				// One field matching its baseline does not prove that nothing changed, so all six
				// fields are checked again.
				refreshUpdateBtn();
				updatedFields.remove(edit.getHint().toString().toLowerCase());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Enables update when at least one of the six fields differs from its baseline tag, and
	 * disables it otherwise.
	 */
	private void refreshUpdateBtn() {
		if (isFieldChanged(firstNameEdit) || isFieldChanged(lastNameEdit) || isFieldChanged(birthDatePickerLabel)
				|| isFieldChanged(titleEdit) || isFieldChanged(companyEdit) || isFieldChanged(countryLabel)) {
			updateBtn.setEnabled(true);
		} else {
			updateBtn.setEnabled(false);
		}
	}

	private boolean isFieldChanged(TextView inputView) {
		String current = inputView.getText().toString();
		String old = (String) inputView.getTag();
		// Uses the same rule as the watcher: both empty means unchanged; otherwise the strings are
		// compared, so current "Acme" against tag null counts as changed.
		return (TextUtils.isEmpty(current) && TextUtils.isEmpty(old)) ? false : !current.equals(old);
	}
	
	@Override
	protected SyvoVikSlidingActivity.ActionBarType getActionBarType() {
		// The action bar shows only a back control on this page.
		return SyvoVikSlidingActivity.ActionBarType.ONLY_BACK;
	}

	@Override
	public void goBack() {
		super.goBack();
		// The leave event is logged after the base navigation runs, both for a user back press and
		// after a successful save.
		Tracker.get().logEventWithParams("Account Profile - Leave");
	}
}
