// Stand-in for Firebase Realtime Database's Query (Google's servers can't be had here).
package com.google.firebase.database;

public abstract class Query {
    public abstract DatabaseReference getRef();

    public abstract Query orderByValue();

    public abstract Query orderByChild(String path);

    public abstract Query orderByKey();

    public abstract Query startAt(boolean value);

    public abstract Query startAt(double value);

    public abstract Query startAt(String value);

    public abstract Query endAt(boolean value);

    public abstract Query endAt(double value);

    public abstract Query endAt(String value);

    public abstract Query equalTo(boolean value);

    public abstract Query equalTo(double value);

    public abstract Query equalTo(String value);

    public abstract Query limitToFirst(int limit);

    public abstract Query limitToLast(int limit);

    public abstract void addListenerForSingleValueEvent(ValueEventListener listener);

    public abstract ChildEventListener addChildEventListener(ChildEventListener listener);

    public abstract void removeEventListener(ChildEventListener listener);
}
