package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer: the game is not here, so each message the native
 * layer sends it is printed as one line, object, method and argument, and kept in sent.
 */
public class UnityPlayer {
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<>());

    /**
     * Unlike Unity, no game object receives the message; it is only recorded and printed.
     */
    public static void UnitySendMessage(String gameObject, String method, String argument) {
        String line = gameObject + " " + method + " " + argument;
        sent.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
