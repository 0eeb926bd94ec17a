/*
 * Stand-in for the phone's JSR-120 Wireless Messaging API, which no served package gives:
 * only the members that MobileRated calls.
 */
package javax.wireless.messaging;

public interface Message {
}
