// Stand-in for the Facebook login SDK's ProfileTracker (a sign-in service that can't be had here).
package com.facebook;

public abstract class ProfileTracker {
}
