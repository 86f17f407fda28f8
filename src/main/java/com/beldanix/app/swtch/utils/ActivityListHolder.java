/*
 * Holds one lazily created, process-wide list of Activity objects that any caller can change
 * through the list getActivities returns.
 */
package com.beldanix.app.swtch.utils;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityListHolder {

    private ArrayList<Activity> activities = new ArrayList<>();

    private static ActivityListHolder instance = null;
    public  ArrayList<Activity> getActivities(){
        return activities;
    }

    public static ActivityListHolder getInstance() {
        if (instance == null) {
            instance = new ActivityListHolder();
        }
        return instance;
    }
}
