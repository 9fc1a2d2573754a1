// Stand-in for a Twilio Voice call invite (no calls arrive on this host).
package com.twilio.voice;

public class CallInvite {
}
