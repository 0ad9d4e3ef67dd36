/*
 * Runs the phone-number-and-SMS provisioning wizard and the background reactivation that refreshes
 * SIP settings from a REST provisioning server. Each request builds a GET URL, runs on its own
 * thread, parses the XML reply and passes the operation code and challenge to callBack. callBack
 * then advances the shared state in m_iCurrentWizardState. In the wizard path, wizardPerformAction
 * sets a waiting state, calls requestSMSCode and then requestSettings with the received challenge.
 * At startup, UpdateProvisioningConfiguration calls requestChallenge and then requestSettings with
 * the stored code. Received user and service profiles are written into Csettings. Each waiting
 * state has to be set before its request starts so callBack can match the reply.
 */
package com.ixsarix.uniphone.customized;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.util.Base64;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.MainViewCommunicator;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.UniPhoneService;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.locationmanagement.ConnectionType;
import com.ixsarix.uniphone.locationmanagement.LocationTracker;
import com.ixsarix.uniphone.platform.PlatformInfo;
import com.ixsarix.uniphone.wizard.provisioning.eProvisioningState;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Single shared instance returned by getInstance. Fields set here (challenge, reinitializeEngine)
 * and the inherited wizard state are written by request threads through callBack and read by the
 * UI-driven wizardPerformAction.
 */
public class Nokia_Provisioning extends Provisioning {
	/**
	 * Set by callBack when the SMS-code request succeeds, then passed to requestSettings when the
	 * user submits the code. It is null if the server reply had no challenge element.
	 */
	private String challenge; 

	private static final String LOG_TAG = "NokiaProvisioning";

	/**
	 * Compared against the integer parsed from the reply's operationCode element.
	 * RESPONSE_HTTP_ERROR never comes from the server: it is passed locally when the status is not
	 * 200 or the request throws. GetOperationCode returns 0 when the code is missing, and 0
	 * matches none of these, so it lands in callBack's default branches.
	 */
	private final int RESPONSE_OK 						= 1;
	private final int RESPONSE_ACCOUNT_NOT_FOUND 		= 3;
	private final int RESPONSE_DB_CONNECTION_FAILED 	= 4;
	private final int RESPONSE_AUTHENTICATION_FAILED 	= 5;
	private final int RESPONSE_MAX_NO_ACTIVATION_REACHED 	= 6;
	private final int RESPONSE_MAX_NO_FAULTY_ACTIVATIONS_REACHED 	= 7;
	private final int RESPONSE_UNKNOWN_ERROR 			= 10;
	private final int RESPONSE_HTTP_ERROR 				= 11;
	
	//Maybe we will need to provision a normal number without country code, 
	//so we set phonelength to "default": 5-18 characters will be accepted for wizard
	private final int MIN_MSISDN_LENGTH 				= 5;
	private final int MAX_MSISDN_LENGTH					= 18;
	/**
	 * Equal bounds mean a code must be exactly 6 characters; validateSMSCode and the SMS auto-fill
	 * in onReceive both use them.
	 */
	protected final int MIN_SMSCODE_LENGTH				= 6;
	protected final int MAX_SMSCODE_LENGTH				= 6;
	
	//SMS Receiver
	protected final static String RECEIVED_SMS_SENDER = "ExampleSender";
	
	//Set to false when the received settings hashcode is unchanged
	private boolean reinitializeEngine = true;

	//Default constructor
	protected Nokia_Provisioning() {
	}

	//Singleton pattern. Get the Provisioning instance in use.
	public static ICustomerProvisioningAPI getInstance() {
		// The second check inside the lock stops a thread that waited on the lock from replacing
		// an instance another thread created meanwhile.
		if (s_instance == null) {
			synchronized (Nokia_Provisioning.class) {
				if (s_instance == null) {
					s_instance = new Nokia_Provisioning();
				}
			}
		}
		return s_instance;
	}

	//**********************************************************************
	//Provisioning wizard specific settings and flags

	//The wizard offers no country selection
	@Override
	public boolean GUI_HasCountrySelection(){
		return false;
	}

	//The wizard shows no country prefix
	@Override
	public boolean GUI_HasCountryPrefix(){
		return false;
	}

	@Override
	public boolean GUI_HasTestCall(){
		return false;
	}	

	//No country code is used for the phonenumber input
	@Override
	public String GetCountryCode(){ 
		// An empty prefix, so the number is used exactly as typed.
		return "";
	}

	//Checks the length of the phonenumber input (incl. country code)
	@Override
	protected void validateMSISDN(String MSISDN)
	throws PhonenumberToLongException,
	PhonenumberToShortException {

		// Both bounds are inclusive: a 5-character number and an 18-character number pass, while 4
		// or 19 characters throw. The long check runs first.
		int numberLength=MSISDN.length();
		if(numberLength > MAX_MSISDN_LENGTH){
			throw new PhonenumberToLongException();
		}
		if(numberLength < MIN_MSISDN_LENGTH){
			throw new PhonenumberToShortException();
		}
	}
	
	// We can use either the external server address or the internal one
	final String 
	sExternalServer = "https://provisioning.example/prov_fe_nokia/rest/v3/client/";
	/**
	 * InternalConfiguration picks this base or sExternalServer. Each request appends a path such
	 * as "challenge/<number>" or "activate/register/<number>" to the chosen base.
	 */
	final String 
	sInternalServer = ServerAddress("http://192.168.0.203:8080/prov_fe_nokia/rest/v3/client/");


	//**********************************************************************
	//provisioning specific functions that has to be implemented by this Nokia specific Provisioning API class.

	@Override
	public boolean UpdateProvisioningConfiguration(Context appContext, MainViewCommunicator mainView){
		// These are kept for later use by callBack, which needs the context for error strings and
		// the communicator to restart the wizard or reinitialize the engine.
		m_context = appContext;
		m_appContext = m_context.getApplicationContext();
		m_mainViewCommunicator = mainView;
		SetServerMode();
		// A true result means a background reactivation is running or still awaited; false means
		// none is pending.
		boolean result = true;
		// automatic provisioning if settings available
		if (!Csettings.isSipSettingsEmpty()) {
			// Only the REACTIVATION_REQUESTED state starts a new request, so repeated calls while
			// a reply is outstanding do not issue a second one.
			switch (m_iCurrentWizardState) {
			case REACTIVATION_REQUESTED:
				// Start provisioning in background
		        m_iCurrentWizardState = eProvisioningState.WAITFORCHALLENGEOK;
		        requestChallenge(Csettings.getSipNumber().replace("+", ""));
				// result remains true
				break;
			case WAITFORREGISTERCLIENTSETTINGSOK:
			case WAITFORCHALLENGEOK:
				// Wait a bit more
				// result remains true
				break;
			// Any other state, such as DONE or a wizard input step, leaves nothing to do here.
			default:
				// No more action here
				result = false;
				break;
			}
		} else {
        	// No user settings
        	m_iCurrentWizardState = eProvisioningState.NOT_INITIALIZED;
        	// Without stored SIP settings there is nothing to reactivate, so the wizard starts
        	// from NOT_INITIALIZED.
        	result = false;
        }
		return result;
	}

	@Override
	public boolean validateSMSCode(String SMSCODE) {
		// Rejects null and empty input before the length check. Only length is tested, not
		// content: "12345" fails, "123456" passes, and "abc123" also passes.
		if (SMSCODE == null || SMSCODE.compareTo("") == 0){
			return false;
		}
		if (SMSCODE.length() < MIN_SMSCODE_LENGTH || SMSCODE.length() > MAX_SMSCODE_LENGTH) {
			return false;
		}
		return true;
	}

	@Override
	protected void requestChallenge(final String sphonenumber) {

		//the request runs on its own thread to avoid blocking the calling thread
		//(mainly its the GUI thread waiting for response)
		(new Thread(new Runnable() {
			// Requests a fresh challenge for the given number; the reply is handled by callBack in
			// the WAITFORCHALLENGEOK state.
			public void run() {

				String sUrl;
			    if (InternalConfiguration) {
			    	sUrl = sInternalServer+"challenge/"+sphonenumber;
			    } else {
			    	sUrl = sExternalServer+"challenge/"+sphonenumber;
			    }

			    int Result = 0;
			    
			    HttpClient httpclient = new DefaultHttpClient();
			    HttpGet httpget = new HttpGet(sUrl);
		        try {
				        HttpResponse response = httpclient.execute(httpget);
				        // Only a 200 reply is parsed. Any other status is reported as
				        // RESPONSE_HTTP_ERROR with a null challenge, which callBack's default
				        // branch treats as a reason to retry later.
				        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					        HttpEntity Entity = response.getEntity();
					        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					        DocumentBuilder db = dbf.newDocumentBuilder();
					        Document doc = db.parse(new InputSource(Entity.getContent()));
					        doc.getDocumentElement().normalize();
		                	// The operation code and challenge are read independently; a missing
		                	// element yields 0 or null rather than an exception.
		                	Result = GetOperationCode(doc);
					        String challenge = GetChallenge(doc);
		                    callBack(Result, challenge);
		                } else {
		                    callBack(RESPONSE_HTTP_ERROR, null);
		                }
	                    // Consuming the entity releases the connection and runs on both the 200
	                    // and non-200 paths.
	                    response.getEntity().consumeContent();	   
		        } catch (Exception e) {
		        	    // Network and XML parse failures end up here and are also reported as
		        	    // RESPONSE_HTTP_ERROR, so the reactivation path schedules a retry.
		        	    e.printStackTrace();
		        	    callBack(RESPONSE_HTTP_ERROR, null);
		        }
			}
		})).start();
	}

	@Override
	protected void requestSMSCode(final String sphonenumber) {

		//the request runs on its own thread to avoid blocking the calling thread
		//(mainly its the GUI thread waiting for response)
		(new Thread(new Runnable() {
			// Asks the server to send an SMS code to the number entered in the wizard. A
			// successful reply carries the challenge that callBack stores for the settings
			// request.
			public void run() {

				String sUrl;
			    if (InternalConfiguration) {
			    	sUrl = sInternalServer+"activate/"+sphonenumber;
			    } else {
			    	sUrl = sExternalServer+"activate/"+sphonenumber;
			    }

			    int Result = 0;
			    
			    HttpClient httpclient = new DefaultHttpClient();
			    HttpGet httpget = new HttpGet(sUrl);
		        try {
				        HttpResponse response = httpclient.execute(httpget);
				        // Only a 200 reply reaches callBack. On other statuses or exceptions no
				        // callBack is made, and the state stays at WAITFORSMSREQUESTOK.
				        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					        HttpEntity Entity = response.getEntity();
					        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					        DocumentBuilder db = dbf.newDocumentBuilder();
					        Document doc = db.parse(new InputSource(Entity.getContent()));
					        doc.getDocumentElement().normalize();
		                	Result = GetOperationCode(doc);
					        String challenge = GetChallenge(doc);
                            callBack(Result, challenge);
		                }
	                    response.getEntity().consumeContent();	   
		        } catch (Exception e) {
		        	    e.printStackTrace();
		        }
			}
		})).start();
	}

	/**
	 * Returns the integer text of the first operationCode element, e.g.
	 * <operationCode>1</operationCode> gives 1 (RESPONSE_OK). The result is 0 if the element is
	 * absent, empty (the null text node throws and is caught) or not a number.
	 */
	private int GetOperationCode(Document doc) {
		String value;
    	int Result = 0;
    	Node TextNode;
    	
        try {
	    	NodeList nodes = doc.getElementsByTagName("operationCode");
	        if (nodes.getLength() > 0) {
	        	TextNode = nodes.item(0).getChildNodes().item(0);
	            value = TextNode.getNodeValue();
	            Result = Integer.parseInt(value);
	        }
        } catch (Exception e) {
        	    e.printStackTrace();
        }
	return Result;
}

	//Will return false if the received hashcode is identical to the stored non-empty one.
	private boolean GetRegistrationSettings(Document doc) {
		// Returns false only when the stored hash is non-empty and equal to the received one. For
		// example, stored "abc" with received "abc" gives false. A stored "" or a different value
		// stores the received hash and gives true.
		String value, hash;
    	int nValue;
    	boolean Result = true;
    	Node TextNode;
    	
        try {
	    	NodeList nodes = doc.getElementsByTagName("hashcode");
	        if (nodes.getLength() > 0) {
	        	TextNode = nodes.item(0).getChildNodes().item(0);
	            value = TextNode.getNodeValue();
	            hash = Csettings.getProvisioningHashCode();
	            if (hash.length() > 0 && value.equals(hash)) {
	            	Result = false;
	            } else {
		            Csettings.setProvisioningHashCode(value);
	            }
	        }
	    	// The period values are stored whether or not the hash changed. A non-numeric value
	    	// throws into the catch, so later elements are skipped while earlier ones stay stored.
	    	nodes = doc.getElementsByTagName("registration_period");
	        if (nodes.getLength() > 0) {
	        	TextNode = nodes.item(0).getChildNodes().item(0);
	            value = TextNode.getNodeValue();
	            nValue = Integer.parseInt(value);
	            Csettings.setProvisioningRegistrationPeriod(nValue);
	        }
	    	nodes = doc.getElementsByTagName("registration_retry_period");
	        if (nodes.getLength() > 0) {
	        	TextNode = nodes.item(0).getChildNodes().item(0);
	            value = TextNode.getNodeValue();
	            nValue = Integer.parseInt(value);
	            Csettings.setProvisioningRegistrationRetryPeriod(nValue);
	        }
	    	nodes = doc.getElementsByTagName("registration_deactivate_failed_attempts");
	        if (nodes.getLength() > 0) {
	        	TextNode = nodes.item(0).getChildNodes().item(0);
	            value = TextNode.getNodeValue();
	            nValue = Integer.parseInt(value);
	            Csettings.setProvisioningRegistrationDeactivateFailedAttempts(nValue);
	        }
        } catch (Exception e) {
        	    e.printStackTrace();
	    }
		return Result;
	}

	
	/**
	 * Returns the text of the first challenge element, or null when it is missing, empty or
	 * parsing fails.
	 */
	private String GetChallenge(Document doc) {
    	Node TextNode;
		String Result = null;
    	
        try {
	    	NodeList nodes = doc.getElementsByTagName("challenge");
	        if (nodes.getLength() > 0) {
	        	TextNode = nodes.item(0).getChildNodes().item(0);
	            Result = TextNode.getNodeValue();
	        }
        } catch (Exception e) {
        	    e.printStackTrace();
        }
		return Result;
	}

	
	/**
	 * Walks the children of the first useraccount element by name. Whitespace text nodes between
	 * elements have the name "#text" and fall through to the ignored branch. An element without
	 * content yields "", which is then written as an empty setting.
	 */
	private void ApplyUserProfile(Document doc) {
		String value, name;
    	NodeList ValueNode;
    	Node TextNode;
    	
        try {
	    	NodeList nodes = doc.getElementsByTagName("useraccount");
	        if (nodes.getLength() > 0) {
	            NodeList UserProfile = nodes.item(0).getChildNodes();
	            for (int i = 0; i < UserProfile.getLength(); i++) {
		            Node node = UserProfile.item(i);
		            name = node.getNodeName();
		            ValueNode = node.getChildNodes();
		            if (ValueNode != null && ValueNode.getLength() != 0) {
			            TextNode = ValueNode.item(0);
			            value = TextNode.getNodeValue();
		            } else {
		            	value = "";
		            }
		            // User settings
		            if (name.contentEquals("sip_username")) {
			            Csettings.setSipUser(value);
		            } else if (name.contentEquals("sip_password")) {
			            Csettings.setSipPassword(value);
		            } else if (name.contentEquals("sip_authentication_user")) {
			            Csettings.setSipAuthenticationUser(value);
		            } else {
		            	// n/a
		            }
	            }
	        }
        } catch (Exception e) {
        	    e.printStackTrace();
        }
	}

	/**
	 * Maps each child of the first serviceprofile element onto a Csettings value. One exception,
	 * e.g. a non-numeric sip_expiry_time, aborts the loop, so children after it are not applied.
	 */
	private void ApplyServiceProfile(Document doc) {
		String value, name;
    	int timeout;
    	NodeList ValueNode;
    	Node TextNode;
    	
        try {
	    	NodeList nodes = doc.getElementsByTagName("serviceprofile");
	        if (nodes.getLength() > 0) {
	            NodeList ServiceProfile = nodes.item(0).getChildNodes();
	            for (int i = 0; i < ServiceProfile.getLength(); i++) {
		            Node node = ServiceProfile.item(i);
		            name = node.getNodeName();
		            ValueNode = node.getChildNodes();
		            if (ValueNode != null && ValueNode.getLength() != 0) {
			            TextNode = ValueNode.item(0);
			            value = TextNode.getNodeValue();
		            } else {
		            	value = "";
		            }
		            // Service settings
		            if (name.contentEquals("sip_proxy")) {
			            Csettings.setSipProxy(value);
		            } else if (name.contentEquals("sip_outbound_proxy")) {
			            Csettings.setSipOutboundProxy(value);
		            } else if (name.contentEquals("sip_expiry_time")) {
		            	timeout = Integer.parseInt(value);
			            Csettings.setSipRegistrationTimeout(timeout);
		            } else if (name.contentEquals("sip_transport_type")) {
			            // Values other than UDP, TCP or TLS leave the current transport mode
			            // unchanged; the same holds for unknown dtmf_mode values.
			            if (value.equals("UDP")) {
				            Csettings.setTransportMode(0);
			            } else if (value.equals("TCP")) {
				            Csettings.setTransportMode(1);
			            } else if (value.equals("TLS")) {
				            Csettings.setTransportMode(2);
			            }
		            } else if (name.contentEquals("srtp_enabled")) {
			            // Only the exact text "YES" enables SRTP (mode 2); any other value,
			            // including "", sets it to 0.
			            if (value.equals("YES")) {
				            Csettings.setTransportSRTPUse(2);
			            } else {
				            Csettings.setTransportSRTPUse(0);
			            }
		            } else if (name.contentEquals("dtmf_mode")) {
			            if (value.equals("RTP_INBAND")) {
				            Csettings.setDtmfMode(0);
			            } else if (value.equals("RTP_OUT-OF-BAND")) {
				            Csettings.setDtmfMode(1);
			            } else if (value.equals("RTP_SIP_INFO")) {
				            Csettings.setDtmfMode(2);
			            }
		            } else if (name.contentEquals("native_mode")) {
		            	boolean native_mode = false;
		            	// Do not set native mode ON if device has no telephony feature.
		            	if (value.equals("YES") && PlatformInfo.hasTelephonyFeature(UniPhoneService.getInstance())) {
			            	native_mode = true;
		            	}
		            	// Set settings if UniPhone Service is available.
		            	UniPhoneService service = UniPhoneService.getInstance();
		            	if (service != null) {
		            		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
		            		SharedPreferences.Editor editor = prefs.edit();
		            		editor.putBoolean("native_mode", native_mode);
		            		editor.commit();
		            	}
		            } else {
		            	// n/a
		            }
	            }
	        }
        } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	/**
	 * Returns the lowercase hex MD5 of the string's default-charset bytes, 32 characters long, or
	 * null if MD5 is unavailable.
	 */
	private String MD5(String md5) {
		String s = null;
		try {
		    java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
		    byte[] array = md.digest(md5.getBytes());
		    StringBuffer sb = new StringBuffer();
		    for (int i = 0; i < array.length; ++i) {
		      // OR-ing 0x100 forces three hex digits, and substring(1,3) drops the leading "1" to
		      // keep two zero-padded digits. For example, byte 0x0A becomes 0x10A, then "10a",
		      // then "0a".
		      sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
		   }
		    s = sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
		}
		return s;
	}

	@Override
	protected void requestSettings(final String smsCode, final String challenge, final Context baseContext, final boolean activate) {

		//the request runs on its own thread to avoid blocking the calling thread
		//(mainly its the GUI thread waiting for response)
		(new Thread(new Runnable() {
			// Builds the register URL, applies the received settings on success and reports the
			// outcome to callBack. activate is true for the wizard step and false for background
			// reactivation.
			public void run() {

			    int Result = 0;
			    
			    try {
	            	MessageDigest md5 = MessageDigest.getInstance("MD5");
	            	md5.reset();
			        // The proof sent to the server is MD5 of the trimmed Base64 of code+challenge.
			        // For example, code "123456" and challenge "abc" give "123456abc", then
			        // "MTIzNDU2YWJj", which is then hashed. trim removes the line break that
			        // Base64.DEFAULT appends.
			        String shash = (smsCode + challenge);
			        String out = Base64.encodeToString(shash.getBytes(),Base64.DEFAULT).trim();
			        String hashme = MD5(out);

					String sUrl;
					// The wizard registers the number the user entered under activate/register.
					// Reactivation uses the stored SIP number without "+" under register.
					if (activate) {
					    if (InternalConfiguration) {
					    	sUrl = sInternalServer+"activate/register"+"/"+m_sEnteredPhonenumber;
					    } else {
					    	sUrl = sExternalServer+"activate/register"+"/"+m_sEnteredPhonenumber;
					    }					
					} else {
					    if (InternalConfiguration) {
					    	sUrl = sInternalServer+"register"+"/"+Csettings.getSipNumber().replace("+", "");
					    } else {
					    	sUrl = sExternalServer+"register"+"/"+Csettings.getSipNumber().replace("+", "");
					    }
					}
			        
				    sUrl = sUrl+"/"+hashme;
			        
			    	// Appends client details as path segments. Spaces in the app name and model
			    	// become hyphens so each stays one segment; for example, an app name "Uni
			    	// Phone" becomes "Uni-Phone". The segments are:
			    	// vendor-name-version-versioncode, "Android-" plus the OS version, the device
			    	// model and ANDROID_ID.
			    	sUrl = sUrl+"/"+BuildInfoUtils.getAppVendorName();
			    	sUrl = sUrl+"-"+BuildInfoUtils.getAppName().replaceAll(" ","-");
			    	sUrl = sUrl+"-"+BuildInfoUtils.getAppVersion();
			    	sUrl = sUrl+"-"+BuildInfoUtils.getAppVersionCode();
			    	sUrl = sUrl+"/"+"Android-"+PlatformInfo.getOSVersion();
			    	sUrl = sUrl+"/"+Build.MODEL.replaceAll(" ","-");
			    	sUrl = sUrl+"/"+Settings.Secure.getString(baseContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			        
			    	HttpClient httpclient = new DefaultHttpClient();
				    HttpGet httpget = new HttpGet(sUrl);
		        	try {
				        HttpResponse response = httpclient.execute(httpget);
				        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					        HttpEntity Entity = response.getEntity();
					        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					        DocumentBuilder db = dbf.newDocumentBuilder();
					        Document doc = db.parse(new InputSource(Entity.getContent()));
					        doc.getDocumentElement().normalize();
		                	Result = GetOperationCode(doc);
					        // Settings are applied only on RESPONSE_OK. When the hash is unchanged
					        // during reactivation, the profiles are skipped, but the registration
					        // periods were already stored by GetRegistrationSettings.
					        if (Result == RESPONSE_OK) {
					        	// This value is read again by callBack in
					        	// WAITFORREGISTERCLIENTSETTINGSOK to decide whether the engine
					        	// must be reinitialized.
					        	reinitializeEngine = GetRegistrationSettings(doc);
					        	if (reinitializeEngine || activate) {
							        ApplyUserProfile(doc);
							        ApplyServiceProfile(doc);
							        Csettings.setProvisionedAppVersion(BuildInfoUtils.getAppVersion());
					        	}
					        }
		                    // The challenge passed in is handed back unchanged; none is read from
		                    // this reply.
		                    callBack(Result, challenge);
		                } else {
		                    callBack(RESPONSE_HTTP_ERROR, null);
		                }
				        response.getEntity().consumeContent();	   
		        	} catch (Exception e) {
	        		    e.printStackTrace();
	        		    callBack(RESPONSE_HTTP_ERROR, null);
		        	}
			    } catch (Exception exception) {
	        	    // Failures before the request, such as while hashing or building the URL, end
	        	    // here without a callBack, so the waiting state stays as it was.
	        	    exception.printStackTrace();
		        } 
			}
		})).start();
	}


	@Override
	protected void unregister(String smsCode, Context baseContext) {
	}

	@Override
	protected void terminate(String smsCode, Context baseContext) {
	}

	/**
	 * Dispatches on the state that was set when the request started. A reply arriving in any other
	 * state is only logged. The method returns true in every case.
	 */
	@Override
	public boolean callBack(int result, String receivedChallenge){
		if(m_iCurrentWizardState == eProvisioningState.WAITFORSMSREQUESTOK){ 
			removeRequestTimeout();
			switch (result) {
			case RESPONSE_OK:
				m_iCurrentWizardState = eProvisioningState.INPUTSMSCODE;
				// The challenge is kept for the settings request made when the user submits the
				// SMS code.
				challenge = receivedChallenge;
				pushGUIUpdate();
				break;
			case RESPONSE_ACCOUNT_NOT_FOUND:
				// The message for an unknown account includes the vendor name, and the user is
				// sent back to re-enter the number.
				m_sLastError = m_context.getString(R.string.wizard_provisionresponse_foregin_number,BuildInfoUtils.getAppVendorName());
				m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
				pushGUIUpdate();
				break;
			case RESPONSE_MAX_NO_ACTIVATION_REACHED:
				m_sLastError = m_context.getString(R.string.wizard_provisionresponse_blocked_number);
				m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
				pushGUIUpdate();
				break;
			default:
				UniPhoneLog.i(LOG_TAG,"Unexpected repsonse on SMS request!");
				m_sLastError = m_context.getString(R.string.wizard_provisionresponse_getsmscode_invalid_serveresponse);
				m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
				pushGUIUpdate();
				break;
			}
		} else if(m_iCurrentWizardState == eProvisioningState.WAITFORREQUESTCLIENTSETTINGSOK){
			removeRequestTimeout();
			switch (result) {
			case RESPONSE_OK:
				UniPhoneLog.i(LOG_TAG,"WS: GetClientSettings OK (256)");
			
				//Save the SMSCode in phone's settingsdatabase
				Csettings.setProvisioningCode(m_sEnteredSMSCode);
			
				m_iCurrentWizardState = eProvisioningState.DONE;
			
				m_FailedAttempts=0;
				// The engine is initialized only after the wizard's settings have been written
				// into Csettings by requestSettings.
				Cphone.phoneInitialize();
				pushGUIUpdate();
				break;
			case RESPONSE_AUTHENTICATION_FAILED:
				m_sLastError = m_context.getString(R.string.wizard_provisionresponse_invalid_sms);
				m_iCurrentWizardState = eProvisioningState.INPUTSMSCODE;
				pushGUIUpdate();
				break;
			case RESPONSE_MAX_NO_FAULTY_ACTIVATIONS_REACHED:
				m_sLastError = m_context.getString(R.string.wizard_provisionresponse_blocked_sms);
				m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
				pushGUIUpdate();
				break;
			default:
				UniPhoneLog.i(LOG_TAG,"Unexpected repsonse on SETTINGS request!");
				m_sLastError = m_context.getString(R.string.wizard_provisionresponse_getsettings_invalid_serveresponse);
				m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
				pushGUIUpdate();
				break;
			}
		} else if (m_iCurrentWizardState == eProvisioningState.WAITFORCHALLENGEOK) {
			// Reactivation continues only while VoIP login is enabled. Otherwise it returns to
			// REACTIVATION_REQUESTED and waits for the delayed retry.
			if (Csettings.isVoipLoginEnabled()) {
				switch (result) {
				case RESPONSE_OK:
					// The state changes before requestSettings starts its thread so its reply is
					// routed to the next branch. The fresh challenge is combined with the stored
					// code, and activate is false.
					m_iCurrentWizardState = eProvisioningState.WAITFORREGISTERCLIENTSETTINGSOK;
					requestSettings(Csettings.getProvisioningCode(), receivedChallenge, m_appContext, false);
					break;
				case RESPONSE_ACCOUNT_NOT_FOUND:
					// An unknown account clears the proxy and disables login before the wizard is
					// restarted in REACTIVATION_BLOCKED.
					Csettings.setSipProxy("");
					Csettings.setVoipLoginEnabled(false);
					m_iCurrentWizardState = eProvisioningState.REACTIVATION_BLOCKED;
					m_mainViewCommunicator.RestartProvisioningWizard();
					break;
				default:
					m_iCurrentWizardState = eProvisioningState.REACTIVATION_REQUESTED;
					// Try again both for RESPONSE_HTTP_ERROR (eg. no connection) or RESPONSE_UNKNOWN_ERROR
					PostDelayRetryProvisioning();
					break;			
				}
			} else {
				m_iCurrentWizardState = eProvisioningState.REACTIVATION_REQUESTED;
				// Try again both for RESPONSE_HTTP_ERROR (eg. no connection) or RESPONSE_UNKNOWN_ERROR
				PostDelayRetryProvisioning();
			}			
		} else if(m_iCurrentWizardState == eProvisioningState.WAITFORREGISTERCLIENTSETTINGSOK){
			switch (result) {
			case RESPONSE_OK:
				m_iCurrentWizardState = eProvisioningState.DONE;
				m_FailedAttempts=0;
				// reinitializeEngine is false when the server's settings hash matched the stored
				// one, so an unchanged configuration keeps the running engine.
				if (reinitializeEngine) {
					// Initialize SIP engine with new settings.
					m_mainViewCommunicator.ReinitializePhoneEngine();
				}
				break;
			case RESPONSE_AUTHENTICATION_FAILED:
				Csettings.setSipProxy("");
				Csettings.setVoipLoginEnabled(false);
				m_iCurrentWizardState = eProvisioningState.REACTIVATION_BLOCKED;
				m_mainViewCommunicator.RestartProvisioningWizard();
				break;
			default:
				m_FailedAttempts++;
				// The threshold comes from registration_deactivate_failed_attempts. With a
				// threshold of 3, the first two failures retry and the third blocks and resets the
				// counter to 0. An OK reply also resets it.
				if (m_FailedAttempts >= Csettings.getProvisioningRegistrationDeactivateFailedAttempts()){
					m_iCurrentWizardState = eProvisioningState.REACTIVATION_BLOCKED;
					m_mainViewCommunicator.RestartProvisioningWizard();
					m_FailedAttempts=0;
					break;
				} else {
					m_iCurrentWizardState = eProvisioningState.REACTIVATION_REQUESTED;
					// Try again both for RESPONSE_HTTP_ERROR (eg. no connection) or RESPONSE_UNKNOWN_ERROR
					PostDelayRetryProvisioning();
					break;
				}
			}
		} else {
			UniPhoneLog.i(LOG_TAG,"Got serverresponse while not waiting for one!");
		}
		return true;
	}

	@Override
	public void wizardPerformAction(eProvisioningState origin, Map<String,String> stepdata, Context baseContext){

		// Every step except NOT_INITIALIZED needs a connection. Without one, only the warning is
		// shown and the state is left as it was, so the user can repeat the step.
		if (m_iCurrentWizardState != eProvisioningState.NOT_INITIALIZED && 
				LocationTracker.IsConnected(m_context)==ConnectionType.NONE) {
			m_sLastError = m_context.getString(R.string.wizard_warn_no_wifi);
			pushGUIUpdate();
		} else {
			switch(origin){
			case DONE:
				UniPhoneLog.d(LOG_TAG,"WizardLogic - wizardPerformAction wizard_done");
				m_sLastError = "";
				m_sEnteredSMSCode = "";
				// The entered code is cleared so a later SMS can again be auto-filled by
				// onReceive.
				m_iCurrentWizardState = eProvisioningState.EXIT;
				pushGUIUpdate();
				break;
			case REACTIVATION_BLOCKED:
				m_sLastError = m_context.getString(R.string.wizard_provisioning_failed);
				m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
				pushGUIUpdate();
				break;
			case EXIT:
				//do not change m_iCurrentWizardState
				m_bIsRunning = false;
				UniPhoneLog.d(LOG_TAG,"Wizard exit! running set to false!");
				break;
			case NOT_INITIALIZED:
				UniPhoneLog.d(LOG_TAG,"WizardLogic - wizardPerformAction wizard_notinitialized");
				// A stored SIP number means an earlier provisioning existed, so the user is told
				// it failed before entering a number again.
				if (Csettings.getSipNumber().length()>0){
					m_sLastError = m_context.getString(R.string.wizard_provisioning_failed);
				}
				m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
				pushGUIUpdate();
				break;
			case WELCOME:
				UniPhoneLog.d(LOG_TAG,"WizardLogic - wizardPerformAction wizard_welcome");
				m_sLastError = "";
				if("OK".equals(stepdata.get("ACTION"))){
					m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
					pushGUIUpdate();
				}
				break;
			case INPUTPHONENUMBER:
				UniPhoneLog.d(LOG_TAG,"WizardLogic - wizardPerformAction wizard_inputphonenumber");
				m_sLastError ="";
				m_sEnteredSMSCode="";
				m_sEnteredPhonenumber=stepdata.get("PHONENUMBER");
				// A rejected number keeps the state so the user stays on the input step with an
				// error.
				if (!validatePhonenumber(m_sEnteredPhonenumber)) {
					m_sLastError = m_context.getString(R.string.wizard_invalid_phonenumber);
					pushGUIUpdate();
					break;  // don't touch state
				}
				// The SMS receiver is registered before the request so the code SMS can be caught
				// by onReceive.
				registerSmsReceiver();
				// The state is set before requestSMSCode starts its thread, so callBack recognizes
				// the reply.
				m_iCurrentWizardState = eProvisioningState.WAITFORSMSREQUESTOK;
				switch (m_iWizardAction) {
				case REGISTER:
					//Request SMS Code here.
					requestSMSCode(m_sEnteredPhonenumber);
					break;
				case UNREGISTER:
					requestSMSCode(m_sEnteredPhonenumber);
					break;
				case TERMINATE:
					requestSMSCode(m_sEnteredPhonenumber);
					break;
				default:
					break;
				}
				startRequestTimeout();
				pushGUIUpdate();
				break;
			case INPUTSMSCODE:
				UniPhoneLog.d(LOG_TAG,"WizardLogic - wizardPerformAction wizard_inputsmscode");
				// The receiver is removed once a code is submitted, whether typed or filled in
				// automatically.
				unregisterSmsReceiver();
				//reset error message
				m_sLastError ="";
				m_sEnteredSMSCode = stepdata.get("SMSCODE");
				if (!validateSMSCode(m_sEnteredSMSCode)) {
					m_sLastError = m_context.getString(R.string.wizard_invalid_sms_code);
					pushGUIUpdate();
					break;  // don't touch state
				}
				m_iCurrentWizardState = eProvisioningState.WAITFORREQUESTCLIENTSETTINGSOK;
				switch (m_iWizardAction) {
				case REGISTER:
					//Request settings here.
					requestSettings(m_sEnteredSMSCode, challenge, baseContext, true);
					break;
				case UNREGISTER:
					unregister(m_sEnteredSMSCode, baseContext);
					break;
				case	TERMINATE:
					terminate(m_sEnteredSMSCode, baseContext);
					break;
				default:
					break;
				}
				startRequestTimeout();
				
				pushGUIUpdate();
				break;
			default:
				UniPhoneLog.d(LOG_TAG,"An Error ocurred within Example provisioning wizard.");
			}// END_SWITCH
		}
	}
	//**********************************************************************
	
	//**********************************************************************
	//SMS Receiver

	@Override
	public void onReceive(Context aContext, Intent aIntent)
	{
		// If we have an intent, find out the action used to generate such one
		if (aContext == null || aIntent.getAction() == null || aIntent.getExtras() == null) {
			UniPhoneLog.d(LOG_TAG,"SMS message intent recieved but incomplete!");
			return;
		}
		// Ignores intents without a context, an action or extras before reading the PDU array.
		String sAction = aIntent.getAction();
		UniPhoneLog.d(LOG_TAG,"action="+sAction);

		if (sAction.equals(android.provider.Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
		{

			// Only the first PDU is decoded, so a message split over several parts is read from
			// its first part only.
			SmsMessage shortMessage = SmsMessage.createFromPdu((byte[]) ((Object[]) aIntent.getExtras().get("pdus"))[0]);
	        
	        String sOriginatingAddress = shortMessage.getOriginatingAddress();
	        UniPhoneLog.d(LOG_TAG,"SMS message sender: "+sOriginatingAddress);
	    	// Check if sender = registered sender number within the filter.
	    	if (sOriginatingAddress != null && sOriginatingAddress.equals(RECEIVED_SMS_SENDER)){

	    		// Get SMS message text...
	    		String sMessageBody = shortMessage.getDisplayMessageBody();
	        // Auto-submits only while no code has been entered and the body has the exact code
	        // length. m_sEnteredSMSCode is cleared when the number is entered and set on
	        // submission, so only the first matching SMS per request is used.
	        UniPhoneLog.d(LOG_TAG,"SMS message text received");
	    		
	    		// If sms code is empty, we might assume recieved sms is the code...
	    		if ((m_sEnteredSMSCode == null || m_sEnteredSMSCode.length() == 0) &&
	    				sMessageBody.length() >= MIN_SMSCODE_LENGTH && 
	    				sMessageBody.length() <= MAX_SMSCODE_LENGTH) {
	    			// Automatically do next onScreenNext event!
	        		UniPhoneLog.d(LOG_TAG, "Automatically continue using the received SMS code!");
					// Submits the code through the same INPUTSMSCODE step as the UI, including
					// validation, the state change and the settings request.
					Map<String, String> stepdata = new HashMap<String, String>();
					stepdata.put("ACTION","OK");
					stepdata.put("SMSCODE",sMessageBody);
	        		wizardPerformAction(eProvisioningState.INPUTSMSCODE, stepdata, aContext);
	    		}
	    	}
		}
	}

}
