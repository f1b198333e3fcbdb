/*
 * Dispatches the deep link in an Activity's Intent to one of a fixed set of named routes, each of
 * which starts a stack of activities. create wraps the Activity and parses its Intent into a
 * DeepLink; setIntent or setUri can replace that link later. handle looks up the link's relative
 * path in the static route table and runs the matching route. Routes start their targets through
 * buildIntents, which attaches the link's Uri to the last Intent.
 */
package com.bridemex.radarbot.deeplink;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.renroren.util.Logger;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.gopro.GoProActivity;
import com.bridemex.radarbot.user.LoginActivity;
import com.bridemex.radarbot.user.UserAccount;

import java.util.HashMap;
import java.util.Map;

public class DeepLinkHandler
{
    private static final String TAG = DeepLinkHandler.class.getSimpleName();

    /**
     * Maps a route name to the activity classes started in order. Anonymous subclasses override
     * run to add a precondition, and returning false reports the link as unhandled.
     */
    private static class Route
    {
        private final String name;
        private final Class<?>[] targets;

        protected Route(String name, Class<?>... targets)
        {
            this.name = name;
            this.targets = targets;
        }

        protected boolean run(DeepLinkHandler handler)
        {
            // Returns true after starting the activities, so handle reports the link as consumed.
            if (targets != null) handler.startActivities(targets);
            return true;
        }

        protected final String getName()
        {
            return name;
        }
    }

    private static final HashMap<String, Route> routes = new HashMap<>();
    static
    {
        register(new Route("confirmregister", MainActivity.class, LoginActivity.class));
        register(new Route("register", MainActivity.class, LoginActivity.class)
        {
            protected boolean run(DeepLinkHandler handler)
            {
                // Starts the login stack only when UserAccount.getInstance returns null for this
                // activity; the && short-circuits, so otherwise nothing starts and handle returns
                // false.
                return UserAccount.getInstance(handler.activity) == null && super.run(handler);
            }
        });
        register(new Route("gopro", MainActivity.class, GoProActivity.class)
        {
            protected boolean run(DeepLinkHandler handler)
            {
                // Gated on AppUtils.canShowGoPro; when that is false, no activity starts and
                // handle returns false.
                return AppUtils.canShowGoPro() && super.run(handler);
            }
        });

        register(new Route("updatedatabase", MainActivity.class));
        register(new Route("seeradar", MainActivity.class));
        register(new Route("seecam", MainActivity.class));
        register(new Route("rateus", MainActivity.class));
        register(new Route("magazine", MainActivity.class));
        register(new Route("shareapp", MainActivity.class));
        register(new Route("openurl", MainActivity.class));
    }

    private static void register(Route route)
    {
        // The name must equal DeepLink.getRelativePath exactly, with no slash normalization, so
        // "gopro/" does not find the "gopro" route.
        routes.put(route.getName(), route);
    }

    private DeepLinkHandler(Activity activity)
    {
        this.activity = activity;
        // Only the Intent present at construction is read here; a later Intent is picked up only
        // through setIntent.
        deepLink = new DeepLink(activity.getIntent());

        if (com.bridemex.radarbot.BuildFlags.DEBUG_BUILD) logDeepLink();
    }

    public static DeepLinkHandler create(Activity activity)
    {
        return new DeepLinkHandler(activity);
    }

    private final Activity activity;
    private DeepLink deepLink;

    private void logDeepLink()
    {
        if (com.bridemex.radarbot.BuildFlags.DEBUG_BUILD)
        {
            String activityName = this.activity.getClass().getSimpleName();
            Logger.logVerbose(TAG, activityName + ": " + deepLink);
        }
    }

    public boolean handle()
    {
        String deeplinkPath = deepLink.getRelativePath();
        Route route = routes.get(deeplinkPath);
        // An unknown path, including the empty path of a link whose scheme is not registered,
        // gives false.
        return route != null && route.run(this);
    }

    public Intent[] buildIntents(Class<?>... targets)
    {
        Intent result[] = new Intent[targets.length];
        for (int i = 0; i < targets.length; i++)
        {
            Class<?> target = targets[i];
            Intent intent = new Intent(activity, target);

            int flags = Intent.FLAG_ACTIVITY_NO_ANIMATION;
            // The first Intent clears activities above an existing instance and resets the task if
            // needed, so the stack is rebuilt from its root; every Intent disables the transition
            // animation.
            if (i == 0)  flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
            if (i == targets.length - 1)
            {
                // Only the last, top-most Intent carries the Uri, so that screen can read the
                // link's parameters.
                intent.setData(deepLink.uri);
            }

            intent.setFlags(flags);
            result[i] = intent;
        }

        return result;
    }

    public void setIntent(android.content.Intent intent)
    {
        // Replaces the parsed link that the next handle call will use.
        deepLink = new DeepLink(intent);
        if (com.bridemex.radarbot.BuildFlags.DEBUG_BUILD) logDeepLink();
    }

    public void setUri(String uriStr, Map<String, Object> params)
    {
        deepLink = new DeepLink(uriStr, params);
        if (com.bridemex.radarbot.BuildFlags.DEBUG_BUILD) logDeepLink();
    }

    public void startActivities(Class<?>... targets)
    {
        ContextCompat.startActivities(activity, buildIntents(targets));
    }
}
