/*
 * Reports memory figures for the app and the device. initialize takes one MemoryInfo snapshot from
 * ActivityManager, and three getters read it. Before initialize they return -1 or false;
 * afterwards they keep returning that snapshot until initialize runs again. The Runtime-based
 * getters measure the Java heap on every call. The PSS getters query running processes through the
 * stored ActivityManager, so they need initialize first.
 */
package plugin.deviceState;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Debug;

import java.util.List;

public class MemoryState {
	private static Activity activity = null;
	
	/**
	 * Stays null before initialize or when the activity service is unavailable.
	 */
	static android.app.ActivityManager.MemoryInfo info = null;
	static ActivityManager am = null;
	/**
	 * When not -1, getCurrentAppUsedMemory uses this as the pid and skips the process search.
	 */
	static int id = -1;

	public static void  initialize(Activity currentActivity){
		if(currentActivity == null){ return; }
		activity = currentActivity;
		info = new ActivityManager.MemoryInfo();
		am = (ActivityManager)activity.getSystemService( Context.ACTIVITY_SERVICE );
		if(am == null){
			info = null;
			return;
		}else{
		am.getMemoryInfo( info );
		}
	}
	
	public static long getLinuxMemory(){
		if(info == null){return -1;};
		return info.availMem;
	}
	
	public static boolean isLowMemory(){
		if(info == null){return false;}
		return info.lowMemory;
	}
	
	public static long getValidMemToLowMemory(){
		if(info == null){return -1;}
		return info.threshold;
	}
	
	public static long getAppUsedMemory(){
	    Runtime runtime = Runtime.getRuntime();
	    if(runtime == null){
	    	return  -1;
	    }else{
	    	// Sums native heap allocation and Java heap in use (total minus free).
	    	long allocated = Debug.getNativeHeapAllocatedSize();
	    	long use = runtime.totalMemory() - runtime.freeMemory();
	    	return allocated + use;

	    }
	}
	
	public static long getAppUsedJavaMemory(){
	    Runtime runtime = Runtime.getRuntime();
	    if(runtime == null){return -1;}
	    return runtime.totalMemory() - runtime.freeMemory();
	}

	public static long getFreeMemory(){
	    Runtime runtime = Runtime.getRuntime();
	    if(runtime == null){return -1;}
	    // Heap headroom, for example max 256 MB, total 64 MB and free 16 MB give 256 - 48 = 208
	    // MB.
	    return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}
	
	
	public static long getAllAppUsedMemory(){
		// Uses am, so initialize must have succeeded. The pids keep the list's order.
		List<RunningAppProcessInfo> list = am.getRunningAppProcesses(); //RunningApp
		int[] pids = new int[list.size()];
		int i = 0;
		for(RunningAppProcessInfo info : list){
			pids[i] = info.pid;
			i++;
		}
		
		long retVal = 0;
		Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(pids);
		for(Debug.MemoryInfo meminfo : memoryInfos){
			// getTotalPss reports kilobytes, so the sum is in kB.
			retVal += (long)meminfo.getTotalPss();
		}
		return retVal;
	}
	
	public static long getCurrentAppUsedMemory(){
		int pids[] = new int[1];
		if(id == -1){
			List<RunningAppProcessInfo> list = am.getRunningAppProcesses(); //RunningApp
			int i = 0;
			for(RunningAppProcessInfo info : list){
				// Picks the first process whose name equals the package name. i records the match,
				// and no match returns 0.
				if(activity.getPackageName().equals(info.processName)){
					pids[0] = info.pid;
					i++;
					break;
				}
			}
			if(i == 0){return 0L;}
		}else{
			pids[0] = id;
		}

		long retVal = 0;
		Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(pids);
		for(Debug.MemoryInfo meminfo : memoryInfos){
			retVal += (long)meminfo.getTotalPss();
		}
		return retVal;
	}
	
	public static long getMaxJavaMemory(){
		Runtime runtime = Runtime.getRuntime();
	    if(runtime == null){return -1;}
	    return runtime.maxMemory();
	}
	

}
