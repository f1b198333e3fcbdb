// Stand-in for Firebase In-App Messaging: model.BannerMessage.
package com.google.firebase.inappmessaging.model;

public class BannerMessage extends InAppMessage {
    public BannerMessage() {
        super(MessageType.BANNER);
    }
}
