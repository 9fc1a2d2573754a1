// Stand-in for a Twilio Voice call (no calls happen on this host).
package com.twilio.voice;

public class Call {
}
