package com.runner;

/**
 * Permission state shared by the services: set when a check runs, not when the user answers.
 */
public class Consts {
    public static boolean isBox;
    public static boolean isStorage;
    public static boolean isCamera;
}
