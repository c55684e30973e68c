/*
 * Models a store purchase record and checks its receipt signature. Equality and hashing both rest
 * on id, skuId and userId, so purchases can serve as keys in hash-based sets and maps.
 * verifyReceipt does not read the fields: it takes the signature, the Base64 public key and the
 * signed text as arguments, and returns true only when the RSA signature matches.
 */
package com.cyrelor.base.net.models;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Class for implementing purchase receipt verification and general purchases
 */
@SuppressWarnings("unused")
public class CyrelorPurchase {
    private static final String TAG = "CyrelorPurchase";

    public static final String TYPE_NAME_COMPED = "comped";
    public static final String TYPE_NAME_BUNDLE = "bundle";
    public static final String TYPE_NAME_PURCHASE = "purchase";
    public static final String TYPE_NAME_SUBSCRIPTION = "subscription";
    public static final String TYPE_NAME_ENTITLEMENT = "entitlement";
    public static final String TYPE_NAME_UNKNOWN = "unknown";

    /**
     * Has no members and SOURCE retention, so it exists only for source-level checks and leaves
     * nothing in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseType {
    }

    /** A type of Purchase */
    public String type;
    public String json;
    public String id;
    public String userId;
    public String skuId;
    public String receipt;

    /**
     * Equality of purchase requires the same id, skuId and userId
     * @param o The object to be compared against
     * @return TRUE if both Purchase objects have the same id, skuId and userId
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CyrelorPurchase that = (CyrelorPurchase) o;
        // id and skuId are dereferenced directly, so this comparison expects them to be set on
        // this object; only userId is compared null-safely.
        if (!id.equals(that.id)) {
            return false;
        }
        if (!skuId.equals(that.skuId)) {
            return false;
        }
        return userId != null ? userId.equals(that.userId) : that.userId == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields as equals, so equal purchases hash alike. A null userId adds
        // 0: with an id hash of 5 and a skuId hash of 7, this gives 5*31+7 = 162, then 162*31+0 =
        // 5022.
        int result = id.hashCode();
        result = 31 * result + skuId.hashCode();
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        return result;
    }

    public boolean verifyReceipt(String inSignature, String key, String data) {
        try {
            // The key is Base64 text of an X.509-encoded RSA public key; both Base64 decodes use
            // the DEFAULT flags.
            byte[] decodedKey = Base64.decode(key.getBytes("UTF-8"), Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);

            Log.d(TAG, "Signature Object Info: ");
            Log.d(TAG, "Algorithm = " +  sig.getAlgorithm());
            Log.d(TAG, "Provider = " +  sig.getProvider());


            // The signature covers exactly the UTF-8 bytes of data, so any change in whitespace or
            // encoding makes verify return false.
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(inSignature.getBytes("UTF-8"), Base64.DEFAULT));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | UnsupportedEncodingException | SignatureException e) {
            Log.e(TAG, "verifyReceipt: problem with encryption", e);
            return false;
        }
    }
}
