package org.syvarel.hybridx;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's live activities, oldest first. The app's Application feeds it from its activity
 * lifecycle callbacks: add on create, remove on destroy.
 */
public class ActivityStack {

    private static final ActivityStack instance = new ActivityStack();

    private final List<Activity> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return instance;
    }

    public synchronized void add(Activity activity) {
        activities.add(activity);
    }

    public synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    /** The newest activity, left on the stack; null when there is none. */
    public synchronized Activity getCurrentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Takes the newest activity off the stack (the caller finishes it); null when empty. */
    public synchronized Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.remove(activities.size() - 1);
    }

    public synchronized int size() {
        return activities.size();
    }
}
