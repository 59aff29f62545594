/*
 * Chooses a ZMediaManager and answers per-ROM policy questions using the code from
 * RomUtils.getCurrentROM() and the shared Daemon.configBean.mediaMode. Each method reads the ROM
 * code again on every call. create returns null for unsupported ROM codes, so callers must check
 * its result.
 */
package com.brivivan.tz.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

@SuppressLint("WrongConstant")
public class ZMediaManagerFactory {
    /**
     * With mediaMode 1, ROM codes 2, 3 and 4 all get ZAlwaysOnMediaManager, with the flag true
     * only for 2. Any other mode maps 2, 3 and 4 to separate balanced managers. Other codes give
     * null, and constructor exceptions reach the caller.
     */
    public static ZMediaManager create(Context context) throws Exception {

        boolean isHuawei = false;

        int currentROM = RomUtils.getCurrentROM();

        if (Daemon.configBean.mediaMode == 1) {
            if (currentROM == 2 || currentROM == 4 || currentROM == 3) {
                if (currentROM == 2) {
                    isHuawei = true;
                }
                return new ZAlwaysOnMediaManager(context, isHuawei);
            } else {
                return null;
            }
        } else {
            if(currentROM == 2){
                return new ZHuaweiBalancedMediaManager(context);
            }else if (currentROM == 3){
                return new ZOppoBalancedMediaManager(context);
            }else if (currentROM == 4){
                return new ZVivoBalancedMediaManager(context);
            }else{
                return null;
            }
        }

    }

    public static boolean isHuaweiRom() {
        return RomUtils.getCurrentROM() == 2;
    }

    /**
     * For code 2, true only when isHuaweiSP is true and isAppInstalled is false. Codes 3 and 4
     * ignore both flags and give true.
     */
    public static boolean isBalancedEnabled(boolean isHuaweiSP, boolean isAppInstalled) {
        if (!isBalancedRom()) {
            return false;
        }

        if (RomUtils.getCurrentROM() == 2) {
            if (!isHuaweiSP) {
                return false;
            }

            if (isAppInstalled) {
                return false;
            }
            return true;
        }else {
            return true;
        }
    }

    public static int getVolumeLimit() {
        if (RomUtils.getCurrentROM() == 2) {
            return 10000;
        }

        return 0;
    }

    /**
     * Example: code 3 on API 27 gives false and on API 28 gives true. Code 2 is always false.
     */
    public static boolean isForeground() {

        int currentROM = RomUtils.getCurrentROM();
        if (currentROM == 2) {
            return false;
        }else if(currentROM == 3 && Build.VERSION.SDK_INT < 28){
            return false;
        }else if(currentROM == 4  && Build.VERSION.SDK_INT < 28){
            return false;
        }else if (Build.VERSION.SDK_INT >= 26) {
            return true;
        }

        return false;
    }

    public static boolean isBalancedRom() {
        int currentROM = RomUtils.getCurrentROM();
        return currentROM == 4 || currentROM == 3 || currentROM == 2;

    }

    /**
     * Also true for codes outside 1–4.
     */
    public static boolean isNonHuaweiKnownRom() {
        return RomUtils.getCurrentROM() != 2 && RomUtils.getCurrentROM() != 1;
    }

    public static boolean isHuaweiAlwaysOn() {
        return RomUtils.getCurrentROM() == 2 && Daemon.configBean.mediaMode != 1;
    }
}
