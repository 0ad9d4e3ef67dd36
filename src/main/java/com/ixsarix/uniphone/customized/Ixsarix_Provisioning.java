/*
 * Runs a state-machine wizard that provisions a SIP phone client from a remote server, either by a
 * fresh SMS activation or by a silent re-registration of an already provisioned number. User steps
 * enter through wizardPerformAction, which sets m_iCurrentWizardState to a waiting state and
 * starts a background HTTP GET (requestSMSCode, requestChallenge or requestSettings). Each request
 * parses the XML reply and reports its operation code to callBack, which picks its branch from the
 * current wizard state. The fresh path runs phone number, then SMS request, then SMS code (typed,
 * or filled in by onReceive), then settings request, then DONE. The reactivation path runs
 * UpdateProvisioningConfiguration, then challenge, then settings with activate set to false. The
 * challenge, the entered SMS code and reinitializeEngine are kept in fields between these calls,
 * so each waiting state must be set before its request is started.
 */
package com.ixsarix.uniphone.customized;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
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
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Singleton wizard implementation; most state (m_iCurrentWizardState, m_context,
 * m_sEnteredPhonenumber and so on) lives in the Provisioning base class and is shared by the UI
 * thread and the request threads.
 */
public class Ixsarix_Provisioning extends Provisioning {
	private static final String LOG_TAG = "NorthwindProvisioning";
    /**
     * An incoming SMS is used for auto-fill only when its originating address equals this string
     * exactly; a numeric sender address never matches.
     */
    protected final static String RECEIVED_SMS_SENDER = "Northwind";

	/**
	 * Challenge returned with the SMS-code response; stored by callBack and handed to
	 * requestSettings when the user submits the SMS code.
	 */
	private String challenge;

	/**
	 * Server result codes, compared against the parsed operationCode element; RESPONSE_HTTP_ERROR
	 * is produced locally for non-200 replies or exceptions. A missing or unparsable operationCode
	 * gives 0, which matches none of these and lands in callBack's default branches.
	 */
	private final int RESPONSE_OK = 1;
    private final int RESPONSE_ACCOUNT_NOT_FOUND = 3;
	private final int RESPONSE_DB_CONNECTION_FAILED = 4;
	private final int RESPONSE_AUTHENTICATION_FAILED = 5;
	private final int RESPONSE_MAX_NO_ACTIVATION_REACHED = 6;
	private final int RESPONSE_MAX_NO_FAULTY_ACTIVATIONS_REACHED = 7;
	private final int RESPONSE_UNKNOWN_ERROR = 10;
	private final int RESPONSE_HTTP_ERROR = 11;

	/**
	 * Inclusive bounds used by validateMSISDN: a number of 5 to 18 characters passes, so "1234" is
	 * too short and a 19-character number is too long.
	 */
	private final int MIN_MSISDN_LENGTH = 5;
	private final int MAX_MSISDN_LENGTH = 18;

	/**
	 * Minimum and maximum are equal, so an SMS code must be exactly six characters long, both for
	 * manual entry and for the auto-filled SMS body.
	 */
	protected final int MIN_SMSCODE_LENGTH = 6;
	protected final int MAX_SMSCODE_LENGTH = 6;


    /**
     * Written by requestSettings from GetRegistrationSettings and read by callBack in
     * WAITFORREGISTERCLIENTSETTINGSOK to decide whether the phone engine restarts after a silent
     * re-registration.
     */
    private boolean reinitializeEngine = true;

	
	/**
	 * Base URLs for all requests; InternalConfiguration chooses between them, and each request
	 * appends path segments directly, so both must end with a slash.
	 */
	final String sExternalServer = "https://provisioning.northwind.example/provisioning_fe/rest/v3/client/";
	final String sInternalServer = ServerAddress("http://192.168.0.203:8080/provisioning_fe/rest/v3/client/");

	/**
	 * Private so instances come only from getInstance.
	 */
	private Ixsarix_Provisioning() {

	}

	/**
	 * Double-checked locking: the unsynchronized test skips the lock once s_instance exists, and
	 * the second test inside the lock stops two racing threads from both constructing.
	 */
	public static ICustomerProvisioningAPI getInstance() {
		if (s_instance == null) {
			synchronized (Ixsarix_Provisioning.class) {
				// Double check
				if (s_instance == null) {
					s_instance = new Ixsarix_Provisioning();
				}
			}
		}

		return s_instance;
	}
	
	@Override
	public boolean GUI_HasCountrySelection() {
		return false;
	}
	
	@Override
	public boolean GUI_HasCountryPrefix() {
		return false;
	}
	
	@Override
	public boolean GUI_HasTestCall() {
		return true;
	}
	
	@Override
	public String GetCountryCode() {
		return "";
	}
	
	/**
	 * Check if a phonenumber is valid.
	 * @param msisdn Phonenumber to check
	 * @throws PhonenumberToLongException Phonenumber is to long
	 * @throws PhonenumberToShortException Phonenumber is to short
	 */
	@Override
	protected void validateMSISDN( String msisdn ) throws PhonenumberToLongException, PhonenumberToShortException {
		// A null msisdn throws NullPointerException here rather than a length exception; the long
		// check runs first, though no length can fail both.
		int length = msisdn.length();
		if (length > MAX_MSISDN_LENGTH) throw new PhonenumberToLongException();
		if (length < MIN_MSISDN_LENGTH) throw new PhonenumberToShortException();
	}	


	@Override
	public boolean UpdateProvisioningConfiguration(Context appContext, MainViewCommunicator mainView) {
		// Stores the contexts and view communicator that callBack and wizardPerformAction use
		// later for strings, connectivity checks and wizard restarts.
		m_context = appContext;
		m_appContext = appContext.getApplicationContext();
		m_mainViewCommunicator = mainView;

		SetServerMode();

		boolean requireActivation = false;

		// With no stored SIP settings the wizard is reset to NOT_INITIALIZED and false is
		// returned, so a fresh activation is needed.
		if (!Csettings.isSipSettingsEmpty())
		{
			switch( m_iCurrentWizardState )
			{			
				// State is switched before the request starts because callBack chooses its branch
				// by state and the worker thread may answer at any time; the plus sign is
				// stripped, so "+441234567" is sent as "441234567".
				case REACTIVATION_REQUESTED:
					m_iCurrentWizardState = eProvisioningState.WAITFORCHALLENGEOK;
					requestChallenge( Csettings.getSipNumber().replace("+", ""));
                    requireActivation = true;
					break;

				// A reactivation already in progress still reports that activation is required;
				// every other state leaves requireActivation false.
				case WAITFORCHALLENGEOK:
                    requireActivation = true;
					break;

				case WAITFORREGISTERCLIENTSETTINGSOK:
                    requireActivation = true;
					break;
			}
		}else{
			m_iCurrentWizardState = eProvisioningState.NOT_INITIALIZED;
		}

        return requireActivation;
    }


	@Override
	public boolean validateSMSCode(String smscode) {
		// Both the null and empty checks return before the length tests; with MIN and MAX both 6,
		// only six-character strings return true.
		if( smscode == null) return false;
		if( smscode.compareTo("") == 0) return false;
		if( smscode.length() < this.MIN_SMSCODE_LENGTH ) return false;
		if( smscode.length() > this.MAX_SMSCODE_LENGTH ) return false;
		return true;
	}

    /**
     * Runs on its own thread; builds base + "challenge/" + number, and on a 200 reply passes the
     * operation code and challenge to callBack. Any other status or any exception reports
     * RESPONSE_HTTP_ERROR, which in WAITFORCHALLENGEOK leads to a delayed retry.
     */
    @Override
    protected void requestChallenge(final String phonenumber) {
        new Thread(new Runnable() {
            public void run() {
                String sUrl;

                if (InternalConfiguration){
                    sUrl = sInternalServer + "challenge/" + phonenumber;
                } else {
                    sUrl = sExternalServer + "challenge/" + phonenumber;
                }

                HttpClient client = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(sUrl);

                try {
                    HttpResponse response = client.execute(httpGet);
                    StatusLine status = response.getStatusLine();
                    int statusCode = status.getStatusCode();

                    if( statusCode == HttpStatus.SC_OK){
                        HttpEntity Entity = response.getEntity();

                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(new InputSource(Entity.getContent()));
                        // normalize merges adjacent text nodes so that the first child of each
                        // element read later holds the full value.
                        doc.getDocumentElement().normalize();

                        int opCode = GetOperationCode(doc);
                        String challenge = GetChallenge(doc);

                        callBack(opCode, challenge);

                    }else{
                        // Challenge request failed
                        callBack(RESPONSE_HTTP_ERROR, null);
                    }

                    // Consuming the entity releases the connection; it runs for both status
                    // branches, but is skipped when an exception is thrown.
                    response.getEntity().consumeContent();
                }catch( Exception ex ) {
                    ex.printStackTrace();
                    callBack(RESPONSE_HTTP_ERROR, null);
                }
			}
		}).start();
    }

    
    /**
     * Requests the activation SMS at base + "activate/" + number on a background thread; the same
     * reply carries the challenge that callBack stores for the later settings request. Only a 200
     * reply leads to a callBack here; other statuses and exceptions are only printed.
     */
    @Override
    protected void requestSMSCode(final String phonenumber) {
		new Thread(new Runnable() {
			public void run() {
                String sUrl;

                if (InternalConfiguration){
                    sUrl = sInternalServer + "activate" + "/" + phonenumber;
                } else {
                    sUrl = sExternalServer + "activate" + "/" + phonenumber;
                }

				HttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(sUrl);

				try{
					HttpResponse response = client.execute(httpGet);
					StatusLine status = response.getStatusLine();
					int statusCode = status.getStatusCode();

					if( statusCode == HttpStatus.SC_OK){
						HttpEntity Entity = response.getEntity();

				        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				        DocumentBuilder db = dbf.newDocumentBuilder();
				        Document doc = db.parse(new InputSource(Entity.getContent()));
				        doc.getDocumentElement().normalize();
				        
				        int opCode = GetOperationCode( doc );
				        String challenge = GetChallenge(doc);
				        
				        callBack( opCode, challenge );
				    }
					
					response.getEntity().consumeContent();
				}catch( Exception ex ){
					ex.printStackTrace();
				}
			}
		}).start();
    }

    /**
     * Reads the first operationCode element's first text child as an int; a missing element, an
     * empty element (null child) or non-numeric text is caught and yields 0. For example,
     * <operationCode>5</operationCode> gives 5, the authentication-failed code.
     */
    private int GetOperationCode( Document doc ){
    	int Result = 0;
    	try{
	        NodeList nodes = doc.getElementsByTagName("operationCode");
	        if( nodes.getLength() > 0){
	        	Node TextNode = nodes.item(0).getChildNodes().item(0);
	        	String value = TextNode.getNodeValue();
	        	Result = Integer.parseInt(value);
	        }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return Result;    	
    }

    
    /**
     * Returns false only when a hashcode element is present, the stored hash is non-empty and both
     * are equal; otherwise the received hash is saved and true is returned, also when no hashcode
     * element exists. For example, stored "abc" and received "abc" gives false, while stored ""
     * always gives true. The three period settings are saved independently of the hash result; a
     * parse error stops at that point and keeps any values already saved.
     */
    private boolean GetRegistrationSettings( Document doc ){
    	/*
    	 * Returns true if the hashcode is set to a different value
    	 */
    	
    	boolean Result = true;
    	try{
	        NodeList nodes = doc.getElementsByTagName("hashcode");
	        if( nodes.getLength() > 0){
	        	Node TextNode = nodes.item(0).getChildNodes().item(0);
	        	String value = TextNode.getNodeValue();
	        	
	        	String hash = Csettings.getProvisioningHashCode();
	        	if( hash.length() > 0 && value.equals(hash)){
	        		Result = false;
	        	}else{
	        		Csettings.setProvisioningHashCode(value);
	        	}
	        }
	        
	        nodes = doc.getElementsByTagName("registration_period");
	        if( nodes.getLength() > 0){
	        	Node TextNode = nodes.item(0).getChildNodes().item(0);
	        	String value = TextNode.getNodeValue();
	        	int nValue = Integer.parseInt(value);
	        	Csettings.setProvisioningRegistrationPeriod(nValue);	        	
	        }
	        nodes = doc.getElementsByTagName("registration_retry_period");
	        if( nodes.getLength() > 0){
	        	Node TextNode = nodes.item(0).getChildNodes().item(0);
	        	String value = TextNode.getNodeValue();
	        	int nValue = Integer.parseInt(value);
	        	Csettings.setProvisioningRegistrationRetryPeriod(nValue);	        	
	        }
	        nodes = doc.getElementsByTagName("registration_deactivate_failed_attempts");
	        if( nodes.getLength() > 0){
	        	Node TextNode = nodes.item(0).getChildNodes().item(0);
	        	String value = TextNode.getNodeValue();
	        	int nValue = Integer.parseInt(value);
	        	Csettings.setProvisioningRegistrationDeactivateFailedAttempts(nValue);	        	
	        }	        
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return Result;    	
    }
    
    
    /**
     * Returns the text of the first challenge element, or null when it is missing or has no text.
     */
    private String GetChallenge( Document doc ){
    	String Result = null;
    	
    	try{
	        NodeList nodes = doc.getElementsByTagName("challenge");
	        if( nodes.getLength() > 0){
	        	Node TextNode = nodes.item(0).getChildNodes().item(0);
	        	Result = TextNode.getNodeValue();
	        }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return Result;   	
    }
    
    
	/**
	 * Copies the three SIP account fields from the children of the first useraccount element into
	 * Csettings; a child with no content gives "", and unknown names and whitespace text nodes
	 * (named "#text") are skipped. An exception ends the loop, keeping any values already written.
	 */
	private void ApplyUserProfile( Document doc ){
		try{
	        NodeList nodes = doc.getElementsByTagName("useraccount");
	        if( nodes.getLength() > 0){
	        	NodeList UserProfile = nodes.item(0).getChildNodes();
	        	for( int i = 0; i < UserProfile.getLength(); ++i ){
	        		Node node = UserProfile.item(i);
	        		String name = node.getNodeName();
	        		NodeList ValueNode  = node.getChildNodes();
	        		String value;
	        		if( ValueNode == null || ValueNode.getLength() == 0 ){
	        			value = "";
	        		}else{
		        		Node NodeValue = ValueNode.item(0);
		        		value = NodeValue.getNodeValue();
	        		}
	        		if( name.contentEquals("sip_username")){
	        			Csettings.setSipUser( value );
	        		}else if( name.contentEquals("sip_password")){
	        			Csettings.setSipPassword( value );
	        		}else if( name.contentEquals("sip_authentication_user")){
	        			Csettings.setSipAuthenticationUser( value );
	        		}
	        	}
	        }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
 	
	}
	
	/**
	 * Maps service-profile elements onto Csettings. Because the whole loop sits in one try, a
	 * non-numeric sip_expiry_time throws and skips every element after it. Transport and DTMF
	 * values outside the listed strings leave the current setting unchanged, while srtp_enabled
	 * turns SRTP off for any value but "YES", including "".
	 */
	private void ApplyServiceProfile( Document doc ){
		try{
	        NodeList nodes = doc.getElementsByTagName("serviceprofile");
	        if( nodes.getLength() > 0){
	        	NodeList ServiceProfile = nodes.item(0).getChildNodes();
	        	for( int i = 0; i < ServiceProfile.getLength(); ++i ){
	        		Node node = ServiceProfile.item(i);
	        		String name = node.getNodeName();
	        		NodeList ValueNode  = node.getChildNodes();
	        		String value;
	        		if( ValueNode == null || ValueNode.getLength() == 0 ){
	        			value = "";
	        		}else{
		        		Node NodeValue = ValueNode.item(0);
		        		value = NodeValue.getNodeValue();
	        		}
	        		if( name.contentEquals("sip_proxy")){
	        			Csettings.setSipProxy( value );
	        		}else if( name.contentEquals("sip_outbound_proxy")){
	        			Csettings.setSipOutboundProxy( value );
	        		}else if( name.contentEquals("sip_expiry_time")){
	        			// The value is assumed to be in whatever unit setSipRegistrationTimeout
	        			// expects; it is passed through without conversion.
	        			int timeout = Integer.parseInt(value);
	        			Csettings.setSipRegistrationTimeout( timeout );
	        		}else if( name.contentEquals("sip_transport_type")){
	        			if( value.equals("UDP")){
		        			Csettings.setTransportMode( 0 );	        				
	        			}else if( value.equals("TCP")){
		        			Csettings.setTransportMode( 1 );
	        			}else if( value.equals("TLS")){
		        			Csettings.setTransportMode( 2 );
	        			}	        			
            		}else if( name.contentEquals("srtp_enabled")){
	        			if( value.equals("YES")){
		        			Csettings.setTransportSRTPUse(2); // SRTP mandatory	        				
	        			}else{
		        			Csettings.setTransportSRTPUse(0); // SRTP disabled
	        			}
            		}else if( name.contentEquals("dtmf_mode")){
	        			if( value.equals("RTP_INBAND")){
		        			Csettings.setDtmfMode(0);
	        			}else if( value.equals("RTP_OUT-OF-BAND")){
		        			Csettings.setDtmfMode(1);
	        			}else if( value.equals("RTP_SIP_INFO")){
		        			Csettings.setDtmfMode(2);
	        			}
            		}else if( name.contentEquals("native_mode")){
                        // native_mode ends up true only when the server says "YES" and the device
                        // reports telephony; it is written to the default shared preferences, and
                        // the write is skipped if no service instance exists.
                        boolean native_mode = false;

                        if( value.equals("YES")) {
                            native_mode = PlatformInfo.hasTelephonyFeature( UniPhoneService.getInstance());
                        }

                        UniPhoneService service = UniPhoneService.getInstance();
                        if( service != null ) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( service );
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("native_mode", native_mode);
                            editor.commit();
                        }
                    }
	        	}
	        }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
 	
	}

	
	/**
	 * Returns the lowercase hex MD5 of the string's default-charset bytes, or null if MD5 is
	 * unavailable. OR-ing 0x100 forces three hex digits so substring(1,3) keeps two with a leading
	 * zero: byte 0x0a becomes "10a", then "0a".
	 */
	private String MD5(String md5) {
		String result = null;
		try {
			MessageDigest md =
			MessageDigest.getInstance("MD5");
			byte[] array = md.digest(md5.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			}		
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return result;
	}
	
	
    /**
     * Builds the authentication hash from the SMS code and challenge, sends it with client
     * details, and on success stores the returned settings. activate chooses the first-time path
     * with the entered number or the re-registration path with the stored SIP number minus its
     * plus sign. Non-200 replies and exceptions report RESPONSE_HTTP_ERROR.
     */
    @Override
    protected void requestSettings(final String smsCode, final String  challenge, final Context baseContext, final boolean activate ) {
		new Thread(new Runnable() {
			public void run() {
				try{
                    final String code = smsCode;
                    final String challengeText = challenge;

			        MessageDigest md5 = MessageDigest.getInstance("MD5");
			        md5.reset();
			
			        // trim drops the trailing newline that Base64.DEFAULT appends, so the hash
			        // covers only the encoded text; for code "123456" and challenge "xyz" the MD5
			        // is taken of the Base64 of "123456xyz".
			        String out = Base64.encodeToString((code + challengeText).getBytes(), Base64.DEFAULT).trim();
		        	String hash = MD5(out);

                    String sUrl;

                    if( activate ) {
                        if (InternalConfiguration) {
                            sUrl = sInternalServer + "activate/register/" + m_sEnteredPhonenumber + "/" + hash;
                        } else {
                            sUrl = sExternalServer + "activate/register/" + m_sEnteredPhonenumber + "/" + hash;
                        }
                    }else{
                        if (InternalConfiguration) {
                            sUrl = sInternalServer + "register/" + Csettings.getSipNumber().replace("+", "") + "/" + hash;
                        } else {
                            sUrl = sExternalServer + "register/" + Csettings.getSipNumber().replace("+", "") + "/" + hash;
                        }
                    }

					/*
					 * Add UniPhone client related parameters to the url
					 */
		                
					sUrl += "/" + BuildInfoUtils.getAppVendorName();
					// Spaces are replaced with dashes in the name and model so each stays a single
					// URL path segment; the vendor name is appended as is.
					sUrl += "-" + BuildInfoUtils.getAppName().replaceAll(" ", "-");
                    sUrl += "-" + BuildInfoUtils.getAppVersion();
                    sUrl += "-" + BuildInfoUtils.getAppVersionCode();

					sUrl += "/Android-" + PlatformInfo.getOSVersion();
					sUrl += "/" + Build.MODEL.replaceAll(" ", "-") ;
					// The last path segment is the device's Settings.Secure ANDROID_ID.
					sUrl += "/" + Settings.Secure.getString(baseContext.getContentResolver(), Settings.Secure.ANDROID_ID); 	
						               
					HttpClient client = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(sUrl);
						
						
					HttpResponse response = client.execute(httpGet);
					StatusLine status = response.getStatusLine();
					int statusCode = status.getStatusCode();
		
					if( statusCode == HttpStatus.SC_OK){
						HttpEntity Entity = response.getEntity();
		
					          /*
					           * Response with user account and service profile settings
					           */
					        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					        DocumentBuilder db = dbf.newDocumentBuilder();
					        Document doc = db.parse(new InputSource(Entity.getContent()));
					        doc.getDocumentElement().normalize();
					        
					        int opCode = GetOperationCode( doc );
					        if( opCode == RESPONSE_OK ){
                                // Runs before the profiles are applied because it saves the new
                                // hash and periods, and its result decides whether the profiles
                                // are rewritten at all.
                                reinitializeEngine = GetRegistrationSettings(doc);
                                if (reinitializeEngine || activate){ // Only apply new settings when activating or if the webserver configuration differs from the settings currently in use
						            ApplyUserProfile( doc );
						            ApplyServiceProfile( doc );

                                    Csettings.setProvisionedAppVersion( BuildInfoUtils.getAppVersion());
                                }
					        }

					        // Passes the challenge parameter through for every parsed operation
					        // code; only RESPONSE_OK also wrote settings.
					        callBack( opCode, challenge );
					}else{
						// Settings request failed
						callBack( RESPONSE_HTTP_ERROR, null );
					}
                    response.getEntity().consumeContent();
				}catch( Exception ex ){
					ex.printStackTrace();
					callBack( RESPONSE_HTTP_ERROR, null );
				}
			}
		}).start();
    }

	@Override
	protected void unregister(String smsCode, Context baseContext)
	{
		
	}

	@Override
	protected void terminate(String smsCode, Context baseContext)
	{
		
	}
	
	/**
	 * Called from the request threads, so every branch runs off the UI thread and reports only
	 * through pushGUIUpdate or the view communicator. The branch is chosen by the wizard state set
	 * before the request; a reply arriving in any other state is only logged. Always returns true.
	 */
	@Override
	public boolean callBack( int Result, String receivedChallenge )
	{
		if( m_iCurrentWizardState == eProvisioningState.WAITFORSMSREQUESTOK )
		{
			// Pairs with the startRequestTimeout call made by wizardPerformAction when this
			// request was sent.
			removeRequestTimeout();
			switch( Result )
			{
				case RESPONSE_OK:
					m_iCurrentWizardState = eProvisioningState.INPUTSMSCODE;
					// Kept for the settings request sent when the user submits the SMS code.
					challenge = receivedChallenge;
					pushGUIUpdate();
					break;

				case RESPONSE_ACCOUNT_NOT_FOUND:
					// The vendor name from BuildInfoUtils is formatted into the message shown to
					// the user.
					m_sLastError = m_context.getString(R.string.wizard_provisionresponse_foregin_number, BuildInfoUtils.getAppVendorName());
					m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
					pushGUIUpdate();
					break;
					
				case RESPONSE_MAX_NO_ACTIVATION_REACHED:
					m_sLastError = m_context.getString(R.string.wizard_provisionresponse_blocked_number);
					m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
					pushGUIUpdate();
					break;
					
				default:
					UniPhoneLog.i( LOG_TAG, "Unexpected repsonse on SMS request!");
					m_sLastError = m_context.getString(R.string.wizard_provisionresponse_getsmscode_invalid_serveresponse);
					m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
					pushGUIUpdate();
					break;
			}
		}else if( m_iCurrentWizardState == eProvisioningState.WAITFORREQUESTCLIENTSETTINGSOK ){
			removeRequestTimeout();
			switch( Result ){
				case RESPONSE_OK:
					UniPhoneLog.i( LOG_TAG, "WS: GetClientSettings OK (256)" );
				
					// The accepted SMS code is saved; the reactivation path later reads it back
					// through getProvisioningCode to hash it with a new challenge.
					Csettings.setProvisioningCode(m_sEnteredSMSCode);
					m_iCurrentWizardState = eProvisioningState.DONE;
					m_FailedAttempts = 0;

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
					UniPhoneLog.i( LOG_TAG, "Unexpected repsonse on SETTINGS request!");
					m_sLastError = m_context.getString(R.string.wizard_provisionresponse_getsettings_invalid_serveresponse);
					m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
					pushGUIUpdate();
					break;
			}						
		}else if( m_iCurrentWizardState == eProvisioningState.WAITFORCHALLENGEOK ) {
            // Reactivation continues only while VoIP login is enabled; otherwise a delayed retry
            // is scheduled and no settings request is made.
            if (Csettings.isVoipLoginEnabled()) {
                switch( Result ){
                    case RESPONSE_OK:
                        m_iCurrentWizardState = eProvisioningState.WAITFORREGISTERCLIENTSETTINGSOK;
                        // State is changed before the request so its reply reaches the
                        // WAITFORREGISTERCLIENTSETTINGSOK branch; activate=false selects the
                        // register path with the stored SIP number.
                        requestSettings(Csettings.getProvisioningCode(), receivedChallenge, m_appContext, false);
                        break;

				    case RESPONSE_ACCOUNT_NOT_FOUND:
                        // An unknown account clears the proxy and disables login, so later
                        // reactivation attempts stop at the isVoipLoginEnabled check above.
                        Csettings.setSipProxy("");
                        Csettings.setVoipLoginEnabled(false);
						m_iCurrentWizardState = eProvisioningState.REACTIVATION_BLOCKED;
						m_mainViewCommunicator.RestartProvisioningWizard();
					    break;
                    default:
                        m_iCurrentWizardState = eProvisioningState.REACTIVATION_REQUESTED;
                        PostDelayRetryProvisioning();
					    break;
                }
            }else{
                m_iCurrentWizardState = eProvisioningState.REACTIVATION_REQUESTED;
		    	PostDelayRetryProvisioning();
            }

        } else if (m_iCurrentWizardState == eProvisioningState.WAITFORREGISTERCLIENTSETTINGSOK) {
            switch (Result) {
                case RESPONSE_OK:
                    m_iCurrentWizardState = eProvisioningState.DONE;
                    m_FailedAttempts = 0;
                    // reinitializeEngine was set by requestSettings on this same thread just
                    // before this callback, so the engine restarts only when the server's hash
                    // differed from the stored one.
                    if( reinitializeEngine ) {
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
                    // Counts consecutive failed re-registrations, reset on success or when
                    // blocking. For example, with a limit of 3 the first two failures schedule
                    // retries and the third blocks and restarts the wizard; a limit of 0 or less
                    // blocks on the first failure.
                    m_FailedAttempts++;
                    if (m_FailedAttempts >= Csettings.getProvisioningRegistrationDeactivateFailedAttempts() ){
                        m_iCurrentWizardState = eProvisioningState.REACTIVATION_BLOCKED;
                        m_mainViewCommunicator.RestartProvisioningWizard();
                        m_FailedAttempts = 0;
                    }else {
                        m_iCurrentWizardState = eProvisioningState.REACTIVATION_REQUESTED;
                        PostDelayRetryProvisioning();
                    }
                    break;
            }
        } else {
			UniPhoneLog.i( LOG_TAG, "Got serverresponse while not waiting for one!");
		}			
		return true;
	}

	/**
	 * Handles one finished wizard step, named by originstep, using the values in stepdata. Except
	 * in NOT_INITIALIZED, it refuses to proceed without a network connection; that check reads the
	 * current state, not originstep.
	 */
	@Override
	public void wizardPerformAction(eProvisioningState originstep, Map<String, String> stepdata, Context baseContext)
	{
		if( m_iCurrentWizardState != eProvisioningState.NOT_INITIALIZED ) {
			if( LocationTracker.IsConnected( m_context ) == ConnectionType.NONE ){
				m_sLastError = m_context.getString(R.string.wizard_warn_no_wifi);
				pushGUIUpdate();
				return;
			}
		}

        switch( originstep )
		{
			// Clears the entered code and error, then moves to EXIT so the GUI can close.
			case DONE:
				UniPhoneLog.d( LOG_TAG, "WizardLogic - wizardPerformAction wizard_done");

				m_sLastError = "";
				m_sEnteredSMSCode = "";
				
				m_iCurrentWizardState = eProvisioningState.EXIT;
				pushGUIUpdate();
				break;

            case REACTIVATION_BLOCKED:
                m_sLastError = m_context.getString(R.string.wizard_provisioning_failed);
                m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
                pushGUIUpdate();
                break;

			// EXIT only marks the wizard as stopped and pushes no GUI update.
			case EXIT:
				m_bIsRunning = false;
				UniPhoneLog.d( LOG_TAG, "Wizard exit! running set to false!");
				break;

			// A stored SIP number at this point means an earlier provisioning did not complete, so
			// the failure message is shown along with the phone-number step.
			case NOT_INITIALIZED:
				UniPhoneLog.d(LOG_TAG, "WizardLogic - wizardPerformAction wizard_notinitialized");

				/*
				 * Check if numbers already is provisioned, if so inform the user that the provisioning failed 
				 */					
				if( Csettings.getSipNumber().length() > 0 ){
					m_sLastError = m_context.getString(R.string.wizard_provisioning_failed);
				}
				m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
				pushGUIUpdate();
				break;

			case WELCOME:
				UniPhoneLog.d(LOG_TAG, "WizardLogic - wizardPerformAction wizard_welcome");

				m_sLastError = "";
				// Comparing from the literal avoids a NullPointerException when ACTION is absent;
				// any other action leaves the state unchanged.
				if( "OK".equals(stepdata.get("ACTION")) )
				{
						m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
						pushGUIUpdate();
				}
				break;

			case INPUTPHONENUMBER:
				
				UniPhoneLog.d( LOG_TAG, "WizardLogic - wizardPerformAction wizard_inputphonenumber");
				
				m_sLastError = "";
				// The SMS code is cleared so onReceive will auto-fill the next matching SMS for
				// this number.
				m_sEnteredSMSCode = "";
				
				m_sEnteredPhonenumber = stepdata.get("PHONENUMBER");

				if( validatePhonenumber( m_sEnteredPhonenumber ) ){
					// Registered before the request is sent so an SMS arriving quickly is still
					// caught by onReceive.
					registerSmsReceiver();

					// The waiting state is set before the request starts so the reply reaches the
					// matching callBack branch; all three listed actions use the same SMS request.
					m_iCurrentWizardState = eProvisioningState.WAITFORSMSREQUESTOK;
					switch ( m_iWizardAction )
					{
						case REGISTER:
						case UNREGISTER:
						case TERMINATE:
							requestSMSCode( m_sEnteredPhonenumber );
							break;
					}
					
					startRequestTimeout();
					pushGUIUpdate();
				}else{
					m_sLastError = m_context.getString(R.string.wizard_invalid_phonenumber);
					pushGUIUpdate();
				}
				break;

			case INPUTSMSCODE:
				
				UniPhoneLog.d( LOG_TAG, "WizardLogic - wizardPerformAction wizard_inputsmscode");
				// The SMS receiver is dropped once a code is submitted, whether typed or
				// auto-filled.
				unregisterSmsReceiver();
					
				m_sLastError = "";
				m_sEnteredSMSCode = stepdata.get("SMSCODE");
					
				if( validateSMSCode( m_sEnteredSMSCode) )
				{
					m_iCurrentWizardState = eProvisioningState.WAITFORREQUESTCLIENTSETTINGSOK;
					switch( m_iWizardAction )
					{
						case REGISTER:
							// Registration uses the challenge stored by callBack from the SMS-code
							// reply, with activate=true so the entered phone number is used in the
							// URL.
							requestSettings( m_sEnteredSMSCode, challenge, baseContext, true );
							break;
							
						case UNREGISTER:
							unregister( m_sEnteredSMSCode, baseContext );
							break;
							
						case TERMINATE:
							terminate( m_sEnteredSMSCode, baseContext );
							break;
					}
					
					startRequestTimeout();
					pushGUIUpdate();
				}
				else
				{
					m_sLastError = m_context.getString(R.string.wizard_invalid_sms_code);
					pushGUIUpdate();
				}
				break;

			default:
				UniPhoneLog.d( LOG_TAG, "An Error ocurred within Contoso provisioning wizard.");
				break;
		}
	}

    /**
     * Auto-fills the SMS code from an incoming SMS_RECEIVED broadcast by simulating the
     * INPUTSMSCODE step. It acts only when the sender matches exactly, no code has been entered
     * yet and the body is six characters long, so it fires at most once per phone-number step.
     */
    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
    	byte[] pdu = null;
    	
    	if(( aContext != null) && ( aIntent.getAction() != null ) && ( aIntent.getExtras() != null ))
    	{
    		String sAction = aIntent.getAction();

                UniPhoneLog.d( LOG_TAG, "action=" + sAction);

                // Incoming SMS message
    		if( sAction.equals("android.provider.Telephony.SMS_RECEIVED") )
    		{
    	    	Bundle extras = aIntent.getExtras();
                // Only the first PDU is decoded, so a message split over several PDUs contributes
                // just its first part.
                pdu = (byte[])((Object[])extras.get("pdus") )[0];
                final SmsMessage sms = SmsMessage.createFromPdu(pdu);
    			String sOriginatingAddress = sms.getOriginatingAddress();
    			UniPhoneLog.d( LOG_TAG, "SMS message sender: " + sOriginatingAddress);

    			if( sOriginatingAddress != null && sOriginatingAddress.equals(RECEIVED_SMS_SENDER) )
    			{
    				String sMessageBody = sms.getDisplayMessageBody();
    				UniPhoneLog.d( LOG_TAG, "SMS message text received");

    				// m_sEnteredSMSCode is set by the simulated step below, so a second matching
    				// SMS for the same number is ignored.
    				if( (m_sEnteredSMSCode == null || m_sEnteredSMSCode.length() == 0) &&
    					( sMessageBody.length() >= MIN_SMSCODE_LENGTH && sMessageBody.length() <= MAX_SMSCODE_LENGTH)
    				  )
    				{
                        UniPhoneLog.d( LOG_TAG, "Automatically continue using the received SMS code!");
    					Map<String, String> stepdata = new HashMap<String, String>();
    					stepdata.put("ACTION", "OK");
    					stepdata.put("SMSCODE", sMessageBody );
    					wizardPerformAction( eProvisioningState.INPUTSMSCODE, stepdata, aContext );
    				}
    			}
    		}
    	}else{
    		UniPhoneLog.d( LOG_TAG, "SMS message intent recieved but incomplete!");
    	}
    }	
}
