/*
 * Runs when the system broadcasts received SMS PDUs and forwards their joined text to
 * MainActivity.receiveSMS.
 */
package com.galvitec.kinuca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands an incoming SMS to the running activity, which passes it on to the page.
 */
public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity activity = MainActivity.shared();
        // Without a running activity the message is dropped; nothing is queued for a later start.
        if (activity == null) {
            return;
        }

        // A long message arrives in parts; they are joined into one text.
        StringBuilder text = new StringBuilder();
        for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            text.append(part.getMessageBody());
        }
        // All parts of one broadcast reach the activity in one call, joined in the order the PDUs
        // came.
        activity.receiveSMS(text.toString());
    }
}
