/*
 * Checks AppHelpers under Robolectric: amount decoding and formatting, value-block validation, hex
 * output, device naming, version lookup, NFC detection, repair of tags lacking tech extras, and
 * the Play services check.
 */
package cl.welrorio.bipreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    private final AppHelpers helpers = AppHelpers.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void amounts() {
        // Only the first 2 bytes count: 0xD2 + 0x04·256 = 1234, and the trailing 0x7F is ignored.
        assertEquals(1234, helpers.readLittleEndian(new byte[] {(byte) 0xD2, 0x04, 0x7F}, 2));
        // Dots separate thousands, while 0x01F4 = 500 needs no separator.
        assertEquals("$1.234", helpers.formatAmount(new byte[] {(byte) 0xD2, 0x04}));
        assertEquals("$500", helpers.formatAmount(new byte[] {(byte) 0xF4, 0x01}));
        assertEquals("15000", AppHelpers.stripSeparators("$15.000"));
        assertNull(AppHelpers.stripSeparators(null));
    }

    @Test
    public void valueBlocks() {
        // MIFARE Classic value block: value 10000 (0x2710) little-endian, its bitwise inverse, the
        // value again, then address 5 and its inverse twice.
        byte[] block = {0x10, 0x27, 0, 0, (byte) 0xEF, (byte) 0xD8, -1, -1, 0x10, 0x27, 0, 0, 0x05, (byte) 0xFA, 0x05, (byte) 0xFA};
        assertTrue(helpers.isValidBlock(block));
        // Changing the second copy of the value makes the copies disagree, so validation fails.
        block[9] = 0x28;
        assertFalse(helpers.isValidBlock(block));
        assertFalse(helpers.isValidBlock(new byte[15]));
    }

    @Test
    public void hex() {
        assertEquals("0AFF10", AppHelpers.bytesToHex(new byte[] {0x0A, (byte) 0xFF, 0x10}));
        assertEquals("", AppHelpers.bytesToHex(null));
    }

    @Test
    public void device() {
        ShadowBuild.setManufacturer("motorola");
        ShadowBuild.setModel("motorola one");
        // A model that already starts with the manufacturer is returned alone, capitalized;
        // otherwise the capitalized manufacturer is put in front.
        assertEquals("Motorola one", helpers.getDeviceName());
        ShadowBuild.setModel("XT1965");
        assertEquals("Motorola XT1965", helpers.getDeviceName());

        assertEquals("1.0", AppHelpers.getAppVersion(context));
        // A package name that is not installed makes the version lookup fall back to "?".
        assertEquals("?", AppHelpers.getAppVersion(new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "no.such.app";
            }
        }));

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        assertTrue(helpers.hasFeature(context));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        assertFalse(helpers.hasFeature(context));
    }

    private static Bundle sak(int sak) {
        Bundle extras = new Bundle();
        extras.putShort("sak", (short) sak);
        return extras;
    }

    /**
     * Each extras bundle pairs with the tech at the same index, and null leaves that tech without
     * extras; 7 is the tag's cookie.
     */
    private static Tag tag(int[] techs, Bundle... extras) {
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, techs, extras, 7);
    }

    @Test
    public void normalizeTag() throws Exception {
        assertNull(AppHelpers.normalizeTag(null));

        // Every tech has its extras, so the very same Tag object comes back.
        Tag whole = tag(new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC}, sak(0x08), new Bundle());
        assertSame(whole, AppHelpers.normalizeTag(whole));

        // Null MIFARE_CLASSIC extras force a rebuilt Tag; reading the private mCookie field
        // reflectively shows cookie 7 is kept, and MifareClassic.get then reports the classic
        // type.
        Tag bare = tag(new int[] {TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC}, sak(0x08), null);
        Tag repaired = AppHelpers.normalizeTag(bare);
        assertNotSame(bare, repaired);
        Field cookie = Tag.class.getDeclaredField("mCookie");
        cookie.setAccessible(true);
        assertEquals(7L, cookie.getLong(repaired));
        assertEquals(MifareClassic.TYPE_CLASSIC, MifareClassic.get(repaired).getType());

        // NFC_A appears twice with the SAK only in the second bundle, yet the normalized tag gives
        // NfcA that SAK.
        Tag split = tag(new int[] {TagTechnology.NFC_A, TagTechnology.NFC_A}, new Bundle(), sak(0x08));
        assertEquals(0x08, NfcA.get(AppHelpers.normalizeTag(split)).getSak());
    }

    @Test
    public void playServices() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // Without the com.google.android.gms package the check fails and shows a dialog that
        // cannot be cancelled.
        assertFalse(AppHelpers.checkPlayServices(activity));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());

        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(services);
        assertTrue(AppHelpers.checkPlayServices(activity));
    }
}
