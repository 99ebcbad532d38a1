package com.midavex.auxlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
    /** The listener registered by the last broadcast; each receiver instance lives for one broadcast only. */
    private static CustomPhoneStateListener customPhoneListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager telephony =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each broadcast builds and registers its own listener, in place of the previous one. The
        // telephony service then calls onCallStateChanged on it for call-state changes.
        if (customPhoneListener != null)
            telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_NONE);
        customPhoneListener =
                new CustomPhoneStateListener(context);
        telephony.listen(customPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    class CustomPhoneStateListener extends PhoneStateListener {

        Context context;

        public CustomPhoneStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d("LLAMADA_T", "Sonando");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d("LLAMADA_T", "No hay llamada");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d("LLAMADA_T", "En llamada");
                    break;
            }
        }
    }

}
