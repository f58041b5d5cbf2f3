/*
 * Posted as {"id": n}. The id is always sent, and it is 0 when never set.
 */
package requests;

/** Marks a server order delivered. */
public class ConsumeRequest {
    public long id;
}
