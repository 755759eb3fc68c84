/*
 * Holds string constants and has no behaviour: keys, flags and marker codes that the rest of the
 * app uses as shared names. Values that start with "#_" and end with "_#" are special codes. The
 * others are plain key names, and TAG_APP_NAME is the app's name text.
 */
package com.draritra.toolboxchile.utils;

/**
 * Every field is a public static final String initialised with a literal, so each is a
 * compile-time constant that Java copies into the classes that use it. After changing a value,
 * those classes must be recompiled to see the new value.
 */
public class Tags {

	public static final String TAG_EMPTY 									= "";
	public static final String TAG_ORIGIN 									= "origen";
	public static final String TAG_TIME 									= "time";
	public static final String TAG_ID_FORM									= "IdForm";
	public static final String TAG_USER_TECHNICIAN							= "UserTechnician";
	public static final String TAG_RESULT_TITLE 							= "ResultTitle";
	public static final String TAG_RESULT_MESSAGE 							= "ResultMessage";
	/**
	 * These values start with "#_" and end with "_#", which keeps them apart from the plain key
	 * names. A code must match exactly, including the markers, to be recognised.
	 */
	public static final String TAG_SPECIAL_CODE_CHANGE_PORT 				= "#_CHANGE_PORT_#";
	public static final String TAG_SPECIAL_CODE_CONTINGENCY 				= "#_CONTINGENCY_#";
	public static final String TAG_SPECIAL_CODE_CHANGE_MODULATION 			= "#_CHANGE_MODULATION_#";
	public static final String TAG_SPECIAL_CODE_CERTIFY_STB 				= "#_CERTIFY_STB_RESPONSE_#";
	public static final String TAG_SPECIAL_CODE_CERTIFY_BA_FO 				= "#_CERTIFY_BA_FO_RESPONSE_#";
	public static final String TAG_SPECIAL_CODE_CERTIFY_BA_CU 				= "#_CERTIFY_BA_CU_RESPONSE_#";
	public static final String TAG_NEW_SPECIAL_NOTIFICATION					= "NewSpecialNotification";
	public static final String TAG_CERTIFY_ACS 								= "CertifyACS";
	public static final String TAG_CERTIFY_WIFI								= "CertifyWifi";
	public static final String TAG_CONTINGENCY								= "Contingency";
	public static final String TAG_CERTIFY_ACS_IN_PROCESS					= "CertifyACSInProcess";
	public static final String TAG_CERTIFY_ACS_STEP_NUMBER					= "CertifyACSStepNumber";
	/**
	 * The value is "CertifyDSL", not a name built from the constant, so any data already stored
	 * under this key uses that text. Changing it would stop old entries from being found.
	 */
	public static final String TAG_CERTIFY_BA 								= "CertifyDSL";
	public static final String TAG_CERTIFY_STB 								= "CertifySTB";
	public static final String TAG_CERTIFY_STB_IN_PROCESS					= "CertifySTBInProcess";
	public static final String TAG_CERTIFY_STB_DONE							= "CertifySTBDone";
	public static final String TAG_CERTIFY_STB_STEP_NUMBER					= "CertifySTBStepNumber";
	public static final String TAG_CERTIFY_DTH 								= "CertifyDTH";
	public static final String TAG_CERTIFY_IPTV 							= "CertifyIPTV";
	public static final String TAG_COPPERGATE_TEST_CANCELED_BY_USER			= "CoppergateTestCanceledByUser";
	/**
	 * The value "CoppergateTestShowResults" differs from the constant's name. Code that compares
	 * raw strings must use the value.
	 */
	public static final String TAG_COPPERGATE_TEST_CALLED_FROM_VIEW			= "CoppergateTestShowResults";
	public static final String TAG_COPPERGATE_TEST_RESULTS					= "CoppergateTestResults";
	public static final String TAG_COPPERGATE_TEST_ERROR					= "CoppergateTestError";
	public static final String TAG_COPPERGATE_STOP_SERVICE					= "StopCoppergateService";
	public static final String TAG_COPPERGATE_TEST_ERROR_MESSAGE			= "CoppergateTestErrorMessage";
	public static final String TAG_SHOW_PORT_DETAILS_SHOWCASE 				= "ShowPortDetailsShowCase";
	public static final String TAG_CERTIFY_IPTV_INTERACTIVE 				= "#_CERTIFY_IPTV_INTERACTIVE_#";
	public static final String TAG_CERTIFY_EXPRESS 							= "#_CERTIFY_EXPRESS_#";
	public static final String TAG_CERTIFY_IPTV_INTERACTIVE_OPEN 			= "#_CERTIFY_IPTV_INTERACTIVE_OPEN_#";
	public static final String TAG_CERTIFY_EXPRESS_OPEN 					= "#_CERTIFY_EXPRESS_OPEN_#";
	public static final String TAG_SHOW_COPPERGATE_RESULT_DETAIL_SHOWCASE 	= "ShowCoppergateResultDetailShowCase";
	public static final String TAG_COPPERGATE_PACKAGES_NUMBER				= "CoppergatePackagesNumber";
	public static final String TAG_COPPERGATE_TEST_RESULTS_DEVICES_NUMBER	= "CoppergateTestResultsDevicesNumber";
	public static final String TAG_IMEI										= "Imei";
	public static final String TAG_PRODUCT_TYPE								= "ProductType";
	public static final String TAG_CURRENT_PETITION							= "CurrentPetition";
	public static final String TAG_COPPERGATE_THRESHOLD_RX_POWER			= "CoppergateThresholdRxPower";
	public static final String TAG_COPPERGATE_THRESHOLD_SNR					= "CoppergateThresholdSnr";
	public static final String TAG_COPPERGATE_THRESHOLD_RATE				= "CoppergateThresholdRate";
	public static final String TAG_QUIEBRE_MANAGEMENT 						= "#_QUIEBRE_MANAGEMENT_#";
	public static final String TAG_APP_NAME									= "ToolboxChile";

}
