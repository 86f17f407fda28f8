/*
 * Wraps Android system services for small lookups about the device and this app: the Android ID,
 * this package's version, screen state, telephony values and running tasks. Lookups that can come
 * back null are mapped to "" so callers can compare or concatenate without null checks, and the
 * version lookups fall back to 0 or "" when the package manager cannot find the package. In the
 * Telephony nested class, each Context overload only casts the system service and delegates to the
 * overload of the same name taking the manager.
 */
package com.beldanix.app.swtch.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.beldanix.app.swtch.common.PigeonApp;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class Systems {
	
	public static String androidId(Context context) {
		String result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return result == null ? "" : result;
	}
	
	public static int versionCode(Context context) {
		try {
			// Flags of 0 request only the basic PackageInfo for this app's own package name; a
			// NameNotFoundException gives 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
	
	public static String versionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
	
	// packageName 매개변수는 사용하지 않음.
	public static boolean isScreenOn(Context context, String packageName) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
	
	public static class Telephony {
		
		public static String deviceId(Context context) {
			return deviceId((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		}
		
		// READ_PHONE_STATE 권한 필요함.
		public static String deviceId(TelephonyManager tm) {
			String result = tm.getDeviceId();
			// The null-to-"" mapping here is shared by every Context overload, since each one only
			// fetches TELEPHONY_SERVICE and calls the matching TelephonyManager overload.
			return result == null ? "" : result;
		}
		
		public static String lineNumber(Context context) {
			return lineNumber((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		}
		
		// READ_PHONE_STATE 권한 필요함.
		public static String lineNumber(TelephonyManager tm) {
			String result = tm.getLine1Number();
			return result == null ? "" : result;
		}
		
		public static String simOperatorName(Context context) {
			return simOperatorName((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		}
		
		public static String simOperatorName(TelephonyManager tm) {
			String result = tm.getSimOperatorName();
			return result == null ? "" : result;
		}
	}
	
	public static class Task {
		
		/**
		 * PigeonApp.mApp must be set before this runs, since both the ActivityManager and the
		 * package name come from it. Only the first entry of the list, the task getRunningTasks
		 * reports first, is compared.
		 */
		public static boolean isRunForeground() {
			//상단 Task 리스트를 가져온다.
			List<ActivityManager.RunningTaskInfo>  taskInfos = ((ActivityManager)PigeonApp.mApp.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(100);
			//실행 중인 task가 없다.
			if (taskInfos.isEmpty()) {
				return false;
			}
			//최상단 task가 이 앱의 것인지 반환한다.
			if (taskInfos.get(0).topActivity.getPackageName().equals(PigeonApp.mApp.getPackageName())) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Walks at most 100 tasks in list order and returns the first whose base activity class
		 * name contains cn's package name as a substring; cn's class name plays no part. Null when
		 * the list is null or nothing matches.
		 */
		public static ActivityManager.RunningTaskInfo running(Context context, ComponentName cn) {
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(100);
			if (tasks == null) {
				return null;
			}

			for (int i = 0; i < tasks.size(); i++) {
				ActivityManager.RunningTaskInfo task = tasks.get(i);
				String baseClassName = task.baseActivity.getClassName().toString();
				task.topActivity.getClassName().toString();
				
				if (baseClassName.contains(cn.getPackageName())) {
					return task;
				}
			}

			return null;
		}
		
		/**
		 * Same match as running, over at most 15 tasks, but collects every matching task in list
		 * order into a new list, so clearing tasks afterwards leaves the result intact; it is
		 * empty when nothing matches.
		 */
		public static ArrayList<ActivityManager.RunningTaskInfo>  runningList(Context context, ComponentName cn) {
			ArrayList<ActivityManager.RunningTaskInfo>  retList = new ArrayList<ActivityManager.RunningTaskInfo>(); 
			
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(15);

			for (int i = 0; i < tasks.size(); i++) {
				ActivityManager.RunningTaskInfo task = tasks.get(i);
				String baseClassName = task.baseActivity.getClassName().toString();
				task.topActivity.getClassName().toString();
				if (baseClassName.contains(cn.getPackageName())) {
					retList.add(task);
				}
			}
			
			if(tasks!=null) tasks.clear();
			
			return retList;
		}
	}
}
