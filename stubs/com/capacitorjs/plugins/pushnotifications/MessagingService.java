// Stand-in for the Capacitor push-notifications plugin's FCM service.
package com.capacitorjs.plugins.pushnotifications;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MessagingService extends FirebaseMessagingService {}
