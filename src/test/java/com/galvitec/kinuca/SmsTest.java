package com.galvitec.kinuca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Telephony;

import com.android.internal.telephony.GsmAlphabet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;

/** Asking for RECEIVE_SMS, and an incoming SMS reaching the page. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    @Test
    public void requestSMSPermissionAsksOnlyWhileNotGranted() {
        MainActivity activity = App.start();

        App.page().tap("requestSMSPermission", "");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECEIVE_SMS}, asked.requestedPermissions);
        assertEquals(1002, asked.requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        App.page().tap("requestSMSPermission", "");
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void anIncomingSmsReachesThePageEscaped() throws Exception {
        MainActivity activity = App.start();
        int from = App.loaded().size();

        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[] {deliverPdu("+34600000000", "It's \"on\" <b>")});
        sms.putExtra("format", "3gpp");
        activity.sendBroadcast(sms);

        assertEquals("if( typeof(onReceiveSMS) == 'function' ) onReceiveSMS('Its \\u0022on\\u0022 \\u003cb\\u003e');",
                App.awaitSent(from));
    }

    /** A GSM SMS-DELIVER PDU in the default 7-bit alphabet, as the radio hands it on. */
    private static byte[] deliverPdu(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        String digits = from.substring(1);
        pdu.write(digits.length());
        pdu.write(0x91); // international number
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol identifier
        pdu.write(0x00); // 7-bit default alphabet
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00}); // time stamp
        pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text)); // length in septets, then the text
        return pdu.toByteArray();
    }
}
