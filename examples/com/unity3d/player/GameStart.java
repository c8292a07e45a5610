package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.zallavel.sdk_manager.PlatformManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.RevenueServer;

/**
 * Starts the app under Robolectric, its host here, and does the game's part: launches
 * UnityPlayerActivity (so SfApplication runs), then calls each SdkManager method named on the
 * command line with its arguments, calls separated by "/", for example
 * {@code initSdk true / SetABtype A en t US / showVideoAd Game.OnVideo}. Every reply the game gets
 * is printed by the UnityPlayer stand-in; a method's return value is printed after it.
 */
public final class GameStart {
    private static final String CALLS = "game.start.calls";

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty(CALLS, String.join("\u0000", args));
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper, and what timers and threads post to it, for the given time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Calls one SdkManager method as the game does, converting the text arguments; parameters
     * that take the activity or the application get the launched ones.
     */
    public static Object call(Activity activity, String name, List<String> args) throws Exception {
        for (Method method : SdkManager.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            long given = Arrays.stream(types).filter(type -> !Context.class.isAssignableFrom(type)).count();
            if (!method.getName().equals(name) || given != args.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                values[i] = Context.class.isAssignableFrom(types[i])
                        ? (types[i] == Application.class ? activity.getApplication() : activity)
                        : convert(types[i], args.get(next++));
            }
            Object target = Modifier.isStatic(method.getModifiers()) ? null : new SdkManager();
            return method.invoke(target, values);
        }
        throw new NoSuchMethodException("SdkManager." + name + " with " + args.size() + " arguments");
    }

    private static Object convert(Class<?> type, String text) {
        if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == float.class) {
            return Float.parseFloat(text);
        } else if (type == double.class) {
            return Double.parseDouble(text);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == Map.class) {
            Map<String, String> map = new HashMap<>();
            for (String pair : text.split(",")) {
                String[] keyValue = pair.split("=", 2);
                map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
            return map;
        }
        return text;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            RevenueServer revenueServer = RevenueServer.start(0);
            PlatformManager.commonConfig.revenueUrl = revenueServer.url();
            try {
                UnityPlayerActivity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
                List<String> words = new ArrayList<>(Arrays.asList(System.getProperty(CALLS, "").split("\u0000")));
                words.add("/");
                List<String> call = new ArrayList<>();
                for (String word : words) {
                    if (!word.equals("/")) {
                        call.add(word);
                        continue;
                    }
                    if (!call.isEmpty()) {
                        System.out.println("> SdkManager." + call.get(0) + call.subList(1, call.size()));
                        Object value = call(activity, call.get(0), call.subList(1, call.size()));
                        settle(1500);
                        if (value != null) {
                            System.out.println("  returned " + value);
                        }
                    }
                    call.clear();
                }
            } finally {
                revenueServer.stop();
            }
        }
    }
}
