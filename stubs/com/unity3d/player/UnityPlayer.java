package com.unity3d.player;

/**
 * Stand-in for the Unity engine's UnityPlayer: the game is not here, so each message the native
 * layer sends it is printed as one line, object, method and argument.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + argument);
    }
}
