// Stand-in for Firebase In-App Messaging: model.ImageOnlyMessage.
package com.google.firebase.inappmessaging.model;

public class ImageOnlyMessage extends InAppMessage {
    public ImageOnlyMessage() {
        super(MessageType.IMAGE_ONLY);
    }
}
