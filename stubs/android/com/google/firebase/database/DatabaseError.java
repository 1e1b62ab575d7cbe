// Stand-in for Firebase Realtime Database's DatabaseError. The in-memory tree never refuses or
// cancels a listener, so none is ever made; listeners name the type in onCancelled.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
