/*
 * Reacts to any broadcast it receives by reading the value stored under PAY_RESULT_KEY in the
 * shared config map. When that value is a String, it hands it to the PayResultDispatcher
 * singleton; a missing or non-String value is ignored.
 */
package com.alnorio.smartpay.wechat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivivan.reo.ConfigKeys;
import com.brivivan.reo.ConfigManager;
import com.brivivan.reo.PayResultDispatcher;

public class WeChatPayRegisterReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        Object result = ConfigManager.getInstance().getConfigMap().get(ConfigKeys.PAY_RESULT_KEY);
        if(result!=null&&result instanceof String){
            PayResultDispatcher.getInstance(context,null).dispatch((String)result);
        }
    }
}
