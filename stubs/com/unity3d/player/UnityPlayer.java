/*
 * Prints each message instead of delivering it, unlike Unity, which calls the named method on the
 * named GameObject.
 */
package com.unity3d.player;

/**
 * Stand-in for Unity's UnityPlayer, which the Unity engine supplies (it is not
 * rebuilt here): it prints each message that Unity would receive.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
