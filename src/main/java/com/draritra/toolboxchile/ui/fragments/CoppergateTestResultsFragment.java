/*
 * Shows the Coppergate test results passed in the fragment arguments as a grid, with one row and
 * one column per distinct source MAC, and reports the overall verdict through a backend task.
 * onViewCreated reads the list, and initViews sorts it by source MAC, builds the title cells in
 * addTableTitles, fills the source/destination cells in addCellsValues, then calls
 * sendTestResults. Cells are matched to results through the last five characters of each MAC
 * wrapped in CELL_TITLE_FORMAT, so the titles and the lookups use the same text. Hawk supplies the
 * metric thresholds, the one-time showcase flag and the current petition, and receives the
 * certification flag.
 */
package com.draritra.toolboxchile.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bluejamesbond.text.DocumentView;
import com.bluejamesbond.text.style.TextAlignment;
import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener;
import com.draritra.toolboxchile.objects.CoppergateTestResult;
import com.draritra.toolboxchile.objects.Petition;
import com.draritra.toolboxchile.objects.ToaPetitionItem;
import com.draritra.toolboxchile.tasks.SendCoppergateResultsDataTask;
import com.draritra.toolboxchile.utils.Funciones;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import me.toptas.fancyshowcase.FancyShowCaseView;

public class CoppergateTestResultsFragment extends Fragment {

	@BindView(R.id.tv_description)
	DocumentView tvDescription;
	@BindView(R.id.ll_results)
	LinearLayout llResults;

	/**
	 * Taken from getContext in onCreate; all view construction, dialogs and toasts below use it,
	 * so no views are built before onCreate has run.
	 */
	private Context mContext;
	/**
	 * Null when the arguments have no "CoppergateTestResults" entry, in which case initViews
	 * builds nothing and sends nothing. Otherwise it is sorted in place by source MAC before any
	 * cell is drawn.
	 */
	private ArrayList<CoppergateTestResult> coppergateTestResults;
	/**
	 * Cell sizes and padding are raw pixels, because LayoutParams and setPadding take pixel
	 * values, so cells have the same pixel size on every screen density.
	 */
	private int CELL_WIDTH = 160;
	private int CELL_HEIGHT = 160;
	private int CELL_PADDING = 35;
	/**
	 * Used both to label title cells and to match results in getItemResultFromList, e.g.
	 * "00:11:22:33:44:55" becomes "[ 44:55 ]"; both sides must format the tail identically for a
	 * cell to find its result.
	 */
	private String CELL_TITLE_FORMAT = "[ %s ]";
	/**
	 * The first grid cell, in row-major order, that has a result; addCellsValues sets it and
	 * initViews uses it as the showcase focus.
	 */
	private View showCaseView = null;

	public CoppergateTestResultsFragment() {
	}

	/**
	 * A null bundle is replaced by an empty one so getArguments is never null, but an empty bundle
	 * still gives a null result list and an empty screen.
	 */
	public static CoppergateTestResultsFragment newInstance(Bundle args) {
		CoppergateTestResultsFragment fragment = new CoppergateTestResultsFragment();

		if (args == null) {
			args = new Bundle();
		}

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_coppergate_test_results, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binding must come before initViews, which writes to tvDescription and llResults.
		ButterKnife.bind(this, view);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// The unchecked cast assumes the list was stored under this key as an ArrayList of
			// CoppergateTestResult.
			coppergateTestResults = (ArrayList<CoppergateTestResult>) bundle.getSerializable("CoppergateTestResults");
		}
		initViews();
	}

	private void initViews() {
		if (coppergateTestResults != null) {
			// Sorting puts equal source MACs next to each other; addTableTitles draws each source
			// once by comparing only with the previously drawn MAC, so it depends on this order.
			Collections.sort(coppergateTestResults, new Comparator<CoppergateTestResult>() {
				@Override
				public int compare(CoppergateTestResult coppergateTestResult1, CoppergateTestResult coppergateTestResult2) {
					return coppergateTestResult1.getSourceMACAddress().compareTo(coppergateTestResult2.getSourceMACAddress());
				}
			});
			showResults();

			tvDescription.getDocumentLayoutParams().setTextAlignment(TextAlignment.JUSTIFIED);
			tvDescription.getDocumentLayoutParams().setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tvDescription.getDocumentLayoutParams().setTextFakeBold(true);
			tvDescription.getDocumentLayoutParams().setTextTypeface(Typeface.createFromAsset(mContext.getAssets(), "font/Klavika Regular.otf"));

			// The verdict depends only on packet loss; the rate, RX power and SNR thresholds
			// change cell icons but not this value or what sendTestResults reports.
			final boolean isTestSuccessfull = isTestSuccessful();

			if (isTestSuccessfull) {
				tvDescription.getDocumentLayoutParams().setTextColor(ContextCompat.getColor(mContext, R.color.success_color));
				tvDescription.setText("Los resultados de la prueba fueron satisfactorios.");
			}
			else {
				tvDescription.getDocumentLayoutParams().setTextColor(ContextCompat.getColor(mContext, R.color.error_color));
				tvDescription.setText("Los resultados de la prueba fueron insatisfactorios, vuelva a realizar el test. Si los resultados continúan sin ser satisfactorios verifique la conexión o comuniquese con plataforma.");
			}
			// Order matters: addCellsValues reads the title cells addTableTitles created, and it
			// must run before the showcase check because it sets showCaseView.
			addTableTitles();
			addCellsValues();

			// Results are sent at once. The showcase, when not yet shown, is scheduled on the first
			// cell with a result.
			boolean showedCase = Hawk.get("ShowCoppergateResultDetailShowCase", false);
			// showCaseView stays null when no cell has a result, so no showcase is scheduled and
			// the flag stays unset.
			if (!showedCase) {
				if (showCaseView != null) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							startShowCase(showCaseView, isTestSuccessfull);
						}
					}, 600);
				}
			}
			sendTestResults(isTestSuccessfull);
		}
	}

	private void startShowCase(View view, boolean isTestSuccessfull) {
		// The delayed call can arrive after the fragment has lost its activity; then nothing is
		// shown and the flag stays unset, so the showcase is tried again on the next opening.
		if (getActivity() == null) return;
		new FancyShowCaseView.Builder(getActivity()).focusOn(view)
				.title("Presione una celda para ver el detalle del resultado entre dos equipos")
				.titleStyle(R.style.FancyShowCaseView, Gravity.CENTER_VERTICAL)
				.backgroundColor(ContextCompat.getColor(mContext, R.color.information_color)).build().show();
		// The showcase runs once; the results are sent by initViews on every opening.
		Hawk.put("ShowCoppergateResultDetailShowCase", true);
	}

	/**
	 * Returns the first result, in sorted order, whose formatted source and destination tails
	 * equal the given titles, or null when none does. Only the last five characters are compared,
	 * so two MACs sharing that tail resolve to the same result. Each MAC must be at least five
	 * characters long or substring throws.
	 */
	private CoppergateTestResult getItemResultFromList(String sourceMAC, String destinationMAC) {
		CoppergateTestResult coppergateTestResultTemp = null;
		boolean isResultAvailable = false;

		String formattedSourceMAC = "";
		String formattedDestinationMAC = "";

		for (CoppergateTestResult coppergateTestResult : coppergateTestResults) {
			formattedSourceMAC = String.format(Locale.getDefault(), CELL_TITLE_FORMAT,
					coppergateTestResult.getSourceMACAddress().substring(coppergateTestResult.getSourceMACAddress().length() - 5, coppergateTestResult.getSourceMACAddress().length()));

			formattedDestinationMAC = String.format(Locale.getDefault(), CELL_TITLE_FORMAT,
					coppergateTestResult.getDestinationMACAddress().substring(coppergateTestResult.getDestinationMACAddress().length() - 5, coppergateTestResult.getDestinationMACAddress().length()));

			isResultAvailable = (sourceMAC.equals(formattedSourceMAC)
					&& destinationMAC.equals(formattedDestinationMAC));

			if (isResultAvailable) {
				coppergateTestResultTemp = coppergateTestResult;
				break;
			}
		}
		return coppergateTestResultTemp;
	}

	/**
	 * Builds the title cells in two passes over the sorted list: pass 0 makes the header row
	 * (corner cell plus one column per distinct source MAC) and pass 1 adds one row per distinct
	 * source MAC holding only its title. Columns are labelled with source MACs, so a destination
	 * that never appears as a source gets no column. Titles of master entries use the primary
	 * color.
	 */
	private void addTableTitles() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(CELL_WIDTH, CELL_HEIGHT);
		TextView tv = null;
		LinearLayout ll = null;

		// TITLE: O \ D MAC HEADER
		final int ROW_TITLE = 0;

		// TITLE: MAC LEFT VERTICAL ITEMS
		final int COLUMN_ITEMS = 1;

		String sourceMAC = "";
		String sourceMACFormatted = "";
		String lastDrawnSourceMAC = "";
		boolean isMaster = false;

		// k takes only the values 0 and 1; pass 0 keeps one row for the header, while pass 1
		// replaces ll for each new source.
		for (int k = ROW_TITLE; k < COLUMN_ITEMS + 1; k++) {
			ll = new LinearLayout(mContext);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			// Inside the loop, lastDrawnSourceMAC holds the last source MAC already drawn. It is used
			// to skip adjacent duplicates in the sorted list.
			lastDrawnSourceMAC = "";

			for (int i = 0; i < coppergateTestResults.size(); i++) {
				CoppergateTestResult coppergateTestResult = coppergateTestResults.get(i);
				sourceMAC = coppergateTestResult.getSourceMACAddress();
				isMaster = coppergateTestResult.isMaster();

				switch (k) {
					case ROW_TITLE:
						// The empty marker holds only on the first iteration of pass 0, which
						// draws the corner cell instead of the current item.
						if (lastDrawnSourceMAC.isEmpty()) {
							tv = new TextView(mContext);
							tv.setLayoutParams(params);
							tv.setTypeface(Typeface.createFromAsset(mContext.getAssets(),
									"font/Klavika Bold.otf"));

							tv.setBackgroundResource(R.drawable.shape_table_bg);
							tv.setGravity(Gravity.CENTER);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
							tv.setText("O \\ D");

							ll.addView(tv, params);

							// Process the same item again after the corner cell
							i = -1;
							// The marker text never equals a MAC, so after the restart the first
							// item is drawn as the first column.
							lastDrawnSourceMAC = "O \\ D";
						}
						else if (!sourceMAC.equals(lastDrawnSourceMAC)) {
							tv = new TextView(mContext);
							tv.setLayoutParams(params);
							tv.setTypeface(Typeface.createFromAsset(mContext.getAssets(),
									"font/Klavika Bold.otf"));

							tv.setBackgroundResource(R.drawable.shape_table_bg);

							if (isMaster) {
								tv.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
							}

							tv.setGravity(Gravity.CENTER);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

							sourceMAC = sourceMAC.substring(sourceMAC.length() - 5, sourceMAC.length());
							sourceMACFormatted = String.format(Locale.getDefault(), CELL_TITLE_FORMAT, sourceMAC);
							tv.setText(sourceMACFormatted);

							ll.addView(tv, params);

							// The full MAC is stored, not the shortened title, because the next
							// comparison is against the raw source MAC.
							lastDrawnSourceMAC = coppergateTestResult.getSourceMACAddress();
							isMaster = coppergateTestResult.isMaster();
						}
						break;

					case COLUMN_ITEMS:
						// Each distinct source starts its own row, which is added to llResults at
						// once, after the header row.
						if (!sourceMAC.equals(lastDrawnSourceMAC)) {
							ll = new LinearLayout(mContext);
							ll.setOrientation(LinearLayout.HORIZONTAL);

							tv = new TextView(mContext);
							tv.setLayoutParams(params);
							tv.setTypeface(Typeface.createFromAsset(mContext.getAssets(),
									"font/Klavika Bold.otf"));

							tv.setBackgroundResource(R.drawable.shape_table_bg);

							if (isMaster) {
								tv.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
							}

							tv.setGravity(Gravity.CENTER);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

							sourceMAC = sourceMAC.substring(sourceMAC.length() - 5, sourceMAC.length());
							sourceMACFormatted = String.format(Locale.getDefault(), CELL_TITLE_FORMAT, sourceMAC);
							tv.setText(sourceMACFormatted);

							ll.addView(tv, params);
							llResults.addView(ll);

							lastDrawnSourceMAC = coppergateTestResult.getSourceMACAddress();
							isMaster = coppergateTestResult.isMaster();
						}
						break;
				}
			}

			if (k == ROW_TITLE) {
				// Added when pass 0 ends, so the header is child 0 of llResults and the pass 1
				// rows follow; addCellsValues relies on that order.
				llResults.addView(ll);
			}
		}
	}

	/**
	 * Appends to each data row one cell per header column, giving an N by N grid for N distinct
	 * source MACs. For row k and column i it looks up the result whose source matches the row
	 * title and destination matches the column title; cells with no result stay empty and
	 * unclickable. A cell shows a red cross if any of four metrics fails its threshold, otherwise
	 * a green check.
	 */
	private void addCellsValues() {
		String sourceMACFormatted = "";
		String destinationMACFormatted = "";
		ImageView iv = null;

		int rowCount = llResults.getChildCount();
		// columnCount includes the corner cell, so column 1 is the first source MAC, just as row 1
		// is.
		int columnCount = ((LinearLayout) llResults.getChildAt(0)).getChildCount();

		for (int k = 1/*skip header*/; k < rowCount; k++) {
			LinearLayout llToCheck = (LinearLayout) llResults.getChildAt(k);

			// ROW VERTICAL TITLE
			TextView tvVerticalTitle = (TextView) llToCheck.getChildAt(0);
			// Titles are read back from the views, so the lookup uses exactly the "[ xx:xx ]" text
			// shown on screen.
			sourceMACFormatted = tvVerticalTitle.getText().toString();

			for (int i = 1; i < columnCount; i++) {
				// COLUMN HORIZONTAL TITLE
				TextView tvHorizontalTitle = (TextView) ((LinearLayout) llResults.getChildAt(0)).getChildAt(i);
				destinationMACFormatted = tvHorizontalTitle.getText().toString();

				final CoppergateTestResult itemResultFromList = getItemResultFromList(sourceMACFormatted, destinationMACFormatted);
				RelativeLayout rl = new RelativeLayout(mContext);
				iv = new ImageView(mContext);
				rl.setLayoutParams(new RelativeLayout.LayoutParams(CELL_WIDTH, CELL_HEIGHT));
				iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				rl.setGravity(Gravity.CENTER);
				iv.setPadding(CELL_PADDING, CELL_PADDING, CELL_PADDING, CELL_PADDING);

				// Diagonal cells, where a MAC meets itself, get the plain background; all others
				// get a bordered one.
				if (!sourceMACFormatted.equals(destinationMACFormatted)) {
					rl.setBackgroundResource(R.drawable.shape_table_bg_border);
				}
				else {
					rl.setBackgroundResource(R.drawable.shape_table_bg);
				}

				if (itemResultFromList != null) {
					final String sourceMAC = itemResultFromList.getSourceMACAddress();
					final String destinationMAC = itemResultFromList.getDestinationMACAddress();
					final String packagesNumber = itemResultFromList.getPackagesNumber();
					final String rate = itemResultFromList.getRate();
					final String rxPower = itemResultFromList.getRxPower();
					final String snr = itemResultFromList.getSnr();
					final Double rateD = Double.parseDouble(rate);
					// RX power is divided by -10 and SNR by 10 before comparing, e.g. RX power
					// "350" becomes -35.0, which passes the default -40, and SNR "360" becomes
					// 36.0, which passes the default 34.
					final Double rxPowerD = Double.parseDouble(rxPower) / -10;
					final Double snrD = Double.parseDouble(snr) / 10;

					// Loss is detected by exact text comparison with "0.00e+00", the same test
					// isTestSuccessful uses.
					final boolean packagesNumberError = !packagesNumber.equals("0.00e+00");
					// Thresholds come from Hawk with defaults 90, -40 and 34, cast to int; a value
					// below its threshold is an error and an equal value passes.
					final boolean rateError = rateD < (int) Hawk.get("CoppergateThresholdRate", 90);
					final boolean rxPowerError = rxPowerD < (int) Hawk.get("CoppergateThresholdRxPower", -40);
					final boolean snrError = snrD < (int) Hawk.get("CoppergateThresholdSnr", 34);

					boolean isErrorPresent = (packagesNumberError || rateError || rxPowerError || snrError);

					if (isErrorPresent) {
						iv.setImageResource(R.drawable.ic_red_cancel);
					}
					else {
						iv.setImageResource(R.drawable.ic_green_check);
					}

					// The handler captures the scaled rateD, rxPowerD and snrD, so the dialog
					// shows the values that were compared rather than the raw strings.
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LinearLayout details = getDetailsView(packagesNumberError, rateError, rxPowerError, snrError, sourceMAC, destinationMAC, packagesNumber, rateD.toString(), rxPowerD.toString(), snrD.toString());
							new AlertDialog.Builder(mContext)
									.setView(details)
									.setTitle("Detalles")
									.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create().show();
						}
					});
				}
				rl.addView(iv);
				llToCheck.addView(rl);

				// Only the first cell with a result becomes the showcase target; later cells leave
				// it unchanged.
				if (showCaseView == null) {
					if (itemResultFromList != null) {
						showCaseView = rl;
					}
				}
			}
		}
	}

	/**
	 * Runs SendCoppergateResultsDataTask with OK or NOK, the petition number, the phone and the
	 * whole result list as JSON. Code "0" stores CertifyIPTV as true; code "-1" offers a retry,
	 * which calls this method again with a new task, or a cancel that pops this screen. Any other
	 * code does nothing.
	 */
	private void sendTestResults(final boolean isTestSuccessfull) {
		SendCoppergateResultsDataTask sendCoppergateResultsDataTask = new SendCoppergateResultsDataTask(mContext, new OnTaskFinishedListener() {
			@Override
			public void onFinish(String code, Object response, String message) {
				switch (code) {
					case "0":
						Hawk.put("CertifyIPTV", true);
						Toasty.success(mContext, message).show();
						break;
					case "-1":
						Funciones.makeAlert(mContext, "Error", message, false)
								.setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
										sendTestResults(isTestSuccessfull);
									}
								})
								.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
										Toasty.error(mContext, "Debe volver a ejecutar el Test de Coppergate para certificar correctamente IPTV", Toast.LENGTH_LONG).show();
										// getFragmentManager is null once the fragment is
										// detached; then the toast still shows but nothing is
										// popped.
										if (getFragmentManager() != null) {
											getFragmentManager().popBackStack();
										}
									}
								})
								.show();
						break;
				}
			}
		});

		// A Petition must be stored under "CurrentPetition" before this runs.
		ToaPetitionItem petitionItem = ((Petition) Hawk.get("CurrentPetition")).getPetitionItem();

		String result = isTestSuccessfull ? "OK" : "NOK";
		// The list has already been sorted, so the JSON follows source MAC order.
		String resultsJson = new Gson().toJson(coppergateTestResults);
		sendCoppergateResultsDataTask.execute(result, petitionItem.getPetitionNumber(), petitionItem.getPhone(), resultsJson);
	}

	/**
	 * data holds, in order, source MAC, destination MAC, packet count text, rate, RX power and
	 * SNR, the last three already scaled by addCellsValues. Each error flag picks the red or green
	 * color and icon for its row.
	 */
	private LinearLayout getDetailsView(boolean packagesNumberError, boolean rateError, boolean rxPowerError, boolean snrError, String... data) {
		View view1, view2, view3, view4, view5, view6;
		TextView tvTitle1, tvTitle2, tvTitle3, tvTitle4, tvTitle5, tvTitle6;
		TextView tvValue1, tvValue2, tvValue3, tvValue4, tvValue5, tvValue6;

		String sourceMAC = data[0];
		String destinationMAC = data[1];
		String packagesNumber = data[2];
		String rate = data[3];
		String rxPower = data[4];
		String snr = data[5];

		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_coppergate_results_details_text, null);
		view1 = ll.findViewById(R.id.view_value_1);
		view2 = ll.findViewById(R.id.view_value_2);
		view3 = ll.findViewById(R.id.view_value_3);
		view4 = ll.findViewById(R.id.view_value_4);
		view5 = ll.findViewById(R.id.view_value_5);
		view6 = ll.findViewById(R.id.view_value_6);

		tvTitle1 = view1.findViewById(R.id.tv_details_title);
		tvTitle2 = view2.findViewById(R.id.tv_details_title);
		tvTitle3 = view3.findViewById(R.id.tv_details_title);
		tvTitle4 = view4.findViewById(R.id.tv_details_title);
		tvTitle5 = view5.findViewById(R.id.tv_details_title);
		tvTitle6 = view6.findViewById(R.id.tv_details_title);

		tvValue1 = view1.findViewById(R.id.tv_details_value);
		tvValue2 = view2.findViewById(R.id.tv_details_value);
		tvValue3 = view3.findViewById(R.id.tv_details_value);
		tvValue4 = view4.findViewById(R.id.tv_details_value);
		tvValue5 = view5.findViewById(R.id.tv_details_value);
		tvValue6 = view6.findViewById(R.id.tv_details_value);

		tvTitle1.setText("MAC Origen:");
		tvValue1.setText(sourceMAC);

		tvTitle2.setText("MAC Destino:");
		tvValue2.setText(destinationMAC);

		tvTitle3.setText("Paquetes\nperdidos:");
		double mantissa = 0, multiplier = 1;
		int packagesNumberI = 0, exponent = 0;
		String packagesNumberS;

		if (!packagesNumber.equals("0.00e+00")) {
			// Expand the scientific notation value (mantissa and exponent)
			String[] split = packagesNumber.split("e+");
			mantissa = Double.parseDouble(split[0]);
			exponent = Integer.parseInt(split[1]);
			while (exponent > 0) {
				multiplier *= 10;
				exponent--;
			}
			// Continuing the example, 1.5 times 1000 gives 1500, shown as "1,500" with the default
			// locale's grouping.
			packagesNumberI = (int)(mantissa * multiplier);
			packagesNumberS = String.format(Locale.getDefault(), "%,d", packagesNumberI);
		}
		else {
			packagesNumberS = "0";
		}
		tvValue3.setText(!packagesNumber.equals("0.00e+00") ? packagesNumberS : "0");

		tvTitle4.setText("Rate:");
		double rateD = Double.parseDouble(rate);
		// Rate is truncated, not rounded: 95.7 shows as "95 Mbps".
		tvValue4.setText(String.format(Locale.getDefault(), "%,d Mbps", (int)rateD));

		tvTitle5.setText("RX-Power:");
		Double rxPowerD = Double.parseDouble(rxPower);
		tvValue5.setText(String.format(Locale.getDefault(), "%.1f dBm", rxPowerD));

		tvTitle6.setText("SNR:");
		Double snrD = Double.parseDouble(snr);
		tvValue6.setText(String.format(Locale.getDefault(), "%.1f dB", snrD));

		int errorColor = ContextCompat.getColor(mContext, R.color.error_color);
		int color = ContextCompat.getColor(mContext, R.color.success_color);

		tvValue3.setTextColor(packagesNumberError ? errorColor : color);
		tvValue3.setCompoundDrawablesWithIntrinsicBounds(0, 0, packagesNumberError ? R.drawable.ic_red_cancel : R.drawable.ic_green_check, 0);

		tvValue4.setTextColor(rateError ? errorColor : color);
		tvValue4.setCompoundDrawablesWithIntrinsicBounds(0, 0, rateError ? R.drawable.ic_red_cancel : R.drawable.ic_green_check, 0);

		tvValue5.setTextColor(rxPowerError ? errorColor : color);
		tvValue5.setCompoundDrawablesWithIntrinsicBounds(0, 0, rxPowerError ? R.drawable.ic_red_cancel : R.drawable.ic_green_check, 0);

		tvValue6.setTextColor(snrError ? errorColor : color);
		tvValue6.setCompoundDrawablesWithIntrinsicBounds(0, 0, snrError ? R.drawable.ic_red_cancel : R.drawable.ic_green_check, 0);

		return ll;
	}

	private void showResults() {
		StringBuilder sb = new StringBuilder();
		for (CoppergateTestResult coppergateTestResult : coppergateTestResults) {
			sb.append(String.format(Locale.getDefault(), "MAC Origen= %s\nMAC Destino=%s\nResultado=%s\n\n", coppergateTestResult.getSourceMACAddress(), coppergateTestResult.getDestinationMACAddress(), coppergateTestResult.getPackagesNumber()));
		}
	}

	/**
	 * Returns true for an empty list, since no item can report loss.
	 */
	private boolean isTestSuccessful() {
		for (CoppergateTestResult coppergateTestResult : coppergateTestResults) {
			// Any lost packet marks the test as failed
			if (!coppergateTestResult.getPackagesNumber().equals("0.00e+00")) {
				return false;
			}
		}
		return true;
	}
}
