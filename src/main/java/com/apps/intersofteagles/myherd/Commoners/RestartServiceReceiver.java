/*
 * Schedules the repeating AlarmReceiver alarm only when none is already pending, so repeated
 * broadcasts don't stack duplicate alarms.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class RestartServiceReceiver extends BroadcastReceiver {
    public RestartServiceReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            //restart service unless the alarm is already scheduled
            Intent intent1=new Intent(context,AlarmReceiver.class);
            // FLAG_NO_CREATE returns null unless a matching PendingIntent (same request code 0 and
            // same intent) already exists, and that result serves as the check for a scheduled
            // alarm.
            boolean alarm_exist=(PendingIntent.getBroadcast(context,0,intent1,PendingIntent.FLAG_NO_CREATE) != null);
            if(!alarm_exist) {
                PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent1, 0);

                AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Fires once right away, then every AlarmReceiver.alarm_time milliseconds of
                // elapsed time, waking the device.
                manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), AlarmReceiver.alarm_time, pending);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
