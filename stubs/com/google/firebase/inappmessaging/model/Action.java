// Stand-in for Firebase In-App Messaging: model.Action.
package com.google.firebase.inappmessaging.model;

public class Action {
    private final Button button;

    public Action(Button button) {
        this.button = button;
    }

    public Button getButton() {
        return button;
    }
}
