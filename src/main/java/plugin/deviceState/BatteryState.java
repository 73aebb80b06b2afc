/*
 * Caches the device battery state in static fields. A broadcast receiver for
 * ACTION_BATTERY_CHANGED refreshes the fields, mapping the BatteryManager extras to small codes,
 * volts and degrees. initialize stores the activity and registers the receiver through resume, and
 * pause unregisters it, so resume and pause should alternate. The getters only return the last
 * cached values, which keep their defaults until a broadcast arrives. ACTION_BATTERY_CHANGED is
 * sticky, so registering normally delivers the current state right away.
 */
package plugin.deviceState;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryState {
	private static Activity activity = null;
	/**
	 * Counts every onReceive call, whatever its action.
	 */
	private static int fResive = 0;
	private static int status = -1; //1:charging 0:disCharging/notCharging/full -1:unknown
	private static int health = -1; //0:good -1:unknown 1:overHeat/dead/overVoltage/failure
	private static float level = 0.0f; //0.0 to 1.0
	private static int plugged = -1; //0:AC 1:Usb -1:battery
	private static float voltage = 0.0f; //Volt
	private static float temperature = 0.0f; //Degree
	
	
	/**
	 * A null activity returns false and keeps any earlier activity and registration.
	 */
	public  static boolean initialize(Activity targetActivity){
		if(targetActivity == null){
			return false;
		}
		activity = targetActivity;
		return resume();
	}
	
	public  static int isResive(){
		//Debug
		return fResive;
	}
	
	public static int getStatus(){
		//Battery status
		return status;
	}
	
	public static int getHealth(){
		//Battery health
		return health;
	}
	
	public static float getLevel(){
		//Remain battery level
		return level;
	}

	public static int getPlugged(){
		//Charge type
		return plugged;
	}
	
	public static float getVoltage(){
		//Battery voltage
		return voltage;
	}
	
	public static float getTemperature(){
		//Battery temperature
		return temperature;
	}
	
    /**
     * Returns false until initialize has stored an activity.
     */
    public static boolean resume(){
    	if(activity == null){
    		return false;
    	}
    	IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        activity.registerReceiver(mBroadcastReceiver, intentFilter);
        return true;
    }

    /**
     * Must follow a resume, because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    public static void pause(){
    	if(activity == null){
    		return;
    	}
        activity.unregisterReceiver(mBroadcastReceiver);
    }
	
    /**
     * One shared receiver instance, so resume and pause register and unregister the same object.
     */
    private static BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
        	fResive++;
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // バッテリー状態を取得
                int tmp = 0;
                // A missing extra gives 0, which matches no case below, so status then keeps its
                // previous value.
                tmp = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                switch (tmp) {
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                	status = -1;
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:/*バッテリ充電中*/
                	status = 1;
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:/*充電していない*/
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                case BatteryManager.BATTERY_STATUS_FULL:/*フル充電状態*/
                	status = 0;
                    break;
                }
                
                // バッテリーの健康状態を取得
                tmp = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                switch(tmp) {
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                	health = -1;
                    break;
                case BatteryManager.BATTERY_HEALTH_GOOD:/*良好*/
                	health = 0;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:/*過電圧*/
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:/*過熱*/
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:/*失敗*/
                case BatteryManager.BATTERY_HEALTH_DEAD:/*死亡*/
                  	health = 1;
                    break;
                // Values with no case, such as BATTERY_HEALTH_COLD, leave health unchanged.
                default:
                	break;
                }
                
                // 電池残量
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                // Float division, for example level 45 and scale 100 give 0.45. A missing scale of
                // 0 gives NaN or Infinity instead of throwing.
                BatteryState.level = (float)level / (float)scale;
                
                //充電種別 0=ACアダプタ, 1=USB, 無充電:-1
                tmp = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                switch(tmp) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                	plugged = 0;
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                	plugged = 1;
                    break;
                // Wireless charging and a missing extra both map to -1, the same as running on
                // battery.
                default:
                	plugged = -1;
                	break;
                }
                
                 // The division treats the extra as millivolts, so 4200 becomes 4.2 V. Temperature
                 // comes in tenths of a degree Celsius, so 315 becomes 31.5.
                 voltage =  intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000f;
                 temperature =  intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
            }
        }
    };
}
