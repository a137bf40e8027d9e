package org.syvarel.hybridx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's live activities, oldest first, fed by the application's activity lifecycle callbacks
 * (add on create, remove on destroy) once register is called with it.
 */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {

    private static final ActivityStack instance = new ActivityStack();

    private final List<Activity> activities = new ArrayList<>();
    private Application application;

    public static ActivityStack getInstance() {
        return instance;
    }

    /** Starts tracking the application's activities, afresh; a second call for it does nothing. */
    public synchronized void register(Application app) {
        if (app != application) {
            application = app;
            activities.clear();
            app.registerActivityLifecycleCallbacks(this);
        }
    }

    /** The newest activity, left on the stack; null when there is none. */
    public synchronized Activity getCurrentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Takes the newest activity off the stack (the caller finishes it); null when empty. */
    public synchronized Activity popTopActivity() {
        return activities.isEmpty() ? null : activities.remove(activities.size() - 1);
    }

    public synchronized int size() {
        return activities.size();
    }

    /** A copy of the live activities, oldest first. */
    public synchronized List<Activity> getActivities() {
        return new ArrayList<>(activities);
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
