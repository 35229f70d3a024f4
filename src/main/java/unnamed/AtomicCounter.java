/*
 * Holds a public AtomicInteger counter that starts at zero.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicCounter extends CounterBase {
  public final AtomicInteger counter = new AtomicInteger();
  

}
