package com.beldanix.app.swtch.utils;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Process-wide holder for a shared list of activities.
 */
public class ActivtyListHolder {

    private ArrayList<Activity> pList = new ArrayList<>();

    private static ActivtyListHolder instance = null;
    /**
     * Returns the live list itself, so changes made by any caller are seen by all others.
     */
    public  ArrayList<Activity> getActivity(){
        return pList;
    }

    /**
     * Created on the first call; every later call returns the same instance and the same list.
     */
    public static ActivtyListHolder getInstance() {
        if (instance == null) {
            instance = new ActivtyListHolder();
        }
        return instance;
    }
}
