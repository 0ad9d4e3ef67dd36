/*
 * Runs a phone-number-and-SMS provisioning wizard that downloads SIP account settings from a REST
 * server and stores them through Csettings. wizardPerformAction reacts to each user step, sets the
 * wait state and starts a background thread (requestSMSCode, requestChallenge or requestSettings)
 * that sends an HTTP GET and parses the XML reply. Each thread reports an operation code through
 * callBack, which advances m_iCurrentWizardState depending on which wait state is current. The
 * challenge from the activation reply is kept in a field and hashed with the SMS code to authorize
 * the settings download. onReceive can feed an incoming SMS straight into the SMS-code step, and
 * UpdateProvisioningConfiguration reruns the challenge-and-register path for a phone that is
 * already provisioned.
 */
package com.ixsarix.uniphone.customized;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.util.Base64;

import com.ixsarix.uniphone.BuildInfoUtils;
import com.ixsarix.uniphone.MainViewCommunicator;
import com.ixsarix.uniphone.R;
import com.ixsarix.uniphone.UniPhoneLog;
import com.ixsarix.uniphone.jni.Cphone;
import com.ixsarix.uniphone.jni.Csettings;
import com.ixsarix.uniphone.locationmanagement.ConnectionType;
import com.ixsarix.uniphone.locationmanagement.LocationTracker;
import com.ixsarix.uniphone.platform.PlatformInfo;
import com.ixsarix.uniphone.wizard.provisioning.eProvisioningState;

import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Singleton wizard backend: all request threads, callBack and the user-step handler share the
 * inherited m_ state fields of this single instance.
 */
public class Elisa_Provisioning extends Provisioning {

    private static final String LOG_TAG = "ElisaProvisioning";
    /**
     * Operation codes compared in callBack against the value GetOperationCode parses from a reply;
     * RESPONSE_HTTP_ERROR is never parsed but is passed by the request threads themselves when the
     * status is not 200 or an exception occurs.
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
     * Set by callBack when the SMS request succeeds and read by the INPUTSMSCODE step to build the
     * settings hash; the local variables named challenge inside the request threads shadow it.
     */
    private String challenge;
    /**
     * onReceive ignores any SMS whose originating address differs from this value.
     */
    protected static final String RECEIVED_SMS_SENDER = "80011";
    /**
     * Both bounds are 6, so validateSMSCode and the SMS auto-fill accept only codes of exactly six
     * characters.
     */
    protected final int MIN_SMSCODE_LENGTH = 6;
    protected final int MAX_SMSCODE_LENGTH = 6;
    /**
     * Overwritten by GetRegistrationSettings after every successful settings reply and read by
     * callBack to decide whether the phone engine must be reinitialized; it starts true.
     */
    private boolean reinitializeEngine = true;
    /**
     * Base URLs of the REST API; every request picks one by the inherited InternalConfiguration
     * flag and appends an operation path such as challenge/ or activate/.
     */
    final String sExternalServer = "https://provisioning.example/provisioning_fe/rest/v3/client/";
    final String sInternalServer = ServerAddress("http://192.168.0.203:8080/provisioning_fe/rest/v3/client/");

    // Server responses must not pull in external entities
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
        // Returns an empty input for every external entity, so a DOCTYPE reference in a server
        // reply resolves to nothing instead of being loaded.
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private Elisa_Provisioning() {
    }

    /**
     * Double-checked locking on the class object: the null test outside the lock avoids locking on
     * later calls, and the test inside keeps two racing threads from each creating an instance.
     */
    public static ICustomerProvisioningAPI getInstance() {
        if (s_instance == null) {
            synchronized (Elisa_Provisioning.class) {
                if (s_instance == null) {
                    s_instance = new Elisa_Provisioning();
                }
            }
        }
        return s_instance;
    }

    /**
     * The wizard UI shows neither a country selection nor a country prefix, so GetCountryCode has
     * nothing to return, but it does offer a test call.
     */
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
     * Saves the contexts and view communicator that later requests and callBack use, then decides
     * whether background re-registration runs. With SIP settings stored and a state earlier than
     * WAITFORCHALLENGEOK, it starts a challenge request and returns true. A later state other than
     * DONE also returns true without a new request. DONE returns false, and with no SIP settings
     * the state is reset to NOT_INITIALIZED and false is returned.
     */
    @Override
    public boolean UpdateProvisioningConfiguration(Context appContext, MainViewCommunicator mainView) {
        m_context = appContext;
        m_appContext = appContext.getApplicationContext();
        m_mainViewCommunicator = mainView;
        SetServerMode();

        if (Csettings.isSipSettingsEmpty() == false) {
            if (m_iCurrentWizardState.isStateBefore(eProvisioningState.WAITFORCHALLENGEOK) == true) {
                // The state must be set before the thread starts, because callBack routes the
                // reply by the current state and would otherwise log it as unexpected.
                m_iCurrentWizardState = eProvisioningState.WAITFORCHALLENGEOK;
                // The server path takes the number without the plus sign, so a stored "+123456" is
                // requested as challenge/123456.
                requestChallenge(Csettings.getSipNumber().replace("+", ""));
                return true;
            } else if (m_iCurrentWizardState != eProvisioningState.DONE) {
                return true;
            }
        } else {
            m_iCurrentWizardState = eProvisioningState.NOT_INITIALIZED;
        }

        return false;
    }

    @Override
    public boolean validateSMSCode(String smscode) {
        // The null test comes first so length() is never called on null; "123456" passes, while
        // "12345" and "1234567" fail.
        return smscode != null && smscode.compareTo("") != 0 && smscode.length() >= MIN_SMSCODE_LENGTH && smscode.length() <= MAX_SMSCODE_LENGTH;
    }

    @Override
    protected void requestChallenge(final String phonenumber) {
        // Runs on a new thread, so callBack also runs off the UI thread. A 200 reply is parsed and
        // its operation code and challenge are passed on. A non-200 status or any exception,
        // including parse errors, becomes RESPONSE_HTTP_ERROR, so callBack is reached on every
        // path.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String sUrl;
                if (InternalConfiguration)
                    sUrl = sInternalServer + "challenge/" + phonenumber;
                else
                    sUrl = sExternalServer + "challenge/" + phonenumber;

                /** Creating new DefaultHttpClient */
                HttpClient client = new DefaultHttpClient();

                /** Create a get request with the URL */
                HttpGet httpGet = new HttpGet(sUrl);

                try {
                    /** Executing the HTTP GET request to the url */
                    HttpResponse response = client.execute(httpGet);

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        /** Getting the content of the response */
                        HttpEntity Entity = response.getEntity();

                        // bulding xml stream
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        db.setEntityResolver(NO_EXTERNAL_ENTITIES);
                        // The entity resolver is installed before parsing so it covers this reply.
                        Document doc = db.parse(new InputSource(Entity.getContent()));
                        // Merges adjacent text nodes, so the first child read by the Get helpers
                        // holds the whole element text.
                        doc.getDocumentElement().normalize();

                        // A missing or non-numeric operationCode gives 0, which matches no
                        // RESPONSE constant and so lands in callBack's default branches.
                        int opCode = GetOperationCode(doc);
                        String challenge = GetChallenge(doc);

                        callBack(opCode, challenge);
                    } else {
                        callBack(RESPONSE_HTTP_ERROR, null);
                    }

                    /** release connection from pool */
                    response.getEntity().consumeContent();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reporting an error here, too, lets callBack leave WAITFORCHALLENGEOK and
                    // schedule a retry.
                    callBack(RESPONSE_HTTP_ERROR, null);
                }
            }
        }).start();
    }

    @Override
    protected void requestSMSCode(final String phonenumber) {
        // Starts activation: GET activate/<number> on a new thread. A 200 reply is handed to
        // callBack, whose WAITFORSMSREQUESTOK branch stores the returned challenge. For a non-200
        // status or an exception this method makes no callBack and only prints the stack trace.
        new Thread(new Runnable() {
            @Override
            public void run() {

                final String sUrl;
                if (InternalConfiguration)
                    sUrl = sInternalServer + "activate/" + phonenumber;
                else
                    sUrl = sExternalServer + "activate/" + phonenumber;

                /** Creating new DefaultHttpClient */
                HttpClient client = new DefaultHttpClient();

                /** Create a get request with the URL */
                HttpGet httpGet = new HttpGet(sUrl);

                try {
                    /** Executing the HTTP GET request to the url */
                    HttpResponse response = client.execute(httpGet);

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        /** Getting the content of the response */
                        HttpEntity Entity = response.getEntity();

                        // bulding xml stream
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        db.setEntityResolver(NO_EXTERNAL_ENTITIES);
                        Document doc = db.parse(new InputSource(Entity.getContent()));
                        doc.getDocumentElement().normalize();

                        int opCode = GetOperationCode(doc);
                        String challenge = GetChallenge(doc);

                        callBack(opCode, challenge);

                    }

                    /** release connection from pool */
                    response.getEntity().consumeContent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Parses the text of the first operationCode element as an int, so
     * <operationCode>5</operationCode> yields 5, which is RESPONSE_AUTHENTICATION_FAILED. A
     * missing element returns 0. An empty element (no text child) or non-numeric text throws, is
     * caught and also returns 0.
     */
    private int GetOperationCode(Document doc) {
        int Result = 0;

        try {
            NodeList nodes = doc.getElementsByTagName("operationCode");

            if (nodes.getLength() > 0) {
                Node TextNode = nodes.item(0).getChildNodes().item(0);

                String value = TextNode.getNodeValue();
                Result = Integer.parseInt(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result;
    }

    /**
     * Returns false only when a hashcode element exists and equals the stored hash, meaning the
     * settings are unchanged; otherwise it returns true and stores the new hash. For example, a
     * stored "abc" and a reply "abc" give false. It then stores each of the three period values
     * that is present. An exception stops the remaining reads, but the result already computed is
     * kept.
     */
    private boolean GetRegistrationSettings(Document doc) {
        boolean Result = true;

        try {
            NodeList nodes = doc.getElementsByTagName("hashcode");

            if (nodes.getLength() > 0) {
                Node TextNode = nodes.item(0).getChildNodes().item(0);

                String value = TextNode.getNodeValue();
                // Now check with stored hashcode
                String hash = Csettings.getProvisioningHashCode();
                if (value.equals(hash)) {
                    Result = false;
                } else //store hashcode
                {
                    // Storing the new hash makes the next reply with the same hash return false.
                    Csettings.setProvisioningHashCode(value);
                }
            }

            nodes = doc.getElementsByTagName("registration_period");
            if (nodes.getLength() > 0) {
                Node TextNode = nodes.item(0).getChildNodes().item(0);
                String value = TextNode.getNodeValue();
                // Integer.parseInt throws on non-numeric text, which skips the remaining period
                // values through the outer catch.
                int nValue = Integer.parseInt(value);
                Csettings.setProvisioningRegistrationPeriod(nValue);
            }

            nodes = doc.getElementsByTagName("registration_retry_period");
            if (nodes.getLength() > 0) {
                Node TextNode = nodes.item(0).getChildNodes().item(0);
                String value = TextNode.getNodeValue();
                int nValue = Integer.parseInt(value);
                Csettings.setProvisioningRegistrationRetryPeriod(nValue);
            }

            nodes = doc.getElementsByTagName("registration_deactivate_failed_attempts");
            if (nodes.getLength() > 0) {
                Node TextNode = nodes.item(0).getChildNodes().item(0);
                String value = TextNode.getNodeValue();
                int nValue = Integer.parseInt(value);
                Csettings.setProvisioningRegistrationDeactivateFailedAttempts(nValue);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result;
    }

    /**
     * Returns the text of the first challenge element, or null when it is absent or has no text
     * child.
     */
    private String GetChallenge(Document doc) {
        String Result = null;

        try {
            NodeList nodes = doc.getElementsByTagName("challenge");

            if (nodes.getLength() > 0) {
                Node TextNode = nodes.item(0).getChildNodes().item(0);

                Result = TextNode.getNodeValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Result;
    }

    /**
     * Walks the direct children of the first useraccount element and copies the three known SIP
     * account fields into Csettings. Whitespace text nodes have the name "#text" and match no
     * field, so they are skipped. An empty element yields "" and so clears that setting. Unknown
     * names are ignored.
     */
    private void ApplyUserProfile(Document doc) {
        String value;

        try {
            NodeList nodes = doc.getElementsByTagName("useraccount");

            if (nodes.getLength() > 0) {
                NodeList UserProfile = nodes.item(0).getChildNodes();

                for (int i = 0; i < UserProfile.getLength(); i++) {
                    Node node = UserProfile.item(i);
                    String name = node.getNodeName();
                    NodeList ValueNode = node.getChildNodes();
                    // A child with no nodes of its own is read as an empty string instead of
                    // failing on item(0).
                    if (ValueNode != null && ValueNode.getLength() != 0) {
                        value = ValueNode.item(0).getNodeValue();
                    } else {
                        value = "";
                    }

                    if (name.contentEquals("sip_username"))
                        Csettings.setSipUser(value);
                    else if (name.contentEquals("sip_password"))
                        Csettings.setSipPassword(value);
                    else if (name.contentEquals("sip_authentication_user"))
                        Csettings.setSipAuthenticationUser(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the known connection fields of the first serviceprofile element into Csettings, using
     * the same child-walking rules as ApplyUserProfile. String values are mapped to the numeric
     * settings codes shown below.
     */
    private void ApplyServiceProfile(Document doc) {
        String value;

        try {
            NodeList nodes = doc.getElementsByTagName("serviceprofile");
            if (nodes.getLength() > 0) {
                NodeList ServiceProfile = nodes.item(0).getChildNodes();

                for (int i = 0; i < ServiceProfile.getLength(); i++) {
                    Node node = ServiceProfile.item(i);
                    String name = node.getNodeName();
                    NodeList ValueNode = node.getChildNodes();
                    if (ValueNode != null && ValueNode.getLength() != 0) {
                        value = ValueNode.item(0).getNodeValue();
                    } else {
                        value = "";
                    }

                    if (name.contentEquals("sip_proxy"))
                        Csettings.setSipProxy(value);
                    else if (name.contentEquals("sip_outbound_proxy"))
                        Csettings.setSipOutboundProxy(value);
                    else if (name.contentEquals("sip_expiry_time")) {
                        // Non-numeric text throws here, and the outer catch ends the loop, so
                        // serviceprofile children after this one are not applied.
                        int timeout = Integer.parseInt(value);
                        Csettings.setSipRegistrationTimeout(timeout);
                    } else if (name.contentEquals("sip_transport_type")) {
                        // Values other than UDP, TCP and TLS leave the transport mode unchanged.
                        if (value.equals("UDP"))
                            Csettings.setTransportMode(0);
                        else if (value.equals("TCP"))
                            Csettings.setTransportMode(1);
                        else if (value.equals("TLS"))
                            Csettings.setTransportMode(2);
                    } else if (name.contentEquals("srtp_enabled")) {
                        // Only the exact string "YES" enables the setting; any other value,
                        // including an empty element, sets 0.
                        if (value.equals("YES"))
                            Csettings.setTransportSRTPUse(2);
                        else
                            Csettings.setTransportSRTPUse(0);
                    } else if (name.contentEquals("dtmf_mode")) {
                        // Unrecognized DTMF names leave the current mode unchanged.
                        if (value.equals("RTP_INBAND"))
                            Csettings.setDtmfMode(0);
                        else if (value.equals("RTP_OUT-OF-BAND"))
                            Csettings.setDtmfMode(1);
                        else if (value.equals("RTP_SIP_INFO"))
                            Csettings.setDtmfMode(2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the MD5 digest of the string as lowercase hex, or null if MD5 is unavailable;
     * getBytes uses the platform default charset.
     */
    private String MD5(String md5) {
        String s = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // Masking with 0xFF makes the byte unsigned, and OR-ing 0x100 forces three hex
                // digits so substring(1,3) keeps a zero-padded pair: byte 0x0A becomes 0x10A,
                // "10a", then "0a". Sixteen bytes give 32 characters.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            s = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return s;
    }

    /**
     * Downloads SIP settings on a new thread. The authorization hash is the MD5 hex of the Base64
     * form of smsCode followed by challenge. With activate set, the path is
     * activate/register/<entered number>/<hash>; otherwise it is register/<stored SIP number
     * without plus>/<hash>. App, OS, device model and Android ID segments are appended. On a 200
     * reply, the operation code and the incoming challenge are passed to callBack; a non-200
     * status or any exception reports RESPONSE_HTTP_ERROR.
     */
    @Override
    protected void requestSettings(final String smsCode, final String challenge, final Context baseContext, final boolean activate) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    md5.reset();
                    // For example, smsCode "123456" and challenge "abc" give "123456abc", which is
                    // then Base64-encoded and hashed.
                    String allTogether = smsCode + challenge;
                    // Base64.DEFAULT ends its output with a line break; trim removes it so it does
                    // not enter the hash.
                    String out = Base64.encodeToString(allTogether.getBytes(), Base64.DEFAULT).trim();


                    String hash = MD5(out);
                    String sUrl;
                    if (activate) {
                        if (InternalConfiguration)
                            sUrl = sInternalServer + "activate/register/" + m_sEnteredPhonenumber + "/" + hash;
                        else
                            sUrl = sExternalServer + "activate/register/" + m_sEnteredPhonenumber + "/" + hash;
                    } else {
                        // Re-registration uses the stored SIP number because no number was entered
                        // in this run.
                        if (InternalConfiguration)
                             sUrl = sInternalServer + "register/" + Csettings.getSipNumber().replace("+", "") + "/" + hash;
                        else
                             sUrl = sExternalServer + "register/" + Csettings.getSipNumber().replace("+", "") + "/" + hash;
                    }
                    // Add app info
                    sUrl = sUrl + "/" + BuildInfoUtils.getAppVendorName();
                    sUrl = sUrl + "-" + BuildInfoUtils.getAppName().replaceAll(" ", "-"); // need to replace space with dash due internal URI.create() usage
                    sUrl = sUrl + "-" + BuildInfoUtils.getAppVersion();
                    sUrl = sUrl + "-" + BuildInfoUtils.getAppVersionCode();
                    // The extra segments carry OS version, device model and the device's
                    // ANDROID_ID; baseContext is needed only to read that ID.
                    sUrl = sUrl + "/Android-" + PlatformInfo.getOSVersion();
                    sUrl = sUrl + "/" + Build.MODEL.replaceAll(" ", "-"); // need to replace space with dash due internal URI.create() usage
                    sUrl = sUrl + "/" + Settings.Secure.getString(baseContext.getContentResolver(), Settings.Secure.ANDROID_ID); // Android ID


                /** Creating new DefaultHttpClient */
                    HttpClient client = new DefaultHttpClient();

                    /** Create a get request with the URL */
                    HttpGet httpGet = new HttpGet(sUrl);

                    /** Executing the HTTP GET request to the url */
                    HttpResponse response = client.execute(httpGet);

                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                        /** Getting the content of the response */
                        HttpEntity Entity = response.getEntity();

                        // bulding xml stream
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        db.setEntityResolver(NO_EXTERNAL_ENTITIES);
                        Document doc = db.parse(new InputSource(Entity.getContent()));
                        doc.getDocumentElement().normalize();

                        int opCode = GetOperationCode(doc);

                        // Settings are applied only on RESPONSE_OK. reinitializeEngine is updated
                        // before callBack reads it, so callBack sees this reply's result.
                        if (opCode == RESPONSE_OK) {
                            reinitializeEngine = GetRegistrationSettings(doc);
                            // An activation always applies the profiles; a re-registration applies
                            // them only when the hashcode changed or was absent.
                            if (reinitializeEngine || activate) {
                                ApplyUserProfile(doc);
                                ApplyServiceProfile(doc);

                                // Store app version
                                Csettings.setProvisionedAppVersion(BuildInfoUtils.getAppVersion());
                            }
                        }

                        // The challenge argument is passed through; only the WAITFORSMSREQUESTOK
                        // branch of callBack stores it.
                        callBack(opCode, challenge);
                    } else {
                        callBack(RESPONSE_HTTP_ERROR, null);
                    }

                    /** release connection from pool */
                    response.getEntity().consumeContent();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Exceptions report an HTTP error so callBack can still leave the current wait
                    // state.
                    callBack(RESPONSE_HTTP_ERROR, null);
                }
            }
        }).start();
    }

    /**
     * Empty: no request is sent, so no callBack follows this call.
     */
    @Override
    protected void unregister(String smsCode, Context baseContext) {

    }

    @Override
    protected void terminate(String smsCode, Context baseContext) {

    }

    /**
     * Handles every server reply by dispatching on the current wizard state, not on the request
     * that produced it, so each caller must set the wait state before starting its request. It is
     * called from the request threads and always returns true.
     */
    @Override
    public boolean callBack(int Result, String receivedChallenge) {
        // Reply to the activation request started from the phone-number step.
        if (m_iCurrentWizardState == eProvisioningState.WAITFORSMSREQUESTOK) {
            removeRequestTimeout();
            switch (Result) {
                case RESPONSE_OK:
                    m_iCurrentWizardState = eProvisioningState.INPUTSMSCODE;
                    // The challenge is kept for the SMS-code step, where it is hashed together
                    // with the entered code.
                    challenge = receivedChallenge;
                    pushGUIUpdate();
                    break;
                case RESPONSE_ACCOUNT_NOT_FOUND:
                    m_sLastError = m_context.getString(R.string.wizard_provisionresponse_foregin_number,
                            BuildInfoUtils.getAppVendorName());
                    m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
                    pushGUIUpdate();
                    break;
                case RESPONSE_MAX_NO_ACTIVATION_REACHED:
                    m_sLastError = m_context.getString(R.string.wizard_provisionresponse_blocked_number);
                    m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
                    pushGUIUpdate();
                    break;
                default:
                    UniPhoneLog.i(LOG_TAG, "Unexpected repsonse on SMS request!");
                    m_sLastError = m_context.getString(R.string.wizard_provisionresponse_getsmscode_invalid_serveresponse);
                    m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
                    pushGUIUpdate();
                    break;
            }
        } else if (m_iCurrentWizardState == eProvisioningState.WAITFORREQUESTCLIENTSETTINGSOK) {
            // Reply to the settings download started from the SMS-code step.
            removeRequestTimeout();
            switch (Result) {
                case RESPONSE_OK:
                    UniPhoneLog.i(LOG_TAG, "WS: GetClientSettings OK (256)");
                    // Storing the code lets later re-registrations hash it with a fresh challenge
                    // via getProvisioningCode.
                    Csettings.setProvisioningCode(m_sEnteredSMSCode);
                    m_iCurrentWizardState = eProvisioningState.DONE;
                    // A successful activation clears the failure counter used by the
                    // re-registration branch.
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
                    UniPhoneLog.i(LOG_TAG, "Unexpected repsonse on SETTINGS request!");
                    m_sLastError = m_context.getString(R.string.wizard_provisionresponse_getsettings_invalid_serveresponse);
                    m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
                    pushGUIUpdate();
                    break;
            }
        } else if (m_iCurrentWizardState == eProvisioningState.WAITFORCHALLENGEOK) {
            // Background re-registration started by UpdateProvisioningConfiguration; with VoIP
            // login disabled, the reply is ignored and a delayed retry is scheduled.
            if (Csettings.isVoipLoginEnabled()) {
                switch (Result) {
                    case RESPONSE_OK:
                        m_iCurrentWizardState = eProvisioningState.WAITFORREGISTERCLIENTSETTINGSOK;
                        // The state is set first so the settings reply reaches the
                        // WAITFORREGISTERCLIENTSETTINGSOK branch; activate false selects the
                        // register/ path.
                        requestSettings(Csettings.getProvisioningCode(), receivedChallenge, m_appContext, false);
                        break;
                    case RESPONSE_ACCOUNT_NOT_FOUND:
                        // The account is unknown to the server, so the proxy is cleared and the
                        // wizard restarts in the blocked state.
                        Csettings.setSipProxy("");
                        m_iCurrentWizardState = eProvisioningState.REACTIVATION_BLOCKED;
                        m_mainViewCommunicator.RestartProvisioningWizard();
                        break;
                    default:
                        m_iCurrentWizardState = eProvisioningState.REACTIVATION_REQUESTED;
                        PostDelayRetryProvisioning();
                }
            } else {
                m_iCurrentWizardState = eProvisioningState.REACTIVATION_REQUESTED;
                PostDelayRetryProvisioning();
            }

        } else if (m_iCurrentWizardState == eProvisioningState.WAITFORREGISTERCLIENTSETTINGSOK) {
            switch (Result) {
                case RESPONSE_OK:
                    m_iCurrentWizardState = eProvisioningState.DONE;
                    m_FailedAttempts = 0;
                    // The engine is restarted only when GetRegistrationSettings reported changed
                    // settings.
                    if (reinitializeEngine)
                        m_mainViewCommunicator.ReinitializePhoneEngine();
                    break;
                case RESPONSE_AUTHENTICATION_FAILED:
                    // As credentials have been changed the reactivization is needed
                    Csettings.setSipProxy("");
                    Csettings.setVoipLoginEnabled(false);
                    m_iCurrentWizardState = eProvisioningState.REACTIVATION_BLOCKED;
                    m_mainViewCommunicator.RestartProvisioningWizard();
                    break;
                default:
                    // Give a chance to update settings later
                    m_FailedAttempts++;
                    // For example, with a limit of 3, the first two consecutive failures schedule
                    // retries and the third blocks, restarts the wizard and resets the counter.
                    if (m_FailedAttempts >= Csettings.getProvisioningRegistrationDeactivateFailedAttempts()) {
                        m_iCurrentWizardState = eProvisioningState.REACTIVATION_BLOCKED;
                        m_mainViewCommunicator.RestartProvisioningWizard();
                        m_FailedAttempts = 0;
                    } else {
                        m_iCurrentWizardState = eProvisioningState.REACTIVATION_REQUESTED;
                        PostDelayRetryProvisioning();
                    }
                    break;

            }
        } else {
            // Replies that arrive in any other state, such as a late one after the user moved on,
            // are only logged.
            UniPhoneLog.i(LOG_TAG, "Got serverresponse while not waiting for one!");
        }
        return true;
    }

    /**
     * Advances the wizard from the step named by originstep using the user's step data. Steps that
     * contact the server set a WAIT state before starting the request, so callBack can route the
     * reply. Invalid input keeps the state, sets m_sLastError and refreshes the GUI.
     */
    @Override
    public void wizardPerformAction(eProvisioningState originstep, Map<String, String> stepdata, Context baseContext) {
        // Apart from a not-yet-initialized wizard, every step is refused while LocationTracker
        // reports no connection.
        if (m_iCurrentWizardState != eProvisioningState.NOT_INITIALIZED && LocationTracker.IsConnected(m_context) == ConnectionType.NONE) {
            m_sLastError = m_context.getString(R.string.wizard_warn_no_wifi);
            pushGUIUpdate();
            return;
        }
        // when re-activation has blocked the account we ask for the phone number again
        if (originstep == eProvisioningState.REACTIVATION_BLOCKED) {
            m_sLastError = m_context.getString(R.string.wizard_provisioning_failed);
            m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
            pushGUIUpdate();
            return;
        }
        if (originstep == eProvisioningState.NOT_INITIALIZED) {
            UniPhoneLog.d(LOG_TAG,
                    "WizardLogic - wizardPerformAction wizard_notinitialized");

            // if phone was already provisioned => display an error message
            if (Csettings.getSipNumber().length() > 0) {
                m_sLastError = m_context.getString(R.string.wizard_provisioning_failed);
            }
            m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
            pushGUIUpdate();
        } else if (originstep == eProvisioningState.WELCOME) {
            UniPhoneLog.d(LOG_TAG,
                    "WizardLogic - wizardPerformAction wizard_welcome");
            m_sLastError = "";

            // Only an explicit "OK" action moves past the welcome screen; anything else leaves the
            // state unchanged.
            if ("OK".equals(stepdata.get("ACTION"))) {
                m_iCurrentWizardState = eProvisioningState.INPUTPHONENUMBER;
                pushGUIUpdate();
            }
        } else if (originstep == eProvisioningState.INPUTPHONENUMBER) {
            UniPhoneLog.d(LOG_TAG,
                    "WizardLogic - wizardPerformAction wizard_inputphonenumber");
            m_sLastError = "";
            // Clearing the code re-enables the SMS auto-fill in onReceive for this attempt.
            m_sEnteredSMSCode = "";

            // Kept in the field because requestSettings builds the activation URL from it.
            m_sEnteredPhonenumber = stepdata.get("PHONENUMBER");

            if (validatePhonenumber(m_sEnteredPhonenumber) == false) {
                m_sLastError = m_context.getString(R.string.wizard_invalid_phonenumber);
                pushGUIUpdate();
                return;
            }

            // Registered before the request so the SMS sent in response can be picked up by
            // onReceive.
            registerSmsReceiver();

            m_iCurrentWizardState = eProvisioningState.WAITFORSMSREQUESTOK;
            // Each wizard action starts the same activation request; they differ only at the
            // SMS-code step.
            switch (m_iWizardAction) {
                case REGISTER:
                    requestSMSCode(m_sEnteredPhonenumber);
                    break;
                case UNREGISTER:
                    requestSMSCode(m_sEnteredPhonenumber);
                    break;
                case TERMINATE:
                    requestSMSCode(m_sEnteredPhonenumber);
                    break;
            }

            startRequestTimeout();
            pushGUIUpdate();
        } else if (originstep == eProvisioningState.INPUTSMSCODE) {
            UniPhoneLog.d(LOG_TAG,
                    "WizardLogic - wizardPerformAction wizard_inputsmscode");

            // Unregistering first stops further SMS from triggering this step again.
            unregisterSmsReceiver();

            m_sLastError = "";
            // A non-empty code also stops onReceive from auto-submitting, since it only acts while
            // this field is empty.
            m_sEnteredSMSCode = stepdata.get("SMSCODE");

            if (validateSMSCode(m_sEnteredSMSCode) == false) {
                m_sLastError = m_context.getString(R.string.wizard_invalid_sms_code);
                pushGUIUpdate();
                return;
            }

            m_iCurrentWizardState = eProvisioningState.WAITFORREQUESTCLIENTSETTINGSOK;
            switch (m_iWizardAction) {
                case REGISTER:
                    // Uses the challenge stored by callBack from the activation reply.
                    requestSettings(m_sEnteredSMSCode, challenge, baseContext, true);
                    break;
                case UNREGISTER:
                    unregister(m_sEnteredSMSCode, baseContext);
                    break;
                case TERMINATE:
                    terminate(m_sEnteredSMSCode, baseContext);
                    break;
            }

            startRequestTimeout();
            pushGUIUpdate();
        } else if (originstep == eProvisioningState.DONE) {
            UniPhoneLog.d(LOG_TAG,
                    "WizardLogic - wizardPerformAction wizard_done");
            m_sLastError = "";
            m_sEnteredSMSCode = "";
            // The confirmation on the DONE screen moves the wizard to EXIT.
            m_iCurrentWizardState = eProvisioningState.EXIT;

            pushGUIUpdate();
        } else if (originstep == eProvisioningState.EXIT) {
            // Leaving the EXIT step clears the inherited running flag.
            m_bIsRunning = false;
            UniPhoneLog.d(LOG_TAG, "Wizard exit! running set to false!");
        } else {
            UniPhoneLog.d(LOG_TAG, "An Error ocurred within the ELISA provisioning wizard.");
        }
    }

    /**
     * Turns an incoming SMS from the expected sender into an automatic submission of the SMS-code
     * step, as if the user had typed the message text.
     */
    @Override
    public void onReceive(Context aContext, Intent aIntent) {
        /*
         * Since there is no security for the SMS Receive intent the
         * sender and the SMS length are checked before the SMS text
         * is used as SMS code.
         */
        if (aContext != null &&
                aIntent.getAction() != null &&
                aIntent.getExtras() != null) {

            String sAction = aIntent.getAction();
            UniPhoneLog.d(LOG_TAG, "action=" + sAction);
            // Only the first PDU is decoded, so for a multi-part message only its first segment is
            // read.
            if (sAction.equals("android.provider.Telephony.SMS_RECEIVED")) {
                // Is the sender already trusted?
                SmsMessage shortMessage = SmsMessage.createFromPdu(
                        (byte[]) ((Object[]) aIntent.getExtras().get("pdus"))[0]);
                String sOriginatingAddress = shortMessage.getOriginatingAddress();
                UniPhoneLog.d(LOG_TAG, "SMS message sender: " + sOriginatingAddress);
                // The null test guards against messages with no originating address before
                // comparing.
                if (sOriginatingAddress != null && sOriginatingAddress.equals(RECEIVED_SMS_SENDER)) {

                    String sMessageBody = shortMessage.getDisplayMessageBody();
                    UniPhoneLog.d(LOG_TAG, "SMS message text received");

                    // If the SMS only contains the SMS code we will use it automatically without waiting for the used to confirm
                    // TODO only do this when we are waiting for a SMS
                    if ((m_sEnteredSMSCode == null || m_sEnteredSMSCode.length() == 0) && sMessageBody.length() >= MIN_SMSCODE_LENGTH && sMessageBody.length() <= MAX_SMSCODE_LENGTH) {
                        UniPhoneLog.d(LOG_TAG, "Automatically continue using the received SMS code!");
                        Map<String, String> stepdata = new HashMap<String, String>();
                        stepdata.put("ACTION", "OK");
                        stepdata.put("SMSCODE", sMessageBody);

                        // aContext is passed as the base context that requestSettings later uses
                        // to read the ANDROID_ID.
                        wizardPerformAction(eProvisioningState.INPUTSMSCODE, stepdata, aContext);
                    }
                }
            }
        } else {
            UniPhoneLog.d(LOG_TAG, "SMS message intent recieved but incomplete!");
        }
    }

}
