package com.sollavo.v2;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat;

import com.sollavo.core.player.mediasession.MediaSessionUtils;
import com.sollavo.core.player.playback.PlaybackService;

import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The car's part, for the start runner and the tests: Android Auto's media browser. It binds the app's PlaybackService
 * with the MediaBrowserService action as its own package, browses and searches it, and plays through the media
 * session's controller, handing back the extras of the item it picked.
 */
public class Car {

    static final String ANDROID_AUTO = "com.google.android.projection.gearhead";
    /**
     * The package manager maps this uid to the car's package, so the service's caller check finds
     * that package for this uid.
     */
    private static final int UID = 10777;

    private final Phone phone;
    private final String packageName;
    private MediaBrowserCompat browser;
    /** The items the car shows now, by media id. */
    private final Map<String, MediaItem> shown = new LinkedHashMap<>();

    Car(Phone phone, String packageName) {
        this.phone = phone;
        this.packageName = packageName;
    }

    /** Connects and gives the root's children. */
    List<MediaItem> connect() throws InterruptedException {
        ComponentName service = new ComponentName(phone.app, PlaybackService.class);
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(service);
        shadowOf(phone.app).setComponentNameAndServiceForBindService(service, phone.bind(bind));
        shadowOf(phone.app.getPackageManager()).setPackagesForUid(UID, packageName);
        // The browser sends its context's package name when it connects, so this wrapper makes the
        // car's package the caller.
        Context car = new ContextWrapper(phone.app) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
        browser = new MediaBrowserCompat(car, service, new MediaBrowserCompat.ConnectionCallback(), null);
        // The calling uid is set only around connect and settle. It is reset afterwards so that
        // later binder calls from the test do not also appear to come from the car.
        ShadowBinder.setCallingUid(UID);
        browser.connect();
        phone.settle();
        ShadowBinder.reset();
        return open(browser.getRoot());
    }

    String root() {
        return browser.getRoot();
    }

    /** A node's children, as the service has sent them so far. */
    List<MediaItem> open(String id) throws InterruptedException {
        List<MediaItem> items = new ArrayList<>();
        browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaItem> children) {
                // Each load replaces the list, so a later load for the same subscription wins.
                items.clear();
                items.addAll(children);
            }
        });
        phone.settle();
        return show(items);
    }

    /** The spoken query, then the search for it, as Android Auto's voice search does. */
    List<MediaItem> search(String query) throws Exception {
        command("onPlayFromSearch", query, new Bundle());
        return searchTyped(query);
    }

    /**
     * The search typed on the car's screen: the browser's search alone. The car waits for the app's answer, the items
     * found or a failed search (none); it fails when no answer comes.
     */
    List<MediaItem> searchTyped(String query) throws InterruptedException {
        List<MediaItem> items = new ArrayList<>();
        // The anonymous callback can capture only effectively final locals, so the flag is kept in
        // a one-element array.
        boolean[] answered = {false};
        browser.search(query, new Bundle(), new MediaBrowserCompat.SearchCallback() {
            @Override
            public void onSearchResult(String q, Bundle extras, List<MediaItem> found) {
                answered[0] = true;
                items.addAll(found);
            }

            @Override
            public void onError(String q, Bundle extras) {
                answered[0] = true;
            }
        });
        phone.settle();
        if (!answered[0]) throw new IllegalStateException("the app did not answer the car's search for " + query);
        return show(items);
    }

    /** Plays a shown item. */
    void play(String id) throws Exception {
        // Only items from the last open or search can be played; opening another node replaces
        // them.
        MediaItem item = shown.get(id);
        if (item == null) throw new IllegalStateException("the car shows no item " + id);
        command("onPlayFromMediaId", id, item.getDescription().getExtras());
    }

    /**
     * A command of the car's media controller (onNext, onPrevious, onPlayFromMediaId...), as the system hands it on to
     * the app's media session: to the session's callback stub, with the car as the caller.
     */
    void command(String name, Object... args) throws Exception {
        Object session = MediaSessionUtils.getInstance().getmMediaSession().getMediaSession();
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        // The stub's methods take the caller's package, a pid of 0 and the uid first, then the
        // command's own arguments.
        Object[] callerAndArgs = new Object[args.length + 3];
        callerAndArgs[0] = packageName;
        callerAndArgs[1] = 0;
        callerAndArgs[2] = UID;
        System.arraycopy(args, 0, callerAndArgs, 3, args.length);
        // Every stub method with this name is called with the same arguments, so the arguments
        // must fit each of them.
        for (Method method : stub.getType().getMethods()) {
            if (method.getName().equals(name)) method.invoke(stub.get(session), callerAndArgs);
        }
        phone.settle();
    }

    private List<MediaItem> show(List<MediaItem> items) {
        shown.clear();
        // A LinkedHashMap keeps the items in the order they were shown. For a repeated media id,
        // the last item wins.
        for (MediaItem item : items) shown.put(item.getMediaId(), item);
        return items;
    }

    static String describe(MediaItem item) {
        return item.getMediaId() + " \"" + item.getDescription().getTitle() + "\""
                + (item.isBrowsable() ? " (folder)" : " (playable)");
    }
}
