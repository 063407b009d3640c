package com.talrolix.notificationservice;

/**
 * One notification's 14 fields, in the order NotificationService.parse reads them from the
 * "data" string.
 */
public class NotificationParams {
	int notificationID;
	int delayInSeconds;
	String tickerText;
	String contentTitle;
	String contentText;
	boolean vibration;
	String smallIcon;
	String largeIcon;
	boolean sound;
	boolean lights;
	int ledARGB;
	int ledOffMS;
	int ledOnMS;
	int color;
}
