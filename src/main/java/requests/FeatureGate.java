/*
 * Posted as {"payload":{...}}, with null text fields left out.
 */
package requests;

/** Subscription report to the game server. */
public class FeatureGate {
    public Payload payload;

    public static class Payload {
        public double price;
        public String currency;
        public String data;
    }
}
