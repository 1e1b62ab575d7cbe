/*
 * Drives one M-Pesa payment over HTTP against the app's App Engine endpoints, with each step on a
 * new Thread and outcomes reported through MpesaListener. The constructor starts generateToken;
 * once the access_token arrives, it goes as a Bearer header with each request made after it.
 * performSTKPush sends the push and, when M-Pesa answers ResponseCode "0", polls confirm until the
 * result code is final. confirmLastPayment asks only once, for a saved CheckoutRequestID. token,
 * checkoutRequestID and amount are volatile because background threads write them and other
 * threads read them. Listener calls arrive on those threads, except onProcessingStart, which runs
 * on the caller's thread.
 */
package com.apps.intersofteagles.myherd.Services;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * M-Pesa "Lipa na M-Pesa" payments: a token, an STK push that asks the phone's owner for the PIN,
 * then queries of that request until M-Pesa gives its result. Only a result of success from M-Pesa
 * reports a payment as made. Calls come back on a background thread.
 */
public class Mpesa {
    /**
     * The request code BaseActivity.makePayment starts PaymentActivity with.
     */
    public static final int MPESA_REQUESTCODE = 200;
    public static final int STATE_PENDING = 0, STATE_SUCCESS = 1, STATE_FAILED = 2, STATE_REJECTED = 3;
    /**
     * Messages of M-Pesa's result codes 0 to 20.
     */
    public static final String[] errorMessages = {
            "Success",
            "Insufficient funds in your M-Pesa account",
            "The amount is less than the minimum M-Pesa transaction",
            "The amount is more than the maximum M-Pesa transaction",
            "The payment would exceed your daily transfer limit",
            "The payment would go below your M-Pesa minimum balance",
            "Your account could not be found",
            "The receiving account could not be found",
            "The payment would exceed the receiver's maximum balance",
            "The transaction failed",
            "The transaction failed",
            "Your account is not valid for this payment",
            "The receiving account is not valid for this payment",
            "Your account could not be resolved",
            "The receiving account could not be resolved",
            "A duplicate payment was detected",
            "The transaction failed",
            "M-Pesa had an internal failure",
            "The transaction failed",
            "The transaction failed",
            "The payment initiator could not be resolved"};
    /**
     * Sent as both BusinessShortCode and PartyB.
     */
    private static final String SHORTCODE = "000000";
    /**
     * Result codes that confirm treats specially: PROCESSING means poll again, and CANCELLED is
     * reported as rejected.
     */
    private static final String PROCESSING = "4999", CANCELLED = "1032";
    /**
     * With POLLS 6 and POLL_DELAY 10000 ms, performSTKPush waits up to about 60 seconds for a
     * final result, plus the time each request takes.
     */
    private static final int POLLS = 6;
    private static final long POLL_DELAY = 10000;

    public interface MpesaListener {
        void onTokenGenerated();

        void onTokenFailed();

        void onStkSuccess();

        void onStkFailure(Throwable e, String msg);

        void onConfirmationSuccess(JsonObject json);

        void onConfirmationFailed(String checkoutRequestID, String amount);

        void onConfirmationResentAndRejected(String transaction_id);

        void onProcessingStart();

        void onProcessingEnd();

        void onError(int resultCode);
    }

    private final MpesaListener listener;
    private volatile String token;
    private volatile String checkoutRequestID;
    /**
     * Keeps the value of the latest performSTKPush so onConfirmationFailed can report it; before
     * any push on this instance it is null.
     */
    private volatile String amount;

    /**
     * Starts getting a token at once.
     */
    public Mpesa(MpesaListener listener) {
        this.listener = listener;
        generateToken();
    }

    public String getToken() {
        return token;
    }

    public String getCheckoutRequestID() {
        return checkoutRequestID;
    }

    private static String url(String path) {
        return "https://www." + MainActivity.URL + ".appspot.com" + path;
    }

    public void generateToken() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The token request is a GET that runs before token is set, so it carries no
                    // Authorization header.
                    String t = text(request(url("/oauth/v1/generate?grant_type=client_credentials"), null), "access_token");
                    // A missing, JSON null or empty access_token counts as failure and leaves any
                    // earlier token in place.
                    if (t == null || t.isEmpty()) {
                        listener.onTokenFailed();
                    } else {
                        token = t;
                        listener.onTokenGenerated();
                    }
                } catch (IOException | RuntimeException e) {
                    // Network failures and a reply that is not a JSON object end here, in
                    // onTokenFailed, rather than ending the thread unreported.
                    listener.onTokenFailed();
                }
            }
        }).start();
    }

    /**
     * The number as M-Pesa takes it, 2547XXXXXXXX: digits only, a leading 0 or a bare 9-digit
     * number gets the 254 country code.
     */
    public String formattedPhone(String phone) {
        // Worked examples: "0722 000 111" strips to 0722000111 and becomes 254722000111;
        // "722000111" has 9 digits and gets 254 in front; "+254722000111" keeps its digits as
        // 254722000111. Any other length passes through unchanged.
        if (phone == null) return null;
        String digits = phone.replaceAll("\\D", "");
        if (digits.startsWith("0")) return "254" + digits.substring(1);
        if (digits.length() == 9) return "254" + digits;
        return digits;
    }

    /**
     * Sends the STK push; once M-Pesa accepts it, waits for the payment's result.
     */
    public void performSTKPush(final String phone, final String amount, final String userId, final String accountRef, final String description) {
        // Stored before the thread starts, so a failed confirmation can report it.
        this.amount = amount;
        listener.onProcessingStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject body = new JsonObject();
                    body.addProperty("BusinessShortCode", SHORTCODE);
                    // Formatting in Locale.US keeps the timestamp digits ASCII whatever the device
                    // locale.
                    body.addProperty("Timestamp", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
                    body.addProperty("TransactionType", "CustomerPayBillOnline");
                    body.addProperty("Amount", amount);
                    // phone is used as given in PartyA and PhoneNumber; no formatting happens
                    // here.
                    body.addProperty("PartyA", phone);
                    body.addProperty("PartyB", SHORTCODE);
                    body.addProperty("PhoneNumber", phone);
                    body.addProperty("AccountReference", accountRef);
                    body.addProperty("TransactionDesc", description);
                    body.addProperty("farmerID", userId);
                    JsonObject reply = request(url("/mpesa/stkpush/v1/processrequest"), body);
                    String id = text(reply, "CheckoutRequestID");
                    // Only ResponseCode "0" together with a CheckoutRequestID counts as accepted;
                    // anything else goes to onStkFailure with the first message found in the
                    // reply.
                    if ("0".equals(text(reply, "ResponseCode")) && id != null) {
                        checkoutRequestID = id;
                        listener.onStkSuccess();
                        // Polling runs on this same thread, so onProcessingEnd in the finally
                        // block fires only after the final result or the last poll.
                        confirm(id, POLLS);
                    } else {
                        listener.onStkFailure(null, message(reply));
                    }
                } catch (IOException | RuntimeException e) {
                    listener.onStkFailure(e, "Could not reach M-Pesa");
                } finally {
                    listener.onProcessingEnd();
                }
            }
        }).start();
    }

    /**
     * Asks M-Pesa once more for the result of the payment request.
     */
    public void confirmLastPayment(final String checkoutRequestID) {
        listener.onProcessingStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // One poll and no delay, since confirm sleeps only when polls is above 1.
                    confirm(checkoutRequestID, 1);
                } finally {
                    listener.onProcessingEnd();
                }
            }
        }).start();
    }

    /**
     * Queries the request's result up to polls times while M-Pesa is still processing it. A result
     * not known by then is reported as a confirmation that failed, to be asked for again later.
     */
    private void confirm(String id, int polls) {
        for (int i = 0; i < polls; i++) {
            try {
                // The sleep comes before each query, giving M-Pesa time after the push; a single
                // poll skips it.
                if (polls > 1) Thread.sleep(POLL_DELAY);
                JsonObject body = new JsonObject();
                body.addProperty("BusinessShortCode", SHORTCODE);
                body.addProperty("Timestamp", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
                body.addProperty("CheckoutRequestID", id);
                JsonObject reply = request(url("/mpesa/stkpushquery/v1/query"), body);
                String result = text(reply, "ResultCode");
                // A missing ResultCode or PROCESSING uses up one poll, and the loop tries again.
                if (result == null || PROCESSING.equals(result)) continue;
                // Only "0" is success, and CANCELLED is reported as rejected. Any other code goes
                // to onError as a number; a code that is not numeric throws, lands in the catch
                // and ends as onConfirmationFailed.
                if ("0".equals(result)) listener.onConfirmationSuccess(reply);
                else if (CANCELLED.equals(result)) listener.onConfirmationResentAndRejected(id);
                else listener.onError(Integer.parseInt(result));
                return;
            } catch (InterruptedException | IOException | RuntimeException e) {
                // An interrupt, a network failure or an unparsable reply stops polling at once and
                // falls through to onConfirmationFailed.
                break;
            }
        }
        // Reached when every poll saw PROCESSING or no code, or after an exception; a final result
        // returns above.
        listener.onConfirmationFailed(id, amount);
    }

    private static String text(JsonObject json, String key) {
        JsonElement e = json.get(key);
        // getAsString throws for an object or array value; callers catch that as a
        // RuntimeException.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String message(JsonObject reply) {
        for (String key : new String[]{"errorMessage", "ResponseDescription", "message"}) {
            if (text(reply, key) != null) return text(reply, key);
        }
        return "M-Pesa refused the request";
    }

    /**
     * GET without a body, else POST of the body as JSON; the reply (also of an error status) read
     * as a JSON object.
     */
    private JsonObject request(String url, JsonObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            // A status of 400 or above reads the error stream, so an M-Pesa error body still
            // parses as JSON for message().
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can be null when the server sends no body; that becomes an
            // IOException carrying the status.
            if (in == null) throw new IOException("HTTP " + connection.getResponseCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            }
            // A reply that is not a JSON object makes getAsJsonObject throw, which callers catch
            // as a RuntimeException.
            return JsonParser.parseString(out.toString("UTF-8")).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
    }
}
