/*
 * Collects stateless helpers for an NFC card reader: device and version strings, little-endian
 * decoding and money formatting, MIFARE Classic value-block checks, hex dumps, a Play Services
 * check and repair of a Tag object. Card bytes pass through isValidBlock, then readLittleEndian or
 * formatAmount, and stripSeparators undoes formatAmount's decoration. The instance methods keep no
 * fields, so the lazy singleton and the static methods can be called in any order. normalizeTag
 * rebuilds a platform object by round-tripping a Tag through a Parcel.
 */
package cl.welrorio.bipreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AppHelpers {
    private static AppHelpers instance = null;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static AppHelpers getInstance() {
        if (instance == null) {
            instance = new AppHelpers();
        }
        return instance;
    }

    /**
     * Avoids repeating the brand when the model already begins with it (case-sensitive): "Google"
     * with "Pixel 7" gives "Google Pixel 7", while "samsung" with "samsung SM-X" gives "Samsung
     * SM-X".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character; null or empty input yields an empty string rather than
     * null.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Decodes a Base64 ciphertext and decrypts it with DES under a key built from the key string's
     * bytes, returning UTF-8 text. Any exception from key setup, decoding or decryption is logged,
     * and the initial empty result is returned.
     */
    public final String decryptDes() {
        String encryptString = "";
        String keyString = "";

        String decrypted = "";
        try {
            Cipher cipher = Cipher.getInstance("DES");
            DESKeySpec keySpec = new DESKeySpec(keyString.getBytes());

            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec));

            byte[] binResult = cipher.doFinal(Base64.decode(encryptString.getBytes(), Base64.DEFAULT));
            decrypted = new String(binResult, "UTF8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return decrypted;
    }

    /**
     * Builds an unsigned little-endian number from the first size bytes, shifting byte i left by
     * 8*i bits: {0x10, 0x27} gives 0x10 + 0x2700 = 10000. size must not exceed the array length.
     */
    public long readLittleEndian(byte[] array, int size) {
        long acum = 0;
        for (int i = 0; i < size; i++) {
            // Masking with 0xFF stops sign extension, so byte 0xFF adds 255 rather than -1.
            acum += (((long)array[i]) & 0xFF) << (i*8);
        }

        return acum;
    }

    /**
     * Falls back to "?" when the package manager does not know this package.
     */
    public static String getAppVersion(Context context) {
        String versionName = "?";
        try {
            versionName = "";
            versionName += context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "?";
        }

        return versionName;
    }

    /**
     * Reads two bytes as an amount from 0 to 65535 and groups thousands with dots: {0x10, 0x27}
     * gives 10000, "10,000" under a comma-grouping default locale, then "$10.000".
     */
    public String formatAmount(byte[] array /* 2 bytes */) {
        String value = String.format("%,d", this.readLittleEndian(array, 2));
        value = value.replace(',', '.');
        return "$" + value;
    }

    /**
     * Removes every "$" and ".", so "$10.000" becomes "10000"; null is returned unchanged.
     */
    public static String stripSeparators(String s) {
        if (s != null) {
            return s.replace("$", "").replace(".", "");
        }

        return s;
    }

    // checks whether /etc/hosts contains an admob entry
    public static boolean hasAdmobHostEntry() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
            String line;
            while ((line = reader.readLine()) != null) {
                // Matches the substring anywhere in a line; an unreadable file ends in false after
                // the stack trace.
                if (line.contains("admob")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean hasFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    /**
     * Accepts only 16-byte MIFARE Classic value blocks: value at 0-3, its inverse at 4-7, the
     * value again at 8-11, an address byte at 12 with its inverse at 13, both repeated at 14-15.
     * For example 10 27 00 00 EF D8 FF FF 10 27 00 00 04 FB 04 FB passes.
     */
    public boolean isValidBlock(byte[] array) {
        if (array.length != MifareClassic.BLOCK_SIZE) {
            return false;
        }

        // Each XOR is cast back to byte because array[i] ^ 0xFF is an int from 0 to 255, which
        // would never equal a negative stored byte such as 0xEF.
        return array[0] == array[8] &&
        ((byte)(array[0] ^ 0xFF)) == array[4] &&
        array[1] == array[9] &&
        ((byte)(array[1] ^ 0xFF)) == array[5] &&
        array[2] == array[10] &&
        ((byte)(array[2] ^ 0xFF)) == array[6] &&
        array[3] == array[11] &&
        ((byte)(array[3] ^ 0xFF)) == array[7] &&
        array[12] == array[14] &&
        array[13] == array[15] &&
        ((byte)(array[12] ^ 0xFF)) == array[13];
    }

    /**
     * Emits two upper-case hex digits per byte, so {0x0A, 0xFF} gives "0AFF"; null gives an empty
     * string.
     */
    public static String bytesToHex(byte[] array) {
        String hex = "";

        if (array != null) {
            for (byte value : array) {
                hex += String.format("%02X", value & 0xFF);
            }
        }

        return hex;
    }

    // Rebuilds the tag through a parcel, merging the NfcA extras and giving
    // MifareClassic the NfcA extras when it has none.
    public static Tag normalizeTag(Tag tag) {
        if (tag == null)
            return null;

        boolean changed = false;
        boolean sakOnFirstNfcA = true;
        short sak = 0;
        byte[] atqa = new byte[0];
        String[] techList = tag.getTechList();
        final String NFCA = NfcA.class.getName();
        final String MFC = MifareClassic.class.getName();
        // Reads fields in exactly the order Tag.writeToParcel writes them: the length-prefixed
        // array kept as atqa, tech ids, one extras Bundle per tech, the service handle, then
        // SDK-dependent fields; any mismatch shifts every later read.
        Parcel p = Parcel.obtain();
        tag.writeToParcel(p, 0);
        p.setDataPosition(0);
        int len = p.readInt();
        if (len >= 0) {
            atqa = new byte[len];
            p.readByteArray(atqa);
        }
        int[] techs = new int[p.readInt()];
        p.readIntArray(techs);
        Bundle[] extras = p.createTypedArray(Bundle.CREATOR);
        int serviceHandle = p.readInt();
        long cookie = 0;
        // The extra long is present only on Android 14 and above, so both reading and writing
        // follow the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            cookie = p.readLong();
        }
        int isMock = p.readInt();
        IBinder tagService;
        // A mock tag carries no binder, so it is read and written only when isMock is 0.
        if (isMock == 0) {
            tagService = p.readStrongBinder();
        } else {
            tagService = null;
        }
        p.recycle();

        int nfcaIdx = -1;
        int mfcIdx = -1;
        // Tech names and extras share indices; every NfcA sak is ORed together, and sakOnFirstNfcA
        // ends up describing only the last NfcA entry that had a sak.
        for (int i = 0; i < techList.length; i++) {
            if (techList[i].equals(NFCA)) {
                if (nfcaIdx == -1) {
                    nfcaIdx = i;
                }
                if (extras[i] != null && extras[i].containsKey("sak")) {
                    sak |= extras[i].getShort("sak");
                    sakOnFirstNfcA = nfcaIdx == i;
                }
            } else if (techList[i].equals(MFC)) {
                mfcIdx = i;
            }
        }

        // If that entry is not the first NfcA, the merged sak goes onto the first: 0x08 on the
        // first and 0x10 on a second give 0x18 there. With no sak at all the flag stays true.
        if (!sakOnFirstNfcA) {
            extras[nfcaIdx].putShort("sak", sak);
            changed = true;
        }
        // MifareClassic receives the same Bundle object as the first NfcA, so both read identical
        // extras.
        if (nfcaIdx != -1 && mfcIdx != -1 && extras[mfcIdx] == null) {
            extras[mfcIdx] = extras[nfcaIdx];
            changed = true;
        }

        if (!changed)
            return tag;

        // Writes fields back in read order so Tag.CREATOR parses a new Tag with the edited extras.
        p = Parcel.obtain();
        p.writeInt(atqa.length);
        p.writeByteArray(atqa);
        p.writeInt(techs.length);
        p.writeIntArray(techs);
        p.writeTypedArray(extras, 0);
        p.writeInt(serviceHandle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            p.writeLong(cookie);
        }
        p.writeInt(isMock);
        if (isMock == 0) {
            p.writeStrongBinder(tagService);
        }
        p.setDataPosition(0);
        Tag newTag = Tag.CREATOR.createFromParcel(p);
        p.recycle();
        return newTag;
    }

    /**
     * Returns true only on SUCCESS; otherwise, for resolvable errors, it shows a non-cancelable
     * repair dialog with request code 2404 and still returns false.
     */
    public static boolean checkPlayServices(Activity activity) {
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 2404;
        final String TAG = "Error >>";

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.e(TAG, "Google Play Services not available. ResultCode = " + resultCode);
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Dialog dialog = apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                dialog.setCancelable(false);
                if (dialog.isShowing() == false) {
                    dialog.show();
                }
            }
            return false;
        }

        return true;
    }
}
